package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Test helper: a screen that keeps what a race frame draws on it, to be read back. */
final class Recorder extends Graphics {
	/** Lines and filled rectangles, each as {kind 'l' or 'r', colour, x, y, x2 or width, y2 or height}. */
	final List shapes = new ArrayList();
	/** Pictures, each as {image, x, y, frame}; frame is the slice of a strip, 0 for a whole image. */
	final List pictures = new ArrayList();
	/**
	 * The clip starts at zero size; race sets a full screen before painting, menu does not.
	 */
	private int color, clipX, clipY, clipWidth, clipHeight;

	/** Records what the race's HUD and minimap draw now; call it from {@link Phone#afterFrame}. */
	static Recorder race() {
		Recorder screen = new Recorder();
		// The M3G stub's render fills this clip with the background colour, so the clip has to
		// cover the whole screen.
		screen.setClip(0, 0, 240, 320);
		// The graphics are swapped only for the paint and put back after it, so code drawing
		// through GameMain lands here and later frames do not.
		Graphics shown = GameMain.getGraphics();
		GameMain.setGraphics(screen);
		((Race) Level.gameState).paint(screen);
		GameMain.setGraphics(shown);
		return screen;
	}

	/** Records what the menu's page draws now; call it from {@link Phone#afterFrame}. */
	static Recorder menu() throws Exception {
		Recorder screen = new Recorder();
		Graphics shown = GameMain.getGraphics();
		GameMain.setGraphics(screen);
		Phone.menu().paintScreen(screen);
		GameMain.setGraphics(shown);
		return screen;
	}

	/** Whether the menu's next frame draws the picture, such as the select key's icon 5. */
	static boolean menuShows(final int image) throws Exception {
		// A one-slot array lets the anonymous frame hand back its result; it stays false if the
		// check never ran.
		final boolean[] shown = new boolean[1];
		Phone.afterFrame(new Phone.Frame() {
			void check() throws Exception {
				shown[0] = menu().hasPicture(image);
			}
		});
		return shown[0];
	}

	/**
	 * How many rows of letters are drawn below y, or -1 when a row's letters go back left, as where
	 * one text is drawn over another. Each letter is seen where the font clips to its 13x18 cell.
	 */
	int textRows(int below) {
		// Maps each row's y to the x of the last letter seen on that row.
		Map ends = new HashMap();
		for (int i = 0; i < shapes.size(); i++) {
			int[] s = (int[]) shapes.get(i);
			// Only clip rectangles the size of one letter cell count; clipRect here records the
			// rectangle rather than narrowing the clip.
			if (s[0] == 'c' && s[4] == 13 && s[5] == 18 && s[3] >= below) {
				Integer end = (Integer) ends.put(new Integer(s[3]), new Integer(s[2]));
				// A letter not to the right of the one before it on the same row, such as x 10
				// after 23, means overlapping text.
				if (end != null && s[2] <= end.intValue()) {
					return -1;
				}
			}
		}
		return ends.size();
	}

	/** The minimap's centre, where the car is, on a 240x320 screen. */
	static final int MAP_X = 33, MAP_Y = 270;

	/** Where a point of the world shows on the minimap, heading up around the car. */
	static int[] onMap(CarPhysics car, Point2 point) {
		Vec3 forward = car.getForwardAxis();
		// These are longs so that the products with the axis cannot overflow int; the point's y is
		// the world's z.
		long dx = point.x - car.getRestPosition().x, dz = point.y - car.getRestPosition().z;
		// Divisions truncate toward zero; with forward (0, 0, 4096), dx 0 and dz 150000 the point
		// shows at (33, 270 - 100 = 170).
		return new int[] { MAP_X + (int) ((dz * forward.x - dx * forward.z) / 4096 / 1500),
				MAP_Y - (int) ((dx * forward.x + dz * forward.z) / 4096 / 1500) };
	}

	static String pad(long value, int digits) {
		// Two zeros cover values under 10: 7 gives "007", which is cut to "07"; 123 with 2 digits
		// keeps only "23".
		String text = "00" + value;
		return text.substring(text.length() - digits);
	}

