/*
 * Fixed-order tables of classpath resource paths for images, 3D models and MIDI music.
 * WorldRenderer sizes its per-model group slots, counters and mesh pools from modelPaths.length,
 * so a model's position in that list is the index WorldRenderer uses for it.
 */
package unnamed;

public final class GamePaths {
    public static final String[] imagePaths = {
        "/gui/arrow_up.png", "/gui/arrow_down.png", "/win/medal_gold.png", "/win/medal_silver.png"
        , "/win/medal_bronze.png", "/gui/icon_ok.png", "/gui/icon_cancel.png", "/gui/icon_back.png"
        , "/hud/hud.png", "/gui/font_game_enabled.png", "/gui/font_game_disabled.png", "/iplay.png"
        , "/sellaza.png", "/splash.png", "/splashLS.png", "/mudland_front_bg.png"
        , "/mudland_back_bg.png", "/desert_front_bg.png", "/desert_back_bg.png", "/winter_front_bg.png"
        , "/winter_back_bg.png", "/menu_tiles.png", "/flatout_logo.png", "/gui/icon_pause.png"
        , "/gui/icon_quest.png", "/hud/hud_countdown.png", "/hud/hud_nitro.png", "/hud/hud_digits.png"
        , "/hud/hud_minimap_frame.png", "/hud/hud_top_left.png", "/hud/hud_top_center.png", "/hud/hud_top_right.png"
        , "/gui/touchpad.png"
    };
    public static final String[] masterPaths = { "/3d/master", "", "" };
    /**
     * 31 entries, indices 0 to 30; placeMesh puts index 28, "/3d/objArrow", on layer 6, so
     * inserting or reordering entries shifts that index and every later one.
     */
    public static final String[] modelPaths = {
        "/3d/bullit", "/3d/camino", "/3d/compact", "/3d/sting"
        , "/3d/woody", "/3d/objGate", "/3d/objTree", "/3d/objTree2"
        , "/3d/objTreeSnow", "/3d/objTreeSnow2", "/3d/objSilo", "/3d/objFenceMesh"
        , "/3d/objSigns", "/3d/objRottenTree", "/3d/objRottenTree2", "/3d/objCrate"
        , "/3d/objLog", "/3d/objBarrierSnow", "/3d/objBarrierSnow2", "/3d/objBarrier"
        , "/3d/objBarrier2", "/3d/objTires", "/3d/objHaybale", "/3d/objHaybale2"
        , "/3d/objBarrelSnow", "/3d/objBarrel", "/3d/objWheelLeft", "/3d/objWheelRight"
        , "/3d/objArrow", "/3d/objGarage", "/3d/objGarageInterior"
    };
    /**
     * Eight MIDI tracks; the paths keep their spaces and are used exactly as written.
     */
    public static final String[] soundPaths = {
        "/level lost v1.mid", "/level start v2.mid", "/level won v2.mid", "/menu select v1.mid"
        , "/menu v1.mid", "/new lap v2.mid", "/nitro boost v2.mid", "/silent.mid"
    };
}
