/*
 * Drives the main-menu commands (navigation, event and car menus, options, help, about, language
 * and reset) from a saved career. The methods run in name order on the MIDlet that a starts, and
 * each one begins where the previous one left the menu. In a cell's data, bit 1 of byte 6 marks
 * the cell as selectable and bit 2 marks it as locked, as the checks here read them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu commands, played from the main menu of a career with some progress. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * The text id the cell shows, as MenuController.getType reads it from the cell data.
	 */
	private static int label(int cell) throws Exception {
		return MenuController.getType(Phone.menu().getCellData(cell));
	}

	private static boolean selectable(int cell) throws Exception {
		return (Phone.menu().getCellData(cell)[6] & 1) != 0;
	}

	@Test
	public void a_navigationMovesOneRowSkipsHiddenRowsAndGoesBack() throws Exception {
		// Level 0 is open and visited, with medal 0 and best time 50000. Levels 1, 8 and 16 are
		// open with no medal, and every other level is locked. The car bits are 8|1.
		int[] level0 = { 0, 1, 0, 50000 }, open = { 0, 0, -1, -1 }, locked = { 1, 0, -1, -1 };
		int[][] levels = new int[17][];
		for (int i = 0; i < 17; i++) {
			levels[i] = i == 0 ? level0 : i == 1 || i == 8 || i == 16 ? open : locked;
		}
		Phone.toMainMenu("racer3d.jad", "Buggy3D.sav", Phone.save(8 | 1, levels));
		assertEquals(29, Phone.cell());
		// Each DOWN press moves one visible row from cell 29, skipping hidden rows, and the last
		// press wraps round to 29. UP from there returns to 5.
		int[] rows = { 10, 12, 15, 16, 5, 29 };
		for (int i = 0; i < rows.length; i++) {
			Phone.press(Phone.DOWN);
			assertEquals(rows[i], Phone.cell());
		}
		Phone.press(Phone.UP);
		assertEquals(5, Phone.cell());
		Phone.choose(10);
		Phone.waitForPage(19, 2000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForPage(14, 2000);
		// Coming back from options leaves the cursor on cell 10, the row that was chosen.
		assertEquals(10, Phone.cell());
	}

	@Test
	public void b_eventMenusMarkLockedEventsAndShowTheBestMedal() throws Exception {
		Phone.choose(29);
		Phone.waitForPage(21, 2000);
		assertTrue(selectable(70) && selectable(71) && selectable(72));
		Phone.choose(70);
		Phone.waitForPage(16, 2000);
		assertEquals(32, Phone.cell());
		// badgeIndex follows the cursor: 0 on cell 32 (level 0, medal 0) and −1 on cell 33 (no
		// medal).
		assertEquals(0, ((Integer) Phone.get(MainMenuScreen.class, Phone.menu(), "badgeIndex")).intValue());
		assertEquals(100, label(32));
		for (int cell = 34; cell <= 39; cell++) {
			assertTrue((Phone.menu().getCellData(cell)[6] & 2) != 0 && !selectable(cell));
		}
		Phone.press(Phone.DOWN);
		assertEquals(33, Phone.cell());
		assertEquals(-1, ((Integer) Phone.get(MainMenuScreen.class, Phone.menu(), "badgeIndex")).intValue());
		// DOWN from 33 wraps round to 32, because the locked cells 34 to 39 cannot be selected.
		Phone.press(Phone.DOWN);
		assertEquals(32, Phone.cell());
	}

	@Test
	public void c_carSelectListsEarnedCarsByNameAndLockedOnesAsPlaceholders() throws Exception {
		Phone.choose(32);
		Phone.waitForPage(26, 2000);
		// With car bits 8|1 saved, only slots 100 and 101 are selectable, with labels 14 and 17.
		// The other three slots show label 150.
		int[] labels = { 14, 17, 150, 150, 150 };
		for (int i = 0; i < 5; i++) {
			assertEquals(labels[i], label(100 + i));
			assertEquals(i < 2, selectable(100 + i));
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForPage(16, 2000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForPage(21, 2000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForPage(14, 2000);
	}

	@Test
	public void d_soundToggleStartsAndStopsTheMusicAndIsSaved() throws Exception {
		Phone.choose(10);
		Phone.waitForPage(19, 2000);
		// toMainMenu saved sound byte 0 (off), so the first selection turns the sound on and
		// starts track 4, and FIRE turns it off again, emptying every player slot.
		Phone.choose(62);
		assertEquals(2, GameMain.getOption(2));
		assertEquals(2, Phone.record("options")[2]);
		assertEquals("Sound: On", GameMain.strings[8]);
		assertEquals(Integer.valueOf(4), Phone.get(GameMain.class, null, "currentTrack"));
		Phone.press(Phone.FIRE);
		assertEquals(0, GameMain.getOption(2));
		assertEquals(0, Phone.record("options")[2]);
		assertEquals("Sound: Off", GameMain.strings[8]);
		Object[] players = (Object[]) Phone.get(GameMain.class, null, "players");
		for (int i = 0; i < players.length; i++) {
			assertEquals(null, players[i]);
		}
	}

	@Test
	public void e_vibrationToggleIsSavedAndLabelled() throws Exception {
		// toMainMenu saved vibration byte 1 (on), so the first selection turns it off.
		Phone.choose(63);
		assertEquals(0, GameMain.getOption(3));
		assertEquals(0, Phone.record("options")[3]);
		assertEquals("Vibration: Off", GameMain.strings[9]);
		Phone.press(Phone.FIRE);
		assertEquals(1, GameMain.getOption(3));
		assertEquals(1, Phone.record("options")[3]);
		assertEquals("Vibration: On", GameMain.strings[9]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForPage(14, 2000);
	}

	@Test
	public void f_helpShowsOneWrappedTextAPageSelectGoesOnAndCancelLeaves() throws Exception {
		Phone.choose(12);
		// Help pages 9 to 12 show texts 51, 52, 53 and 55. FIRE moves to the next page, and after
		// the last page the menu returns to page 14.
		int[] texts = { 51, 52, 53, 55 };
		for (int i = 0; i < texts.length; i++) {
			Phone.waitForPage(9 + i, 2000);
			assertEquals(texts[i], label(Phone.cell()));
			Phone.afterFrame(new Phone.Frame() {
				void check() throws Exception {
					int listTop = ((Integer) Phone.get(MainMenuScreen.class, Phone.menu(), "listTop")).intValue();
					assertTrue(Recorder.menu().textRows(listTop) > 1);
				}
			});
			if (i == 0) {
				// Only the first help page is checked for scrolling: maxScroll is above 0, and one
				// DOWN press moves scrollOffset2.
				assertTrue(((Integer) Phone.get(MainMenuScreen.class, Phone.menu(), "maxScroll")).intValue() > 0);
				Phone.press(Phone.DOWN);
				Thread.sleep(300);
				assertTrue(((Integer) Phone.get(MainMenuScreen.class, Phone.menu(), "scrollOffset2")).intValue() > 0);
			}
			Phone.press(Phone.FIRE);
		}
		Phone.waitForPage(14, 2000);
		// On a second visit, the right soft key leaves from page 10 partway through.
		Phone.choose(12);
		Phone.waitForPage(9, 2000);
		Phone.press(Phone.FIRE);
		Phone.waitForPage(10, 2000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForPage(14, 2000);
	}

	@Test
	public void g_aboutShowsTheSuitesNameAndVersionOnEveryVisit() throws Exception {
		for (int visit = 0; visit < 2; visit++) {
			Phone.choose(16);
			Phone.waitForPage(0, 2000);
			assertEquals("Racer 3D\nVersion 1.0.0\nOffline racing for phones", GameMain.strings[54]);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitForPage(14, 2000);
		}
	}

	@Test
	public void h_languageChosenFromTheMenuIsUsedAndSaved() throws Exception {
		Phone.choose(15);
		Phone.waitForPage(13, 2000);
		// The current language's cell (19) cannot be selected and the others can. After 21 is
		// chosen the two swap, and byte 5 of the options becomes 3.
		assertTrue(!selectable(19) && selectable(21));
		Phone.choose(21);
		assertEquals("Sprache", GameMain.strings[27]);
		assertEquals(3, Phone.record("options")[5]);
		assertTrue(!selectable(21) && selectable(19));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForPage(14, 2000);
	}

	@Test
	public void i_resetProgressErasesTheCareerAndOptionsButKeepsTheLanguage() throws Exception {
		Phone.choose(10);
		Phone.waitForPage(19, 2000);
		// Vibration is turned off first, so that restoring the Colors default of 1 shows up in the
		// options record.
		Phone.choose(63);
		Phone.choose(61);
		// Cell 61 opens confirmation page 4 with the cursor on 6, and cell 7 confirms.
		Phone.waitForPage(4, 2000);
		assertTrue(Phone.cell() == 6 && Recorder.menuShows(5));
		Phone.choose(7);
		Phone.waitForPage(19, 2000);
		byte[] save = Phone.record("Buggy3D.sav");
		// After the reset, the car bits are 8, level 0's medal (offset 7) and best time (offset 8)
		// are −1, and level 1's state byte (offset 13) is 1, locked.
		assertEquals(8, GameMain.readInt(save, 1));
		assertEquals(-1, save[7]);
		assertEquals(-1, GameMain.readInt(save, 8));
		assertEquals(1, save[5 + 8]);
		byte[] options = Phone.record("options");
		for (int i = 0; i < 5; i++) {
			assertEquals(Colors.colors[i], options[i]);
		}
		// The language byte is kept at 3, the value that h set.
		assertEquals(3, options[5]);
	}
}
