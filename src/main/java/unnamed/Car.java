/*
 * Ties one car's CarPhysics body to its Driver, a ground CarQuad and three collision Skeletons
 * built from the physics bones. Each frame, update turns the controller's speed and steering into
 * a drive force, tracks skid and heat, and sets whether the car is active from its distance to the
 * camera. The collision checks OR bits into contactFlags and queue damage through addDamage;
 * flushDamage applies it, gated by a cooldown that update counts down. resetWheels clears the
 * contact state and repositions the skeletons. heat, skidAmount, rollAngle, particleType and
 * damageLevel are static, so every Car instance shares them.
 */
package unnamed;

public final class Car {
    private CarPhysics physics;
    private Driver controller;
    private CarQuad quad;
    private Skeleton[] wheels;
    private int damage;

    /**
     * Bone indices into physics.getBones() for each Skeleton group; group 2 holds all eight bones
     * of groups 0 and 1.
     */
    private static final int[][] wheelGroups = {{0, 1, 7, 6}, {2, 3, 5, 4}, {0, 1, 7, 6, 2, 3, 5, 4}};
    
    private boolean active;
    private boolean inContact;
    private int contactFlags;
    private Vec3 contactPoint;
    
    /**
     * -1 while the car is not leaning forward; otherwise the millisecond time at which checkStall
     * first saw the lean.
     */
    private long stallStartTime;

    /**
     * Static, so shared by all cars. It rises by 4096 per skidding step and falls by 12288
     * otherwise, floored at 0.
     */
    private static int heat = 0;
    /**
     * Set by updateHeat to whether the last high-detail step skidded.
     */
    private boolean recovering;

    /**
     * Largest damage amount queued since the last flushDamage, not a sum.
     */
    private int pendingDamage;
    /**
     * Set by checkProximity when a render is deferred; flushPendingReset consumes it.
     */
    private boolean wasHit;
    private boolean enabled;

    private int ammo;
    
    private boolean highDetail;
    
    /**
     * Post-incremented on each resetPhysics call and passed to physics.render; as a byte it wraps
     * from 127 to -128.
     */
    private byte frameCounter;
    
    private int carType;
    
    /**
     * Half of carStats column 4, for example 750 for type 0. resetWheels uses it as the forward
     * distance of the axle groups from the rest position.
     */
    private int wheelOffset;

    /**
     * -1 when not stunned. spawnAt stamps the current time, and updateStun resets it after
     * stunDuration milliseconds.
     */
    private long stunStart;
    private boolean crashed;
    
    /**
     * The input argument is ignored. The flag is set by checkStall and cleared only by spawnAt.
     */
    public final boolean isCrashed(KeyState input) { return crashed; }

    public final boolean isRecovering() {
        return recovering;
    }

    /**
     * type indexes a row of carStats (rows 0..4) and the matching rows of bodyExtents and
     * cameraOffsets. The quad is 1.5 times columns 4 and 2, so type 0 gives 2250 by 930.
     */
    public Car(int type) {
        this.carType = type;

        // Column 1 of carStats is max health and is not passed to CarPhysics.
        this.physics = new CarPhysics(carStats[type][0], carStats[type][2], carStats[type][3],
                carStats[type][4], carStats[type][5], carStats[type][6], carStats[type][7], carStats[type][8]);
        
        // Must run after physics is built, because the skeletons take their bones from it.
        this.initWheels(type);
        this.quad = new CarQuad(carStats[type][4] * 3 / 2, carStats[type][2] * 3 / 2);
        this.active = true;
        this.highDetail = false;
        this.stallStartTime = -1L;
        this.enabled = true;
        this.contactFlags = 0;
        this.stunStart = -1L;
        this.crashed = false;
        
        this.contactPoint = new Vec3(0, 0, 0);
    }

