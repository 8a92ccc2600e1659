/*
 * Starts with a saved options record; its byte 2 must come back as option 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecondStartTest {
	@Test
	public void savedLanguageAndSoundAreUsedWithoutTheLanguagePage() throws Exception {
		Phone.start(null, "options", new byte[] { 1, 1, 2, 1, 1, 3 });
		Phone.waitForPage(23, 5000);
		assertEquals("Sprache", GameMain.strings[27]);
		assertEquals(81, Phone.cell());
		assertEquals(2, GameMain.getOption(2));
	}
}
