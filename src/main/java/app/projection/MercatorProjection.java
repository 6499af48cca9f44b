/*
 * Models a flat map plane at z = 0 over a MercatorMapConfig built from the given SpatialRef, which
 * also serves as the tile grid. Snapping converts world points to grid coordinates through the
 * config and back. View-corner outlines are warped into geodetic coordinates through the transform
 * field. The RenderContext's wrap flag drives both horizontal wrapping in snapToTile and the
 * usesCurvature answer, and camera distance limits depend on eye height alone.
 */
package app.projection;

import geometry.BoundingBox;
import geometry.Point2D;
import geometry.Point3;
import core.RenderContext;
import geometry.TileRect;
import geometry.Vector2;
import geometry.Vector3;
import config.MapConfig;
import config.MercatorMapConfig;
import geo.cache.MathUtil;
import geo.cache.MeshBuilder;
import geo.cache.Metrics;
import geo.cache.Polygons;
import spatial.SpatialRef;

import java.util.ArrayList;
import java.util.List;

public class MercatorProjection implements Projection {
    private final MercatorMapConfig projection;
    private final RenderContext settings;
    /**
     * Converts a planar point to geodetic coordinates through the config, using a new Vector2 per
     * call; computeBounds hands it to warpPolygon.
     */
    private final Polygons.Transform transform = new Polygons.Transform() {
        @Override
        public Point2D apply(Point2D point) {
            Vector2 vector = new Vector2();
            MercatorProjection.this.projection.toGeodetic(point.x, point.y, point.z, vector);
            return new Point2D(vector);
        }
    };
    private final SpatialRef tileGrid;

    public MercatorProjection(SpatialRef spatialRef, RenderContext renderContext) {
        this.projection = new MercatorMapConfig(spatialRef, 6378137.0d, 500000.0d);
        this.tileGrid = spatialRef;
        this.settings = renderContext;
    }

    @Override
    public float getResolution(float altitude, float viewHeight, int viewSize) {
        // Altitude is ignored: viewHeight 1, viewSize 1000 and density 2 give 500000 / 2000 = 250.
        return (viewHeight * 500000.0f) / (viewSize * Metrics.density);
    }

    @Override
    public Point3 snapToTile(Point3 point) {
        Point2D planar = this.projection.toGeo(point);
        Point2D grid = this.tileGrid.toLocal(planar);
        TileRect extent = this.tileGrid.getBounds();
        double x = MathUtil.clamp(grid.x, extent.minX, extent.maxX);
        double y = MathUtil.clamp(grid.y, extent.minY, extent.maxY);
        if (this.settings.isWrapEnabled()) {
            // Wrap x back into the extent instead of clamping it
            double turns = (grid.x - extent.minX) / extent.getWidth();
            // Both axes were clamped above; with wrapping, x is replaced instead. Example: minX 0,
            // width 100 and x 250 give turns 2.5 and x 50, while x -30 gives turns -0.3, floor -1
            // and x 70. Inside the extent floor is 0 and the clamped x stays.
            double floor = Math.floor(turns);
            if (floor != 0.0d) {
                x = (turns - floor) * extent.getWidth() + extent.minX;
            }
        }
        Point2D snapped = this.tileGrid.toPoint(x, y);
        return this.projection.toWorld(snapped);
    }

    @Override
    public MapConfig getProjection() {
        return this.projection;
    }

    @Override
    public float getMaxDistance(Point3 eye, Point3 center, float tilt, double factor) {
        double height = eye.z;
        // Starts as factor times eye height, e.g. factor 2 at height 1000 gives 2000; for tilts
        // below 55 degrees it is also capped by a term that grows as tilt + 35 nears 90 degrees.
        double distance = factor * height;
        float angle = tilt + 35.0f;
        if (angle < 90.0f) {
            double cos = Math.cos(angle * 0.017453292f);
            distance = Math.min(distance, height * Math.cos(0.6108652353286743d) / cos * 1.1d);
        }
        return (float) distance;
    }

    @Override
    public MeshBuilder buildMesh() {
        MeshBuilder.MeshBuilderData builder = MeshBuilder.create(4, 4, 4, 2);
        // A single quad spanning ±1.6E7 in x and y at z = 0, with texture coordinates from 0 to 32
        // along each edge, normals along +z, and the loop below running once to split it into
        // triangles 0-1-2 and 0-2-3.
        double min = -1.6E7f;
        builder.addVertex(min, min, 0.0d);
        builder.addVertex(1.6E7f, min, 0.0d);
        double max = 1.6E7f;
        builder.addVertex(max, max, 0.0d);
        builder.addVertex(min, max, 0.0d);
        builder.addTexCoord(0.0f, 0.0f);
        builder.addTexCoord(0.0f, 32.0f);
        builder.addTexCoord(32.0f, 32.0f);
        builder.addTexCoord(32.0f, 0.0f);
        for (int i = 0; i < 4; i++) {
            builder.addNormal(0.0d, 0.0d, 1.0d);
        }
        for (int quad = 0; quad < 1; quad++) {
            int base = quad * 4;
            builder.addTriangle(base + 0, base + 1, base + 2);
            builder.addTriangle(base + 0, base + 2, base + 3);
        }
        return builder.build();
    }

