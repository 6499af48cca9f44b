/*
 * A view that reports single taps and draws a focus ring. Its owner passes it touch events:
 * onTouchEvent tracks whether the finger stays within the touch slop and returns true on the lift
 * of an unmoved press. showFocusPoint draws a white ring at a point, and showFocusResult recolours
 * it and posts hideFocus, which clears it one second later.
 */
package overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Single-tap detector that also draws the focus ring: white while focusing, then green or red
 * for a second.
 */
public class FocusGestureDetector extends View {

    private boolean active;
    private boolean tap;
    /**
     * One array is reused for every tap, so callers read the same PointF that the next ACTION_DOWN
     * overwrites.
     */
    private final PointF[] points = {new PointF()};
    private PointF focusPoint;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * With no point set, onDraw draws nothing, so the ring disappears on the redraw.
     */
    private final Runnable hideFocus = () -> {
        focusPoint = null;
        invalidate();
    };

    public FocusGestureDetector(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp; for example, a density of 3 gives 6 pixels.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Never a touch target itself, so the touches reach the container's listener.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Returns true on the lift of a single finger that did not move: a tap at getPoints()[0].
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!active) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tap = true;
                points[0].set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // The distance is measured from the down point, not from the last move, so a slow
                // drift past the slop still cancels the tap.
                if (Math.hypot(event.getX() - points[0].x, event.getY() - points[0].y)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    tap = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                boolean wasTap = tap;
                tap = false;
                return wasTap;
            // Any other action, such as a second pointer or a cancel, ends the tap.
            default:
                tap = false;
                break;
        }
        return false;
    }

    public PointF[] getPoints() {
        return points;
    }

    public void showFocusPoint(PointF point) {
        // Drops any pending hide from an earlier result so it cannot erase the new ring early.
        removeCallbacks(hideFocus);
        focusPoint = point;
        paint.setColor(Color.WHITE);
        invalidate();
    }

    public void showFocusResult(boolean success) {
        paint.setColor(success ? Color.GREEN : Color.RED);
        invalidate();
        postDelayed(hideFocus, 1000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (focusPoint != null) {
            // The radius is 30 dp, scaled by density just as the stroke is.
            canvas.drawCircle(focusPoint.x, focusPoint.y, getResources().getDisplayMetrics().density * 30, paint);
        }
    }
}
