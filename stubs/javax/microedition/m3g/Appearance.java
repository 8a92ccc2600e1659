// Stand-in for the device's M3G (JSR-184), which no registry serves: it draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
	private CompositingMode compositingMode;
	private PolygonMode polygonMode;
	private Texture2D texture;
	int layer;

	public void setCompositingMode(CompositingMode mode) {
		compositingMode = mode;
	}

	public CompositingMode getCompositingMode() {
		return compositingMode;
	}

	public void setPolygonMode(PolygonMode mode) {
		polygonMode = mode;
	}

	public PolygonMode getPolygonMode() {
		return polygonMode;
	}

	/**
	 * This stub keeps one texture for every unit and ignores the unit, while M3G keeps one texture
	 * per unit and throws for an invalid unit.
	 */
	public void setTexture(int unit, Texture2D texture) {
		this.texture = texture;
	}

	public Texture2D getTexture(int unit) {
		return texture;
	}

	/**
	 * This stub stores any layer, while M3G throws IndexOutOfBoundsException outside -63 to 63.
	 */
	public void setLayer(int layer) {
		this.layer = layer;
	}
}
