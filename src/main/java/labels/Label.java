package labels;

import android.graphics.Bitmap;

import core.TextureImage;
import styles.SymbolStyle;

/** A text label drawn from an icon image. */
public class Label extends LabelData {

    public static class LabelIcon {
        /** size in pixels */
        public final float width;
        public final float height;
        public final int columnCount;
        private final int[] columns;
        public SymbolStyle style;
        /** The icon's picture. */
        public Bitmap image;
        public float offsetX;
        public float offsetY;

        /**
         * @param columns per text column, where the label may be split: the low 16 bits reading
         *                left to right, the high 16 bits mirrored
         */
        public LabelIcon(float width, float height, int[] columns) {
            this.width = width;
            this.height = height;
            this.columns = columns;
            // A null array counts as zero columns; getColumns then returns null.
            this.columnCount = columns == null ? 0 : columns.length;
        }

        /** A copy of the picture, which the caller may recycle. */
        public TextureImage createImage() {
            // image must be set first. The copy is ARGB_8888 and immutable, so recycling the
            // texture's bitmap leaves image intact.
            return new TextureImage(image.copy(Bitmap.Config.ARGB_8888, false));
        }

        public int[] getColumns() {
            // The array itself, not a copy.
            return columns;
        }
    }
}
