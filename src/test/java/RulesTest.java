/*
 * Tests helpers with the MIDlet running, so that Font metrics are available. It covers
 * TextResources lookup and %U placeholder filling, line breaking in GameScreen.wrapText, and the
 * fixed-point sine and cosine.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text and number rules that the screens rest on, with the MIDlet running for its fonts. */
public class RulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.startAtTitle(null);
	}

	@Test
	public void textsPastTheEndAndPlaceholders() {
		// An index with no text gives a fallback string naming the index rather than an exception.
		assertEquals("No text: 99", TextResources.getText(99));
		// Text 18 takes two values; both placeholders must be replaced, with the values in the
		// order given.
		String filled = TextResources.formatText(18, new String[] {"3", "1200"});
		assertTrue(filled, filled.indexOf("%U") < 0);
		assertTrue(filled, filled.indexOf("3") < filled.indexOf("1200"));
		// one value fills only the first placeholder
		assertEquals("a 7 b %U", TextResources.replacePlaceholder("a %U b %U", "%U", "7"));
		assertEquals("7 b", TextResources.replacePlaceholder("%U b", "%U", "7"));
	}

	@Test
	public void wrapBreaksAtNewlinesAndCutsAWordTooWide() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		assertArrayEquals(new String[] {"one two", "three"}, GameScreen.wrapText("one two\nthree", 170, font));
		assertArrayEquals(new String[] {""}, GameScreen.wrapText("", 170, font));
		// A width exactly that of "one two" still fits those two words on one line.
		String[] lines = GameScreen.wrapText("one two three", font.stringWidth("one two"), font);
		assertArrayEquals(new String[] {"one two", "three"}, lines);
		// A word wider than the line is cut into pieces, each no wider than the width; joined, the
		// pieces must give back the whole word.
		String word = "abcdefghijklmnopqrstuvwxyz";
		int width = font.stringWidth("abcdefgh");
		lines = GameScreen.wrapText(word, width, font);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
			joined.append(lines[i]);
		}
		assertEquals(word, joined.toString());
	}

	@Test
	public void sineAndCosineInEachQuadrant() {
		// Results are scaled so that 1024 stands for 1: 30 gives 512, 135 gives 724 (about 0.707 ×
		// 1024), and 390 wraps round to the values for 30.
		int[] angles = {0, 30, 90, 135, 200, 270, 315, 390};
		int[] sines = {0, 512, 1024, 724, -350, -1024, -724, 512};
		int[] cosines = {1024, 887, 0, -724, -962, 0, 724, 887};
		for (int i = 0; i < angles.length; i++) {
			assertEquals("sine " + angles[i], sines[i], GameScreen.sine(angles[i]));
			assertEquals("cosine " + angles[i], cosines[i], GameScreen.cosine(angles[i]));
		}
	}
}