    /**
     * Builds the three Skeletons from wheelGroups. For type 0 (column 4 = 1500), the axle groups
     * get state 6000/9 = 666 and the whole-body group gets 6000/7 = 857.
     */
    private void initWheels(int type) {
        this.wheels = new Skeleton[3];
        int[] stats = carStats[type];
        this.wheelOffset = stats[4] >> 1;

        int index = 0;

        for (int group = 0; group < 3; ++group) {
            int count = wheelGroups[group].length;
            this.wheels[group] = new Skeleton(count);

            // the two axle groups and the whole-body group get different weights
            if(group < 2) {
                this.wheels[group].setState((stats[4] << 2) / 9);
                // Only the two axle groups are marked dirty.
                this.wheels[group].markDirty(0x3);
            } else {
                this.wheels[2].setState((stats[4] << 2) / 7);
            }

            for (int bone = 0; bone < count; ++bone) {
                int boneIndex = wheelGroups[group][bone];
                this.wheels[group].setBone(bone, this.physics.getBones()[boneIndex]);
            }

            this.wheels[group].setNeighbors(this.wheels);
        }
    }

    /**
     * A pose of 0 does nothing. Otherwise the pose is applied with no terrain, a zero force vector
     * and zero steering and factor; the pooled vector is returned afterwards.
     */
    public final void spawnEffect(int pose) {
        if (pose != 0) {
            Vec3 direction = GameMain.obtainVector3(0, 0, 0);
            this.physics.applyPose(pose, null, direction, 0, 0);
            GameMain.releaseVector3(direction);
        }
    }

