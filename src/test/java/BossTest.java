/*
 * Plays each boss fight through the running MIDlet with the shared fight helper. The helper starts
 * a level from Select level and skips the view to just before the warning. It then waits for the
 * boss to stop the scroll and steers the ship level with the boss until its hit points run out.
 * Tests run in name order, so the level 9 fight and its ending run last in this JVM.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The three bosses at the end of levels 3, 6 and 9, and the ending story after level 9. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.startAtTitle(null);
	}

	/** Plays the level up to its boss and shoots it down, checking the fight on the way. */
	private static MapScene fight(int level, int type) throws Exception {
		final MapScene scene = Phone.playLevel(level);
		scene.player.locked = true;
		// Leaves the view's right edge 30 pixels short of the warning trigger, so normal scrolling
		// reaches the trigger and the jump does not skip past it.
		Phone.jump(scene.warningTriggerX - GameScreen.refWidth - 30);
		Phone.waitFor("the warning", () -> scene.warningActive, 5000);
		Phone.waitFor("the boss stopping the scroll", () -> scene.boss != null && scene.scrollSpeed == 0, 20000);
		final Boss boss = (Boss) scene.boss;
		assertEquals(type, boss.type);
		// The scroll position when the boss arrives; it must not change while the boss lives, and
		// must pass it by more than 10 pixels once the boss is gone.
		final int stop = scene.scrollX;
		final int hp = boss.hp;
		assertTrue(hp > 0);
		// Following the boss's middle keeps the ship's shots on it; the first hit point lost
		// proves hits land while the view stays stopped.
		Phone.follow(boss, () -> boss.hp < hp, 20000);
		assertEquals(stop, scene.scrollX);
		final int score = MapScene.score;
		Phone.follow(boss, () -> boss.hp <= 0, 40000);
		Phone.waitFor("the boss's death", () -> scene.boss == null && scene.bossDefeated, 10000);
		// The kill must add at least 4000 points over the score taken after the first hit.
		assertTrue(MapScene.score >= score + 4000);
		Phone.waitFor("the scroll going on", () -> scene.scrollX > stop + 10, 5000);
		return scene;
	}

	@Test
	public void firstBossHatchesAndLaser() throws Exception {
		fight(3, 30);
	}

	@Test
	public void secondBossShooterWithSixParts() throws Exception {
		fight(6, 32);
	}

	@Test
	public void thirdBossTwoArmsThenTheEnding() throws Exception {
		final MapScene scene = fight(9, 34);
		// Jumping 10 pixels short of the map's last screen reaches the level end, where the ending
		// story follows the last boss.
		Phone.jump(scene.mapPixelWidth - GameScreen.refWidth - 10);
		Phone.waitFor("the ending story", () -> scene.phase == 9 && scene.messageLines != null, 20000);
		// The ending's lines must be text 21 wrapped to the screen width less 4 pixels in the
		// small system font, the same wrapping PlayTest checks for the opening story.
		assertArrayEquals(GameScreen.wrapText(TextResources.getText(21), GameScreen.refWidth - 4,
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)), scene.messageLines);
		Phone.waitFor("the prompt", () -> scene.blinkOn && !scene.transitionPending, 10000);
		Phone.tap(Phone.key(Canvas.FIRE));
		Phone.waitFor("GAME OVER", () -> scene.phase == 1, 5000);
	}
}
