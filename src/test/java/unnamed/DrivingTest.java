/*
 * Checks driving features inside a live race: nitro charges, the look-back camera, AI easing,
 * collisions, crash respawn, knockable barriers, AI behaviour near trees and checkpoints, and the
 * skid heat scale. The methods run in name order and share state. a starts level 1 from a save
 * with nine levels and every car open, and b leaves that race for the main menu. c starts level 8,
 * and d to i all act on that race. Many steps reach private fields by reflection, and several run
 * inside Phone.afterFrame, which holds the canvas lock so the race cannot step during the check.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Driving features within a race: nitro, the camera keys, AI easing, collisions, crash respawn,
 * knockable scenery and the AI getting free of a tree.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrivingTest {
	/**
	 * The distance of the camera eye behind the player's car along its forward axis. For example,
	 * an eye 1000 units behind gives offset·forward = −1000, so the method returns 1000. A
	 * negative result means the eye is ahead of the car, as with look-back.
	 */
	private static int behind() throws Exception {
		Car car = Phone.cars()[0];
		ChaseCamera camera = (ChaseCamera) Phone.get(GameCanvas.class, Phone.canvas(), "camera");
		Vec3 offset = new Vec3(camera.getEye());
		offset.subtract(car.getPhysics().getRestPosition());
		return -offset.dot(car.getPhysics().getForwardAxis());
	}

	@Test
	public void a_nitroFiresOneChargePerPressWithItsCooldown() throws Exception {
		// Each open level has state 0, is unvisited, has medal −1 (none) and best time −1. The car
		// bits −1 set every car as earned.
		int[][] levels = new int[9][];
		for (int i = 0; i < 9; i++) {
			levels[i] = new int[] { 0, 0, -1, -1 };
		}
		Phone.toMainMenu(null, "Buggy3D.sav", Phone.save(-1, levels));
		Phone.startEvent(0, 1, 0);
		Phone.drive(5000);
		Car car = Phone.cars()[0];
		Nitro nitro = car.getController().getNitro();
		assertEquals(0, nitro.getBoostCount());
		// Charges are added directly, without earning them in the race.
		nitro.activateBoost();
		nitro.activateBoost();
		// UP stays held until the end of the test. Each FIRE press burns one charge, so at most
		// one of the two is left.
		Phone.canvas().keyPressed(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(nitro.isActive());
		assertTrue(nitro.getBoostCount() <= 1);
		assertTrue(car.getController().getSpeed() >= car.getTopSpeed() * 2 / 3);
		// After 1.5 s the first charge has burned out.
		Thread.sleep(1500);
		assertFalse(nitro.isActive());
		Phone.press(Phone.FIRE);
		assertEquals(0, nitro.getBoostCount());
		// pressed again while the last charge burns: with none left, none is queued
		Phone.canvas().keyPressed(Phone.FIRE);
		Thread.sleep(150);
		assertEquals(0, nitro.getBoostCount());
		// two more charges, held down, burn one after the other and fill the 20-point trail
		nitro.activateBoost();
		nitro.activateBoost();
		// FIRE is still held from the press above, so the two new charges burn one after the other
		// and nitro is still active after 1.5 s.
		Thread.sleep(1500);
		assertTrue(nitro.isActive());
		assertEquals(20, ((Integer) Phone.get(Nitro.class, null, "particleCount")).intValue());
		// Both keys are released so that b starts with nothing held.
		Phone.canvas().keyReleased(Phone.FIRE);
		Phone.canvas().keyReleased(Phone.UP);
	}

	@Test
	public void b_lookBackCameraShowsWhileTheKeyIsHeld() throws Exception {
		// b runs in the race a left under way. The wait gives the chase camera time to settle
		// behind the car.
		Thread.sleep(1500);
		assertTrue(behind() > 0);
		Phone.canvas().keyPressed('1');
		Thread.sleep(600);
		assertTrue(behind() < 0);
		Phone.canvas().keyReleased('1');
		Thread.sleep(1500);
		assertTrue(behind() > 0);
		// The left soft key opens pause page 20, and cell 3 there returns to the main menu so that
		// c can start a new event.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForPage(20, 3000);
		Phone.choose(3);
		Phone.waitForPage(14, 3000);
	}

	@Test
	public void c_aiGetsEasierAfterRepeatedLossesOnALevel() throws Exception {
		// level 8 (cup 2, first race) has AI level 1; three losses ease it by one
		Level level = Level.getLevel(8);
		Phone.get(Level.class, level, "marker");
		java.lang.reflect.Field marker = Level.class.getDeclaredField("marker");
		marker.setAccessible(true);
		// The marker is set before the event starts, so the easing is applied when level 8 is set
		// up. startEvent(1, 0, 0) chooses cell 41, which is level 8.
		marker.setByte(level, (byte) 3);
		Phone.startEvent(1, 0, 0);
		assertEquals(1, level.tier);
		assertEquals(0, Level.gameState.getPriority());
	}

	@Test
	public void d_aCarDrivenIntoARivalTakesDamage() throws Exception {
		Phone.waitForGo();
		Phone.drive(3000);
		Car player = Phone.cars()[0], rival = Phone.cars()[1];
		// the rival is put on the ground just ahead of the player, who drives into it
		Vec3 ahead = new Vec3(player.getPhysics().getForwardAxis());
		// The point 1200 units straight ahead of the player's rest position.
		ahead.scale(1200);
		ahead.add(player.getPhysics().getRestPosition());
		// Damage is read before the rival is spawned, to give the baseline for the comparison.
		int damage = ((Integer) Phone.get(Car.class, player, "damage")).intValue();
		rival.spawnAt(ahead, 0);
		Thread.sleep(400);
		assertTrue(((Integer) Phone.get(Car.class, player, "damage")).intValue() > damage);
	}

	@Test
	public void e_aCrashedCarIsPutBackAtTheLastCheckpointFacingOnAndBlinks() throws Exception {
		Car player = Phone.cars()[0];
		Racer view = Phone.playerView();
		// as after 1.5 s on its roof
		java.lang.reflect.Field crashed = Car.class.getDeclaredField("crashed");
		crashed.setAccessible(true);
		// Setting crashed directly skips the 1.5 s on the roof. 300 ms later the car must be
		// upright again but stunned.
		crashed.setBoolean(player, true);
		Thread.sleep(300);
		assertFalse(player.isCrashed(null));
		assertTrue(player.isStunned());
		Vec3 position = player.getPhysics().getRestPosition();
		Point2 last = Level.gameState.getPreviousTarget(player).getPosition();
		Point2 next = view.target.getPosition();
		// The projection of the way to the next checkpoint onto the car's forward axis; it is
		// positive when the car faces on. Point2.y pairs with the z axis. The products are taken
		// in long so they cannot overflow an int.
		long toNext = (long) (next.x - position.x) * player.getPhysics().getForwardAxis().x + (long) (next.y - position.z) * player.getPhysics().getForwardAxis().z;
		assertTrue(toNext > 0);
		// The respawn point must lie within an octagonal distance of 8000 from the previous
		// checkpoint.
		assertTrue(GameMain.octagonalLength2D(position.x - last.x, position.z - last.y) < 8000);
	}

	/**
	 * Walks the visible pieces from index 0 with no upper bound and returns the first piece of the
	 * given class.
	 */
	private static MapPiece scenery(Class type) throws Exception {
		Visibility scenery = (Visibility) Phone.get(GameCanvas.class, Phone.canvas(), "visibility");
		for (int i = 0;; i++) {
			if (type.isInstance(scenery.getPiece(i))) {
				return scenery.getPiece(i);
			}
		}
	}

	@Test
	public void f_aBarrierHitByTheCarIsKnockedAway() throws Exception {
		final MapObject barrier = (MapObject) scenery(MapObject.class);
		// After the next frame, the player is put 2500 units short of the barrier on the way to
		// its next target, facing the barrier.
		Phone.place(Phone.cars()[0], barrier.getPosition(), Phone.playerView().target.getPosition(), 2500);
		Phone.canvas().keyPressed(Phone.UP);
		Phone.waitUntil("the barrier knocked", new Phone.Condition() {
			boolean met() throws Exception {
				// Either skidding or a finished barrier counts as knocked away.
				return barrier.skidding || ((Boolean) Phone.get(MapObject.class, barrier, "finished")).booleanValue();
			}
		}, 10000);
		Phone.canvas().keyReleased(Phone.UP);
	}

	private static int turn(AiDriver driver) throws Exception {
		// turnSign is nonzero while the driver has chosen a side to turn toward.
		return ((Integer) Phone.get(AiDriver.class, driver, "turnSign")).intValue();
	}

	@Test
	public void g_anAiCarWedgedOnATreeTurnsAsideAndDrivesOn() throws Exception {
		final Vec3 tree = scenery(MapSprite.class).getPosition();
		final Car ai = Phone.cars()[1];
		final AiDriver driver = (AiDriver) ai.getController();
		// the tree stands between the car and its next point; the player comes on from far behind
		final Point2 next = Level.gameState.getViewFor(ai).target.getPosition();
		// The player starts 20000 units back so it cannot reach the tree before the check is over.
		Phone.place(Phone.cars()[0], tree, next, 20000);
		Phone.place(ai, tree, next, 1600);
		// held against the tree, as a wedged car is, until it picks a way round
		for (int frame = 0; frame < 100 && turn(driver) == 0; frame++) {
			Phone.afterFrame(new Phone.Frame() {
				void check() {
					Vec3 at = Phone.shortOf(tree, next, 1300);
					ai.shift(at.x - ai.getPhysics().getRestPosition().x, at.z - ai.getPhysics().getRestPosition().z);
				}
			});
		}
		assertTrue(turn(driver) != 0);
		Phone.waitUntil("the car clear of the tree, on its way", new Phone.Condition() {
			boolean met() throws Exception {
				// Reads the position and turnSign under the same lock that afterFrame holds, so
				// both come from one game step.
				synchronized (Phone.canvas()) {
					Vec3 position = ai.getPhysics().getRestPosition();
					return turn(driver) == 0 && GameMain.octagonalLength2D(position.x - tree.x, position.z - tree.z) > 4000;
				}
			}
		}, 15000);
	}

	@Test
	public void h_aLongSkidSlowsTheCarMore() throws Exception {
		final Car player = Phone.cars()[0];
		Phone.afterFrame(new Phone.Frame() {
			void check() throws Exception {
				// the heat of some 150 frames of skidding
				java.lang.reflect.Field heat = Car.class.getDeclaredField("heat");
				heat.setAccessible(true);
				// heat is static, so it is set with a null owner. 600000 / 300 = 2000, so the
				// expected scale is 4096 − 2000 = 2096.
				heat.setInt(null, 600000);
				assertEquals(4096 - 600000 / 300, player.getHeatScale());
			}
		});
	}

	@Test
	public void i_anAiCarSteersForItsNextPointAndSlowsNearIt() throws Exception {
		// The array carries the two speeds out of the frame check, because the check runs inside
		// an anonymous class.
		final int[] speeds = new int[2];
		Phone.afterFrame(new Phone.Frame() {
			void check() throws Exception {
				Car ai = Phone.cars()[3];
				AiDriver driver = (AiDriver) ai.getController();
				Point2 next = Level.gameState.getViewFor(ai).target.getPosition();
				Vec3 was = new Vec3(ai.getPhysics().getRestPosition());
				Vec3 point = new Vec3(next.x, was.y, next.y);
				// facing its point it holds the wheel straight; turned away, it steers back as a
				// player would
				for (int turn = -512; turn <= 512; turn += 512) {
					Vec3 at = Phone.putDown(ai, point, new Point2(was.x, was.z), -6000, turn);
					driver.handle(0, null);
					Vec3 forward = ai.getPhysics().getForwardAxis();
					// The sign of cross tells which side the point lies on, so steering × cross >
					// 0 means the car steers toward it. Facing the point straight on, the steering
					// must stay under 100.
					long cross = (long) forward.x * (point.z - at.z) - (long) forward.z * (point.x - at.x);
					assertTrue(turn == 0 ? Math.abs(driver.getSteering()) < 100 : driver.getSteering() * cross > 0);
				}
				// The terrain setting is saved here and restored after the check, so the rest of
				// the race keeps its own value.
				int theme = Level.terrain.getDetailLevel();
				// on a third-cup track the AI eases off near its points
				Level.terrain.setPalette(2);
				for (int i = 0; i < 2; i++) {
					// i = 0 puts the car 6000 units from the point and i = 1 puts it 2000 units
					// away. speed is reset to 5000 before each handle call, so the two results can
					// be compared.
					Vec3 at = Phone.shortOf(point, new Point2(was.x, was.z), -(6000 - 4000 * i));
					ai.shift(at.x - ai.getPhysics().getRestPosition().x, at.z - ai.getPhysics().getRestPosition().z);
					driver.speed = 5000;
					driver.handle(0, null);
					speeds[i] = driver.getSpeed();
				}
				Level.terrain.setPalette(theme);
			}
		});
		// Near the point the speed must be exactly 15 lower than it is farther away.
		assertTrue(speeds[0] > 176);
		assertEquals(speeds[0] - 15, speeds[1]);
	}
}
