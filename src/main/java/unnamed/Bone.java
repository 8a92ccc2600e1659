/*
 * Moves one point of a body by keeping its last position next to its current one, so the gap
 * between them acts as velocity, while offset gathers pushes added by other code between steps.
 * resolveGround advances the point once, pushes it out of the terrain along the surface normal and
 * reshapes its motion on slopes. reset returns the point to where it was built. Vectors taken from
 * the GameMain pool are released within the same call.
 */
package unnamed;

public final class Bone {
    private boolean resolved;
    private int rotation;
    /**
     * Shared by every bone and rewritten by each resolveGround call, so its content means nothing
     * between calls.
     */
    private static final Vec3 scratch = new Vec3();
    private Vec3 position;
    private Vec3 prevPosition;
    private Vec3 restPosition;
    /**
     * Push added once to the next step's motion, then cleared to zero.
     */
    private Vec3 offset;
    private int kind;
    private int radius;

    public Bone(int type, int x, int y, int z, int r) {
        this.kind = type;
        this.radius = r;
        this.position = new Vec3(x, y, z);
        this.prevPosition = new Vec3(this.position);
        this.restPosition = new Vec3(this.position);
        this.offset = new Vec3();
    }

    /**
     * Copies only kind, current position and radius, so the copy starts at rest with no offset and
     * rotation 0.
     */
    public Bone(Bone src) {
        this(src.kind, src.position.x, src.position.y, src.position.z, src.radius);
    }

    public final void reset() {
        this.position.copyFrom(this.prevPosition);
        this.restPosition.copyFrom(this.prevPosition);
        this.offset.set(0, 0, 0);
        this.resolved = false;
        this.rotation = 0;
    }

    /**
     * Only kind 1 moves. The motion is (position - restPosition) scaled by gravityScale plus
     * offset. Mode 0 discards it, but the ground test and the clearing of offset still run.
     */
    public final void resolveGround(int mode, int gravityScale, Terrain ground) {
        if (this.kind != 1) {
            return;
        }
        scratch.copyFrom(this.position);
        scratch.subtract(this.restPosition);
        scratch.scale(gravityScale);
        scratch.add(this.offset);
        if (mode == 0) {
            scratch.set(0, 0, 0);
        }
        // Rest must take the old position before the step, so the next call sees this step's
        // motion.
        this.restPosition.copyFrom(this.position);
        this.position.add(scratch);
        if (ground != null) {
            int columnY = ground.heightAt(this.position.x, this.position.z);
            // Contact when the terrain height at the new x,z lies above the point's lowest extent,
            // position.y - radius.
            if (columnY > this.position.y - this.radius) {
                Vec3 normal = GameMain.obtainBlankVector3();
                ground.normalAt(this.position.x, this.position.z, normal);
                Vec3 correction = GameMain.obtainVector3Copy(this.position);
                // The vertical lift to radius above the ground is projected onto the normal, so
                // the point moves out along the surface normal rather than straight up.
                correction.y = this.radius + columnY;
                correction.subtract(this.position);
                int dotLen = correction.dot(normal);
                correction.copyFrom(normal);
                correction.scale(dotLen);
                this.position.add(correction);
                if (this.position.y > this.restPosition.y && (normal.x != 0 || normal.z != 0)) {
                    correction.y = 0;
                    // Builds a horizontal direction at right angles to the normal's horizontal
                    // part, dividing by the larger of normal.x and normal.z so the divisor is
                    // never zero. For example, normal (1000, 3000, 2000) gives (4096, 0, -2048).
                    if (Math.abs(normal.z) > Math.abs(normal.x)) {
                        correction.x = 4096;
                        correction.z = -((normal.x << 12) / normal.z);
                    } else {
                        correction.z = 4096;
                        correction.x = -((normal.z << 12) / normal.x);
                    }
                    correction.normalize();
                    // Motion relative to the rest position is split: its part along that direction
                    // is removed, the remainder is scaled by a factor from normal.y, and the
                    // removed part is added back with its own factor.
                    this.position.subtract(this.restPosition);
                    correction.scale(correction.dot(this.position));
                    this.position.subtract(correction);
                    int slopeFactor = GameMain.fourthPower((normal.y - 2048) << 1, 3);
                    this.position.scale(slopeFactor);
                    correction.scale(4096 + (4096 - GameMain.square(normal.y)));
                    this.position.add(correction);
                    this.position.add(this.restPosition);
                }
                GameMain.releaseVector3(correction);
                GameMain.releaseVector3(normal);
            }
        }
        this.offset.set(0, 0, 0);
        this.resolved = false;
    }

    public final int getRadius() {
        return this.radius;
    }

    public final Vec3 getPosition() {
        return this.position;
    }

    public final Vec3 getOffset() {
        return this.offset;
    }

    public final boolean isResolved() {
        return this.resolved;
    }

    public final void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public final void setRotation(int deg) {
        this.rotation = deg;
    }

    public final int getRotation() {
        return this.rotation;
    }

    /**
     * Sets both points to v, so the implicit velocity becomes zero.
     */
    public final void shiftBy(Vec3 v) {
        this.position.copyFrom(v);
        this.restPosition.copyFrom(v);
    }

    /**
     * Adds v to both points, keeping their gap and thus the velocity.
     */
    public final void setPosition(Vec3 v) {
        translate(v.x, v.y, v.z);
    }

    public final void translate(int x, int y, int z) {
        this.position.translate(x, y, z);
        this.restPosition.translate(x, y, z);
    }
}
