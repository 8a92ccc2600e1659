/*
 * Turns key state into the inherited speed, steering, coasting and braking fields once per call to
 * handle; getSpeedLimit derives a steering-reduced speed from them. While the car is moving, speed
 * goes through heat scaling, then assisted acceleration, braking and reverse, an optional hold
 * toward lastTarget, or natural decay, and finally nitro and surface scaling. Standing still
 * forces braking and lets speed and steering run down. lastTarget remembers the last speed set by
 * input or heat, for the hold option.
 */
package unnamed;

public final class PlayerDriver
extends Driver
{
  public CarPhysics physics;
  
  public PlayerDriver( Car car, GameState gameState, ChaseCamera chaseCamera ) { super( car, gameState, chaseCamera ); } 
  
  private boolean assistEnabled = false;
  
  public final void setAssist( boolean assistEnabled ) { this.assistEnabled = assistEnabled; }
  
  private int lastTarget = 0;
  
  public final void handle( int instant, KeyState keyState )
  {
    // Nothing changes until physics is assigned.
    if( this.physics == null ) return;
    
    if( GameMain.getOption( 0 ) == 0 ) assistEnabled = false;
    
    coasting = false;
    braking  = false;
    
    if( !physics.isStanding() )
    {
      KeyState keys = keyState;
      boolean overridden = false;
      
      int handlingFactor = car.getHeatScale();        
      
      // A heat scale below 4096 shrinks speed, so 1000 at 2048 becomes 500. Without assist, this
      // replaces the frame's input handling.
      if( handlingFactor < 4096 )
      {
        this.speed = this.speed * car.getHeatScale() >> 12;
        
        if( !this.assistEnabled )
        {
          lastTarget = this.speed;
          overridden = true;
        }
      }
      
      if( !overridden )
      {
        if( assistEnabled && !KeyState.wasPressed( 10 ) && physics.isLeaningBack() )
        {
          // Assist adds the car's acceleration to forward speed, but a reverse speed rises by only
          // 36 per call.
          this.speed += this.speed >= 0 ? car.getAcceleration() : 36;
          
          if( this.speed > car.getTopSpeed() ) this.speed = car.getTopSpeed();
          
          lastTarget = this.speed;
        }
        else if( KeyState.wasPressed( 10 ) && physics.isLeaningBack() )
        {
          if( this.speed > 0 )
          {
            this.speed -= 36;
            if( this.speed < 0 ) this.speed = 0;
          }
          else
          {
            // Once speed reaches zero, holding the brake reverses, down to no lower than the
            // negative boost speed.
            this.speed -= car.getAcceleration();
            if( this.speed < -car.getBoostSpeed() ) this.speed = -car.getBoostSpeed();
          }
          lastTarget = this.speed;
        }
        else if( GameMain.getOption( 1 ) != 0 )
        {
          // With option 1 on and no acceleration or brake input, speed moves toward lastTarget: up
          // by the acceleration, down by 36.
          if( this.speed < lastTarget )
          {
            this.speed = Math.min( this.speed + car.getAcceleration(), lastTarget );
          }
          else if( this.speed > lastTarget )
          {
            this.speed = Math.max( this.speed - 36, lastTarget );
          }
        }
        else
        {
          if( this.speed > 0 )
          {
            this.speed -= 12;
            if( this.speed < 0 ) this.speed = 0;
          }
          else
          {
            this.speed += 36;
            if( this.speed > 0 ) this.speed = 0;
          }
        }
      }
      
      if( nitro.update( keys.isKeyHeld( 0 ), KeyState.wasPressed( 0 ), 75, physics ) )
      {
        // Nitro guarantees at least two thirds of top speed, so a top speed of 900 gives 600.
        this.speed = Math.max( this.speed, ( car.getTopSpeed() << 1 ) / 3 );
      }
      
      this.speed = nitro.scaleForSurface( this.speed, car.getTopSpeed() );
      
      if( assistEnabled && !KeyState.wasPressed( 10 ) )
      {
        if( this.speed < ( car.getTopSpeed() * 3 / 5 ) ) coasting = true;
      }
      else if( KeyState.wasPressed( 10 ) ) braking = true;
      
      // Key 11 subtracts 80 and key 12 adds 80 per call; with neither pressed, steering moves 200
      // per call toward zero without overshooting.
      if( KeyState.wasPressed( 11 ) )
      {
        this.steering -= 80;
      }
      else if( KeyState.wasPressed( 12 ) )
      {
        this.steering += 80;
      }
      else if( this.steering > 0 )
      {
        this.steering -= 200;
        if( this.steering < 0 ) this.steering = 0;
      }
      else if( this.steering < 0 )
      {
        this.steering += 200;
        if( this.steering > 0 ) this.steering = 0;
      }
    }
    else
    {
      this.braking = true;
      
      this.speed -= 36; 

      if( this.speed < 0 ) this.speed = 0;
      
      if( this.steering > 0 )
      {
        this.steering -= 200;
        if( this.steering < 0 ) this.steering = 0;
      }
      else if( this.steering < 0 )
      {
        this.steering += 200;
        if( this.steering > 0 ) this.steering = 0;
      }
    }
    
    this.steering = GameMain.clamp( this.steering, -400, 400 );
  }
  
  public final int getSpeedLimit()
  {
    if( GameMain.getOption( 4 ) == 1 && this.speed > 492 )
    {
      // unitized maps |steering| 0..400 to 4096..0. Multiplying by 1229/4096 and adding 2867 gives
      // a factor from 2867 (about 0.7) at full lock to 4096 when centered. Speed 1000 at full lock
      // yields 699, and the result never drops below 492.
      int unitized   = ( ( 400 - Math.abs( this.steering ) ) << 12 ) / 400;
      int unitized2  = ( unitized * 1229 ) >> 12;
      
      int scale = ( unitized2 + 2867 );
      
      int limit = this.speed * scale >> 12; 
      
      return Math.max( limit , 492 );
    }
    return this.speed;
  }
}
