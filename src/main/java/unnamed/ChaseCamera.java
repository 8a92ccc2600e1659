/*
 * Moves a third-person camera around a car and keeps the M3G camera pose in step with it. The eye
 * (pivot) and the look-at point (goal) are each the mean of a four-slot ring, so pushed positions
 * are smoothed over four calls. setPosition and setGoal fill every slot so the camera jumps at
 * once. getPose rebuilds the look direction (target) from goal and pivot only when it is marked
 * dirty, and rebuilds the pose only after the eye moved. computeCameraStep chooses how to place
 * the camera from the track state and returns a value derived from the view direction.
 */
package unnamed;

public final class ChaseCamera extends ViewCamera {

    private static int baseDistance;
    /**
     * Starts at cosWave(1000) and is recomputed from the zoom level whenever updateZoom changes
     * it.
     */
    public static int currentDistance = baseDistance = GameMain.cosWave(1000);

    private Pose matrix;
    private Vec3 pivot;
    private Vec3 target;
    private Vec3 lookAhead;
    private Vec3 goal;
    private boolean targetDirty;
    private boolean matrixDirty;
    /**
     * Kept between 623 and 851 in steps of 20. 623 is also the default field of view set by the
     * base class.
     */
    private int zoomLevel;
    private int previousZoom;
    private int pitchLimit;
    private int yawLimit;
    /**
     * Scale in sixteenths for the camera's back and up offsets, kept between 15 and 17.
     */
    private int wheelScale;
    private Vec3[] wheelPositions;
    private int wheelIndex;
    private Vec3[] wheelTargets;
    private int targetIndex;
    private boolean wasSliding;
    private boolean sliding;
    private int fovCurrent = 0;
    private int slideTime = 0;
    private boolean freeLook = false;

    public ChaseCamera(int width, int height) {
        super(width, height, 0, true);
        matrixDirty = true;
        pivot = new Vec3();
        goal = new Vec3();
        lookAhead = new Vec3(GameMain.unitYVector3);
        target = new Vec3(GameMain.negUnitZVector3);
        this.matrix = new Pose();
        Pose pose = this.matrix;
        ChaseCamera self = this;
        // Pointing the base class's pose at matrix makes super.getPose return the lazily rebuilt
        // pose.
        self.poseRef = pose;
        // These match the near plane 64, far plane 32767 and field of view 623 that the base
        // constructor already applied.
        self.zoomLevel = 623;
        self.pitchLimit = 64;
        self.yawLimit = 32767;
        self.wheelScale = 15;
        self.wheelPositions = new Vec3[4];
        self.wheelIndex = 0;
        self.wheelTargets = new Vec3[4];
        self.targetIndex = 0;
        for (int index = 0; index < 4; index++) {
            self.wheelPositions[index] = new Vec3();
            self.wheelTargets[index] = new Vec3();
        }
        // fovCurrent is the extra distance that state 2 shrinks away; 32768 is 8 times 4096.
        fovCurrent = 32768;
        wasSliding = false;
        sliding = false;
    }

    public final void updateZoom(boolean zoomIn) {
        previousZoom = zoomLevel;
        if (zoomIn) {
            if (zoomLevel < 851) {
                zoomLevel += 20;
            }
            if (wheelScale < 17) {
                wheelScale += 2;
            }
        } else {
            if (zoomLevel > 623) {
                zoomLevel -= 20;
            }
            if (wheelScale > 15) {
                wheelScale -= 2;
            }
        }
        // Clamps again in case a value was already outside its range.
        zoomLevel = Math.min(851, Math.max(zoomLevel, 623));
        wheelScale = Math.min(17, Math.max(wheelScale, 15));
        if (previousZoom != zoomLevel) {
            // pitchLimit and yawLimit are passed in as the near and far planes. The projection is
            // rebuilt only when the zoom actually changed.
            setPerspective(pitchLimit, yawLimit, zoomLevel);
            currentDistance = GameMain.cosWave(zoomLevel);
        }
    }

