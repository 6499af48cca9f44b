package core;

import geometry.TileRect;

/** Where the camera may go: the zoom and tilt ranges, the area its target stays in, and spinning. */
public class MapBounds {
    /**
     * The same Range objects are returned each time; their fields are final, so callers can't
     * change them.
     */
    private final Range zoomRange = new Range(0f, 20f);
    private final Range tiltRange = new Range(0f, 90f);

    /** The area in native map coordinates the camera target stays in; null for anywhere. */
    public TileRect getBounds() {
        // This is always null here, so the target may go anywhere.
        return null;
    }

    public Range getZoomRange() {
        return zoomRange;
    }

    /** Elevation in degrees: 90 looks straight down. */
    public Range getTiltRange() {
        return tiltRange;
    }

    /** A rotation keeps turning after the fingers leave. */
    public boolean isSpinEnabled() {
        return true;
    }
}
