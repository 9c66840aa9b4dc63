import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the MIDlet from its JAD in headless MicroEmulator, in the test's own JVM, and drives it
 * as a person would: keys on the canvas, commands and list choices on the other screens.
 */
public class Phone {
	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the suite once per JVM; scoreUrl, when given, replaces the JAD's score server URL. */
	public static void start(String scoreUrl) throws Exception {
		String jad = new String(Files.readAllBytes(Paths.get("shooter.jad")), "UTF-8");
		if (scoreUrl != null) {
			// The pattern stops at the line end, as '.' matches no newline; a '$' or backslash in
			// scoreUrl is read by replaceAll as a group reference or escape.
			jad = jad.replaceAll("ProvisionX-Highscore-Url: .*", "ProvisionX-Highscore-Url: " + scoreUrl);
		}
		// The emulator reads the JAD from a path, so the edited text goes to a temporary file,
		// deleted when the JVM exits.
		File file = File.createTempFile("shooter", ".jad");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(jad.getBytes("UTF-8"));
		out.close();
		// Runs in this JVM, so the tests reach the game's static fields directly.
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", file.getPath(), "MainMidlet"});
	}

	/** Starts the suite and waits for the title screen to take keys. */
	public static void startAtTitle(String scoreUrl) throws Exception {
		start(scoreUrl);
		// Phase 3 with splash stage 1 and no pending transition is the point where the title takes
		// keys.
		waitFor("title screen", () -> GameObject.engine != null && GameObject.engine.phase == 3
				&& GameObject.engine.splashStage == 1 && !GameObject.engine.transitionPending, 20000);
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	public static void waitFor(String what, Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls every 20 ms; a condition already true returns at once, and an exception from it
		// propagates.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public static void waitShown(final Displayable screen) throws Exception {
		waitFor(screen + " shown", () -> current() == screen, 5000);
	}

	/** Waits for a form with this title text index to show, and returns it. */
	public static Form form(int titleText) throws Exception {
		final String title = TextResources.getText(titleText);
		waitFor("form " + title, () -> current() instanceof Form && title.equals(current().getTitle()), 10000);
		return (Form) current();
	}

	/** Waits for a form holding just this text to show, and returns it. */
	public static Form formSaying(final String text) throws Exception {
		waitFor("a form saying " + text, () -> current() instanceof Form && text(current()).equals(text), 10000);
		return (Form) current();
	}

	public static void sleep(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}

	/** The device key code of a Canvas game action, such as Canvas.UP or Canvas.FIRE. */
	public static int key(int gameAction) {
		return GameState.game.getKeyCode(gameAction);
	}

	public static void press(int keyCode) {
		display().keyPressed(keyCode);
	}

	public static void release(int keyCode) {
		display().keyReleased(keyCode);
	}

	/** Presses a key for about three game frames. */
	public static void tap(int keyCode) throws InterruptedException {
		press(keyCode);
		Thread.sleep(200);
		release(keyCode);
	}

	/** Opens the main menu: any key on the title, a soft key in play. */
	public static List menu() throws Exception {
		List mainMenu = GameState.game.menu.mainMenu;
		if (current() != mainMenu) {
			// Phase 3 is the title, where FIRE opens the menu.
			tap(engine().phase == 3 ? key(Canvas.FIRE) : -6);
			waitShown(mainMenu);
		}
		return mainMenu;
	}

	public static MapScene engine() {
		return GameObject.engine;
	}

	/**
	 * From the title or from play, opens the main menu and starts this level: New game for level 0
	 * (its story skipped with a key), Select level for the others, after saving the level as
	 * reached. Returns once the level is in play.
	 */
	public static MapScene playLevel(int level) throws Exception {
		menu();
		if (level == 0) {
			chooseText(1);
			waitFor("the story", () -> engine() != null && engine().phase == 8 && engine().blinkOn
					&& !engine().transitionPending, 20000);
			// FIRE stays held until the level's name shows, so the press is seen whatever the
			// frame timing.
			press(key(Canvas.FIRE));
			waitFor("the level's name", () -> engine().phase == 4, 5000);
			release(key(Canvas.FIRE));
		} else {
			// Saved first, or Select level would not list this level.
			KeyInput.saveMaxLevel(level);
			chooseText(3);
			waitFor("level list", () -> current() == GameState.game.menu.levelMenu, 5000);
			choose(MapScene.levelName(level));
			waitFor("the level's name", () -> engine() != null && engine().phase == 4, 10000);
		}
		// The level index check keeps the play phase of an earlier level from counting.
		waitFor("play", () -> engine() != null && engine().phase == 0 && MapScene.levelIndex == level, 20000);
		return engine();
	}

	/** Moves the view on to x, and the ship with it to the view's left edge. */
	public static void jump(int x) throws Exception {
		// The game may write scrollX between frames, so it is set again until it sticks; 70 ms
		// lets a frame run. x is cut to a short.
		while (engine().scrollX < x) {
			engine().scrollX = (short) x;
			sleep(70);
		}
		tap(key(Canvas.LEFT));
	}

	/** Holds up or down until the ship is within 3 pixels of this height. */
	public static void steerTo(int y) throws Exception {
		// The direction is picked once; a ship that passes the target by more than 3 pixels keeps
		// going and the wait times out.
		int code = key(engine().player.screenY > y ? Canvas.UP : Canvas.DOWN);
		press(code);
		waitFor("the ship at height " + y, () -> Math.abs(engine().player.screenY - y) <= 3, 5000);
		release(code);
	}

	/** True while a shot of the ship's is in flight. */
	public static boolean shipShooting() {
		for (int i = 0; i < engine().objects.size(); i++) {
			Object o = engine().objects.elementAt(i);
			if (o instanceof Actor && Actor.kinds[((Actor) o).type] == 2) {
				return true;
			}
		}
		return false;
	}

	/** Keeps the ship level with the middle of the target, by up and down, until the condition holds. */
	public static void follow(Actor target, Condition until, long millis) throws Exception {
		int up = key(Canvas.UP), down = key(Canvas.DOWN);
		long end = System.currentTimeMillis() + millis;
		try {
			while (!until.holds()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out following " + target);
				}
				// Aims the ship's y 6 pixels above the target's middle, with 3 pixels of slack
				// each way so the keys don't flicker; e.g. target y 40 and height 20 give middle
				// 50, and a ship at 44 holds still.
				int diff = target.screenY + target.getHeight() / 2 - engine().player.screenY - 6;
				if (diff > 3) {
					release(up);
					press(down);
				} else if (diff < -3) {
					release(down);
					press(up);
				} else {
					release(up);
					release(down);
				}
				sleep(40);
			}
		} finally {
			// Releases both even on a timeout, so no key stays held for later tests.
			release(up);
			release(down);
		}
	}

	/** Picks the entry with this text on the current list. */
	public static void choose(String item) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				// Selects the entry first, then fires SELECT_COMMAND as the select key would.
				list.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		// Entries are matched by exact text.
		throw new AssertionError("no entry " + item);
	}

	/** Picks the entry with this text index on the current list. */
	public static void chooseText(int textIndex) throws Exception {
		choose(TextResources.getText(textIndex));
	}

	/** Fires the command with this label on the current screen, as its soft key would. */
	public static void command(String label) {
		Displayable screen = current();
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI) commands.elementAt(i)).getCommand();
			if (command.getLabel().equals(label)) {
				display().commandAction(command, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen);
	}

	public static void commandText(int textIndex) {
		command(TextResources.getText(textIndex));
	}

	/** The text of a form: its strings and item labels, one after another; "" for other screens. */
	public static String text(Displayable screen) {
		if (!(screen instanceof Form)) {
			// Other screens give "", so text comparisons made while waiting fail quietly instead
			// of throwing.
			return "";
		}
		Form form = (Form) screen;
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof StringItem) {
				text.append(((StringItem) form.get(i)).getText());
			} else {
				// Items other than StringItem add only their label.
				text.append(form.get(i).getLabel());
			}
		}
		return text.toString();
	}
}
