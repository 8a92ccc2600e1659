package unnamed;

public abstract class Motion
{
	ChaseCamera target;
	
	protected int x;
	protected int y;
	
	protected boolean isActive;
	protected boolean isFinished;
	
	protected Car2 transform;
	protected Car owner;
	protected GameState parent;
	
	public Motion( Car m, GameState menu, ChaseCamera c3d)
	{
		x = y = 0;
		isActive = false;
		isFinished = false;
		transform = new Car2();
		owner = m;
		parent = menu;
		target = c3d;
	}
	
	public final Car2 getTransform()
	{
		return transform;
	}
	
	public final boolean isFinished()
	{
		return isFinished;
	}
	
	public final boolean isActive()
	{
		return isActive;
	}
	
	public void setActive( boolean flag)
	{
	}
	
	public final int getY()
	{
		return y;
	}
	
	public int getX()
	{
		return x;
	}
	
	public final void setX( int xPos)
	{
		x = xPos;
	}
	
	/**
	 * isActive and isFinished are left as they are.
	 */
	public final void reset()
	{
		x = y = 0;
		transform.resetBoostCount();
		transform.clearCooldown();
	}
	
	/**
	 * Subclasses that receive input must override this; the base version always throws.
	 */
	public void handle( int type, KeyState data)
	{
		throw new IllegalArgumentException( "E>Don't call this ever");
	}
}
