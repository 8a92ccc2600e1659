// Stand-in for the device's M3G (JSR-184), which no registry serves: it draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	boolean alphaWrite = true, depthTest = true, depthWrite = true;
	int blending = 68;

	public void setAlphaWriteEnable(boolean enable) {
		alphaWrite = enable;
	}

	/**
	 * There is no mode check here; M3G throws on an unknown mode.
	 */
	public void setBlending(int mode) {
		blending = mode;
	}

	public void setDepthTestEnable(boolean enable) {
		depthTest = enable;
	}

	public void setDepthWriteEnable(boolean enable) {
		depthWrite = enable;
	}
}
