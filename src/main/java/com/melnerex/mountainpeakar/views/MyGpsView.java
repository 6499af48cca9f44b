/*
 * Draws "GPS" centred in the view, with the last location's accuracy on a line beneath it.
 */
package com.melnerex.mountainpeakar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

/**
 * GPS badge: "GPS" and, once a fix is given, its accuracy in metres.
 */
public class MyGpsView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String accuracy = "";

    public MyGpsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text size is 11 scaled by the screen density, so it looks the same size on every
        // display.
        paint.setTextSize(getResources().getDisplayMetrics().density * 11);
    }

    public void setLocation(Location location) {
        // The string is empty when there is no accuracy, so only "GPS" shows. Accuracy is rounded
        // to whole metres, so 4.6 gives "±5 m".
        accuracy = location.hasAccuracy() ? "±" + Math.round(location.getAccuracy()) + " m" : "";
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float line = paint.getTextSize();
        // "GPS" sits a quarter line above the centre and the accuracy one full line below it.
        canvas.drawText("GPS", getWidth() / 2f, getHeight() / 2f - line / 4, paint);
        canvas.drawText(accuracy, getWidth() / 2f, getHeight() / 2f + line, paint);
    }
}