    /**
     * Per-frame step for an enabled car: drive force, skid and heat, activity by camera distance,
     * stun blinking, marker puffs, damage smoke, cooldown and the quad transform. A disabled
     * car skips all of it.
     */
    public final void update(int state, Terrain terrain, ChaseCamera camera) {
        // A disabled car skips everything, including the cooldown countdown and the quad update.
        if(!this.enabled) return;

        // Drive force is the forward axis times the controller speed. It stays zero while stunned,
        // at speed 0, or while leaning forward.
        Vec3 pose = GameMain.obtainVector3(0, 0, 0);
        if (!isStunned() && this.controller.getSpeed() != 0 && !this.physics.isLeaningForward()) {
            pose.copyFrom(this.physics.getForwardAxis());
            pose.scale(this.controller.getSpeed());
        }

        int steering = this.controller.getSteering();
        int value;
        
        if (this.highDetail) {
            // Steering keeps full strength while the speed is at most 292. A speed of 500 gives
            // 496, so steering*496/704, about 70 percent.
            value = Math.min(704, 996 - this.controller.getSpeed());
            steering = steering * value / 704;
        }

        // Physics is stepped only for a non-zero state, and only when the car is touching
        // something, still moving, or being driven.
        if (state != 0 && (this.inContact || this.physics.isMoving() || this.controller.getSpeed() != 0)) {
            // The column 11 + damage index factor is scaled by 4096 - skidAmount, clamped to
            // [1000, 4096], over 4096. A skid of 2048 halves it, and a skid above 3096 leaves
            // 1000/4096. A standing car gets no steering.
            this.physics.applyPose(state, terrain, pose, this.physics.isStanding() ? 0 : steering,
                    this.carStats[this.carType][11 + this.getDamageIndex()] * (this.highDetail ? GameMain.clamp(4096 - this.skidAmount, 1000, 4096) : 4096) >> 12);

            // Skid needs speed above 400 and |steering| above 380. For speed 500 and steering 500:
            // (100*32336)>>12 = 789, side 120, then 789*24480>>12 = 4715. That is above 500, so it
            // skids: sparks at bones 5 and 4, and heat rises.
            if (this.highDetail && !this.physics.isStanding()) {
                value = this.controller.getSpeed();
                int side = this.controller.getSteering();
                // Below 300 the skid and the shared heat are zeroed. The else branch below then
                // still runs updateHeat(false) and halves the already-zero skid.
                if (value < 300) {
                    this.skidAmount = 0;
                    heat = 0;
                }

                if (value > 400) {
                    value = (value - 400) * 32336 >> 12;
                    side = Math.abs(side);
                    side = Math.max(side - 380, 0);
                    value = value * (side * 204) >> 12;
                    if (Math.abs(value) > 500) {
                        this.skidAmount = value;
                        ParticleSystem.spawnParticle(this.physics.getBones()[5].getPosition(), 1);
                        ParticleSystem.spawnParticle(this.physics.getBones()[4].getPosition(), 1);
                        this.updateHeat(true);
                    } else {
                        this.updateHeat(false);
                        this.skidAmount /= 2;
                    }
                } else {
                    this.updateHeat(false);
                    this.skidAmount /= 2;
                }
            }
        }

        GameMain.releaseVector3(pose);
        
        // only cars near the camera are considered active
        Vec3 reference = camera.getEye();
        // Differences are widened to long so that the squares cannot overflow. The limit
        // 1358954496 is 36864 squared, so a car is active within 36864 units of the eye.
        long dx = this.physics.getRestPosition().x - reference.x;
        long dy = this.physics.getRestPosition().y - reference.y;
        long dz = this.physics.getRestPosition().z - reference.z;
        if (dx * dx + dy * dy + dz * dz < 1358954496L) {
            this.active = true;
        } else {
            this.active = false;
        }

        // blink while stunned
        if (this.isActive() && this.isStunned() && GameMain.frameCount % 4 >= 2) {
            this.active = false;
        }

        // Spawns two puffs at the type's cameraOffsets point and its z-mirrored twin. Each point
        // is rotated by the offset transform with its translation cleared, then moved by the saved
        // translation.
        if (this.highDetail && KeyState.wasPressed(10) && this.isActive()) {
            Pose transform = this.physics.getOffsetTransform();
            Vec3 origin = GameMain.obtainBlankVector3();
            transform.getTranslation(origin);
            transform.clearTranslation(0, 0, 0);
            Vec3 marker = GameMain.obtainVector3(cameraOffsets[this.carType][0], cameraOffsets[this.carType][1], cameraOffsets[this.carType][2]);
            transform.transformPointInto(marker, marker);
            marker.add(origin);
            ParticleSystem.spawnPuff(marker, 10);
            marker.set(cameraOffsets[this.carType][0], cameraOffsets[this.carType][1], -cameraOffsets[this.carType][2]);
            transform.transformPointInto(marker, marker);
            marker.add(origin);
            ParticleSystem.spawnPuff(marker, 10);
            GameMain.releaseVector3(marker);
            GameMain.releaseVector3(origin);
        }

        // Smoke interval is 10 - damage/35, floored at 6: damage 0 gives 10, damage 140 and above
        // give 6. The random value around it is then floored at 2.
        if (state > 0 && this.highDetail) {
            int type = particleType;
            int interval = 10 - this.damage / 35;
            if (interval < 6) {
                interval = 6;
            }

            value = GameMain.randomRange(interval - 2, interval + 2);
            if (value <= 2) {
                value = 2;
            }

            if (damageLevel > 0 && GameMain.frameCount % value == 0) {
                Vec3 emitPoint = GameMain.obtainBlankVector3();
                this.addWheelOffsets(emitPoint);
                Vec3 velocity = GameMain.obtainVector3Copy(GameMain.unitYVector3);
                velocity.scale(8);
                velocity.translate(GameMain.randomRange(-100, 100), GameMain.randomRange(-100, 100), GameMain.randomRange(-100, 100));
                ParticleSystem.emitAt(emitPoint, velocity, type);
                // At particle type 7 a second emission of type 6 is added, with twice the upward
                // speed.
                if (particleType == 7) {
                    this.addWheelOffsets(emitPoint);
                    velocity.copyFrom(GameMain.unitYVector3);
                    velocity.scale(16);
                    velocity.translate(GameMain.randomRange(-100, 100), GameMain.randomRange(-100, 100), GameMain.randomRange(-100, 100));
                    ParticleSystem.emitAt(emitPoint, velocity, 6);
                }

                GameMain.releaseVector3(velocity);
                GameMain.releaseVector3(emitPoint);
            }

            ParticleSystem.decaySparks();
        }

        // Counts down the gate that applyDamage sets to 2, so damage is accepted again after two
        // enabled updates.
        if (this.cooldown > 0) {
            --this.cooldown;
        }

        // Gives the quad a heading, the terrain height and the normal under the rest position,
        // plus the bone matrices.
        Vec3 forward = GameMain.obtainBlankVector3();
        Vec3 normal = GameMain.obtainBlankVector3();
        forward.copyFrom(this.physics.getForwardAxis());
        // Flattened to the horizontal before normalizing, so the quad gets a ground heading.
        forward.y = 0;
        forward.normalize();
        reference = this.physics.getRestPosition();
        int height = terrain.heightAt(reference.x, reference.z);
        terrain.normalAt(reference.x, reference.z, normal);
        this.quad.updateTransform(forward, this.physics.getBoneMatrices(), height, normal);
        GameMain.releaseVector3(normal);
        GameMain.releaseVector3(forward);
    }

