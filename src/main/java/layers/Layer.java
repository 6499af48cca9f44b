package layers;

import core.MapView;
import core.Range;
import spatial.SpatialRef;
import config.MapConfig;

/**
 * An abstract class that represents a layer.
 * A layer has a style (see {@link SpatialRef}), an enabled flag
 * and a range of values in which it can be rendered.
 *
 * <p>
 *     When the layer is attached to a map view, it takes over the view's current config
 *     and asks the view's render context to render again with itself as the parameter.
 * </p>
 *
 */
public abstract class Layer {
    /** The layer associated style */
    protected SpatialRef style;
    /** The layer associated map view */
    protected volatile MapView map;
    /** Enable or disabled flag */
    protected boolean enabled = true;
    /** The range where the layer should be rendered */
    protected Range range = new Range(0.0F, Float.POSITIVE_INFINITY);
    
    /** The configuration holder object */
    protected MapConfig target;
    
    /**
     * Creates new instance.
     * @param style The layer style
     */
    protected Layer(SpatialRef style) {
        this.style = style;
    }

    /**
     * Gets the map view associated with this layer.
     * @return The layer associated map view
     */
    public MapView getMap() {
        return map;
    }

    /**
     * The layer style.
     * @return This layer style
     */
    public SpatialRef getStyle() {
        return style;
    }

    public MapConfig getTarget() {
		return target;
	}
    
    /**
     * Returns whether this layer needs to be rendered at the given value.
     * @param zoom The current map zoom level
     * @return <code>true</code> if layer can be rendered
     */
    public boolean isInRange(float zoom) {
        // The range is half-open: a zoom equal to min renders, a zoom equal to max does not. With
        // the default range every zoom from 0 upward renders, since max is positive infinity.
        return zoom >= range.min && zoom < range.max;
    }

    /**
     * Is this layer enabled.
     * @return <code>true</code> if this layer is enabled
     */
    public boolean isEnabled() {
		return enabled ;
	}

    /**
     * Attaches this layer to the map view.
     * @param mapView The map view object
     */
    public synchronized void attach(MapView mapView) {
        // The field is written before the null check, so attach(null) detaches the layer without
        // asking for a render.
        map = mapView;
        if(mapView != null) {
	        MapConfig c = mapView.renderer.getProjection().getProjection();
	        // setTarget is only called when the view's config differs from the current one, so
	        // reattaching to the same view does not trigger a subclass rebuild.
	        if(c != target) {
	        	setTarget(c);
	        }
	        // The render request comes after the target is set, so the render sees the new config.
	        mapView.renderer.updateLayer(this);
        }
    }

    public void setTarget(MapConfig config) {
    	target = config;
    }
}
