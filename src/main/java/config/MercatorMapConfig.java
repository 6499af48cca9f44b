/*
 * Maps native coordinates of one spatial reference onto a flat scene and back. The constructor
 * fixes a centre and two scale factors from the reference's bounds. toCartesian and toGeodetic
 * apply them in opposite directions around the reference's own toLocal and toWorld calls. The
 * frame, normal, distance and move methods treat the scene as a plane with up along +z.
 */
package config;

import geometry.Point2D;
import geometry.Point3;
import geometry.Point3D;
import geometry.TileRect;
import geometry.Vector2;
import geometry.Vector3D;
import spatial.SpatialRef;

/**
 * The flat map: the plane z = 0 with up along +z. x and y are the native coordinates less the
 * extent's centre, scaled so that the shorter side of the extent spans -sceneRadius..sceneRadius;
 * altitudes are scaled so that an earth radius is sceneRadius.
 */
public class MercatorMapConfig extends MapConfig {
    private final SpatialRef spatialRef;
    private final double centerX;
    private final double centerY;
    private final double scale;
    private final double altitudeScale;

    public MercatorMapConfig(SpatialRef spatialRef, double earthRadius, double sceneRadius) {
        this.spatialRef = spatialRef;
        TileRect extent = spatialRef.getBounds();
        centerX = (extent.minX + extent.maxX) / 2;
        centerY = (extent.minY + extent.maxY) / 2;
        // The shorter side sets the scale, so the longer side reaches past the radius. Bounds
        // 0..200 by 0..100 with sceneRadius 500000 give scale 10000 and centre (100, 50), so
        // native (150, 50) lands at x 500000.
        scale = 2 * sceneRadius / Math.min(extent.getWidth(), extent.getHeight());
        altitudeScale = sceneRadius / earthRadius;
    }

    public SpatialRef getSpatialRef() {
        return spatialRef;
    }

    @Override
    public void toCartesian(double lon, double lat, double alt, Point3D out) {
        Vector2 local = new Vector2();
        spatialRef.toLocal(lon, lat, alt, local);
        out.x = (local.x - centerX) * scale;
        out.y = (local.y - centerY) * scale;
        out.z = alt * altitudeScale;
    }

    @Override
    public void toGeodetic(double x, double y, double z, Vector2 out) {
        spatialRef.toWorld(x / scale + centerX, y / scale + centerY, z, out);
    }

    @Override
    public Point2D toGeo(Point3 point) {
        Vector2 geo = new Vector2();
        toGeodetic(point.x, point.y, point.z, geo);
        return new Point2D(geo.x, geo.y, point.z / altitudeScale);
    }

    @Override
    public void normalAt(double x, double y, double z, Vector3D out) {
        out.x = 0;
        out.y = 0;
        out.z = 1;
    }

    @Override
    public double[] getMatrix(Point3 point) {
        // A fresh array is made on each call, since computeMove writes into it. On the plane east
        // is always +x, north +y and up +z.
        return new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    @Override
    public double distance(Point3 from, Point3 to) {
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** A shift along the plane. */
    @Override
    public double[] computeMove(Point3 from, Point3 to, double t) {
        double[] m = getMatrix(from);
        // Only the translation column is set: with t 0.5, a move from (0, 0) to (10, 4) shifts by
        // (5, 2).
        m[12] = (to.x - from.x) * t;
        m[13] = (to.y - from.y) * t;
        return m;
    }
}