    /**
     * Heat climbs 4096 per skidding call, and each non-skidding call removes three calls' worth.
     */
    private void updateHeat(boolean recovering) {
        this.recovering = recovering;
        if ((heat += recovering ? 4096 : -12288) < 0) {
            heat = 0;
        }

    }

    /**
     * Scale is 4096 - heat*4096/1228800, floored at 0. For example, 150 consecutive skid steps
     * (heat 614400) give 2048, and 300 give 0. Low detail always returns 4096.
     */
    public final int getHeatScale() {
        int scale = 4096;
        if (this.highDetail) {
            scale = Math.max(4096 - (int) (((long) heat << 12) / 1228800), 0);
        }

        return scale;
    }

    /**
     * Target roll is min(speed*20, 4096) times steering*27 clamped to ±4096, both >>12, then times
     * 150 >>12, so it peaks at about ±150. Speed 100 and steering 100 give 2700*2000>>12 = 1318,
     * then 1318*150>>12 = 48. From 0 the shared rollAngle moves 15 toward that.
     */
    public final void applySteering() {
        if (this.highDetail && !this.physics.isStanding()) {
            int speed = this.controller.getSpeed();
            int steer = this.controller.getSteering();
            speed = Math.min(speed * 20, 4096);
            
            steer *= 27;
            if (steer < -4096) {
                steer = -4096;
            } else if (steer > 4096) {
                steer = 4096;
            }

            speed = steer * speed >> 12;
            speed = speed * 150 >> 12;
            
            steer = speed - rollAngle;     
            
            // limit the roll change per step to 15
            if (speed > rollAngle) {
                speed = Math.min(steer, 15);
            } else {
                speed = Math.max(steer, -15);
            }

            rollAngle += speed;
            this.physics.setTiltOffset(-rollAngle);
        }

    }

    /**
     * Picks the carStats column triple: 0 unless high detail with a terrain, then 3 per count.
     * Rows have 21 columns, so count must stay within 0..3.
     */
    private int getDamageIndex() {
        return Level.terrain != null && this.highDetail ? 3 * Level.terrain.getDetailLevel() : 0;
    }

    /**
     * Keeps the maximum, so hits of 5 and 8 in one frame queue 8, not 13.
     */
    private void addDamage(int amount) {
        if (amount > this.pendingDamage) {
            this.pendingDamage = amount;
        }

    }

    /**
     * Pending damage is cleared even when applyDamage rejects it during cooldown.
     */
    public final void flushDamage() {
        if (this.pendingDamage > 0) {
            this.applyDamage(this.pendingDamage);
            this.pendingDamage = 0;
        }

    }

    public final int getContactFlags() {
        return this.contactFlags;
    }

    /**
     * Column 9 of the selected triple. Low-detail cars are scaled by Level.getLastMarker()/4096
     * unless the marker is 12; for example, 700 with marker 2048 gives 350.
     */
    public final int getTopSpeed() {
        int speed = this.carStats[this.carType][9 + this.getDamageIndex()];
        if (!this.highDetail && Level.getLastMarker() != 12) {
            speed = speed * Level.getLastMarker() >> 12;
        }

        return speed;
    }

    /**
     * Integer third of getTopSpeed, for example 700 gives 233.
     */
    public final int getBoostSpeed() {
        return this.getTopSpeed() / 3;
    }

    public final int getAcceleration() {
        return this.carStats[this.carType][10 + this.getDamageIndex()];
    }

    public final int getAmmo() {
        return this.ammo;
    }

    public final void setAmmo(int ammo) {
        this.ammo = ammo;
    }

    public final int getMaxHealth() {
        int type = this.carType;
        return carStats[type][1];
    }

    public static final int getMaxHealthOf(int type) {
        return carStats[type][1];
    }

    public final void setHighDetail(boolean highDetail) {
        this.highDetail = highDetail;
    }

    public final boolean isHighDetail() {
        return this.highDetail;
    }

    public final CarPhysics getPhysics() {
        return this.physics;
    }

    public final void setController(Driver controller) {
        this.controller = controller;
    }

    public final Driver getController() {
        return this.controller;
    }

