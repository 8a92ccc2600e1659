/*
 * Sets up a default box with four corners at plus and minus 4096 and a third coordinate of 64. It
 * also sets every flag byte to 0x80, an oriented pose, and marks the box valid.
 */
package unnamed;

public final class BoundingBox {
    /**
     * Four corners of three ints each.
     */
    int[] corners = new int[12];
    int flags;
    private Pose boxPose;
    boolean valid;

    public BoundingBox() {
        corners[0]  = -4096; corners[1]  = -4096; corners[2]  = 64;
        corners[3]  = -4096; corners[4]  = 4096;  corners[5]  = 64;
        corners[6]  = 4096;  corners[7]  = 4096;  corners[8]  = 64;
        corners[9]  = 4096;  corners[10] = -4096; corners[11] = 64;

        flags = 0x80808080;

        boxPose = new Pose();
        boxPose.lookAt(GameMain.unitZVector3, GameMain.negUnitZVector3);

        valid = true;
    }
}
