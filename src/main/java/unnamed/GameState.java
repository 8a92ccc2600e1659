/*
 * Abstract base for game modes, held in a static ten-slot table. register stores an instance, and
 * getState returns it after writing the slot number into stateId, which isActiveState and
 * getStateId then read. Subclasses supply level loading, key handling, track drawing, status
 * queries, checkpoint targeting and world shifting. The base spawnEntities seats the pooled player
 * car alone in slot 0, gives it a PlayerDriver and drops it over the terrain centre.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameState {
	/**
	 * Ten slots are fixed, so an id outside 0..9 throws ArrayIndexOutOfBoundsException, and
	 * getState on an empty slot throws NullPointerException.
	 */
	private static final GameState[] registry = new GameState[10];
	public static final int[][] positionOffsets = {{-1000, -6000}, {3000, -4000}, {-3000, -2000}, {1000, 0}};
	protected int stateId;

	public static GameState getState(int id) {
		// The id is rewritten on every lookup, so an instance registered in several slots reports
		// the slot it was last fetched from.
		registry[id].stateId = id;
		return registry[id];
	}

	public Racer getViewFor(Car car) {
		throw new IllegalArgumentException("E>This must not be called");
	}

	public static void register(int slot, GameState state) {
		registry[slot] = state;
	}

	public abstract void loadLevel(String trackPath, Level level);

	public abstract int handleKey(int keyCode, KeyState keyMask);

	public abstract void drawTrack(ChaseCamera camera, Car car, int camX, int camZ, long distSq);

	public abstract void drawTrackBatch(ChaseCamera camera, Car car);

	public void onSceneChanged(int lastScene, ChaseCamera cam, boolean reset,
			boolean updateEnv) {
	}

	public abstract void paint(Graphics g);

	public abstract void init();

	public abstract boolean isFinished();

	public abstract boolean isPaused();

	public abstract boolean isReady();

	public abstract Checkpoint getTarget(Car car);

	public abstract Checkpoint getPreviousTarget(Car car);

	public abstract Car findNearestCar(Car car);

	public abstract void shiftWorld(int dx, int dz);

	public void spawnEntities(int playerSlot, Car[] cars, Car[] pool,
			Terrain terrain, ChaseCamera camera) {
		// Empties every slot so only the player car remains; cars must hold at least one element.
		int i = 0;
		while (i < cars.length) {
			cars[i] = null;
			i++;
		}
		cars[0] = pool[playerSlot];
		cars[0].setHighDetail(true);
		PlayerDriver driver = new PlayerDriver(cars[0], this, camera);
		driver.physics = cars[0].getPhysics();
		cars[0].setController(driver);
		// place the car above the middle of the terrain
		int centerX = terrain.getSize() >> 1;
		int centerZ = terrain.getSize() >> 1;
		// The spawn height is the terrain height at the centre plus 100; e.g. a size of 256 spawns
		// at (128, h+100, 128).
		int baseHeight = terrain.getHeight(centerX, centerZ) + 100;
		cars[0].restart(centerX, baseHeight, centerZ, 0);
		System.gc();
	}

	/**
	 * True only when stateId is 5, which getState sets when slot 5 is fetched.
	 */
	public final boolean isActiveState() {
		return stateId == 5;
	}

	public boolean acceptsKey(int state) {
		return false;
	}

	public int getPriority() {
		return 2;
	}

	public final int getStateId() {
		return stateId;
	}

	public abstract void release();

	public int computeScore(Car car, Vec3 out) {
		throw new IllegalArgumentException("E>This must not be called");
	}

}
