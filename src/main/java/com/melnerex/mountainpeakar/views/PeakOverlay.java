/*
 * Renders mountain peak labels over the camera view. On each draw call the sensor heading plus a
 * user offset is smoothed by a circular moving average, and peaks from the shared database whose
 * bearing falls inside the camera's horizontal view angle get a horizontal position and a stacked
 * vertical slot until vertical space runs out. An off-screen View then paints ticks, name boxes
 * and altitude and distance details onto the surface canvas. Boxes drawn in a frame are kept as
 * hit boxes, so a tap in onTouch can be matched back to its peak and reported, while horizontal
 * drags step the sensor azimuth.
 */
package com.melnerex.mountainpeakar.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import util.Analytics;
import render.DrawSurface;
import ixroren.ar.AppState;
import ixroren.ar.Coordinate;
import ixroren.ar.PeakInfo;
import ixroren.ar.PeakNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Draws peak labels and direction ticks onto the AR drawing surface.
 */
public class PeakOverlay {
    /**
     * Surface size in pixels, set by onCameraReady and refreshed on every draw; label x positions
     * and the corner exclusion in onTouch scale with it.
     */
    private int width;

    /**
     * Shared with PeakLabelView, which seeds it from density and settings; within a frame each
     * further label uses a size one smaller than the previous, down to 15.
     */
    private Float textSize = 1.0F;

    private int height;

    private PeakLabelView labelView;
    private HeadingAverager headingFilter;

    /**
     * Degrees added to each raw heading before smoothing.
     */
    private float headingOffset;
    /**
     * Horizontal field of view in degrees; 50 is used until onCameraReady reads the camera's
     * value.
     */
    private float viewAngle = 50.0F;

    private boolean cameraReady = false;

    private float downX;
    private float downY;

    private boolean metricHeights = true;
    private boolean metricDistances = true;
    /**
     * Rebuilt every frame, cleared in layoutPeaks and filled in drawLabels, so taps match only the
     * boxes drawn last.
     */
    private ArrayList<HitBox> hitBoxes;

    /**
     * Never placed in a layout; draw() hands it the surface canvas directly, which runs onDraw on
     * that canvas each frame.
     */
    class PeakLabelView extends View {

        ArrayList<PeakLabel> labels;
        private Paint labelPaint;
        private Paint boxPaint;

        public PeakLabelView(Context context) {
            super(context);

            this.labels = new ArrayList<>();

            this.labelPaint = new Paint();
            this.labelPaint.setTextAlign(Paint.Align.CENTER);
            this.labelPaint.setTypeface(Typeface.DEFAULT_BOLD);

            this.boxPaint = new Paint();
            this.boxPaint.setTextAlign(Paint.Align.CENTER);
            this.boxPaint.setTypeface(Typeface.DEFAULT_BOLD);

            // Set label size based on device DPI, initially; then take the
            // stored size if it is larger.
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int densityDpi = metrics.densityDpi;
            String size;
            if (densityDpi < DisplayMetrics.DENSITY_MEDIUM)
                size = "15.0";
            else if (densityDpi < DisplayMetrics.DENSITY_HIGH)
                size = "20.0";
            else if (densityDpi < DisplayMetrics.DENSITY_XHIGH)
                size = "25.0";
            else if (densityDpi < DisplayMetrics.DENSITY_XXHIGH)
                size = "30.0";
            else
                size = "35.0";
            // A 320 dpi screen, for example, falls into the 30.0 branch unless the stored label
            // size is larger.
            PeakOverlay.this.textSize = Float.parseFloat(size);

            AppState appState = AppState.INSTANCE;
            if (appState.getSettings() != null) {
                float s = appState.getSettings().getLabelSize();
                if (s > PeakOverlay.this.textSize) {
                    PeakOverlay.this.textSize = s;
                }
                // A units setting of "1" selects metres and kilometres; any other value selects
                // feet and miles.
                metricHeights = appState.getSettings().getHeightUnits().equalsIgnoreCase("1");
                metricDistances = appState.getSettings().getDistanceUnits().equalsIgnoreCase("1");
            }
        }

        /**
         * Truncates toward zero: 16.9 km shows as "16 km", or as "10 mi" since 16.9 * 0.621371 is
         * about 10.5.
         */
        private String formatDistance(double km) {
            if (metricDistances)
                return (int)(km) + " km";
            else
                return (int)(km * 0.621371) + " mi";
        }

        /**
         * Also truncates: 1000 m becomes 3280 ft.
         */
        private String formatHeight(double m) {
            if (metricHeights)
                return (int)(m) + " m";
            else
                return (int)(m * 3.2808399) + " ft";
        }

