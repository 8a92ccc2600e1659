/*
 * Runs the whole game on one background thread started by start(). run() first does one-time
 * setup: language choice, a countdown screen, asset loading behind a progress bar, and timed
 * splash screens. It then loops at a fixed step, reading keys, advancing a small state machine and
 * simulating the active cars, and repaints synchronously after each step. The state codes are 0
 * for the startup menu, 1 for loading, 2 for the race, 3 for splash screens, 4 for the menu and 5
 * for a frozen race. paint() picks menu, overlay or drawGame() by state. The loop body, drawGame()
 * and the key handlers all lock this canvas, so key input never lands in the middle of a
 * simulation step.
 */
package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private MainMenuScreen gameSession;

    public static final int[][] palette = {
            {-10845259, -15320832},
            {-16250880, -16777216},
            {-13018492, -4340002}
    };

    private Thread thread;
    /**
     * Built once in run() from the normalized direction opposite startPosition, with strength
     * 4096.
     */
    private LightSource scene;
    private static final Vec3 startPosition = new Vec3(-2096, 2048, 0);
    /**
     * Scratch vector that run() sets to -startPosition and normalizes before it is handed to the
     * LightSource as the light direction.
     */
    private static Vec3 cameraPosition = new Vec3();

    private ChaseCamera camera;

    private Overlay overlay;
    private Hud hud;

    /**
     * Each row is a splash step. Column 0 is the image id drawn by drawOverlay and column 1 is the
     * display time in milliseconds. Row 0 is shown during loading, and its time is never read
     * because the splash loop starts at row 1.
     */
    private int[][] splashTable = {
            { 11, -1, 11 },
            { 12, 2000, 12 },
            { 13, 10000, 14 }
    };

    /**
     * Row of splashTable to draw, or -1 for none; textIndex likewise indexes GameMain.strings,
     * with -1 for no banner.
     */
    private int splashIndex;
    private int textIndex;

    private Level currentLevel;
    private static Image[] levelImages;

    private final HeightMap heightMap;

    private final Terrain terrain;
    private final Visibility visibility;
    private KeyState keyInput;

    private Car playerCar;
    /**
     * Number of non-null slots after slot 0 in activeCars, counted when a level starts.
     */
    private int extraCarCount;
    private Car[] aiCars;
    private Car[] allCars;
    /**
     * Four slots, with slot 0 as the player's car after a level spawns. Every per-car loop runs
     * over indices 0..activeCarTotal-1, so it needs the filled slots to be the leading ones.
     */
    private Car[] activeCars;
    /**
     * Index into activeCars of the car the camera follows and the HUD describes. It cycles when
     * handleKey returns flag 2.
     */
    private int playerIndex;
    private int activeCarTotal;
    private int state;

    private boolean paused;
    /**
     * Set when a level starts and passed to the camera step, then cleared after each drawn race
     * frame, so only the first frame after a start sees true.
     */
    private boolean redrawPending;
    private boolean running;

    private boolean ready = false;

    private boolean showPosition = false;

    /**
     * Player position in world units, built up from per-step movement. It is measured before the
     * world shift, so recentering the world does not move it. paint shows it divided by 2048 when
     * showPosition is on.
     */
    private int posX = 0;
    private int posY = 0;
    private static boolean frameBusy = false;

    public static boolean exitRequested = false;

    /**
     * Image set currently copied into cache slots 15 and 16. It starts at -1 so the first call
     * always loads.
     */
    private static int loadedImageSet = -1;

    private static final BoundingBox resources = new BoundingBox();

    /**
     * Checkpoint target seen on the previous drawn frame, compared by reference to tell
     * onSceneChanged that the target has just changed.
     */
    private Checkpoint lastTarget = null;

    /**
     * Static tables load before the height map, terrain and visibility objects are built. state
     * starts at 0 so that the first run() performs the one-time setup.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        ImageCache.loadData();
        ParticleSystem.loadTables();
        Terrain.init();
        CarQuad.initOffsets();
        state = 0;
        redrawPending = false;
        heightMap = new HeightMap();
        terrain = new Terrain();
        visibility = new Visibility();
        paused = false;
        running = true;
        splashIndex = -1;
        textIndex = -1;
    }

    /**
     * Advances the loading progress and repaints at once, so that during state 1 the progress bar
     * moves after each loading phase of run().
     */
    private void resetScene()
    {
        GameMain.nextProgressStep();
        repaintNow();
    }

    /**
     * Each image set takes two consecutive cache ids, 15+2*index and 16+2*index, which are copied
     * into the working slots 15 and 16. For example, index 1 copies ids 17 and 18. Failures are
     * swallowed and loadedImageSet is still updated, so a failed set is not retried until another
     * set is requested.
     */
    private static void loadLevelImages(int index) {
        if (loadedImageSet != index || levelImages == null) {
            if (levelImages == null) {
                levelImages = new Image[2];
            }
            try {
                ImageCache.replaceImage(15 + (index << 1), 15);
                ImageCache.replaceImage(15 + (index << 1) + 1, 16);
                levelImages[0] = ImageCache.getImage(15);
                levelImages[1] = ImageCache.getImage(16);
                WorldRenderer.setBackgroundImage(levelImages[1]);
            } catch (Exception e) {
            }
            loadedImageSet = index;
        }
    }

    /**
     * Does nothing when the state is unchanged, so repeated calls from the loop do not redo the
     * side effects. Any change to a state other than 4 resets the menu statics, while entering 4
     * from another state refreshes the menu frame.
     */
    private void setState(int newState)
    {
        if (newState != this.state) {
            if (newState != 4) {
                MainMenuScreen.resetStatics();
            } else if (this.state != 4) {
                gameSession.updateFrame(true);
            }
            this.state = newState;
        }
    }

    /**
     * Places the two background images of the given set, working in 4096-scaled fixed point.
     * Vertical placement comes from position.y, and it returns early when the images would be
     * fully off screen. Horizontal scroll comes from the direction of position in the x/z plane.
     * The result is passed to WorldRenderer as a crop rectangle.
     */
    public static void drawLandmark(Graphics g, Vec3 position, int imageSet, boolean markerOnly)
    {
        loadLevelImages(imageSet);
        int viewHeight = GameMain.getScreenHeight();
        int depth = position.y + 800;
        // 2457/4096 is about 0.6. For example, with a screen height of 320 and y = 0, depth is 800
        // and depthScaled is 479. That gives screenZ = 800*160>>12 + 160 = 191 and screenHeight =
        // 479*160>>12 + 160 = 178.
        int depthScaled = depth * 2457 >> 12;
        int centerY = viewHeight >> 1;
        int screenZ = (depth * centerY >> 12) + centerY;
        int screenHeight = (depthScaled * centerY >> 12) + centerY;
        Image image = levelImages[0];
        Image image2 = levelImages[1];
        int h1 = image.getHeight();
        int h2 = image2.getHeight();
        int y1 = screenZ - (h1 * 3500 >> 12);
        int y2 = screenHeight - (h2 << 12 >> 12);
        // Skips the work when the first image ends above the top edge or the second starts below
        // the bottom edge.
        if (y1 <= -h1 || y2 >= viewHeight) {
            return;
        }

        // horizontal scroll of the background follows the view direction
        Vec3 dir = GameMain.obtainVector3Copy(position);
        // Flattening y makes the angle depend only on the horizontal direction.
        dir.y = 0;
        dir.normalize();
        int rawAngle = GameMain.fixedAngle(dir.x, dir.z);
        GameMain.releaseVector3(dir);
        int angle = GameMain.wrapRange(rawAngle, 0, 4096);
        if (image2 != null) {
            int w2 = image2.getWidth();
            int sn = angle * w2;
            // Scrolls six image widths per 4096 angle units. For example, with w2 = 200 and angle
            // 1024, tx = 1024*200*6>>12 = 300 before wrapping.
            int tx = sn * 6 >> 12;
            tx = GameMain.modRange(tx, -w2, 0);
            // An offset of -w2 shows the same pixels as 0, so it is folded to 0 to keep the crop
            // start in one canonical form.
            if (tx == -w2) {
                tx = 0;
            }
            WorldRenderer.setBackgroundCrop(-tx, -y2, GameMain.getScreenWidth(), GameMain.getScreenHeight());
        }
    }

    /**
     * Renders one race frame. It steps the camera, then draws background, terrain, cars, track,
     * scenery and particles in back-to-front passes, then the HUD. camX/camZ is a point on the far
     * side of the eye from the camera target, and distSq is the player's squared distance from it.
     * Both go to every culling call.
     */
    private synchronized void drawGame(Graphics g)
    {
        int dt = camera
                .computeCameraStep(activeCars[playerIndex], terrain, redrawPending);
        int camX = camera.getEye().x - (camera.getTargetPosition().x << 1);
        int camZ = camera.getEye().z - (camera.getTargetPosition().z << 1);
        int dx = activeCars[playerIndex].getPhysics().getRestPosition().x - camX;
        int dz = activeCars[playerIndex].getPhysics().getRestPosition().z - camZ;
        // Computed in long so squaring large world offsets cannot overflow int.
        long distSq = (long) dx * dx + (long) dz * dz;

        // Paints black bars over the area above the scroll position and over the bottom text line
        // when present. It then clips drawing and the camera viewport to the band between them.
        if (state == 2 || state == 5) {
            g.setColor(0);
            if (GameMain.scrolling) {
                g.fillRect(0, 0, GameMain.getScreenWidth(), GameMain.scrollPosition);
            }
            if (GameMain.hasScrollbar) {
                g.fillRect(0,
                        GameMain.getScreenHeight()
                                - GameMain.lineHeight, GameMain
                                .getScreenWidth(),
                        GameMain.lineHeight);
            }
            g.setClip(0, GameMain.scrollPosition, GameMain
                    .getScreenWidth(),
                    GameMain.visibleCount + 1);
            camera.setViewport(0, GameMain.scrollPosition,
                    GameMain.getScreenWidth(),
                    GameMain.lastVisibleIndex + 1);
        }
        drawLandmark(g, camera.getTargetPosition(),
                terrain.getSkyIndex(), false);
        WorldRenderer.render(g);
        try {
            WorldRenderer.setActiveCamera(camera);

            terrain.draw(camera, 0, 0, camX, camZ, dt, true,
                    visibility);
            // First car pass, before the track is drawn. Visible opponents run their proximity
            // check here.
            updateCars(true, camX, camZ, distSq);
            Level.gameState
                    .drawTrack(camera, this.activeCars[this.playerIndex],
                            camX, camZ, distSq);
            visibility.updatePieces(camera, camX, camZ, distSq);
            // Second car pass, after the scenery pieces, which finishes pending resets.
            updateCars(false, camX, camZ, distSq);
            ParticleSystem.drawParticles();
            // Sparks are rendered only while the viewed car's speed exceeds 30.
            if (this.activeCars[this.playerIndex].getPhysics().computeSpeed() > 30) {
                ParticleSystem.renderSparks();
            }
            Level.gameState.drawTrackBatch(camera,
                    this.activeCars[this.playerIndex]);
            this.visibility.refreshPieces();
            frameBusy = false;
            // Checkpoint progress is judged for slot 0 even when playerIndex has cycled the view
            // to another car.
            Vec3 playerPos = this.activeCars[0].getPhysics().getRestPosition();
            Checkpoint target = Level.gameState
                    .getTarget(this.activeCars[0]);
            if (target != null) {
                Checkpoint lastCp = Level.gameState
                        .getPreviousTarget(this.activeCars[0]);
                if (lastCp != null) {
                    Vec3 pos = GameMain.obtainBlankVector3();
                    target.drawCurrent(pos);
                    Vec3 lastPos = GameMain.obtainBlankVector3();
                    lastCp.drawCurrent(lastPos);
                    // True when the player is farther from the previous checkpoint than 1.5 times
                    // (6144/4096) the gap between the previous and current checkpoints. For
                    // example, with checkpoints 1000 apart the threshold is 1500.
                    boolean nearTarget = GameMain.octagonalDistance(playerPos, lastPos) > GameMain.octagonalDistance(lastPos, pos) * 6144 >> 12;
                    Level.gameState.onSceneChanged(dt, camera,
                            nearTarget, lastTarget != target);
                    GameMain.releaseVector3(lastPos);
                    GameMain.releaseVector3(pos);
                }
            }
            lastTarget = target;
        } catch (Exception e) {
        } finally {
            // In finally, so the 3D scene is still flushed when a drawing step throws. The
            // exception itself is swallowed.
            WorldRenderer.renderScene();
        }

        // The HUD boost count follows playerCar, not the car at playerIndex.
        hud.boostLevel = playerCar.getController().getNitro().getBoostCount();
        Level.gameState.paint(GameMain.getGraphics());
        redrawPending = false;
    }

    /**
     * Called twice per race frame. f=true is the pass before the track and f=false the pass after.
     * Both passes apply steering to every active car. Only opponents that pass the camera range
     * test get the pass-specific call, and the player car only gets resetIfActive in the second
     * pass.
     */
    private void updateCars(boolean f, int camX, int camZ, long distSq) {
        if (!f) {
            activeCars[playerIndex].resetIfActive(
                    false, false, false);
        }
        // Pooled scratch vector, released at the end of the method so the pool does not run dry.
        Vec3 localPos = GameMain.obtainBlankVector3();
        for (int i = 0; i < activeCarTotal; i++) {
            activeCars[i].applySteering();
            if (i != playerIndex) {
                localPos.copyFrom(activeCars[i].getPhysics().getRestPosition());
                if (Visibility.isInRange(camera, camX, camZ,
                        localPos, false)) {
                    if (f) {
                        activeCars[i].checkProximity(false,
                                false, false, camX, camZ, distSq);
                    } else {
                        activeCars[i].flushPendingReset(
                                false, false, false);
                    }
                }
            }
        }
        GameMain.releaseVector3(localPos);
    }

    public final void sizeChanged(int i0, int i1) {
    }

    /**
     * Repaints only when the splash row or banner text actually changes.
     */
    private void setSplash(int index, int text) {
        if (index != this.splashIndex || text != this.textIndex) {
            this.splashIndex = index;
            this.textIndex = text;
            repaintNow();
        }
    }

    private void drawOverlay() {
        if (splashIndex != -1) {
            // Draws the image id from column 0 of the chosen splash row.
            GameMain.drawCenteredImage(splashTable[splashIndex][0]);
        }
        if (textIndex != -1) {
            // The banner sits 36 pixels above the bottom edge.
            GameMain.drawBanner(GameMain.strings[textIndex],
                    -16776961, GameMain.getScreenHeight() - 36);
        }
    }

    /**
     * Draws nothing until run() has built the menu session and opened its first page. Debug position is shown in units of
     * 2048 world units (>>11).
     */
    protected final void paint(Graphics g) {
        if (gameSession == null || gameSession.getCurrentPage() < 0) {
            return;
        }
        GameMain.setGraphics(g);
        switch (state) {
            case 0: // menu
            case 4:
                gameSession.paintScreen(GameMain.getGraphics());
                break;
            case 1: // loading
                drawOverlay();
                GameMain.drawProgressBar();
                break;
            case 2: // race
            case 5: // frozen, no time step
                drawGame(GameMain.getGraphics());
                break;
            case 3: // splash screens
                drawOverlay();
                break;
        }
        // Counts the frame for the FPS display in every state that passes the guard.
        GameMain.updateFps();
        if (this.showPosition) {
            GameMain.setTextColor(-20705);
            GameMain.drawText(0, 0, new StringBuffer().append("Pos ").append(this.posX >> 11).append(",").append(this.posY >> 11).toString());
        }
        GameMain.drawMessage();
        GameMain.reservedHook();
    }

    /**
     * The setup block runs only while state is still 0. A thread started again later by start()
     * goes straight to the main loop, because state has left 0 by then.
     */
    public final void run()
    {
        if (running && state == 0) {
            GameMain.initDisplay(getWidth(), getHeight(), this);
            GameMain.loadMathTables();
            GameMain.initInputBuffers();
            keyInput = new KeyState();
            gameSession = new MainMenuScreen();
            gameSession.loadMenuData();
            BitmapFont.loadFonts();
            gameSession.layout();
            GameMain.reloadLanguage();
            GameMain.initOptions(5, Colors.colors);
            boolean languageLoaded = GameMain.loadOptions();
            // With no saved options, option 2 is reset to 0 and a language must be chosen. When
            // more than one language exists, the menu loop runs until updateState reports bit
            // 0x100. With exactly one, the first available of ids 0..4 is loaded. With none, id 0
            // is loaded.
            if (!languageLoaded) {
                GameMain.setOption(2, 0);
            }
            if (!languageLoaded) {
                int langCount = GameMain.countLanguages();
                if (langCount > 1) {
                    gameSession.skipAnimations = true;
                    gameSession.resetSelection();
                    boolean waiting = false;
                    while (!waiting) {
                        // While paused, the loop neither reads input nor repaints, but it keeps
                        // throttling so that it does not spin.
                        if (!paused) {
                            keyInput.endFrame();
                            int r = updateState();
                            repaintNow();
                            waiting = (r & 0x100) != 0;
                        }
                        GameMain.reservedHook();
                        GameMain.throttleFrame();
                    }
                    gameSession.selectLevel();
                    gameSession.skipAnimations = false;
                } else if (langCount == 1) {
                    for (int i = 0; i < 5; i++) {
                        if (GameMain.isLanguageAvailable(i)) {
                            GameMain.loadLanguage(i);
                            break;
                        }
                    }
                } else {
                    GameMain.loadLanguage(0);
                }
            }
            gameSession.handleSoundToggle();

            // Countdown starts at 10000 and drops by 75 per unpaused frame, so after 40 frames it
            // shows 7000. The loop ends only when updateState returns bit 0x200, not when the
            // count runs out.
            int cd = 10000;
            boolean countdownDone = false;
            while (!countdownDone) {
                if (!paused) {
                    keyInput.endFrame();
                    int r = updateState();
                    gameSession.showCountdown(cd);
                    repaintNow();
                    countdownDone = (r & 0x200) != 0;
                    cd -= 75;
                }
                GameMain.reservedHook();
                GameMain.throttleFrame();
            }
            GameMain.saveOptions();
            // State 1 makes keyPressed and keyReleased ignore keys while loading.
            setState(1);
            setSplash(0, -1);
            try {
                GameMain.initPools();
                resetScene();
                for (int i = 0; i < GamePaths.imagePaths.length; i++) {
                    // Ids 17..20 are skipped here; loadLevelImages loads them by set through
                    // ImageCache.replaceImage.
                    if (ImageCache.images[i] == null
                            && GamePaths.imagePaths[i] != null
                            && !(i > 16 && i <= 20)) {
                        try {
                            ImageCache.images[i] = Image
                                    .createImage(GamePaths.imagePaths[i]);
                        } catch (Exception ex) {
                        }
                    }
                }
                resetScene();
                String[] mp = GamePaths.modelPaths;
                for (int i = 0; i < GamePaths.modelPaths.length; i++) {
                    if (ImageCache.models[i] == null && mp[i] != null) {
                        try {
                            ImageCache.models[i] = new MeshTemplate(mp[i]);
                        } catch (Exception ex) {
                        }
                    }
                }
                resetScene();
                // Only non-empty paths are loaded. The second constructor argument comes from the
                // value table row 4, column 0, entry i. Unlike the image and model loops, failures
                // here print a stack trace.
                for (int i = 0; i < GamePaths.masterPaths.length; i++) {
                    if (ImageCache.textures[i] == null
                            && GamePaths.masterPaths[i] != null
                            && GamePaths.masterPaths[i].length() > 0) {
                        try {
                            ImageCache.textures[i] = new TexturedAppearance(
                                    GamePaths.masterPaths[i],
                                    ImageCache.getValue(4, 0, i) == 1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                resetScene();
                WorldRenderer.init();
                overlay = new Overlay(GameMain.getScreenWidth(),
                        GameMain.getScreenHeight());
                hud = new Hud();
                camera = new ChaseCamera(
                        GameMain.getScreenWidth(),
                        GameMain.getScreenHeight());
                camera.setPosition(4096, 2048, 4096);
                camera.setGoal(0, 0, 0);
                new Pose();
                cameraPosition.set(-startPosition.x,
                        -startPosition.y, -startPosition.z);
                cameraPosition.normalize();
                // Light direction is the normalized opposite of startPosition.
                scene = new LightSource(cameraPosition, 4096);
                resetScene();
                loadLevelImages(0);
                try {
                    ImageCache.getImage(0);
                    ImageCache.getImage(0);
                } catch (Exception ex) {
                }
                ParticleSystem.initParticles(0);
                // Five cars are built up front and reused. Slot 0 becomes the default player car
                // and the single active car until a level spawns its entities.
                allCars = new Car[5];
                for (int i = 0; i < 5; i++) {
                    allCars[i] = new Car(i);
                }
                aiCars = new Car[3];
                activeCars = new Car[4];
                playerCar = allCars[0];
                activeCars[0] = playerCar;
                activeCarTotal = 1;
                gameSession.setItems(allCars);
                resetScene();
                // One Race instance serves all ten game-state ids.
                Race cp = new Race(hud, gameSession, terrain, camera);
                GameState.register(0, cp);
                GameState.register(1, cp);
                GameState.register(2, cp);
                GameState.register(3, cp);
                GameState.register(4, cp);
                GameState.register(5, cp);
                GameState.register(6, cp);
                GameState.register(7, cp);
                GameState.register(8, cp);
                GameState.register(9, cp);
                Level.bindContext(heightMap, terrain,
                        visibility);
                Level.loadLevels();
                resetScene();
                MapSprite.preloadModels();
                Fence.initSharedTable();
                MapObject.processModels();
                Checkpoint.terrain = terrain;
                Checkpoint.init();
                boolean unlocked = Level.loadGame();
                // The menu session's saved data is loaded only when the saved game reports
                // unlocked and not every level has been visited.
                if (unlocked && !Level.allVisited()) {
                    gameSession.load();
                }
                resetScene();
                System.gc();
                resetScene();
                resetScene();
            } catch (Exception ex) {
            }
            // Shows splash rows 1 onward with banner 149. Each unpaused frame subtracts 75 from
            // the row's time until it goes negative: the 2000 ms row lasts 27 frames (2000-75*27 =
            // -25). Any held key skips to the next row.
            setState(3);
            int count = splashTable.length;
            for (int i = 1; i < count; i++) {
                setSplash(i, 149);
                // show each splash for its time unless a key skips it
                int ms = splashTable[i][1];
                while (ms >= 0) {
                    if (!paused) {
                        keyInput.endFrame();
                        if (keyInput.anyKeyHeld()) {
                            new StringBuffer().append("drawn splash ").append(i).toString();
                            break;
                        }
                        ms -= 75;
                    }
                    GameMain.throttleFrame();
                }
            }
            // Nulling the paths makes the loading loop above skip these splash images, so
            // releasing them frees them for good.
            GamePaths.imagePaths[11] = null;
            ImageCache.releaseImage(11);
            GamePaths.imagePaths[12] = null;
            ImageCache.releaseImage(12);
            GamePaths.imagePaths[13] = null;
            ImageCache.releaseImage(13);
            // Enters the menu and triggers a confirm on the session before the main loop starts.
            setState(4);
            gameSession.finish();
            gameSession.handleConfirm(true);
        }

        running = true;
        // Runs until the menu's quit bit clears running. Each step runs under the canvas lock, and
        // the repaint happens after the lock is released.
        while (running) {
            synchronized (this) {
                try {
                    keyInput.endFrame();
                    keyInput.updateRepeats();

                    // Debug toggles: each timer is cleared once handled so it fires once. CarQuad 1
                    // is not cleared here.
                    if (KeyState.isTimerRunning(0)) {
                        KeyState.clearTimer(0);
                        GameMain.showMessage("FPS Counter");
                        GameMain.showFps = !GameMain.showFps;
                    }
                    if (KeyState.isTimerRunning(9)) {
                        KeyState.clearTimer(9);
                        GameMain.showMessage("Dbg Checkpoints");
                        Checkpoint.showCheckpoints();
                    }
                    if (KeyState.isTimerRunning(3)) {
                        KeyState.clearTimer(3);
                        GameMain.showMessage("All levels");
                        Level.activateAll();
                    }
                    if (KeyState.isTimerRunning(2)) {
                        KeyState.clearTimer(2);
                        GameMain.showMessage("All vehicles");
                        Level.unlockAll();
                    }
                    if (KeyState.isTimerRunning(4)) {
                        KeyState.clearTimer(4);
                        GameMain.showMessage("All gold");
                        Level.clearPending();
                    }
                    if (KeyState.isTimerRunning(6)) {
                        KeyState.clearTimer(6);
                        Nitro.unlimited = !Nitro.unlimited;
                        GameMain.showMessage(new StringBuffer().append("Unlimited nitro ").append(Nitro.unlimited ? "on" : "off").toString());
                    }
                    if (KeyState.isTimerRunning(7)) {
                        KeyState.clearTimer(7);
                        Race.autoWin = !Race.autoWin;
                        GameMain.showMessage(new StringBuffer().append("Auto Win ").append(Race.autoWin ? "on" : "off").toString());
                    }
                    if (KeyState.isTimerRunning(5)) {
                        KeyState.clearTimer(5);
                        showPosition = !showPosition;
                        GameMain.showMessage(new StringBuffer().append("Show pos ").append(showPosition ? "on" : "off").toString());
                    }
                    // Timer 1 shows its message but is not cleared here, unlike the other timers.
                    if (KeyState.isTimerRunning(1)) {
                        GameMain.showMessage("Win race");
                    }
                    if (KeyState.isTimerRunning(8)) {
                        KeyState.clearTimer(8);
                        GameMain.showMessage("Nimbus-Internal");
                    }

                    int dt;
                    updateState();
                    // State 5 uses a zero step. Per-car input and stun handling are then skipped,
                    // while the updates below still run with dt = 0.
                    dt = !(state == 5) ? 75 : 0;

                    switch (state) {
                        case 2: // race
                        case 5: // frozen, no time step
                            if (dt != 0) {
                                for (int i = 0; i < activeCarTotal; i++) {
                                    Car car = activeCars[i];
                                    if (car.isActive()) {
                                        car.updateStun();
                                        if (!car.isStunned()) {
                                            car.getController().handle(dt, keyInput);
                                        }
                                        car.checkStall();
                                        // A crashed car whose view is not engaged is respawned at
                                        // the target filled in by computeScore, its nitro reserve
                                        // is merged and free look is turned on. Otherwise, any
                                        // active free look is turned off.
                                        if (car.isCrashed(keyInput)
                                                && !Level.gameState
                                                .getViewFor(car).engaged) {
                                            Vec3 target = GameMain.obtainBlankVector3();
                                            car.spawnAt(target, Level.gameState
                                                    .computeScore(car, target));
                                            car.getController().getNitro().mergeReserve();
                                            camera.setFreeLook(true);
                                            GameMain.releaseVector3(target);
                                        } else if (camera
                                                .isFreeLook()) {
                                            camera.setFreeLook(false);
                                        }
                                    }
                                }
                            }
                            camera.updateZoom(activeCars[playerIndex]
                                    .isControllerReady());
                            ParticleSystem.updateParticles(dt);
                            // The player's position before the updates, used below to measure this
                            // step's movement.
                            int prevX = playerCar.getPhysics().getRestPosition().x;
                            int prevZ = playerCar.getPhysics().getRestPosition().z;
                            // The order is physics update, wheel reset, collisions with scenery
                            // and checkpoints, car-against-car checks, then damage flush. Changing
                            // it changes which contacts are seen in the same step.
                            for (int i = 0; i < activeCarTotal; i++) {
                                activeCars[i].update(dt, terrain, camera);
                            }
                            for (int i = 0; i < activeCarTotal; i++) {
                                if (activeCars[i].isActive()) {
                                    activeCars[i].resetWheels();
                                }
                            }
                            for (int i = 0; i < activeCarTotal; i++) {
                                if (activeCars[i].isActive()) {
                                    activeCars[i].checkCollisions(
                                            visibility);
                                    activeCars[i].checkHits(
                                            Checkpoint.getActiveTargets());
                                }
                            }
                            for (int i = 0; i < activeCarTotal; i++) {
                                if (!activeCars[i].isStunned()) {
                                    // j starts at i+1 so each pair is tested once. Pairs are
                                    // skipped when the first car of the pair is stunned.
                                    for (int j = i + 1; j < activeCarTotal; j++) {
                                        if (activeCars[i].isActive()
                                                && activeCars[j].isActive()) {
                                            activeCars[i].checkCarCollision(activeCars[j]);
                                        }
                                    }
                                }
                            }
                            for (int i = 0; i < activeCarTotal; i++) {
                                if (activeCars[i].isInContact()) {
                                    activeCars[i].flushDamage();
                                }
                            }
                            visibility.updateObjects(dt);
                            for (int i = 0; i < activeCarTotal; i++) {
                                activeCars[i].getPhysics().updateLeanFlags();
                                activeCars[i].getPhysics().updateAxesAndMatrices();
                            }
                            posX += playerCar.getPhysics().getRestPosition().x - prevX;
                            posY += playerCar.getPhysics().getRestPosition().z - prevZ;

                            // shift the whole world so the camera stays near the origin
                            Vec3 camPos = camera.getEye();
                            int half = terrain.getWidth() >> 1;
                            // When the camera leaves the centered window of the terrain width,
                            // every world holder is shifted by the same offset. If any one is left
                            // out it falls out of line with the rest.
                            int offsetX = GameMain.wrapOffset(camPos.x, -half, half - 1);
                            int offsetY = GameMain.wrapOffset(camPos.z, -half, half - 1);
                            if (offsetX != 0 || offsetY != 0) {
                                for (int i = 0; i < activeCarTotal; i++) {
                                    activeCars[i].shift(offsetX, offsetY);
                                }
                                ParticleSystem.shiftSparks(offsetX, offsetY);
                                Level.gameState.shiftWorld(offsetX, offsetY);
                                visibility.applyOffset(offsetX, offsetY);
                                camera.shiftWheels(offsetX, offsetY);
                                ParticleSystem.shiftParticles(offsetX, offsetY);
                            }

                            // Flags from the race: 4 returns to the menu, 8 freezes, 0x10 resumes
                            // the race and 2 moves the view to the next car. Because they are
                            // applied in this order, 0x10 wins over 8 when both are set.
                            int progressFlags = Level.gameState.handleKey(dt, keyInput);
                            if ((progressFlags & 4) != 0) {
                                setState(4);
                            }
                            if ((progressFlags & 8) != 0) {
                                setState(5);
                            }
                            if ((progressFlags & 0x10) != 0) {
                                setState(2);
                            }
                            if ((progressFlags & 2) != 0) {
                                // Wraps around. With three active cars the view goes 0, 1, 2, then
                                // back to 0.
                                playerIndex++;
                                if (playerIndex == activeCarTotal) {
                                    playerIndex = 0;
                                }
                            }
                            break;
                    }
                } catch (Exception ex) {
                }
            }
            repaintNow();
            GameMain.throttleFrame();
        }

        // Reached only after running becomes false, through the menu's quit bit in updateState.
        Flatout3D.instance.exitApp();
        thread = null;
    }

    /**
     * Repaints on this thread at once instead of queueing, and counts frames in frameCount.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
        GameMain.frameCount++;
    }

    /**
     * Leaves a running race for the menu. In any other state it does nothing, so a frozen race
     * stays frozen.
     */
    private void onPause() {
        if (state == 2) {
            gameSession.activate();
            setState(4);
        }
    }

    /**
     * Handles one frame of input for the current state and returns the menu's counter bits. It
     * returns 0 in every other state, which is what the startup loops in run() test.
     */
    private int updateState() {
        int input = 0;
        switch (state) {
            case 0: // menu
            case 4:
                gameSession.handleInput(keyInput);
                input = gameSession.getCounter();
                int selected;
                // Bit 2 starts the selected level, using the selected menu index as the level id.
                // The previous level is passed to enter(), and activeCars is refilled by
                // spawnEntities.
                if ((input & 2) != 0) {
                    selected = gameSession.getSelectedIndex();
                    int levelId = selected;
                    camera.reset();
                    new StringBuffer().append("restartFromLevelID ").append(levelId).toString();
                    Level prev = currentLevel;
                    currentLevel = Level.getLevel(levelId);
                    currentLevel.enter(prev, true);
                    Level.gameState.spawnEntities(gameSession.getFocusIndex(),
                            activeCars, allCars, terrain, camera);
                    playerCar = activeCars[0];
                    playerIndex = 0;
                    extraCarCount = 0;
                    // Non-null slots after slot 0 are copied into aiCars and counted. For example,
                    // slots [p, a, b, null] give activeCarTotal 3 and aiCars [a, b, ...].
                    for (int i = 0; i < activeCars.length; i++) {
                        if (i > 0 && activeCars[i] != null) {
                            extraCarCount++;
                            aiCars[i - 1] = activeCars[i];
                        }
                    }
                    activeCarTotal = extraCarCount + 1;
                    redrawPending = true;
                    visibility.applyTerrain();
                    Level.gameState.init();
                    keyInput.clearHeld();
                    // Resets the position readout to the new start point.
                    posX = playerCar.getPhysics().getRestPosition().x;
                    posY = playerCar.getPhysics().getRestPosition().z;
                    setState(2);
                }
                // Bit 0x20 resumes the race, 4 quits the game, and 0x10 and 0x80 confirm with
                // false and true respectively. The counter is then cleared so bits are not handled
                // twice.
                if ((input & 0x20) != 0) {
                    setState(2);
                    keyInput.reset();
                }
                if ((input & 4) != 0) {
                    running = false;
                }
                if ((input & 0x10) != 0) {
                    gameSession.handleConfirm(false);
                }
                if ((input & 0x80) != 0) {
                    gameSession.handleConfirm(true);
                }
                gameSession.resetCounter();
                break;
            case 2: // race
                // Key 9 pauses a running race and resumes a frozen one.
                if (keyInput.isKeyHeld(9)) {
                    onPause();
                }
                break;
            case 5: // frozen, no time step
                if (keyInput.isKeyHeld(9)) {
                    setState(2);
                    this.hud.setLeftIcon(23, -1);
                }
                break;
        }
        return input;
    }

    /**
     * Keys are dropped while loading and before run() has created keyInput.
     */
    public final synchronized void keyPressed(int i0) {
        if (state == 1 || keyInput == null) {
            return;
        }
        keyInput.onKeyPressed(i0);
    }

    public final synchronized void keyReleased(int i0) {
        if (state == 1 || keyInput == null) {
            return;
        }
        keyInput.onKeyReleased(i0);
    }

    public final synchronized void pointerDragged(int i0, int i1) {
    }

    public final synchronized void pointerPressed(int i0, int i1) {
    }

    public final synchronized void pointerReleased(int i0, int i1) {
    }

    /**
     * Creates the game thread only when none exists, at priority 1, the lowest Java thread
     * priority. Every call clears held keys and unpauses, which is why showNotify reuses it.
     */
    public final void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.setPriority(1);
            thread.start();
        }
        if (keyInput != null) {
            keyInput.reset();
        }
        this.paused = false;
    }

    /**
     * Pauses a running race into the menu and stops the run() loops from stepping. During splash,
     * the startup menu or loading, it raises exitRequested instead.
     */
    public final void hideNotify() {
        onPause();
        paused = true;
        keyInput.reset();
        GameMain.stopAllPlayers();
        if (state == 3 || state == 0 || state == 1)
            exitRequested = true;
    }

    public final void showNotify() {
        start();
    }

}
