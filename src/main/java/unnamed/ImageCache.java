/*
 * Loads a packed table of numeric arrays from /data.bin into per-type stores, and loads and caches
 * models, textures and images by id on first request. loadData must run first: it fills the array
 * tables and sizes the three object caches from GamePaths, and every getter indexes them. Each
 * global array id maps through entryTypes and entryIndices to a slot in intArrays, shortArrays or
 * byteArrays. entryWidths and entryHeights give each entry's shape for the row-major lookups in
 * getValue and getShort. Each object cache fills one slot per id and keeps it until it is replaced
 * or released.
 */
package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Asset cache
 */
public final class ImageCache
{
  /**
   * Per-type stores, each filled in file order; a global id reaches them only through entryTypes
   * and entryIndices.
   */
  static int[][] intArrays;
  static short[][] shortArrays;
  static byte[][] byteArrays;
  /**
   * Next free slot in each per-type store while loading; each ends equal to its count from the
   * header.
   */
  private static int intArrayCount;
  private static int shortArrayCount;
  private static int byteArrayCount;
  /**
   * Global id of the entry that readEntry writes next; loadData resets it to 0.
   */
  private static int entryIndex;
  /**
   * Element kind per global id: 0 int, 1 short, 2 byte, the codes the getters check.
   */
  static byte[] entryTypes;
  /**
   * Slot of each global id within the store that its type selects.
   */
  static short[] entryIndices;
  public static short[] entryWidths;
  public static short[] entryHeights;
  static MeshTemplate[] models;
  static TexturedAppearance[] textures;
  static Image[] images;
  
  public static void loadData() {
    InputStream resourceAsStream = Flatout3D.instance.getClass().getResourceAsStream("/data.bin");
    DataInputStream in = new DataInputStream(resourceAsStream);
    try {
      int i = 0;
      // The header gives the int, short and byte array counts; their sum is the entry count, and
      // each store is sized to its own count.
      short intNum = in.readShort();
      short shorNum = in.readShort();
      short byteNum = in.readShort();
      int num = intNum + shorNum + byteNum;
      entryTypes = new byte[num];
      entryIndices = new short[num];
      entryWidths = new short[num];
      entryHeights = new short[num];
      intArrays = new int[intNum][];
      shortArrays = new short[shorNum][];
      byteArrays = new byte[byteNum][];
      entryIndex = 0;
      intArrayCount = shortArrayCount = byteArrayCount = 0;
      for (; i < num; i++) {
        // The first byte reaches readEntry as the dimension count, and the last byte as the
        // element-kind code.
        int type = in.readByte();
        int offset = in.readInt();
        int path_size = in.readByte();
        readEntry(in, type, in.readByte());
      }
    }
    catch (Exception ex) {
      // A read failure leaves the remaining entries unfilled, but the caches below are still
      // allocated.
      System.err.println("ERROR> error readin the arrays data file" + ex.getMessage());
    }
    finally {
      try {
        in.close();
      } catch (Exception ex) {}
    }
    // Sized from GamePaths, so an id is in range for a cache exactly when GamePaths lists a path
    // for it.
    models = new MeshTemplate[GamePaths.modelPaths.length];
    textures = new TexturedAppearance[GamePaths.masterPaths.length];
    images = new Image[GamePaths.imagePaths.length];
  }

	private static void readEntry(DataInputStream in, int dims, byte type) {
		try {
			int i = 0;
			// A value of 2 reads a height before the width; any other value gives a one-row array
			// of height 1. For example, dims 2 with height 3 and width 4 reads 12 elements.
			int height = (dims == 2 ? in.readShort() : 1);
			int width = in.readShort();
			entryWidths[entryIndex] = (short) width;
			entryHeights[entryIndex] = (short) height;
			// Code 98 stores bytes, 104 shorts and 105 ints; any other code records the shape but
			// stores no data.
			switch (type) {
			case 98:
				entryTypes[entryIndex] = 2;
				entryIndices[entryIndex] = (short) byteArrayCount;
				byteArrays[byteArrayCount] = new byte[width * height];
				for (i = 0; i < (width * height); i++) {
					byteArrays[byteArrayCount][i] = in.readByte();
				}
				byteArrayCount++;
				break;
			case 104:
				entryTypes[entryIndex] = 1;
				entryIndices[entryIndex] = (short) shortArrayCount;
				shortArrays[shortArrayCount] = new short[width * height];
				for (i = 0; i < (width * height); i++) {
					shortArrays[shortArrayCount][i] = in.readShort();
				}
				shortArrayCount++;
				break;
			case 105:
				entryTypes[entryIndex] = 0;
				entryIndices[entryIndex] = (short) intArrayCount;
				intArrays[intArrayCount] = new int[width * height];
				for (i = 0; i < (width * height); i++) {
					intArrays[intArrayCount][i] = in.readInt();
				}
				intArrayCount++;
			}
			// Advanced after every entry, so global ids follow the record order of the file.
			entryIndex++;
		} catch (Exception ex) {
			System.err
					.println("ERROR> error readin the arrays data file" + ex.getMessage());
		}
	}
  