    public final int smoothDelta(int i) {
        if (zoomLevel == 623) {
            return 100;
        }
        // Interpolates from 100 at the lowest zoom to i at the highest, as 100 - (100 - i)*(zoom -
        // 623)/228. Example with i = 40 at zoom 737: 60*114/228 is 30, giving 70.
        return i + (100 - i) - (100 - i) * (zoomLevel - 623) / 228;
    }

    private int scaledOffset(int i) {
        // At wheelScale 15 this is 15/16 of i, so 3000 becomes 2812. At 17, 3000 becomes 3187.
        return i * wheelScale >> 4;
    }

    private final void refreshTarget() {
        if (targetDirty) {
            targetDirty = false;
            // target holds a direction, not a point, and both getPose and projectPoint use it that
            // way.
            target.set(goal.x - pivot.x, goal.y - pivot.y, goal.z - pivot.z);
            target.normalize();
        }
    }

    public final Pose getPose() {
        refreshTarget();
        if (matrixDirty) {
            matrixDirty = false;
            matrix.reset();
            // lookAt takes the eye position and the direction; this rebuild runs only after the
            // eye moved.
            matrix.lookAt(pivot, target);
        }
        return super.getPose();
    }

    public final Vec3 getEye() {
        return pivot;
    }

    public final Vec3 getTargetPosition() {
        refreshTarget();
        return target;
    }

    public final Vec3 projectPoint(Vec3 out, Vec3 in) {
        // out receives the orbited point, and the caller also gets the refreshed look direction
        // back.
        GameMain.orbitPoint(getTargetPosition(), in, out);
        return getTargetPosition();
    }

    public final void setPosition(int x, int y, int z) {
        pivot.set(x, y, z);
        // Filling every slot makes the averaged eye equal this point at once, with no catch-up
        // over the next pushes.
        for (int i = 0; i < 4; i++) {
            wheelPositions[i].set(x, y, z);
        }
        matrixDirty = true;
    }

    private void setPositionFrom(Vec3 src) {
        setPosition(src.x, src.y, src.z);
    }

    public final void setGoal(int x, int y, int z) {
        goal.set(x, y, z);
        for (int i = 0; i < 4; i++) {
            wheelTargets[i].set(x, y, z);
        }
        targetDirty = true;
    }

    public final void shiftWheels(int dx, int dz) {
        // Only the ring slots move. pivot and goal pick up the shift on the next pushWheel or
        // advanceGoal, when they are averaged again.
        for (int i = 0; i < 4; i++) {
            wheelPositions[i].x += dx;
            wheelPositions[i].z += dz;
            wheelTargets[i].x += dx;
            wheelTargets[i].z += dz;
        }
    }

    // The eye is the average of the last four pushed positions.
    private void pushWheel(int x, int y, int z) {
        // Overwrites the oldest slot, then wraps the ring index at 4.
        wheelPositions[wheelIndex++].set(x, y, z);
        if (wheelIndex >= 4) {
            wheelIndex = 0;
        }
        pivot.set(0, 0, 0);
        for (int i = 0; i < 4; i++) {
            pivot.add(wheelPositions[i]);
        }
        // quarter(2) turns the sum of the four slots into their mean.
        pivot.quarter(2);
        matrixDirty = true;
    }

    private final Vec3 currentWheel() {
        // The slot the next goal sample is written into. Callers fill it before advanceGoal moves
        // the index on.
        return wheelTargets[targetIndex];
    }

    private final void advanceGoal() {
        // Stepping after the write means each sample stays in the ring for four advances before it
        // is overwritten.
        targetIndex++;
        if (targetIndex >= 4) {
            targetIndex = 0;
        }
        goal.set(0, 0, 0);
        for (int i = 0; i < 4; i++) {
            goal.add(wheelTargets[i]);
        }
        goal.quarter(2);
        targetDirty = true;
    }

    public final void reset() {
        slideTime = 0;
        fovCurrent = 32768;
    }

    public final void setFreeLook(boolean enabled) {
        freeLook = enabled;
    }

    public final boolean isSliding() {
        return sliding;
    }

