/*
 * Opens the pause menu during a race that a starts, and checks resume, options, restart and the
 * way out to the main menu. The methods run in name order and share that race; pausedAt from a is
 * used again in c.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of a race, opened with the left soft key. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	private static long pausedAt;

	/**
	 * The left soft key must open page 20, with the canvas in state 4.
	 */
	private static void pause() throws Exception {
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForPage(20, 3000);
		assertEquals(4, Phone.state());
	}

	@Test
	public void a_resumeContinuesWhereTheRaceStopped() throws Exception {
		Phone.toMainMenu(null);
		Phone.startEvent(0, 0, 0);
		Phone.drive(4000);
		pause();
		pausedAt = Phone.playerView().getTime();
		assertTrue(pausedAt > 0);
		Thread.sleep(1000);
		// The race time must not change during one second paused.
		assertEquals(pausedAt, Phone.playerView().getTime());
		Phone.choose(64);
		Phone.waitForState(2, 3000);
		Thread.sleep(500);
		assertTrue(Phone.playerView().getTime() > pausedAt);
	}

	@Test
	public void b_optionsOpenFromPauseWithoutTheResetRow() throws Exception {
		pause();
		Phone.choose(25);
		Phone.waitForPage(19, 3000);
		// The reset row, cell 61, is not selectable when options are opened from the pause menu.
		assertEquals(0, Phone.menu().getCellData(61)[6] & 1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForPage(20, 3000);
	}

	@Test
	public void c_restartBeginsTheSameEventAgain() throws Exception {
		Car player = Phone.cars()[0];
		// Cell 9 restarts the event: the time starts below pausedAt, index is 0, the track state
		// is 2, and the player's Car object is the same one.
		Phone.choose(9);
		Phone.waitForState(2, 5000);
		assertTrue(Phone.playerView().getTime() < pausedAt);
		assertEquals(0, Phone.playerView().index);
		assertEquals(2, ((Race) Level.gameState).getTrack().getState());
		assertEquals(player, Phone.cars()[0]);
	}

	@Test
	public void d_mainMenuLeavesTheRace() throws Exception {
		pause();
		Phone.choose(3);
		Phone.waitForPage(14, 3000);
		assertEquals(4, Phone.state());
	}
}