  /**
   * Throws IllegalArgumentException unless the id was stored as ints; the stored array itself is
   * returned.
   */
  public static int[] getIntArray(int arrayID) {
    if (entryTypes[arrayID] != 0) {
      throw new IllegalArgumentException("ERROR> trying to access an int array which isn't an int array");
    }
    int index = entryIndices[arrayID];
    return intArrays[index];
  }
  
  public static short[] getShortArray(int arrayID) {
    if (entryTypes[arrayID] != 1) {
      throw new IllegalArgumentException("ERROR> trying to access an short array which isn't an short array");
    }
    int index = entryIndices[arrayID];
    return shortArrays[index];
  }
  
  public static short getShort(int arrayID, int x, int y) {
    short[] array = getShortArray(arrayID);
    if ((entryHeights[arrayID] == 1) && (x > 0)) {
      throw new IllegalArgumentException("ERROR> you are trying to access a single dimension array as multi dimension array");
    }
    // Row-major: x selects the row and y the column, so with width 4, x=2 and y=1 reads element 9.
    // A one-row array rejects any x above 0, but y is not range-checked.
    return array[x * entryWidths[arrayID] + y];
  }
  
  /**
   * Widens an element of any stored kind to int with the same row-major index as getShort; byte
   * values keep their sign.
   */
  public static int getValue(int arrayID, int x, int y) {
    if (entryTypes[arrayID] == 0) {
      int[] array = getIntArray(arrayID);
      if ((entryHeights[arrayID] == 1) && (x > 0)) {
        throw new IllegalArgumentException("ERROR> you are trying to access a single dimension array as multi dimension array");
      }
      return array[x * entryWidths[arrayID] + y];
    }
    if (entryTypes[arrayID] == 1) {
      return getShort(arrayID, x, y);
    }
    if (entryTypes[arrayID] == 2) {
      if (entryTypes[arrayID] != 2) {
        throw new IllegalArgumentException("ERROR> trying to access an byte array which isn't an byte array");
      }
      byte[] array = byteArrays[entryIndices[arrayID]];
      if ((entryHeights[arrayID] == 1) && (x > 0)) {
        throw new IllegalArgumentException("ERROR> you are trying to access a single dimension array as multi dimension array");
      }
      return array[x * entryWidths[arrayID] + y];
    }
    throw new IllegalArgumentException("ERROR> illegal array type");
  }
  
  /**
   * A failed load is printed and leaves the slot null, so null is returned and the load is tried
   * again on the next call.
   */
  public static MeshTemplate getModel(int id) {
    if ((id >= 0) && (id < GamePaths.modelPaths.length)) {
      if (models[id] == null) {
            try {
			        models[id] = new MeshTemplate(GamePaths.modelPaths[id]);
            } catch (Exception e) {
              e.printStackTrace();
            }
      }
      return models[id];
    }
    System.out.println("ERROR> Invalid modelID");
    return null;
  }  

  public static TexturedAppearance getTexture(int id) {
    if ((id >= 0) && (id < GamePaths.masterPaths.length) && 
      (GamePaths.masterPaths[id].length() > 0)) {
      if (textures[id] == null) {
        try {
          // Reads element id of row 0 in array 4; a value of 1 selects the mode passed to
          // TexturedAppearance.
          boolean mode = getValue(4, 0, id) == 1;
          textures[id] = new TexturedAppearance(GamePaths.masterPaths[id], mode);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      return textures[id];
    }
    System.out.println("ERROR> Invalid textureID");
    return null;
  }

	public static Image getImage(int id) {
		if ((id >= 0) && (id < GamePaths.imagePaths.length)) {
			if (images[id] == null) {
				try {
					images[id] = Image.createImage(GamePaths.imagePaths[id]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return images[id];
		}
		System.out.println("ERROR> Invalid imageID");
		return null;
	}
  
  /**
   * Dropping the reference and requesting a collection lets the image memory be reclaimed; the
   * next getImage call reloads it.
   */
  public static void releaseImage(int id) {
    if ((id < 0) || (id >= GamePaths.imagePaths.length)) {
      System.out.println("ERROR> Invalid imageID");
    }
    if (images[id] != null) {
      images[id] = null;
      System.gc();
    }
  }
  
	/**
	 * Loads the image at src's path into dst's slot, so later getImage(dst) returns that picture;
	 * a failed load is ignored and leaves dst unchanged.
	 */
	public static void replaceImage(int src, int dst) {
		if (GamePaths.imagePaths[src] != null) {
			try {
				images[dst] = Image.createImage(GamePaths.imagePaths[src]);
			} catch (Exception e) {
			}
		}
	}
  
}
