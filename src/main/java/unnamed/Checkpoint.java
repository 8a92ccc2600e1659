/*
 * Checkpoint places track markers on a shared static Terrain, which must be set before any height
 * lookup or rendering. init() builds one six-sided ring mesh that all checkpoints share, and
 * renderMesh scales it by the level factor and places it at each checkpoint. setGate switches a
 * checkpoint on, puts two collision spheres in front of and behind it along its heading, and
 * registers it in a static two-slot table. Each frame, renderAt either draws the checkpoint at
 * once or flags it so that a later render() call draws it.
 */
package unnamed;

import java.util.Random;

public final class Checkpoint {

	/**
	 * Unscaled ring vertices as x,y,z triples, four per side. The layout is six sides × four
	 * vertices × three ints, which gives 72 ints.
	 */
	private static int[] vertices = null;
	
	/**
	 * Scratch copy that renderMesh overwrites on every call, so all checkpoints share it.
	 */
	private static int[] meshBuffer = null;
	/**
	 * Two values per vertex, in the same vertex order as vertices.
	 */
	private static int[] colorsA = null;
	
	private static int[] colorsB = null;
	private static int[] colorsC = null;
	
	private static Random random = new Random();
	public static Terrain terrain;
	
	/**
	 * Current place on the ground plane, where y is the world z coordinate.
	 */
	private Point2 position;
	/**
	 * Direction vector for isReachable. When it is zero, every point counts as reachable.
	 */
	private Point2 outerRange;
	/**
	 * Start position that reset() and getOrigin() return to.
	 */
	private Point2 innerRange;
	
	private byte active;
	/**
	 * Set by renderAt when drawing is deferred. Cleared by render() and at the start of every
	 * renderAt call.
	 */
	private byte hit;
	
	private int timer;
	private short wobble;
	private short wobbleStep;
	
	private int heading;
	
	private Point2 velocity;
	private Sphere[] wheels;
	
	private static boolean enabled = false;
	
	private static final Pose matrix = new Pose();
	private static Pose worldMatrix;
	
	private static Checkpoint[] instances;

	public Checkpoint() {
		this.wobble = 0;
		this.wobbleStep = 200;

		this.position = new Point2();
		this.innerRange = new Point2();
		this.outerRange = new Point2();
		this.heading = -1;
		this.wheels = new Sphere[2];
		this.velocity = new Point2();
		
		worldMatrix = new Pose();
	}

	public static void setSeed(int seed) {
		random.setSeed(seed);
	}

	public final void setDirection(Point2 i) {
		this.outerRange.setFromPoint(i);
	}

	public final boolean isReachable(int x, int y) {
		// With no direction set, or when inactive, the checkpoint never blocks.
		if (this.outerRange.isEqualTo(Point2.ORIGIN)){
			return true;
		}
		if (!this.isActive()){
			return true;
		}
		Point2 offset;
		(offset = GameMain.obtainPoint2Copy(this.position)).subtractXY(x, y);
		// The result is true when (x,y) lies beyond the position along the direction. For example,
		// with position (0,0), direction (1,0) and point (10,0), the offset is (-10,0), the dot
		// product is -10, and the result is true.
		boolean result = offset.dot(this.outerRange) < 0L;
		// The offset comes from the Point2 pool and must be returned to it.
		GameMain.releasePoint2(offset);
		return result;
	}

	private static final int write3(int[] arr, int i, int v0, int v1, int v2) {
		arr[i++] = v0;
		arr[i++] = v1;
		arr[i++] = v2;
		return i;
	}

	private static final int write2(int[] arr, int i, int v0, int v1) {
		arr[i++] = v0;
		arr[i++] = v1;
		return i;
	}

