// Stand-in for the device's M3G (JSR-184), which no registry serves: it draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
	boolean depthClear = true;
	Image2D image;
	int modeX = 32, modeY = 32;
	final int[] crop = new int[4];
	int color;

	public void setDepthClearEnable(boolean enable) {
		depthClear = enable;
	}

	public void setImage(Image2D image) {
		this.image = image;
	}

	public void setImageMode(int modeX, int modeY) {
		this.modeX = modeX;
		this.modeY = modeY;
	}

	/**
	 * There is no negative-size check here; M3G throws.
	 */
	public void setCrop(int x, int y, int width, int height) {
		crop[0] = x;
		crop[1] = y;
		crop[2] = width;
		crop[3] = height;
	}

	public void setColor(int argb) {
		color = argb;
	}
}
