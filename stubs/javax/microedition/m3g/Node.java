// Stand-in for the device's M3G (JSR-184), which no registry serves: it draws nothing.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
	boolean renderingEnabled = true;

	public void setRenderingEnable(boolean enable) {
		renderingEnabled = enable;
	}
}
