// Stand-in for the device's M3G (JSR-184), which no registry serves: it draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
	final Transform transform = new Transform();

	public void setTransform(Transform t) {
		if (t == null) {
			transform.setIdentity();
		} else {
			transform.set(t);
		}
	}
}
