/*
 * Overlays the sun's current position and its sunrise and sunset azimuth markers onto a camera
 * preview surface. setupCamera supplies the surface size and the camera's horizontal field of
 * view. setPosition and setSunEvents supply the solar positions and times. drawSunMarkers is then
 * called with the device heading; for each body it compares heading plus bias with the body's
 * azimuth, turns an in-view difference into a fraction of the width, and hands it to drawSun,
 * drawSunrise or drawSunset. It returns early without a current position, but once one is set,
 * sunriseBody, sunsetBody and sunTimes must be set too.
 */
package com.melnerex.mountainpeakar.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.melnerex.mountainpeakar.R;

import astro.SolarPosition;
import render.DrawSurface;

import java.util.GregorianCalendar;

/**
 * Used to draw the sun and related markers on a draw surface
 */
public class SunPathView extends View {
    private boolean ready = false;
    private int viewWidth, viewHeight;
    /**
     * Horizontal field of view in degrees, used until setupCamera reads the camera's value; it
     * stays at its prior value if reading the camera parameters fails.
     */
    private float fieldOfView = 50.0f;
    /**
     * Degrees added to the heading before it is compared with each azimuth.
     */
    private float bias;
    /**
     * Eight density-independent pixels in screen pixels; the sun icon is scaled to four times this
     * height and placed twice this far from the top.
     */
    private float iconMargin;

    private Paint sunPaint;
    private Bitmap sunIcon;
    private Paint labelPaint;
    private Bitmap sunriseIcon, sunsetIcon;
    private Paint textPaint;

    /**
     * Only indices 0 (sunrise) and 2 (sunset) are read, so the array needs at least three entries.
     */
    private GregorianCalendar[] sunTimes;
    private SolarPosition position;

    /**
     * sun position at sunrise
     */
    private SolarPosition sunriseBody;

    /**
     * sun position at sunset
     */
    private SolarPosition sunsetBody;

    public SunPathView(Context context) {
        this(context, null);
    }

    public SunPathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SunPathView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // create sun icon graphic and paint...
        iconMargin = getResources().getDisplayMetrics().density * 8;

        sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sun);

        // create label paint...
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunriseIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sunrise_az);
        sunsetIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sunset_az);

        // setup the time text paint...
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setARGB(200, 255, 255, 255);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFont2Size));
    }

    private void drawSun(Canvas canvas, double angle) {
        if (sunIcon != null) {
            // angle is a signed fraction of the width from the centre, e.g. -0.2 on a 1000 px view
            // gives 500 - 200 = 300; this x is the icon's left edge.
            int xPos = (int) (angle * viewWidth) + viewWidth / 2;

            // Scales the bitmap to a height of 4 * iconMargin, e.g. density 2 gives margin 16 and
            // target 64 px, so a 128 px icon gets scale 0.5.
            float scale = 4 * iconMargin / sunIcon.getHeight();
            Matrix m = new Matrix();
            // Pre-concatenation makes the scale apply first and the translation second, so the
            // scaled icon's top-left lands at (xPos, 2 * iconMargin).
            m.preTranslate(xPos, 2 * iconMargin);
            m.preScale(scale, scale);

            canvas.drawBitmap(sunIcon, m, sunPaint);
        }
    }

    private void drawSunrise(Canvas canvas, double angle) {
        int xPos = (int) (angle * viewWidth) + viewWidth / 2;

        // draw the sunrise text and icon...
        CharSequence s = DateFormat.format("kk:mm", sunTimes[0].getTime());
        // The text is centred on xPos with its baseline 6 px above the icon, which spans from
        // viewHeight - height - 2 down to viewHeight - 2.
        canvas.drawText("" + s, xPos, viewHeight - (sunriseIcon.getHeight() + 8), textPaint);
        if (sunriseIcon != null) {
            Matrix m = new Matrix();
            // Shifts the icon left by half the label width as measured with labelPaint.
            m.preTranslate((xPos - labelPaint.measureText("" + s) / 2),
                    viewHeight - (sunriseIcon.getHeight() + 2));
            canvas.drawBitmap(sunriseIcon, m, labelPaint);
        }
    }

    private void drawSunset(Canvas canvas, double angle) {
        int xPos = (int) (angle * viewWidth) + viewWidth / 2;

        // draw the sunset text and icon...
        CharSequence s = DateFormat.format("kk:mm", sunTimes[2].getTime());
        canvas.drawText("" + s, xPos, viewHeight - (sunsetIcon.getHeight() + 8), textPaint);
        if (sunsetIcon != null) {
            Matrix m = new Matrix();
            m.preTranslate((xPos - labelPaint.measureText("" + s) / 2),
                    viewHeight - (sunsetIcon.getHeight() + 2));
            canvas.drawBitmap(sunsetIcon, m, labelPaint);
        }
    }

    /**
     * draw the view...
     */
    public void drawSunMarkers(DrawSurface surface, float heading, float pitch, float roll) {
        if (position == null) {
            return;
        }

        // Keeps the cached size in step with the surface so that x positions and bottom-aligned
        // labels follow the current dimensions.
        if (viewWidth != surface.getWidth() || viewHeight != surface.getHeight()) {
            // view was resized,let's adjust
            viewWidth = surface.getWidth();
            viewHeight = surface.getHeight();
        }

        // draw sun
        double theta = 0;
        boolean shouldDraw = false;

        // compute the angle between the sun & the current bearing, we do this
        // three times to make sure we cover all instances when sun is at 360 -
        // 0
        // and phone view range spans 360 - 0
        double angle = ((heading + bias) - position.getAzimuth());
        double angle2 = ((heading + bias) - (position.getAzimuth() + 360));
        double angle3 = ((bias + (heading + 360)) - position.getAzimuth());

        // Twice the difference under the field of view means the body lies within half the view on
        // either side, so theta stays between -0.5 and 0.5 and xPos stays inside the width. A
        // later match overwrites theta.
        if (2*Math.abs(angle) < fieldOfView) {
            shouldDraw = true;
            theta = (angle / fieldOfView) * -1.0;
        }
        if (2*Math.abs(angle2) < fieldOfView) {
            shouldDraw = true;
            theta = (angle2 / fieldOfView) * -1.0;
        }
        if (2*Math.abs(angle3) < fieldOfView) {
            shouldDraw = true;
            theta = (angle3 / fieldOfView) * -1.0;
        }

        if (shouldDraw) {
            drawSun(surface.getCanvas(), theta);
        }

        // reset
        shouldDraw = false;
        theta = 0;

        // draw sunrise
        angle = ((heading + bias) - sunriseBody.getAzimuth());
        angle2 = ((heading + bias) - (sunriseBody.getAzimuth() + 360));
        angle3 = ((bias + (heading + 360)) - sunriseBody.getAzimuth());

        if (2*Math.abs(angle) < fieldOfView) {
            shouldDraw = true;
            theta = (angle / fieldOfView) * -1.0;
        }
        if (2*Math.abs(angle2) < fieldOfView) {
            shouldDraw = true;
            theta = (angle2 / fieldOfView) * -1.0;
        }
        if (2*Math.abs(angle3) < fieldOfView) {
            shouldDraw = true;
            theta = (angle3 / fieldOfView) * -1.0;
        }

        if (shouldDraw) {
            drawSunrise(surface.getCanvas(), theta);
        }

        // reset
        shouldDraw = false;
        theta = 0;

        // draw sunset
        angle = ((heading + bias) - sunsetBody.getAzimuth());
        angle2 = ((heading + bias) - (sunsetBody.getAzimuth() + 360));
        // Equal to the angle3 form used above; only the operand order differs.
        angle3 = ((heading + 360 + bias) - sunsetBody.getAzimuth());

        if (2*Math.abs(angle) < fieldOfView) {
            shouldDraw = true;
            theta = (angle / fieldOfView) * -1.0;
        }
        if (2*Math.abs(angle2) < fieldOfView) {
            shouldDraw = true;
            theta = (angle2 / fieldOfView) * -1.0;
        }
        if (2*Math.abs(angle3) < fieldOfView) {
            shouldDraw = true;
            theta = (angle3 / fieldOfView) * -1.0;
        }

        if (shouldDraw) {
            drawSunset(surface.getCanvas(), theta);
        }
    }

    /**
     * Any exception from reading the parameters is printed and swallowed, and ready is still set
     * to true.
     */
    public void setupCamera(int width, int height, Camera camera) {
        try {
            viewWidth = width;
            viewHeight = height;

            // get the FOV
            Camera.Parameters params = camera.getParameters();
            fieldOfView = params.getHorizontalViewAngle();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        ready = true;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void setSunEvents(GregorianCalendar[] sunTimes, SolarPosition sunriseBody,
                             SolarPosition sunsetBody) {
        // The references are stored as given, so later changes to the passed array or positions
        // show on the next draw.
        this.sunTimes = sunTimes;
        this.sunriseBody = sunriseBody;
        this.sunsetBody = sunsetBody;
    }

    /**
     * Package-private, so only classes in this package can change the heading offset.
     */
    void setBias(float bias) {
        this.bias = bias;
    }

    public void setPosition(SolarPosition position) {
        this.position = position;
    }
}
