package elements;

/** A map item that takes taps itself. */
public interface ClickableItem {
    /**
     * Whether the item takes taps at the moment.
     */
    boolean isEnabled();

    /** Whether the screen point x, y (pixels) falls on the item. */
    boolean hitTest(float x, float y);
}
