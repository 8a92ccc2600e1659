/*
 * Models a body built from bones that is pushed by other skeletons, bodies, spheres and wall
 * segments. Pushes are added to each bone's offset through writeTo rather than to its position.
 * Results go into one static int array shared by all skeletons: [0] combined radius, [1] squared
 * distance, [2] -1 for no contact or else a push length, [3..5] a contact point, [6..8] a contact
 * normal. pending holds the position before the last applyPending, so segment tests sweep from
 * pending to position. tempA carries resolveCollision's separation into solveWith, so those two
 * must run in that order.
 */
package unnamed;

public final class Skeleton extends Body {
    private static final Vec3 tempA = new Vec3();
    private static final Vec3 tempB = new Vec3();
    private Bone[] bones;
    private int boneCount;
    /**
     * 4096 is a weight of one; it multiplies every push written to the bones.
     */
    private int weight;
    private Skeleton[] neighbors;
    private Vec3 pending;
    /**
     * Bit 1 marks the skeleton active, bit 2 lets other skeletons' segment contacts move its
     * bones, and bit 4 makes it fixed, so writeTo ignores it.
     */
    private int flags;
    private static int[] scratch = new int[9];

    public Skeleton(int numBones) {
        this.bones = new Bone[numBones];
        this.boneCount = numBones;
        this.weight = 4096;
        this.pending = new Vec3();
        this.flags = 0;
        this.neighbors = null;
    }

    public final void applyPending(Vec3 v) {
        this.pending.copyFrom(getPosition());
        setPosition(v);
    }

    public final void move(int dx, int dz) {
        this.pending.translate(dx, 0, dz);
        this.position.translate(dx, 0, dz);
    }

    public final void setNeighbors(Skeleton[] arr) {
        this.neighbors = arr;
    }

    /**
     * Indices at or beyond boneCount are ignored. Every slot below boneCount must be filled before
     * writeTo or shiftAttached runs.
     */
    public final void setBone(int index, Bone bone) {
        if (index < this.boneCount) {
            this.bones[index] = bone;
        }
    }

    /**
     * Sets bits 1 and 2 and clears bit 4, whatever mode is.
     */
    public final void markDirty(int mode) {
        this.flags = 3;
    }

    public final boolean isActive() {
        return (this.flags & 1) != 0;
    }

    private boolean isFixed() {
        return (this.flags & 4) != 0;
    }

    /**
     * Uses state as each body's radius. After the per-axis reject and the squared-distance test,
     * it returns pushApart's result. When a push is computed, scratch[2] holds the separation
     * length; with apply false, nothing reaches the bones.
     */
    public final boolean collideWith(Body other, boolean flag) {
        setContact(false);
        if (this.position == null || other.position == null) {
            return false;
        }
        int combinedRadius = this.state + other.state;
        if (GameMain.maxAxisDistance(this.position, other.position) >= combinedRadius) {
            return false;
        }
        tempA.copyFrom(this.position);
        tempA.subtract(other.position);
        int distSq = tempA.lengthSquared();
        if (distSq >= combinedRadius * combinedRadius) {
            return false;
        }
        return pushApart(false, combinedRadius, distSq);
    }

    private boolean pushApart(boolean apply, int combinedRadius, int distSq) {
        boolean pushed;
        // Example: weight 4096, distance 2048, combined radius 3072 give scaleFactor 4096 and
        // resolveAmount 1024, so tempA is scaled by 125.
        int distance = GameMain.sqrtFast(distSq);
        int doubleWeight = this.weight << 1;
        if (doubleWeight == 0) {
            pushed = false;
        } else {
            int scaleFactor = (doubleWeight * distance) >> 12;
            if (scaleFactor == 0) {
                pushed = false;
            } else {
                int resolveAmount = ((combinedRadius - distance) << 12) / scaleFactor;
                scratch[2] = tempA.length();
                tempA.scale((resolveAmount * 500) >> 12);
                tempB.copyFrom(tempA);
                tempA.scale(this.weight);
                if (apply) {
                    writeTo(tempA);
                }
                pushed = true;
            }
        }
        return pushed;
    }

