/*
 * Holds the pieces of one map, either read from a sectioned map resource or generated as randomly
 * placed sprites, and culls and updates them each frame. load and generate reset the counters and
 * fill the sprite, fence and object arrays, appending each item to the shared pieces list that the
 * per-frame methods walk. Each frame, updatePieces tests each piece against distance and the
 * camera view, keeps the 16 nearest visible airborne pieces, and either updates a piece at once or
 * defers it to refreshPieces. updateObjects separately steps the tumbling motion of skidding
 * objects against the terrain.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class Visibility {
  /**
   * Types of objects that we dont want to load.
   */
  private static int[] validTypes = new int[10];
  /**
   * Fixed capacities of 300 sprites, 200 fences and 400 pieces; loading more records than these
   * throws, and the loader catches it and stops that section.
   */
  private MapSprite[] sprites = new MapSprite[300];
  private int spriteCount;
  private Fence[] fences = new Fence[200];
  private int fenceCount;
  private MapObject[] objects;
  private int objectCount;
  private MapPiece[] pieces = new MapPiece[400];
  private int pieceCount;
  /**
   * True after generate, which makes updatePieces wrap piece positions around the eye; load clears
   * it.
   */
  private boolean generated;
  private Terrain terrain;
  private int nearCount;
  /**
   * Up to 16 visible airborne pieces with their squared distances, rebuilt by each updatePieces
   * call; nearCount tells how many slots are filled.
   */
  private MapPiece[] nearest;
  private long[] nearestDistances;
  /**
   * Current section header, type then record count, shared by the static readers.
   */
  private static int[] tmpHeader = new int[2];
  private static int halfWorldSize;
  
  public final void clearArrays() {
    GameMain.clearArray(sprites);
    GameMain.clearArray(fences);
    GameMain.clearArray(pieces);
    GameMain.clearArray(objects);
    System.gc();
  }

  /**
   * Read the size of a section.
   */
  private static int readSectionSize(DataInputStream in, int type) {
    // Returns -1 when the short cannot be read, so the section loaders then read no records.
    int size = -1;
    try {
      size = in.readShort();
    }
    catch (Exception e) {
      new StringBuffer().append("E>verifyType()").append(e.getMessage()).toString();
    }
    return size;
  }

  /**
   * Loads the map.
   */
  public final void load(String mapName, Terrain terrain) {
    int i;
    for (i = 0; i < validTypes.length; i++) {
      validTypes[i] = 0xFFFFFFFF;
    }
    // Sections with codes 3, 4 and 2 are skipped record by record; the -1 filler in the other
    // slots also matches a section byte of 0xFF, because readByte is signed.
    validTypes[0] = 3;
    validTypes[1] = 4;
    validTypes[2] = 2;
    this.terrain = terrain;
    pieceCount = 0;
    nearCount = 0;
    objectCount = 0;
    generated = false;
    DataInputStream in = null;
    try {
      in = new DataInputStream(getClass().getResourceAsStream(mapName));
      // Each section is a type byte, a record-count short, then records of one byte and two ints;
      // the loop runs while the stream reports bytes left.
      while (in.available() > 0) {
        tmpHeader[0] = in.readByte();
        tmpHeader[1] = readSectionSize(in, tmpHeader[0]);
        if (isValidType(tmpHeader[0])) {
          skipRecords(in, tmpHeader[1]);
          continue;
        }
        switch (tmpHeader[0]) {
          case 0:
            loadSprites(in, terrain, tmpHeader);
            continue;
          case 1:
            loadFences(in, terrain, tmpHeader);
            continue;
          // Codes 6, 7 and 8 all add objects, appended after earlier ones; code 9 loads fences
          // with the Fence flag set to true.
          case 6:
          case 7:
          case 8:
            loadObjects(in, terrain, tmpHeader);
            continue;
          case 9:
            loadFences(in, terrain, tmpHeader);
            continue;
        }
      }
    }
    catch (Exception e2) {
      Exception e = e2;
      e.printStackTrace();
    }
    finally {
      try {
        in.close();
      }
      catch (Exception e) {
      }
    }
    System.gc();
  }
  
  /**
   * Appends with no bounds check; past 400 pieces this throws inside the calling loader.
   */
  private void addPiece(MapPiece d) {
    pieces[pieceCount++] = d;
  }
  
  /**
   * Consumes one 9-byte record, a byte and two ints; read errors are ignored.
   */
  private static void skipRecord(DataInputStream in) {
    try {
      in.read();
      in.readInt();
      in.readInt();
    }
    catch (IOException e) {
    }
  }
  
  /**
   * Load the positions of the sprites.
   * @param in the stream
   * @param terrain is the terrain
   * @param header is the section header (type and record count)
   */
  private void loadSprites(DataInputStream in, Terrain terrain, int[] header) {
    int vehicles = 0;
    try {
      spriteCount = header[1];
      // A fixed seed gives the same sprite appearance on every load of the map.
      Random rand = new Random(109L);
      int shadowTris = 0;
      int shadowCasters = 0;
      for (int i = 0; i < header[1]; i++) {
        if ((shadowTris < 4096) && (shadowCasters < spriteCount)) {
          sprites[i] = createSprite(rand);
          int spriteType = GameMain.randomInt(rand, 2);
          sprites[i].setFrame(spriteType);
          addPiece(sprites[i]);
          // The record's leading byte is read past; x and y are grid cells, shifted left by 11 so
          // that cell 3 becomes world 6144.
          in.read();
          int x = in.readInt();
          int y = in.readInt();
          x <<= 11;
          y <<= 11;
          // Map y becomes world z, and the terrain height at that point becomes world y.
          int z = terrain.heightAt(x, y);
          sprites[i].setPosition(x, z, y);
          shadowCasters++;
        }
        else {
          shadowTris -= 4096;
          skipRecord(in);
        }
      }
    }
    catch (Exception e2) {
      Exception e = e2;
      e.printStackTrace();
    }
  }
  
  /**
   * Load the objects.
   * @param in the stream
   * @param terrain is the terrain of this map
   * @param header is the section header (type and record count)
   */
  private void loadObjects(DataInputStream in, Terrain terrain, int[] header) {
    try {
      int section = header[0];
      int size = header[1];
      // Writes continue from objectCount, so several object sections accumulate; objects holds 80,
      // so all object sections together must list at most 80 records.
      int i = objectCount;
      int max = size + objectCount;
      for (; i < max; i++) {
        in.read();
        int x = in.readInt() << 11;
        int y = in.readInt() << 11;
        int type = 6;
        // Section 6 gives object type 0, section 7 gives 1 and section 8 gives 2.
        switch (section) {
          case 6:
            type = 0;
            break;
          case 7:
            type = 1;
            break;
          case 8:
            type = 2;
            break;
        }
        objects[i] = new MapObject(x, y, type, GameMain.randomRange(0, 4096), true, terrain);
        addPiece(objects[i]);
      }
      objectCount = max;
    }
    catch (Exception e2) {
      Exception e = e2;
      e.printStackTrace();
    }
  }
  
  /**
   * True for the section codes that load skips.
   */
  private static boolean isValidType(int type) {
    for (int i = 0; i < validTypes.length; i++) {
      if (validTypes[i] == type) {
        return true;
      }
    }
    return false;
  }
  
  private void skipRecords(DataInputStream in, int numRecords) {
    for (int i = 0; i < numRecords; i++) {
      skipRecord(in);
    }
  }

  /**
   * Loads the fences.
   * @param in is the stream
   * @param terrain is this terrain thats is being loaded
   * @param header is the section header (type and record count)
   */
	private void loadFences(DataInputStream in, Terrain terrain, int[] header) {
		int i = 0;

		try {
			int section = header[0];
			// fenceCount and the write index restart at 0 for each fence section, so a later
			// section overwrites earlier entries of fences, although the earlier fences stay in
			// pieces.
			fenceCount = header[1];
			for (i = 0; i < fenceCount; i++) {
				// The record's first byte is the fence type; section 9 passes true as the second
				// Fence argument.
				byte type = (byte) in.read();

				fences[i] = new Fence(type, section == 9);
				addPiece(fences[i]);
				int x = in.readInt() << 11;
				int y = in.readInt() << 11;
				int z = terrain.heightAt(x, y);
				Fence.terrain = terrain;
				fences[i].setPosition(x, z, y);
				fences[i].applyOffset();
			}
		} catch (Exception e) {
			// Reports how many fences were placed before the failure.
			System.out.println("ERROR loading fences: " + i + "/" + fenceCount);
			e.printStackTrace();
		}
	}
  
  /**
   * Compares grid cells, world x and z shifted right by 11, so any two positions within the same
   * 2048-unit cell match; the scan is linear in pieceCount.
   */
  private boolean hasPieceAt(int mx, int mz) {
    for (int i = 0; i < pieceCount; i++) {
      if ((pieces[i] != null) && 
        (pieces[i].getPosition().x >> 11 == mx) && 
        (pieces[i].getPosition().z >> 11 == mz)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Create a sprite.
   */
  private static MapSprite createSprite(Random rand) {
    // Parameters are drawn from rand in a fixed order, so a given seed always yields the same
    // sprites. With x 0 and y 0, xPos and yPos are both 4096, which gives spin 2800 and heading
    // 512.
    int RADIUS = 2048;
    int x = GameMain.randomInt(rand, RADIUS);
    int y = GameMain.randomInt(rand, RADIUS << 1) - RADIUS;
    int z = GameMain.randomInt(rand, 3072);
    MapSprite sprite = new MapSprite();
    sprite.setElevation((short)z);
    sprite.setXPos((short)(4096 + x));
    sprite.setYPos((short)(4096 + x + y));
    sprite.setSpin(2800 * sprite.getYPos() >> 12);
    sprite.setHeading(512 * sprite.getXPos() >> 12);
    return sprite;
  }
  
  public Visibility() {
    // Fixed capacities of 80 objects and 16 nearest pieces; updateObjects walks all 80 slots and
    // skips nulls.
    objects = new MapObject[80];
    nearest = new MapPiece[16];
    nearestDistances = new long[16];
  }
  
  public final void generate(Terrain terrain, int seed) {
    this.terrain = terrain;
    pieceCount = 0;
    spriteCount = 0;
    objectCount = 0;
    fenceCount = 0;
    nearCount = 0;
    generated = true;
    Random rand = new Random(seed);
    // Always 60 sprites; the grid must offer at least 60 distinct cells, or the placement loop
    // below never ends.
    int spriteNum = 60;
    spriteCount = spriteNum;
    int scale = this.terrain.getGridSize();
    for (int i = 0; i < spriteCount; i++) {
      sprites[i] = createSprite(rand);
      int mx;
      int mz;
      // Redraws the cell until none of the sprites already placed in this call occupies it.
      do {
        mx = GameMain.randomInt(rand, scale);
        mz = GameMain.randomInt(rand, scale);
      } while (hasPieceAt(mx, mz));
      addPiece(sprites[i]);
      int spriteType = GameMain.randomInt(rand, 2);
      sprites[i].setFrame(spriteType);
      int x = mx << 11;
      int y = mz << 11;
      int z = this.terrain.heightAt(x, y);
      sprites[i].setPosition(x, z, y);
    }
  }

  /**
   * Only objects flagged skidding move here; each call adds gravity to trailPos, moves the object,
   * spins it and resolves contact with the ground.
   */
  public final void updateObjects(int dt) {
    for (int v = 0; v < objects.length; v++) {
      if (objects[v] != null) {
        MapObject vehicle = objects[v];
        Terrain ground = terrain;
        if (vehicle.skidding) {
          // Pulls the trail velocity down by 40 on each call, before it is scaled by 4000 and
          // added to the position.
          vehicle.trailPos.y -= 40;
          Vec3 currPos = vehicle.transform.getPosition();
          vehicle.trailPos.scale(4000);
          currPos.add(vehicle.trailPos);
          Pose.instance.reset();
          // Column 9 of the model's row in array 3 selects the spin axis: 0 x, 1 y, 2 z, 3 all
          // three, with prevVelocity as the angles.
          switch (ImageCache.getValue(3, vehicle.chooseModelIndex(), 9)) {
            case 0:
              Pose.instance.rotateEuler(vehicle.prevVelocity.x, 0, 0);
              break;
            case 1:
              Pose.instance.rotateEuler(0, vehicle.prevVelocity.y, 0);
              break;
            case 2:
              Pose.instance.rotateEuler(0, 0, vehicle.prevVelocity.z);
              break;
            case 3:
              Pose.instance.rotateEuler(vehicle.prevVelocity.x, vehicle.prevVelocity.y, vehicle.prevVelocity.z);
          }
          vehicle.matrix.multiplyBy(Pose.instance);
          // Contact happens when the position less the transform state falls below the terrain
          // height at that x and z.
          if (currPos.y - vehicle.transform.getState() < ground.heightAt(currPos.x, currPos.z)) {
            int[][] vehicleMat = vehicle.matrix.toFixedMatrix();
            Vec3 vehicleUp = GameMain.obtainVector3(vehicleMat[0][0], vehicleMat[0][1], vehicleMat[0][2]);
            Vec3 groundUp = GameMain.obtainBlankVector3();
            ground.sampleNormal(currPos.x, currPos.z, groundUp);
            // alignment is the dot of the ground normal with the first row of the object's matrix;
            // a magnitude under 300 counts as upright.
            int alignment = groundUp.dot(vehicleUp);
            boolean upright = Math.abs(alignment) < 300;
            GameMain.releaseVector3(groundUp);
            GameMain.releaseVector3(vehicleUp);
            // The object comes to rest only when it is both slow (squared length under 800) and
            // upright; otherwise it bounces.
            if ((vehicle.trailPos.lengthSquared() < 800) && (upright)) {
              vehicle.trailPos.set(0, 0, 0);
              vehicle.prevVelocity.set(0, 0, 0);
              vehicle.skidding = false;
            }
            else {
              currPos.y = ground.heightAt(currPos.x, currPos.z) + vehicle.transform.getState();
              Vec3 bounceNormal = GameMain.obtainBlankVector3();
              ground.sampleNormal(currPos.x, currPos.z, bounceNormal);
              // Reflects trailPos about the ground normal: subtracting twice its normal component
              // reverses that component and keeps the tangential part.
              bounceNormal.scale(vehicle.trailPos.dot(bounceNormal) << 1);
              vehicle.trailPos.subtract(bounceNormal);
              vehicle.trailPos.scale(3000);
              vehicle.prevVelocity.set(GameMain.randomRange(0, 50), GameMain.randomRange(0, 50), GameMain.randomRange(0, 50));
              GameMain.releaseVector3(bounceNormal);
              // slotIndex counts remaining bounces; collideWithTrack runs once, on the bounce that
              // takes it from 1 to 0.
              if (vehicle.slotIndex > 0) {
                vehicle.slotIndex -= 1;
                if (vehicle.slotIndex == 0) {
                  vehicle.collideWithTrack();
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Call before refreshPieces. Pieces deferred here only run onFrame there.
   */
  public final void updatePieces(ChaseCamera cam, int x, int y, long maxDistance) {
    MapPiece[] pieces = this.pieces;
    int pieceCount = this.pieceCount;
    nearCount = 0;
    int halfWorld = (halfWorldSize = terrain.getWorldSize() >> 1);
    int i = 0;
    for (i = 0; i < pieceCount; i++) {
      MapPiece piece = pieces[i];
      Vec3 pieceWorldPos = piece.getPosition();
      Vec3 eye = cam.getEye();
      Vec3 face = cam.getTargetPosition();
      // On generated maps each position is wrapped into the range from half a world below to half
      // a world above the eye, on both x and z.
      if ((generated)) {
        pieceWorldPos.x = GameMain.wrapRange(pieceWorldPos.x, eye.x - halfWorld, eye.x + halfWorld - 1);
        pieceWorldPos.z = GameMain.wrapRange(pieceWorldPos.z, eye.z - halfWorld, eye.z + halfWorld - 1);
      }
      boolean rendered = false;
      // x and y are the reference point's world x and z; dist is squared and computed in long to
      // avoid int overflow.
      int distX = pieceWorldPos.x - x;
      int distZ = pieceWorldPos.z - y;
      long dist = (long) distX * distX + (long) distZ * distZ;
      // Beyond the squared-distance limit a piece is never rendered; inside it, the piece must lie
      // in front of the eye, and the dot of its normalized direction with the target must exceed
      // ChaseCamera.currentDistance.
      if (dist < 1358954496L) {
        Vec3 relPos = GameMain.obtainVector3Copy(pieceWorldPos);
        relPos.subtract(eye);
        rendered = relPos.dot(face) > 0;
        if (rendered) {
          relPos.normalize();
          rendered = relPos.dot(face) > ChaseCamera.currentDistance;
        }
        GameMain.releaseVector3(relPos);
      }
      if (rendered) {
        // The first 16 visible airborne pieces fill the list; after that, a closer one replaces
        // the current furthest entry, so the list keeps the nearest 16 seen.
        if ((piece.isAirborne()) && (nearCount < 16)) {
          nearest[nearCount] = piece;
          nearestDistances[nearCount] = dist;
          nearCount += 1;
        }
        else if (piece.isAirborne()) {
          long furthestDistance = 0L;
          int furthestIndex = 0;
          for (int j = 0; j < 16; j++) {
            if (nearestDistances[j] > furthestDistance) {
              furthestDistance = nearestDistances[j];
              furthestIndex = j;
            }
          }
          if (dist < furthestDistance) {
            nearestDistances[furthestIndex] = dist;
            nearest[furthestIndex] = piece;
          }
        }
        // Pieces whose squared distance exceeds maxDistance plus 268435456 update now; nearer ones
        // are flagged for refreshPieces.
        if (dist - 268435456L > maxDistance) {
          piece.onFrame(terrain);
        }
        else {
          piece.setDeferred(true);
        }
      }
      // Runs for every piece, visible or not.
      piece.resetGear(false);
    }
  }

  /**
   * Applies the same distance and view test as updatePieces to any position, without wrapping.
   */
  public static final boolean isInRange(ChaseCamera cam, int x, int y, Vec3 pos, boolean checkFov) {
    int distX = pos.x - x;
    int distZ = pos.z - y;
    long distance = (long) distX * distX + (long) distZ * distZ;
    boolean inRange = distance < 1358954496L;
    if (inRange) {
      Vec3 relPos = GameMain.obtainVector3Copy(pos);
      relPos.subtract(cam.getEye());
      inRange = relPos.dot(cam.getTargetPosition()) > 0;
      if (inRange) {
        relPos.normalize();
        inRange = relPos.dot(cam.getTargetPosition()) > ChaseCamera.currentDistance;
      }
      GameMain.releaseVector3(relPos);
    }
    return inRange;
  }
  
  /**
   * Runs onFrame for the pieces updatePieces deferred and clears every deferred flag, so each
   * visible piece updates once per frame.
   */
  public final void refreshPieces() {
    MapPiece[] pieces = this.pieces;
    int pieceCount = this.pieceCount;
    for (int i = 0; i < pieceCount; i++) {
      MapPiece piece = pieces[i];
      if (piece.isDeferred()) {
        piece.onFrame(terrain);
      }
      piece.setDeferred(false);
    }
  }
  
  public final int getPieceCount() {
    return pieceCount;
  }
  
  public final MapPiece getPiece(int index) {
    return pieces[index];
  }
  
  public final void applyOffset(int x, int z) {
    for (int i = 0; i < pieceCount; i++) {
      pieces[i].translate(x, z);
    }
  }
  
  public final void applyTerrain() {
    for (int i = 0; i < pieceCount; i++) {
      pieces[i].update(terrain);
    }
  }
  
  /**
   * Returns the live 80-slot array, with null in the unused slots.
   */
  public final MapObject[] getObjects() {
    return objects;
  }
  
}
