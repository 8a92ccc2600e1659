// Stand-in for the device's M3G (JSR-184), which no registry serves: it draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {
	public static final int RGB = 99;
	public static final int RGBA = 100;
	final int format;
	final Object image;

	/**
	 * The format is unchecked here, unlike M3G.
	 */
	public Image2D(int format, Object image) {
		if (image == null) {
			throw new NullPointerException();
		}
		this.format = format;
		this.image = image;
	}
}
