/*
 * Drives a computer-controlled car each tick by setting the speed, steering, braking and coasting
 * fields it inherits from Driver. handle first updates a stuck counter from how far the car has
 * moved while it is blocked. Once the car seems stuck, it picks a random side to steer toward. It
 * then aims at the car's current checkpoint, which may be nudged away from the nearest car, and
 * turns that aim into a steering value. The speed cap comes from the car's top speed, a per-tier
 * factor, a catch-up term and how sharp the turn is.
 */
package unnamed;

public final class AiDriver extends Driver {
    /**
     * Only column 0 is read here, as a 4096-based factor on the base speed. The row index is the
     * state's priority, so that priority must stay within 0 to 4.
     */
    private static final int[][] steerLimits = {{2048, 2048}, {3072, 2048}, {3328, 3072}, {3648, 3584}, {4224, 4608}};

    /**
     * Aim point in world space; only its x and z are written and read.
     */
    private Vec3 steerOffset = new Vec3();
    private Racer leftPoint;
    private Racer rightPoint;
    /**
     * Grows by 3 on each blocked tick where the car has not moved far enough, and shrinks by 1 on
     * other ticks. Above 20 the car steers sideways, and above 60 it goes back to aiming straight.
     */
    private int stuckCounter;
    private int turnSign;
    private Vec3 lastPosition;
    /**
     * Static scratch vectors shared by every AiDriver, so calls to handle must not overlap.
     */
    private static Vec3 forwardVector = new Vec3();
    private static Vec3 sideVector = new Vec3();

    public AiDriver(Car car, GameState state, Racer leftPoint, Racer rightPoint, ChaseCamera camera) {
        super(car, state, camera);
        this.leftPoint = leftPoint;
        this.rightPoint = rightPoint;
        stuckCounter = 0;
        turnSign = 0;
        this.lastPosition = new Vec3();
    }

