/*
 * Plays three timed events in name order on one session, after opening the career save first. Each
 * test leaves its results so that the next can start from the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The modes scored by time alone: race against the clock, time trial and timed attempts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimedModesTest {
	@Test
	public void a_againstTheClockScoresTheTimeLeftHigherIsBetter() throws Exception {
		Phone.toMainMenu(null, "Buggy3D.sav", Phone.openCareer());
		Phone.startEvent(0, 2, 0);
		assertEquals(1, Level.gameState.getStateId());
		Phone.waitForGo();
		Thread.sleep(500);
		// standing still, the time left runs down
		long left = Phone.playerView().getTime();
		Thread.sleep(1000);
		assertTrue(Phone.playerView().getTime() < left);
		Phone.driveToResults();
		Level level = Level.getLevel(2);
		// The time left at the finish must reach the first target, which earns target 0.
		assertTrue(level.getTimer() >= level.counters[0]);
		assertEquals(0, level.getPendingTarget());
		Phone.leaveResults();
	}

	@Test
	public void b_timeTrialScoresTheFinishTimeLowerIsBetter() throws Exception {
		Phone.play(1);
		Level level = Level.getLevel(1);
		int time = level.getTimer();
		assertTrue(time > 30000 && time <= level.counters[2]);
		// The targets rise from counters[0] to counters[2]. With counters of 40000, 45000 and
		// 50000, a time of 41000 earns target 1.
		assertEquals(time <= level.counters[0] ? 0 : time <= level.counters[1] ? 1 : 2, level.getPendingTarget());
		assertEquals(1, Phone.cars().length > 1 && Phone.cars()[1] != null ? 2 : 1);
		Phone.leaveResults();
	}

	@Test
	public void c_attemptsCostALifeEachTimeOutAndEndWithNoneLeft() throws Exception {
		Phone.startEvent(0, 5, 0);
		Race game = (Race) Level.gameState;
		assertEquals(5, game.getStateId());
		// The event starts with two retries. One drive costs one of them, and a longer drive uses
		// the last and ends on the results page.
		assertEquals(Integer.valueOf(2), Phone.get(Race.class, game, "retries"));
		Phone.drive(14000);
		assertEquals(Integer.valueOf(1), Phone.get(Race.class, game, "retries"));
		Phone.drive(40000);
		Phone.waitForPage(22, 5000);
		assertEquals(Integer.valueOf(0), Phone.get(Race.class, game, "retries"));
		assertTrue(Level.getLevel(5).getTimer() > 0);
	}
}
