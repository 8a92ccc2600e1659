/*
 * Base for code that drives a car. It holds the car, game state and camera it is given, plus a new
 * Nitro, along with the speed, steering, coasting and braking values that subclasses set and other
 * code reads.
 */
package unnamed;

public abstract class Driver
{
	ChaseCamera camera;
	
	protected int speed;
	protected int steering;
	
	protected boolean coasting;
	protected boolean braking;
	
	protected Nitro nitro;
	protected Car car;
	protected GameState state;
	
	public Driver( Car car, GameState state, ChaseCamera camera)
	{
		speed = steering = 0;
		coasting = false;
		braking = false;
		nitro = new Nitro();
		this.car = car;
		this.state = state;
		this.camera = camera;
	}
	
	public final Nitro getNitro()
	{
		return nitro;
	}
	
	public final boolean isBraking()
	{
		return braking;
	}
	
	public final boolean isCoasting()
	{
		return coasting;
	}
	
	/**
	 * Does nothing unless a subclass overrides it.
	 */
	public void setAssist( boolean enabled)
	{
	}
	
	public final int getSteering()
	{
		return steering;
	}
	
	public int getSpeed()
	{
		return speed;
	}
	
	public final void setSpeed( int speed)
	{
		this.speed = speed;
	}
	
	/**
	 * Coasting and braking keep their values.
	 */
	public final void reset()
	{
		speed = steering = 0;
		nitro.resetBoostCount();
		nitro.clearCooldown();
	}
	
	/**
	 * The base version always throws, so a subclass that takes input must override it.
	 */
	public void handle( int type, KeyState data)
	{
		throw new IllegalArgumentException( "E>Don't call this ever");
	}
}