        // Draw lines to peaks
        private void drawTicks(Canvas canvas, int offset) {
            // Alpha starts at 205 and drops by 10 per label, stopping at 55, so later, higher
            // labels fade.
            for (int i = 0, alpha = 205; i < this.labels.size(); i++) {
                this.labelPaint.setARGB(alpha, 255, 255, 255);

                PeakLabel label = this.labels.get(i);
                // bearing lies between -0.5 and 0.5, so this spreads it across the full width;
                // -0.3 on a 1000 px surface gives x 200.
                int x = (int) ((double) PeakOverlay.this.width * label.bearing) + PeakOverlay.this.width / 2;
                // An 80 px stem hangs below the label baseline, with the arrowhead at its lower
                // end and a 40 px bar across its top.
                canvas.drawLine(x, label.screenY - offset + 80, x, label.screenY - offset, this.labelPaint);

                // drawArrowHead leaves the paint in stroke style; drawLabels resets it to fill, so
                // it must run after this.
                drawArrowHead(this.labelPaint, canvas, x, label.screenY - offset + 65, x, label.screenY - offset + 80);

                canvas.drawLine(x - 20, label.screenY - offset, x + 20, label.screenY - offset, this.labelPaint);

                if (alpha - 10 >= 50)
                    alpha -= 10;
            }
        }

        // Draw peak labels
        private void drawLabels(Canvas canvas, int offset) {
            // Starts from the same size and shrinks by the same step as layoutPeaks, so each label
            // is drawn at the size its slot was reserved for.
            float size = PeakOverlay.this.textSize;

            this.labelPaint.setStyle(Paint.Style.FILL);
            int alpha = 255;
            for (int i = 0; i < this.labels.size(); i++) {
                this.labelPaint.setARGB(alpha, 255, 255, 255);
                this.boxPaint.setARGB(100, 0, 100, 0);

                this.labelPaint.setTextSize(size);

                PeakLabel label = this.labels.get(i);
                int x = (int) ((double) PeakOverlay.this.width * label.bearing) + PeakOverlay.this.width / 2;

                // getTextBounds is relative to a left-aligned baseline origin; the shifts below
                // move the box onto the centred text at x, widen it 10 px on each side and place
                // it at the name's drawText baseline.
                Rect bound = new Rect();
                this.labelPaint.getTextBounds(label.peak.getName(), 0, label.peak.getName().length(), bound);

                bound.left += (x - this.labelPaint.measureText(label.peak.getName())/2.0 - 10);
                bound.right += (x - this.labelPaint.measureText(label.peak.getName())/2.0 + 10);
                bound.top += (label.screenY - 5 - offset - size);
                bound.bottom += (label.screenY - 5 - offset - size);

                canvas.drawRoundRect(new RectF(bound), 10, 10, this.boxPaint);

                // Boxes are keyed by peak rank, which onTouch uses to find the label again.
                hitBoxes.add(new HitBox(label.peak.getRank(), bound));

                this.labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
                canvas.drawText(label.peak.getName(), x, label.screenY - size - 5 - offset, this.labelPaint);

                // With altitude 1200 and distance 15.4 in metric units this yields " (A:1200 m /
                // D:15 km)"; details are skipped only when neither value is positive.
                boolean showDetails = false;
                String details = " (";
                if (label.peak.getAltitude() > 0) {
                    details = " (A:"+formatHeight(label.peak.getAltitude())+" / ";
                    showDetails = true;
                }

                if (label.peak.getDistance() > 0) {
                    details += "D:"+formatDistance(label.peak.getDistance());
                    showDetails = true;
                }

                details += ")";

                if (showDetails) {
                    // Details use two-thirds of the name size in a regular face, with a baseline
                    // size minus 10 px below the name's, 25 px at size 35.
                    this.labelPaint.setTextSize(size / 3.0F * 2.0F);
                    this.labelPaint.setTypeface(Typeface.DEFAULT);
                    canvas.drawText(details, x, label.screenY - 15 - offset, this.labelPaint);
                }

                // Label alpha floors at 185, keeping names more opaque than the ticks.
                if (alpha - 10 >= 180)
                    alpha -= 10;

                if (size - 1 >= 15)
                    size--;
            }
        }

        /**
         * Builds two 15 px barbs meeting at the tip, then rotates them about the tip by the line's
         * angle plus 45 degrees; for the straight-down stem the angle is 90, so 135 degrees turns
         * the barbs up-left and up-right, back along the line.
         */
        private void drawArrowHead(Paint paint, Canvas canvas, float fromX, float fromY, float toX, float toY) {
            paint.setStyle(Paint.Style.STROKE);
            float[] verts = new float[] {
                    toX - 15, toY, toX, toY,
                    toX, toY, toX, toY + 15
            };

            Matrix mat = new Matrix();
            mat.setRotate((float) (Math.atan2(toY - fromY, toX - fromX) * 180.0 / Math.PI + 45), toX, toY);
            mat.mapPoints(verts);

            canvas.drawLine(verts[0], verts[1], verts[2], verts[3], paint);
            canvas.drawLine(verts[4], verts[5], verts[6], verts[7], paint);
        }