    /**
     * Reports whether the controller's nitro is active.
     */
    public final boolean isControllerReady() {
        return this.controller.getNitro().isActive();
    }

    /**
     * The first lean-forward call starts the timer and applies 20 to 30 damage, subject to
     * cooldown. Still leaning after 1500 ms sets crashed and clears the timer, so the cycle can
     * repeat. A call while not leaning clears the timer.
     */
    public final void checkStall() {
        if (!this.physics.isLeaningForward()) {
            this.stallStartTime = -1L;
        } else {
            if (this.stallStartTime >= 0L) {
                if (System.currentTimeMillis() - this.stallStartTime >= 1500L) {
                    this.stallStartTime = -1L;
                    
                    crashed = true;
                }
            } else {
                this.stallStartTime = System.currentTimeMillis();
                applyDamage(GameMain.randomRange(20, 30));
            }

        }
    }

    /**
     * The quad is drawn only when refresh is set and the car is active, scaled by 4096 minus the
     * physics average weight. The physics and the nitro are drawn on every call.
     */
    private void resetPhysics(boolean first, boolean second, boolean refresh) {
        if (refresh && this.isActive()) {
            this.quad.setScale(4096 - this.physics.getAverageWeight());
            this.quad.render(0);
        }

        this.physics.render(first, second, this.controller.isBraking(), this.controller.isCoasting(), controller.getSteering(), this.frameCounter++);
        this.controller.getNitro().render(this.physics, this.controller.camera);
    }

    /**
     * The flag is ignored; physics is drawn with first set and all controls zero.
     */
    public final void reset(boolean flag) {
        this.physics.render(true, false, false, false, 0, 0);
    }

    /**
     * The three flags are ignored; an active car is drawn without the quad.
     */
    public final void resetIfActive(boolean first, boolean second, boolean third) {
        if (this.isActive()) {
            this.resetPhysics(false, false, false);
        }

    }

    /**
     * Works only in XZ, with int differences widened before squaring. Within radius 36864, a
     * squared distance more than margin beyond 268435456 (16384 squared) draws at once. With
     * margin 0, 20000 away draws now, while 10000 away sets wasHit for flushPendingReset.
     */
    public final void checkProximity(boolean first, boolean second, boolean third, int x, int z, long margin) {
        long dxSquared;
        long dzSquared;
        if (this.isActive()) {
            int dx = this.physics.getRestPosition().x - x;
            int dz = this.physics.getRestPosition().z - z;
            dxSquared = (long) dx;
            dzSquared = (long) dz;
            if ((dxSquared *= dxSquared) + (dzSquared *= dzSquared) < 1358954496L) {
                if (dxSquared + dzSquared - 268435456L > margin) {
                    this.resetPhysics(false, false, false);
                    return;
                }

                this.wasHit = true;
            }
        }

    }

    /**
     * Draws at most once per call and always clears the flag.
     */
    public final void flushPendingReset(boolean first, boolean second, boolean third) {
        if (this.wasHit) {
            this.resetPhysics(false, false, false);
        }

        this.wasHit = false;
    }

    public final boolean isActive() {
        return this.active && this.enabled;
    }

    /**
     * Clears this frame's contact state. Each skeleton is placed at the rest position plus the
     * forward axis times steerDirections[i]*wheelOffset: +750, -750 and 0 for type 0.
     */
    public final void resetWheels() {
        if (this.enabled) {
            this.inContact = false;
            this.contactFlags = 0;

            for (int wheel = 0; wheel < 3; ++wheel) {
                Vec3 position = GameMain.obtainVector3Copy(this.physics.getRestPosition());
                position.addScaled(this.physics.getForwardAxis(), steerDirections[wheel] * this.wheelOffset);

                this.wheels[wheel].applyPending(position);
                GameMain.releaseVector3(position);
            }

        }
    }

    public final boolean isInContact() {
        return this.inContact;
    }

