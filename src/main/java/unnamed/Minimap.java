/*
 * Draws a 57×58 translucent panel at the origin of the given Graphics, then a small blue marker at
 * centerX, centerY. draw also records the graphics clip into fields. drawLineClipped uses the
 * graphics field, not the draw argument.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Minimap {
	Graphics graphics;
	Point2 origin;
	int[] matrix;
	int[] background;
	int centerX;
	int centerY;
	int clipX;
	int clipY;
	int clipWidth;
	int clipHeight;
	int scale;
	int top;

	public Minimap() {
		scale = 0;
		top = 0;
		origin = new Point2();
		matrix = new int[4];
		// Panel top is placed relative to GameMain.lastVisibleIndex; draw derives centerY as (top
		// + 58) >> 1.
		top = GameMain.lastVisibleIndex - 79 + 15;
		background = new int[57 * 58];
		for (int i = 0; i < background.length; ++i) {
			// Every pixel holds the same ARGB value. drawRGB is called with processAlpha true, so
			// the alpha byte is applied.
			background[i] = 1342177279;
		}
		scale = 1500;
	}

	public final void draw(final Graphics graphics, final int h, final int dT) {
		centerY = top + 58 >> 1;
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
		graphics.drawRGB(background, 0, 57, 0, 0, 57, 58, true);
		graphics.setColor(0, 0, 255);
		// The marker rows are 1, 3, 3, 5 and 5 pixels wide, centered on centerX.
		graphics.drawLine(centerX, centerY - 1, centerX, centerY - 1);
		graphics.drawLine(centerX - 1, centerY, centerX + 1, centerY);
		graphics.drawLine(centerX - 1, centerY + 1, centerX + 1, centerY + 1);
		graphics.drawLine(centerX - 2, centerY + 2, centerX + 2, centerY + 2);
		graphics.drawLine(centerX - 2, centerY + 3, centerX + 2, centerY + 3);
	}

	void drawLineClipped(final int x1, final int y1, final int x2, final int y2) {
		// Lines with any endpoint outside -200..500 are dropped entirely, not clipped. This uses
		// the graphics field, not the draw argument.
		if (x1 > -200 && x1 < 500 && x2 > -200 && x2 < 500 && y1 > -200 && y1 < 500
				&& y2 > -200 && y2 < 500) {
			graphics.drawLine(x1, y1, x2, y2);
		}
	}

}