	public static void init() {
		if (meshBuffer == null) {
			meshBuffer = new int[72];
		}
		if (vertices == null) {
			vertices = new int[meshBuffer.length];
			colorsA = new int[48];
			colorsC = new int[48];
			colorsB = new int[48];
			int i = 0;
			int vIdx = 0;
			int cIdx = 0;
			// Each side adds a quad: the bottom and top at angle A, then the top and bottom at
			// angle B. Heights are 0 and 6000.
			for (int angle = 0; angle < 6; angle++) {
				int cosA = GameMain.cosWave(i);
				int sinA = GameMain.sineWave(i);
				int vIdx1 = write3(vertices, vIdx, cosA, 0, sinA);
				write2(colorsA, cIdx, 80, 63);
				write2(colorsC, cIdx, 88, 63);
				int cIdx1 = write2(colorsB, cIdx, 88, 63);
				int vIdx2 = write3(vertices, vIdx1, cosA, 6000, sinA);
				write2(colorsA, cIdx1, 80, 28);
				write2(colorsC, cIdx1, 88, 28);
				int cIdx2 = write2(colorsB, cIdx1, 88, 28);
				int nextAngle = i + 682;
				// The last side wraps to angle 0 so that the ring closes exactly, instead of
				// ending at 5×682+682 = 4092.
				if (angle == 5) {
					nextAngle = 0;
				}
				int cosB = GameMain.cosWave(nextAngle);
				int sinB = GameMain.sineWave(nextAngle);
				int vIdx3 = write3(vertices, vIdx2, cosB, 6000, sinB);
				write2(colorsA, cIdx2, 87, 28);
				write2(colorsC, cIdx2, 95, 28);
				int cIdx3 = write2(colorsB, cIdx2, 95, 28);
				vIdx = write3(vertices, vIdx3, cosB, 0, sinB);
				write2(colorsA, cIdx3, 87, 63);
				write2(colorsC, cIdx3, 95, 63);
				cIdx = write2(colorsB, cIdx3, 95, 63);
				i += 682;
			}
		}
		// Loads the gate model that drawModel places as mesh 5.
		ImageCache.getModel(5);
	}

	public final void setOffset(int angle) {
		int i = 1024;
		// randomInt over 1024 minus 512 adds jitter centred on the given angle.
		angle += GameMain.randomInt(random, i) - (i >> 1);
		this.timer = 3500;
		// The speed is a quarter of the wave amplitude. Motion lasts until setDetail has used up
		// the 3500 timer.
		this.velocity.x = GameMain.cosWave(angle) >> 2;
		this.velocity.y = GameMain.sineWave(angle) >> 2;
	}

	public final void setDetail(int param) {
		if (this.timer > 0) {
			// The position advances by a whole velocity step on each call while the timer is
			// positive, whatever the elapsed amount.
			this.timer -= param;
			this.position.add(this.velocity);
		}
	}

	public final void setPosition(int x, int y) {
		this.position.x = x;
		this.position.y = y;
	}

	public static final Checkpoint generate(Point2 outParam, Point2 param, int tileSize, boolean isOdd) {
		int i = 1024;
		int angle = GameMain.sineLookup(param.x);
		// sineLookup gives one angle. A negative y mirrors it to the other side.
		if (param.y < 0) {
			angle = -angle;
		}
		if (isOdd) {
			angle += GameMain.randomInt(random, i) - (i >> 1);
		}
		// Overwrites the caller's param with the chosen direction.
		param.x = GameMain.cosWave(angle);
		param.y = GameMain.sineWave(angle);
		Checkpoint target = new Checkpoint();
		// Moves tileSize along the direction, scaled down by 2^12.
		target.position.x = outParam.x + ((param.x * tileSize) >> 12);
		target.position.y = outParam.y + ((param.y * tileSize) >> 12);
		target.innerRange.setFromPoint(target.position);
		return target;
	}

	public static final Checkpoint at(int x, int y) {
		Checkpoint target = new Checkpoint();
		target.position.setFrom(x, y);
		target.innerRange.setFromPoint(target.position);
		return target;
	}

	public final void setHeading(int heading) {
		this.heading = heading;
	}

	public final Point2 getPosition() {
		return this.position;
	}

	public final void getOrigin(Vec3 outParam) {
		int i = this.innerRange.x;
		int j = this.innerRange.y;
		outParam.set(i, terrain.heightAt(i, j), j);
	}

