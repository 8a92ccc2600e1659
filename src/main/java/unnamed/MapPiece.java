package unnamed;

/**
 * The contract shared by drivable vehicles for per-frame update, drawing, collision and world
 * shifting.
 */
public abstract interface MapPiece
{
  public abstract void onFrame( Terrain chaseCamera );
  public abstract boolean isBraking();
  public abstract void setBraking( boolean enable );
  public abstract Vec3 getPosition();
  public abstract void resetGear( boolean reverse );
  public abstract int checkCollision( Skeleton mapModel );
  public abstract void update( Terrain chaseCamera );
  public abstract void translate( int dx, int dz );
  
  public abstract boolean isAirborne();
}
