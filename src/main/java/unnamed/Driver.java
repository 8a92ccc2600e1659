package unnamed;

public abstract class Driver
{
	ChaseCamera target;
	
	protected int speed;
	protected int steering;
	
	protected boolean coasting;
	protected boolean braking;
	
	protected Nitro throttle;
	protected Car car;
	protected GameState state;
	
	public Driver( Car m, GameState menu, ChaseCamera c3d)
	{
		speed = steering = 0;
		coasting = false;
		braking = false;
		throttle = new Nitro();
		car = m;
		state = menu;
		target = c3d;
	}
	
	public final Nitro getTransform()
	{
		return throttle;
	}
	
	public final boolean isFinished()
	{
		return braking;
	}
	
	public final boolean isActive()
	{
		return coasting;
	}
	
	public void setActive( boolean flag)
	{
	}
	
	public final int getY()
	{
		return steering;
	}
	
	public int getX()
	{
		return speed;
	}
	
	public final void setX( int xPos)
	{
		speed = xPos;
	}
	
	/**
	 * isActive and isFinished are left as they are.
	 */
	public final void reset()
	{
		speed = steering = 0;
		throttle.resetBoostCount();
		throttle.clearCooldown();
	}
	
	/**
	 * Subclasses that receive input must override this; the base version always throws.
	 */
	public void handle( int type, KeyState data)
	{
		throw new IllegalArgumentException( "E>Don't call this ever");
	}
}
