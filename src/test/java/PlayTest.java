import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game, play, pause and the rules of the level underneath, through the running MIDlet. */
public class PlayTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.startAtTitle(null);
	}

	@Test
	public void newGameTellsTheStoryThenPlays() throws Exception {
		Phone.menu();
		Phone.chooseText(1);
		Phone.waitFor("the story", () -> Phone.engine().phase == 8, 10000);
		MapScene scene = Phone.engine();
		assertArrayEquals(GameScreen.wrapText(TextResources.getText(20), GameScreen.refWidth - 4,
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)),
				scene.messageLines);
		// Story lines are revealed over time; reaching the second shows the text advances.
		Phone.waitFor("the second line", () -> scene.messageLine >= 1, 10000);
		Phone.waitFor("the prompt", () -> scene.blinkOn, 5000);
		Phone.tap(Phone.key(Canvas.FIRE));
		Phone.waitFor("the level's name", () -> scene.phase == 4 && scene.showingMessage, 5000);
		assertEquals(MapScene.levelName(0), scene.messageText);
		Phone.waitFor("READY", () -> scene.phase == 7 && scene.showReady, 10000);
		Phone.waitFor("play", () -> scene.phase == 0, 10000);
		int x = scene.scrollX;
		Phone.waitFor("the view scrolling", () -> scene.scrollX > x + 10, 5000);
	}

	@Test
	public void shipMovesShootsAndTakesAPowerUp() throws Exception {
		MapScene scene = Phone.playLevel(1);
		PlayerShip ship = scene.player;
		ship.locked = true;
		// The ship's offset from the view's left edge, so scrolling alone does not count as moving
		// right.
		int ahead = ship.screenX - scene.scrollX;
		Phone.press(Phone.key(Canvas.RIGHT));
		Phone.waitFor("the ship moving right", () -> ship.screenX - scene.scrollX > ahead + 20, 5000);
		Phone.release(Phone.key(Canvas.RIGHT));
		// Level with the turret that comes in at height 80.
		Phone.steerTo(82);

		// Auto fire is on: the ship's shots kill the turret that comes in at height 80
		Phone.jump(250);
		Phone.waitFor("a shot", () -> Phone.shipShooting(), 5000);
		Phone.waitFor("the turret shot down", () -> MapScene.score > 0, 15000);
		assertTrue(MapScene.score >= 140);
		// The score text is the score padded to six digits.
		assertEquals(MapScene.padLeft(MapScene.score, 6), MapScene.scoreText);

		// it dropped a power-up; flying into it raises or changes the weapon
		Phone.press(Phone.key(Canvas.RIGHT));
		Phone.waitFor("the weapon changed", () -> MapScene.weaponType != 0 || MapScene.weaponLevel != 0, 15000);
		Phone.release(Phone.key(Canvas.RIGHT));

		// the shield rises with 0 when its bar is full, and drains the bar
		Phone.waitFor("a full shield bar", () -> MapScene.progressPercent == 100, 15000);
		// The '0' key is sent by its character code.
		Phone.tap('0');
		Phone.waitFor("the shield up", () -> ship.animState == 1, 5000);
		Phone.waitFor("the bar draining", () -> MapScene.progressPercent < 90, 5000);
	}

	@Test
	public void softKeyPausesAndBackResumes() throws Exception {
		MapScene scene = Phone.playLevel(2);
		Phone.menu();
		// With the menu showing, play is paused, so the scroll must not move.
		int x = scene.scrollX;
		Phone.sleep(500);
		assertEquals(x, scene.scrollX);
		// Back resumes the same scene in the same phase.
		Phone.commandText(38);
		Phone.waitShown(GameState.game);
		Phone.waitFor("play going on", () -> scene.scrollX > x + 5, 5000);
		assertSame(scene, Phone.engine());
		assertEquals(0, scene.phase);
	}

	@Test
	public void levelRules() throws Exception {
		MapScene scene = Phone.playLevel(1);
		// outside the map, a solid tile, empty space, a tile drawn in front but passable
		assertEquals(-2, scene.tileAt(-1, 100));
		assertEquals(-2, scene.tileAt(10, scene.mapPixelHeight));
		assertEquals(1, scene.tileAt(10, 5));
		assertEquals(0, scene.tileAt(10, 200));
		assertEquals(-1, scene.tileAt(10, 100));
		// Tiles are 16 pixels; this point lies 3 pixels into column 30, row 6.
		assertEquals(-1, scene.tileAt(30 * 16 + 3, 6 * 16 + 3));

		// an extra life when the score passes a multiple of 50,000, once
		Phone.menu();
		// 49,900 plus 200 is 50,100, crossing 50,000 once; the next 200 reaches 50,300 and crosses
		// nothing.
		MapScene.score = 49900;
		int lives = MapScene.lives;
		MapScene.addScore(200);
		assertEquals(lives + 1, MapScene.lives);
		assertEquals("050100", MapScene.scoreText);
		MapScene.addScore(200);
		assertEquals(lives + 1, MapScene.lives);

		// a sweeper's phase of 200 ms (bytes 0, 200), its burst of 1 firing at half of it
		Enemy.spawn((byte) 1, (byte) 1, (byte) -1, scene.scrollX + 100, 50, new byte[] {1, -4, 0, 2, 1, 0, (byte) 200, 1});
		Enemy sweeper = (Enemy) Actor.actors.lastElement();
		assertEquals(200, sweeper.phaseDuration);
		assertEquals(100, sweeper.interval);
		// Removed so it does not act on the rest of the test.
		sweeper.destroy();

		// boxes that only touch do not collide
		FrameSprite a = new FrameSprite(scene.getSprite((byte) 21), (short) 0);
		FrameSprite b = new FrameSprite(scene.getSprite((byte) 21), (short) 0);
		a.setPosition(0, 0);
		// At boxWidth the boxes only touch; one pixel less on both axes gives an overlap of one
		// pixel.
		b.setPosition(a.boxWidth, 0);
		assertFalse(a.collidesWith(b));
		b.setPosition(a.boxWidth - 1, a.boxHeight - 1);
		assertTrue(a.collidesWith(b));
		b.setPosition(0, a.boxHeight);
		assertFalse(a.collidesWith(b));

		// a frame with a transform draws its own cell of the sheet: the right one, blue
		Sprite sheet = new Sprite("life.png");
		// A 32x16 sheet with its right 16x16 cell blue; cell (1, 0) is that cell, so blue at the
		// centre shows the transformed copy drew from the right cell, not from the sheet's origin.
		sheet.image = Image.createImage(32, 16);
		Graphics g = sheet.image.getGraphics();
		g.setColor(0x0000ff);
		g.fillRect(16, 0, 16, 16);
		Image view = Image.createImage(16, 16);
		new Sprite(new Sprite(sheet, 1, 0, 16, 16), 1).draw(view.getGraphics(), 0, 0);
		int[] pixel = new int[1];
		view.getRGB(pixel, 0, 1, 8, 8, 1, 1);
		assertEquals(0x0000ff, pixel[0] & 0xffffff);

		assertEquals(TextResources.getText(22), MapScene.levelName(0));
		// Level 3 is third under text 23, and level 7 first under text 25.
		assertEquals(TextResources.getText(23) + " - 3", MapScene.levelName(3));
		assertEquals(TextResources.getText(25) + " - 1", MapScene.levelName(7));
		// Back from the menu, so play is left running.
		Phone.commandText(38);
		Phone.waitShown(GameState.game);
	}
}
