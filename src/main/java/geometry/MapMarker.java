package geometry;

import android.view.MotionEvent;

import core.TextureImage;
import elements.MapItem;
import input.TouchHandler;
import labels.MapLabel;
import styles.MarkerStyle;
import styles.SpriteStyle;

/**
 * A picture on the map at a point of its layer's coordinates, with the label it shows when it
 * is selected (none when null) and what it stands for (data).
 */
public class MapMarker extends MapItem {
    private final TouchHandler tooltip;

    public MapMarker(Point2D position, MapLabel label, MarkerStyle style, Object data) {
        // withLabel is static because it must run before super, which receives its result.
        super(position, withLabel(style, label));
        this.data = data;
        final TextureImage image = getStyle().texture;
        // Without a label there is no texture, so getTouchHandler returns null for this marker.
        tooltip = image == null ? null : new TouchHandler() {
            @Override
            public boolean onTouch(MotionEvent event) {
                // Never takes the touch, so it goes on to the map.
                return false;
            }

            @Override
            public TextureImage getImage() {
                return image;
            }
        };
    }

    public Point2D getMapPos() {
        return getPosition();
    }

    /** Shows the label over the selected marker; the map takes the touches, on the label too. */
    @Override
    public TouchHandler getTouchHandler() {
        return tooltip;
    }

    /** The markers of one style share their picture; each has its own label. */
    private static SpriteStyle withLabel(MarkerStyle style, MapLabel label) {
        // A fresh style per marker, so one marker's label texture never lands on another; only the
        // picture fields are copied over.
        SpriteStyle own = new SpriteStyle();
        own.image = style.image;
        own.pickImage = style.pickImage;
        own.width = style.width;
        own.height = style.height;
        own.anchorY = style.anchorY;
        // The label's picture is drawn once, when the marker is built.
        own.texture = label == null ? null : label.createImage();
        return own;
    }
}
