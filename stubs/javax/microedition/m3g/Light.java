// Stand-in for the device's M3G (JSR-184), which no registry serves: it draws nothing.
package javax.microedition.m3g;

public class Light extends Node {
	public static final int AMBIENT = 128;
	public static final int DIRECTIONAL = 129;
	int mode = DIRECTIONAL;
	int color = 0xFFFFFF;
	float intensity = 1.0F;

	/**
	 * The mode is unchecked here, unlike M3G.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setColor(int rgb) {
		color = rgb;
	}

	public void setIntensity(float intensity) {
		this.intensity = intensity;
	}
}
