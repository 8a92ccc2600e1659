// Stand-in for the device's M3G (JSR-184), which no registry serves: it draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
	final short[] values;
	final int components;

	/**
	 * Allows zero vertices; M3G needs at least one.
	 */
	public VertexArray(int numVertices, int numComponents, int componentSize) {
		components = numComponents;
		values = new short[numVertices * numComponents];
	}

	public void set(int firstVertex, int numVertices, short[] values) {
		System.arraycopy(values, 0, this.values, firstVertex * components, numVertices * components);
	}
}
