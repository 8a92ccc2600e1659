/*
 * Creates a white M3G light with intensity given in 4096ths, so 4096 gives 1.0. The light is
 * turned to face the given direction from the origin.
 */
package unnamed;

import javax.microedition.m3g.Light;

public final class LightSource {
    public Light light = new Light();
    private Pose pose;

    public LightSource(Vec3 position, int intensity) {
        light.setIntensity(0.00024414062F * intensity);
        light.setColor(-1);
        // 129 is M3G's DIRECTIONAL mode, so only the pose's orientation matters.
        light.setMode(129);
        pose = new Pose();
        Vec3 target = position;
        LightSource self = this;
        pose.lookAt(GameMain.zeroVector3, target);
        self.light.setTransform(pose.transform);
    }
}
