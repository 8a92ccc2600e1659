// Stand-in for the device's M3G (JSR-184), which no registry serves: it draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
	final float[] projection = new float[5];

	public void setParallel(float height, float aspectRatio, float near, float far) {
		set(0, height, aspectRatio, near, far);
	}

	/**
	 * These values are unchecked here; M3G rejects a fovy outside (0, 180).
	 */
	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		set(1, fovy, aspectRatio, near, far);
	}

	private void set(int type, float size, float aspectRatio, float near, float far) {
		projection[0] = type;
		projection[1] = size;
		projection[2] = aspectRatio;
		projection[3] = near;
		projection[4] = far;
	}
}
