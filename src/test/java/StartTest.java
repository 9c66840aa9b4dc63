import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up, the main menu, Help and About, through the running MIDlet. */
public class StartTest {
	/**
	 * The MIDlet starts once for the whole class, so every test here shares its running state.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Phone.start(null);
	}

	@Test
	public void titleThenMenuHelpAndAbout() throws Exception {
		// the loading screen gives way to the title: the logo, then the blinking prompt
		Phone.waitFor("the game canvas", () -> Phone.current() == GameState.game, 10000);
		assertEquals(176, GameScreen.screenWidth);
		assertEquals(220, GameScreen.screenHeight);
		Phone.waitFor("the title", () -> GameObject.engine != null && GameObject.engine.phase == 3
				&& GameObject.engine.splashStage == 1
				&& GameObject.engine.blinkOn, 20000);

		List menu = Phone.menu();
		assertEquals(8, menu.size());
		for (int i = 0; i < 8; i++) {
			// Menu rows must show texts 1 and 3 to 9, in this order.
			assertEquals(TextResources.getText(new int[] {1, 3, 4, 5, 6, 7, 8, 9}[i]), menu.getString(i));
		}

		Phone.chooseText(7);
		String help = Phone.text(Phone.form(7));
		// Help is text 44 directly followed by text 13, with no separator.
		assertEquals(TextResources.getText(44) + TextResources.getText(13), help);
		Phone.commandText(38);
		Phone.waitShown(menu);

		Phone.chooseText(8);
		assertEquals(TextResources.getText(14), Phone.text(Phone.form(8)));
		Phone.commandText(38);
		Phone.waitShown(menu);
	}
}
