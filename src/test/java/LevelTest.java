/*
 * Checks level progression in a live MIDlet. Finishing level 2 must show level 3's name, raise
 * KeyInput.maxLevel and write it to the settings record store. Select level must list the levels
 * from 0 to maxLevel and start the one chosen. Both tests begin play through Phone.playLevel,
 * which saves the requested level as reached first.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The end of a level, the highest level saved, and Select level offering the levels reached. */
public class LevelTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.startAtTitle(null);
	}

	@Test
	public void levelEndStartsTheNextAndSavesIt() throws Exception {
		final MapScene scene = Phone.playLevel(2);
		scene.player.locked = true;
		// Puts the view 20 pixels short of the last screen, so the level end comes within a few
		// frames.
		Phone.jump(scene.mapPixelWidth - GameScreen.refWidth - 20);
		Phone.waitFor("the end of the level", () -> scene.phase == 5, 5000);
		Phone.waitFor("the scroll speeding up", () -> scene.scrollSpeed > 2, 5000);
		Phone.waitFor("the next level's name", () -> MapScene.levelIndex == 3 && scene.phase == 4, 20000);
		assertEquals(MapScene.levelName(3), scene.messageText);
		assertEquals(3, KeyInput.maxLevel);
		RecordStore settings = RecordStore.openRecordStore("settings", false);
		// Byte 1 of record 1 in the settings store holds the highest level reached, here 3.
		assertEquals(3, settings.getRecord(1)[1]);
		settings.closeRecordStore();
		Phone.waitFor("play", () -> scene.phase == 0, 10000);
	}

	@Test
	public void selectLevelOffersTheLevelsReached() throws Exception {
		Phone.playLevel(2);
		Phone.menu();
		Phone.chooseText(3);
		Phone.waitFor("level list", () -> Phone.current() == GameState.game.menu.levelMenu, 5000);
		List levels = GameState.game.menu.levelMenu;
		// Levels 0 to maxLevel are offered, so the list has maxLevel + 1 entries, each named by
		// levelName in order.
		assertEquals(KeyInput.maxLevel + 1, levels.size());
		for (int i = 0; i < levels.size(); i++) {
			assertEquals(MapScene.levelName(i), levels.getString(i));
		}
		// Choosing an earlier level must start it: the level index changes and its name is shown.
		Phone.choose(MapScene.levelName(1));
		Phone.waitFor("level 1's name", () -> MapScene.levelIndex == 1 && Phone.engine().phase == 4, 10000);
		assertEquals(MapScene.levelName(1), Phone.engine().messageText);
	}
}