    /**
     * Fills scratch[0] and [1] even without overlap. On overlap, it stores in [3..5] the point on
     * the smaller body's surface facing the other (the other's when the radii are equal) and
     * leaves tempA as this minus other for solveWith.
     */
    public final int[] resolveCollision(Skeleton other) {
        setContact(false);
        if (this.position == null || other.position == null) {
            return scratch;
        }
        scratch[0] = this.state + other.state;
        if (GameMain.maxAxisDistance(this.position, other.position) >= scratch[0]) {
            return scratch;
        }
        tempA.copyFrom(this.position);
        tempA.subtract(other.position);
        scratch[1] = tempA.lengthSquared();
        if (scratch[1] < scratch[0] * scratch[0]) {
            setContact(true);
            Vec3 newOrigin = GameMain.obtainVector3Copy(tempA);
            newOrigin.normalize();
            Body body = other;
            if (this.state < other.state) {
                body = this;
                newOrigin.negate();
            }
            newOrigin.scale(body.state);
            newOrigin.add(body.position);
            setResult(newOrigin.x, newOrigin.y, newOrigin.z);
            GameMain.releaseVector3(newOrigin);
        }
        return scratch;
    }

    /**
     * Expects the array and tempA from resolveCollision. Each side takes half the push, in
     * opposite directions. A fixed side takes none and its partner's push is doubled (8192).
     * Returns false when the weights sum to zero or the scaled distance rounds to zero.
     */
    public final boolean solveWith(Skeleton other, int[] distances) {
        int totalWeight = this.weight + other.weight;
        if (totalWeight == 0) {
            return false;
        }
        int distance = GameMain.sqrtFast(distances[1]);
        int scaleFactor = (totalWeight * distance) >> 12;
        if (scaleFactor == 0) {
            return false;
        }
        int resolveAmount = ((distances[0] - distance) << 12) / scaleFactor;
        tempA.scale(resolveAmount >> 1);
        tempB.copyFrom(tempA);
        tempB.negate();
        if (isFixed()) {
            tempB.scale(8192);
        }
        if (other.isFixed()) {
            tempA.scale(8192);
        }
        distances[2] = tempA.length();
        writeTo(tempA);
        other.writeTo(tempB);
        return true;
    }

    /**
     * Scales the caller's v in place by weight, then adds it to each bone's offset.
     */
    public final void writeTo(Vec3 v) {
        if (isFixed()) {
            return;
        }
        v.scale(this.weight);
        for (int i = 0; i < this.boneCount; i++) {
            this.bones[i].getOffset().add(v);
        }
    }

    /**
     * Treats the sphere as a column rising getSpin() above position.y with radius getHeading().
     * Overlap needs the skeleton's y range to meet that band and the x-z distance to fall below
     * the combined radius. The sphere counts as weight 4096, and the push is horizontal only.
     */
    public final boolean collideWithSphere(Sphere sphere) {
        setContact(false);
        Vec3 sphereCenter = sphere.position;
        if (this.position.y + this.state < sphereCenter.y || this.position.y - this.state >= sphereCenter.y + sphere.getSpin()) {
            return false;
        }
        int combinedRadius = this.state + sphere.getHeading();
        if (GameMain.chebyshevDistance(this.position.x, this.position.z, sphereCenter.x, sphereCenter.z) >= combinedRadius) {
            return false;
        }
        int dx = this.position.x - sphereCenter.x;
        int dz = this.position.z - sphereCenter.z;
        int distanceSq = (dx * dx) + (dz * dz);
        if (distanceSq >= combinedRadius * combinedRadius) {
            return false;
        }
        int totalWeight = this.weight + 4096;
        if (totalWeight == 0) {
            return false;
        }
        int distance = GameMain.sqrtFast(distanceSq);
        int scaleFactor = (totalWeight * distance) >> 12;
        if (scaleFactor == 0) {
            return false;
        }
        int resolveAmount = ((combinedRadius - distance) << 12) / scaleFactor;
        tempA.set((dx * resolveAmount) >> 12, 0, (dz * resolveAmount) >> 12);
        scratch[2] = tempA.length();
        writeTo(tempA);
        return true;
    }