	/** The HUD clock's digits for a time: minutes, seconds and hundredths. */
	static String clock(long millis) {
		// For example, 83456 ms gives 01, 23 and 45, which is "012345".
		return pad(millis / 60000, 2) + pad(millis / 1000 % 60, 2) + pad(millis % 1000 / 10, 2);
	}

	/** The HUD digits drawn on row y between fromX and toX, left to right. */
	String digits(int y, int fromX, int toX) {
		StringBuffer digits = new StringBuffer();
		for (int i = 0; i < pictures.size(); i++) {
			Object[] picture = (Object[]) pictures.get(i);
			int x = ((Integer) picture[1]).intValue();
			// Image 27 is matched by identity; the strip frame drawn is appended in drawing order,
			// not sorted by x.
			if (picture[0] == ImageCache.getImage(27) && ((Integer) picture[2]).intValue() == y && x >= fromX && x < toX) {
				digits.append(picture[3]);
			}
		}
		return digits.toString();
	}

	boolean hasPicture(int image) {
		for (int i = 0; i < pictures.size(); i++) {
			// Compared by reference with the cached image.
			if (((Object[]) pictures.get(i))[0] == ImageCache.getImage(image)) {
				return true;
			}
		}
		return false;
	}

	/** How many filled rectangles of the colour were drawn, as the minimap's car markers. */
	int marks(int rgb) {
		int marks = 0;
		for (int i = 0; i < shapes.size(); i++) {
			int[] shape = (int[]) shapes.get(i);
			marks += shape[0] == 'r' && shape[1] == rgb ? 1 : 0;
		}
		return marks;
	}

	/** Whether a white line ends within two pixels of the point, and whether one is centred on it. */
	boolean whiteLine(int x, int y, boolean centred) {
		for (int i = 0; i < shapes.size(); i++) {
			int[] s = (int[]) shapes.get(i);
			// The centred test compares doubled sums, so the midpoint must lie within one pixel
			// without halving.
			if (s[0] == 'l' && s[1] == 0xffffff && (centred ? near(s[2] + s[4], s[3] + s[5], 2 * x, 2 * y, 2)
					: near(s[2], s[3], x, y, 2) || near(s[4], s[5], x, y, 2))) {
				return true;
			}
		}
		return false;
	}

	private static boolean near(int x, int y, int toX, int toY, int within) {
		return Math.abs(x - toX) <= within && Math.abs(y - toY) <= within;
	}

	public void setColor(int rgb) {
		// Alpha is dropped so colours compare as 0xRRGGBB in marks and whiteLine.
		color = rgb & 0xffffff;
	}

	public void setColor(int red, int green, int blue) {
		setColor(red << 16 | green << 8 | blue);
	}

	public int getColor() {
		return color;
	}

	public void setClip(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	public void clipRect(int x, int y, int width, int height) {
		shapes.add(new int[] { 'c', color, x, y, width, height });
	}

	public int getClipX() {
		return clipX;
	}

	public int getClipY() {
		return clipY;
	}

	public int getClipWidth() {
		return clipWidth;
	}

	public int getClipHeight() {
		return clipHeight;
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		shapes.add(new int[] { 'l', color, x1, y1, x2, y2 });
	}

	public void fillRect(int x, int y, int width, int height) {
		shapes.add(new int[] { 'r', color, x, y, width, height });
	}

	/**
	 * Arcs and RGB blocks are not recorded.
	 */
	public void fillArc(int x, int y, int width, int height, int start, int arc) {
	}

	public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int width, int height, boolean alpha) {
	}

	public void drawImage(Image image, int x, int y, int anchor) {
		pictures.add(new Object[] { image, new Integer(x), new Integer(y), new Integer(0) });
	}

	public void drawRegion(Image image, int fromX, int fromY, int width, int height, int transform, int x, int y,
			int anchor) {
		// Frames are stacked vertically at equal heights: fromY 36 with height 18 is frame 2.
		pictures.add(new Object[] { image, new Integer(x), new Integer(y), new Integer(fromY / height) });
	}
}
