package features;

import geometry.Point3;
import input.TouchHandler;
import layers.Layer;
import styles.Style;

/** Something drawn on the map that can be picked: a marker, label, sprite or geometry. */
public abstract class Feature {
    public Style style;
    /** The store or source the feature was taken from. */
    public Object owner;
    /**
     * Volatile, so a value written on one thread is seen by reads on another.
     */
    private volatile Layer layer;
    private volatile int zoom;

    public Style getStyle() {
        return style;
    }

    public Layer getLayer() {
        return layer;
    }

    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    public Object getOwner() {
        return owner;
    }

    /** The zoom the feature was last gathered for. */
    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    /** Drops what was worked out for the layer's projection. */
    public void invalidate() {
    }

    /** The feature left its layer. */
    public void release() {
        // Only the layer is dropped. getLayer then returns null, and MapItem stops working out its
        // placement.
        layer = null;
    }

    /** The point of the feature a selection marks, near hint (which may be null). */
    public Point3 snapTo(Point3 hint) {
        // By default the hint is returned unchanged, null included.
        return hint;
    }

    /** Handles touches while the feature is selected; null for none. */
    public TouchHandler getTouchHandler() {
        return null;
    }

    /** What the feature stands for, e.g. the PeakInfo of a peak marker; null for none. */
    public Object data;
}
