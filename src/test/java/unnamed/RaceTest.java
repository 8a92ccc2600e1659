/*
 * Drives the first event from a fresh main menu to the next cup page, checking the terrain, start,
 * laps, results and save on the way. The tests run in name order on one shared phone session, and
 * each one picks up where the one before it stopped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first event of cup 1, a 3-lap race against 3 AI cars, driven to the finish. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
	@Test
	public void a_eventAndCarLoadTheRaceWithTheLevelsOpponents() throws Exception {
		Phone.toMainMenu(null);
		Phone.startEvent(0, 0, 0);
		Car[] cars = Phone.cars();
		assertEquals(17, cars[0].getMaxHealth());
		assertTrue(cars[0].isHighDetail());
		assertEquals(4, ((Integer) Phone.get(GameCanvas.class, Phone.canvas(), "activeCarTotal")).intValue());
		for (int i = 1; i < 4; i++) {
			assertFalse(cars[i].isHighDetail());
			assertTrue(cars[i].getController() instanceof AiDriver);
		}
	}

	@Test
	public void b_terrainGivesHeightAndNormalBetweenTheMapsCorners() throws Exception {
		// The map holds one byte of size minus one, then a byte that is skipped, then size*size
		// height bytes stored at x + z*size.
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/maps/terrain.bin"));
		int size = in.read() + 1;
		in.read();
		byte[] map = new byte[size * size];
		in.readFully(map);
		// (5.25, 7.5) cells lies in the first triangle of cell (5, 7).
		int h00 = (map[5 + 7 * size] & 255) << 6, h10 = (map[6 + 7 * size] & 255) << 6, h01 = (map[5 + 8 * size] & 255) << 6;
		Terrain terrain = Level.terrain;
		// A height is the unsigned byte times 64, and a cell is 2048 wide. For example, h00=640,
		// h10=1280 and h01=0 give 640 + ((327680 - 655360) >> 11) = 480.
		assertEquals(h00 + ((h10 - h00) * 512 + (h01 - h00) * 1024 >> 11), terrain.heightAt(5 * 2048 + 512, 7 * 2048 + 1024));
		Vec3 normal = new Vec3();
		terrain.normalAt(5 * 2048 + 512, 7 * 2048 + 1024, normal);
		// The triangle's normal is made of its two edge rises against the 2048 cell width.
		Vec3 expected = new Vec3(h00 - h10, 2048, h00 - h01);
		expected.normalize();
		assertEquals(expected.x, normal.x);
		assertEquals(expected.y, normal.y);
		assertEquals(expected.z, normal.z);
		assertEquals(size << 11, terrain.getSize());
		// The map wraps: one world edge further is the same ground.
		assertEquals(terrain.heightAt(700, 900), terrain.heightAt(700 + (size << 11), 900 - (size << 11)));
	}

	@Test
	public void c_carsStandOnTheGroundWhileTheCountdownRunsAndHoldingUpLaunchesFaster() throws Exception {
		assertEquals(2, ((Race) Level.gameState).getTrack().getState());
		// Half a second into the countdown, every car should rest between 1 and 1499 units above
		// the ground.
		Thread.sleep(500);
		for (int i = 0; i < 4; i++) {
			Vec3 position = Phone.cars()[i].getPhysics().getRestPosition();
			int above = position.y - Level.terrain.heightAt(position.x, position.z);
			assertTrue("car " + i + " is " + above + " above the ground", above > 0 && above < 1500);
		}
		// holding up through GO gives the faster launch
		Phone.canvas().keyPressed(Phone.UP);
		Phone.waitForGo();
		assertTrue(Phone.cars()[0].getController().getSpeed() >= 400);
	}

	@Test
	public void d_drivingThroughTheCheckpointsCountsTheLapsToTheFinish() throws Exception {
		// This one drive has to cover all three laps before the finish.
		Phone.drive(150000);
		Racer view = Phone.playerView();
		assertEquals(3, view.index);
		assertTrue(view.engaged);
		assertEquals(4, Phone.state());
		Phone.waitForPage(22, 3000);
	}

	@Test
	public void e_resultsShowTheOrderTimesAndMedal() throws Exception {
		Car[] cars = Phone.cars();
		assertEquals(0, cars[0].getAmmo());
		String winner = GameMain.strings[3];
		assertTrue(winner, winner.startsWith("1. Com"));
		// The regex needs a backslash and the letter t, then digits, a space and a time under ten
		// minutes, such as 03:21.07.
		assertTrue(winner, winner.matches(".*\\\\t\\d+ 0\\d:\\d\\d\\.\\d\\d"));
		assertEquals("Gold medal!", GameMain.strings[41]);
		assertEquals(73, Phone.cell());
	}

	@Test
	public void f_progressIsSavedAndTheNextEventOpens() throws Exception {
		byte[] save = Phone.record("Buggy3D.sav");
		// Level records start at byte 5 and are 8 bytes apart, so level 1 starts at byte 13.
		assertEquals(2, save[0]);
		// level 0: open, visited, gold, best time
		assertEquals(0, save[5]);
		assertEquals(1, save[6]);
		assertEquals(0, save[7]);
		assertEquals(Level.getLevel(0).getTimer(), GameMain.readInt(save, 8));
		assertTrue(GameMain.readInt(save, 8) > 0);
		// level 1 unlocked
		assertEquals(0, save[13]);
	}

	@Test
	public void g_continueShowsTheRewardThenTheCupAtTheNextEvent() throws Exception {
		// The first FIRE leads to the reward page; the second leads to the cup page.
		Phone.press(Phone.FIRE);
		Phone.waitForPage(1, 3000);
		assertTrue(GameMain.strings[10].startsWith("Unlocked:"));
		Phone.press(Phone.FIRE);
		Phone.waitForPage(16, 3000);
		assertEquals(33, Phone.cell());
	}
}
