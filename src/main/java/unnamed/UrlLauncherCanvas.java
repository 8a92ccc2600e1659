/*
 * Full-screen canvas that paints nothing and, from its run loop, makes one platformRequest for the
 * URL and then ends the loop. If the request returns normally, the MIDlet is destroyed; if it
 * throws, the app is restarted with startApp and nextScreen is shown on GameMain.midlet's display.
 * Each pass repaints, waits for the repaint and sleeps 10 through GameMain.sleep; run only
 * executes once some thread is started on it.
 */
package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class UrlLauncherCanvas extends Canvas implements Runnable {
    private boolean launched;
    private boolean launchFailed;
    private Flatout3D midlet;
    private int ticks;
    private String url;
    public Thread thread;
    private GameCanvas nextScreen;
    
    public UrlLauncherCanvas(Flatout3D midlet, String url, GameCanvas nextScreen) {
        super.setFullScreenMode(true);
        this.url = url;
        this.midlet = midlet;
        launched = false;
        thread = null;
        ticks = 0;
        launchFailed = false;
        this.nextScreen = nextScreen;
    }

    public final void paint(Graphics g) { }
    public final void run() {
        boolean alive = true;
        while (alive) {
            ticks++;
            // ticks passes 2 on the third pass, and launched limits the request to that one pass.
            if (ticks > 2 && !launched) {
                launchFailed = true;
                try {
                    midlet.platformRequest(url);
                } catch (Exception e) {
                    launchFailed = false;
                }
                launched = true;
                if (launchFailed)
                    midlet.notifyDestroyed();
                else {
                    midlet.startApp();
                    Display.getDisplay(GameMain.midlet).setCurrent(nextScreen);
                }
                alive = false;
            }
            repaint();
            serviceRepaints();
            GameMain.sleep(10L);
        }
    }
}
