/*
 * Static helpers shared by the game: fixed-point maths with 4096 as 1.0, backed by sine and
 * square-root tables read from a resource; record-store persistence for a small options record
 * whose last byte holds the language; localized strings with placeholder filling and cached line
 * wrapping; a two-slot keypad text entry; stack-style pools of vectors and poses; MIDI playback
 * and vibration; and drawing helpers that all paint on one shared Graphics. Much of it relies on
 * call order: loadMathTables before any sine or root, initOptions or loadOptions before option
 * reads, loadLanguage before string use, setGraphics before drawing, initPools before obtaining
 * pooled objects and initInputBuffers before allocInputSlot.
 */
package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every member is static; the one instance made by init only records that initialization has
 * happened.
 */
public final class GameMain {

    /**
     * Used for application properties, platformRequest and the Display that vibrates.
     */
    public static MIDlet midlet;
    private static GameMain instance = null;
    /**
     * Three entries that clearSoundSlots sets to -1.
     */
    public static final int[] soundSlots = new int[3];
    /**
     * Number of option bytes copied from the default array; optionsData holds these plus one
     * trailing byte for the language.
     */
    private static int recordLength = 0;
    private static byte[] optionsData = null;
    private static byte[] sourceData = null;
    public static final Vec3 zeroVector3 = new Vec3(0, 0, 0);
    /**
     * Unit vectors use 4096, the fixed-point one.
     */
    public static final Vec3 unitYVector3 = new Vec3(0, 4096, 0);
    public static final Vec3 unitZVector3 = new Vec3(0, 0, 4096);
    public static final Vec3 negUnitZVector3 = new Vec3(0, 0, -4096);
    public static final Point2 zeroVector2 = new Point2(0, 0);
    public static final Point2 originVector2 = new Point2(0, 0);
    // Fixed-point scale: 4096 represents 1.0
    private static final int FIXED_ONE = 4096;
    private static final Random random = new Random();
    /**
     * These tables stay null until loadMathTables runs, so sineWave, cosWave, sineLookup and the
     * square roots throw NullPointerException if called earlier.
     */
    private static short[] sineTable = null;
    private static short[] sineQuarterTable = null;
    private static int[] sqrtTable = null;
    /**
     * Every drawing method here paints on this context, so it must be set before any of them is
     * called.
     */
    private static Graphics graphics = null;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static Image backBuffer = null;
    private static Graphics backGraphics = null;
    public static int frameCount = 0;
    public static int lineHeight = 0;
    public static int scrollOffset = 0;
    public static boolean scrolling = false;
    public static boolean hasScrollbar = false;
    public static int scrollPosition = 0;
    public static int lastVisibleIndex = 0;
    public static int visibleCount = 0;
    /**
     * -1 means no frame has been timed yet, and throttleFrame then sleeps the full frame time.
     */
    private static long lastFrameTime = -1L;
    public static boolean showFps = false;
    /**
     * Start of the current one-second counting window, -1 until updateFps first runs; fps holds
     * the count from the last finished window.
     */
    private static long fpsWindowStart = -1L;
    private static int framesCounted = 0;
    private static int fps = 0;
    /**
     * Read by drawShadowedText; updateFps sets it again before drawing the counter.
     */
    private static int textColor = 0xFFFF0000;
    private static int backgroundColor = -1;
    /**
     * Indexed by the language byte, in the same order as the codes checked in isLanguageAvailable.
     */
    private static final String[] languageFiles = {"/english.raw", "/french.raw", "/italian.raw", "/german.raw", "/spanish.raw"};
    /**
     * Wrapped lines for each string index, built lazily by getStringArray and emptied when a
     * language is loaded.
     */
    private static String[][] stringCache;
    public static String[] strings;
    /**
     * For string indices 3 to 13, the string reference that the cached wrap was built from, so a
     * replaced string forces a rewrap.
     */
    private static String[] stringKeys;
    /**
     * Shared scratch for the format methods; entries a call does not set keep the previous call's
     * values.
     */
    private static String[] formatArgs = new String[4];
    public static byte language = 0;
    private static String message = "";
    /**
     * Milliseconds the message stays on screen; drawMessage counts it down.
     */
    private static int messageTimer = 0;

    /**
     * Per input slot: [0] in use, [1] cursor, [2] cursor shown, [3] blink timer, [4] last
     * multi-tap key, [5] letter position on that key, [6] multi-tap pending timer, [7] uppercase,
     * [8] length limit, [9] numeric mode, [10] frame colour, [11] cursor colour, [12] first
     * visible character.
     */
    private static final int[][] inputState;
    /**
     * Text for each input slot; null until initInputBuffers runs.
     */
    private static final StringBuffer[] inputText;
    /**
     * Letters for each multi-tap key followed by its digit; updateInput maps its key masks to
     * entries 0 to 7.
     */
    private static final String[] keypadLetters;
    private static final String[] charSets;
    /**
     * Each step fills a tenth of the progress bar.
     */
    private static int progressCounter;
    /**
     * Cached count of available languages; zero means it has not been counted yet.
     */
    private static int languageCount;
    public static String pendingText = null;

    /**
     * Marks all three slots empty with -1.
     */
    public static void clearSoundSlots(int index) {
        for (int i = 0; i < 3; i++) {
            GameMain.soundSlots[i] = -1;
        }
    }

    /**
     * Only the first call stores the MIDlet; later calls leave it as it is.
     */
    public static final void init(MIDlet midlet, Canvas canvas) {
        if (GameMain.instance == null) {
            GameMain.midlet = midlet;
            GameMain.instance = new GameMain();
        }
    }

    /**
     * Writes value big-endian into four bytes and returns the offset just past them; 0x01020304 at
     * offset 0 becomes bytes 01 02 03 04 and the call returns 4.
     */
    public static int writeInt(byte[] data, int offset, int value) {
        int offset2 = offset;
        int offset3 = offset2 + 1;

        data[offset2] = (byte) (value >> 24);
        offset2 = offset3 + 1;

        data[offset3] = (byte) (value >> 16 & 0xFF);
        offset3 = offset2 + 1;

        data[offset2] = (byte) (value >> 8 & 0xFF);
        data[offset3] = (byte) value;

        return offset3 + 1;
    }

    /**
     * Inverse of writeInt; masking each byte with 0xFF stops sign extension, so bytes FF 00 00 01
     * give 0xFF000001 rather than a value smeared by the sign.
     */
    public static int readInt(byte[] data, int offset) {
        int offset2 = offset;
        int offset3 = offset2 + 1;
        int byte1 = data[offset2] & 0xFF;

        offset2 = offset3 + 1;
        int byte2 = data[offset3] & 0xFF;

        offset3 = offset2 + 1;
        int byte3 = data[offset2] & 0xFF;

        int byte4 = data[offset3] & 0xFF;

        return byte1 << 24 | byte2 << 16 | byte3 << 8 | byte4;
    }

