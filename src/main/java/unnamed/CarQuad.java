/*
 * Builds a flat four-corner quad in fixed point, orients it from two vectors and a base pose, and
 * passes it to WorldRenderer with a per-corner table that all instances share. initOffsets must
 * fill that static table, and setScale must fill the corner array, before render gives anything
 * but zeros.
 */
package unnamed;

public final class CarQuad
{
	/**
	 * Four pairs, one per corner, in the order setQuad writes the corners; all zero until
	 * initOffsets runs.
	 */
	private static final int[] offsets = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Four corners of three ints each; setQuad writes only the first and third int of each corner,
	 * so the middle one stays 0 and the quad lies flat in its local x–z plane.
	 */
	private int[] vertices = new int[12];
	private int halfWidth;
	private int halfHeight;
	private Pose transform = new Pose();
	private Vec3 axisU = new Vec3();
	private Vec3 axisV = new Vec3();

	public static void initOffsets()
	{
		int top = ImageCache.getValue(1, 3, 0);
		int bottom = ImageCache.getValue(1, 3, 1);
		int left = ImageCache.getValue(1, 3, 2);
		int right = ImageCache.getValue(1, 3, 3);
		offsets[0] = top; offsets[1] = bottom+right-1;
		offsets[2] = top+left-1; offsets[3] = bottom+right-1;
		offsets[4] = top+left-1; offsets[5] = bottom;
		offsets[6] = top; offsets[7] = bottom;
	}

	public CarQuad(int width, int height)
	{
		// Example: width 200 and height 400 give halfWidth 100 and halfHeight 500.
		height += 600;
		halfWidth = width >> 1;
		halfHeight = height >> 1;
	}

	private static final void setQuad(int[] q, int halfWidth, int halfHeight)
	{
		q[0] = -halfWidth; q[2] = -halfHeight;
		q[3] = halfWidth; q[5] = -halfHeight;
		q[6] = halfWidth; q[8] = halfHeight;
		q[9] = -halfWidth; q[11] = halfHeight;
	}

	public final void setScale(int scale)
	{
		// Scale is 12-bit fixed point, where 4096 means full size and larger values are capped:
		// halfWidth 100 at scale 2048 gives 100*2048>>12 = 50.
		if (scale >= 1 << 12) setQuad(vertices, halfWidth, halfHeight); else
		{
			int halfWidth_ = halfWidth * scale >> 12;
			int halfHeight_ = halfHeight * scale >> 12;
			setQuad(vertices, halfWidth_, halfHeight_);
		}
	}

	public final void updateTransform(Vec3 origin, Pose modelMatrix, int tY, Vec3 direction)
	{
		direction.copyFrom(direction);
		axisU.cross(direction, origin);
		axisU.normalize();
		axisV.cross(direction, axisU);
		axisV.normalize();
		transform.copyFrom(modelMatrix);
		// The rotation columns of the copied pose become -axisV, direction and axisU, and row 1's
		// translation becomes tY; the other translation entries keep modelMatrix's values.
		int[][] m; (m = transform.toFixedMatrix())[0][0] = -axisV.x; m[0][1] = direction.x; m[0][2] = axisU.x;
		m[1][0] = -axisV.y; m[1][1] = direction.y; m[1][2] = axisU.y; m[1][3] = tY;
		m[2][0] = -axisV.z; m[2][1] = direction.z; m[2][2] = axisU.z; 
		transform.setFromFixedMatrix(m);
	}

	public final void render(int pLevel)
	{
		WorldRenderer.updateMeshes(1, vertices, offsets, 16, transform, false);
	}	
}
