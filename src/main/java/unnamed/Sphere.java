/*
 * Holds a position with a saved copy, plus a heading and a spin; setPosition records the copy that
 * advance restores.
 */
package unnamed;

public class Sphere {
    public Vec3 position;
    /**
     * Snapshot taken by setPosition.
     */
    private Vec3 delta;
    private int heading;
    private int spin;

    public Sphere() {
        this.position = new Vec3();
        this.delta = new Vec3();
        this.heading = 0;
    }

    public final void setSpin(int spin) {
        this.spin = spin;
    }

    public final int getSpin() {
        return this.spin;
    }

    public final void setHeading(int heading) {
        this.heading = heading;
    }

    public final int getHeading() {
        return this.heading;
    }

    public final Vec3 getPosition() {
        return this.position;
    }

    public void setPosition(int x, int y, int z) {
        this.position.set(x, y, z);
        this.delta.copyFrom(this.position);
    }

    /**
     * Leaves the snapshot alone, so a later advance undoes this move.
     */
    public final void translate(int dx, int dz) {
        this.position.x += dx;
        this.position.z += dz;
    }

    // restores the position last passed to setPosition
    public final void advance() {
        this.position.copyFrom(this.delta);
    }
}