    /**
     * Stores only the low 16 bits, high byte first, and returns offset + 2.
     */
    public static final int writeShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8 & 0xFF);
        data[offset + 1] = (byte) value;

        return offset + 2;
    }

    /**
     * The cast to short restores the sign, so bytes FF FE read back as -2.
     */
    public static final short readShort(byte[] data, int offset) {
        int byte1 = data[offset] & 0xFF;
        int byte2 = data[offset + 1] & 0xFF;

        return (short) (byte1 << 8 | byte2);
    }

    /**
     * Null arrays are ignored; the length of the array is unchanged.
     */
    public static final void clearArray(Object[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                array[i] = null;
            }
        }
    }

    /**
     * Returns null when the resource does not exist; the callers here do not check for that.
     */
    public static InputStream openResource(String name) {
        return GameMain.class.getResourceAsStream(name);
    }

    /**
     * Overwrites in place when index is inside the text and appends otherwise, so an index beyond
     * the end still adds the character at the end.
     */
    private static void putChar(StringBuffer buffer, int index, char ch) {
        if (index < buffer.length()) {
            buffer.setCharAt(index, ch);
        } else {
            buffer.append(ch);
        }
    }

    /**
     * Changes only ASCII letters, moving them by 32 code points between cases; any other character
     * is written back unchanged.
     */
    private static void setCaseAt(StringBuffer buffer, int index, boolean uppercase) {
        char ch = buffer.charAt(index);

        if (ch >= 'a' && ch <= 'z' && uppercase) {
            ch = (char) (ch + 65 - 97);
        } else if (ch >= 'A' && ch <= 'Z' && !uppercase) {
            ch = (char) (ch + 97 - 65);
        }

        buffer.setCharAt(index, ch);
    }

    /**
     * An interruption just ends the sleep early.
     */
    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception ex) {
        }
    }

    /**
     * Keeps the defaults array, sizes the options record as five option bytes plus a language byte
     * and fills the five from the defaults; data must hold at least five bytes.
     */
    public static void initOptions(int record, byte[] data) {
        GameMain.sourceData = data;
        GameMain.recordLength = 5;
        GameMain.optionsData = new byte[GameMain.recordLength + 1];
        copyOptionsData();
    }

    /**
     * Restores the five option bytes from the defaults while leaving the language byte as it is.
     */
    public static void copyOptionsData() {
        System.arraycopy(sourceData, 0, optionsData, 0, recordLength);
    }

    /**
     * Stores the current language in the last byte before writing, and returns saveRecord's status
     * code.
     */
    public static int saveOptions() {
        optionsData[recordLength] = language;
        return saveRecord(optionsData, "options");
    }

    /**
     * Replaces the whole options array with the stored bytes. loadLanguage runs before language is
     * assigned, because loadLanguage skips work when asked for the language already current.
     */
    public static boolean loadOptions() {
        byte[] data = loadRecord("options");

        if (data != null) {
            optionsData = data;

            if (language != optionsData[recordLength]) {
                loadLanguage(optionsData[recordLength]);
                language = optionsData[recordLength];
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the byte as unsigned, 0 to 255.
     */
    public static final int getOption(int optionIndex) {
        return optionsData[optionIndex] & 0xFF;
    }

    /**
     * Writes option byte 2, which playTrack reads as the music setting.
     */
    public static final void setOption(int optionIndex, int value) {
        optionsData[2] = (byte) value;
    }

    /**
     * Flips option byte 3 between 0 and 1; vibrate2 vibrates only when it is nonzero.
     */
    public static void toggleFlag(int flagIndex) {
        if (optionsData[3] == 0) {
            optionsData[3] = 1;
        } else {
            optionsData[3] = 0;
        }
    }

    /**
     * The resource holds three blocks, each a signed 16-bit count followed by that many entries:
     * sine and quarter-sine entries as signed shorts, square-root entries as single unsigned
     * bytes. Any read error is swallowed and leaves the tables partly filled.
     */
    public static void loadMathTables() {
        InputStream stream = openResource("/math.raw");
        DataInputStream dataInputStream = new DataInputStream(stream);

        try {
            int sineCount = dataInputStream.readShort();
            sineTable = new short[sineCount];
            for (int i = 0; i < sineCount; i++) {
                sineTable[i] = dataInputStream.readShort();
            }

            int quarterCount = dataInputStream.readShort();
            sineQuarterTable = new short[quarterCount];
            for (int i = 0; i < quarterCount; i++) {
                sineQuarterTable[i] = dataInputStream.readShort();
            }

            int sqrtCount = dataInputStream.readShort();
            sqrtTable = new int[sqrtCount];
            for (int i = 0; i < sqrtCount; i++) {
                sqrtTable[i] = dataInputStream.read();
            }

        } catch (Exception ex) {
        } finally {
            try {
                dataInputStream.close();
                stream.close();
            } catch (Exception ex) {
            }
        }
    }

    public static final int sign(int value) {
        if (value > 0) {
            return 1;
        }
        return value < 0 ? -1 : 0;
    }

    /**
     * Maps any int into 0..maxValue-1 by wrapping; a raw -7 with maxValue 5 gives -7 + (4+7)/5*5 =
     * 3. maxValue must be positive, since with 0 the wrap size is zero and the division throws.
     */
    public static final int randomInt(Random generator, int maxValue) {
        int value = generator.nextInt();
        return wrapRange(value, 0, maxValue - 1);
    }

    public static final void seedRandom(long seed) {
        random.setSeed(seed);
    }

    public static final int nextRandom() {
        return random.nextInt();
    }

    public static final int randomBelow(int maxValue) {
        return randomInt(random, maxValue);
    }

    /**
     * Both ends are inclusive: randomRange(3, 5) draws from 0..2 and adds 3.
     */
    public static final int randomRange(int min, int max) {
        return min + randomInt(random, max - min + 1);
    }

    /**
     * When min exceeds max the result is max.
     */
    public static final int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Wraps into the inclusive range min..max by whole periods of size max - min + 1; 12 in 0..4
     * gives 12 - 12/5*5 = 2 and -7 in 0..4 gives 3.
     */
    public static final int wrapRange(int value, int min, int max) {
        int size;

        if (value > max) {
            size = max - min + 1;
            return value - (value - min) / size * size;
        }

        if (value < min) {
            size = max - min + 1;
            return value + (max - value) / size * size;
        }

        return value;
    }

    /**
     * Wraps into the half-open range min to max - 1, so -1 in 0..360 gives 359; an empty or
     * inverted range returns min.
     */
    public static final int modRange(int value, int min, int max) {
        int size = max - min;

        if (size <= 0) {
            return min;
        }

        int mod = (value - min) % size;

        if (mod < 0) {
            mod += size;
        }

        return mod + min;
    }

    /**
     * Returns the amount wrapRange would add, so value + wrapOffset(value, min, max) equals
     * wrapRange(value, min, max); 12 in 0..4 gives -10.
     */
    public static final int wrapOffset(int value, int min, int max) {
        int size = max - min + 1;

        if (value > max) {
            return -((value - min) / size) * size;
        }

        if (value < min) {
            return (max - value) / size * size;
        }

        return 0;
    }

    private static int maxOfThree(int a, int b, int c) {
        return Math.max(a, Math.max(b, c));
    }

    public static final int maxOfFour(int a, int b, int c, int d) {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    public static final int minOfFour(int a, int b, int c, int d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    /**
     * Approximates the length as half of |x| + |y| + max; the shift applies to the whole sum since
     * + binds tighter than >>. For (3, 4) it gives (3+4+4)>>1 = 5, and for (1, 1) it gives 1.
     */
    public static final int octagonalLength2D(int x, int y) {
        int absX = Math.abs(x);
        int absY = Math.abs(y);
        return absX + absY + Math.max(absX, absY) >> 1;
    }

    /**
     * Same approximation in three axes; a pure single-axis offset of 4096 gives (4096+4096)>>1 =
     * 4096 exactly.
     */
    public static final int octagonalDistance(Vec3 a, Vec3 b) {
        int dx = a.x - b.x;
        int dy = a.y - b.y;
        int dz = a.z - b.z;

        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int absZ = Math.abs(dz);

        return absX + absY + absZ + maxOfThree(absX, absY, absZ) >> 1;
    }

    public static final int octagonalLength3D(Vec3 position) {
        int x = Math.abs(position.x);
        int y = Math.abs(position.y);
        int z = Math.abs(position.z);

        return x + y + z + maxOfThree(x, y, z) >> 1;
    }

    public static final int chebyshevLength(int x, int y) {
        return Math.max(Math.abs(x), Math.abs(y));
    }

    public static final int chebyshevDistance(int x1, int y1, int x2, int y2) {
        return chebyshevLength(x1 - x2, y1 - y2);
    }

    public static final int manhattanLength(int x, int y) {
        return Math.abs(x) + Math.abs(y);
    }

    /**
     * Moves value by whole fixed-point units until it lies in range, so -100 with 0..4095 becomes
     * 3996; the loop count grows with the distance from the range.
     */
    public static final int wrapFixedRange(int value, int min, int max) {
        while (value < min) {
            value += FIXED_ONE;
        }

        while (value > max) {
            value -= FIXED_ONE;
        }

        return value;
    }

    /**
     * Looks up the smaller-magnitude argument when |a| > |b| and the other one otherwise, flips
     * the sign of the lookup by the sign of a or b, and in the second case subtracts from 1024, a
     * quarter of sineWave's full turn.
     */
    public static final int fixedAngle(int a, int b) {
        if (Math.abs(a) > Math.abs(b)) {
            if (a > 0) {
                return sineLookup(b);
            } else {
                return -sineLookup(b);
            }
        }

        return 1024 - (b > 0 ? sineLookup(a) : -sineLookup(a));
    }

    /**
     * Clamps the input to ±4096 and maps it to index (angle >> 2) + 1024, so -4096 reads entry 0,
     * 0 reads entry 1024 and 4096 reads entry 2048.
     */
    public static final int sineLookup(int angleFixed) {
	    int angle = clamp(angleFixed, -FIXED_ONE, FIXED_ONE);

	    int index = angle >> 2;
	    index += 1024;
	    index = clamp(index, 0, sineTable.length);

	    return sineTable[index];
    }

    /**
     * A full turn is 4096 units and angle >> 10 picks the quadrant; the quarter table is read
     * forward or backward and negated in the lower half, so 1500 reads entry 548 and 3000 reads
     * entry 1096 negated. Entries 0 to 1024 are reached.
     */
    public static final int sineWave(int angleFixed) {
	    int angle = wrapFixedRange(angleFixed, 0, FIXED_ONE - 1);
	    int lookup;

	    switch (angle >> 10) {
	        case 0:
	            lookup = sineQuarterTable[angle];
	            return lookup;

	        case 1:
	            lookup = sineQuarterTable[2048 - angle];
	            return lookup;

	        case 2:
	            lookup = sineQuarterTable[angle - 2048];
	            return -lookup;

	        case 3:
	            lookup = sineQuarterTable[4096 - angle];
	            return -lookup;
    	}

	    return 0;
    }

    /**
     * Shifting the angle by a quarter turn of 1024 gives the cosine, so cosWave(0) reads quarter
     * entry 1024.
     */
    public static final int cosWave(int angleFixed) {
        return sineWave(angleFixed + 1024);
    }

    /**
     * Fills the 2x2 matrix in the order rotate2D expects: x' uses entries 0 and 2, y' uses entries
     * 1 and 3, giving x' = cos·x − sin·y and y' = sin·x + cos·y.
     */
    public static final void buildRotation(int[] outMatrix, int angle) {
        int cosA = cosWave(angle);
        int sinA = sineWave(angle);

        outMatrix[0] = cosA;
        outMatrix[1] = sinA;
        outMatrix[2] = -sinA;
        outMatrix[3] = cosA;
    }

    /**
     * Each product is shifted right by 12 to drop the fixed-point scale; with entries near 4096
     * the sum fits in an int only while |x| + |y| stays below about 524288.
     */
    public static final void rotate2D(int[] rotation, Point2 point) {
        int newX = rotation[0] * point.x + rotation[2] * point.y >> 12;
        int newY = rotation[1] * point.x + rotation[3] * point.y >> 12;
        point.x = newX;
        point.y = newY;
    }

    /**
     * scratch gets the normalized cross of world up and a, then b gets the cross of a and scratch,
     * so b is perpendicular to both; an a parallel to unitY gives a zero cross before normalize.
     */
    public static final void orbitPoint(Vec3 a, Vec3 b, Vec3 scratch) {
        scratch.cross(unitYVector3, a);
        scratch.normalize();
        b.cross(a, scratch);
    }

    /**
     * scratch must be computed from a before a is overwritten; a then becomes the normalized cross
     * of scratch and b, and scratch is rebuilt from b and the new a.
     */
    public static final void orbitPointInverse(Vec3 a, Vec3 b, Vec3 scratch) {
        scratch.cross(unitYVector3, a);
        a.cross(scratch, b);
        a.normalize();
        scratch.cross(b, a);
    }

    /**
     * Fixed-point square: 2.0 (8192) gives 8192*8192 >> 12 = 16384, or 4.0; the product overflows
     * once |value| exceeds 46340.
     */
    public static final int square(int value) {
        return value * value >> 12;
    }

    /**
     * Squares twice in fixed point, so 2.0 becomes 4.0 and then 16.0 (65536).
     */
    public static final int fourthPower(int value, int scale) {
        for (int i = 1; i < 3; i++) {
            value = value * value >> 12;
        }

        return value;
    }

    /**
     * Integer square root: each range shifts the value right by an even amount so the table index
     * falls in 64..255, then rescales the entry by half that shift relative to the below-256 case,
     * which divides the entry by 16. Newton steps of (root + 1 + value/root) >> 1 refine the
     * estimate, and a root whose square overshoots is lowered by one; 300000 reads entry 300000 >>
     * 12 = 73 shifted left by 2 before refining.
     */
    public static final int sqrtFixed(int value) {
        int root;

        if (value >= 65536) {
            if (value < 16777216) {
                if (value < 1048576) {
                    if (value < 262144) {
                        root = sqrtTable[value >> 10] << 1;
                    } else {
                        root = sqrtTable[value >> 12] << 2;
                    }
                } else {
                    if (value < 4194304) {
                        root = sqrtTable[value >> 14] << 3;
                    } else {
                        root = sqrtTable[value >> 16] << 4;
                    }
                }

                // one Newton step refines the table estimate
                root = root + 1 + value / root >> 1;

                if (root * root > value) {
                    root--;
                }
            } else {
                if (value < 268435456) {
                    if (value < 67108864) {
                        root = sqrtTable[value >> 18] << 5;
                    } else {
                        root = sqrtTable[value >> 20] << 6;
                    }
                } else {
                    if (value < 1073741824) {
                        root = sqrtTable[value >> 22] << 7;
                    } else {
                        root = sqrtTable[value >> 24] << 8;
                    }
                }

                // The coarser index of these largest ranges gets a second Newton step.
                root = root + 1 + value / root >> 1;
                root = root + 1 + value / root >> 1;
                if (root * root > value) {
                    root--;
                }
            }
        } else if (value >= 256) {
            if (value < 4096) {
                if (value < 1024) {
                    // Mid ranges use the scaled entry plus one and only the overshoot check, with
                    // no Newton step.
                    root = (sqrtTable[value >> 2] >> 3) + 1;
                } else {
                    root = (sqrtTable[value >> 4] >> 2) + 1;
                }
            } else {
                if (value < 16384) {
                    root = (sqrtTable[value >> 6] >> 1) + 1;
                } else {
                    root = sqrtTable[value >> 8] + 1;
                }
            }

            if (root * root > value) {
                root--;
            }
        } else if (value >= 0) {
            // Small values index the table directly and return the entry divided by 16, with no
            // correction.
            root = sqrtTable[value] >> 4;
        } else {
            // Negative input returns -1.
            root = -1;
        }

        return root;
    }

    /**
     * Same table lookups as sqrtFixed without the Newton steps or overshoot checks, so large
     * values come back less exact.
     */
    public static final int sqrtFast(int value) {
        if (value >= 65536) {
            if (value < 16777216) {
                if (value < 1048576) {
                    if (value < 262144) {
                        return sqrtTable[value >> 10] << 1;
                    }

                    return sqrtTable[value >> 12] << 2;
                }

                if (value < 4194304) {
                    return sqrtTable[value >> 14] << 3;
                }

                return sqrtTable[value >> 16] << 4;
            } else if (value < 268435456) {
                if (value < 67108864) {
                    return sqrtTable[value >> 18] << 5;
                }

                return sqrtTable[value >> 20] << 6;
            } else if (value < 1073741824) {
                return sqrtTable[value >> 22] << 7;
            } else {
                return sqrtTable[value >> 24] << 8;
            }
        } else if (value >= 256) {
            if (value < 4096) {
                if (value < 1024) {
                    return sqrtTable[value >> 2] >> 3;
                }

                return sqrtTable[value >> 4] >> 2;
            }

            if (value < 16384) {
                return sqrtTable[value >> 6] >> 1;
            }

            return sqrtTable[value >> 8];
        } else if (value >= 0) {
            return sqrtTable[value] >> 4;
        } else {
            return -1;
        }
    }

    /**
     * Largest per-axis difference, the Chebyshev distance in three dimensions.
     */
    public static final int maxAxisDistance(Vec3 a, Vec3 b) {
        int dx = a.x - b.x;
        int dy = a.y - b.y;
        int dz = a.z - b.z;
        int maxAbs = maxOfThree(Math.abs(dx), Math.abs(dy), Math.abs(dz));
        return maxAbs;
    }

    /**
     * Rescales to a length of about 4096; a zero vector gives a root of 0 and the division throws.
     * For (3000, 4000), if sqrtFast returns 5000, the result is (2457, 3276).
     */
    public static final void normalize2D(Point2 vector) {
        int approxLength = chebyshevLength(vector.x, vector.y);

        // pre-scale large vectors so the squared length fits in an int
        if (approxLength > 40000) {
            vector.x = (int) ((long) (vector.x << 12) / (long) approxLength);
            vector.y = (int) ((long) (vector.y << 12) / (long) approxLength);
        }

        int actualLength = sqrtFast(vector.x * vector.x + vector.y * vector.y);
        vector.x = (vector.x << 12) / actualLength;
        vector.y = (vector.y << 12) / actualLength;
    }

    /**
     * Stores x, y and 0, and returns the offset three slots further on.
     */
    public static final int writeVertex3(int[] vertexBuffer, int offset, int x, int y, int z) {
        vertexBuffer[offset++] = x;
        vertexBuffer[offset++] = y;
        vertexBuffer[offset++] = 0;
        return offset;
    }

    /**
     * Returns the offset two slots further on.
     */
    public static final int writeVertex2(int[] vertexBuffer, int offset, int x, int y) {
        vertexBuffer[offset++] = x;
        vertexBuffer[offset++] = y;
        return offset;
    }

    /**
     * Line height is fixed at 15, so a 320-pixel screen gives lastVisibleIndex 305 and
     * visibleCount 306.
     */
    public static final void initDisplay(int width, int height, Canvas canvas) {
        screenWidth = width;
        screenHeight = height;
        lineHeight = 15;
        scrollOffset = 0;
        scrolling = false;
        hasScrollbar = lineHeight > 0;
        scrollPosition = 0;
        lastVisibleIndex = screenHeight - lineHeight;
        visibleCount = lastVisibleIndex - scrollPosition + 1;
    }

    public static final void setGraphics(Graphics graphicsContext) {
        graphics = graphicsContext;
    }

    public static final Graphics getGraphics() {
        return graphics;
    }

    public static final int getScreenHeight() {
        return screenHeight;
    }

    public static final int getScreenWidth() {
        return screenWidth;
    }

    public static final void reservedHook() {
    }

    /**
     * Paces frames to about 70 ms: the time since the end of the last sleep is subtracted, so 50
     * ms of work leads to a 20 ms sleep, and at least 5 ms is always slept. The timestamp is taken
     * after sleeping so the next frame measures only its own work.
     */
    public static final void throttleFrame() {
        long delay = 70L;

        if (lastFrameTime != -1L) {
            delay -= System.currentTimeMillis() - lastFrameTime;
            if (delay < 5L) {
                delay = 5L;
            }
        }

        sleep(delay);
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Call once per frame; fps becomes the number of frames counted in a window of at least one
     * second. The counter is drawn anchored top-right (24) at the right edge.
     */
    public static final void updateFps() {
        framesCounted++;

        long now = System.currentTimeMillis();

        if (fpsWindowStart < 0L) {
            fpsWindowStart = now;
        } else if (now - fpsWindowStart >= 1000L) {
            fps = framesCounted;
            fpsWindowStart = now;
            framesCounted = 0;
        }

        if (showFps) {
            textColor = 0xFFFF0000;
            drawShadowedText(screenWidth, -1, "Fps " + fps, 24);
        }
    }

    public static final void setTextColor(int color) {
        textColor = color;
    }

    /**
     * Draws at the top-left corner (anchor 20) through the shadowed-text helper.
     */
    public static final void drawText(int segment, int zIndex, String text) {
        drawShadowedText(0, 0, text, 20);
    }

    /**
     * The clip is reset to the whole screen first so the text appears whatever clip earlier
     * drawing left; the text is drawn once one pixel down and right as a shadow, then in
     * textColor.
     */
    private static void drawShadowedText(int x, int y, String text, int anchor) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(-16777216);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Fills the screen with backgroundColor and centers the image horizontally; it is centered
     * vertically only when the screen is taller, otherwise placed at the top. A 176x208 image on
     * 240x320 lands at (32, 56).
     */
    public static final void drawCenteredImage(int index) {
        Image image = ImageCache.getImage(index);

        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        int x = screenWidth - image.getWidth() >> 1;
        int y = screenHeight > image.getHeight() ? screenHeight - image.getHeight() >> 1 : 0;

        graphics.drawImage(image, x, y, 20);
    }

    /**
     * Each store keeps a single record: the first save adds it and later saves overwrite the first
     * enumerated record. Returns 0 on success, 1 when the store is full and 3 for any other
     * record-store error.
     */
    public static int saveRecord(byte[] data, String name) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(name, true);
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);

            if (recordEnum.numRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(recordEnum.nextRecordId(), data, 0, data.length);
            }

            recordStore.closeRecordStore();
        } catch (RecordStoreFullException ex) {
            return 1;
        } catch (RecordStoreException ex) {
            return 3;
        }

        return 0;
    }

    /**
     * Returns null when the store is missing, on any record-store error, or when the store holds
     * other than exactly one record.
     */
    private static byte[] loadRecord(String name) {
        byte[] result = null;

        try {
            RecordStore recordStore = RecordStore.openRecordStore(name, false);
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);

            if (recordEnum.numRecords() == 1) {
                result = recordStore.getRecord(recordEnum.nextRecordId());
            }

            recordStore.closeRecordStore();
        } catch (RecordStoreNotFoundException ex) {
            result = null;
        } catch (RecordStoreException ex) {
            result = null;
        }

        return result;
    }

    /**
     * Copies the single record into buffer and returns 0, 2 if the store does not exist, or 3 on
     * other errors; with other than one record it still returns 0 and leaves buffer untouched. The
     * record API throws ArrayIndexOutOfBoundsException, which is not caught here, if buffer is too
     * small.
     */
    public static int readRecord(byte[] buffer, String name) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(name, false);
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);

            if (recordEnum.numRecords() == 1) {
                recordStore.getRecord(recordEnum.nextRecordId(), buffer, 0);
            }

            recordStore.closeRecordStore();
        } catch (RecordStoreNotFoundException ex) {
            return 2;
        } catch (RecordStoreException ex) {
            return 3;
        }

        return 0;
    }

    public static final void reloadLanguage() {
        loadLanguage(language);
    }

    /**
     * The language index is set before reading, so a failed read still switches it. The file is a
     * 32-bit count followed by that many UTF strings; the string arrays are sized from the first
     * file read and reused, so every language file must hold the same count. Closing the data
     * stream also closes the resource stream underneath it.
     */
    public static final void loadLanguage(int languageIndex) {
        if (strings != null && languageIndex == language) {
            return;
        }

        language = (byte) languageIndex;

        InputStream stream = openResource(languageFiles[languageIndex]);
        DataInputStream dataStream = new DataInputStream(stream);

        try {
            int count = dataStream.readInt();

            if (strings == null) {
                strings = new String[count];
            }

            if (stringCache == null) {
                stringCache = new String[count][];
            } else {
                clearStringCache();
            }

            if (stringKeys == null) {
                stringKeys = new String[11];
            }

            for (int i = 0; i < count; i++) {
                strings[i] = dataStream.readUTF();
            }
        } catch (Exception ex) {
        } finally {
            try {
                dataStream.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns lines wrapped to maxWidth and caches them, so later calls reuse the first wrap
     * whatever width they pass. For indices 3 to 13 the cache is rebuilt whenever strings[index]
     * is a different object from the one last wrapped, and the first call always wraps since the
     * stored key starts null.
     */
    public static String[] getStringArray(int index, int maxWidth) {
        String[] cached = stringCache[index];

        if (index >= 3 && index <= 13 && stringKeys[index - 3] != strings[index]) {
            stringKeys[index - 3] = strings[index];
            cached = null;
        }

        if (cached == null) {
            cached = BitmapFont.wrapLines(strings[index], maxWidth);
            stringCache[index] = cached;
        }

        return cached;
    }

    private static void clearStringCache() {
        for (int i = 0; i < stringCache.length; i++) {
            stringCache[i] = null;
        }
    }

    /**
     * Replaces each %n, with n a digit from 1, by values[n-1], or just removes it when that value
     * is null; n must be between 1 and values.length. Scanning continues inside the inserted text
     * and stops after values.length replacements, so "Lap %1 of %2" with "2" and "3" becomes "Lap
     * 2 of 3".
     */
    private static final int fillPlaceholders(StringBuffer buffer, String[] values) {
        int replaced = 0;
        int valueCount = values.length;

        for (int i = 0; i < buffer.length() - 1 && replaced < valueCount; i++) {
            if (buffer.charAt(i) == '%' && Character.isDigit(buffer.charAt(i + 1))) {
                int valueIndex = buffer.charAt(i + 1) - 48 - 1;
                buffer.deleteCharAt(i);
                buffer.deleteCharAt(i);

                if (values[valueIndex] != null) {
                    buffer.insert(i, values[valueIndex]);
                }

                replaced++;
            }
        }

        return replaced;
    }

    /**
     * Builds from string 129 with up to four values.
     */
    public static final String formatString(int index, String v1, String v2, String v3, String v4) {
        StringBuffer buffer = new StringBuffer(strings[129]);
        formatArgs[0] = v1;
        formatArgs[1] = v2;
        formatArgs[2] = v3;
        formatArgs[3] = v4;
        fillPlaceholders(buffer, formatArgs);
        return buffer.toString();
    }

    /**
     * Builds from string 147; formatArgs[3] keeps whatever the previous call left there.
     */
    private static String formatTimeString(int index, String minutes, String seconds, String milliseconds) {
        StringBuffer buffer = new StringBuffer(strings[147]);
        formatArgs[0] = minutes;
        formatArgs[1] = seconds;
        formatArgs[2] = milliseconds;
        fillPlaceholders(buffer, formatArgs);
        return buffer.toString();
    }

    /**
     * Only formatArgs[0] is set; placeholders %2 to %4 take leftover values from earlier calls.
     */
    public static final String formatWithArg(int index, String value) {
        StringBuffer buffer = new StringBuffer(strings[index]);
        formatArgs[0] = value;
        fillPlaceholders(buffer, formatArgs);
        return buffer.toString();
    }

    /**
     * -1 shows question marks, other negatives count as zero and minutes are capped at 99. 83456
     * ms gives 83 seconds, 45 centiseconds, 1 minute and 23 seconds, passed on as "01", "23",
     * "45".
     */
    public static final String formatTime(int timeMillis) {
        if (timeMillis == -1) {
            return formatTimeString(147, "??", "??", "??");
        }

        int totalMillis = timeMillis < 0 ? 0 : timeMillis;
        int totalSeconds = totalMillis / 1000;
        int centiseconds = (totalMillis - totalSeconds * 1000) / 10;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;

        if (minutes > 99) {
            minutes = 99;
        }

        String minuteStr = (minutes < 10 ? "0" : "") + minutes;
        String secondStr = (seconds < 10 ? "0" : "") + seconds;
        String centisecondStr = (centiseconds < 10 ? "0" : "") + centiseconds;

        return formatTimeString(147, minuteStr, secondStr, centisecondStr);
    }

    /**
     * Shows the text for 1000 ms of drawMessage countdown.
     */
    public static void showMessage(String text) {
        messageTimer = 1000;
        message = text;
    }

    /**
     * Each call takes 75 ms off the timer, so a fresh message is drawn on 14 calls; it is a strip
     * one font line high starting at mid-screen, with the text anchored top-centre (17).
     */
    public static void drawMessage() {
        if (messageTimer > 0) {
            graphics.setColor(-65536);
            graphics.fillRect(0, screenHeight >> 1, screenWidth, graphics.getFont().getHeight());
            graphics.setColor(-256);
            graphics.drawString(message, screenWidth >> 1, screenHeight >> 1, 17);
            messageTimer -= 75;
        }
    }

    /**
     * Must run before allocInputSlot, which clears these buffers.
     */
    public static void initInputBuffers() {
        for (int i = 0; i < 2; i++) {
            inputText[i] = new StringBuffer();
        }
    }

    /**
     * Takes the first free slot of two and resets its state to uppercase letter mode with the
     * cursor at 0; returns -1 when both are in use.
     */
    public static int allocInputSlot() {
        for (int i = 0; i < 2; i++) {
            if (inputState[i][0] == 0) {
                int[] state = inputState[i];
                state[0] = 1;
                state[10] = -20705;
                state[11] = -1;
                state[1] = 0;
                state[3] = 0;
                state[9] = 0;
                state[7] = 1;
                state[6] = 0;
                state[4] = 0;
                state[5] = 0;
                state[12] = 0;
                inputText[i].setLength(0);
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns -1 so callers can free and clear their slot variable in one assignment.
     */
    public static int freeInputSlot(int index) {
        inputState[index][0] = 0;
        return -1;
    }

    public static void setInputColor(int index, int color) {
        inputState[index][10] = color;
    }

    /**
     * Draws the frame at x 5 from startX - 2, as wide as spacingY minus the mode label and |size|
     * high, then the mode label, the visible part of the text and, while the blink is on, the
     * cursor. Returns startX + size for the next item.
     */
    public static int drawInputField(int index, int spacingX, int spacingY, int startX, int size, int offsetY) {
        int[] state = inputState[index];
        int modeWidth = BitmapFont.stringWidth("ABC");

        graphics.setColor(state[10]);
        int maxW = spacingY - modeWidth;

        graphics.drawRect(5, startX - 2, spacingY - modeWidth, Math.abs(size));

        String modeLabel = state[9] == 1 ? "123" : state[7] == 1 ? "ABC" : "abc";
        BitmapFont.drawString(modeLabel, graphics, spacingY + 8 - modeWidth, startX, offsetY);

        String text = inputText[index].toString();

        // scroll the visible window so the cursor stays inside the field
        if (state[1] >= state[12]) {
            int span = BitmapFont.stringWidthRange(text, state[12], state[1] + 1);
            while (span > maxW) {
                span -= BitmapFont.charWidth(text.charAt(state[12]));
                state[12]++;
            }
        } else {
            state[12] = state[1];
        }

        int end = text.length();
        int span = BitmapFont.stringWidthRange(text, state[12], end);

        // Trims from the right so the text drawn from the window start fits in maxW.
        while (span > maxW) {
            span -= BitmapFont.charWidth(text.charAt(end - 1));
            end--;
        }

        if (state[2] == 1) {
            graphics.setColor(state[11]);

            int cx = 7;
            int stop = state[1];
            for (int i = state[12]; i < stop; i++) {
                cx += BitmapFont.charWidth(inputText[index].charAt(i));
            }

            // A cursor on a character is a filled box the width of that character; at the end of
            // the text it is a vertical line.
            if (stop < inputText[index].length()) {
                int cw = BitmapFont.charWidth(inputText[index].charAt(stop));
                graphics.fillRect(cx, startX - 1, cw, Math.abs(size));
            } else {
                graphics.drawLine(cx, startX - 1, cx, startX - size - 2);
            }
        }

        BitmapFont.drawStringClipped(text, graphics, 7, startX, offsetY, 0, 0, state[12], end);
        return startX + size;
    }

    /**
     * Hides the cursor until updateInput next toggles the blink.
     */
    public static void clearInputBlink(int index, boolean keepOnScreen) {
        inputState[index][2] = 0;
    }

    /**
     * Cancels a pending multi-tap letter so the next key starts a new character.
     */
    private static void resetRepeat(int index) {
        int[] state = inputState[index];
        state[6] = 0;
        state[4] = 0;
        state[5] = 0;
    }

    /**
     * A pending multi-tap letter is committed first by moving past it; nothing is written once the
     * cursor reaches the length limit.
     */
    private static void appendInputChar(int index, char value) {
        int[] state = inputState[index];
        StringBuffer text = inputText[index];

        if (state[6] > 0) {
            state[1]++;
            resetRepeat(index);
        }

        if (state[1] < state[8]) {
            putChar(text, state[1], value);
            state[1]++;
        }
    }

    /**
     * Pressing the same key again while a letter is pending moves to its next letter, wrapping
     * after the digit; a different key commits the pending letter and starts at the first. Three
     * presses of the first key write a, b and c in one place, a fourth gives 2 and a fifth wraps
     * back to a. The letter stays pending for 1000 ms and takes case from the uppercase flag.
     */
    private static void cycleKey(int index, int code, int charSet) {
        int[] state = inputState[index];
        StringBuffer text = inputText[index];

        if (state[4] != code) {
            state[4] = code;
            state[5] = 0;

            if (state[6] > 0) {
                state[1]++;
            }
        } else {
            state[5]++;

            if (state[5] >= keypadLetters[charSet].length()) {
                state[5] = 0;
            }
        }

        if (state[1] >= state[8]) {
            state[1] = state[8];
            return;
        }

        state[6] = 1000;
        putChar(text, state[1], keypadLetters[charSet].charAt(state[5]));
        setCaseAt(text, state[1], state[7] != 0);
    }

    /**
     * Call once per frame; the timers assume 75 ms per call, so the blink flips every fifth call
     * and a pending letter commits on the fourteenth call without a key. Only the first matching
     * key is handled in each call.
     */
    public static void updateInput(int index, KeyState keys) {
        int[] state = inputState[index];
        StringBuffer text = inputText[index];

        state[3] -= 75;
        if (state[3] < 0) {
            state[3] = 300;
            state[2] = 1 - state[2];
        }

        int move = 0;
        if (keys.isMaskHeld(16384)) {
            move = -1;
        } else if (keys.isMaskHeld(32768)) {
            move = 1;
        }

        if (state[6] > 0) {
            state[6] -= 75;

            if (state[6] <= 0) {
                state[1]++;
                resetRepeat(index);
            }
        }

        // The cursor stays within 0 to the text length, so it can sit just past the last
        // character.
        state[1] = clamp(state[1] + move, 0, text.length());
        boolean numericMode = state[9] == 1;

        if (keys.isMaskHeld(1)) {
            appendInputChar(index, '0');
        } else if (keys.isMaskHeld(2)) {
            appendInputChar(index, '1');
        } else if (!numericMode && keys.isMaskHeld(1024)) {
            appendInputChar(index, '_');
        } else if (keys.isMaskHeld(4)) {
            if (numericMode) {
                appendInputChar(index, '2');
            } else {
                cycleKey(index, 4, 0);
            }
        } else if (keys.isMaskHeld(8)) {
            if (numericMode) {
                appendInputChar(index, '3');
            } else {
                cycleKey(index, 8, 1);
            }
        } else if (keys.isMaskHeld(16)) {
            if (numericMode) {
                appendInputChar(index, '4');
            } else {
                cycleKey(index, 16, 2);
            }
        } else if (keys.isMaskHeld(32)) {
            if (numericMode) {
                appendInputChar(index, '5');
            } else {
                cycleKey(index, 32, 3);
            }
        } else if (keys.isMaskHeld(64)) {
            if (numericMode) {
                appendInputChar(index, '6');
            } else {
                cycleKey(index, 64, 4);
            }
        } else if (keys.isMaskHeld(128)) {
            if (numericMode) {
                appendInputChar(index, '7');
            } else {
                cycleKey(index, 128, 5);
            }
        } else if (keys.isMaskHeld(256)) {
            if (numericMode) {
                appendInputChar(index, '8');
            } else {
                cycleKey(index, 256, 6);
            }
        } else if (keys.isMaskHeld(512)) {
            if (numericMode) {
                appendInputChar(index, '9');
            } else {
                cycleKey(index, 512, 7);
            }
        } else if (!numericMode && keys.isMaskHeld(2048)) {
            // Toggling case also changes a pending letter at once.
            state[7] = 1 - state[7];

            if (state[6] > 0) {
                setCaseAt(text, state[1], state[7] != 0);
            }
        } else if (keys.isMaskHeld(8388608)) {
            if (state[1] < text.length()) {
                text.deleteCharAt(state[1]);
            } else if (text.length() > 0) {
                state[1]--;
                text.deleteCharAt(state[1]);
            }
        }
    }

    public static int nextProgressStep() {
        progressCounter++;
        return progressCounter;
    }

    /**
     * The outline is 80% of the screen wide at 10% from the left and 90% down, 4% of the height
     * tall; the fill is 2% tall and 78% wide. Each margin is forced to at least 4 pixels and to an
     * even number so the fill is centered. On 240x320 the outline is 192x12 at (24, 288), and the
     * fill is at (26, 291), 188 wide, 6 high, 56 pixels long after three steps.
     */
    public static void drawProgressBar() {
        int percent10 = 10;
        int percent80 = 80;
        int percent78 = 78;

        int barW = screenWidth * percent80 / 100;
        int barH = (screenHeight << 2) / 100;
        int barX = screenWidth * percent10 / 100;
        int barY = screenHeight * 90 / 100;

        Graphics g = graphics;
        g.setColor(8339207);
        g.drawRect(barX, barY, barW - 1, barH - 1);

        int innerH = (screenHeight << 1) / 100;
        int spare = barH - innerH;

        if (spare < 4) {
            spare = 4 - spare;
            innerH -= spare;
            spare = 4;
        } else if ((spare & 1) != 0) {
            spare--;
            innerH++;
        }

        int fillY = barY + (spare >> 1);

        int innerW = screenWidth * percent78 / 100;
        int spareW = barW - innerW;

        if (spareW < 4) {
            spareW = 4 - spareW;
            innerW -= spareW;
            spareW = 4;
        } else if ((spareW & 1) != 0) {
            spareW--;
            innerW++;
        }

        int fillX = barX + (spareW >> 1);

        int fillW = innerW * progressCounter * 10 / 100;

        if (fillW > 0) {
            graphics.setColor(16756511);
            graphics.fillRect(fillX, fillY, fillW, innerH);
        }
    }

    /**
     * A full-width strip 22 pixels high with the text centered 2 pixels below its top.
     */
    public static void drawBanner(String text, int color, int y) {
        Graphics g = graphics;

        g.setColor(color);
        g.fillRect(0, y, screenWidth, 22);
        BitmapFont.drawStringAligned(text, g, screenWidth >> 1, y + 2, 9, 2);
    }

    public static boolean hasFeature() {
        return true;
    }

    /**
     * The count is cached once nonzero; if no language is available it is counted again on each
     * call.
     */
    public static int countLanguages() {
        if (languageCount == 0) {
            for (int i = 0; i < 5; i++) {
                if (isLanguageAvailable(i)) {
                    languageCount++;
                }
            }
        }

        return languageCount;
    }

    /**
     * Without the language list property every language is available; with the community property
     * only index 0 is. Otherwise the two-letter code for the index must appear anywhere in the
     * list.
     */
    public static boolean isLanguageAvailable(int languageIndex) {
        String languageList = midlet.getAppProperty("UNITYLANGUAGE");

        if (languageList == null) {
            return true;
        }

        String communityCode = midlet.getAppProperty("OPERATORCOMMUNITY");

        if (communityCode != null) {
            if (0 == languageIndex) {
                return true;
            }

            return false;
        }

        switch (languageIndex) {
            case 0:
                if (languageList.indexOf("EN") == -1) {
                    return false;
                }

                return true;

            case 1:
                if (languageList.indexOf("FR") == -1) {
                    return false;
                }

                return true;

            case 2:
                if (languageList.indexOf("IT") == -1) {
                    return false;
                }

                return true;

            case 3:
                if (languageList.indexOf("DE") == -1) {
                    return false;
                }

                return true;

            case 4:
                if (languageList.indexOf("ES") == -1) {
                    return false;
                }

                return true;

            default:
                return false;
        }
    }

    /**
     * Returns the trimmed property value, or null when it is not set.
     */
    public static String getCatalogUrl() {
        String url = midlet.getAppProperty("UNITYGAMECATALOGURL");

        if (url != null) {
            url = url.trim();
        }

        return url;
    }

    public static boolean isCatalogEnabled() {
        return false;
    }

    /**
     * Asks the platform to open the catalog URL and then quits, even when the request failed; with
     * no URL nothing happens.
     */
    public static void openCatalogUrl(int context) {
        String catalogUrl = getCatalogUrl();

        if (catalogUrl != null) {
            try {
                midlet.platformRequest(catalogUrl);
            } catch (Exception ex) {
            }

            Flatout3D.instance.quit();
        }
    }

    public static int getBaseIndex() {
        return 0;
    }
    private static final int POOL_VEC3 = 0;
    private static final int POOL_POINT2 = 1;
    private static final int POOL_BLOCK = 2;
    private static int spareCounter = 0;
    /**
     * Number of objects taken from each pool. Pools work as stacks: release only decrements the
     * count, so objects must be released in reverse order of taking, and at most 15 vectors, 15
     * points and 10 poses may be out at once.
     */
    private static int[] poolCounts = new int[3];
    private static Object[][] pools = new Object[3][];

    /**
     * Hands out the next object without resetting it, so a blank one keeps whatever its last user
     * left.
     */
    private static final Object takePooled(int poolType) {
        Object[] pool = pools[poolType];
        int index = poolCounts[poolType]++;
        return pool[index];
    }

    private static final void returnPooled(int poolType) {
        poolCounts[poolType]--;
    }

    /**
     * Resets the counts and fills every pool with new objects; must run before any obtain call.
     */
    public static final void initPools() {
        for (int i = 0; i < 3; i++) {
            poolCounts[i] = 0;
        }

        pools[POOL_POINT2] = new Point2[15];

        for (int i = 0; i < 15; i++) {
            pools[POOL_POINT2][i] = new Point2();
        }

        pools[POOL_VEC3] = new Vec3[15];

        for (int i = 0; i < 15; i++) {
            pools[POOL_VEC3][i] = new Vec3();
        }

        pools[POOL_BLOCK] = new Pose[10];

        for (int i = 0; i < 10; i++) {
            pools[POOL_BLOCK][i] = new Pose();
        }
    }

    public static final Point2 obtainPoint2(int x, int y) {
        Point2 point = (Point2) takePooled(POOL_POINT2);
        point.setFrom(x, y);
        return point;
    }

    public static final Point2 obtainPoint2Copy(Point2 source) {
        Point2 point = (Point2) takePooled(POOL_POINT2);
        point.setFrom(source.x, source.y);
        return point;
    }

    /**
     * The point keeps the values of its previous use.
     */
    public static final Point2 obtainBlankPoint2() {
        return (Point2) takePooled(POOL_POINT2);
    }

    /**
     * Releases whichever point was taken last, not necessarily the one passed in.
     */
    public static final void releasePoint2(Point2 point) {
        returnPooled(POOL_POINT2);
    }

    public static final Vec3 obtainVector3Copy(Vec3 source) {
        Vec3 vector = (Vec3) takePooled(POOL_VEC3);
        vector.copyFrom(source);
        return vector;
    }

    public static final Vec3 obtainVector3(int x, int y, int z) {
        Vec3 vector = (Vec3) takePooled(POOL_VEC3);
        vector.set(x, y, z);
        return vector;
    }

    public static final Vec3 obtainBlankVector3() {
        return (Vec3) takePooled(POOL_VEC3);
    }

    /**
     * Releases whichever vector was taken last, not necessarily the one passed in.
     */
    public static final void releaseVector3(Vec3 vector) {
        returnPooled(POOL_VEC3);
    }

    public static final Pose obtainBlock() {
        return (Pose) takePooled(POOL_BLOCK);
    }

    public static final void releaseBlock(Pose pose) {
        returnPooled(POOL_BLOCK);
    }

    /**
     * One lazily created player per sound path, indexed like GamePaths.soundPaths.
     */
    private static final Player[] players = new Player[GamePaths.soundPaths.length];
    private static int currentTrack = -1;
    private static int preparedTrack = -1;
    private static boolean vibrating = false;
    private static long lastVibrateTime = 0L;
    private static long vibrateWindowStart = 0L;
    /**
     * Four index pairs, so spriteIndices holds eight values.
     */
    private static int bufferSize = 0x04;
    private static int[] spriteIndices = new int[bufferSize << 1];

    /**
     * Keeps one prepared player: a different previously prepared player is closed first, then a
     * MIDI player is created and realized for the slot. A failed creation leaves the slot null.
     */
    private static void preparePlayer(int slot) {
        String path = GamePaths.soundPaths[slot];

        if (slot != preparedTrack && preparedTrack != -1) {
            if (players[preparedTrack] != null) {
                players[preparedTrack].close();
            }

            players[preparedTrack] = null;
        }

        if (players[slot] == null) {
            try {
                players[slot] = Manager.createPlayer(openResource(path), "audio/midi");
                preparedTrack = slot;
                players[slot].realize();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Plays only when option byte 2 is nonzero. Unless force is set, nothing starts while any
     * player is in the STARTED state (400). Switching tracks stops and deallocates the current
     * one, and the volume is set to 20 on the 0 to 100 scale.
     */
    public static void playTrack(int slot, boolean force) {
        if (getOption(2) > 0) {
            boolean alreadyPlaying = false;

            for (int i = 0; i < GamePaths.soundPaths.length; i++) {
                if (players[i] != null && players[i].getState() == 400) {
                    alreadyPlaying = true;
                    break;
                }
            }

            if (!alreadyPlaying || force) {
                int target = slot;

                if (slot != currentTrack && currentTrack != -1) {
                    stopTrack(currentTrack);
                    releaseTrack(currentTrack);
                }

                currentTrack = target;

                if (players[target] == null) {
                    preparePlayer(target);
                }

                if (players[target] != null) {
                    try {
                        VolumeControl volume = (VolumeControl) ((Controllable) players[target]).getControl("VolumeControl");

                        if (volume != null) {
                            volume.setLevel(20);
                        }

                        players[target].start();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Acts only on the current track in the STARTED state, closing it and clearing its slot so the
     * next play creates a new player.
     */
    public static void stopTrack(int slot) {
        int target = slot;

        if (currentTrack == target && players[target] != null) {
            try {
                if (players[target].getState() == 400) {
                    players[target].stop();
                    players[target].close();
                    players[target] = null;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Deallocates a player in the PREFETCHED state (300); one that stopTrack already cleared is
     * skipped.
     */
    private static void releaseTrack(int slot) {
        if (players[slot] != null) {
            try {
                if (players[slot].getState() == 300) {
                    players[slot].deallocate();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Vibrates only when option byte 3 is nonzero. A request is dropped if it comes within 500 ms
     * of the previous request and within 1000 ms of the last real vibration, so requests every 200
     * ms vibrate at 0 ms and next at 1200 ms.
     */
    public static void vibrate2(int duration) {
        if (getOption(3) != 0) {
            long now = System.currentTimeMillis();
            boolean shouldVibrate = true;

            if (now - lastVibrateTime <= 500L && now - vibrateWindowStart <= 1000L) {
                shouldVibrate = false;
            }

            lastVibrateTime = now;

            if (shouldVibrate) {
                vibrateWindowStart = now;

                try {
                    Display.getDisplay(midlet).vibrate(duration);
                } catch (IllegalArgumentException iae) {
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Every player is stopped and closed and its slot cleared, so later playback creates new
     * players.
     */
    public static void stopAllPlayers() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                    players[i].close();
                    players[i] = null;
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Frames are stacked vertically in the image; a 96-pixel-high image with 4 frames gives
     * 24-pixel slices and frame 2 starts at y 48. The region is drawn untransformed.
     */
    public static void drawSpriteFrame(Image sprite, int targetX, int targetY, int anchor, int frame, int frameCount) {
        int slice = sprite.getHeight() / frameCount;
        int offsetY = slice * frame;

        graphics.drawRegion(sprite, 0, offsetY, sprite.getWidth(), slice, 0, targetX, targetY, anchor);
    }

    public static void drawImageAt(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Builds a quad from the start point to start plus the second triple, which also gives the
     * axis direction once normalized, widened by ±50 along the cross of that axis and the view
     * direction from the active camera. Corners go start+side, far+side, far−side, start−side,
     * paired with eight values from ImageCache, and are handed to the renderer.
     */
    public static final void renderBillboard(int x1, int y1, int z1, int x2, int y2, int z2, int size) {
        Vec3 start = obtainVector3(x1, y1, z1);
        Vec3 end = obtainVector3(x2, y2, z2);
        int bracketSize = 50;

        Vec3 startPoint = start;
        Vec3 endPoint = end;

        Vec3 forward = (Vec3) takePooled(POOL_VEC3);
        Vec3 cameraPos = (Vec3) takePooled(POOL_VEC3);

        WorldRenderer.getActiveCamera().getPose().getTranslation(cameraPos);

        forward.copyFrom(startPoint);
        forward.subtract(cameraPos);
        // The camera position is needed only for forward, so its pool slot is returned at once and
        // the next vector taken reuses it.
        returnPooled(POOL_VEC3);

        forward.normalize();

        Vec3 axis = obtainVector3Copy(endPoint);
        axis.normalize();

        Vec3 side = (Vec3) takePooled(POOL_VEC3);
        side.cross(axis, forward);
        side.scale(bracketSize);

        Vec3 centerStart = obtainVector3Copy(startPoint);
        centerStart.add(endPoint);

        int[] vertices = new int[12];

        vertices[0] = startPoint.x + side.x;
        vertices[1] = startPoint.y + side.y;
        vertices[2] = startPoint.z + side.z;
        vertices[3] = centerStart.x + side.x;
        vertices[4] = centerStart.y + side.y;
        vertices[5] = centerStart.z + side.z;
        vertices[6] = centerStart.x - side.x;
        vertices[7] = centerStart.y - side.y;
        vertices[8] = centerStart.z - side.z;
        vertices[9] = startPoint.x - side.x;
        vertices[10] = startPoint.y - side.y;
        vertices[11] = startPoint.z - side.z;

        spriteIndices[0] = ImageCache.getValue(1, 17, 0) + ImageCache.getValue(1, 17, 2) - 1;
        spriteIndices[1] = ImageCache.getValue(1, 17, 1);
        spriteIndices[2] = ImageCache.getValue(1, 17, 0);
        spriteIndices[3] = ImageCache.getValue(1, 17, 1) + ImageCache.getValue(1, 3, 3) - 1;
        spriteIndices[4] = ImageCache.getValue(1, 17, 0) + ImageCache.getValue(1, 17, 2) - 1;
        spriteIndices[5] = ImageCache.getValue(1, 17, 1) + ImageCache.getValue(1, 3, 3) - 1;
        spriteIndices[6] = ImageCache.getValue(1, 17, 0);
        spriteIndices[7] = ImageCache.getValue(1, 17, 1);

        WorldRenderer.updateMeshes(1, vertices, spriteIndices, 8, null, true);

        // Six releases balance the six vectors still out (start, end, forward, axis, side,
        // centerStart), bringing the vector pool back to its count on entry.
        returnPooled(POOL_VEC3);
        returnPooled(POOL_VEC3);
        returnPooled(POOL_VEC3);
        returnPooled(POOL_VEC3);
        returnPooled(POOL_VEC3);
        returnPooled(POOL_VEC3);
    }

    static {
        new Vec3(4096, 0, 0);
        new Vec3(-4096, 0, 0);
        new Vec3(0, -4096, 0);
        new Vec3(0, 0, 0);
        new Point2(4096, 0);
        new Point2(0, 4096);
        new Point2(-4096, 0);
        new Point2(0, -4096);
        Font.getFont(0, 0, 8);
        Runtime.getRuntime().freeMemory();
        charSets = new String[]{"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_", "0123456789"};
        // Two input slots with thirteen state ints each, in the layout described at inputState.
        inputState = new int[2][13];
        inputText = new StringBuffer[2];
        keypadLetters = new String[]{"abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    }
}
