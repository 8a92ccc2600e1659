/*
 * Puts an object on the terrain whose model, pose and hit response come from ImageCache table 3
 * rows, chosen through table 0 by model type, terrain detail level and a random variant. The
 * constructor records the start position and reads the row. updateRenderMatrix builds the render
 * pose from the stored heading, optionally tilted to the terrain normal, and onFrame submits the
 * mesh each frame until a hit finishes the object. checkCollision pushes the colliding Skeleton
 * back and either bursts the object or marks it skidding; update restores the start position and
 * clears both states.
 */
package unnamed;

public final class MapObject implements MapPiece {

	Pose matrix;

	private int modelType;

	private byte variant;

	public Body transform = new Body();

	private Vec3 position;

	int slotIndex;

	private int heightOffset;

	boolean skidding;

	private boolean finished;

	private byte lightState;

	private byte visible;

	Vec3 trailPos;

	Vec3 prevVelocity;

	public short startIndex;

	public boolean playerControlled;

	/**
	 * Walks every row and column of table 0, sized by ImageCache's first entry dimensions, and
	 * loads the model for each cell that is not -1. Any exception ends the walk silently.
	 */
	public static void processModels() {
		short w = ImageCache.entryHeights[0];
		short h = ImageCache.entryWidths[0];
		try {
			for (int row = 0; row < w; row++) {
				for (int col = 0; col < h; col++) {
					int offset;
					if ((offset = ImageCache.getValue(0, row, col)) != -1) {
						ImageCache.getModel(offset);
					}

				}

			}

		} catch (Exception e) {
		}
	}

	/**
	 * The column is the detail level times two plus the variant, so each level has two variant
	 * columns; e.g. level 1 with variant 1 reads column 3. A missing cell permanently resets the
	 * variant to 0, and the method throws if variant 0 is also missing.
	 */
	public final int chooseModelIndex() {
		int tierSlot = Level.terrain.getDetailLevel();
		int offset;
		if ((offset = ImageCache.getValue(0, modelType, (tierSlot << 1) + (int) variant)) == -1) {
			// fall back to the first variant when this one has no model
			variant = 0;
			if ((offset = ImageCache.getValue(0, modelType, (tierSlot << 1) + (int) variant)) == -1)
				throw new IllegalArgumentException("ERROR> illegal model for model type");
		}
		return offset;
	}

	private MapObject(int x, int y, int z, int type, boolean isPlayer) {
		matrix = new Pose();
		matrix.reset();
		trailPos = new Vec3();
		prevVelocity = new Vec3();
		position = new Vec3();
		modelType = type;
		variant = (byte) GameMain.randomRange(0, 1);
		int modelOffset = 0;
		int alignStart = chooseModelIndex();
		Terrain rng = Level.terrain;
		// Column 0 of the model row is a vertical offset, also stored as the body state below.
		modelOffset = ImageCache.getValue(3, alignStart, 0);
		int yOffset = rng.getHeight(x, z);
		// types 1 and 2 raise only the body by the model offset, not the reset position
		if (type != 1 && type != 2) {
			yOffset += modelOffset;
			modelOffset = 0;
		}
		transform.getPosition().set(x, yOffset + modelOffset, z);
		transform.setState(ImageCache.getValue(3, alignStart, 0));
		position.set(x, yOffset, z);
		skidding = false;
		finished = false;
		// Column 1 decides the hit outcome in checkCollision: 0 finishes the object with a burst,
		// and any other value makes it skid.
		slotIndex = ImageCache.getValue(3, alignStart, 1);
		playerControlled = false;
		startIndex = 0;
		// When column 10 is nonzero, onFrame draws the mesh lowered by the body state, cancelling
		// the vertical offset at draw time.
		heightOffset = ImageCache.getValue(3, alignStart, 10) != 0 ? -transform.getState() : 0;
	}

	public MapObject(int x, int z, int type, int absHeight, boolean clamp, Terrain terrain) {
		// absHeight becomes startIndex, the heading that updateRenderMatrix rotates by;
		// playerControlled also makes update re-align to terrain.
		this(x, 0, z, type, true);
		playerControlled = true;
		startIndex = (short) absHeight;
		updateRenderMatrix(true, terrain);
	}

	public void updateRenderMatrix(boolean gravity, Terrain terrain) {
		matrix.reset();
		// The heading is a rotation about the vertical axis taken from startIndex.
		matrix.rotateEuler(0, startIndex, 0);
		Vec3 pos = transform.getPosition();
		if (gravity) {
			// align the model to the terrain normal under it
			Vec3 up = GameMain.obtainBlankVector3();
			terrain.getNormal(pos.x, pos.z, up);
			Vec3 forward = GameMain.obtainVector3(0, 0, 4096);
			Vec3 right = GameMain.obtainBlankVector3();
			GameMain.orbitPointInverse(forward, up, right);
			Pose m;
			int[][] r;
			(r = (m = GameMain.obtainBlock()).toFixedMatrix())[0][0] = right.x;
			r[0][1] = up.x;
			r[0][2] = forward.x;
			r[1][0] = right.y;
			r[1][1] = up.y;
			r[1][2] = forward.y;
			r[2][0] = right.z;
			r[2][1] = up.z;
			r[2][2] = forward.z;
			m.setFromFixedMatrix(r);
			m.multiplyBy(matrix);
			matrix.copyFrom(m);
			// Each pooled block and vector obtained above is handed back to GameMain.
			GameMain.releaseBlock(m);
			GameMain.releaseVector3(right);
			GameMain.releaseVector3(forward);
			GameMain.releaseVector3(up);
		}
	}

