/*
 * Builds an overlay view from the screen size: a camera and position, a light offset and shared
 * size tables derived from the height, with bounds read once from array 1 of ImageCache.
 */
package unnamed;

public final class Overlay { 
  /**
   * These arrays are static and shared by every Overlay, so each constructor call rewrites them
   * from its own height.
   */
  private static final int[] lightOffsets = {-4096, 0, 0};

  private static boolean initialized = false;

  private ViewCamera surface;

  private Vec3 cameraPosition;

  private Vec3 cameraTarget;

  private static final int[] defaultValues = {0, 0, 0, 0, 0, 0, 0, 64};

  private static final int[][] sizeTable = {{0, 0, 0, 0, 0, 0, 0, 64}, {0, 0, 0, 0, 0, 0, 0, 64}, {0, 0, 0, 0, 0, 0, 0, 64}};

  /**
   * Read the dimensions
   */
  private static void loadBounds(int[] bounds, int id) {
    // Row id of array 1 holds x, y, width and height; slots 5 and 6 become inclusive right and
    // bottom edges, so x 10 with width 20 gives 29.
    bounds[3] = ImageCache.getValue(1, id, 0);
    bounds[4] = ImageCache.getValue(1, id, 1);
    bounds[5] = bounds[3] + (ImageCache.getValue(1, id, 2) - 1);
    bounds[6] = bounds[4] + (ImageCache.getValue(1, id, 3) - 1);
  }

  public Overlay(int width, int height) {
    if (!initialized) {
      loadBounds(defaultValues, 0);
      loadBounds(sizeTable[0], 1);
      loadBounds(sizeTable[1], 1);
      loadBounds(sizeTable[2], 2);
      initialized = true;
    }
		// For height 240: light y offset -120, default size 168, and table sizes 33, 112 and 56.
		lightOffsets[1] = -(height >> 1);
		defaultValues[0] = defaultValues[1] = height * 7 / 10;
    sizeTable[0][0] = (sizeTable[0][1] = defaultValues[0] / 5);
    sizeTable[1][0] = (sizeTable[1][1] = (defaultValues[0] << 1) / 3);
    sizeTable[2][0] = (sizeTable[2][1] = defaultValues[0] / 3);
		surface = new ViewCamera(width, height, 1, true);
    cameraPosition = new Vec3(-width, height >> 1, 0);
    cameraTarget = new Vec3();
    BoundingBox box = new BoundingBox();
  }
  
}
