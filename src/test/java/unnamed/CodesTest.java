/*
 * Types key-sequence codes with Phone.type and checks the message each one leaves in GameMain's
 * private message field and the flag or progress it changes, then suspends and resumes the MIDlet
 * during a race. The methods run in name order on one MIDlet that a starts. a and c work on page
 * 0; c goes back to the main menu so that d can start an event; d's save check covers the unlocks
 * from b; e restarts from the results page that d reaches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sellaza.Flatout3D.Flatout3D;

/** The ten key-sequence codes, typed where digits do nothing else, and suspend and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CodesTest {
	private static String message() throws Exception {
		return (String) Phone.get(GameMain.class, null, "message");
	}

	/**
	 * Phone.type presses and releases each key for 250 ms apiece and then waits 150 ms, so the
	 * message is read only after the last key is released.
	 */
	private static void expectMessage(String code, String text) throws Exception {
		Phone.type(code);
		assertEquals(text, message());
	}

	@Test
	public void a_displayCodesToggleTheFpsPositionAndCheckpointMarkers() throws Exception {
		Phone.toMainMenu(null);
		Phone.choose(16);
		Phone.waitForPage(0, 2000);
		// The starting value comes from earlier state, so the flag is compared with its negation
		// rather than with a fixed value.
		boolean fps = GameMain.showFps;
		expectMessage("#2005", "FPS Counter");
		assertEquals(!fps, GameMain.showFps);
		expectMessage("#2008", "Show pos on");
		assertTrue(((Boolean) Phone.get(GameCanvas.class, Phone.canvas(), "showPosition")).booleanValue());
		expectMessage("#2008", "Show pos off");
		boolean markers = Checkpoint.isAlwaysDrawn();
		expectMessage("#2000", "Dbg Checkpoints");
		assertEquals(!markers, Checkpoint.isAlwaysDrawn());
		String before = message();
		Phone.type("#2003");
		assertFalse(before.equals(message()));
	}

	@Test
	public void b_unlockCodesOpenEveryCarAndEventAndGold() throws Exception {
		// There are five car slots (0 to 4). The 24 levels match the 24 level blocks of the save
		// layout.
		expectMessage("#2002", "All vehicles");
		for (int car = 0; car < 5; car++) {
			assertTrue(Level.isUnlocked(car));
		}
		expectMessage("#2001", "All levels");
		for (int level = 0; level < 24; level++) {
			assertFalse(Level.getLevel(level).isActive());
		}
		expectMessage("#1999", "All gold");
		for (int level = 0; level < 24; level++) {
			assertEquals(0, Level.getLevel(level).getPendingTarget());
		}
	}

	@Test
	public void c_nitroAndAutoWinCodesToggle() throws Exception {
		expectMessage("#2006", "Unlimited nitro on");
		assertTrue(Nitro.unlimited);
		expectMessage("#2006", "Unlimited nitro off");
		expectMessage("#2004", "Auto Win on");
		assertTrue(Race.autoWin);
		expectMessage("#2004", "Auto Win off");
		// The right soft key leaves page 0 for page 14, the main menu, where d's startEvent begins
		// by choosing cell 29.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForPage(14, 2000);
	}

	@Test
	public void d_winCodeEndsTheRaceAtOnceAsAWin() throws Exception {
		// Cup 0, event 1 is level 1, because Phone.play maps a level to cup level/8 and event
		// level%8.
		Phone.startEvent(0, 1, 0);
		Phone.type("#6077");
		Phone.waitForPage(22, 3000);
		assertEquals(0, Level.getLevel(1).getPendingTarget());
		assertEquals("Gold medal!", GameMain.strings[41]);
		// The save has a 5-byte header (version, then the car bits as an int), followed by 8 bytes
		// per level. Offset 5 + 8 + 2 = 15 is level 1's medal byte.
		byte[] save = Phone.record("Buggy3D.sav");
		assertEquals(0, save[5 + 8 + 2]);
		// the unlocks typed earlier are saved with the result
		assertEquals(-1, GameMain.readInt(save, 1));
	}

	@Test
	public void e_suspendShowsThePauseMenuAndResumeContinuesFromIt() throws Exception {
		Phone.choose(9);
		Phone.waitForState(2, 5000);
		// UP is pressed and never released before the suspend, so the heldState check after
		// resuming shows that the held keys were cleared.
		Phone.canvas().keyPressed(Phone.UP);
		Thread.sleep(300);
		Flatout3D.instance.pauseApp();
		Phone.waitForPage(20, 2000);
		assertEquals(4, Phone.state());
		// Every slot of the players array must be empty while suspended, the same check MenuTest
		// makes after the sound is turned off.
		Object[] players = (Object[]) Phone.get(GameMain.class, null, "players");
		for (int i = 0; i < players.length; i++) {
			assertEquals(null, players[i]);
		}
		Flatout3D.instance.startApp();
		Thread.sleep(300);
		assertEquals(0, ((Integer) Phone.get(KeyState.class, null, "heldState")).intValue());
		// On the pause page, cell 64 resumes the race, as PauseTest a shows.
		Phone.choose(64);
		Phone.waitForState(2, 3000);
	}
}
