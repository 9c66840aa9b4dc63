/*
 * Plays out the last lives of level 1 by holding the ship up into the ceiling until it falls off
 * the bottom of the view. With lives left, the scene restarts from the restart point passed at 160
 * with a new ship. After the last life it goes to GAME OVER.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Losing lives on a solid tile, the restart from the last restart point, and GAME OVER. */
public class LifeTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.startAtTitle(null);
	}

	@Test
	public void losingLivesThenGameOver() throws Exception {
		final MapScene scene = Phone.playLevel(1);
		// Jumping to 170 passes the first restart point; the restarts below put the view back on
		// it at 160.
		Phone.jump(170);
		Phone.waitFor("the first restart point passed", () -> scene.scrollIndex == 1, 5000);
		assertEquals(2, MapScene.lives);
		for (int lives = 2; lives >= 0; lives--) {
			// Read again on each pass, since a restart replaces the player with a new ship.
			final PlayerShip ship = scene.player;
			Phone.press(Phone.key(Canvas.UP));
			Phone.waitFor("the ship hitting the ceiling", () -> ship.state == 1, 10000);
			Phone.release(Phone.key(Canvas.UP));
			// it falls until it leaves the bottom of the view
			Phone.waitFor("the ship falling out of view", () -> ship.phase == 1, 10000);
			// The ship counts as out of view once its screenY reaches the view's bottom edge,
			// refHeight below -scrollY.
			assertEquals(true, ship.screenY >= -scene.scrollY + GameScreen.refHeight);
			if (lives > 0) {
				Phone.waitFor("the restart", () -> scene.phase == 7, 10000);
				assertEquals(lives - 1, MapScene.lives);
				assertEquals(160, scene.scrollX);
				assertNotSame(ship, scene.player);
				assertEquals(100, scene.player.screenY);
				Phone.waitFor("READY", () -> scene.showReady, 10000);
				// Play resumes with the new ship flashing.
				Phone.waitFor("play again", () -> scene.phase == 0 && scene.player.flashing, 10000);
			} else {
				Phone.waitFor("GAME OVER", () -> scene.phase == 1 && !scene.transitionPending, 10000);
			}
		}
	}
}
