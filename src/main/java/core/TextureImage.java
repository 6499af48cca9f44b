package core;

import android.graphics.Bitmap;

/** An image's size in pixels and its region within its texture. */
public class TextureImage {
    public final float width;
    public final float height;
    private final float texX;
    private final float texY;
    private final float texWidth;
    private final float texHeight;
    /** The picture, or null when the image is a region of a texture made elsewhere. */
    public final Bitmap bitmap;

    /**
     * texX, texY, texWidth and texHeight are fractions of the texture. texX 0.25 and texWidth 0.5
     * give U from 0.25 to 0.75.
     */
    public TextureImage(float width, float height, float texX, float texY, float texWidth, float texHeight) {
        this.width = width;
        this.height = height;
        this.texX = texX;
        this.texY = texY;
        this.texWidth = texWidth;
        this.texHeight = texHeight;
        this.bitmap = null;
    }

    /** The whole of a picture. */
    public TextureImage(Bitmap bitmap) {
        // Width and height are in pixels; the region is the whole texture, 0..1.
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.texX = 0;
        this.texY = 0;
        this.texWidth = 1;
        this.texHeight = 1;
        this.bitmap = bitmap;
    }

    /** Images are made with their picture, so there is nothing left to load. */
    public void ensureLoaded() {
    }

    public float getLeftU() {
        return texX;
    }

    public float getTopV() {
        return texY;
    }

    public float getRightU() {
        return texX + texWidth;
    }

    public float getBottomV() {
        return texY + texHeight;
    }

    public float getTexX() {
        return texX;
    }

    public float getTexY() {
        return texY;
    }

    public float getTexWidth() {
        return texWidth;
    }

    public float getTexHeight() {
        return texHeight;
    }
}
