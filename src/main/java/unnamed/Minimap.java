package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Minimap {
	Graphics canvas;
	Point2 trail;
	int[] corners;
	int[] mapPixels;
	int dotX;
	int dotY;
	int clipX;
	int clipY;
	int clipWidth;
	int clipHeight;
	int range;
	int top;

	public Minimap() {
		range = 0;
		top = 0;
		trail = new Point2();
		corners = new int[4];
		top = GameCanvas.hudBaseY - 79 + 15;
		mapPixels = new int[57 * 58];
		for (int i = 0; i < mapPixels.length; ++i) {
			// This fills the map with semi-transparent white (alpha 0x4F).
			mapPixels[i] = 1342177279;
		}
		range = 1500;
	}

	public final void draw(final Graphics canvas, final int h, final int dT) {
		// Because of operator precedence, this computes (top+58)/2, not top plus half the height.
		dotY = top + 58 >> 1;
		clipX = canvas.getClipX();
		clipY = canvas.getClipY();
		clipWidth = canvas.getClipWidth();
		clipHeight = canvas.getClipHeight();
		canvas.drawRGB(mapPixels, 0, 57, 0, 0, 57, 58, true);
		canvas.setColor(0, 0, 255);
		canvas.drawLine(dotX, dotY - 1, dotX, dotY - 1);
		canvas.drawLine(dotX - 1, dotY, dotX + 1, dotY);
		canvas.drawLine(dotX - 1, dotY + 1, dotX + 1, dotY + 1);
		canvas.drawLine(dotX - 2, dotY + 2, dotX + 2, dotY + 2);
		canvas.drawLine(dotX - 2, dotY + 3, dotX + 2, dotY + 3);
	}

	void drawLineClipped(final int x1, final int y1, final int x2, final int y2) {
		// Lines with any endpoint outside -200..500 are dropped entirely, not clipped. This uses
		// the canvas field, not the draw argument.
		if (x1 > -200 && x1 < 500 && x2 > -200 && x2 < 500 && y1 > -200 && y1 < 500
				&& y2 > -200 && y2 < 500) {
			canvas.drawLine(x1, y1, x2, y2);
		}
	}

}
