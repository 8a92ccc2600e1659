package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for game modes kept in a ten-slot registry by id.
 */
public abstract class GameState {
	private static final GameState[] registry = new GameState[10];
	/**
	 * Per-entity X and Z offsets; the four entries are 4000 apart in X.
	 */
	public static final int[][] positionOffsets = {{-1000, -6000}, {3000, -4000}, {-3000, -2000}, {1000, 0}};
	protected int stateId;

	/**
	 * Records the id on the state at lookup, so stateId follows the slot last used to fetch it; an
	 * empty slot throws.
	 */
	public static GameState getState(int id) {
		((GameState) registry[id]).stateId = id;
		return registry[id];
	}

	public View getViewFor(Car camera) {
		throw new IllegalArgumentException("E>This must not be called");
	}

	public static void register(int slot, GameState state) {
		registry[slot] = state;
	}

	public abstract void loadResource(String path, Level menu);

	public abstract int handleKey(int keyCode, KeyState keyMask);

	public abstract void updateEntity(ChaseCamera renderer, Car cam, int boolx, int vehicle, long stepNum);

	public abstract void tick(ChaseCamera cam, Car timer);

	public void onSceneChanged(int lastScene, ChaseCamera cam, boolean reset,
			boolean updateEnv) {
	}

	public abstract void paint(Graphics g);

	public abstract void init();

	public abstract boolean isFinished();

	public abstract boolean isPaused();

	public abstract boolean isReady();

	public abstract Checkpoint createAnimation(Car cam);

	public abstract Checkpoint createOverlay(Car cam);

	public abstract Car transformEntity(Car timer);

	public abstract void onResize(int newWidth, int newHeight);

	public void spawnEntities(int currentId, Car[] vehicles, Car[] mask,
			Terrain env, ChaseCamera overlay) {
		int i = 0;
		while (i < vehicles.length) {
			vehicles[i] = null;
			i++;
		}
		// Only slot 0 is filled; every other vehicle slot is cleared to null.
		vehicles[0] = mask[currentId];
		vehicles[0].setHighDetail(true);
		PlayerDriver sm = new PlayerDriver(vehicles[0], this, overlay);
		PlayerDriver camera;
		CarPhysics vehicle = vehicles[0].getPhysics();
		PlayerDriver assigned = camera = sm;
		sm.controller = vehicle;
		vehicles[0].setController(assigned);
		// place the car above the middle of the terrain
		int centerX = env.getSize() >> 1;
		int centerZ = env.getSize() >> 1;
		// Starts 100 above the ground at the centre, so the car settles down onto it.
		int baseHeight = env.getHeight(centerX, centerZ) + 100;
		vehicles[0].restart(centerX, baseHeight, centerZ, 0);
		System.gc();
	}

	public final boolean isActiveState() {
		// Only the state fetched through slot 5 counts as active.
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

	public int computeScore(Car vehicle, Vec3 vector) {
		throw new IllegalArgumentException("E>This must not be called");
	}

}
