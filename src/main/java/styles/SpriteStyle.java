package styles;

import core.TextureImage;

/** The style of a map item: its image, and the image it is picked by (null: not pickable). */
public class SpriteStyle extends Style {
    public TextureImage image;
    /**
     * May be the very object held in image, as MarkerStyle sets it.
     */
    public TextureImage pickImage;
}
