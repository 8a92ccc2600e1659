/*
 * Drives an M3G World each frame: a Background, a white ambient light, a camera swapped in by
 * setActiveCamera, pooled model meshes, two rows of single-quad meshes and one 200-quad overlay
 * mesh. A frame starts with render, which binds Graphics3D to the target, hides what was enabled
 * last frame and zeroes the per-pool counters. placeMesh, drawSprite, updateMeshes and flushQuads
 * then re-enable and position meshes, and renderScene hides empty groups, draws the World and
 * releases the target. All state is static, and init must run once before any other call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class WorldRenderer {
    /**
     * CompositingMode.ALPHA, the blending placeMesh gives a model whose first mesh-creating
     * placement has bit 0 of height set.
     */
    private static int blendMode = 64;
    /**
     * Staging for one drawSprite quad: four corners of three coordinates and four pairs of texture
     * coordinates, the same strides updateMeshes reads per quad; allocated once by init.
     */
    private static int[] transformBuffer, scratchBuffer;
    private static Graphics3D graphics3D;
    private static Background background;
    private static Light light;
    /**
     * drawSprite and camera-relative updateMeshes dereference this, so setActiveCamera must have
     * run before them.
     */
    private static ViewCamera activeCamera;

    /**
     * Row 0 holds 16 front quads and row 1 holds 51 back quads, all built by initMeshes.
     * pooledMeshes keeps up to 16 instances per model index, each created by placeMesh on first
     * use.
     */
    private static Mesh[][] segmentMeshes, pooledMeshes;
    private static Mesh overlayMesh;
    /**
     * layerGroups[0] and [1] parent the two quad rows; objectGroups[i] stays null until model i is
     * placed twice in one frame.
     */
    private static Group[] layerGroups, objectGroups;
    private static World world;
    /**
     * Meshes enabled so far this frame, per model and per quad row. Each count is also the index
     * of the next free mesh, and render sets them back to zero.
     */
    private static int[] usedCounts, segmentCounts;
    private static Image backgroundImage;
    /**
     * Filled by GameMain.buildRotation and read by drawSprite as a 2x2 matrix in fixed point with
     * 4096 as one, hence the shifts by 12.
     */
    private static final int[] cameraRotation = new int[4];

    private static short[] positionBuffer, texCoordBuffer;
    /**
     * One shared pose that holds the camera translation for camera-relative quads in updateMeshes.
     */
    private static Pose transformScratch = new Pose();
    private static TriangleStripArray quadStrips;
    private static VertexBuffer quadVertices;
    private static VertexArray quadTexCoords, quadPositions;
    private static int[] stripIndices;
    /**
     * Overlay staging for 800 vertices (200 quads of four), with three position shorts and two
     * texture shorts per vertex; writeQuadPositions, writeJitteredVertices and writeVertices fill
     * them, and flushQuads copies them into the VertexArrays.
     */
    private static short[] quadPositionData, quadTexCoordData;
    /** An empty quad, all four corners at the origin, for the unused quad slots. */
    private static final short[] emptyQuad = new short[12];
    /**
     * Quad capacity of the overlay, set by initQuads; flushQuads pads up to it.
     */
    private static int objectCount;

    public static void init() {
        background = new Background();
        // Depth clear is on, so each frame's depth buffer starts empty.
        background.setDepthClearEnable(true);
        light = new Light();
        // Colour -1 is 0xFFFFFFFF, so this is a full-intensity white ambient light.
        light.setMode(Light.AMBIENT);
        light.setColor(-1);
        light.setIntensity(1.0F);
        world = new World();
        world.setBackground(background);
        world.addChild(light);
        // One group slot, counter and 16-mesh pool per entry of GamePaths.modelPaths, so the model
        // indices match that list.
        objectGroups = new Group[GamePaths.modelPaths.length];
        pooledMeshes = new Mesh[GamePaths.modelPaths.length][16];
        usedCounts = new int[GamePaths.modelPaths.length];
        // The overlay appearance only gets alpha write here; flushQuads adds texture and polygon
        // mode on its first call.
        Appearance appearance = new Appearance();
        CompositingMode compositingMode = new CompositingMode();
        compositingMode.setAlphaWriteEnable(true);
        appearance.setCompositingMode(compositingMode);
        initQuads(200);
        overlayMesh = new Mesh(quadVertices, quadStrips, appearance);
        // User ID -1 marks the overlay as not yet textured, which flushQuads checks.
        overlayMesh.setUserID(-1);
        world.addChild(overlayMesh);
        // initMeshes creates layerGroups, so it has to run before the two addChild calls below.
        initMeshes();
        // Allocated only on the first init, then kept.
        if (transformBuffer == null) {
            transformBuffer = new int[12];
            scratchBuffer = new int[8];
        }
        world.addChild(layerGroups[0]);
        world.addChild(layerGroups[1]);
    }

    public static void setBackgroundImage(Image image) {
        // The Image2D is rebuilt only when a different Image object arrives, so passing the same
        // image every frame costs one comparison.
        if (backgroundImage != image) {
            backgroundImage = image;
            // Format 99 is Image2D.RGB, so the image is copied without alpha.
            Image2D image2D = new Image2D(99, image);
            background.setImage(image2D);
            // REPEAT (33) across x and BORDER (32) down y: the image tiles horizontally, and area
            // outside it vertically takes the background colour.
            background.setImageMode(33, 32);
        }
    }

    public static void setBackgroundCrop(int x, int y, int width, int height) {
        background.setCrop(x, y, width, height);
    }

    public static final void setBackgroundColor(int color) {
        background.setColor(color);
    }

    /**
     * Starts a frame: binds Graphics3D to the target, then disables every mesh enabled in the
     * previous frame and zeroes the counters, so only what is placed before renderScene is drawn.
     */
    public static void render(Graphics graphics) {
        int i;
        if (graphics3D == null)
            graphics3D = Graphics3D.getInstance();
        try {
            // Depth buffer on; hints 12 are DITHER | TRUE_COLOR.
            graphics3D.bindTarget(graphics, true, 12);
        } catch (Exception e) {
        }
        // placeMesh fills each pool from index 0 upward, so only the first usedCounts[i] meshes
        // can be enabled, and only that prefix needs turning off.
        for (i = usedCounts.length - 1; i >= 0; i--) {
            int used = usedCounts[i];
            if (used > 0) {
                usedCounts[i] = 0;
                Mesh[] meshes = pooledMeshes[i];
                for (int j = used - 1; j >= 0; j--) {
                    Mesh node = meshes[j];
                    node.setRenderingEnable(false);
                }
            }
        }
        int count = segmentCounts[0];
        if (count > 0) {
            Mesh[] meshes = segmentMeshes[0];
            for (i = count - 1; i >= 0; i--) {
                Mesh node = meshes[i];
                node.setRenderingEnable(false);
            }
            segmentCounts[0] = 0;
        }
        count = segmentCounts[1];
        if (count > 0) {
            Mesh[] meshes = segmentMeshes[1];
            for (i = count - 1; i >= 0; i--) {
                Mesh node = meshes[i];
                node.setRenderingEnable(false);
            }
            segmentCounts[1] = 0;
        }
        Node node = overlayMesh;
        node.setRenderingEnable(false);
    }

    /**
     * Must follow render, which bound the target that releaseTarget frees here.
     */
    public static final void renderScene() {
        int[] is = usedCounts;
        // A model group with no instance this frame is hidden as a whole, and placeMesh re-enables
        // it on its next first placement. Models never grouped have a null slot, and render
        // already disabled their meshes one by one.
        for (int i = objectGroups.length - 1; i >= 0; i--) {
            Node node = objectGroups[i];
            if (node != null && is[i] == 0)
                node.setRenderingEnable(false);
        }
        if (segmentCounts[0] == 0)
            layerGroups[0].setRenderingEnable(false);
        if (segmentCounts[1] == 0)
            layerGroups[1].setRenderingEnable(false);
        graphics3D.render(world);
        graphics3D.releaseTarget();
    }

    public static void setActiveCamera(ViewCamera camera) {
        // The camera node is swapped in the world only when a different ViewCamera is passed; the
        // pose below is copied on every call.
        if (activeCamera != camera) {
            if (activeCamera != null)
                world.removeChild((activeCamera).camera);
            world.addChild(camera.camera);
            world.setActiveCamera(camera.camera);
            activeCamera = camera;
        }
        Pose pose = camera.getPose();
        Transform transform = null;
        if (pose != null)
            transform = pose.transform;
        // A null pose gives a null transform, which M3G treats as identity.
        camera.camera.setTransform(transform);
    }

    public static final ViewCamera getActiveCamera() {
        return activeCamera;
    }

    /**
     * Enables the next pooled instance of model index at pose, creating its Mesh on first use.
     * Each model is capped at 16 instances per frame, and later calls in that frame return without
     * drawing.
     */
    public static void placeMesh(int index, Pose pose, int width, int height) {
        int count = usedCounts[index];
        if (count >= 16)
            return;
        usedCounts[index] = count + 1;
        Mesh node = pooledMeshes[index][count];
        Group group = objectGroups[index];
        // While a model is placed only once per frame, its mesh stays a direct child of the world.
        // The first time a second instance appears, mesh 0 moves into a new group that is kept
        // from then on, so renderScene can hide all instances together.
        if (group == null) {
            if (count == 0)
                group = world;
            else {
                // second instance: move the first mesh into its own group
                Mesh firstMesh = pooledMeshes[index][0];
                world.removeChild(firstMesh);
                group = new Group();
                group.addChild(firstMesh);
                group.setRenderingEnable(true);
                world.addChild(group);
                objectGroups[index] = group;
            }
        }
        if (node == null) {
            MeshTemplate template = ImageCache.getModel(index);
            // Each template appearance is set up once, by the first placement that creates a mesh
            // for it, using texture 0's texture, polygon mode and compositing mode. The
            // CompositingMode is the same object as texture 0's, so the depth-test and blending
            // changes below reach every appearance that holds it.
            if (!template.ready) {
                TexturedAppearance texturedAppearance = ImageCache.getTexture(0);
                Appearance appearance = texturedAppearance.appearance;
                CompositingMode compositingMode = appearance.getCompositingMode();
                PolygonMode polygonMode = appearance.getPolygonMode();
                Texture2D texture2D = appearance.getTexture(0);
                Appearance templateAppearance = template.appearance;
                templateAppearance.setTexture(0, texture2D);
                templateAppearance.setPolygonMode(polygonMode);
                templateAppearance.setCompositingMode(compositingMode);
                compositingMode.setDepthTestEnable(true);
                // Bit 0 of height selects alpha blending and layer 2. Because ready is set only
                // once, the first placement's height decides this for every later instance of the
                // model.
                if ((height & 0x1) != 0) {
                    compositingMode.setBlending(blendMode);
                    templateAppearance.setLayer(2);
                }
                // Index 28 is drawn on layer 6 whatever the height bit says.
                if (index == 28)
                    templateAppearance.setLayer(6);
                template.ready = true;
            }
            Mesh[] nodes = pooledMeshes[index];
            VertexBuffer vertexBuffer = template.vertexBuffer;
            IndexBuffer indexBuffer = template.indexBuffer;
            Appearance appearance = template.appearance;
            // Instances share the template's vertex, index and appearance objects; only the node
            // and its transform differ per instance.
            node = new Mesh(vertexBuffer, indexBuffer, appearance);
            nodes[count] = node;
            group.addChild(node);
        }
        node.setTransform(pose != null ? pose.transform : null);
        node.setRenderingEnable(true);
        // renderScene hid this group if the model was unused last frame, so the first instance of
        // the frame shows it again.
        if (count == 0 && group != world)
            group.setRenderingEnable(true);
    }

    /**
     * Builds one quad rotated by spriteData[2] about its centre, oriented like the active camera
     * and placed at translation, and passes it to updateMeshes.
     */
    public static void drawSprite(int[] translation, int spriteIndex, int[] spriteData, int flags, Pose poseOverride) {
        int[] rotation;
        // Texture coordinates for the corners, in order (s5,s4), (s5,s6), (s3,s6), (s3,s4), go
        // into scratchBuffer to match the corner order built below.
        int scratchOffset = GameMain.writeVertex2(scratchBuffer, 0, spriteData[5], spriteData[4]);
        scratchOffset = GameMain.writeVertex2(scratchBuffer, scratchOffset, spriteData[5], spriteData[6]);
        scratchOffset = GameMain.writeVertex2(scratchBuffer, scratchOffset, spriteData[3], spriteData[6]);
        GameMain.writeVertex2(scratchBuffer, scratchOffset, spriteData[3], spriteData[4]);
        GameMain.buildRotation(cameraRotation, -spriteData[2]);
        rotation = cameraRotation;
        // spriteData[7] == 64 picks scale 81920 (20.0 in 4096 fixed point), and anything else
        // picks 2048 (0.5). Example: spriteData[0] = 100 gives halfWidth 50, or 2000 with the
        // large scale.
        int scale = spriteData[7] == 64 ? 81920 : 2048;
        int halfWidth = scale * spriteData[0] >> 12;
        int halfHeight = scale * spriteData[1] >> 12;
        // Corners are (+w,+h), (+w,-h), (-w,-h), (-w,+h), each rotated and shifted back out of
        // fixed point. z stays 0, so the quad lies in the pose's xy plane.
        int vertexOffset = GameMain.writeVertex3(transformBuffer, 0, rotation[0] * halfWidth + rotation[2] * halfHeight >> 12, rotation[1] * halfWidth + rotation[3] * halfHeight >> 12, 0);
        vertexOffset = GameMain.writeVertex3(transformBuffer, vertexOffset, rotation[0] * halfWidth - rotation[2] * halfHeight >> 12, rotation[1] * halfWidth - rotation[3] * halfHeight >> 12, 0);
        vertexOffset = GameMain.writeVertex3(transformBuffer, vertexOffset, -rotation[0] * halfWidth - rotation[2] * halfHeight >> 12, -rotation[1] * halfWidth - rotation[3] * halfHeight >> 12, 0);
        GameMain.writeVertex3(transformBuffer, vertexOffset, -rotation[0] * halfWidth + rotation[2] * halfHeight >> 12, -rotation[1] * halfWidth + rotation[3] * halfHeight >> 12, 0);
        // Borrowed from GameMain's pool and returned with releaseBlock once updateMeshes has
        // copied its transform into a mesh.
        Pose pose = GameMain.obtainBlock();
        int[][] fixedMatrix;
        // The camera's orientation is reused so the quad takes the view's rotation, and only the
        // translation column is replaced by the sprite position.
        if (activeCamera.getPose() != null) {
            fixedMatrix = activeCamera.getPose().toFixedMatrix();
        } else {
            pose.reset();
            fixedMatrix = pose.toFixedMatrix();
            fixedMatrix[0][0] = 100;
            fixedMatrix[1][1] = 100;
            fixedMatrix[2][2] = 100;
        }
        fixedMatrix[0][3] = translation[0];
        fixedMatrix[1][3] = translation[1];
        fixedMatrix[2][3] = translation[2];
        pose.setFromFixedMatrix(fixedMatrix);
        // A non-relative call, so renderFlags bits 8 and 16 choose the row.
        updateMeshes(1, transformBuffer, scratchBuffer, flags, pose, false);
        GameMain.releaseBlock(pose);
    }

    /**
     * Builds the two quad rows. Each row is a hidden group of hidden single-quad meshes sharing
     * one appearance and one triangle strip.
     */
    private static void initMeshes() {
        segmentMeshes = new Mesh[2][];
        layerGroups = new Group[2];
        segmentCounts = new int[2];
        // The local index list 0,1,3,2 turns four corners ordered around the quad into a
        // two-triangle strip; it is separate from the static stripIndices.
        int[] stripIndices = new int[4];
        stripIndices[0] = 0;
        stripIndices[1] = 1;
        stripIndices[2] = 3;
        stripIndices[3] = 2;
        int[] stripLengths = new int[1];
        stripLengths[0] = 4;
        PolygonMode frontPolyMode = new PolygonMode();
        // Culling 162 is CULL_NONE, so quads show from both sides; blending 64 is ALPHA.
        frontPolyMode.setCulling(162);
        TexturedAppearance spriteSheetA = ImageCache.getTexture(0);
        CompositingMode frontCompMode = new CompositingMode();
        frontCompMode.setBlending(64);
        frontCompMode.setAlphaWriteEnable(true);
        Appearance frontAppearance = new Appearance();
        frontAppearance.setTexture(0, spriteSheetA.appearance.getTexture(0));
        frontAppearance.setCompositingMode(frontCompMode);
        frontAppearance.setPolygonMode(frontPolyMode);
        frontAppearance.setLayer(2);
        Group frontLayer = layerGroups[0] = new Group();
        frontLayer.setRenderingEnable(false);

        // This one strip is shared by every mesh in both rows.
        TriangleStripArray frontStrip = new TriangleStripArray(stripIndices, stripLengths);
        Mesh[] frontMeshes = segmentMeshes[0] = new Mesh[16];
        for (int i = 0; i < 16; i++) {
            VertexBuffer vertexBuffer = new VertexBuffer();
            // Each mesh owns four-vertex arrays of 16-bit values, so updateMeshes can rewrite them
            // in place. Texture coordinates scale by 1/255, so 255 maps to 1.0.
            VertexArray vertexArray = new VertexArray(4, 3, 2);
            VertexArray vertexArray1 = new VertexArray(4, 2, 2);
            vertexBuffer.setPositions(vertexArray, 1.0F, null);
            vertexBuffer.setTexCoords(0, vertexArray1, 0.003921569F, null);
            Mesh mesh = frontMeshes[i] = new Mesh(vertexBuffer, frontStrip, frontAppearance);
            mesh.setRenderingEnable(false);
            frontLayer.addChild(mesh);
        }
        PolygonMode backPolyMode = new PolygonMode();
        backPolyMode.setCulling(162);
        CompositingMode backCompMode = new CompositingMode();
        // Back row uses blending 65 (ALPHA_ADD) with depth writes off, so these quads add colour
        // without blocking what is drawn after them; layer 4 draws them after layer 2.
        backCompMode.setBlending(65);
        backCompMode.setDepthWriteEnable(false);
        backCompMode.setAlphaWriteEnable(true);
        Appearance backAppearance = new Appearance();
        backAppearance.setTexture(0, spriteSheetA.appearance.getTexture(0));
        backAppearance.setCompositingMode(backCompMode);
        backAppearance.setPolygonMode(backPolyMode);
        backAppearance.setLayer(4);
        Group backLayer = layerGroups[1] = new Group();
        backLayer.setRenderingEnable(false);
        Mesh[] backMeshes = segmentMeshes[1] = new Mesh[51];
        for (int i = 0; i < 51; i++) {
            VertexBuffer vertexBuffer = new VertexBuffer();
            VertexArray vertexArray = new VertexArray(4, 3, 2);
            VertexArray vertexArray1 = new VertexArray(4, 2, 2);
            vertexBuffer.setPositions(vertexArray, 1.0F, null);
            vertexBuffer.setTexCoords(0, vertexArray1, 0.003921569F, null);
            Mesh mesh = backMeshes[i] = new Mesh(vertexBuffer, frontStrip, backAppearance);
            mesh.setRenderingEnable(false);
            backLayer.addChild(mesh);
        }
        // Staging reused by updateMeshes for one quad at a time.
        positionBuffer = new short[12];
        texCoordBuffer = new short[8];
    }

    /**
     * Copies count quads, 12 position ints and 8 texture ints each, into the next free meshes of
     * one row and enables them. Row 1 is used for camera-relative quads or when renderFlags has
     * bit 8 or 16, and row 0 otherwise.
     */
    public static void updateMeshes(int count, int[] vertexData, int[] texCoords, int renderFlags, Pose pose, boolean relativeToCamera) {
        int segment = 0;
        // Without texture coordinates nothing is drawn; this camera-relative case returns before
        // vertexData is changed.
        if (texCoords == null && relativeToCamera)
            return;
        if (relativeToCamera) {
            // Camera-relative mode needs the active camera to be a ChaseCamera, or the cast throws
            // ClassCastException.
            ChaseCamera cam = (ChaseCamera) activeCamera;
            Vec3 eye = cam.getEye();
            Vec3 target = cam.getTargetPosition();
            int cx = eye.x + target.x;
            int cy = eye.y + target.y;
            int cz = eye.z + target.z;
            // Subtracts the eye-plus-target point from every coordinate in the whole vertexData
            // array, not only count quads, changing the caller's array. The translated scratch
            // pose then adds the point back, so the short casts below see offsets from it.
            for (int i = 0; i < vertexData.length; i += 3) {
                vertexData[i] -= cx;
                vertexData[i+1] -= cy;
                vertexData[i+2] -= cz;
            }
            pose = transformScratch;
            pose.reset();
            pose.translate(cx, cy, cz);
            segment = 1;
        } else if ((renderFlags & 8) != 0 || (renderFlags & 16) != 0)
            segment = 1;
        if (texCoords == null)
            return;
        int[] counts = segmentCounts;
        int meshIdx = counts[segment];
        Mesh[] meshes = segmentMeshes[segment];
        for (int v = 0; v < count; v++) {
            // Once the row is full (16 front or 51 back meshes), the remaining quads are dropped.
            if (meshIdx >= meshes.length)
                return;
            int k = 0;
            // Example: quad v = 2 reads vertexData[24..35] and texCoords[16..23].
            int src = v * 12;
            short[] posBuf = positionBuffer;
            for (int vtx = 0; vtx < 4; vtx++) {
                int idx = src + k;
                int x = vertexData[idx++];
                int y = vertexData[idx++];
                int z = vertexData[idx];
                // The cast keeps the low 16 bits, the size the VertexArrays hold.
                posBuf[k++] = (short) x;
                posBuf[k++] = (short) y;
                posBuf[k++] = (short) z;
            }
            int m = 0;
            int uvBase = v << 3;
            short[] uvBuf = texCoordBuffer;
            for (int vtx = 0; vtx < 4; vtx++) {
                int idx = uvBase + m;
                int u = texCoords[idx++];
                int w = texCoords[idx];
                uvBuf[m++] = (short) u;
                uvBuf[m++] = (short) w;
            }
            Mesh mesh = meshes[meshIdx];
            VertexBuffer vbuf = mesh.getVertexBuffer();
            VertexArray posArray = vbuf.getPositions(null);
            VertexArray texArray = vbuf.getTexCoords(0, null);
            posArray.set(0, 4, posBuf);
            texArray.set(0, 4, uvBuf);
            // M3G copies the transform into the Mesh, so a pooled or scratch pose can be reused
            // afterwards.
            mesh.setTransform(pose != null ? pose.transform : null);
            mesh.setRenderingEnable(true);
            // The first quad in a row this frame re-enables the row's group, which renderScene
            // hides when the row is empty.
            if (meshIdx == 0)
                layerGroups[segment].setRenderingEnable(true);
            meshIdx = ++counts[segment];
        }
    }

    /**
     * Builds the overlay's 200 quads: 800 vertices that all start at zero, with one four-index
     * strip per quad.
     */
    private static void initQuads(int count) {
        stripIndices = new int[800];
        int[] stripLengths = new int[200];
        for (int i = 0; i < 200; i++) {
            stripLengths[i] = 4;
            // Quad i uses vertices 4i to 4i+3 in strip order 0,1,3,2, so quad 2 gives 8, 9, 11,
            // 10.
            int base = i << 2;
            stripIndices[base] = base;
            stripIndices[base + 1] = base + 1;
            stripIndices[base + 2] = base + 3;
            stripIndices[base + 3] = base + 2;
        }
        quadStrips = new TriangleStripArray(stripIndices, stripLengths);
        quadPositionData = new short[2400];
        quadPositions = new VertexArray(800, 3, 2);
        quadPositions.set(0, 800, quadPositionData);
        quadVertices = new VertexBuffer();
        quadVertices.setPositions(quadPositions, 1.0F, null);
        quadTexCoordData = new short[1600];
        quadTexCoords = new VertexArray(800, 2, 2);
        quadTexCoords.set(0, 800, quadTexCoordData);
        // Scale 1/255, so a stored 255 becomes texture coordinate 1.0.
        quadVertices.setTexCoords(0, quadTexCoords, 0.003921569F, null);
        objectCount = 200;
    }

    /**
     * Copies the staged overlay quads into their VertexArrays, textures the overlay mesh on the
     * first call, and enables it at pose for this frame.
     */
    public static final void flushQuads(Terrain system, Pose pose, int skinId) {
        int count = system.getCount();
        // Example: getCount() = 150 gives dstIdx 1800; 50 empty quads follow, count ends at 200
        // and vertexCount at 800.
        int dstIdx = count * 12;
        short[] src = emptyQuad;
        short[] dst = quadPositionData;
        // pad the unused quads with an empty quad
        for (; count < objectCount; count++) {
            System.arraycopy(src, 0, dst, dstIdx, 12);
            dstIdx += 12;
        }
        int vertexCount = count << 2;
        Transform transform = pose.transform;
        quadPositions.set(0, vertexCount, quadPositionData);
        // Texture coordinates are not padded, because the padded quads have zero area and show
        // nothing.
        quadTexCoords.set(0, vertexCount, quadTexCoordData);
        Mesh mesh = overlayMesh;
        // Only the first flush copies texture and polygon mode from skinId's appearance; later
        // skinId values leave the overlay's texture as it was.
        if (mesh.getUserID() < 0) {
            TexturedAppearance ta = ImageCache.getTexture(skinId);
            Appearance src_app = ta.appearance;
            PolygonMode pm = src_app.getPolygonMode();
            Texture2D tex = src_app.getTexture(0);
            Appearance dst_app = mesh.getAppearance(0);
            dst_app.setTexture(0, tex);
            dst_app.setPolygonMode(pm);
            mesh.setUserID(0);
        }
        mesh.setTransform(transform);
        mesh.setRenderingEnable(true);
    }

    /**
     * Writes one 2048-square quad with first and third components (x,y), (x+2048,y),
     * (x+2048,y+2048), (x,y+2048), matching strip order 0,1,3,2. Each corner's second component is
     * an unsigned radii byte times 64, so byte 0xFF gives 16320. Returns dstOffset + 12, the start
     * of the next quad.
     */
    public static final int writeQuadPositions(int dstOffset, int x, int y, int r1, int r2, int r3, int r4, byte[] radii) {
        short[] data = quadPositionData;
        data[dstOffset++] = (short) x;
        data[dstOffset++] = (short) ((radii[r1] & 255) << 6);
        data[dstOffset++] = (short) y;
        data[dstOffset++] = (short) (x + 2048);
        data[dstOffset++] = (short) ((radii[r2] & 255) << 6);
        data[dstOffset++] = (short) y;
        data[dstOffset++] = (short) (x + 2048);
        data[dstOffset++] = (short) ((radii[r3] & 255) << 6);
        data[dstOffset++] = (short) (y + 2048);
        data[dstOffset++] = (short) x;
        data[dstOffset++] = (short) ((radii[r4] & 255) << 6);
        data[dstOffset++] = (short) (y + 2048);
        return dstOffset;
    }

    /**
     * Writes Terrain.particleCount values into quadTexCoordData from dstOffset. It reads
     * particleData from element v after srcIdx and wraps to element 0, adding (random & 7) *
     * table[v], a multiple of 0 to 7 of that element's table entry. Example: with particleCount 4
     * and v = 2 it reads srcIdx+2, +3, +0, +1; the caller advances dstOffset itself.
     */
    public static final void writeJitteredVertices(int dstOffset, int[] particleData, int srcIdx, int v, int count, int tableIdx) {
        int[] table = Terrain.angleTable[tableIdx];
        short[] positions = quadTexCoordData;
        for (int p = 0; p < Terrain.particleCount; p++) {
            positions[dstOffset] = (short) particleData[srcIdx + v];
            int jitter = (Terrain.random.nextInt() & 7) * table[v];
            positions[dstOffset++] += jitter;
            v++;
            if (v == Terrain.particleCount)
                v = 0;
        }
    }

    /**
     * The same copy without jitter or wrap: particleCount values from src[srcIdx] onward go into
     * quadTexCoordData, and the caller advances dstOffset.
     */
    public static final void writeVertices(int dstOffset, int[] src, int srcIdx) {
        short[] dst = quadTexCoordData;
        for (int i = Terrain.particleCount; i > 0; i--)
            dst[dstOffset++] = (short) src[srcIdx++];
    }
}
