/*
 * Loads a table of level records from a bundled resource and keeps each level's progress (active
 * state, visited flag, pending target, timer, marker) alongside shared unlock flags. bindContext
 * and loadLevels must run before levels are entered, since enter uses the bound height map,
 * terrain and visibility objects and the static name tables. enter rebuilds terrain, shading,
 * scene pieces and the game state only where they differ from the previous level, then publishes
 * static lap, marker and scale values. applyEffects, saveGame, loadGame and computeScore read and
 * change the shared levels array and unlock flags.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Level {
	
	private static String levelFile = "/levels.desc";

	private byte heightmapId, tileIndex;
	private byte paletteIndex, shadeId, pieceId, trackFile;
	private int intensity, scaleRaw, heightRaw, paramB;
	
	/**
	 * Name tables read by loadLevels; level ids index into them as unsigned bytes, and a table is
	 * null if reading it failed.
	 */
	private static String[] heightmapNames, shadeNames, pieceNames, trackNames;

	public byte tier, levelLimit, trackId;
	public short timeLimit;
	public int[] counters;
	private byte[] variantIds;
	private byte defaultState;
	public byte lives, targets, iconId;
	public byte[] cellData;
	public int skyR, skyG, skyB;
	private boolean hasTint;
	
	/**
	 * Each entry is a pair of bytes: a reward type (0 unlock, 1 deactivate a given level, 2
	 * deactivate the first active level) and a target index.
	 */
	private static byte[][] variantTable;

	/**
	 * state is 1 while active and 0 once deactivated; pendingTarget is -1 when none is set.
	 */
	private byte state, pendingTarget, marker, visited;
	private static byte saveVersion;
	private int timer;
	
	/**
	 * Bitmask tested by isUnlocked; the default 8 sets only bit 3.
	 */
	private static int lastMarker, scaleFactor, lapCount, unlockFlags = 8;
	
	private static HeightMap heightMap;
	public static Terrain terrain;
	public static Visibility visibility;
	public static GameState gameState;
	private boolean loaded = false;
	/**
	 * Allocated once, sized from the level count, and reused by both saveGame and loadGame.
	 */
	private static byte[] saveBuffer;
	
	private static Level[] levels;
	
	public final boolean isActive() { return (state == 1); }
	public final boolean isVisited() { return (visited == 1); }
	
	public static void bindContext(HeightMap heightMap, Terrain terrain, Visibility visibility) {
		Level.heightMap = heightMap;
		Level.terrain = terrain;
		Level.visibility = visibility;
	}
	
	/**
	 * The count is read as an unsigned byte (0 to 255), followed by that many UTF strings; any
	 * read failure makes the whole table null.
	 */
	private static String[] readStringTable(DataInputStream in) {
		String[] names = null;
		try {
			names = new String[in.readByte() & 0xff];
			for (int i = 0; i < names.length; i++)
				names[i] = in.readUTF();
		} catch (Exception e) {
			names = null;
		}
		return names;
	}
	
	/**
	 * The resource holds four name tables, an int level count with that many level records, then
	 * an int count of two-byte variant pairs. A read error stops loading silently, leaving any
	 * entries not yet read as null.
	 */
	public static void loadLevels() {
		InputStream inp = GameMain.openResource(levelFile);
		DataInputStream in = new DataInputStream(inp);
		heightmapNames = readStringTable(in);
		shadeNames = readStringTable(in);
		pieceNames = readStringTable(in);
		trackNames = readStringTable(in);
		try {
			levels = new Level[in.readInt()];
			int j;
			for (int i = 0; i < levels.length; i++)
			{
				levels[i] = new Level();
				levels[i].readLevel(in);
			}
			variantTable = new byte[in.readInt()][];
			for (int i = 0; i < variantTable.length; i++) {
				variantTable[i] = new byte[2];
				for (j = 0; j < 2; j++)
					variantTable[i][j] = in.readByte();
			}
		} catch (Exception e) {}
		finally {
			try {
				in.close();
				inp.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Defaults: active, no pending target, unset timer (-1) and not visited.
	 */
	public Level() {
		counters = new int[3];
		variantIds = new byte[4];
		state = 1;
		pendingTarget = -1;
		visited = 0;
		timer = -1;
		marker = (byte) 0;
	}
	
	/**
	 * Fields are read in a fixed record order, so adding or moving a read shifts every later
	 * field. Three values are read and dropped: one byte after heightRaw, a short after targets
	 * and a trailing padding byte.
	 */
	private void readLevel(DataInputStream in) {
	try {
		heightmapId  = in.readByte();
		tileIndex = in.readByte();
		intensity = in.readInt();
		paramB = in.readInt();
		paletteIndex = in.readByte();
		shadeId = in.readByte();
		scaleRaw = in.readUnsignedShort();
		heightRaw = in.readUnsignedShort();
		in.readByte();
		int red = in.readByte();
		int green = in.readByte();
		int blue = in.readByte();
		// Tint bytes are percentages turned into inverted 0-255 components, e.g. red 20 gives 255
		// - 51 = 204. With all three zero the sky fields keep their previous values.
		hasTint = (red != 0) || (green != 0) || (blue != 0);
		if (hasTint) 
		{
			skyR = 255-(red*255)/100;
			skyG = 255-(green*255)/100;
			skyB = 255-(blue*255)/100;
		}
		pieceId = in.readByte();
		pieceSeed = in.readInt();
		trackFile = in.readByte();
		mode = in.readByte();
		// Caps tier at 4; negative bytes pass through unchanged.
		tier = (byte) Math.min(in.readByte(), 4);
		levelLimit = in.readByte();
		trackId = in.readByte();
		timeLimit = in.readShort();
		for (int i = 0; i < 3; i++)
			counters[i] = in.readInt();
		for (int i = 0; i < 4; i++)
			variantIds[i] = in.readByte();
		// A flag of 1 deactivates the level; defaultState keeps the result so resetAll can restore
		// it.
		if (in.readByte() == 1)
			deactivate();
		else
			state = 1;
		defaultState = state;
		lives = in.readByte();
		targets = in.readByte();
		in.readShort();
		iconId = in.readByte();
		cellData = new byte[4];
		for (int i = 0; i < 4; i++)
			cellData[i] = in.readByte();
		in.readByte(); // Padding
		long test = System.currentTimeMillis();
	} catch (Exception e) {}
	}
	
	public final void enter(Level prev, boolean forceScene) {
	if (!loaded) {
		// A heightmapId of -1 means generated terrain, so two such levels differ only by paramB or
		// intensity. Any geometry change also forces a scene reload.
		boolean diffGeom = (prev == null) || (heightmapId != prev.heightmapId) || ((heightmapId == -1) && ((paramB != prev.paramB) || (intensity != prev.intensity))); 
		boolean diffScene = (forceScene || (prev == null) || (pieceId != prev.pieceId) || ((pieceId == -1) && (pieceSeed != prev.pieceSeed))) || diffGeom;
		if ((visibility != null) && (diffScene)) {
			visibility.clearArrays();
		}
		if ( gameState != null )
			gameState.release();
		GameMain.sleep(100);
		// Generate terrain
		if (diffGeom) {
			// Load terrain from file
			if ( heightmapId != -1 ) {
				DataInputStream stream = null;
				try {
					stream = new DataInputStream(heightMap.getClass().getResourceAsStream(heightmapNames[heightmapId & 0xff]));
					// The first byte plus one gives the square side (63 gives 64); the second byte
					// is skipped.
					int size = stream.read() + 1;
					stream.read();
					heightMap.setSize(size, 2603);
					// Each sample is multiplied by intensity and shifted right by 12, e.g. sample
					// 200 with intensity 2048 gives 100, then cast to a byte.
					for (int row = 0; row < size; row++)
						for (int col = 0; col < size; col++)
							// Heights are scaled by the level intensity (12-bit fixed point)
							heightMap.heights[row * size + col] = (byte) ((stream.read() * intensity) >> 12);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						stream.close();
					} catch (Exception e) {}
				}
				System.gc();
			}
			else {
				// Generated terrain uses tileIndex as the unsigned size and paramB as the second
				// setSize argument.
				heightMap.setSize(tileIndex & 0xff, paramB);
				heightMap.applyBumps(tileIndex & 0xff, 1.0f, 16.0f);
			}
		}
		// Load heightmap image
		if ( ((prev != null) && (shadeId != prev.shadeId)) || (prev == null) ) {
			// A shadeId of -1 selects a generated texture instead of a named file.
			if (shadeId != -1)
				heightMap.loadHeightmap(shadeNames[shadeId & 0xff]);
			else
				heightMap.generateTexture2();
		}
		terrain.setTextures(heightMap.size, heightMap.heights, heightMap.shade, null);
		terrain.setPalette(paletteIndex & 0xff);
		WorldRenderer.setBackgroundColor(GameCanvas.palette[paletteIndex & 0xff][1]);
		if (diffScene) {
			if (pieceId != -1)
				visibility.load(pieceNames[pieceId & 0xff], terrain);
			else
				visibility.generate(terrain, pieceSeed);
		}
		// Set the game mode
		gameState = GameState.getState(mode & 0xff);
		// A trackFile of -1 passes null for the track name.
		gameState.loadLevel((trackFile == -1) ? null : trackNames[trackFile & 0xff], this);
		loaded = true;
	}
		// These statics are updated on every call, even when the level was already loaded.
		// scaleFactor maps 4096 to 10000, so scaleRaw 2048 gives 5000.
		lastMarker = heightRaw;
		lapCount = trackId;
		scaleFactor = (scaleRaw * 10000) >> 12;
	}
	
	public static boolean allVisited() {
		boolean result = true;
		for (int i = 0; i < 24; i++)
			if (!levels[i].isVisited()) {
				result = false;
				break;
			}
		return result;
	}
	
	
	/**
	 * Returns the [type, target] pair for a slot, or null for an empty slot (-1). A type-2 pair is
	 * also withheld when none of the first 24 levels is active.
	 */
	private byte[] getVariant(int index) {
		byte[] variant = null;
		boolean canGive = true;
		if ((variantIds[index] != -1) && ((variant = variantTable[variantIds[index]])) [0] == 2) {
			for (int i = 0; i < 24; i++)
				if (levels[i].isActive()) {
					canGive = false;
					break;
				}
			if (canGive) 
				variant = null;
		}
		return variant;
	}
	
	/**
	 * With noGive set, nothing changes. Otherwise the level is marked visited before counting, so
	 * this level is included in the count of 23.
	 */
	public final void applyEffects(boolean noGive, boolean noTake) {
	if ( noGive )
		return;
	visited = 1;
		int numVisited = 0;
		for (int i = 0; i < 24; i++)
			if (levels[i].isVisited())
				numVisited++;
		// Exactly 23 visited levels puts variant 31 in slot 0; otherwise a leftover 31 in slot 0
		// clears all four slots to -1.
		if (numVisited == 23)
			variantIds[0] = 31;
		else if (variantIds[0] == 31)
			for (int i = 0; i < 4; i++)
				variantIds[i] = -1;
		// Apply rewards
		byte target;
		byte[] variant;
		for (int i = 0; i < 4; i++) {
			if ((variantIds[i] != -1) && ((variant = getVariant(i)) != null))
			switch (variant[0]) {
			case 0: // Unlock
				target = variant[1];
				unlockFlags |= (1 << target);
				visited = 1;
				break;
			case 1:
				target = variant[1];
				levels[target].deactivate();
				break;
			case 2:
				// Skipped when noTake is set or this level already has a pending target; otherwise
				// only the first active level is deactivated.
				if (!noTake && (pendingTarget == -1))
					for (target = 0; target < 24; target++)
						if (levels[target].isActive()) {
							levels[target].deactivate();
							break;
						}
				break;
			}
		}
	}

	public static int indexOf(Level lvl) {
		for (int i = 0; i < levels.length; i++)
			if (levels[i] == lvl)
				return i;
		return -1;
	}
	
	/**
	 * Clearing loaded makes the next enter rebuild the level.
	 */
	public static Level getLevel(int idx) {
		levels[idx].loaded = false;
		return levels[idx];
	}
	
	/**
	 * Keeps the lowest non-negative target. With pending 2, target 1 replaces it, while 3 or -1
	 * leave it unchanged; when none is pending, any value is taken.
	 */
	public final void updateTarget(int target) {
		if ( (pendingTarget == -1) || ((target != -1) && (target < pendingTarget)) )
			pendingTarget = (byte) target;
	}
	
	/**
	 * Unlock rewards each add a text line and write their target into types, so the array needs
	 * room for up to four entries. Types 1 and 2 are only counted and reported as a single
	 * formatted line.
	 */
	public final String describeRewards(int[] types) {
		if ((variantIds[0] == 31) || (variantIds[0] == -1))
			return null;
		String desc = "";
		int index = 0, painted = 0;
		byte target;
		byte[] variant;
		for (int i = 0; i < 4; i++) {
			if ((variant = getVariant(i)) != null)
			switch (variant[0]) {
			case 0: // Unlock
				target = variant[1];
				desc += "\n" + GameMain.strings[Car.getMaxHealthOf(target)];
				types[index++] = target;
				break;
			case 1:
				painted++;
				break;
			case 2:
				painted++;
				break;
			}
		}
		if (painted > 0)
			desc += "\n" + GameMain.formatWithArg(138, ""+painted);
		desc = GameMain.formatWithArg(72, desc);
		return desc;
	}
	
	private byte mode;
	
	/**
	 * Restores each level's loaded default state, clears progress, sets unlockFlags back to 8, and
	 * then saves.
	 */
	public static final void resetAll() {
		unlockFlags = 8;
		for (int i = 0; i < levels.length; i++) {
			levels[i].state = levels[i].defaultState;
			levels[i].visited = 0;
			levels[i].timer = -1;
			levels[i].pendingTarget = -1;
			levels[i].marker = 0;
		}
		computeScore();
		Level.saveGame();
	}
	
	public static boolean saveGame() {
		if (levels == null) // Levels info isn't loaded yet
			return true;
		if (saveBuffer == null)
			saveBuffer = new byte[1 + 4 + (levels.length << 3)];
		int p = 0, i;
		saveBuffer[p++] = 2; // Version
		p = GameMain.writeInt(saveBuffer, p, unlockFlags);
		for (int t = 0; t < levels.length; t++) {
			i = t;
			saveBuffer[p++] = levels[i].state;
			saveBuffer[p++] = levels[i].visited;
			saveBuffer[p++] = levels[i].pendingTarget;
			p = GameMain.writeInt(saveBuffer, p, levels[i].timer);
			saveBuffer[p++] = levels[i].marker;
		}
	// Returns false only when saveRecord returns 1.
	return (GameMain.saveRecord(saveBuffer, "Buggy3D.sav") != 1);
	}
	
	/**
	 * loadGame must read fields in the same order saveGame writes them.
	 */
	public static boolean loadGame() {
		if (levels == null) // Levels info isn't loaded yet
			return false;
		if (saveBuffer == null)
			saveBuffer = new byte[1 + 4 + (levels.length << 3)];
		int p = 0, i, state;
		boolean valid = false;
		if ((state = GameMain.readRecord(saveBuffer, "Buggy3D.sav")) ==  0) {
			saveVersion = saveBuffer[p++];
			// A record whose version byte is not 2 is ignored and leads to resetAll below.
			if (saveVersion != 2) {
				String str = "Savegame version is " + saveVersion + ", expected " + 2
				+ ". Not loading.";
			} else {
				unlockFlags = GameMain.readInt(saveBuffer, p);
				p += 4;
				for (int t = 0; t < levels.length; t++) {
					i = t;
					levels[i].state 		  = saveBuffer[p++];
					levels[i].visited 		  = saveBuffer[p++];
					levels[i].pendingTarget   = saveBuffer[p++];
					levels[i].timer 		  = GameMain.readInt(saveBuffer, p); p += 4;
					levels[i].marker 		  = saveBuffer[p++];
				}
				valid = true;
			}
		}
		if (!valid)
			resetAll();
		computeScore();
	// The score is recomputed in every case; the return value is true only when readRecord
	// returned 2.
	return (state == 2);
	}
	
	public final byte getPendingTarget() {
		return pendingTarget;
	}
	
	public static int getLastMarker() {
		return lastMarker;
	}
	
	/** The laps of the level entered last. */
	public static int getLapCount() {
		return lapCount;
	}

	public static int getScaleFactor() {
		return scaleFactor;
	}
	
	public final int getTimer() {
		return timer;
	}
	
	public final void setTimer(int time) {
		timer = time;
	}
	
	public static final void unlockAll() {
		unlockFlags = -1;
	}
	
	public static final void activateAll() {
		for (int i = 0; i < levels.length; i++)
			levels[i].deactivate();
	}
	
	private boolean deactivate() {
		if (state == 1) {
			state = 0;
			return true;
		} else
			return false;
	}
	
	/**
	 * Also sets every level's pendingTarget to 0, so computeScore counts all of them.
	 */
	public static final void clearPending() {
		activateAll();
		for (int i = 0; i < levels.length; i++)
			levels[i].pendingTarget = 0;
	}
	
	private static int scoreTotal = 0;
	private int pieceSeed;
	
	/**
	 * Only levels with a pending target count. Modes 0 and 6 add (3 - pendingTarget) * 10, e.g. 20
	 * for target 1; mode 8 adds |timer - counters[2]|, and modes 1, 2, 5, 7 and 9 add a tenth of
	 * it.
	 */
	public static final int computeScore() {
		scoreTotal = 0;
		int delta;
		for (int i = 0; i < levels.length; i++) if (levels[i].pendingTarget != -1) {
			delta = Math.abs(levels[i].timer - levels[i].counters[2]);
			switch (levels[i].mode) {
			case 0: case 6:
				scoreTotal += (3-levels[i].pendingTarget)*10; break;
			case 8: scoreTotal += delta; break;
			case 1: case 2: case 5: case 7: case 9:
				scoreTotal += delta / 10; break;
			}
		}
		// The total is raised to at least the base, and 0 is returned unless it is strictly above
		// it. With base 50 and a total of 30, it returns 0.
		if (scoreTotal < GameMain.getBaseIndex())
			scoreTotal = GameMain.getBaseIndex();
		if (scoreTotal > GameMain.getBaseIndex())
				return scoreTotal;
		else 
			return 0;		
	}

	/**
	 * With unlockFlags set to -1 by unlockAll, every bit from 0 to 31 tests true.
	 */
	public static boolean isUnlocked(int car) {
		if ((unlockFlags & (1 << car)) != 0)
			return true;
		else
			return false;
	}

	public final byte getMarker() {
		return marker;
	}
	
	public final void setMarker(byte value) {
		marker = value;
	}

}
