/*
 * Loads an M3G file and keeps the vertex buffer and first submesh index buffer of the first loaded
 * object, which must be a Mesh, paired with a new default Appearance rather than the loaded one.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.VertexBuffer;

public final class MeshTemplate
{
	
	public Appearance appearance;
	public IndexBuffer indexBuffer;
	public VertexBuffer vertexBuffer;
	public boolean ready;

	public MeshTemplate(String filename) throws IOException
	{
		Object3D[] scene;
		Mesh mesh = (Mesh)(scene = Loader.load(filename + ".m3g"))[0];
		vertexBuffer = mesh.getVertexBuffer();
		indexBuffer = mesh.getIndexBuffer(0);
		appearance = new Appearance();
	}
	
}
