/*
 * Renders a marker's title and description onto a white rounded card bitmap. createImage sizes the
 * bitmap to the widest text plus PADDING on each side, and to the title height plus one line
 * height per description line, then draws each line under the previous one using the font metrics.
 */
package labels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import core.TextureImage;
import styles.LabelStyle;

/**
 * The text a map marker shows when it is selected: a title over a description, whose lines are
 * split at line breaks, on a white card.
 */
public class MapLabel {
    private static final int PADDING = 8;

    private final String title;
    private final String description;
    private final LabelStyle style;

    public MapLabel(String title, String description, LabelStyle style) {
        this.title = title;
        this.description = description;
        this.style = style;
    }

    /** The card's picture. */
    public TextureImage createImage() {
        // An empty description gives no lines, because split would return one empty string that
        // still takes a line's height.
        String[] lines = description.isEmpty() ? new String[0] : description.split("\n");
        Paint.FontMetrics titleMetrics = style.titlePaint.getFontMetrics();
        Paint.FontMetrics lineMetrics = style.descriptionPaint.getFontMetrics();
        float titleHeight = titleMetrics.descent - titleMetrics.ascent;
        float lineHeight = lineMetrics.descent - lineMetrics.ascent;
        float width = style.titlePaint.measureText(title);
        for (String line : lines)
            width = Math.max(width, style.descriptionPaint.measureText(line));
        // For example, a widest text of 100.3, a title 20 high and two 15-high lines give 101 + 16
        // = 117 by 50 + 16 = 66 pixels.
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(width) + 2 * PADDING,
                (int) Math.ceil(titleHeight + lines.length * lineHeight) + 2 * PADDING, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
        card.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), PADDING, PADDING, card);
        // Ascent is negative, so subtracting it puts the baseline one ascent below the top
        // padding; adding descent then reaches the bottom of that line.
        float y = PADDING - titleMetrics.ascent;
        canvas.drawText(title, PADDING, y, style.titlePaint);
        y += titleMetrics.descent;
        for (String line : lines) {
            y -= lineMetrics.ascent;
            canvas.drawText(line, PADDING, y, style.descriptionPaint);
            y += lineMetrics.descent;
        }
        return new TextureImage(bitmap);
    }
}
