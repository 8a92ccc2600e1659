/*
 * Places mesh 28 in the world relative to the chase camera. update derives a yaw from the
 * normalized eye direction and eases a smoothed yaw toward it. It then offsets the chase camera's
 * eye along two projected vectors and builds a pose from a translation and three rotations. Once
 * the relative angle faces backward or byFlag is set, hasTarget latches on and placement continues
 * each call until forceAngle clears it.
 */
package unnamed;

public final class CameraRig 
{  
  private Vec3 eye;
  
  private Pose view;
  
  private int smoothedYaw;
  private boolean enabled;
  
  private int heading;
  private int tilt;
  
  public CameraRig()
  {
    this.eye = new Vec3();
    
    // heading and tilt are 12-bit fixed-point scales for Vec3.scale: 0x199 is about 0.1 and 0x4CC
    // about 0.3 of a unit-length vector.
    heading = 0x199;
    tilt = 0x4CC;
    this.view = new Pose();
    
    ImageCache.getModel(28);
    
    this.smoothedYaw = 0;
    this.enabled = true;
  }
  
  /**
   * y is discarded, so only the horizontal direction feeds the yaw computed in update.
   */
  public final void setEye( int x, int y, int z ) { this.eye.set(x, 0, z); }
  
  public final void setEnabled(boolean enabled) { this.enabled = enabled; }
  
  private static final Vec3 bounds = new Vec3(4096, 0, 4096);
  private static final LightSource perspective = new LightSource(bounds, 1 << 24);
  
  private boolean hasTarget = false;
  
  public final void update(int yaw, ChaseCamera chaseCamera, boolean byFlag, boolean forceAngle)
  {
    if( forceAngle ) { hasTarget = false; }
    
    if( !this.enabled ) return;
    
    this.eye.normalize();
    int angle = GameMain.fixedAngle( this.eye.x, -this.eye.z );
    
    int relativeYaw = yaw - angle;
    
    if( ( GameMain.cosWave( relativeYaw ) < 0 || byFlag ) && !chaseCamera.isSliding() ) { hasTarget = true; }
    
    if( !hasTarget && !chaseCamera.isSliding() ) return;
    
    // Wrapping the difference into -2048..2048 makes the smoothed yaw turn the short way, and
    // adding a third of it each call eases the motion: a relativeYaw of 900 moves the smoothed yaw
    // from 0 to 300, then 500.
    int yawStep = GameMain.wrapFixedRange(relativeYaw - this.smoothedYaw, -2048, 2048);
    
    this.smoothedYaw += yawStep / 3;
    this.smoothedYaw = GameMain.wrapFixedRange(smoothedYaw, -2048, 2048);
    
    Vec3 eyeView = GameMain.obtainVector3Copy( chaseCamera.getEye() );
    Vec3 parallel = GameMain.obtainBlankVector3();
    Vec3 delta = GameMain.obtainBlankVector3();
    Vec3 result = GameMain.obtainVector3Copy( chaseCamera.projectPoint( delta, parallel ) );
    
    int pitch = GameMain.sineLookup( result.y );
    
    parallel.scale( heading );
    eyeView.add( parallel );
    
    int value = this.tilt;
    
    int smoothing;
    
    // When smoothDelta is not 100, the tilt is scaled by (200 - smoothing) / 100, so 80 gives 1228
    // * 120 / 100 = 1473.
    if( ( smoothing = chaseCamera.smoothDelta( 80 ) ) != 100 )
    {
      int maxScale = 100;
      
      maxScale -= smoothing;
      maxScale += 100;
      
      value = this.tilt * maxScale / 100;
    }
    
    result.scale( value );
    eyeView.add( result );
    
    this.view.reset();
    this.view.translate( eyeView.x, eyeView.y, eyeView.z );
    
    Pose.instance.reset();
    Pose.instance.rotateEuler( pitch + 0xC00, 0, 0 );
    this.view.rotateEuler( 0, 0x800 - yaw, 0 );
    this.view.multiplyBy( Pose.instance );
    Pose.instance.rotateEuler( 0, this.smoothedYaw, 0 );
    this.view.multiplyBy( Pose.instance );
    
    // The pooled vectors go back only after the pose no longer reads them.
    GameMain.releaseVector3( result );
    GameMain.releaseVector3( delta );
    GameMain.releaseVector3( parallel );
    GameMain.releaseVector3( eyeView );
    
    WorldRenderer.placeMesh(28, this.view, 0, 0);
  }
}
