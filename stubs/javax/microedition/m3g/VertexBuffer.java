// Stand-in for the device's M3G (JSR-184), which no registry serves: it draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
	private VertexArray positions, texCoords;

	/**
	 * Scale and bias are dropped here, unlike M3G.
	 */
	public void setPositions(VertexArray positions, float scale, float[] bias) {
		this.positions = positions;
	}

	public void setTexCoords(int unit, VertexArray texCoords, float scale, float[] bias) {
		this.texCoords = texCoords;
	}

	public VertexArray getPositions(float[] scaleBias) {
		return positions;
	}

	public VertexArray getTexCoords(int unit, float[] scaleBias) {
		return texCoords;
	}
}
