// Stand-in for the device's M3G (JSR-184), which no registry serves: it draws nothing.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {
	/** Opens the named model; the art is missing, so its content is not parsed. */
	public static Object3D[] load(String name) throws IOException {
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no resource " + name);
		}
		in.close();
		VertexBuffer vertices = new VertexBuffer();
		vertices.setPositions(new VertexArray(0, 3, 2), 1.0F, null);
		// Always returns one empty mesh, not the file's objects.
		return new Object3D[] { new Mesh(vertices, new TriangleStripArray(new int[0], new int[0]), new Appearance()) };
	}
}
