package elements;

import geometry.Point2D;
import geometry.Point3;
import labels.LabelData;
import layers.Layer;
import styles.SpriteStyle;

/** An image on the map at a point given in its layer's coordinates. */
public class MapItem extends LabelData {

    public MapItem(Point2D position, SpriteStyle style) {
        this.position = position;
        this.style = style;
        // The placement takes the sprite's size from its style.
        placement.style = style;
        placement.width = style.width;
        placement.height = style.height;
    }

    /** Items with a higher z-order are drawn over those with a lower one. */
    public int getZOrder() {
        return 0;
    }

    /** The placement, with the scene position worked out for the layer's projection when it is missing. */
    @Override
    public Placement getPlacement() {
        Layer layer = getLayer();
        // Worked out once and cached. With no layer or target, the position stays null and is
        // tried again on the next call.
        if (placement.position == null && layer != null && layer.getTarget() != null) {
            Point3 point = layer.getTarget().toWorld(layer.getStyle().toPoint(position.x, position.y));
            // The transform is taken from the target at the same scene point.
            placement.transform = layer.getTarget().getMatrix(point);
            placement.position = point;
        }
        return placement;
    }

    @Override
    public void invalidate() {
        // Clearing the position makes the next getPlacement recompute both the point and the
        // transform.
        placement.position = null;
    }
}
