/*
 * Builds an M3G Appearance from the PNG resource name + ".png". The texture samples only the base
 * level with nearest filtering, repeats on both axes and replaces the fragment colour. Polygons
 * are flat-shaded, with no culling, no perspective correction and alpha writes enabled. An
 * IOException from loading the image reaches the caller.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public final class TexturedAppearance {
     Appearance appearance;

    public TexturedAppearance(String name, boolean alpha) throws IOException {
	    Image image = Image.createImage(name + ".png");
	    // alpha selects RGBA so the PNG's transparency is kept; RGB drops it.
	    Image2D image2d = new Image2D(alpha ? Image2D.RGBA : Image2D.RGB, image);
	    Texture2D texture = new Texture2D(image2d);
	    texture.setBlending(Texture2D.FUNC_REPLACE);
	    texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
	    texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
	    PolygonMode polygonmode = new PolygonMode();
        polygonmode.setShading(PolygonMode.SHADE_FLAT);
        polygonmode.setCulling(PolygonMode.CULL_NONE);
        polygonmode.setPerspectiveCorrectionEnable(false);
	    CompositingMode compositingmode = new CompositingMode();
	    compositingmode.setAlphaWriteEnable(true);
	    appearance = new Appearance();
	    appearance.setCompositingMode(compositingmode);
	    appearance.setPolygonMode(polygonmode);
	    appearance.setTexture(0, texture);
    }
}