    public final int computeCameraStep(Car car, Terrain terrain, boolean forceUpdate) {
        // Track state 1 follows the car smoothly, state 2 snaps while closing in, and state 5
        // rises above the car. Any other state leaves the eye and goal unchanged.
        int mode = ((Race) Level.gameState).getTrack().getState();
        // Pooled vectors; each one obtained here is released before the method returns.
        Vec3 carPos = GameMain.obtainBlankVector3();
        car.getPhysics().computeCenter(carPos);
        Vec3 offset = GameMain.obtainBlankVector3();
        Vec3 tmp = GameMain.obtainBlankVector3();

        Vec3 offsetAlias = offset;
        Car carAlias = car;
        ChaseCamera self = this;

        // Keys 17 and 18 base the offset on the car's forward axis, and 17 flips it. Key 16 flips
        // the velocity direction. Each of these keys sets sliding.
        boolean reverse = KeyState.wasPressed(17) || KeyState.wasPressed(18);
        self.sliding = reverse;
        boolean changed = false;

        if (reverse) {
            offsetAlias.copyFrom(carAlias.getPhysics().getForwardAxis());
            offsetAlias.y = 0;
            offsetAlias.normalize();
            offsetAlias.scale(12000);
            if (KeyState.wasPressed(17)) {
                offsetAlias.negate();
            }
            self.sliding = true;
            changed = true;
        } else {
            offsetAlias.copyFrom(carAlias.getPhysics().getVelocity());
            offsetAlias.y = 0;
            offsetAlias.normalize();
            if (KeyState.wasPressed(16)) {
                offsetAlias.negate();
                offsetAlias.scale(12000);
                self.sliding = true;
                changed = true;
            }
        }

        // changed is raised on the tick sliding starts or stops, so the camera snaps instead of
        // easing across the flip.
        if (self.sliding) {
            if (!self.wasSliding) {
                self.wasSliding = true;
                changed = true;
            }
        } else if (self.wasSliding) {
            self.wasSliding = false;
            changed = true;
        }

        boolean update = freeLook || forceUpdate || changed;
        switch (mode) {
            case 1: {
                // The eye goes behind the car along offset, scaledOffset(3000) above the ground.
                // The goal lies ahead along the scaled offset, at ground height.
                placeBehind(tmp, carPos, offset, terrain);
                offset.scale(3000);
                if (update) {
                    setPositionFrom(tmp);
                    setGoal(carPos.x + offset.x,
                            terrain.heightAt(carPos.x + offset.x, carPos.z + offset.z),
                            carPos.z + offset.z);
                } else {
                    // Without an update, the eye and goal ease in through the rings.
                    pushWheel(tmp.x, tmp.y, tmp.z);
                    int dx = 0;
                    int dz = 0;
                    int speed = car.getController().getSpeed();
                    // Doubled speed shifts the goal sideways along (-offset.z, offset.x), which is
                    // perpendicular to offset. A speed of zero adds no shift.
                    if ((speed <<= 1) != 0) {
                        dx = -offset.z * speed >> 12;
                        dz = offset.x * speed >> 12;
                    }
                    currentWheel().set(carPos.x + offset.x + dx, carPos.y, carPos.z + offset.z + dz);
                    terrain.snapPoint(currentWheel(), 0);
                    Vec3 pivotRef = this.pivot;
                    Vec3 wheelRef = currentWheel();
                    int unusedScale = 256;
                    Vec3 carRef = carPos;
                    Vec3 wheelRef2 = wheelRef;
                    Vec3 toPivot = GameMain.obtainVector3Copy(carRef);
                    toPivot.subtract(pivotRef);
                    int pivotDist = toPivot.length();
                    Vec3 toCar = GameMain.obtainVector3Copy(wheelRef2);
                    toCar.subtract(carRef);
                    int carDist = toCar.length();
                    // cosFixed is the cosine, in 4096 units, of the angle at the car between the
                    // pivot and the new goal. The minus sign reverses the pivot-to-car vector so
                    // that both vectors point away from the car.
                    int cosFixed = -(toCar.dot(toPivot) << 12) / (pivotDist * carDist >> 12);
                    int cosSq = cosFixed * cosFixed >> 12;
                    if (cosSq > 4096) {
                        cosSq = 4096;
                    }
                    // Sine of the same angle. cosSq is capped at 4096 so rounding never makes the
                    // root's argument negative.
                    int sinFixed = GameMain.sqrtFixed(4096 - cosSq << 12);
                    // This is sin(1792 - angle). Since 1792 + 256 = 2048, and taking 2048 as half
                    // a turn, it equals sin(angle + 256): the sine of the goal's corner in a
                    // triangle whose corner at the pivot is 256.
                    int numer = GameMain.sineWave(1792) * cosFixed - sinFixed * GameMain.cosWave(1792);
                    int denom = numer >> 12;
                    if (denom > 100) {
                        int limitTmp = GameMain.sineWave(256) * pivotDist >> 12;
                        // By the law of sines, limit is the car-to-goal distance at which the
                        // angle between car and goal, seen from the pivot, reaches 256. A farther
                        // goal is pulled back along the same line to that distance. Denominators
                        // of 100 or less skip the limit.
                        int limit = (limitTmp << 12) / denom;
                        if (carDist > limit) {
                            wheelRef2.copyFrom(toCar);
                            wheelRef2.normalize();
                            wheelRef2.scale(limit);
                            wheelRef2.add(carRef);
                        }
                    }
                    GameMain.releaseVector3(toCar);
                    GameMain.releaseVector3(toPivot);
                    // Averages the goal again after the new sample was written and possibly pulled
                    // back.
                    advanceGoal();
                }
                break;
            }
            case 2:
                // Shrinks by 3500/4096 per call, from 32768 to 28000 and then 23925. Since offset
                // is scaled by 4096 plus this value, the eye starts far back and closes in on the
                // car; reset restores the value.
                fovCurrent = fovCurrent * 3500 >> 12;
                offset.scale(4096 + fovCurrent);
                placeBehind(tmp, carPos, offset, terrain);
                setPositionFrom(tmp);
                offset.scale(3000);
                setGoal(carPos.x + offset.x,
                        terrain.heightAt(carPos.x + offset.x, carPos.z + offset.z),
                        carPos.z + offset.z);
                break;
            case 5: {
                // The eye climbs 20 higher per call while the goal sits on the ground under the
                // car; reset sets this back to zero.
                slideTime += 20;
                placeBehind(tmp, carPos, offset, terrain);
                tmp.y += slideTime;
                pushWheel(tmp.x, tmp.y, tmp.z);
                int carX = carPos.x;
                int carH = terrain.heightAt(carPos.x, carPos.z);
                int carZ = carPos.z;
                int ii1 = carX;
                int ii2 = carH;
                int ii3 = carZ;
                ChaseCamera alias = this;
                alias.currentWheel().set(ii1, ii2, ii3);
                alias.advanceGoal();
                break;
            }
        }

        GameMain.releaseVector3(tmp);
        GameMain.releaseVector3(offset);
        GameMain.releaseVector3(carPos);

        Vec3 wheelDir = GameMain.obtainBlankVector3();
        wheelDir.copyFrom(getTargetPosition());
        wheelDir.y = 0;
        wheelDir.normalize();
        // Only z feeds the lookup, so the sign of x is what tells apart directions mirrored across
        // the z axis.
        int sinArg = -wheelDir.z;
        int result = (wheelDir.x < 0)
                ? -GameMain.sineLookup(sinArg)
                : GameMain.sineLookup(sinArg);
        GameMain.releaseVector3(wheelDir);
        return result;
    }

    private final void placeBehind(Vec3 out, Vec3 pivotPos, Vec3 dir, Terrain terrain) {
        // Places the eye scaledOffset(dir) back from pivotPos in x and z, and scaledOffset(3000)
        // above the ground there, for example 2812 at scale 15.
        int dx = pivotPos.x - scaledOffset(dir.x);
        int dz = pivotPos.z - scaledOffset(dir.z);
        out.set(dx, terrain.heightAt(dx, dz) + scaledOffset(3000), dz);
    }

    public final boolean isFreeLook() {
        return freeLook;
    }

}
