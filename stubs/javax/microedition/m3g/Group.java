// Stand-in for the device's M3G (JSR-184), which no registry serves: it draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	final Vector children = new Vector();

	public void addChild(Node child) {
		if (!children.contains(child)) {
			children.addElement(child);
		}
	}

	public void removeChild(Node child) {
		children.removeElement(child);
	}
}
