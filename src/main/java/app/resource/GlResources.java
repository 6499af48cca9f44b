package app.resource;

import core.TextureImage;

import javax.microedition.khronos.opengles.GL10;

/** GL textures of the images that map symbols are drawn with. */
public class GlResources extends ResourceLoader {

    public GlResources(int budget) {
        super(budget);
    }

    public int loadTexture(GL10 gl, TextureImage image) {
        // ensureLoaded comes before image.bitmap is read, and that bitmap is the key the texture
        // is cached under.
        image.ensureLoaded();
        return loadTexture(gl, image.bitmap);
    }
}