	public final void translate(int modelOffset, int entryOffset) {
		transform.getPosition().x += modelOffset;
		transform.getPosition().z += entryOffset;
	}

	public final boolean isDeferred() {
		return false;
	}

	public final int checkCollision(Skeleton collider) {
		// A finished object no longer collides and contributes 0.
		if (finished)
			return 0;
		int jumpQuality = 0;
		if (collider.collideWith(transform, false)) {
			Skeleton.scaleContact(204);
			collider.copyState(trailPos);
			// Push strength is the collider state vector's length times 4500/4096; e.g. a length
			// of 4096 gives 4500.
			int horizontalDistance = (trailPos.length() * 4500) >> 12;
			Vec3 dif;
			(dif = GameMain.obtainVector3Copy(transform.getPosition())).subtract(collider.getPosition());
			dif.normalize();
			dif.scale(horizontalDistance);
			Vec3 tmp;
			(tmp = GameMain.obtainVector3Copy(dif)).negate();
			tmp.scale(2000);
			Skeleton skeleton = collider;
			Vec3 impulse = tmp;
			MapObject self = this;
			int modelIndex = chooseModelIndex();

			// split the impulse along a local frame and weight each axis by the model's factors
			Vec3 up = GameMain.obtainBlankVector3();
			skeleton.copyState(up);
			up.normalize();
			up.negate();
			Vec3 left;
			(left = GameMain.obtainVector3(up.z, 0, -up.x)).normalize();
			Vec3 backward;
			(backward = GameMain.obtainVector3Copy(up)).cross(up, left);
			// Each axis is scaled by its model weight times the impulse's projection, shifted
			// right 12, so a weight of 4096 keeps that projection and 2048 halves it.
			int modelOffset = ImageCache.getValue(3, modelIndex, 6);
			left.scale(modelOffset * impulse.dot(left) >> 12);
			modelOffset = ImageCache.getValue(3, modelIndex, 7);
			backward.scale(modelOffset * impulse.dot(backward) >> 12);
			modelOffset = ImageCache.getValue(3, modelIndex, 8);
			up.scale(modelOffset * impulse.dot(up) >> 12);
			impulse.copyFrom(left);
			impulse.add(backward);
			impulse.add(up);
			GameMain.releaseVector3(backward);
			GameMain.releaseVector3(left);
			GameMain.releaseVector3(up);
			// The reshaped impulse goes to the collider before the outcome is applied; every hit
			// returns 8.
			collider.writeTo(tmp);
			GameMain.releaseVector3(tmp);
			jumpQuality = 8;
			if (slotIndex == 0)
				collideWithTrack();
			else {
				// A skidding object keeps the push direction in trailPos and small random values
				// in prevVelocity until update clears them.
				trailPos.copyFrom(dif);
				prevVelocity.set(GameMain.randomRange(0, 50), GameMain.randomRange(0, 50),
						GameMain.randomRange(0, 50));
				skidding = true;
			}
			ParticleSystem.spawnParticle(transform.getPosition(), 1);
			GameMain.releaseVector3(dif);
		}
		return jumpQuality;
	}

	public final Vec3 getPosition() {
		return transform.getPosition();
	}

	/**
	 * Reports the flag set by setDeferred, not a height test.
	 */
	public final boolean isAirborne() {
		return visible != 0;
	}

	/**
	 * Uses column 2 as the particle mesh and column 3 as the piece count. No burst occurs when the
	 * mesh is -1 or the count is not positive, but the object is finished either way.
	 */
	void collideWithTrack() {
		int bIndex = 0;
		int part = 0;
		int modelIndex = ImageCache.getValue(0, modelType,
				(Level.terrain.getDetailLevel() << 1) + (int) variant);
		int meshIndex = ImageCache.getValue(3, modelIndex, 2);
		int pieceCount = ImageCache.getValue(3, modelIndex, 3);
		if (meshIndex != -1 && pieceCount > 0)
			ParticleSystem.burst(transform.getPosition(), transform.getState(), pieceCount, meshIndex);
		skidding = false;
		finished = true;
	}

	/**
	 * Draws at the body position plus heightOffset through the terrain-aligned matrix; nothing is
	 * drawn once finished.
	 */
	public final void onFrame(Terrain terrain) {
		if (finished)
			return;

		int modelIndex = ImageCache.getValue(0, modelType, (terrain.getDetailLevel() << 1) + (int) variant);
		Vec3 position = transform.getPosition();
		Pose.instance.reset();
		Pose.instance.translate(position.x, position.y + heightOffset, position.z);
		Pose.instance.multiplyBy(matrix);
		WorldRenderer.placeMesh(modelIndex, Pose.instance,
				0, 0);
	}

	/**
	 * Puts the body back at the position recorded at construction. Only objects from the public
	 * constructor are re-aligned to the terrain.
	 */
	public final void update(Terrain terrain) {
		transform.setPosition(position);
		trailPos.set(0, 0, 0);
		prevVelocity.set(0, 0, 0);
		updateRenderMatrix(playerControlled, terrain);
		skidding = false;
		finished = false;
	}

	public final void resetGear(boolean reverse) {
		lightState = 0;
	}

	public final void setDeferred(boolean deferred) {
		visible = (byte) (deferred ? 1 : 0);
	}

}
