/*
 * Wraps an M3G Transform and converts between it and the game's fixed-point integers. In rotations
 * and scales 4096 stands for 1.0, while translations are plain units. Points pass through a static
 * four-float buffer and matrices through a per-instance sixteen-float buffer. The static instance
 * also serves as a temporary in rotateEuler, so Pose methods must not run concurrently.
 */
package unnamed;

import javax.microedition.m3g.Transform;

public final class Pose {
    public static final Pose instance = new Pose();

    /**
     * Shared by all poses for point transforms.
     */
    private static final float[] scratch = new float[4];
    public Transform transform;

    private int[][] matrixCells = new int[3][4];
    private float[] floats = new float[16];

    public Pose() {
        transform = new Transform();
    }

    public final Vec3 transformPoint(Vec3 point) {
        scratch[0] = point.x;
        scratch[1] = point.y;
        scratch[2] = point.z;
        // A w of 1 makes the translation apply; results are truncated toward zero.
        scratch[3] = 1;
        transform.transform(scratch);
        Vec3 result;
        // Allocates a new vector on each call, whereas transformPointInto writes into the caller's
        // vector.
        result = new Vec3((int) scratch[0], (int) scratch[1], (int) scratch[2]);
        return result;
    }

    public final void transformPointInto(Vec3 in, Vec3 out) {
        scratch[0] = in.x;
        scratch[1] = in.y;
        scratch[2] = in.z;
        scratch[3] = 1;
        transform.transform(scratch);
        out.set((int) scratch[0], (int) scratch[1], (int) scratch[2]);
    }

    // Rotation rows come out in 4096-based fixed point, translation as plain integers.
    public final int[][] toFixedMatrix() {
        // The returned array is this pose's single buffer and is overwritten by the next call. The
        // bottom row of the 4x4 matrix is dropped.
        transform.get(floats);
        int[] row;
        (row = matrixCells[0])[0] = (int) (floats[0] * 4096.0F);
        row[1] = (int) (floats[1] * 4096.0F);
        row[2] = (int) (floats[2] * 4096.0F);
        row[3] = (int) floats[3];
        int[] row1;
        (row1 = matrixCells[1])[0] = (int) (floats[4] * 4096.0F);
        row1[1] = (int) (floats[5] * 4096.0F);
        row1[2] = (int) (floats[6] * 4096.0F);
        row1[3] = (int) floats[7];
        int[] row2;
        (row2 = matrixCells[2])[0] = (int) (floats[8] * 4096.0F);
        row2[1] = (int) (floats[9] * 4096.0F);
        row2[2] = (int) (floats[10] * 4096.0F);
        row2[3] = (int) floats[11];
        return matrixCells;
    }

    public final void setFromFixedMatrix(int[][] cells) {
        int[] row0 = cells[0];
        floats[0] = 0.00024414062F * (float) row0[0];
        floats[1] = 0.00024414062F * (float) row0[1];
        floats[2] = 0.00024414062F * (float) row0[2];
        floats[3] = row0[3];
        int[] row1 = cells[1];
        floats[4] = 0.00024414062F * (float) row1[0];
        floats[5] = 0.00024414062F * (float) row1[1];
        floats[6] = 0.00024414062F * (float) row1[2];
        floats[7] = row1[3];
        int[] row2 = cells[2];
        floats[8] = 0.00024414062F * (float) row2[0];
        floats[9] = 0.00024414062F * (float) row2[1];
        floats[10] = 0.00024414062F * (float) row2[2];
        floats[11] = row2[3];
        // The bottom row is always forced to 0, 0, 0, 1, which keeps the matrix affine.
        floats[12] = 0.0F;
        floats[13] = 0.0F;
        floats[14] = 0.0F;
        floats[15] = 1.0F;
        transform.set(floats);
    }

    public final void reset() {
        transform.setIdentity();
    }

    public final void copyFrom(Pose other) {
        transform.set(other.transform);
    }

    public final void multiplyBy(Pose other) {
        transform.postMultiply(other.transform);
    }

