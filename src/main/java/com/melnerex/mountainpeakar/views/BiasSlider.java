/*
 * Draws a horizontal drag control whose position encodes a signed bias, from a little above -10 at
 * the left edge to a little below +10 at the right, and shows that value as text with a degree
 * sign. onTouchEvent moves the handle and recomputes bias from the finger's x position. onDraw
 * rebuilds all handle geometry from bias alone, so bias is the single value the picture follows.
 * Lifting the finger hides the view, and getBias and setBias let other code read or seed the
 * value.
 */
package com.melnerex.mountainpeakar.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melnerex.mountainpeakar.R;

import java.util.Locale;

public class BiasSlider extends View {

    /**
     * Set to -1 when a touch starts away from the handle, which blocks moves, and to 1 when it
     * starts on it; it starts at 1, so moves arriving before any touch-down are not blocked.
     */
    private int dragState;
    /**
     * Four corners whose bounding box becomes the shaded band between the centre line and the
     * handle; only their extents matter, not their order.
     */
    private Point[] handlePoints;
    private float bias;
    private Bitmap arrowRight;
    private Bitmap arrowLeft;
    private Point handlePos;
    private Paint paint;
    /**
     * Cached from the last onDraw; until the first draw it is 0, so the range check in
     * onTouchEvent rejects every x.
     */
    private int viewWidth;
    private int viewHeight;

    public BiasSlider(Context context) {
        this(context, null);
    }

    public BiasSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BiasSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.handlePoints = new Point[4];
        this.paint = new Paint();

        setFocusable(true);

        this.handlePoints[0] = new Point();
        this.handlePoints[1] = new Point();
        this.handlePoints[2] = new Point();
        this.handlePoints[3] = new Point();
        this.handlePos = new Point();
        this.arrowRight = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_right);
        this.arrowLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_left);
        this.dragState = 1;
    }

    public float getBias() {
        return this.bias;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.viewWidth = getWidth();
        this.viewHeight = getHeight();

        // An exact zero draws a fixed band 30 px wide right of centre, so the handle stays visible
        // and grabbable.
        if (this.bias == 0.0) {
            this.handlePoints[0].x = (this.viewWidth / 2);
            this.handlePoints[0].y = 0;
            this.handlePoints[1].x = (this.viewWidth / 2);
            this.handlePoints[1].y = 30;
            this.handlePoints[2].x = (this.viewWidth / 2 + 30);
            this.handlePoints[2].y = (this.viewHeight + 30);
            this.handlePoints[3].x = (this.viewWidth / 2 + 30);
            this.handlePoints[3].y = 0;
            this.handlePos.x = (this.viewWidth / 2 + 30);
            this.handlePos.y = (this.viewHeight / 2);
        } else {
            // Converts the bias back to a pixel offset from the centre. With bias 5 and width 400,
            // offset = 100, so the handle sits at 300.
            int offset = (int) ((double) (this.bias / 20.0F) * this.viewWidth);
            this.handlePoints[0].x = (this.viewWidth / 2);
            this.handlePoints[0].y = 0;
            this.handlePoints[1].x = (this.viewWidth / 2);
            this.handlePoints[1].y = 30;
            this.handlePoints[2].x = (offset + this.viewWidth / 2);
            this.handlePoints[2].y = (this.viewHeight + 30);
            this.handlePoints[3].x = (offset + this.viewWidth / 2);
            this.handlePoints[3].y = 0;
            this.handlePos.x = (offset + this.viewWidth / 2);
            this.handlePos.y = (this.viewHeight / 2);
        }

        // Folds the four points into a bounding box; for bias 5 on a 400 by 100 view it spans x
        // 200 to 300 and y 0 to 130, so the band runs 30 px past the bottom edge.
        int maxX = this.handlePoints[0].x;
        int maxY = this.handlePoints[0].y;
        int minX = maxX;
        int minY = maxY;

        for (int i = 1; i < this.handlePoints.length; i++) {
            minX = Math.min(minX, this.handlePoints[i].x);
            minY = Math.min(minY, this.handlePoints[i].y);
            maxX = Math.max(maxX, this.handlePoints[i].x);
            maxY = Math.max(maxY, this.handlePoints[i].y);
        }

        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeWidth(5.0F);
        this.paint.setStyle(Paint.Style.STROKE);

        // The same rectangle is drawn twice: first a 2 px outline in the stronger alpha, then a
        // fill in the weaker alpha over the same area.
        this.paint.setColor(Color.parseColor("#AADB1255"));
        this.paint.setStrokeWidth(2.0F);
        canvas.drawRect(minX, minY, maxX, maxY, this.paint);

        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(Color.parseColor("#55DB1255"));
        this.paint.setStrokeWidth(0.0F);
        canvas.drawRect(minX, minY, maxX, maxY, this.paint);

        this.paint.setTextSize(35.0F);
        this.paint.setColor(Color.WHITE);

        // Uses the device locale, so the decimal separator may be a comma; bias -2.5 gives " -2.50
        // ° " in an English locale.
        String status = " " + String.format(Locale.getDefault(), "%.2f", bias) + " ° ";

        if (this.bias == 0.0) {
            canvas.drawBitmap(this.arrowRight, this.handlePos.x, this.handlePos.y - this.arrowRight.getHeight(), this.paint);
        } else {
            // Text is left aligned, so for positive bias it starts at the centre and runs toward
            // the handle, and for negative bias measureText shifts it so it ends at the centre, on
            // the handle's side.
            float textX = 0;

            if (this.bias > 0) {
                canvas.drawBitmap(this.arrowRight, this.handlePos.x, this.handlePos.y - this.arrowRight.getHeight(), this.paint);
                textX = this.viewWidth / 2f;
            } else {
                canvas.drawBitmap(this.arrowLeft, this.handlePos.x - this.arrowLeft.getWidth(), this.handlePos.y - this.arrowLeft.getHeight(), this.paint);
                textX = this.viewWidth / 2f - this.paint.measureText(status);
            }

            canvas.drawText(status, textX, this.viewHeight / 2f, this.paint);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            // A touch counts as grabbing the handle only if it lands within one arrow bitmap width
            // of handlePos.
            case MotionEvent.ACTION_DOWN:
                this.dragState = -1;
                if (Math.sqrt((this.handlePos.x - x) * (this.handlePos.x - x) + (this.handlePos.y - y) * (this.handlePos.y - y)) < this.arrowLeft.getWidth()) {
                    this.dragState = 1;
                }
                invalidate();
                break;
            // Lifting the finger hides the whole view; bias keeps its last value.
            case MotionEvent.ACTION_UP:
                setVisibility(GONE);
                break;
            case MotionEvent.ACTION_MOVE:
                // The 32 px margins keep the handle off the edges; for x 300 on a 400 px view the
                // formula gives (300 - 200) / 400 * 20 = 5, the inverse of onDraw's offset.
                if (this.dragState > -1) {
                    if (x > 32 && x < this.viewWidth - 32) {
                        this.handlePos.x = x;
                        // These point edits are replaced on the next onDraw, which recomputes
                        // every point from bias.
                        this.handlePoints[2].x = x;
                        this.handlePoints[3].x = this.handlePos.x;
                        this.bias = (float) ((double) (x - this.viewWidth / 2) / this.viewWidth * 20.0);
                        invalidate();
                    }
                }
                break;
        }

        invalidate();

        // Returning true claims the gesture, so MOVE and UP events keep arriving after DOWN.
        return true;
    }

    /**
     * Only stores the value; it appears on the next redraw.
     */
    public void setBias(float bias) {
        this.bias = bias;
    }
}
