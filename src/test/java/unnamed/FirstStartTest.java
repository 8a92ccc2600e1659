/*
 * Plays a first start with no records: the language page (13), the sound prompt (23), loading in
 * state 3, and the skip of the splash screens to main menu page 14. The methods run in name order
 * on the one MIDlet that a starts, and each continues from where the last one stopped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A first start with no saved options, played through to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstStartTest {
	private static GameCanvas canvas;

	@Test
	public void a_languagePageChoosesAndSavesTheLanguage() throws Exception {
		canvas = Phone.start(null);
		Phone.waitForPage(13, 5000);
		// Choosing cell 20 switches the strings, so strings[27] becomes "Langue", and the options
		// record saves the choice in byte 5.
		Phone.choose(20);
		Phone.waitForPage(23, 3000);
		assertEquals("Langue", GameMain.strings[27]);
		assertEquals(1, Phone.record("options")[5]);
	}

	@Test
	public void b_soundPromptYesTurnsMusicOnAndSavesIt() throws Exception {
		Phone.press(Phone.UP);
		// UP then cell 81 answers yes. Option 2 becomes 2, which Colors lists as music on.
		Phone.choose(81);
		assertEquals(2, GameMain.getOption(2));
		assertEquals(2, Phone.record("options")[2]);
	}

	@Test
	public void c_loadingBuildsTheGameWithoutAnException() throws Exception {
		Phone.waitForState(3, 20000);
		for (int i = 0; i < GamePaths.imagePaths.length; i++) {
			// Images 17 to 20 may be left unloaded; every other image and every model must be
			// loaded.
			assertTrue("image " + i, ImageCache.images[i] != null || (i > 16 && i <= 20));
		}
		for (int i = 0; i < GamePaths.modelPaths.length; i++) {
			assertTrue("model " + i, ImageCache.models[i] != null);
		}
		assertTrue(ImageCache.textures[0] != null);
		assertEquals(GameState.getState(0).getClass(), Race.class);
		// every mode id a level can name has its handler
		for (int i = 0; i < 10; i++) {
			assertEquals(GameState.getState(0), GameState.getState(i));
		}
		// The last level's index plus one gives the level count of 24.
		assertEquals(24, Level.indexOf(Level.getLevel(23)) + 1);
	}

	@Test
	public void d_keysSkipTheSplashScreensToTheMainMenu() throws Exception {
		long started = System.currentTimeMillis();
		// RIGHT is pressed again and again while state 3 lasts, with a 5 s limit that the next
		// assert checks.
		while (Phone.state() == 3 && System.currentTimeMillis() - started < 5000) {
			Phone.press(Phone.RIGHT);
		}
		assertTrue("the splash screens last 12 s unless skipped", System.currentTimeMillis() - started < 5000);
		Phone.waitForPage(14, 3000);
		assertEquals(29, Phone.cell());
	}

	@Test
	public void e_mainMenuPlaysTheMenuMusicWhenSoundIsOn() throws Exception {
		// Track 4 plays because b turned the music on.
		assertEquals(Integer.valueOf(4), Phone.get(GameMain.class, null, "currentTrack"));
	}
}
