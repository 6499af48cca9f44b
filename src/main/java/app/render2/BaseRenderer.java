package app.render2;

import config.MapConfig;

/**
 * Common base implementation for {@link PlacedRenderer} instances that keeps
 * the map configuration.
 */
public abstract class BaseRenderer implements PlacedRenderer {
    /**
     * Map configuration this renderer works with.
     */
    protected final MapConfig scene;
    /**
     * Creates a new renderer.
     *
     * @param scene map configuration
     */
    protected BaseRenderer(MapConfig scene) {
        // Subclasses read this through the protected field; it is assigned once and never
        // replaced.
        this.scene = scene;
    }
}
