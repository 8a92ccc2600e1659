/*
 * Holds an M3G camera with its projection, the screen center of its viewport, and a pose that
 * subclasses supply.
 */
package unnamed;

import javax.microedition.m3g.Camera;

public class ViewCamera {
    public Camera camera;
    public Pose poseRef;
    public int centerX;
    public int centerY;

    private float aspect;
    private int projectionMode;

    public ViewCamera(int width, int height, int projectionMode, boolean useDefaults) {
        // Must be set before setViewport, which chooses the projection from it.
        this.projectionMode = projectionMode;
        camera = new Camera();
        int h = height;
        int w = width;
        ViewCamera self = this;
        this.setViewport(0, 0, w, h);
    }

    public final void setViewport(int x, int y, int width, int height) {
        aspect = (float) width / (float) height;
        if (projectionMode == 1) {
            camera.setParallel((float) height, aspect, 0.0F, 32767.0F);
        } else {
            // Default perspective uses near 64 and far 32767. The field of view is 623 units,
            // which at 0.087890625 degrees per unit is about 54.8 degrees.
            setPerspective(64, 32767, 623);
        }
        // For a 240-wide viewport at x 0, centerX is 120.
        centerX = (width >> 1) + x;
        centerY = (height >> 1) + y;
    }

    public final void setPerspective(int near, int far, int fov) {
        camera.setPerspective(0.087890625F * (float) fov, aspect, (float) near, (float) far);
    }

    public Pose getPose() {
        // Null until a subclass assigns poseRef.
        return poseRef;
    }
}
