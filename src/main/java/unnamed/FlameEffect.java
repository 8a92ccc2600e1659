package unnamed;

public final class FlameEffect {
	int[] pixels;
	private int[] palette;
	private short[][] heightField;
	private int halfWidth;
	private int halfHeight;
	private boolean dirty;

	/**
	 * Pixel rows use a stride of 2*halfWidth, so the image lines up with width only when width is
	 * even. Width 7 gives rows of 6.
	 */
	public FlameEffect(final int width, final int height) {
		dirty = false;
		// The palette runs from dark reds at index 0 to pale yellow at 255, in 0xRRGGBB form
		// before alpha is added.
		palette = new int[256];
		halfWidth = width / 2;
		halfHeight = height / 2;
		for (int c = 0; c < 128; ++c) {
			// For example, c 100 gives red 200, green 100 and blue 2.
			palette[c] = packColor(c << 1, c, 2);
		}
		for (int c = 0; c < 64; ++c) {
			palette[c + 128] = packColor(254, c + 167, c + 2);
		}
		for (int c = 0; c < 66; ++c) {
			palette[c + 190] = packColor(254, Math.min(c + 210, 255), c + 65);
		}
		palette[255] = packColor(255, 255, 132);
		// The extra row at halfHeight holds the random seeds and is never rendered.
		heightField = new short[halfWidth + 1][halfHeight + 1];
		pixels = new int[width * height];
		for (int y = 0; y < halfHeight + 1; ++y) {
			for (int j = 0; j < halfWidth + 1; ++j) {
				heightField[j][y] = 0;
			}
		}
		dirty = true;
		generate();
	}

	private static int packColor(final int red, final int green, final int blue) {
		return red << 16 | green << 8 | blue;
	}
	
	public final void generate() {
		if (!dirty) {
			return;
		}
		dirty = false;
		// Seed the bottom row with random heights
		for (int x = 0; x < halfWidth + 1; ++x) {
			// Bottom heights stay within 5..254, so all later values remain valid palette indices.
			heightField[x][halfHeight] = (short) GameMain.randomRange(5, 255);
		}
		// Propagate heights upward with random horizontal slip
		for (int y = halfHeight; y > 1; --y) {
			for (int x = 0; x < halfWidth + 1; ++x) {
				int min;
				// Each row up is 2 lower, floored at 0. Because writes land at a random x±1, some
				// cells keep the value from an earlier pass.
				if ((min = (int) (heightField[x][y] - 2)) < 1) {
					min = 0;
				}
				int dx = GameMain.randomRange(0, 3) - 1;
				if (dx + x > halfWidth || dx + x < 0) {
					dx = 0;
				}
				heightField[x + dx][y - 1] = (short) min;
			}
		}
		// Smooth heightfield (4-neighbourhood average), edges excluded
		for (int y = 1; y < halfHeight; ++y) {
			for (int x = 1; x < halfWidth; ++x) {
				// Smoothing runs in place, so the left and upper neighbours already hold smoothed
				// values.
				final int avg = heightField[x - 1][y] + heightField[x + 1][y]
						+ heightField[x][y + 1] + heightField[x][y - 1];
				heightField[x][y] = (short) (avg / 4);
			}
		}
		// Render: each cell becomes a 2x2 block of palette colours
		int brow = 0; // offset of the first pixel row written for a cell row
		int mrow = 0; // offset of the second, repeated pixel row
		for (int y = 0; y < halfHeight; ++y) {
			int col = 0;
			for (int x = 0; x < halfWidth; ++x) {
				pixels[col + brow] = palette[heightField[x][y]];
				++col;
				pixels[col + brow] = palette[heightField[x][y]];
				++col;
			}
			// Repeat the same row once more to double the height
			mrow = brow + (halfWidth << 1);
			col = 0;
			for (int x = 0; x < halfWidth; ++x) {
				pixels[col + mrow] = palette[heightField[x][y]];
				++col;
				pixels[col + mrow] = palette[heightField[x][y]];
				++col;
			}
			brow = mrow + (halfWidth << 1);
		}
		// Set full alpha on every pixel
		for (int p = 0; p < pixels.length; ++p) {
			pixels[p] |= 255 << 24;
		}
		// dirty is set again at the end, so every call to generate produces a new pattern.
		dirty = true;
	}
}