    public final void handle(int ticks, KeyState keys) {
        AiDriver self = this;
        // A blocked tick is one where the car is in contact and bit 4 of the contact flags is set.
        if (self.car.isInContact() && (self.car.getContactFlags() & 4) != 0) {
            Vec3 last = self.lastPosition;
            Vec3 pos = self.car.getPhysics().getRestPosition();
            Vec3 lastCopy = last;
            long dx = pos.x - lastCopy.x;
            long dy = pos.y - lastCopy.y;
            long dz = pos.z - lastCopy.z;
            // Squared distance moved since lastPosition, divided by 4096 so that it fits an int.
            int distSq = (int) (dx * dx + dy * dy + dz * dz >> 12);
            // lastPosition is recorded only while the counter is zero. Movement is therefore
            // measured from where the car first got blocked, not from the previous tick.
            if (self.stuckCounter == 0) {
                self.stuckCounter += 3;
                self.lastPosition.copyFrom(self.car.getPhysics().getRestPosition());
            } else if (distSq < 18000) {
                self.stuckCounter += 3;
            }
        } else {
            self.stuckCounter--;
            if (self.stuckCounter < 0) {
                self.stuckCounter = 0;
                self.turnSign = 0;
            }
        }

        if (self.stuckCounter > 20) {
            AiDriver alias;
            int sign;
            // Past 60 the sideways turn is dropped, so the car heads at the target again. The
            // counter keeps climbing while the car is blocked and drains only on free ticks.
            if (self.stuckCounter > 60) {
                alias = self;
                sign = 0;
                alias.turnSign = sign;
            } else if (self.turnSign == 0) {
                alias = self;
                sign = (GameMain.nextRandom() & 1) == 0 ? 1 : -1;
                alias.turnSign = sign;
            }
        }

        Driver motion = this;
        boolean skip = false;
        // With no checkpoint to aim at, or the race not in a driving state, the car rolls to a
        // stop. Speed drops by 24 and steering moves 200 toward zero per tick, and neither
        // overshoots zero.
        if (!this.state.isFinished() && (!motion.state.isReady() || !motion.state.isPaused())
                || motion.state.getTarget(motion.car) == null) {
            motion.braking = true;
            if (motion.speed > 0 && (motion.speed -= 24) < 0) {
                motion.speed = 0;
            }
            if (motion.steering > 0) {
                if ((motion.steering -= 200) < 0) {
                    motion.steering = 0;
                }
            } else if (motion.steering < 0 && (motion.steering += 200) > 0) {
                motion.steering = 0;
            }
            skip = true;
        }
        if (skip) {
            return;
        }

        Checkpoint lastTarget = this.state.getTarget(this.car);
        this.steerOffset.x = lastTarget.getPosition().x;
        // The checkpoint's x and y become the aim's x and z.
        this.steerOffset.z = lastTarget.getPosition().y;

        Car other;
        if (self.state.getStateId() == 9 && (other = self.state.findNearestCar(self.car)) != null) {
            int dx = other.getPhysics().getRestPosition().x - self.steerOffset.x;
            int dz = other.getPhysics().getRestPosition().z - self.steerOffset.z;
            // weight is 4096 when the nearest car sits on the aim point and falls to 0 at a
            // Manhattan distance of 15000. At 7500 it is 2048, so the aim moves away from that car
            // by half the gap between them.
            int weight = (15000 - Math.min(15000, Math.abs(dx) + Math.abs(dz)) << 12) / 15000;
            Vec3 offX = self.steerOffset;
            offX.x = (int) (offX.x - ((long) weight * dx >> 12));
            Vec3 offZ = self.steerOffset;
            offZ.z = (int) (offZ.z - ((long) weight * dz >> 12));
        }

        forwardVector.set(this.steerOffset.x, 0, this.steerOffset.z);
        forwardVector.subtract(this.car.getPhysics().getRestPosition());
        if (this.turnSign != 0) {
            // Rotating 90 degrees, (x, z) becomes (-z, x) for a turnSign of 1 and (z, -x) for -1,
            // so the direction is perpendicular, to the chosen side, while the car is stuck.
            int tmpX = forwardVector.x;
            forwardVector.x = -forwardVector.z * this.turnSign;
            forwardVector.z = tmpX * this.turnSign;
        }

        forwardVector.y = 0;
        // Distance to the aim, taken before normalizing. Below 4000 it triggers the extra slowing
        // further down.
        int length = GameMain.octagonalLength3D(forwardVector);
        forwardVector.normalize();
        sideVector.copyFrom(motion.car.getPhysics().getUpAxis());
        sideVector.y = 0;
        sideVector.normalize();
        int dot;
        int steerDot = dot = forwardVector.dot(sideVector);
        // The dot product with the car's lateral axis is 0 when the target is straight ahead and
        // its sign gives the side; it is the steering value, clamped to plus or minus 400.
        motion.steering = GameMain.clamp(dot, -400, 400);

        int priority = motion.state.getPriority();
        int aline = 0;
        int tier = motion.state.getPriority();
        int throttle = motion.car.getTopSpeed();

        int distance;
        if (((distance = GameMain.maxAxisDistance(getAnchorPoint(),
                this.car.getPhysics().getRestPosition())) > 50000) && (rightPoint != null && leftPoint.index > rightPoint.index)) {
            aline = GameMain.clamp(this.rightPoint.index - this.leftPoint.index, -64, 64);
        }

        // Example with a top speed of 4096 and aline of -64: 4096*9/10 is 3686, and -64*3686 >> 9
        // is -461, so base is 3635.
        int base = throttle + (aline > 0 ? aline * (throttle >> 5) >> 9 :
                aline * (throttle * 9 / 10) >> 9);
        // Example with a base of 4096 at tier 0: 4096*2048 >> 12 gives a cap of 2048.
        int scaled = base * steerLimits[tier][0];
        int speedCap = scaled >> 12;
        motion.coasting = true;
        motion.braking = false;
        motion.speed += motion.car.getAcceleration();

        boolean gripOk;
        if (gripOk = motion.state.acceptsKey(priority)) {
            // Sharper turns lower the cap. A steerDot of 0 allows 704, while 2048 gives 352, which
            // is lifted to the floor of 512.
            speedCap = GameMain.clamp(speedCap, 0, Math.max((4096 - Math.abs(steerDot)) * 704 >> 12, 512));
        }
        motion.speed = GameMain.clamp(motion.speed, 0, speedCap);
        if (gripOk && length < 4000 && motion.speed > 176) {
            motion.speed -= 15;
            motion.speed = GameMain.clamp(motion.speed, 0, speedCap);
        }

        int cap = speedCap;
        int len2 = length;
        Driver m3 = motion;
        // Near the aim in an active state, the car stops coasting and brakes a further 36 per
        // tick, still kept within the cap.
        if (!(motion.state.isActiveState() && len2 < 4000)) {
            return;
        }
        m3.coasting = false;
        m3.braking = true;
        m3.speed -= 36;
        m3.speed = GameMain.clamp(m3.speed, 0, cap);
    }

    /** The reference car's position, which the catch-up term measures from. */
    private Vec3 getAnchorPoint() {
        return this.rightPoint.car.getPhysics().getRestPosition();
    }
}
