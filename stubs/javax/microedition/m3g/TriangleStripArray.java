// Stand-in for the device's M3G (JSR-184), which no registry serves: it draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
	final int[] indices, stripLengths;

	/**
	 * Accepts empty strips; M3G throws.
	 */
	public TriangleStripArray(int[] indices, int[] stripLengths) {
		this.indices = indices;
		this.stripLengths = stripLengths;
	}
}
