package labels;

import features.Feature;
import geometry.Point3;

import java.util.List;

/** A label: where and how it is placed, and the shape it follows. */
public class LabelData extends Feature {
    protected final Placement placement = new Placement();
    /** null for a label that only has its placement */
    protected Geometry geometry;

    public Placement getPlacement() {
        return placement;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setAnchor(Point3 position, float angle) {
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

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }
    }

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
