// Stand-in for the device's M3G (JSR-184), which no registry serves: it draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
	public static final int CULL_NONE = 162;
	public static final int SHADE_FLAT = 164;
	int culling = 160, shading = 165;
	boolean perspectiveCorrection;

	/**
	 * The mode is unchecked here, unlike M3G.
	 */
	public void setCulling(int mode) {
		culling = mode;
	}

	public void setShading(int mode) {
		shading = mode;
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
		perspectiveCorrection = enable;
	}
}
