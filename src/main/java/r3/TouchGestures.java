package r3;

import android.view.MotionEvent;

/** Turns the touches on the map into camera moves and picks. */
public interface TouchGestures {
    /**
     * Returns true when the touch was taken.
     */
    boolean handle(MotionEvent event);

    /** Drops the gesture under way. */
    void reset();

    /**
     * Touches are handled again.
     */
    void start();

    /**
     * From now on, handle takes no touch.
     */
    void pause();
}