    /**
     * Skipped entirely while stunned. Only pieces within 2000 in x of group 1's position are
     * tested against each active skeleton.
     */
    public final void checkCollisions(Visibility track) {
        if (this.stunStart >= 0L) {
            return;
        }

        int wheel;
        if (this.enabled) {
            for (int piece = 0; piece < track.getPieceCount(); ++piece) {

                if (Math.abs(((Body) this.wheels[1]).position.x - track.getPiece(piece).getPosition().x) <= 2000) {
                    for (wheel = 0; wheel < 3; ++wheel) {
                        if (this.wheels[wheel].isActive()) {

                            int hit = track.getPiece(piece).checkCollision(this.wheels[wheel]);
                            int[] scratch = Skeleton.getScratch();

                            // Flags accumulate with OR across pieces and groups until resetWheels
                            // clears them.
                            this.contactFlags |= hit;
                            // Bit 4 on the first contact of a frame cuts speed by 1/16 (800
                            // becomes 750) and records the contact point.
                            if ((hit & 4) != 0) {
                                if (!this.inContact) {
                                    this.controller.setSpeed(this.controller.getSpeed() - (this.controller.getSpeed() >> 4));
                                }

                                this.inContact = true;
                                Skeleton.getResult(this.contactPoint);
                            }

                            // Sparks are thrown from the last contact point along the
                            // root-minus-rest vector scaled by 12288.
                            if ((hit & 2) != 0 && this.highDetail) {
                                Vec3 rest = this.physics.getRestPosition();
                                Vec3 impulse = GameMain.obtainVector3Copy(this.physics.getRootPosition());
                                impulse.subtract(rest);
                                impulse.scale(12288);
                                ParticleSystem.spawnSparks(this.contactPoint, impulse);
                                GameMain.releaseVector3(impulse);
                            }

                            if (Skeleton.hasContact(scratch)) {
                                this.addDamage(scratch[2]);
                            }

                            // Vibration strength is 300 for bits 4 or 8 and 100 for bit 16. It
                            // fires only if bit 2 is set or the scratch damage exceeds 3.
                            if (this.highDetail) {
                                int strength = 0;
                                if ((hit & 4) != 0 || (hit & 8) != 0) {
                                    strength = 300;
                                } else if ((hit & 16) != 0) {
                                    strength = 100;
                                }

                                boolean vibrate;
                                if (strength > 0 && ((hit & 2) != 0 || scratch[2] > 3)) {
                                    vibrate = true;
                                } else {
                                    vibrate = false;
                                }

                                if (vibrate) {
                                    GameMain.vibrate2(strength);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * The first wheel hit on any target ends the whole check through the return. The first contact
     * of a frame cuts speed by 1/8 (800 becomes 700), and flag 32 is set.
     */
    public final void checkHits(Checkpoint[] targets) {
        int target;
        if (this.enabled) {
            for (target = 0; target < targets.length; ++target) {
                if (targets[target] != null) {
                    for (int wheel = 0; wheel < 3; ++wheel) {
                        if (targets[target].hitsWheel(this.wheels[wheel])) {
                            int[] scratch = Skeleton.getScratch();
                            if (!this.inContact) {
                                this.controller.setSpeed(this.controller.getSpeed() - (this.controller.getSpeed() >> 3));
                                if (this.highDetail) {
                                    GameMain.vibrate2(300);
                                }
                            }

                            this.inContact = true;
                            this.contactFlags |= 32;
                            Skeleton.getResult(this.contactPoint);
                            Skeleton.scaleContact(409);
                            this.addDamage(scratch[2]);
                            return;
                        }
                    }
                }
            }

        }
    }

    /**
     * Broad phase: rest positions under 4096 apart on every axis, then all nine skeleton pairs.
     * Both cars get flag 1 and a contact point, but damage is queued only on this car. The result
     * is always false.
     */
    public final boolean checkCarCollision(Car other) {
        int own;
        if (this.enabled && other.enabled && GameMain.maxAxisDistance(this.physics.getRestPosition(), other.physics.getRestPosition()) < 4096) {
            for (own = 0; own < 3; ++own) {
                for (int theirs = 0; theirs < 3; ++theirs) {
                    this.wheels[own].resolveCollision(other.wheels[theirs]);
                    int[] scratch = Skeleton.getScratch();
                    if (Skeleton.hasContact(scratch)) {
                        this.wheels[own].solveWith(other.wheels[theirs], scratch);
                        Skeleton.scaleContact(585);
                        this.addDamage(scratch[2]);
                        this.inContact = true;
                        this.contactFlags |= 1;
                        Skeleton.getResult(this.contactPoint);
                        if (this.highDetail || other.highDetail) {
                            Vec3 rest = this.physics.getRestPosition();
                            Vec3 impulse = GameMain.obtainVector3Copy(this.physics.getRootPosition());
                            impulse.subtract(rest);
                            impulse.scale(12288);
                            ParticleSystem.spawnSparks(this.contactPoint, impulse);
                            GameMain.releaseVector3(impulse);
                            if (this.highDetail || other.highDetail) {
                                GameMain.vibrate2(600);
                            }
                        }

                        other.inContact = true;
                        other.contactFlags |= 1;
                        Skeleton.getResult(other.contactPoint);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Starts the stun, which blocks track collisions and blinks the car for stunDuration, and
     * clears the global particle and spark pools.
     */
    public final void spawnAt(Vec3 position, int heading) {
        this.physics.placeOnGround(position, heading);
        this.crashed = false;

        this.stunStart = System.currentTimeMillis();
        ParticleSystem.clearSparks();
        ParticleSystem.clearParticles();
        this.resetWheels();
    }

    /**
     * Also resets the controller, sets assist from option 0, re-enables the car and zeroes damage
     * and the shared particleType.
     */
    public final void restart(int x, int y, int z, int heading) {
        this.physics.placeOnGround(x, y, z, heading);
        this.controller.reset();
        this.controller.setAssist(GameMain.getOption(0) == 1);
        this.active = true;
        this.enabled = true;
        this.setDamage(0);
        particleType = 0;
        ParticleSystem.clearSparks();
        ParticleSystem.clearParticles();
        this.resetWheels();
    }

    /**
     * Moves the physics body and all three skeletons by the same XZ offset.
     */
    public final void shift(int dx, int dz) {
        this.physics.translate(dx, dz);

        for (int wheel = 0; wheel < this.wheels.length; ++wheel) {
            this.wheels[wheel].move(dx, dz);
        }

        if (this.highDetail) {
            Nitro.setParticleSpeed(dx, dz);
        }

    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Damage is capped at 350. High-detail cars map it to a shared level: under 100 is 0, 100-199
     * is 1, 200-299 is 2, and 300 and above is 3, so 250 gives level 2.
     */
    private void setDamage(int value) {
        // damage is capped at 350
        if(value > 350) {
            this.damage = 350;
        } else {
            this.damage = value;
        }

        if (this.highDetail) {
            if (damageLevel != 0 && this.damage < 100) {
                this.setDamageLevel(0);
            }

            if (damageLevel != 1 && this.damage >= 100 && this.damage < 200) {
                this.setDamageLevel(1);
            }

            if (damageLevel != 2 && this.damage >= 200 && this.damage < 300) {
                this.setDamageLevel(2);
            }

            if (damageLevel != 3 && this.damage >= 300) {
                this.setDamageLevel(3);
            }
        }

    }

    /**
     * With cooldown 2 and one decrement per update, hits within the next two updates are dropped.
     * Mask 25 (bits 1, 8, 16) also merges the nitro reserve.
     */
    private void applyDamage(int amount) {
        if (this.cooldown == 0) {
            this.cooldown = 2;
            this.setDamage(this.damage + amount);
            if (this.highDetail && (this.contactFlags & 25) != 0) {
                this.controller.getNitro().mergeReserve();
            }
        }

    }

    /**
     * Each particle starts from the body extents point and moves along the side axis times 256,
     * with ±200 jitter per axis. It is type 6 when randomRange(0, 3) returns 0, otherwise type 7.
     */
    private void spawnParticles(int count) {
        for (int i = 0; i < count; ++i) {
            Vec3 velocity = GameMain.obtainVector3Copy(this.physics.getSideAxis());
            velocity.scale(256);
            velocity.translate(GameMain.randomRange(-200, 200), GameMain.randomRange(-200, 200), GameMain.randomRange(-200, 200));
            
            Vec3 emitPoint = GameMain.obtainBlankVector3();
            this.addWheelOffsets(emitPoint);
            
            // randomly pick particle type 6 or 7
            if (GameMain.randomRange(0, 3) == 0) {
                ParticleSystem.emitAt(emitPoint, velocity, 6);
            } else {
                ParticleSystem.emitAt(emitPoint, velocity, 7);
            }

            GameMain.releaseVector3(emitPoint);
            GameMain.releaseVector3(velocity);
        }

    }

    /**
     * Level 0 leaves particleType unchanged. Level 2 falls through to the break after spawning its
     * burst.
     */
    private void setDamageLevel(int level) {
        damageLevel = level;
        
        
        switch (level) {
            case 1:
                particleType = 3;
                this.spawnParticles(5);
                break;
            case 2:
                particleType = 4;
                this.spawnParticles(10);
            case 0:
            default:
                break;
            case 3:
                particleType = 7;
                this.spawnParticles(15);
        }

        if (this.highDetail) {
            new StringBuffer().append("New damage level: ").append(level).append(" particletype: ").append(particleType).toString();
        }

    }

    /**
     * Overwrites target with the rest position plus forward, side and up offsets from bodyExtents;
     * type 0 is 500 forward and 500 sideways.
     */
    private void addWheelOffsets(Vec3 target) {
        target.copyFrom(this.physics.getRestPosition());
        Vec3 offset;
        (offset = GameMain.obtainBlankVector3()).copyFrom(this.physics.getForwardAxis());
        offset.scale(bodyExtents[this.carType][0]);
        target.add(offset);
        offset.copyFrom(this.physics.getSideAxis());
        offset.scale(this.bodyExtents[this.carType][1]);
        target.add(offset);
        offset.copyFrom(this.physics.getUpAxis());
        offset.scale(this.bodyExtents[this.carType][2]);
        target.add(offset);
        GameMain.releaseVector3(offset);
    }

    public final boolean isStunned() {
        return this.stunStart != -1L;
    }

    /**
     * Stun ends only when this is called after stunDuration milliseconds.
     */
    public final void updateStun() {
        if (this.stunStart != -1L && System.currentTimeMillis() - this.stunStart >= this.stunDuration) {
            this.stunStart = -1L;
        }

    }

    // offsets of the points where damage particles are emitted
    private static final int[][] bodyExtents = {
        {500, 500, 0},   
        {500, 500, 0},  
        {500, 500, 0},   
        {500, 500, 0},   
        {500, 500, 0}, 
        {500, 500, 0},  
        {800, 500, 0}    
    };

    // local points where marker puffs are spawned
    private static final int[][] cameraOffsets = {
        {-1300, 70, 300},   
        {-1200, -80, 385},  
        {-1240, 0, 420},    
        {-1200, 100, 300},  
        {-1200, 80, 300},  
        {-1200, 100, 300},  
        {-1200, 100, 300}  
    };
    
    /**
     * Column 0 and columns 2-8 go to CarPhysics, and column 1 is max health. Columns 9-20 are four
     * triples of top speed, acceleration and pose factor, selected by getDamageIndex.
     */
    private static final int[][] carStats = {
        {0, 14,  620, 300,  1500, 2200, 160, 3400, 2,     700, 7, 4096,      700, 7, 4096,       700, 7, 4096,       700, 7, 4096},
        {1, 15,  620, 300,  1500, 2000, 160, 4200, 1,     780, 10, 4096,     780, 10, 4096,      780, 10, 4096,      780, 10, 4096},
        {4, 16,  620, 300,  1500, 1400, 180, 3800, 0,     700, 10, 4096,     700, 10, 4096,      700, 10, 4096,      700, 10, 4096},
        {2, 17,  663,  60,  1100, 1800, 256, 3400, 0,     670, 10, 4096,     670, 10, 4096,      670, 10, 4096,      670, 10, 4096},
        {3, 18,  620, 300,  1300, 3500, 160, 3400, 2,     650, 10, 4096,     650, 10, 4096,      1000, 10, 5096,      650, 10, 4096},
    };

    /**
     * Static, so one skid value is shared by all cars. It feeds the steering factor in update.
     */
    private static int skidAmount = 0;

    /**
     * Static roll offset shared by all cars, moved at most 15 per applySteering call.
     */
    private static int rollAngle = 0;
    
    /**
     * Stun length in milliseconds.
     */
    private static int stunDuration = 1500;


    private int cooldown = 0;

    /**
     * Forward sign for each skeleton group in resetWheels: front, back and centre.
     */
    private static final int[] steerDirections = {1, -1, 0};
    private static int particleType = 0;
    private static int damageLevel = 0;
}
