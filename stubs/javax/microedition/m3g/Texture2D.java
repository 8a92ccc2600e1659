// Stand-in for the device's M3G (JSR-184), which no registry serves: it draws nothing.
package javax.microedition.m3g;

/**
 * Stores the image and settings; accepts a null image, where M3G throws NullPointerException.
 */
public class Texture2D extends Transformable {
	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_NEAREST = 210;
	public static final int FUNC_REPLACE = 228;
	public static final int WRAP_REPEAT = 241;
	final Image2D image;
	int blending, wrapS, wrapT, levelFilter, imageFilter;

	public Texture2D(Image2D image) {
		this.image = image;
	}

	public void setBlending(int func) {
		blending = func;
	}

	public void setWrapping(int wrapS, int wrapT) {
		this.wrapS = wrapS;
		this.wrapT = wrapT;
	}

	public void setFiltering(int levelFilter, int imageFilter) {
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}
}