    @Override
    public int getSubdivisions(SpatialRef spatialRef, int level, int depth) {
        // A matching grid needs no subdivision; otherwise coarse levels split more, e.g. level 2
        // gives 1 << 4 = 16 and level 6 or above gives 1.
        return spatialRef.equals(this.tileGrid) ? 1 : level >= 6 ? 1 : 1 << (6 - level);
    }

    @Override
    public double[] intersectRay(Point3 origin, Vector3 direction, boolean fallback) {
        double dz = direction.z;
        if (dz == 0.0d) {
            return fallback ? new double[]{0.0d} : new double[0];
        }
        // The ray meets z = 0 at t = -origin.z / dz, e.g. z 100 and dz -2 give 50; a parallel ray
        // returns {0} with fallback, otherwise an empty array.
        return new double[]{(-origin.z) / dz};
    }

    @Override
    public float getMinDistance(Point3 eye, Point3 center, float tilt) {
        double height = eye.z;
        // Example: height 1000 gives min(900, 399.76) = 399.76, while height 100 gives 0.25
        // because the inner term bottoms out; the result is then tilt-scaled and capped at 5000.
        double distance = Math.min(0.9d * height, Math.max(height - 600.2401123046875d, 0.25d));
        float angle = tilt - 35.0f;
        if (Math.abs(angle) < 90.0f) {
            double cos = Math.cos(angle * 0.017453292f);
            distance = distance * Math.cos(0.6108652353286743d) / cos;
        }
        return (float) Math.min(distance, 5000.0d);
    }

    @Override
    public Point3[] getHorizonPoints(Point3 eye) {
        return new Point3[0];
    }

    @Override
    public boolean usesCurvature() {
        return this.settings.isWrapEnabled();
    }

    @Override
    public Point3 flatten(Point3 point) {
        return new Point3(point.x, point.y, 0.0);
    }

    @Override
    public BoundingBox computeBounds(Point3[] corners) {
        List<Point2D> points = new ArrayList<>(corners.length + 4);
        double maxX = -Double.MAX_VALUE;
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = 0; i < corners.length; i++) {
            Point3 corner = corners[i];
            points.add(new Point2D(corner.x, corner.y));
            minX = Math.min(minX, corner.x);
            maxX = Math.max(maxX, corner.x);
            minY = Math.min(minY, corner.y);
            maxY = Math.max(maxY, corner.y);
        }
        TileRect extent = this.projection.getSpatialRef().getBounds();
        // The shorter side of the extent maps to 500000 and the longer scales in proportion, e.g.
        // width 200 and height 100 give halfWidth 1000000 and halfHeight 500000.
        double halfWidth = extent.getWidth() * 500000.0d / Math.min(extent.getWidth(), extent.getHeight());
        double halfHeight = extent.getHeight() * 500000.0d / Math.min(extent.getWidth(), extent.getHeight());
        double clampedMinX = Math.max(minX, -halfWidth);
        double clampedMinY = Math.max(minY, -halfHeight);
        double clampedMaxX = Math.min(maxX, halfWidth);
        double clampedMaxY = Math.min(maxY, halfHeight);
        // Close to the map's edges the outline falls back to the clamped rectangle
        if (clampedMinX < (-halfWidth) * 0.95d || clampedMaxX > halfWidth * 0.95d
                || clampedMinY < (-halfHeight) * 0.95d || clampedMaxY > halfHeight * 0.95d) {
            // When any clamped bound passes 95% of the half size, e.g. maxX 980000 against
            // halfWidth 1000000, the raw corners are dropped and only the clamped rectangle
            // remains.
            points.clear();
            points.add(new Point2D(clampedMinX, clampedMinY));
            points.add(new Point2D(clampedMaxX, clampedMinY));
            points.add(new Point2D(clampedMaxX, clampedMaxY));
            points.add(new Point2D(clampedMinX, clampedMaxY));
        }
        // The convex hull of the outline is warped into geodetic coordinates through transform
        // before it becomes the bounding box.
        Point2D[] outline = Polygons.warpPolygon(Polygons.convexHull(points.toArray(new Point2D[points.size()])), this.transform, 50000.0d, 1.0E-7d);
        return new BoundingBox(outline);
    }

    @Override
    public Point3 getCenter(Point3 point) {
        return point;
    }

    @Override
    public float getScaleFactor() {
        return 1.0f;
    }
}