	public final void drawCurrent(Vec3 outParam) {
		int i = this.position.x;
		int j = this.position.y;
		outParam.set(i, terrain.heightAt(i, j), j);
	}

	private void drawModel() {
		matrix.reset();
		matrix.translate(this.position.x, terrain.heightAt(this.position.x, this.position.y), this.position.y);
		matrix.rotateEuler(0, this.heading + 2048, 0);
		WorldRenderer.placeMesh(5, matrix, 0, 1);
	}

	public final boolean hitsWheel(Skeleton skeleton) {
		for (int i = 0; i < this.wheels.length; i++) {
			skeleton.collideWithSphere(this.wheels[i]);
			// Only valid after setGate(true), because otherwise both wheel spheres are null.
			if (Skeleton.hasContact(Skeleton.getScratch())) {
				return true;
			}
		}
		return false;
	}

	public final void setGate(boolean tf) {
		this.active = ((byte) (tf ? 1 : 0));
		boolean target = tf;
		Checkpoint self = this;
		if (target) {
			if (self.wheels[0] == null) {
				for (int i = 0; i < 2; i++) {
					self.wheels[i] = new Sphere();
					self.wheels[i].setHeading(1000);
					self.wheels[i].setSpin(3000);
				}
			}
			// The spheres sit 4600 units in front of and behind the centre after rotation by the
			// heading. Both take the terrain height at the centre.
			Vec3 frontOffset = GameMain.obtainVector3(0, 0, -4600);
			Vec3 backOffset = GameMain.obtainVector3(0, 0, 4600);
			matrix.reset();
			matrix.rotateEuler(0, self.heading + 2048, 0);
			int terrainY = terrain.heightAt(self.position.x, self.position.y);
			Vec3 front;
			(front = matrix.transformPoint(frontOffset)).translate(self.position.x, terrainY, self.position.y);
			Vec3 back;
			(back = matrix.transformPoint(backOffset)).translate(self.position.x, terrainY, self.position.y);
			self.wheels[0].setPosition(front.x, front.y, front.z);
			self.wheels[1].setPosition(back.x, back.y, back.z);
			// Pooled vectors go back to the pool once their transformed copies are used.
			GameMain.releaseVector3(backOffset);
			GameMain.releaseVector3(frontOffset);
		} else {
			self.wheels[0] = null;
			self.wheels[1] = null;
		}
		int indexWith = -1;
		int indexWithout = -1;
		// Scans the two slots for this checkpoint and for the first free slot. Activating adds it
		// once, and deactivating removes it.
		for (int range = 0; range < 2; range++) {
			if (instances[range] == this) {
				indexWith = range;
			}
			if (instances[range] == null && indexWithout == -1) {
				indexWithout = range;
			}
		}

		if (target && indexWith == -1) {
			instances[indexWithout] = this;
		}

		if (!target && indexWith != -1) {
			instances[indexWith] = null;
		}
	}

	public final boolean isActive() {
		if (this.active == 1) {
			return true;
		}
		return false;
	}

	public static void showCheckpoints() {
		enabled = !enabled;
	}

	public static boolean isAlwaysDrawn() {
		return enabled;
	}