    /**
     * Rejects when chebyshevDistance in x-z from startPt exceeds 4096, or when the position is too
     * high above the segment's mean height. It then sweeps the circle in the x-z plane from
     * pending to position. On contact, position moves back to the contact point even when flag is
     * false. scratch[3..5] gets the touch point and [6..8] the unit normal from that point towards
     * the centre.
     */
    public final boolean collideSegment(Vec3 startPt, Vec3 endPt, int radius, boolean flag) {
        setContact(false);
        if (GameMain.chebyshevDistance(this.position.x, this.position.z, startPt.x, startPt.z) > 4096) {
            return false;
        }
        int midY = (startPt.y + endPt.y) >> 1;
        if (this.position.y > midY + 2000 + this.state) {
            return false;
        }
        Vec3 originalPos = GameMain.obtainVector3Copy(this.position);
        Point2 clampedPt = GameMain.obtainBlankPoint2();
        Point2 segStart = GameMain.obtainPoint2(startPt.x, startPt.z);
        Point2 segEnd = GameMain.obtainPoint2(endPt.x, endPt.z);
        Point2 pendingPt = GameMain.obtainPoint2(this.pending.x, this.pending.z);
        Point2 currentPt = GameMain.obtainPoint2(this.position.x, this.position.z);
        boolean contactResult = false;
        int clampResult = ConstraintSolver.findContact(clampedPt, pendingPt, currentPt, this.state, segStart, segEnd);
        if (clampResult != -1) {
            Vec3 delta = GameMain.obtainVector3Copy(this.position);
            delta.subtract(this.pending);
            ConstraintSolver.setSegment(this.position, this.pending, delta, clampResult);
            setResult(clampedPt.x, this.position.y, clampedPt.y);
            Vec3 normal = GameMain.obtainVector3(this.position.x, 0, this.position.z);
            normal.subtractComponents(clampedPt.x, 0, clampedPt.y);
            // The centre sits exactly on the touch point, so the segment's perpendicular is used
            // instead.
            if (normal.lengthSquared() == 0) {
                Point2 edgeDir = GameMain.obtainPoint2Copy(segEnd);
                edgeDir.subtract(segStart);
                edgeDir.rotate90();
                normal.set(edgeDir.x, 0, edgeDir.y);
                GameMain.releasePoint2(edgeDir);
            }
            normal.normalize();
            scratch[6] = normal.x;
            scratch[7] = normal.y;
            scratch[8] = normal.z;
            // With flag set, the move is replayed from pending. An initial overlap first places
            // the circle one radius out from the touch point. The motion then loses its component
            // into the wall, and bones and neighbours follow the net change.
            if (flag) {
                this.position.copyFrom(this.pending);
                if (clampResult == 0) {
                    this.position.copyFrom(normal);
                    this.position.scale(this.state);
                    this.position.translate(scratch[3], scratch[4], scratch[5]);
                }
                if (delta.dot(normal) < 0) {
                    Vec3 slideOffset = GameMain.obtainVector3Copy(normal);
                    slideOffset.scale(-slideOffset.dot(delta));
                    slideOffset.add(delta);
                    this.position.add(slideOffset);
                    GameMain.releaseVector3(slideOffset);
                } else {
                    this.position.add(delta);
                }
                delta.copyFrom(this.position);
                delta.subtract(originalPos);
                shiftAttached(delta);
            }
            GameMain.releaseVector3(normal);
            GameMain.releaseVector3(delta);
            contactResult = true;
            setContact(true);
        }
        GameMain.releasePoint2(currentPt);
        GameMain.releasePoint2(pendingPt);
        GameMain.releasePoint2(segEnd);
        GameMain.releasePoint2(segStart);
        GameMain.releasePoint2(clampedPt);
        GameMain.releaseVector3(originalPos);
        return contactResult;
    }

    // Moves the own bones, and the bones of flagged neighbours, by the given delta.
    private void shiftAttached(Vec3 positionDelta) {
        for (int i = 0; i < this.boneCount; i++) {
            // Bone.setPosition adds the delta to both of a bone's points.
            this.bones[i].setPosition(positionDelta);
        }
        if (this.neighbors != null) {
            for (int i = 0; i < this.neighbors.length; i++) {
                if (this.neighbors[i] != this) {
                    Skeleton neighbor = this.neighbors[i];
                    if ((neighbor.flags & 2) != 0) {
                        for (int j = 0; j < neighbor.boneCount; j++) {
                            neighbor.bones[j].setPosition(positionDelta);
                        }
                    }
                    // Every other neighbour's position moves, whatever its bit 2.
                    neighbor.position.add(positionDelta);
                }
            }
        }
    }

    /**
     * Writes the motion made since the last applyPending.
     */
    public final void copyState(Vec3 dest) {
        dest.copyFrom(this.position);
        dest.subtract(this.pending);
    }

    public static int[] getScratch() {
        return scratch;
    }

    public static boolean hasContact(int[] scratchBuf) {
        return scratchBuf[2] != -1;
    }

    private static void setContact(boolean contact) {
        scratch[2] = contact ? 0 : -1;
    }

    /**
     * Fixed-point multiply: a value of 2048 scaled by factor 2048 gives 1024.
     */
    public static void scaleContact(int factor) {
        scratch[2] *= factor;
        scratch[2] >>= 12;
    }

    private static void setResult(int x, int y, int z) {
        scratch[3] = x;
        scratch[4] = y;
        scratch[5] = z;
    }

    public static void getResult(Vec3 dest) {
        dest.x = scratch[3];
        dest.y = scratch[4];
        dest.z = scratch[5];
    }
}
