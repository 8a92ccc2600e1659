/*
 * Draws a showroom view of one selected car. Each draw call moves the camera's x back and forth
 * between about -1460 and 1460 in eased steps and re-aims the camera at the point held in
 * upVector. It then renders a landmark and the car through WorldRenderer. setCars and then
 * selectCar must run before draw, because draw indexes cars with selectedCar, which starts at -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CarShowroom {

    private ViewCamera viewport;
    private Pose cameraRoot;
    private Pose worldTransform;
    private LightSource camera;
    private Car[] cars;
    /**
     * -1 while the camera x moves toward -1460, 1 while it moves back toward 1460.
     */
    private int transitionState;
    private static final Vec3 INITIAL_OFFSET = new Vec3(550, 1000, 100);
    private Vec3 lightDir;
    private Vec3 upVector;
    private int selectedCar;
    private Vec3 cameraPos;

    public CarShowroom() {
        transitionState = -1;
        upVector = new Vec3();
        cameraPos = new Vec3(500, 1700, 5500);
        lightDir = new Vec3(0, -1250, -4096);
        new Pose();
        // upVector becomes the aim point: the unnormalized lightDir, scaled by 4096 * 2, added to
        // the start position.
        upVector.copyFrom(lightDir);
        upVector.scale(4096 * 2);
        upVector.add(cameraPos);
        worldTransform = new Pose();
        updateCamera();
        viewport = new ViewCamera(GameMain.getScreenWidth(), GameMain.getScreenHeight(), 0, false);
        cameraRoot = new Pose();
        viewport.poseRef = cameraRoot;
        camera = new LightSource(new Vec3(0, 0, 4096), 4096);
        lightDir.normalize();
        selectedCar = -1;
    }

    /**
     * lightDir becomes the unit direction from cameraPos to upVector. cameraPos is then pulled
     * back along it by the 4096 * 2 scale, so a sideways change to cameraPos.x swings the camera
     * around upVector before lookAt builds the pose.
     */
    private void updateCamera() {
        lightDir.copyFrom(upVector);
        lightDir.subtract(cameraPos);
        lightDir.normalize();
        cameraPos.copyFrom(lightDir);
        cameraPos.scale(-4096 * 2);
        cameraPos.add(upVector);
        worldTransform.lookAt(cameraPos, lightDir);
    }

    // Step size follows a cosine of the camera x position, so the sweep eases in and out.
    private int computeStep() {
        int x = cameraPos.x * 0x1671 >> 12;
        int a = 0x1000 + GameMain.cosWave(x);
        a >>= 1;
        a = a * 3;
        a = a / 4;
        a += 1024;
        a = a * 20;
        a = a >> 12;
        return a;
    }

    private boolean advanceTransition() {
        if (cameraPos.x > -1460) {
            cameraPos.x -= computeStep();
            return true;
        }
        return false;
    }

    public final void setCars(Car[] car) {
        cars = car;
    }

    public final void setViewport(int x, int y, int w, int h) {
        viewport.setViewport(0, y, w, h);
    }

    public final void draw(int index, Graphics graphics, int x, int y) {
        if (transitionState >= 0 || advanceTransition())
            ;
        else
            transitionState = 1;
        if (transitionState > 0) {
            boolean flag1 = false;
            if (cameraPos.x < 1460) {
                cameraPos.x += computeStep();
                flag1 = true;
            }
            // At 1460 one leftward step is taken and the state returns to -1, so the two sweeps
            // keep alternating.
            if (!flag1) {
                advanceTransition();
                transitionState = -1;
            }
        }
        cars[selectedCar].spawnEffect(75);
        updateCamera();
        cameraRoot.copyFrom(worldTransform);
        // x and y serve as the top and height of the drawn band; the full-screen clip is restored
        // at the end.
        graphics.setClip(0, x, GameMain.getScreenWidth(), y);
        setViewport(0, x, GameMain.getScreenWidth(), y);
        // The pooled copy has y forced to 300 before it is normalized, and it must be released
        // after use.
        Vec3 vec = GameMain.obtainVector3Copy(lightDir);
        vec.y = 300;
        vec.normalize();
        GameCanvas.drawLandmark(graphics, vec, 0, true);
        GameMain.releaseVector3(vec);
        camera.light.setIntensity(1.0F);
        WorldRenderer.render(graphics);
        WorldRenderer.setActiveCamera(viewport);
        cameraRoot.copyFrom(worldTransform);
        WorldRenderer.placeMesh(29, null, 0, 0);
        WorldRenderer.placeMesh(30, null, 0, 0);
        cars[selectedCar].reset(true);
        WorldRenderer.renderScene();
        graphics.setClip(0, 0, GameMain.getScreenWidth(), GameMain.getScreenHeight());
    }

    public final void selectCar(int oldCar) {
        selectedCar = oldCar;
        Car car = cars[selectedCar];
        ParticleSystem.clearSparks();
        ParticleSystem.clearParticles();
        // Only the camera position is reset; the aim point and sweep state carry over.
        cameraPos.set(500, 1700, 5500);
        car.spawnAt(INITIAL_OFFSET, -1024);
        cameraRoot.copyFrom(worldTransform);
    }

    public final int getSelectedIndex() {
        return selectedCar;
    }
}