        /**
         * Takes visible peaks in database order and gives each a normalised bearing and a baseline
         * y, stacking upward from top by 2 * size + 10 per label while top stays positive; returns
         * what is left of top.
         */
        private int layoutPeaks(int top, ArrayList<PeakInfo> peaks) {
            float size = PeakOverlay.this.textSize;

            this.labels.clear();
            PeakOverlay.this.hitBoxes.clear();

            for (int i = 0; (i < peaks.size()) && (top > 0); i++) {
                PeakInfo peak = peaks.get(i);

                // Three differences cover wrap-around at north; with heading 10 and bearing 355
                // only diff3 = 370 - 355 = 15 passes a 50 degree view, since 15 * 2 < 50, giving
                // bearing -15 / 50 = -0.3, left of centre.
                double diff = PeakOverlay.this.headingFilter.getHeadingDegrees() - peak.getBearing();
                double diff2 = PeakOverlay.this.headingFilter.getHeadingDegrees() - (peak.getBearing() + 360.0);
                double diff3 = (PeakOverlay.this.headingFilter.getHeadingDegrees() + 360.0) - peak.getBearing();

                boolean inView = false;
                double bearing = 0.0;

                // Doubling the difference compares it with half the view angle, so bearing ends up
                // strictly between -0.5 and 0.5.
                if (Math.abs(diff) * 2.0 < PeakOverlay.this.viewAngle) {
                    bearing = -(diff / ((double) PeakOverlay.this.viewAngle));
                    inView = true;
                }

                if (Math.abs(diff2) * 2.0 < PeakOverlay.this.viewAngle) {
                    bearing = -(diff2 / ((double) PeakOverlay.this.viewAngle));
                    inView = true;
                }

                if (Math.abs(diff3) * 2.0 < PeakOverlay.this.viewAngle) {
                    bearing = -(diff3 / ((double) PeakOverlay.this.viewAngle));
                    inView = true;
                }

                if (inView) {
                    PeakLabel label = new PeakLabel();
                    label.peak = peak;
                    label.bearing = bearing;
                    label.screenY = top;
                    this.labels.add(label);

                    // Height 900 starts top at 300; size 35 moves the next slot to 220, then size
                    // 34 moves it to 142.
                    top -= 2 * size + 10;

                    if (size - 1 >= 15)
                        size--;
                }
            }

            // Drop labels that overlap a nearer peak at almost the same bearing
            for (Iterator<PeakLabel> iter = this.labels.iterator(); iter.hasNext(); ) {
                PeakLabel label = iter.next();
                double bearing = label.bearing;
                double distance = label.peak.getDistance();
                for (int i = 0; i < this.labels.size(); i++) {
                    double bearing2 = this.labels.get(i).bearing;
                    double distance2 = this.labels.get(i).peak.getDistance();
                    // 0.1 is in normalised units, a tenth of the view angle, 5 degrees at 50; a
                    // label never removes itself because its distance is not greater than its own,
                    // and removed labels leave their slots empty.
                    if ((Math.abs(bearing - bearing2) < 0.1) && (distance > distance2)) {
                        iter.remove();
                        break;
                    }
                }
            }

            // The subtraction applies only once size is under 13; at size 10 it takes 3 more px.
            return (int) (top - Math.max(0, 13 - size));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            AppState appState = AppState.INSTANCE;
            ArrayList<PeakInfo> peaks = appState.getDatabase().getPeaks();
            // The leftover top becomes a shift: slots 300 and 220 with leftover 142 draw at 158
            // and 78, raising the stack toward the top edge; if top went negative the stack moves
            // down instead.
            int offs = layoutPeaks(PeakOverlay.this.height / 3, peaks);
            drawTicks(canvas, offs);
            drawLabels(canvas, offs);
            super.onDraw(canvas);
        }
    }

    private static class PeakLabel {
        PeakInfo peak;
        int screenY;
        double bearing;
    }

    private static class HitBox {
        Rect bounds;
        int peakId;

        HitBox(int peakId, Rect bounds) {
            this.bounds = bounds;
            this.peakId = peakId;
        }
    }

    /**
     * Circular mean of the last 10 headings: averaging sines and cosines makes 350 and 10 degrees
     * average to 0 instead of 180. Unfilled slots hold zeros, which add nothing to either sum, so
     * during warm-up the result still points at the mean of the pushed samples.
     */
    private static class HeadingAverager {
        private  int windowSize;