    public final void translate(int x, int y, int z) {
        transform.postTranslate(x, y, z);
    }

    public final void lookAt(Vec3 position, Vec3 target) {
        // The position becomes the translation, and target is a direction in 4096 units, not a
        // point. The third column is minus that direction, so local -Z, M3G's viewing axis, faces
        // it. The first column is the horizontal perpendicular, so target needs a nonzero x or z.
        // Example: a target of (0, 0, -4096) yields the identity rotation.
        float fx = 0.00024414062F * (float) target.x;
        float fy = 0.00024414062F * (float) target.y;
        float fz;
        float nz = -(fz = 0.00024414062F * (float) target.z);
        float nx = fx;
        float inv = 1.0F / (float) Math.sqrt(nz * nz + nx * nx);
        float side = nz * inv;
        float forward;
        float upX = -(forward = nx * inv) * fy;
        float upY = forward * fx - side * fz;
        float upZ = side * fy;

        floats[0] = side;  floats[1] = upX;   floats[2] = -fx;    floats[3] = position.x;
        floats[4] = 0.0F;  floats[5] = upY;   floats[6] = -fy;    floats[7] = position.y;
        floats[8] = forward; floats[9] = upZ; floats[10] = -fz;   floats[11] = position.z;
        floats[12] = 0.0F; floats[13] = 0.0F; floats[14] = 0.0F;  floats[15] = 1.0F;

        transform.set(floats);
    }

    public final void scale(int x, int y, int z) {
        // A value of 4096 means a scale of 1.
        transform.postScale(0.00024414062F * (float) x, 0.00024414062F * (float) y, 0.00024414062F * (float) z);
    }

    // Angles use 4096 units per full turn.
    public final void rotateEuler(int xAngle, int yAngle, int zAngle) {
        Pose self = this;

        // Resets the 3x3 part to identity but keeps the translation column, so the rotations
        // replace any earlier rotation or scale.
        this.transform.get(self.floats);
        self.floats[0] = 1.0F;   self.floats[1] = 0.0F; self.floats[2] = 0.0F;
        self.floats[4] = 0.0F;   self.floats[5] = 1.0F; self.floats[6] = 0.0F;
        self.floats[8] = 0.0F;   self.floats[9] = 0.0F; self.floats[10] = 1.0F;
        self.transform.set(self.floats);

        Transform temp;
        boolean rotated = false;
        if (xAngle != 0) {
            // 0.087890625 is 360/4096 degrees per unit. The rotations are post-multiplied in x, y,
            // z order, so a point is turned about z first, then y, then x.
            this.transform.postRotate(0.087890625F * (float) xAngle, 1.0F, 0.0F, 0.0F);
            rotated = true;
        }
        if (yAngle != 0) {
            if (rotated) {
                (temp = instance.transform).setIdentity();
                temp.postRotate(0.087890625F * (float) yAngle, 0.0F, 1.0F, 0.0F);
                this.transform.postMultiply(temp);
            } else {
                this.transform.postRotate(0.087890625F * (float) yAngle, 0.0F, 1.0F, 0.0F);
            }
            rotated = true;
        }
        if (zAngle != 0) {
            if (rotated) {
                (temp = instance.transform).setIdentity();
                temp.postRotate(0.087890625F * (float) zAngle, 0.0F, 0.0F, 1.0F);
                this.transform.postMultiply(temp);
                return;
            }
            this.transform.postRotate(0.087890625F * (float) zAngle, 0.0F, 0.0F, 1.0F);
        }
    }

    public final void getTranslation(Vec3 out) {
        transform.get(floats);
        // Values are truncated toward zero.
        out.x = (int) floats[3];
        out.y = (int) floats[7];
        out.z = (int) floats[11];
    }

    public final void clearTranslation(int x, int y, int z) {
        // Zeroes the translation column and keeps rotation and scale.
        transform.get(floats);
        floats[3] = 0.0F;
        floats[7] = 0.0F;
        floats[11] = 0.0F;
        transform.set(floats);
    }
}
