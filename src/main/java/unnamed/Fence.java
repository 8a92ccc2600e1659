/*
 * A map piece drawn as a textured upright quad between two ground points. One point is position;
 * the other is a far end 2048 units away along one of eight horizontal directions chosen by
 * surfaceMode, with its height taken from terrain. update snaps position back to target and
 * recomputes the far end, onFrame builds the quad around the midpoint, and checkCollision tests
 * the segment against a skeleton. An assisted fence stops drawing and colliding after a hit until
 * the next update clears landed. Vertex, UV, scratch and pose buffers are static, so all fences
 * share them and each call overwrites them.
 */
package unnamed;

public final class Fence
implements MapPiece
{
  private Vec3 position = new Vec3();
  private Vec3 lastPosition;
  private Vec3 target = new Vec3();
  
  /**
   * Values 0 to 7 pick the far-end direction in applyOffset; any other value leaves both ends at
   * the same x and z.
   */
  private byte  surfaceMode;
  private boolean assisted;
  private boolean landed;
  private byte  deferState;
  private byte gear;
  
  public Fence( byte surfaceMode, boolean assisted )
  {
    lastPosition = new Vec3();
    this.surfaceMode = surfaceMode;
    this.assisted    = assisted;
    this.landed = false;
  }
  
  public final void setPosition( int x, int y, int z )
  {
    this.position.set( x, y, z );
    // target keeps the spot that update restores position to on each call.
    this.target.copyFrom( this.position );
  }
  
  public final Vec3 getPosition()
  {
    return this.position;
  }
  
  public final void setDeferred( boolean deferred ) { this.deferState = (byte)( deferred ? 1 : 0 ); }
  
  public final boolean isDeferred() { return this.deferState == 1 ? true : false; }
  
  public final void resetGear( boolean reverse ) { this.gear = 0; }
  
  public final void translate( int dx, int dz )
  {
    this.position.x += dx;
    this.position.z += dz;
    
    this.lastPosition.x += dx;
    this.lastPosition.z += dz;
  }
  
  public final void update( Terrain terrain )
  {
    this.position.copyFrom( this.target );
    
    applyOffset();
    
    this.landed = false;
  }
  
  public final boolean isAirborne() { return false; }
  
  /*
   * calculate the position behind/in front of the middle of the car  
   */
  
  public final void applyOffset()
  {
    // Diagonal cases move both axes by 2048, so those far ends sit about 2896 units away rather
    // than 2048.
    this.lastPosition.copyFrom( this.position );
    
    switch( this.surfaceMode )
    {
      case 0:
        this.lastPosition.z += 2048;
        break;
      case 1:
        this.lastPosition.x += 2048;
        break;
      case 2:
        this.lastPosition.x += 2048;
        this.lastPosition.z += 2048;
        break;
      case 3:
        this.lastPosition.x += 2048;
        this.lastPosition.z -= 2048;
        break;
      case 4:
        this.lastPosition.z -= 2048;
        break;
      case 5:
        this.lastPosition.x -= 2048;
        break;
      case 6:
        this.lastPosition.x -= 2048;
        this.lastPosition.z -= 2048;
        break;
      case 7:
        this.lastPosition.x -= 2048;
        this.lastPosition.z += 2048;
        break;
    }
    
    // Height comes from the static terrain field, not from the argument passed to update, so that
    // field must be assigned before update runs.
    this.lastPosition.y = terrain.heightAt( lastPosition.x, lastPosition.z );
  }
  
  private static int[] quadVertices = new int[ 4 * 3 ];
  private static int[] quadBounds   = new int[ 4 * 2 ];
  
  private static TexturedAppearance sharedTable;
  
  public final void onFrame( Terrain terrain ) 
  {
    // An assisted fence that has been hit draws nothing until update clears landed.
    if( this.assisted && this.landed ) return;
    
    scratchA.copyFrom( this.lastPosition );
    
    scratchA.add( this.position );
    // The arithmetic shift halves each summed component to give the midpoint, rounding odd sums
    // toward negative infinity.
    scratchA.x >>= 1; scratchA.y >>= 1; scratchA.z >>= 1;
    
    projector.reset(); 
    projector.translate( scratchA.x, scratchA.y, scratchA.z );
    
    scratchB.copyFrom( this.position     );
    scratchB.subtract( scratchA );
    
    scratchC.copyFrom( this.lastPosition );
    scratchC.subtract( scratchA );
    
    quadVertices[ 0 ] = scratchB.x; quadVertices[ 1 ] = scratchB.y; quadVertices[  2 ] = scratchB.z;
    // The corners are relative to the midpoint: the base and top (2000 up) at position, then the
    // top and base at the far end, so the four vertices go around the quad's edge.
    quadVertices[ 3 ] = scratchB.x; quadVertices[ 4 ] = scratchB.y + 2000; quadVertices[  5 ] = scratchB.z;
    quadVertices[ 6 ] = scratchC.x; quadVertices[ 7 ] = scratchC.y + 2000; quadVertices[  8 ] = scratchC.z;
    quadVertices[ 9 ] = scratchC.x; quadVertices[ 10 ] = scratchC.y; quadVertices[ 11 ] = scratchC.z;
    
    short[] textureUVs = ImageCache.getShortArray( IMAGE_TABLE_INDEX );
    
    if( this.assisted )
    {
      // Row 10 (assisted) or row 9 of image table 1 holds u, v, width and height. The corners use
      // the inclusive far edge, so u 32 with width 16 ends at 47.
      int uvOff = ImageCache.entryWidths[ 1 ] * 10;
      
      quadBounds[ 0 ] = textureUVs[ uvOff ]; quadBounds[ 1 ] = textureUVs[ uvOff + 1 ] + textureUVs[ uvOff + 3 ] - 1;
      quadBounds[ 2 ] = textureUVs[ uvOff ]; quadBounds[ 3 ] = textureUVs[ uvOff + 1 ];
      quadBounds[ 4 ] = textureUVs[ uvOff ] + textureUVs[ uvOff + 2 ] - 1; quadBounds[ 5 ] = textureUVs[ uvOff + 1 ];
      quadBounds[ 6 ] = textureUVs[ uvOff ] + textureUVs[ uvOff + 2 ] - 1; quadBounds[ 7 ] = textureUVs[ uvOff + 1 ] + textureUVs[ uvOff + 3 ] - 1;
    }
    else
    {
      int uvOff = ImageCache.entryWidths[ 1 ] * 9;
      
      quadBounds[ 0 ] = textureUVs[ uvOff ]; quadBounds[ 1 ] = textureUVs[ uvOff + 1 ] + textureUVs[ uvOff + 3 ] - 1;
      quadBounds[ 2 ] = textureUVs[ uvOff ]; quadBounds[ 3 ] = textureUVs[ uvOff + 1 ];
      quadBounds[ 4 ] = textureUVs[ uvOff ] + textureUVs[ uvOff + 2 ] - 1; quadBounds[ 5 ] = textureUVs[ uvOff + 1 ];
      quadBounds[ 6 ] = textureUVs[ uvOff ] + textureUVs[ uvOff + 2 ] - 1; quadBounds[ 7 ] = textureUVs[ uvOff + 1 ] + textureUVs[ uvOff + 3 ] - 1;
    }
    
    // The color code is 5 when gear is 1, otherwise 1.
    int color = this.gear == 1 ? 0x05 : 0x01; 
    
    WorldRenderer.updateMeshes( IMAGE_TABLE_INDEX, quadVertices, quadBounds, color, projector, false );
  }
  
  private static final int IMAGE_TABLE_INDEX = 1;
  
  private static final Vec3 scratchA = new Vec3();
  private static final Vec3 scratchB = new Vec3();
  private static final Vec3 scratchC = new Vec3();
  
  private static final Pose projector = new Pose();
  
  public static Terrain terrain;
  public final int checkCollision( Skeleton mapModel )
  {
    if( this.assisted && this.landed ) return 0;
    
    int savedScale = mapModel.getState();
    
    // The skeleton's state is scaled by 6800/4096, about 1.66 (4096 becomes 6800), for the test
    // only. It is restored right after, so the caller sees it unchanged.
    mapModel.setState( savedScale * 6800 >> 12 );
    
    // A hit yields 6 and a miss yields 0.
    int result = mapModel.collideSegment( this.position, this.lastPosition, 2000, !this.assisted ) ? 6 : 0;
    
    mapModel.setState( savedScale );
    
    if( this.assisted && result != 0 )
    {
      scratchA.copyFrom( this.lastPosition );
      scratchA.add( this.position );
      
      scratchA.x >>= 1;
      scratchA.y >>= 1;
      scratchA.z >>= 1;
      
      // The burst origin is the midpoint lifted by 1000; burst gives kind 9 zero velocity.
      scratchA.y += 1000;
      
      ParticleSystem.burst( scratchA, 2000, 2, 9 );
      
      this.landed = true;
    }
    
    // scaleContact(64) runs on every hit, whether or not the fence is assisted.
    if( result != 0 ) Skeleton.scaleContact( 64 );
    
    return result;
  }
  
  /**
   * Loads texture 0 into sharedTable only while it is still null.
   */
  public static void initSharedTable() { if( sharedTable == null ) sharedTable = ImageCache.getTexture( 0 ); }
}