	// Scales the base mesh into meshBuffer, places it on the terrain and hands it to the renderer.
	private void renderMesh(boolean param) {
		if (!(enabled && param)) {
			return;
		}
		int scaleFactor = Level.getScaleFactor();
		int i = 500;
		int parity = 0;
		int j = scaleFactor;
		boolean stripEmpty = false;
		Checkpoint self = this;
		if (scaleFactor > 0) {
			int i1 = 500;
			int y = 0;
			j = scaleFactor;
			self = this;
			
			// The scale factor is fixed-point with 12 fraction bits, so a factor of 4096 keeps the
			// original size.
			for (int idx = 0; idx < meshBuffer.length; idx++) {
				meshBuffer[idx] = (vertices[idx] * j) >> 12;
			}
			
			if (y != 0) {
				int sign = -1;
				for (int idx = 0; idx < meshBuffer.length; idx += 6) {
					sign = -sign;
					meshBuffer[idx + 1] += 500 + (sign * (vertices[idx + 1] == 0 ? 0 : i1));
					meshBuffer[idx + 4] += 500 + (sign * (vertices[idx + 4] == 0 ? 0 : i1));
				}
			} else {
				// Each pass covers two vertices, which are six ints. Bottom vertices are raised by
				// 500 and top vertices by 1000. At factor 4096 this puts the bottom at y=500 and
				// the top at 6000+1000=7000.
				for (int idx = 0; idx < meshBuffer.length; idx += 6) {
					meshBuffer[idx + 1] += 500 + (vertices[idx + 1] == 0 ? 0 : i1);
					meshBuffer[idx + 4] += 500 + (vertices[idx + 4] == 0 ? 0 : i1);
				}
			}
			
			// With a matrix, the mesh stays local and the matrix moves it to the terrain point
			// under the centre. Otherwise each vertex is shifted and given its own terrain height.
			if (worldMatrix != null) {
				worldMatrix.reset();
				(worldMatrix).translate(self.position.x, terrain.heightAt(self.position.x, self.position.y), self.position.y);
			} else {
				for (int idx = 0; idx < meshBuffer.length; idx += 6) {
					meshBuffer[idx] += self.position.x;
					meshBuffer[idx + 2] += self.position.y;
					meshBuffer[idx + 1] += terrain.heightAt(meshBuffer[idx], meshBuffer[idx + 2]);
					meshBuffer[idx + 3] += self.position.x;
					meshBuffer[idx + 5] += self.position.y;
					meshBuffer[idx + 4] += terrain.heightAt(meshBuffer[idx + 3], meshBuffer[idx + 5]);
				}
			}

			WorldRenderer.updateMeshes(6, meshBuffer, ((stripEmpty ? colorsB : colorsA)), 8, worldMatrix, false);
		}
	}

	public final void render(boolean param) {
		// Draws only what renderAt flagged this frame, and clears the flag so it is drawn once.
		if (this.hit == 0) {
			return;
		}
		this.hit = 0;
		renderMesh(param);
		if (isActive()){
			drawModel();
		}
	}

	public final void renderAt(boolean param, int pOffX, int pOffY, long maxDestroyDist) {
		if (terrain == null){
			return;
		}
		// Inactive checkpoints swing wobble between -1000 and 1000 in steps of 200, reversing at
		// each limit.
		if (!isActive()) {
			this.wobble += this.wobbleStep;
			if (this.wobble >= 1000) {
				this.wobble = (short) 1000;
				this.wobbleStep = ((short) -this.wobbleStep);
			} else if (this.wobble <= -1000) {
				this.wobble = (short) -1000;
				this.wobbleStep = ((short) -this.wobbleStep);
			}
		}
		long dx = this.position.x - pOffX;
		long dy = this.position.y - pOffY;
		// A long is used so that squared map distances do not overflow int. The 1<<30 bound means
		// a distance under 32768.
		long distSq = dx * dx + dy * dy;
		this.hit = 0;
		
		// Within 1<<30 squared distance: draw now, or flag for render() when inside the given threshold
		if (distSq < (1 << 30)) {
			if (distSq - (1 << 28) > maxDestroyDist) {
				renderMesh(param);
				if (isActive()) {
					drawModel();
				}
			} else {
				this.hit = 1;
			}
		}
	}

	public final void setParams(int dx, int dy) {
		// Shifts the spheres by the same amount so that collision stays aligned with the drawn
		// gate.
		this.position.x += dx;
		this.position.y += dy;
		if (this.wheels[0] != null) {
			this.wheels[0].translate(dx, dy);
			this.wheels[1].translate(dx, dy);
		}
	}

	public final void reset() {
		this.position.setFromPoint(this.innerRange);
	}

	public static final void prepareAll() {
		for (int i = 0; i < 2; i++) {
			instances[i] = null;
		}
	}

	public static final Checkpoint[] getActiveTargets() {
		return instances;
	}
	
	static {
		// Holds at most two active checkpoints for getActiveTargets.
		instances = new Checkpoint[2];
	}
}
