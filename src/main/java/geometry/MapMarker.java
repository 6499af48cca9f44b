package geometry;

import elements.MapItem;
import labels.MapLabel;
import styles.MarkerStyle;
import styles.SpriteStyle;

/**
 * A picture on the map at a point of its layer's coordinates, with the label it shows when it
 * is selected (none when null) and what it stands for (data).
 */
public class MapMarker extends MapItem {

    public MapMarker(Point2D position, MapLabel label, MarkerStyle style, Object data) {
        super(position, withLabel(style, label));
        this.data = data;
    }

    public Point2D getMapPos() {
        return getPosition();
    }

    /** The markers of one style share their picture; each has its own label. */
    private static SpriteStyle withLabel(MarkerStyle style, MapLabel label) {
        SpriteStyle own = new SpriteStyle();
        own.image = style.image;
        own.pickImage = style.pickImage;
        own.width = style.width;
        own.height = style.height;
        own.anchorY = style.anchorY;
        own.texture = label == null ? null : label.createImage();
        return own;
    }
}
