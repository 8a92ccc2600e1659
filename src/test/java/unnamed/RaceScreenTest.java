package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What a race shows over the 3D view on a 240x320 screen: the HUD, the minimap and the wrong-way
 * arrow, in the first event (3 laps, 4 cars).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceScreenTest {
	/** Puts the player back at its last checkpoint as a crash does, facing its next one turned by the angle. */
	private static void respawn(final int turn) throws Exception {
		final Car player = Phone.cars()[0];
		Phone.afterFrame(new Phone.Frame() {
			void check() {
				Vec3 at = new Vec3();
				// Runs inside afterFrame, so the car moves between two frames and never during
				// one.
				player.spawnAt(at, Level.gameState.computeScore(player, at) + turn);
			}
		});
	}

	private static boolean arrowShown() throws Exception {
		final boolean[] shown = new boolean[1];
		Phone.afterFrame(new Phone.Frame() {
			void check() throws Exception {
				// A count above 0 at index 28 for the frame just painted means the arrow was
				// drawn.
				shown[0] = ((int[]) Phone.get(WorldRenderer.class, null, "usedCounts"))[28] > 0;
			}
		});
		return shown[0];
	}

	@Test
	public void a_hudShowsSpeedClockLapAndPosition() throws Exception {
		// An open career makes every event and car available.
		Phone.toMainMenu(null, "Buggy3D.sav", Phone.openCareer());
		Phone.startEvent(0, 0, 0);
		Phone.waitForGo();
		Phone.drive(4000);
		final Racer view = Phone.playerView();
		Phone.afterFrame(new Phone.Frame() {
			void check() throws Exception {
				Recorder screen = Recorder.race();
				// the speed the HUD just took from the car
				int speed = ((Integer) Phone.get(CarPhysics.class, view.car.getPhysics(), "smoothedSpeed")).intValue();
				assertTrue(speed > 0);
				// The speed is padded to 3 digits and read from the row at y 278.
				assertEquals(Recorder.pad(speed, 3), screen.digits(278, 0, 240));
				assertEquals(Recorder.clock(view.getTime()), screen.digits(3, 0, 240));
				// The lap shows at least 1 before the first checkpoint is passed, so index 0 reads
				// "13".
				assertEquals(Math.max(1, view.index) + "3", screen.digits(37, 0, 120));
				assertEquals((view.car.getAmmo() + 1) + "4", screen.digits(37, 120, 240));
				// the pause soft key
				assertTrue(screen.hasPicture(23));
			}
		});
	}

	@Test
	public void b_minimapPointsTheRouteUpWithCheckpointsAndCars() throws Exception {
		respawn(0);
		Thread.sleep(300);
		final Racer view = Phone.playerView();
		Phone.afterFrame(new Phone.Frame() {
			void check() {
				Recorder screen = Recorder.race();
				Vec3 car = view.car.getPhysics().getRestPosition();
				Point2 next = view.target.getPosition();
				// The distance to the next point divided by 1500 is its height above the map
				// centre in pixels; 30000 units away gives 20.
				int ahead = (int) Math.sqrt((double) (next.x - car.x) * (next.x - car.x) + (double) (next.y - car.z) * (next.y - car.z)) / 1500;
				// the route runs straight up to the next point
				assertTrue(screen.whiteLine(Recorder.MAP_X, Recorder.MAP_Y - ahead, false));
				// each checkpoint on the map has its bar across the route, the car's right to the right
				Track track = ((Race) Level.gameState).getTrack();
				int bars = 0;
				for (int i = 0; track.getSegment(i) != null; i++) {
					Checkpoint point = track.getSegment(i);
					int[] at = Recorder.onMap(view.car.getPhysics(), point.getPosition());
					// Only checkpoints inside the map box are checked.
					if (point.isActive() && at[0] > 5 && at[0] < 62 && at[1] > 241 && at[1] < 299) {
						assertTrue(screen.whiteLine(at[0], at[1], true));
						bars++;
					}
				}
				assertTrue(bars > 0);
				// One blue mark for the player and three green ones for the other cars.
				assertEquals(1, screen.marks(0x0000ff));
				assertEquals(3, screen.marks(0x00ff00));
				assertEquals(320, screen.getClipHeight());
				// far from the start the map shows no route, and what is drawn after it is not
				// left clipped to the map
				view.car.shift(600000, 0);
				screen = Recorder.race();
				view.car.shift(-600000, 0);
				assertFalse(screen.whiteLine(Recorder.MAP_X, Recorder.MAP_Y - ahead, false));
				// The clip must be back to the whole screen after the map is drawn.
				assertEquals(0, screen.getClipX());
				assertEquals(320, screen.getClipHeight());
			}
		});
	}

	@Test
	public void c_arrowShowsWhenThePlayerFacesAway() throws Exception {
		// the arrow, once shown, stays until the next point is reached
		Racer view = Phone.playerView();
		Checkpoint next = view.target;
		// Drives at most 40 times 250 ms until the target changes, so the arrow is checked just
		// after a point is reached.
		for (int i = 0; i < 40 && view.target == next; i++) {
			Phone.drive(250);
		}
		assertFalse(arrowShown());
		// A turn of 2048 leaves the car facing away from its next point.
		respawn(2048);
		Phone.waitUntil("the arrow", new Phone.Condition() {
			boolean met() throws Exception {
				return arrowShown();
			}
		}, 3000);
	}
}
