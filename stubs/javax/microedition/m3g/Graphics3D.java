// Stand-in for the device's M3G (JSR-184), which no registry serves: it draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
	private static Graphics3D instance;

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
	}

	public void render(World world) {
	}

	public void releaseTarget() {
	}
}
