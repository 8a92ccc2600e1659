/*
 * Checks that the canvas is 240×320, then paints a fresh GameCanvas onto an image whose menu
 * session is set but has not opened a page yet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LaunchTest {
	@Test
	public void canvasFillsTheScreenAndPaintsNothingBeforeTheMenu() throws Exception {
		GameCanvas canvas = Phone.start(null);
		assertEquals(240, canvas.getWidth());
		assertEquals(320, canvas.getHeight());
		Phone.waitForPage(13, 5000);

		// The image is filled with a marker colour first, so any pixel the canvas draws would show
		// up as a change. Masking with 0xffffff ignores alpha.
		Image image = Image.createImage(176, 220);
		Graphics graphics = image.getGraphics();
		graphics.setColor(0x123456);
		graphics.fillRect(0, 0, 176, 220);
		// A canvas whose menu session exists but has not opened its first page yet.
		GameCanvas fresh = new GameCanvas();
		java.lang.reflect.Field session = GameCanvas.class.getDeclaredField("gameSession");
		session.setAccessible(true);
		session.set(fresh, new MainMenuScreen());
		fresh.paint(graphics);
		int[] pixels = new int[176 * 220];
		image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
		for (int i = 0; i < pixels.length; i++) {
			assertEquals(0x123456, pixels[i] & 0xffffff);
		}
	}
}
