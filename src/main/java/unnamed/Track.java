/*
 * Holds a race route as an array of Checkpoint segments, either read from a resource or generated
 * from a fixed seed, and answers progress, ordering and drawing queries about it. load or create
 * fills the segments, then buildSegments derives leg lengths and directions; on closed tracks it
 * also sets gate headings on segment 1 and the last segment. countdown decides whether the route
 * wraps: while it is above zero, successor lookup and rendering run on past the last segment and
 * the finish test looks at segment 1. lastSegment and batchMode are state carried between update
 * and updateSegments.
 */
package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Track {
    /**
     * Handed to Checkpoint in create, so every generation starts from the same seed.
     */
    private static int SEED = 2603;
    private Checkpoint[] segments = new Checkpoint[0];
    private int[] segmentLengths;
    private int state;
    private Checkpoint lastSegment;
    private boolean batchMode;
    private int countdown;
    private boolean closed;
    /**
     * Static, and reset to false by every new Track.
     */
    private static boolean enabled;

    public Track() {
        closed = false;
        enabled = false;
    }

    public static void setEnabled(boolean b) {
        enabled = b && GameMain.getOption(2) > 0;
    }

    /**
     * Track 1 is started only when the state changes to 1 while enabled; the new state is stored
     * in every case.
     */
    public final void setState(int i) {
        if (i != state && enabled) {
            if (GameMain.getOption(2) > 0) {
                switch (i) {
                default:
                    break;
                case 1:
                    GameMain.playTrack(1, true);
                    break;
                }
            }
        }
        state = i;
    }

    public final int getState() {
        return state;
    }

    public final void dispose() {
        if (segments != null)
            for (int j = 0; j < segments.length; j++)
                segments[j] = null;
        // An empty array rather than null keeps the length-based loops in this class valid after
        // dispose.
        segments = new Checkpoint[0];
        System.gc();
    }

    public final void load(String filename, Terrain particlesystem2, boolean flag) {
        DataInputStream datainputstream = null;
        try {
            InputStream in = ((Object) (Flatout3D.instance)).getClass().getResourceAsStream(filename);
            datainputstream = new DataInputStream(in);
            // Layout: one skipped byte and a short count, then for each point one skipped byte and
            // two ints for x and z.
            datainputstream.readByte();
            int j = datainputstream.readShort();
            segments = new Checkpoint[j];
            for (int i = 0; i < j; i++) {
                datainputstream.read();
                // Shifting left by 11 multiplies the file value by 2048; for example, a stored 3
                // becomes 6144.
                int x = datainputstream.readInt() << 11;
                int z = datainputstream.readInt() << 11;
                segments[i] = Checkpoint.at(x, z);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                datainputstream.close();
            } catch (Exception exception) {
            }
        }
        buildSegments(flag);
        System.gc();
    }

    /**
     * segmentLengths[i] is GameMain.octagonalLength2D of the leg from the segment that wrapRange
     * maps i - 1 to. A negative mapped index measures from the origin instead.
     */
    private void buildSegments(boolean flag) {
        int len = segments.length;
        segmentLengths = new int[len];
        for (int i = 0; i < len; i++) {
            int x0 = segments[i].getPosition().x;
            int y0 = segments[i].getPosition().y;
            int i1 = GameMain.wrapRange(i - 1, 0, len - 1);
            int x1 = 0;
            int y1 = 0;
            if (i1 >= 0) {
                x1 = segments[i1].getPosition().x;
                y1 = segments[i1].getPosition().y;
            }
            segmentLengths[i] = GameMain.octagonalLength2D(x1 - x0, y1 - y0);
        }
        // Directions need at least three points. Segment 1 and the last segment use the difference
        // to one neighbour, inner segments use the difference between both neighbours passed
        // through halve(1), and segment 0 gets none here.
        if (len > 2) {
            Point2 point2 = GameMain.obtainBlankPoint2();
            point2.setFromPoint(segments[1].getPosition());
            point2.subtract(segments[0].getPosition());
            segments[1].setDirection(point2);
            for (int i2 = 2; i2 < len - 1; i2++) {
                Checkpoint obj1 = segments[i2 - 1];
                point2.setFromPoint(segments[i2 + 1].getPosition());
                point2.subtract(obj1.getPosition());
                point2.halve(1);
                segments[i2].setDirection(point2);
            }
            point2.setFromPoint(segments[len - 1].getPosition());
            point2.subtract(segments[len - 2].getPosition());
            segments[len - 1].setDirection(point2);
            GameMain.releasePoint2(point2);
        }
        Checkpoint.prepareAll();
        closed = flag;
        // Closed tracks need at least two segments. Segment 1 takes the heading of the leg from 0
        // to 1, the last segment takes that of its incoming leg, and both become gates.
        if (flag) {
            linkSegment(0, 1, 1);
            segments[1].setGate(true);
            int i3 = segments.length - 1;
            linkSegment(i3 - 1, i3, i3);
            segments[i3].setGate(true);
        }
    }

    /**
     * With countdown above zero, only segment 1 counts, and only when i equals countdown.
     * Otherwise only the last segment counts.
     */
    public final boolean isSegmentActive(Checkpoint obj, int i) {
        boolean flag = obj == segments[segments.length - 1];
        boolean flag1 = obj == segments[1];
        if (countdown > 0) {
            if (flag1 && i == countdown)
                return true;
        } else {
            return flag;
        }
        return false;
    }

    public final int getCountdown() {
        return countdown;
    }

    /**
     * A positive countdown turns the last segment's gate off. At zero or below the gate is turned
     * back on, but only on closed tracks with more than one segment.
     */
    public final void setCountdown(int i) {
        countdown = i;
        if (countdown > 0)
            segments[segments.length - 1].setGate(false);
        else if (segments.length > 1 && closed)
            segments[segments.length - 1].setGate(true);
    }

    /**
     * Segment k gets its heading from the unit direction from segment i to segment j, with y
     * negated, through ConstraintSolver.applySign.
     */
    private void linkSegment(int i, int j, int k) {
        Point2 point2 = GameMain.obtainBlankPoint2();
        point2.setFromPoint(segments[j].getPosition());
        point2.subtract(segments[i].getPosition());
        point2.normalize();
        segments[k].setHeading(ConstraintSolver.applySign(point2.x, -point2.y));
        GameMain.releasePoint2(point2);
    }

    public final void create(Point2 start, Point2 goal, int currentSpeed, int numSegments, Terrain ps2, boolean multiLap) {
        segments = new Checkpoint[numSegments];

        Point2 currentPos = start;
        Point2 goalCopy = new Point2(goal);

        Checkpoint.setSeed(SEED);

        // Each checkpoint grows from the previous one's position, starting at start; only the
        // first call gets false as the last argument.
        for (int i = 0; i < numSegments; i++) {
            segments[i] = Checkpoint.generate(currentPos, goalCopy, currentSpeed, i > 0);
            currentPos = segments[i].getPosition();
        }

        buildSegments(multiLap);
    }

    /**
     * Each crossed checkpoint adds step = 4096 / segmentCount, plus the covered share of the
     * current leg. For example, 10 segments over 3 laps gives segmentCount 31 and step 132; 5
     * crossed with 250 of a 1000-long leg left gives 660 + 750 * 132 / 1000 = 759.
     */
    public final int getRankOffset(int crossedCheckpoints, int segmentDistanceRemaining, int totalCheckpoints) {
        int segmentCount = segments.length;

        if (segmentCount <= 1)
            return 0;

        if (totalCheckpoints > 0)
            segmentCount = segmentCount * totalCheckpoints + 1;

        int step = 4096 / segmentCount;

        int result = crossedCheckpoints * step;

        if (crossedCheckpoints < segmentCount) {
            int segmentIndex = GameMain.wrapRange(crossedCheckpoints, 0, segments.length - 1);

            int segmentLength = segmentLengths[segmentIndex];

            // Clamping keeps the partial term from going negative when the remaining distance
            // exceeds the leg.
            if (segmentDistanceRemaining > segmentLength)
                segmentDistanceRemaining = segmentLength;

            result += (segmentLength - segmentDistanceRemaining) * step / segmentLength;
        }

        return result;
    }

    public final void setLod(int i) {
        for (int j = 0; j < segments.length; j++) {
            segments[j].setDetail(i);
        }

    }

    public final void update(Checkpoint obj, ChaseCamera chaseCamera, boolean flag, boolean flag1) {
        // batchMode is true only during this call, so updateSegments uses render instead of
        // renderAt.
        batchMode = true;
        updateSegments(obj, chaseCamera, 0, 0, 0L, flag, flag1);
        batchMode = false;
    }

    public final void updateSegments(Checkpoint obj, ChaseCamera chaseCamera, int i, int j, long l,
            boolean flag, boolean flag1) {
        if (obj == null)
            obj = lastSegment;
        lastSegment = obj;
        int k = indexOf(obj);
        // The window covers indexes k - 1 and k. With countdown zero it is clamped to the array,
        // so k = 0 draws only segment 0; otherwise the indexes go through wrapRange unclamped.
        int l1 = k + 1;
        int i2 = l1 - 2;
        if (countdown == 0) {
            l1 = Math.min(l1, segments.length);
            i2 = Math.max(i2, 0);
        }
        int j1 = chaseCamera.getEye().x;
        int k1 = chaseCamera.getEye().z;
        boolean flag2 = false;
        for (int i1 = i2; i1 < l1; i1++) {
            int j2 = GameMain.wrapRange(i1, 0, segments.length - 1);
            if (j2 == 1)
                flag2 = true;
            // flag limits drawing to obj's own segment; flag1 passes true to the render call only
            // for that segment.
            if (!flag || obj == segments[j2]) {
                boolean flag3 = false;
                if (segments[j2].isActive()) {
                    Vec3 vec3 = GameMain.obtainBlankVector3();
                    segments[j2].drawCurrent(vec3);
                    flag3 = Visibility.isInRange(chaseCamera, j1, k1, vec3, false);
                    GameMain.releaseVector3(vec3);
                }
                // A segment is drawn when its current point is within range of the camera eye, or
                // when Checkpoint draws all segments.
                if (flag3 || Checkpoint.isAlwaysDrawn()) {
                    if (batchMode)
                        segments[j2].render(flag1 ? obj == segments[j2] : false);
                    else
                        segments[j2].renderAt(flag1 ? obj == segments[j2] : false, j1, k1, l);
                }
            }
        }

        // Segment 1 is still drawn when the window missed it, always with false, and flag does not
        // limit this pass.
        if (!flag2 && segments[1].isActive()) {
            Vec3 vec30 = GameMain.obtainBlankVector3();
            segments[1].drawCurrent(vec30);
            boolean flag5 = Visibility.isInRange(chaseCamera, j1, k1, vec30, false);
            GameMain.releaseVector3(vec30);
            if (flag5 || Checkpoint.isAlwaysDrawn())
                if (batchMode)
                    segments[1].render(false);
                else
                    segments[1].renderAt(false, j1, k1, l);
        }
    }

    /**
     * Writes the restart point for a racer into cameraPos: the segment before its target. When the
     * target is segment 0 or not found, racers with index above 0 use the last segment, and the
     * rest are placed 10000 units behind segment 0, opposite the direction toward segment 1.
     */
    public final void placeCamera(Racer whichCar, Vec3 cameraPos, boolean flipKeyState) {
        int i = indexOf(whichCar.target) - 1;
        if (i < 0) {
            if (whichCar.index > 0)
                segments[segments.length - 1].drawCurrent(cameraPos);
            else {
                Vec3 vec3 = GameMain.obtainBlankVector3();
                int j = 10000;
                if (segments.length > 1)
                    segments[1].drawCurrent(vec3);
                else
                    vec3.copyFrom(GameMain.negUnitZVector3);
                segments[0].drawCurrent(cameraPos);
                vec3.subtract(cameraPos);
                vec3.normalize();
                cameraPos.addScaled(vec3, -j);
                // Adds GameState.positionOffsets[0] in the track frame: the first value along the
                // sideways axis (-z, x) and the second along the forward axis. The products are
                // long, then shifted by 12.
                if (flipKeyState) {
                    Point2 point2 = GameMain.obtainBlankPoint2();
                    Point2 point3 = GameMain.obtainBlankPoint2();
                    point2.setFrom(vec3.x, vec3.z);
                    point3.setFrom(-vec3.z, vec3.x);
                    int k = GameState.positionOffsets[0][0];
                    int l = GameState.positionOffsets[0][1];
                    cameraPos.x += (int) (((long) k * point3.x + (long) l * point2.x) >> 12);
                    cameraPos.z += (int) (((long) k * point3.y + (long) l * point2.y) >> 12);
                    GameMain.releasePoint2(point3);
                    GameMain.releasePoint2(point2);
                }
                GameMain.releaseVector3(vec3);
            }
        } else
            segments[i].drawCurrent(cameraPos);
        cameraPos.y = 0;

        "lastCpPos: ".concat(
                String.valueOf(String.valueOf((new StringBuffer()).append(cameraPos.x).append(" ").append(cameraPos.z)
                        .append(" ").append(cameraPos.z))));
    }

    /**
     * A null obj yields segment 0. While i is at most countdown, the successor wraps for another
     * lap; otherwise the last segment has no successor and null is returned.
     */
    public final Checkpoint nextSegment(Checkpoint obj, int i) {
        if (segments == null)
            return null;
        if (obj == null)
            return segments[0];
        int j = indexOf(obj);
        if (i <= countdown)
            return segments[GameMain.wrapRange(j + 1, 0, segments.length - 1)];
        if (j + 1 < segments.length)
            return segments[j + 1];
        return null;
    }

    /**
     * Compares by identity, so only the exact objects stored in the array are found.
     */
    public final int indexOf(Checkpoint obj) {
        for (int i = 0; i < segments.length; i++) {
            if (obj == segments[i])
                return i;
        }

        return -1;
    }

    /**
     * Maps any index through wrapRange, while getSegment returns null outside the array.
     */
    public final Checkpoint segmentAt(int i) {
        return segments[GameMain.wrapRange(i, 0, segments.length - 1)];
    }

    public final Checkpoint getSegment(int i) {
        if (i >= 0 && i < segments.length)
            return segments[i];
        else
            return null;
    }

    /**
     * vec1 receives segment 0's origin and vec2 the unit direction from it toward segment 1's
     * origin; with a single segment, the -Z unit vector serves as the far point.
     */
    public final void positionStart(Vec3 vec1, Vec3 vec2) {
        if (segments.length > 1)
            segments[1].getOrigin(vec2);
        else
            vec2.copyFrom(GameMain.negUnitZVector3);
        segments[0].getOrigin(vec1);
        vec2.subtract(vec1);
        vec2.normalize();
    }

    public final void setSegmentParams(int i, int j) {
        for (int k = 0; k < segments.length; k++)
            segments[k].setParams(i, j);
    }

    public final void reset() {
        for (int i = 0; i < segments.length; i++)
            segments[i].reset();
        // A later updateSegments called with null no longer falls back to an old segment.
        lastSegment = null;
    }

    public final void setStartOffset(int i, int j) {
        segments[0].setOffset(j);
    }

    /**
     * Picks a random segment in the range randomBelow(len - 2) gives, drawing again until it
     * differs from obj.
     */
    public final Checkpoint previousSegment(Checkpoint obj) {
        int i = segments.length;
        int j = GameMain.randomBelow(i - 2);
        for (; obj == segments[j]; j = GameMain.randomBelow(i - 2))
            ;
        return segments[j];
    }

    // Returns the nearest segment and its closer neighbour packed as (lower << 8 | higher), or -1.
    public final int nearestSegmentIndex(Vec3 vec3) {
        // Starting the best squared distance at 100000000 means only segments within 10000 units
        // can be chosen; if none is, the result is -1.
        int i = 100000000;
        int j = -1;
        Point2 point2 = GameMain.obtainPoint2(vec3.x, vec3.z);
        for (int k = 0; k < segments.length; k++)
        {
            int l = point2.distanceSquared(segments[k].getPosition());
            if (l < i) {
                j = k;
                i = l;
            }
        }

        GameMain.releasePoint2(point2);
        int i1;
        // Each packed index must stay below 256 for the low 8 bits to hold it.
        if ((i1 = j) != -1) {
            point2 = GameMain.obtainPoint2(vec3.x, vec3.z);
            int j1 = GameMain.modRange(j + 1, 0, segments.length);
            int k1 = GameMain.modRange(j - 1, 0, segments.length);
            int l1 = point2.distanceSquared(segments[j1].getPosition());
            int i2 = point2.distanceSquared(segments[k1].getPosition());
            GameMain.releasePoint2(point2);
            if (l1 > i2)
                return k1 << 8 | i1;
            else
                return i1 << 8 | j1;
        } else {
            return -1;
        }
    }

}
