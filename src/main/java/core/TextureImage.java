package core;

/** An image's size in pixels and its region within its texture. */
public class TextureImage {
    public final float width;
    public final float height;
    private final float texX;
    private final float texY;
    private final float texWidth;
    private final float texHeight;

    public TextureImage(float width, float height, float texX, float texY, float texWidth, float texHeight) {
        this.width = width;
        this.height = height;
        this.texX = texX;
        this.texY = texY;
        this.texWidth = texWidth;
        this.texHeight = texHeight;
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
