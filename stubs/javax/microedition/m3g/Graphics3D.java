// Stand-in for the device's M3G (JSR-184), which no registry serves: it clears the bound screen to
// the world's background colour, as a render does first, and draws nothing else.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	private static Graphics3D instance;
	private Graphics target;

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
		this.target = (Graphics) target;
	}

	/**
	 * With no bound target this does nothing; M3G throws IllegalStateException.
	 */
	public void render(World world) {
		if (target != null && world.background != null) {
			target.setColor(world.background.color);
			target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
		}
	}

	public void releaseTarget() {
		target = null;
	}
}
