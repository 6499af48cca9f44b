package core;

/** Shifts the frustum window by this many pixels. */
public class PerspectiveOffset {
    /**
     * Both are 0 by default, which leaves the window where it is.
     */
    public float xScale;
    public float yScale;
}
