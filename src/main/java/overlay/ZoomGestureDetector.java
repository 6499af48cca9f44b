package overlay;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pinch detector: its owner hands it the touch events and, while a pinch goes on, asks it for
 * the new zoom. A pinch across the screen's width changes the zoom by the whole range.
 */
public class ZoomGestureDetector extends View {

    private boolean active;
    private boolean zooming;
    private float span;
    private float lastSpan;

    public ZoomGestureDetector(Context context) {
        super(context);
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
     * Returns true while a two-finger pinch is in progress.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!active) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; a third one does not restart it.
                if (event.getPointerCount() == 2) {
                    span = lastSpan = span(event);
                    zooming = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only span moves; lastSpan stays where computeZoom left it, so the change builds
                // up between calls.
                if (zooming && event.getPointerCount() > 1) {
                    span = span(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any finger ends the pinch, even with two still down; that event still
                // returns true.
                boolean wasZooming = zooming;
                zooming = false;
                return wasZooming;
        }
        return zooming;
    }

    /**
     * The zoom after the finger movement since the last call, kept within min..max.
     */
    public float computeZoom(float current, float min, float max) {
        // Example: the span grows 540 px on a 1080 px wide screen with a range of 2..20, so the
        // zoom rises by 0.5 × 18 = 9.
        float zoom = current + (span - lastSpan) / getResources().getDisplayMetrics().widthPixels * (max - min);
        // The change is used up: a second call without movement returns the same zoom.
        lastSpan = span;
        return Math.max(min, Math.min(max, zoom));
    }

    private static float span(MotionEvent event) {
        // Distance between the first two pointers, in pixels.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
