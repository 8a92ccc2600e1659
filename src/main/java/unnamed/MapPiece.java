package unnamed;

/**
 * The contract shared by the map's pieces for per-frame update, drawing, collision and world
 * shifting.
 */
public abstract interface MapPiece
{
  public abstract void onFrame( Terrain terrain );
  public abstract boolean isDeferred();
  public abstract void setDeferred( boolean deferred );
  public abstract Vec3 getPosition();
  public abstract void resetGear( boolean reverse );
  /**
   * Returns a nonzero value on a hit and 0 on a miss.
   */
  public abstract int checkCollision( Skeleton skeleton );
  public abstract void update( Terrain terrain );
  /**
   * Moves the piece across the ground plane by dx and dz.
   */
  public abstract void translate( int dx, int dz );
  
  public abstract boolean isAirborne();
}