        int index;
        double[] sines;
        double[] cosines;
        double heading;

        HeadingAverager() {
            this.index = 0;

            this.windowSize = 10;
            this.sines = new double[this.windowSize];
            this.cosines = new double[this.windowSize];
        }

        /**
         * Overwrites the oldest slot of the ring and recomputes the mean from all ten slots on
         * each push.
         */
        void push(double rads) {
            this.sines[this.index] = Math.sin(rads);
            this.cosines[this.index] = Math.cos(rads);

            this.index++;

            if (this.index > this.windowSize - 1)
                this.index = 0;

            double cosine = 0.0;
            double sine = 0.0;
            for (int i = 0; i < this.windowSize; i++) {
                cosine += this.cosines[i];
                sine += this.sines[i];
            }
            cosine /= this.windowSize;
            sine /= this.windowSize;
            this.heading = Math.atan2(sine, cosine);
        }

        /**
         * atan2 gives -180 to 180 degrees; adding 720 before the modulo maps that to 0 to 360, so
         * -90 becomes 270.
         */
        double getHeadingDegrees() {
            double degree = Math.toDegrees(this.heading);
            degree += 0.0;
            return (degree + 720) % 360;
        }
    }

    PeakOverlay(Context context) {
        headingFilter = new HeadingAverager();
        hitBoxes = new ArrayList<>();
        labelView = new PeakLabelView(context);
    }

    /**
     * The heading is pushed before painting, so this frame's layout already uses it.
     */
    void draw(DrawSurface surface, float heading, float pitch, float roll) {

        if ((this.width != surface.getWidth()) || (this.height != surface.getHeight())) {
            this.width = surface.getWidth();
            this.height = surface.getHeight();
        }

        this.headingFilter.push(java.lang.Math.toRadians(heading + this.headingOffset));

        this.labelView.draw(surface.getCanvas());
    }

    /**
     * If reading the camera parameters throws, the previous view angle stays and the overlay is
     * still marked ready.
     */
    public void onCameraReady(int width, int height, Camera camera) {
        try {
            this.width = width;
            this.height = height;

            Camera.Parameters params = camera.getParameters();
            this.viewAngle = params.getHorizontalViewAngle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.cameraReady = true;
    }

    boolean isCameraReady() {
        return this.cameraReady;
    }

    void onStatus(String status) {

    }

    /**
     * Drags are measured from the touch-down point, not the previous event, so every
     * horizontal-dominant MOVE steps the azimuth again, true for rightward and false for leftward.
     */
    void onTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getX();
                this.downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                if (Math.abs(this.downX - x) > Math.abs(this.downY - y)) {
                    if (this.downX < x)
                        AppState.INSTANCE.getSensors().stepAzimuth(true);

                    if (this.downX > x)
                        AppState.INSTANCE.getSensors().stepAzimuth(false);
                }
                break;
        }

        // Taps in the top-left eighth of the surface are ignored; elsewhere the tap is matched to
        // this frame's hit boxes, then by rank to a label, which is reported only when a network
        // is available.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!((event.getX() < width / 8.0F) && (event.getY() < height / 8.0F))) {
                for (HitBox hitBox : this.hitBoxes) {
                    if (hitBox.bounds.contains((int) event.getX(), (int) event.getY())) {
                        for (int i = 0; i < this.labelView.labels.size(); i++) {

                            PeakLabel label = this.labelView.labels.get(i);
                            if (label.peak.getRank() == hitBox.peakId) {
                                if (AppState.INSTANCE.getLocationTracker().isNetworkAvailable()) {
                                    PeakNode node = new PeakNode(label.peak.getName(), "", "", label.peak.getDescription());
                                    node.setLocation(new Coordinate(label.peak.getLatitude(), label.peak.getLongitude()));
                                    Analytics.trackPeak(node);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Every event except a lift is reported as a touch.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            Analytics.trackTouch();
        }
    }

    void setHeadingOffset(float offset) {
        this.headingOffset = offset;
    }

    /**
     * Acts only once the camera is ready and, unlike the constructor, also accepts a smaller size;
     * settings must be non-null here.
     */
    public void updateTextSize() {
        if (this.cameraReady) {
            AppState appState = AppState.INSTANCE;
            float s = appState.getSettings().getLabelSize();
            if (s != this.textSize.floatValue()) {
                this.textSize = s;
            }
        }
    }

    /**
     * Re-reads the unit choices; unlike the constructor it does not check for missing settings.
     */
    void loadUnits() {
        AppState appState = AppState.INSTANCE;
        this.metricHeights = appState.getSettings().getHeightUnits().equalsIgnoreCase("1");
        this.metricDistances = appState.getSettings().getDistanceUnits().equalsIgnoreCase("1");
    }
}
