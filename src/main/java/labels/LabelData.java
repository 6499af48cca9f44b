package labels;

import features.Feature;
import geometry.Point2D;
import geometry.Point3;

import java.util.List;

/** A label: where and how it is placed, and the shape it follows. */
public class LabelData extends Feature {
    /**
     * final: the label keeps this one Placement; its fields change in place.
     */
    protected final Placement placement = new Placement();
    /** null for a label that only has its placement */
    protected Geometry geometry;
    /** In the coordinates of the layer's spatial reference. */
    protected Point2D position;

    /** An id that stays with the label across tiles; -1 for none. */
    public long getId() {
        // Always -1 at this level.
        return -1;
    }

    public Point2D getPosition() {
        return position;
    }

    public void setPosition(Point2D position) {
        this.position = position;
        // Goes through invalidate(), which assigning the field directly would skip.
        invalidate();
    }

    public Placement getPlacement() {
        return placement;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setAnchor(Point3 position, float angle) {
        // Unlike setPosition this calls no invalidate(), and it changes the placement, not
        // position. The Point3 is stored, not copied.
        placement.position = position;
        placement.angle = angle;
    }

    public static class Placement {
        /** a styles.Style */
        public Object style;
        public Point3 position;
        /** degrees */
        public float angle;
        /** size in pixels */
        public float width;
        public float height;
        public Label.LabelIcon icon;
        /** Set by the label placement: the label is shown. */
        public boolean placed;
        /** The local frame at position (MapConfig.getMatrix). */
        public double[] transform;
        /** Of a TextElement: triangle vertices relative to position, and a colour factor for each. */
        public float[] vertices;
        public float[] normals;

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }
    }

    /**
     * Carries no data; the kind of geometry is told by its subclass.
     */
    public static class Geometry {
    }

    public static class PointGeometry extends Geometry {
        public Point3 point;
    }

    public static class LineGeometry extends Geometry {
        public List<Path.Segment> segments;
    }

    public static class AnchorGeometry extends Geometry {
        public Point3 point;
    }
}
