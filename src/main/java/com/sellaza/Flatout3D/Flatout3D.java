package com.sellaza.Flatout3D;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameMain;
import unnamed.UrlLauncherCanvas;

/**
 * Only one instance runs; the static field lets a second startApp call tell a resume apart from
 * the first launch.
 */
public class Flatout3D extends MIDlet {
	private GameCanvas canvas;
	private UrlLauncherCanvas loader;
	public static Flatout3D instance;

	public void startApp() {
		// First launch builds the canvas and shows it; later calls after a pause only restart the
		// canvas.
		if (instance == null) {
			instance = this;
			this.canvas = new GameCanvas();
			GameMain.init(this, this.canvas);
			
			System.gc();
			this.canvas.start();
			
			Display.getDisplay(this).setCurrent(this.canvas);
		} else {
			System.gc();
			this.canvas.start();
		}
	}

	public void pauseApp() {
		if (this.canvas != null) {
			this.canvas.hideNotify();
		}
	}

	public void destroyApp(boolean paramBoolean) {
		pauseApp();
	}

	/** Ends the MIDlet at once, from the menu's quit command or after the catalog request. */
	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}

	/** Called when the game loop ends: opens the catalog where it is enabled, or else ends. */
	public final void exitApp() {
		destroyApp(true);
		startLoading();
	}

	public final void startLoading() {
		if (GameMain.isCatalogEnabled()) {
			Display.getDisplay(this).setCurrent(null);
			this.loader = new UrlLauncherCanvas(this, null, this.canvas);
			UrlLauncherCanvas launcher = this.loader;
			// The loader thread starts only once, even if this method runs again.
			if (launcher.thread == null) {
				launcher.thread = new Thread(launcher);
				launcher.thread.setPriority(1);
				launcher.thread.start();
			}
			Display.getDisplay(this).setCurrent(this.loader);
			GameMain.pendingText = null;
		} else {
			// Without the catalog, the MIDlet ends here.
			notifyDestroyed();
		}
	}
}
