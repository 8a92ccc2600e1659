/*
 * A sphere-based map object that draws one of two frames of an ImageCache model, placed by
 * position, a rotation angle and per-axis scale, and that returns a fixed contact code when a
 * skeleton hits it. preloadModels loads every model listed in ImageCache array 5 so that onFrame
 * can look them up by frame and terrain phase.
 */
package unnamed;

public final class MapSprite extends Sphere implements MapPiece
{
	private byte enabled;
	private byte dead;
	private short elevation;
	private short xPos;
	private short yPos;
	private byte frame = 0;
	/**
	 * Shared by every instance and reset at the start of each onFrame, so it carries nothing
	 * between calls.
	 */
	private static final Pose scratchMatrix = new Pose();

	public static void preloadModels()
	{
		short[] structScratch;
		int i; for (i = 0, structScratch = ImageCache.getShortArray(5); i < structScratch.length; i++)
			ImageCache.getModel(structScratch[i]);
	}

	public final void setFrame(int newFrame)
	{
		// Only frames 0 and 1 are accepted; any other value leaves the current frame unchanged.
		if (newFrame < 0 || newFrame >= 2) return;
		else frame = (byte)newFrame;
	}

	public final void setPosition(int x, int y, int z)
	{
		super.setPosition(x, y - 256, z);
	}

	public final void setXPos(short xPitch)
	{
		xPos = xPitch;
	}

	public final int getXPos() { return xPos; }

	public final void setYPos(short yPitch)
	{
		yPos = yPitch;
	}

	public final int getYPos() { return yPos; }

	public final void setElevation(short elevation)
	{
		this.elevation = elevation;
	}

	public final void setDeferred(boolean deferred)
	{
		enabled = (byte)(deferred ? 1 : 0);
	}

	public final boolean isDeferred()
	{
		if (enabled == 1) return true; else return false;
	}

	public final void resetGear(boolean highGear) {
		dead = 0;
	}

	public final void onFrame(Terrain terrain)
	{
		scratchMatrix.reset();
		scratchMatrix.translate(super.position.x, super.position.y, super.position.z);
		scratchMatrix.rotateEuler(0, elevation, 0);
		// xPos scales both x and z and yPos scales y; the scale is applied after translation and
		// after rotation by elevation.
		scratchMatrix.scale(xPos, yPos, xPos);
		WorldRenderer.placeMesh(ImageCache.getShort(5, frame, 
			terrain.getPhase()), scratchMatrix, 0, 1);
	}

	public final int checkCollision(Skeleton skeleton)
	{
		// A hit calls Skeleton.scaleContact(204) and returns 4; a miss returns 0.
		int s; if ((s = skeleton.collideWithSphere(this) ? 4 : 0) != 0) Skeleton.scaleContact(204);
		return s;
	}

	public final boolean isAirborne()
	{
		return true;
	}

	public final void update(Terrain terrain)
	{
		advance();
	}
}
