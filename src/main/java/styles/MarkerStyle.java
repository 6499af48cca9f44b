package styles;

import android.graphics.Bitmap;

import core.TextureImage;

/** The look of a map marker: its picture, which is also what a tap picks, at a size factor. */
public class MarkerStyle extends SpriteStyle {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Bitmap bitmap;
        private float size = 1f;
        /**
         * At 0 the picture stays centred on its point.
         */
        private float anchorOffset;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        /** Scales the picture's pixel size. */
        public Builder setSize(float size) {
            this.size = size;
            return this;
        }

        /** Moves the picture up by this part of its half height. */
        public Builder setAnchorOffset(float anchorOffset) {
            this.anchorOffset = anchorOffset;
            return this;
        }

        public MarkerStyle build() {
            MarkerStyle style = new MarkerStyle();
            // setBitmap must be called first, since build reads the bitmap's size.
            style.image = new TextureImage(bitmap);
            // Taps pick by the same picture that is drawn.
            style.pickImage = style.image;
            // A 64 px wide bitmap at size 1.5 gives a width of 96 px.
            style.width = bitmap.getWidth() * size;
            style.height = bitmap.getHeight() * size;
            style.anchorY = anchorOffset;
            return style;
        }
    }
}
