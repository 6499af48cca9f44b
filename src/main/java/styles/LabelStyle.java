/*
 * Builds the two paints of a map label, title and description, each anti-aliased and set to black
 * text of a given typeface and pixel size.
 */
package styles;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/** The fonts of a map label: one for its title, one for its description. */
public class LabelStyle {
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint descriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * build() hands out this same object, so calls on the builder after build() still change
         * the style already returned.
         */
        private final LabelStyle style = new LabelStyle();

        public Builder setTitleFont(Typeface typeface, int px) {
            setFont(style.titlePaint, typeface, px);
            return this;
        }

        public Builder setDescriptionFont(Typeface typeface, int px) {
            setFont(style.descriptionPaint, typeface, px);
            return this;
        }

        public LabelStyle build() {
            return style;
        }

        private static void setFont(Paint paint, Typeface typeface, int px) {
            paint.setTypeface(typeface);
            paint.setTextSize(px);
            // The colour is set to black on every setFont call, whatever the paint had before.
            paint.setColor(Color.BLACK);
        }
    }
}
