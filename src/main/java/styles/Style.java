package styles;

/** How a label or symbol is placed and drawn. */
public class Style {
    /** A line label may be placed on each visible stretch of its line. */
    public boolean multiRun;
    /** Exclusive labels may overlap each other, but nothing else. */
    public boolean exclusive;
    /** 0 faces the camera, 1 follows the camera's up direction, 2 lies on the surface. */
    public int rotation;
    /** Turned when it would read upside down. */
    public boolean flip;
    /** Anchor within the quad, -1..1. */
    public float anchorX;
    public float anchorY;
    /** Offsets in pixels. */
    public float offsetX;
    public float offsetY;
    /** Shift along the surface normal, in scene units. */
    public float depthOffset;
}
