package spatial;

import geometry.BoundingBox;
import geometry.Point2D;
import geometry.TileRect;
import geometry.Vector2;

/** The native coordinate system of a map or tile source, converted to and from WGS84 degrees. */
public abstract class SpatialRef {

    /** Native coordinates of longitude and latitude. */
    public abstract void toLocal(double lon, double lat, double alt, Vector2 out);

    /** Longitude and latitude of native coordinates. */
    public abstract void toWorld(double x, double y, double z, Vector2 out);

    /** The native extent. */
    public abstract TileRect getBounds();

    public Point2D toLocal(Point2D geo) {
        Vector2 out = new Vector2();
        toLocal(geo.x, geo.y, geo.z, out);
        // The height z is carried over unconverted.
        return new Point2D(out.x, out.y, geo.z);
    }

    public Point2D toPoint(double x, double y) {
        Vector2 out = new Vector2();
        toWorld(x, y, 0, out);
        // The height is passed as 0, so the point gets whatever height Point2D(Vector2) gives it.
        return new Point2D(out);
    }

    /** The native box around a box of longitudes and latitudes. */
    public BoundingBox project(BoundingBox geo) {
        // Converting just two corners holds where x depends on longitude alone and y on latitude
        // alone, as in DefaultStyle.
        Point2D min = toLocal(new Point2D(geo.minX, geo.minY));
        Point2D max = toLocal(new Point2D(geo.maxX, geo.maxY));
        return new BoundingBox(min.x, max.x, min.y, max.y);
    }
}
