/*
 * Holds an integer range and a selected sub-range, drawn as a track inset by the thumb radius at
 * both ends. toX and toValue convert between values and x positions along that track. A touch-down
 * picks a thumb, moves drag it through the clamping setters, and up or cancel lets it go. Those
 * setters keep rangeMin ≤ selectedMin ≤ selectedMax ≤ rangeMax, so the thumbs never cross.
 */
package com.melnerex.mountainpeakar.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar with two thumbs that select a range of whole numbers, here the distance range
 * of the peaks shown, in km.
 */
public class MySeekBarView extends View {

    private int rangeMin;
    private int rangeMax = 100;
    private int selectedMin;
    private int selectedMax = 100;
    /**
     * The thumb being dragged: -1 none, 0 the minimum, 1 the maximum.
     */
    private int pressedThumb = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The thumb radius is 12 scaled by density; it is also the label text size and the track's
     * inset at each end.
     */
    private final float radius;

    public MySeekBarView(Context context) {
        this(context, null);
    }

    public MySeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = getResources().getDisplayMetrics().density * 12;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius);
    }

    public void setRange(int min, int max) {
        rangeMin = min;
        rangeMax = max;
        // Narrowing the range pulls the selection inside it; widening the range leaves the
        // selection as it was.
        selectedMin = Math.max(selectedMin, min);
        selectedMax = Math.min(selectedMax, max);
        invalidate();
    }

    public void setSelectedMinValue(int value) {
        selectedMin = Math.max(rangeMin, Math.min(value, selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(int value) {
        selectedMax = Math.min(rangeMax, Math.max(value, selectedMin));
        invalidate();
    }

    public Number getSelectedMinValue() {
        return selectedMin;
    }

    public Number getSelectedMaxValue() {
        return selectedMax;
    }

    /**
     * Lets go of a thumb still held.
     */
    public void release() {
        pressedThumb = -1;
        invalidate();
    }

    private float toX(int value) {
        // With width 240, radius 12 and range 0 to 100, the value 50 gives x = 12 + 216 × 0.5 =
        // 120.
        return radius + (getWidth() - 2 * radius) * (value - rangeMin) / (float) (rangeMax - rangeMin);
    }

    private int toValue(float x) {
        float f = (x - radius) / (getWidth() - 2 * radius);
        // The fraction is clamped to 0..1, so touches past either end give rangeMin or rangeMax;
        // the result is rounded to the nearest whole value.
        return Math.round(rangeMin + Math.max(0, Math.min(1, f)) * (rangeMax - rangeMin));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(radius / 3);
        canvas.drawLine(radius, y, getWidth() - radius, y, paint);
        paint.setColor(Color.WHITE);
        canvas.drawLine(toX(selectedMin), y, toX(selectedMax), y, paint);
        canvas.drawCircle(toX(selectedMin), y, radius, paint);
        canvas.drawCircle(toX(selectedMax), y, radius, paint);
        canvas.drawText(selectedMin + " - " + selectedMax + " km", getWidth() / 2f, y - radius, paint);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        int value = toValue(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The thumb nearer the touch is taken; between equal thumbs, the side of the touch.
                float dMin = Math.abs(event.getX() - toX(selectedMin));
                float dMax = Math.abs(event.getX() - toX(selectedMax));
                // With both thumbs at 50 (x = 120), a touch at x = 100 gives the value 41, which
                // is below 50, so the minimum thumb is taken.
                pressedThumb = dMin < dMax || (dMin == dMax && value < selectedMin) ? 0 : 1;
                // Stops the parent from taking over the drag, for example as a scroll.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == 0)
                    setSelectedMinValue(value);
                else if (pressedThumb == 1)
                    setSelectedMaxValue(value);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
        }
        // Every event is consumed, so the following move and up events keep arriving here.
        return true;
    }
}
