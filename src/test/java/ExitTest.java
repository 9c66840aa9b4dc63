import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu ends the MIDlet; a JVM of its own, as the emulator may end it. */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.startAtTitle(null);
		final MainMidlet midlet = MainMidlet.instance;
		Phone.menu();
		Phone.chooseText(9);
		Phone.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
		// Once the MIDlet is destroyed, the emulator keeps no context for it.
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
