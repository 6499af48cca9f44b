package styles;

import core.Color;
import core.TextureImage;

/** How a label or symbol is placed and drawn. */
public class Style {
    /**
     * Defaults to opaque white.
     */
    public Color color = new Color(1f, 1f, 1f, 1f);
    /** Size in pixels. */
    public float width;
    /**
     * In pixels, like width.
     */
    public float height;
    /** Placed before the others, and kept where it was placed. */
    public boolean important;
    /** Higher priorities are placed first. */
    public int priority;
    /** The tooltip of a selected feature, or the texture of a mesh, ribbon or line; may be null. */
    public TextureImage texture;
    /** The style drawn after this one on the same features. */
    public Style next;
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
    /**
     * Same range as anchorX; MarkerStyle sets it from its anchor offset.
     */
    public float anchorY;
    /** Offsets in pixels. */
    public float offsetX;
    /**
     * In pixels, like offsetX.
     */
    public float offsetY;
    /** Shift along the surface normal, in scene units. */
    public float depthOffset;
}
