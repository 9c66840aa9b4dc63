/*
 * Exercises the high-score flow against a local ScoreServer on a free port, whose address replaces
 * the JAD's score URL. The gameOver helper reaches the name form by zeroing lives, adding a score
 * and flying into the ceiling. The tests then enter names, upload scores and show the local and
 * online tables. Each test ends on the main menu so the next one starts from a known screen. Tests
 * that stop the server start a new one on the same port in a finally block, because the MIDlet
 * keeps that address for the whole run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** High scores, name entry, upload and the online table against the score server stand-in, and Options. */
public class ScoreTest {
	/**
	 * Shared by all tests; a new instance replaces it after each deliberate stop.
	 */
	static ScoreServer server;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, read back for the URL and for restarts.
		server = new ScoreServer(0);
		port = server.port();
		Phone.startAtTitle("http://localhost:" + port + "/");
	}

	/** Plays level 1 with the last ship and this score, flies into the ceiling, and takes the name form. */
	private static Form gameOver(int points) throws Exception {
		final MapScene scene = Phone.playLevel(1);
		// With no lives left, the next crash ends the game.
		MapScene.lives = 0;
		MapScene.addScore(points);
		Phone.press(Phone.key(Canvas.UP));
		Phone.waitFor("GAME OVER", () -> scene.phase == 1 && !scene.transitionPending, 20000);
		Phone.release(Phone.key(Canvas.UP));
		// A key on the GAME OVER screen leads to the form titled by text 17.
		Phone.tap(Phone.key(Canvas.FIRE));
		return Phone.form(17);
	}

	/**
	 * One table row as the tables render it; for example, row(10, name, 0) gives "10. name - 0"
	 * and a newline.
	 */
	private static String row(int place, String name, int score) {
		return place + ". " + name + " - " + score + "\n";
	}

	@Test
	public void gameOverNameEntryAndUpload() throws Exception {
		Form nameForm = gameOver(4321);
		HighScoreScreen scores = GameState.game.highScoreScreen;
		// editIndex is the zero-based row the new score went into; the label shows it one-based.
		int place = scores.editIndex + 1;
		int score = MapScene.score;
		assertEquals(TextResources.formatText(18, new String[] {"" + place, "" + score}), scores.nameField.getLabel());

		// an empty name is refused, and Back returns to the form
		scores.nameField.setString("  ");
		// The command labelled text 10 moves forward at each step of this flow: it submits the
		// name, then uploads, then goes on.
		Phone.commandText(10);
		// A blank name leads to a form saying text 19 under the name form's title.
		assertEquals(TextResources.getText(17), Phone.formSaying(TextResources.getText(19)).getTitle());
		Phone.commandText(38);
		Phone.waitShown(nameForm);

		scores.nameField.setString("ACE");
		Phone.commandText(10);
		Phone.formSaying(TextResources.getText(31));
		// kept in the record store: the screen built at the next start reads it back
		HighScoreScreen next = new HighScoreScreen();
		assertEquals("ACE", next.names[0][place - 1]);
		assertEquals(score, next.scores[0][place - 1]);

		Phone.commandText(10);
		Form online = Phone.form(5);
		assertTrue(Phone.text(online), Phone.text(online).indexOf(". ACE - " + score + "\n") > 0);
		Phone.commandText(38);
		Phone.waitShown(GameState.game.menu.mainMenu);
	}

	@Test
	public void uploadFailureOffersUploadAgainAndSkipShowsTheLocalTable() throws Exception {
		gameOver(2000);
		HighScoreScreen scores = GameState.game.highScoreScreen;
		scores.nameField.setString("BOB");
		// The name is saved before the server is stopped, so only the upload fails.
		Phone.commandText(10);
		Phone.formSaying(TextResources.getText(31));
		server.stop();
		try {
			Phone.commandText(10);
			// A failed upload ends on a form saying text 32 instead of the online table.
			Phone.formSaying(TextResources.getText(32));
		} finally {
			// Restarted on the same port, because the MIDlet still sends to that address.
			server = new ScoreServer(port);
		}
		// The forward command retries the upload, which now succeeds and shows BOB in the online
		// table.
		Phone.commandText(10);
		final String bob = ". BOB - " + MapScene.score + "\n";
		Phone.waitFor("the online table", () -> Phone.text(Phone.current()).indexOf(bob) > 0, 10000);
		Phone.commandText(38);
		Phone.waitShown(GameState.game.menu.mainMenu);

		gameOver(1000);
		scores.nameField.setString("CAT");
		Phone.commandText(10);
		Phone.formSaying(TextResources.getText(31));
		// Text 11 skips the upload and shows the local table, form 4, with ten items; the rows not
		// filled read text 16 with a score of 0.
		Phone.commandText(11);
		Form local = Phone.form(4);
		String text = Phone.text(local);
		assertEquals(10, local.size());
		assertTrue(text, text.indexOf(". CAT - " + MapScene.score + "\n") > 0);
		assertTrue(text, text.indexOf(row(10, TextResources.getText(16), 0)) > 0);
		Phone.commandText(38);
		Phone.waitShown(GameState.game.menu.mainMenu);
	}

	@Test
	public void menuShowsTheLocalAndOnlineTables() throws Exception {
		Phone.menu();
		Phone.chooseText(4);
		Form local = Phone.form(4);
		assertEquals(10, local.size());
		assertTrue(Phone.text(local).endsWith(row(10, TextResources.getText(16), 0)));
		Phone.commandText(38);
		Phone.waitShown(GameState.game.menu.mainMenu);

		// another phone's score on the server comes first in the online table
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Builds a submit request in the format the server reads: action 1, two strings it skips,
		// then name and value pairs.
		DataOutputStream out = new DataOutputStream(body);
		out.writeInt(1);
		out.writeUTF("outlet");
		out.writeUTF("game");
		// 99999 is above every score the other tests submit, so ZED must be row 1.
		for (String field : new String[] {"playerName", "ZED", "scoreGroup", "group2", "score", "99999"}) {
			out.writeUTF(field);
		}
		HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(body.toByteArray());
		assertEquals(200, post.getResponseCode());
		post.getInputStream().close();
		Phone.chooseText(5);
		Phone.waitFor("the online table", () -> Phone.text(Phone.current()).startsWith(row(1, "ZED", 99999)), 10000);
		Phone.commandText(38);
		Phone.waitShown(GameState.game.menu.mainMenu);

		// With the server stopped, fetching the online table must end on a form saying text 35.
		server.stop();
		try {
			Phone.chooseText(5);
			Phone.formSaying(TextResources.getText(35));
			Phone.commandText(38);
			Phone.waitShown(GameState.game.menu.mainMenu);
		} finally {
			server = new ScoreServer(port);
		}
	}

	@Test
	public void optionsAreKeptAndAutoFireOffWaitsForTheFireKey() throws Exception {
		Phone.menu();
		Phone.chooseText(6);
		Phone.form(6);
		// Deselects option 2; leaving the form with Back must store the options.
		GameState.game.menu.optionChoices.setSelectedIndex(2, false);
		Phone.commandText(38);
		Phone.waitShown(GameState.game.menu.mainMenu);
		// Set to true first, so that only loadOptions can make it false again, proving the value
		// was stored.
		KeyInput.optionEnabled[2] = true;
		KeyInput.loadOptions();
		assertFalse(KeyInput.optionEnabled[2]);
		assertTrue(KeyInput.optionEnabled[0]);

		Phone.playLevel(1).player.locked = true;
		// With auto fire off, no shot may appear for 1.5 seconds until FIRE is held.
		Phone.sleep(1500);
		assertFalse(Phone.shipShooting());
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.waitFor("a shot", () -> Phone.shipShooting(), 5000);
		Phone.release(Phone.key(Canvas.FIRE));
	}

	@Test
	public void scoreTableRules() throws Exception {
		Phone.menu();
		HighScoreScreen table = new HighScoreScreen();
		for (int i = 0; i < 10; i++) {
			table.scores[0][i] = 100 - i * 10;
			table.names[0][i] = "P" + i;
		}
		// a tie does not displace the score already there; the last row drops off
		assertTrue(table.checkHighScore(70, GameState.game.menu.mainMenu, GameState.game.menu));
		assertEquals(4, table.editIndex);
		assertEquals("P3", table.names[0][3]);
		assertEquals(70, table.scores[0][4]);
		assertEquals("P8", table.names[0][9]);
		// After the insert the last row holds 20, so 10 does not enter.
		assertFalse(table.checkHighScore(10, GameState.game.menu.mainMenu, GameState.game.menu));

		// a reply with more than ten rows fills ten; a status other than 1 is an error
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(reply);
		// The reply layout the server writes: a time, a status, the action, the group string, a
		// row count, then a name and a score string for each row.
		out.writeLong(0);
		out.writeInt(1);
		out.writeInt(2);
		out.writeUTF("");
		out.writeInt(12);
		for (int i = 0; i < 12; i++) {
			out.writeUTF("N" + i);
			out.writeUTF("" + (500 - i));
		}
		// With mode 1, the reply fills table 1.
		table.mode = 1;
		table.handleResponse(2, reply.toByteArray());
		// Of the twelve rows only ten are kept, so row 9 is N9 with 500 - 9 = 491.
		assertEquals("N9", table.names[1][9]);
		assertEquals(491, table.scores[1][9]);
		Phone.form(5);
		reply.reset();
		// A status of 0 marks the reply as failed: a fetch (action 2) shows text 35 and a submit
		// (action 1) shows text 32.
		out.writeLong(0);
		out.writeInt(0);
		table.handleResponse(2, reply.toByteArray());
		Phone.formSaying(TextResources.getText(35));
		table.handleResponse(1, reply.toByteArray());
		Phone.formSaying(TextResources.getText(32));
		// Returns to the menu directly, because the error forms came from direct calls rather than
		// from the menu.
		GameState.game.setScreen(GameState.game.menu);
		Phone.waitShown(GameState.game.menu.mainMenu);
	}
}
