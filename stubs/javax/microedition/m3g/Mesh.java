// Stand-in for the device's M3G (JSR-184), which no registry serves: it draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {
	private final VertexBuffer vertices;
	private final IndexBuffer indices;
	private final Appearance appearance;

	public Mesh(VertexBuffer vertices, IndexBuffer indices, Appearance appearance) {
		this.vertices = vertices;
		this.indices = indices;
		this.appearance = appearance;
	}

	public VertexBuffer getVertexBuffer() {
		return vertices;
	}

	/**
	 * The index is ignored; M3G throws past the submesh count.
	 */
	public IndexBuffer getIndexBuffer(int index) {
		return indices;
	}

	public Appearance getAppearance(int index) {
		return appearance;
	}
}
