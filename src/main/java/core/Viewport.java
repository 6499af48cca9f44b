package core;

import config.MapConfig;
import geometry.BoundingBox;

/** The part of the map in view, as layers query their elements for it. */
public class Viewport {
    /** In degrees of longitude and latitude. */
    public final BoundingBox bounds;
    public final int zoom;

    public Viewport(BoundingBox bounds, CameraState camera, MapConfig config) {
        this.bounds = bounds;
        // Truncates toward zero, so a camera zoom of 12.7 gives 12.
        this.zoom = (int) camera.zoom;
    }
}
