package unnamed;

import java.util.Random;

/**
 * The terrain: the level's height map, which wraps at its edges, sampled between the cell
 * corners, and the quads drawn around the camera. One cell is 2048 world units, and a corner's
 * height is its byte times 64.
 */
public final class Terrain {
	/** Per texture-coordinate component jitter: row 0 none, row 1 inward from the tile's edges. */
	public static int[][] angleTable;
	/** Texture-coordinate ints per quad: 4 corners of u,v. */
	public static int particleCount;
	public static Random random;
	/** Texture coordinates of each shade code's tile in /3d/master.png, particleCount ints each. */
	private static int[] tileCoords;

	private static final int RANGE = 10;
	private final Pose pose = new Pose();
	private byte[] heights;
	private byte[] shade;
	private int size, sizeMask, count, theme;

	public static void init() {
		particleCount = 8;
		random = new Random();
		angleTable = new int[][] { new int[8], { 1, 1, -1, 1, -1, -1, 1, -1 } };
		// 3 tile levels of 15 corner patterns, as 16-texel tiles from row 128 of the atlas.
		tileCoords = new int[45 * 8];
		for (int code = 0; code < 45; code++) {
			int u = code % 15 << 4, v = 128 + (code / 15 << 4);
			int[] corners = { u, v, u + 15, v, u + 15, v + 15, u, v + 15 };
			System.arraycopy(corners, 0, tileCoords, code * 8, 8);
		}
	}

	public final void setTextures(int size, byte[] heights, byte[] shade, byte[] unused) {
		this.size = size;
		this.sizeMask = size - 1;
		this.heights = heights;
		this.shade = shade;
	}

	public final void setPalette(int theme) {
		this.theme = theme;
	}

	private int corner(int cellX, int cellZ) {
		return (heights[(cellX & sizeMask) + (cellZ & sizeMask) * size] & 255) << 6;
	}

	/** Height on the two triangles of the cell, split on the diagonal that the quads draw. */
	public final int heightAt(int x, int z) {
		int cellX = x >> 11, cellZ = z >> 11, fx = x & 2047, fz = z & 2047;
		int h00 = corner(cellX, cellZ), h10 = corner(cellX + 1, cellZ), h01 = corner(cellX, cellZ + 1);
		if (fx + fz <= 2048) {
			return h00 + ((h10 - h00) * fx + (h01 - h00) * fz >> 11);
		}
		int h11 = corner(cellX + 1, cellZ + 1);
		return h11 + ((h01 - h11) * (2048 - fx) + (h10 - h11) * (2048 - fz) >> 11);
	}

	public final int getHeight(int x, int z) {
		return heightAt(x, z);
	}

	/** The upward normal of the triangle under x,z, 4096 long. */
	public final void normalAt(int x, int z, Vec3 out) {
		int cellX = x >> 11, cellZ = z >> 11;
		int h00 = corner(cellX, cellZ), h10 = corner(cellX + 1, cellZ), h01 = corner(cellX, cellZ + 1);
		if ((x & 2047) + (z & 2047) <= 2048) {
			out.set(h00 - h10, 2048, h00 - h01);
		} else {
			int h11 = corner(cellX + 1, cellZ + 1);
			out.set(h01 - h11, 2048, h10 - h11);
		}
		out.normalize();
	}

	public final void getNormal(int x, int z, Vec3 out) {
		normalAt(x, z, out);
	}

	public final void sampleNormal(int x, int z, Vec3 out) {
		normalAt(x, z, out);
	}

	public final void snapPoint(Vec3 point, int offset) {
		point.y = heightAt(point.x, point.z) + offset;
	}

	public final int getGridSize() {
		return size;
	}

	public final int getSize() {
		return size << 11;
	}

	public final int getWidth() {
		return getSize();
	}

	public final int getWorldSize() {
		return getSize();
	}

	public final int getSkyIndex() {
		return theme;
	}

	public final int getDetailLevel() {
		return theme;
	}

	public final int getPhase() {
		return theme;
	}

	public final int getHeading() {
		return theme;
	}

	/** Quads written by the last draw. */
	public final int getCount() {
		return count;
	}

	/**
	 * Fills the terrain quads of the cells within RANGE of camX,camZ that are not behind the
	 * camera, up to the 200 that the renderer holds, placed around the camera's cell.
	 */
	public final void draw(ChaseCamera camera, int unusedA, int unusedB, int camX, int camZ, int dt,
			boolean unusedFlag, Visibility visibility) {
		Vec3 facing = camera.getTargetPosition();
		int baseX = camX >> 11, baseZ = camZ >> 11;
		int positions = 0, coords = 0;
		count = 0;
		for (int dz = -RANGE; dz <= RANGE && count < 200; dz++) {
			for (int dx = -RANGE; dx <= RANGE && count < 200; dx++) {
				if (dx * dx + dz * dz > RANGE * RANGE || dx * facing.x + dz * facing.z < -4096) {
					continue;
				}
				int cellX = baseX + dx & sizeMask, cellZ = baseZ + dz & sizeMask;
				int nextX = cellX + 1 & sizeMask, nextZ = cellZ + 1 & sizeMask;
				positions = WorldRenderer.writeQuadPositions(positions, dx << 11, dz << 11, cellX + cellZ * size,
						nextX + cellZ * size, nextX + nextZ * size, cellX + nextZ * size, heights);
				int code = shade[cellX + cellZ * size] & 255;
				if (code % 15 == 0) {
					WorldRenderer.writeJitteredVertices(coords, tileCoords, code * 8, 0, particleCount, 1);
				} else {
					WorldRenderer.writeVertices(coords, tileCoords, code * 8);
				}
				coords += particleCount;
				count++;
			}
		}
		pose.reset();
		pose.translate(baseX << 11, 0, baseZ << 11);
		WorldRenderer.flushQuads(this, pose, 0);
	}
}
