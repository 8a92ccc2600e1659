/*
 * Plays the checkpoint-hunt and grab-and-hold events of cup 0 (levels 6 and 7) and a cup-2 free
 * drive. For each one it checks the mode's state id, how it ends and what it scores. The methods
 * run in name order on the MIDlet that a starts from a career with every event and car open, and
 * each leaves for the main menu so the next can call startEvent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The countdown modes, checkpoint hunt and grab and hold, and free drive. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CountdownModesTest {
	@Test
	public void a_huntCountsDownAndScoresTheCheckpointsReached() throws Exception {
		Phone.toMainMenu(null, "Buggy3D.sav", Phone.openCareer());
		Phone.startEvent(0, 6, 0);
		Race game = (Race) Level.gameState;
		assertEquals(8, game.getStateId());
		// The countdown field is read before GO and already holds its full starting value.
		assertEquals(Integer.valueOf(60000), Phone.get(Race.class, game, "countdown"));
		Phone.waitForGo();
		Phone.drive(3000);
		final Racer player = Phone.playerView();
		// The check runs under the canvas lock right after a paint, so the countdown, the track
		// and the pixels all come from the same frame.
		Phone.afterFrame(new Phone.Frame() {
			void check() throws Exception {
				Recorder screen = Recorder.race();
				// the clock shows the time left, and the minimap no route to the points
				int left = ((Integer) Phone.get(Race.class, Level.gameState, "countdown")).intValue();
				assertEquals(Recorder.clock(left), screen.digits(3, 0, 240));
				Track track = ((Race) Level.gameState).getTrack();
				// Segments are numbered from 1 until getSegment returns null.
				for (int i = 1; track.getSegment(i) != null; i++) {
					int[] at = Recorder.onMap(player.car.getPhysics(), track.getSegment(i).getPosition());
					assertFalse(screen.whiteLine(at[0], at[1], false));
				}
			}
		});
		Phone.driveToResults();
		assertTrue(((Integer) Phone.get(Race.class, game, "countdown")).intValue() <= 0);
		// each checkpoint reached adds one to the score
		Racer view = Phone.playerView();
		// The time field holds the score here. It must lie between 1 and 29, and level 6's timer
		// must store the same value.
		assertTrue(view.getTime() > 0 && view.getTime() < 30);
		assertEquals(view.getTime(), Level.getLevel(6).getTimer());
		Phone.leaveResults();
	}

	@Test
	public void b_holdScoresTheTimeHoldingTheTarget() throws Exception {
		Phone.startEvent(0, 7, 0);
		assertEquals(9, Level.gameState.getStateId());
		Phone.driveToResults();
		Racer holder = Race.getCurrentView((Race) Level.gameState);
		assertTrue(holder.getTime() > 0);
		for (int i = 0; i < 4; i++) {
			Racer view = Level.gameState.getViewFor(Phone.cars()[i]);
			// Only the racer holding the target at the end has a nonzero time; the other three
			// score 0.
			assertEquals(view == holder, view.getTime() > 0);
		}
		Phone.leaveResults();
	}

	@Test
	public void c_freeDriveNeverEndsByItselfAndIsLeftThroughThePauseMenu() throws Exception {
		Phone.startEvent(2, 1, 0);
		// Cup 2 starts from cell 50, so event 1 is cell 51. After 8 s of driving the state is
		// still 2, which is the state drive() treats as racing.
		assertEquals(3, Level.gameState.getStateId());
		Phone.drive(8000);
		assertEquals(2, Phone.state());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForPage(20, 3000);
		Phone.choose(3);
		Phone.waitForPage(14, 3000);
	}
}
