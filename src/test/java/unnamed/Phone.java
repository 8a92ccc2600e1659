package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;

import com.sellaza.Flatout3D.Flatout3D;

/**
 * Test helper: runs the game's MIDlet on MicroEmulator's headless device in this JVM (one start per
 * JVM, as on a phone), and plays keys on its canvas as a player would.
 */
final class Phone {
	/**
	 * Negative key codes for the arrows, fire and the soft keys; type passes chars, so digits and
	 * # go as positive character codes.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * The one emulator of this JVM; each call to start replaces it.
	 */
	private static Headless headless;

	private Phone() {
	}

	/**
	 * Runs the check just after the game's next frame is painted, holding the lock of the game's
	 * step so the race does not move while it looks; its failure is thrown here.
	 */
	static void afterFrame(final Frame check) throws Exception {
		final NoUiDisplayComponent display = (NoUiDisplayComponent) ((EmulatorContext) get(Headless.class, headless,
				"context")).getDisplayComponent();
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		display.addDisplayRepaintListener(new DisplayRepaintListener() {
			public void repaintInvoked(MutableImage image) {
				// Removed first, so the check runs on one frame only.
				display.removeDisplayRepaintListener(this);
				try {
					// The canvas lock is the one the game's step holds, so the race stands still
					// while the check looks.
					synchronized (canvas()) {
						check.check();
					}
				} catch (Throwable t) {
					failure[0] = t;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			if (!done[0]) {
				// A single timed wait; done is read again below, so a frame that never comes gives
				// "no frame painted".
				done.wait(5000);
			}
		}
		// Assertion failures are rethrown as they are; anything else must be an Exception, since
		// check declares no more.
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		} else if (failure[0] != null) {
			throw (Exception) failure[0];
		}
		if (!done[0]) {
			throw new AssertionError("no frame painted");
		}
	}

	/**
	 * Starts the MIDlet. Records given as name and bytes are stored first, as an earlier run would
	 * have left them; a jad path gives the MIDlet its application properties.
	 */
	static GameCanvas start(String jad, Object... records) throws Exception {
		headless = new Headless();
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common emulator = (Common) field.get(headless);
		// A memory record store means every run starts with nothing saved except what start itself
		// stores; the screen is 240 by 320.
		List args = new ArrayList(Arrays.asList(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320" }));
		if (jad != null) {
			args.add("--propertiesjad");
			args.add(jad);
		}
		args.add(Flatout3D.class.getName());
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
				false), J2SEDevice.class);
		// Records come as name and bytes pairs; an odd count would read past the end.
		for (int i = 0; i < records.length; i += 2) {
			// Stored before initMIDlet, so the game finds them on its first read.
			RecordStore store = RecordStore.openRecordStore((String) records[i], true);
			byte[] data = (byte[]) records[i + 1];
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		emulator.initMIDlet(true);
		waitUntil("the game canvas shows", new Condition() {
			boolean met() {
				return Flatout3D.instance != null && Display.getDisplay(Flatout3D.instance).getCurrent() != null;
			}
		}, 5000);
		return canvas();
	}

	static GameCanvas canvas() {
		return (GameCanvas) Display.getDisplay(Flatout3D.instance).getCurrent();
	}

	/** A private field of the game, static when owner is null. */
	static Object get(Class type, Object owner, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static MainMenuScreen menu() throws Exception {
		return (MainMenuScreen) get(GameCanvas.class, canvas(), "gameSession");
	}

	static int page() throws Exception {
		MainMenuScreen menu = menu();
		return menu == null ? -1 : menu.getCurrentPage();
	}

	/** The id of the cell under the cursor. */
	static int cell() throws Exception {
		// Byte 2 of the cell data is the cell id, masked to 0 to 255.
		return menu().getCurrentCell()[2] & 0xff;
	}

	static int state() throws Exception {
		return ((Integer) get(GameCanvas.class, canvas(), "state")).intValue();
	}

	/** Presses and releases a key, holding it for a few frames. */
	static void press(int keyCode) throws Exception {
		// Each key is held and released for 250 ms, so the game's frame loop sees both the press
		// and the release.
		canvas().keyPressed(keyCode);
		Thread.sleep(250);
		canvas().keyReleased(keyCode);
		Thread.sleep(250);
	}

	static void waitForPage(final int page, long millis) throws Exception {
		waitUntil("page " + page, new Condition() {
			boolean met() throws Exception {
				return page() == page;
			}
		}, millis);
	}

	/** Moves the cursor down until it is on the cell, then selects it. */
	static void choose(int cell) throws Exception {
		// Gives up after 12 DOWNs; the cell must lie within 12 rows below the cursor, counting the
		// wrap.
		for (int i = 0; i < 12 && cell() != cell; i++) {
			press(DOWN);
		}
		if (cell() != cell) {
			throw new AssertionError("cell " + cell + " not reachable on page " + page());
		}
		press(FIRE);
	}

	static byte[] record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			// Only record 1 is read; start and the game keep one record per store.
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	abstract static class Frame {
		abstract void check() throws Exception;
	}

	/** The point the distance short of the first on the way from it to the second. */
	static Vec3 shortOf(Vec3 point, Point2 toward, int distance) {
		// Point2 y is world z; using the point's own height keeps the direction flat.
		Vec3 way = new Vec3(toward.x, point.y, toward.y);
		way.subtract(point);
		way.normalize();
		Vec3 at = new Vec3(point);
		// Stepping back by the distance puts the result on the far side of the point from toward.
		at.addScaled(way, -distance);
		return at;
	}

	/** Puts the car down as {@link #putDown} does, facing the point, after the next frame. */
	static void place(final Car car, final Vec3 point, final Point2 toward, final int distance) throws Exception {
		afterFrame(new Frame() {
			void check() {
				putDown(car, point, toward, distance, 0);
			}
		});
	}

	/**
	 * Puts the car down as a race start does, the distance short of the point on the way from it
	 * to the other point, facing the point turned by the angle; returns where.
	 */
	static Vec3 putDown(Car car, Vec3 point, Point2 toward, int distance, int turn) {
		Vec3 at = shortOf(point, toward, distance);
		Vec3 way = new Vec3(point);
		way.subtract(at);
		way.normalize();
		// Starts the car 100 above the ground height at that spot, turned to face the point with
		// the turn added.
		car.restart(at.x, Level.terrain.getHeight(at.x, at.z) + 100, at.z,
				ConstraintSolver.applySign(way.x, -way.z) + turn);
		return at;
	}

	abstract static class Condition {
		abstract boolean met() throws Exception;
	}

	static void waitUntil(String what, Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Starts with saved options (English, sound off), answers the sound prompt and skips the
	 * splash screens to the main menu.
	 */
	static GameCanvas toMainMenu(String jad, Object... records) throws Exception {
		Object[] all = new Object[records.length + 2];
		all[0] = "options";
		// Sound off (byte 2 is 0), vibration on (byte 3 is 1) and a language already saved in byte
		// 5, so start skips the language page and goes straight to page 23.
		all[1] = new byte[] { 1, 1, 0, 1, 1, 0 };
		System.arraycopy(records, 0, all, 2, records.length);
		GameCanvas canvas = start(jad, all);
		waitForPage(23, 5000);
		// FIRE takes the row under the cursor, which leaves sound off; FirstStartTest presses UP
		// first to choose yes.
		press(FIRE);
		waitForState(3, 20000);
		// RIGHT is pressed until the splash screens give way.
		while (state() == 3) {
			press(RIGHT);
		}
		waitForPage(14, 3000);
		return canvas;
	}

	/** From the main menu, opens a cup's event and chooses the car in the given slot. */
	static void startEvent(int cup, int event, int carSlot) throws Exception {
		choose(29);
		waitForPage(21, 2000);
		choose(70 + cup);
		waitForPage(16 + cup, 2000);
		// The first event of cups 0, 1 and 2 is cell 32, 41 and 50; the event number is added to
		// it.
		choose(new int[] { 32, 41, 50 }[cup] + event);
		waitForPage(26, 2000);
		choose(100 + carSlot);
		waitForState(2, 15000);
	}

	static Car[] cars() throws Exception {
		return (Car[]) get(GameCanvas.class, canvas(), "activeCars");
	}

	static Racer playerView() throws Exception {
		return Level.gameState.getViewFor(cars()[0]);
	}

	/**
	 * Drives the player's car as a player would, holding up and steering left or right toward the
	 * next checkpoint, until the race leaves the race state or the time runs out.
	 */
	static void drive(long millis) throws Exception {
		GameCanvas canvas = canvas();
		// UP stays held for the whole drive; only the steering key changes.
		canvas.keyPressed(UP);
		int held = 0;
		long end = System.currentTimeMillis() + millis;
		while (state() == 2 && System.currentTimeMillis() < end) {
			Racer view = playerView();
			int side = 0;
			if (view.target != null) {
				Vec3 position = view.car.getPhysics().getRestPosition();
				Vec3 forward = view.car.getPhysics().getForwardAxis();
				Point2 target = view.target.getPosition();
				// The sign of the cross product of forward (x, z) and the way to the target tells
				// which side the target is on; long keeps the products from overflowing int.
				long cross = (long) forward.x * (target.y - position.z) - (long) forward.z * (target.x - position.x);
				side = cross > 0 ? RIGHT : LEFT;
			}
			// A key changes only when the side changes, and the old key is released before the new
			// one is pressed.
			if (side != held) {
				if (held != 0) {
					canvas.keyReleased(held);
				}
				if (side != 0) {
					canvas.keyPressed(side);
				}
				held = side;
			}
			Thread.sleep(75);
		}
		if (held != 0) {
			canvas.keyReleased(held);
		}
		canvas.keyReleased(UP);
	}

	/**
	 * A career save: version 2, the car bits, then per level its state (1 locked), visited, medal
	 * (-1 none), best time and losses. Levels not listed are locked with no medal.
	 */
	static byte[] save(int cars, int[][] levels) {
		// A 5-byte header (version, then car bits as an int) and 8 bytes for each of 24 levels;
		// level i starts at 5 + 8i, so level 1's state is byte 13.
		byte[] save = new byte[5 + 24 * 8];
		save[0] = 2;
		GameMain.writeInt(save, 1, cars);
		for (int i = 0; i < 24; i++) {
			// Four fields per level are written; the eighth byte of each level stays 0.
			int[] level = i < levels.length ? levels[i] : new int[] { 1, 0, -1, -1 };
			save[5 + i * 8] = (byte) level[0];
			save[6 + i * 8] = (byte) level[1];
			save[7 + i * 8] = (byte) level[2];
			GameMain.writeInt(save, 8 + i * 8, level[3]);
		}
		return save;
	}

	/** Moves to the cell and selects it with a press that is not released, for commands that end the MIDlet. */
	static void chooseLast(int cell) throws Exception {
		for (int i = 0; i < 12 && cell() != cell; i++) {
			press(DOWN);
		}
		// No release and no sleep follow, because the MIDlet may already be gone.
		canvas().keyPressed(FIRE);
	}

	static void waitForDestroyed() throws Exception {
		waitUntil("the MIDlet to be destroyed", new Condition() {
			boolean met() {
				// The MIDlet counts as destroyed once the emulator holds no context for it.
				return org.microemu.MIDletBridge.getMIDletContext(Flatout3D.instance) == null;
			}
		}, 5000);
	}

	/** Types a key sequence such as "#2005", each key within a second of the last. */
	static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			press(keys.charAt(i));
		}
		Thread.sleep(150);
	}

	/** Every event open and every car earned, no medals yet. */
	static byte[] openCareer() {
		int[][] levels = new int[24][];
		for (int i = 0; i < 24; i++) {
			levels[i] = new int[] { 0, 0, -1, -1 };
		}
		// -1 sets every car bit.
		return save(-1, levels);
	}

	/** Plays an event from the main menu to its results, then leaves them for the main menu. */
	static void play(int level) throws Exception {
		// Eight events to a cup, so level 10 is cup 1, event 2.
		startEvent(level / 8, level % 8, 0);
		driveToResults();
	}

	/** Drives the race under way to its end and waits for the results page. */
	static void driveToResults() throws Exception {
		drive(150000);
		waitForPage(22, 5000);
	}

	static void leaveResults() throws Exception {
		choose(3);
		waitForPage(14, 3000);
	}

	static void waitForState(final int state, long millis) throws Exception {
		waitUntil("game state " + state, new Condition() {
			boolean met() throws Exception {
				return state() == state;
			}
		}, millis);
	}

	/** Waits for the end of the start countdown. */
	static void waitForGo() throws Exception {
		waitUntil("GO", new Condition() {
			boolean met() {
				return ((Race) Level.gameState).getTrack().getState() == 1;
			}
		}, 5000);
	}
}
