/*
 * Holds a position and an integer state; setPosition copies components into the owned vector
 * instead of keeping the caller's reference.
 */
package unnamed;

public class Body
{
  protected Vec3 position = new Vec3();
  
  protected int state = 0;
  
  public final void setPosition( Vec3 pos ) { position.copyFrom( pos ); }
  
  public final void setState( int state ) { this.state = state; }
  
  public final Vec3 getPosition() { return position; }
  
  public final int getState() { return this.state; }
}
