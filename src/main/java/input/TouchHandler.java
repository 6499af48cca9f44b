package input;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import core.TextureImage;

/**
 * Takes touches on the map. A selected item's handler also shows its tooltip: an image placed
 * over the item on screen.
 */
public interface TouchHandler {
    /** True when the touch was used. */
    boolean onTouch(MotionEvent event);

    /** Shows the tooltip at x, y (pixels, y from the bottom) on the view. */
    default void attach(GLSurfaceView view, float x, float y) {
    }

    /**
     * Does nothing unless overridden.
     */
    default void detach(GLSurfaceView view) {
    }

    /** The tooltip image changed. */
    default boolean isDirty() {
        // By default the image never changes once made.
        return false;
    }

    default TextureImage getImage() {
        // null means there is no tooltip to show.
        return null;
    }

    default float getAlpha() {
        // Fully opaque unless overridden.
        return 1f;
    }
}
