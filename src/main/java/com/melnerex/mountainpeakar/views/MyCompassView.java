/*
 * Draws a two-coloured diamond needle centred in the view, with red pointing to the view's top and
 * white to its bottom.
 */
package com.melnerex.mountainpeakar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Compass badge: a needle pointing up, the view being rotated by the heading.
 */
public class MyCompassView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path needle = new Path();

    public MyCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The needle is 70% of the smaller half-size; a 200×100 view gives cx 100, cy 50 and r 35.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) * 0.7f;
        // The one Path is reused for both halves, so it is reset before each.
        needle.reset();
        needle.moveTo(cx, cy - r);
        needle.lineTo(cx + r / 3, cy);
        needle.lineTo(cx - r / 3, cy);
        needle.close();
        paint.setColor(Color.RED);
        canvas.drawPath(needle, paint);
        needle.reset();
        // The white half mirrors the red one below the centre, sharing its 2r/3-wide base.
        needle.moveTo(cx, cy + r);
        needle.lineTo(cx + r / 3, cy);
        needle.lineTo(cx - r / 3, cy);
        needle.close();
        paint.setColor(Color.WHITE);
        canvas.drawPath(needle, paint);
    }
}
