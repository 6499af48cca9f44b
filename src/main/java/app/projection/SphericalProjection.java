/*
 * Models the map as a sphere centered at the origin, using a SphericalMapConfig for conversions
 * between Cartesian and geodetic coordinates. Rays meet the sphere by solving a quadratic, the
 * horizon is sampled as a circle of 36 points, and the globe mesh is a 65 by 65 latitude-longitude
 * grid. computeBounds samples paths between every pair of view corners in geodetic space and
 * widens results spanning more than 90 degrees of longitude. Camera limits use the eye-to-center
 * distance.
 */
package app.projection;

import geometry.BoundingBox;
import geometry.Point2D;
import geometry.Point3;
import geometry.Point3D;
import geometry.Vector2;
import geometry.Vector3;
import geometry.Vector3D;
import config.MapConfig;
import config.SphericalMapConfig;
import geo.cache.MeshBuilder;
import geo.cache.Metrics;
import geo.cache.Polygons;
import spatial.SpatialRef;

import java.util.ArrayList;
import java.util.List;

public class SphericalProjection implements Projection {
    private final MapConfig projection = new SphericalMapConfig(6378137.0d, 500000.0d);

    @Override
    public float getResolution(float altitude, float viewHeight, int viewSize) {
        return (viewHeight * 500000.0f) / (viewSize * Metrics.density);
    }

    @Override
    public Point3 snapToTile(Point3 point) {
        return point;
    }

    @Override
    public MapConfig getProjection() {
        return this.projection;
    }

    @Override
    public float getMaxDistance(Point3 eye, Point3 center, float tilt, double factor) {
        // Unlike the flat case, the range is the length between eye and center, the cap carries an
        // extra π/2 and applies below 55 degrees of tilt, and the result never drops under 500000
        // times one minus a fixed cosine.
        double range = new Vector3(eye, center).length();
        double distance = factor * range;
        float angle = tilt + 35.0f;
        if (angle < 90.0f) {
            double cos = Math.cos(angle * 0.017453292f);
            distance = Math.min(distance, range * Math.cos(0.6108652353286743d) / cos * 1.1d * Math.PI / 2.0d);
        }
        return (float) Math.max(distance, (1.0d - Math.cos(0.09817477042468103d)) * 500000.0d);
    }

    @Override
    public MeshBuilder buildMesh() {
        // 4225 matches the 65 × 65 grid points added below, and 8192 the 64 × 64 × 2 triangles.
        MeshBuilder.MeshBuilderData builder = MeshBuilder.create(4225, 4225, 4225, 8192);
        Point3D point = new Point3D();
        Vector3D normal = new Vector3D();
        for (int row = 0; row <= 64; row++) {
            // Row 0 is latitude -90 with v = 1 and row 64 is latitude 90 with v = 0, in
            // 2.8125-degree steps.
            float v = 1.0f - row * 1.0f / 64.0f;
            double latitude = row * 180.0d / 64.0d - 90.0d;
            for (int column = 0; column <= 64; column++) {
                // Longitude runs from -180 to 180 in 5.625-degree steps; columns 0 and 64 share a
                // position but stay separate vertices so u can run from 0 to 2.
                this.projection.toCartesian(column * 360.0d / 64.0d - 180.0d, latitude, 0.0d, point);
                this.projection.normalAt(point.x, point.y, point.z, normal);
                builder.addVertex(point.x, point.y, point.z);
                builder.addNormal(normal.x, normal.y, normal.z);
                builder.addTexCoord(column * 2.0f / 64.0f, v);
            }
        }
        for (int row = 0; row < 64; row++) {
            // Indices are row * 65 + column; e.g. row 0, column 0 gives triangles 0-1-65 and
            // 1-66-65.
            int rowStart = row * 65;
            int nextRowStart = (row + 1) * 65;
            for (int column = 0; column < 64; column++) {
                int lowerLeft = column + rowStart;
                int lowerRight = rowStart + column + 1;
                int upperLeft = column + nextRowStart;
                int upperRight = nextRowStart + column + 1;
                builder.addTriangle(lowerLeft, lowerRight, upperLeft);
                builder.addTriangle(lowerRight, upperRight, upperLeft);
            }
        }
        return builder.build();
    }

    @Override
    public int getSubdivisions(SpatialRef spatialRef, int level, int depth) {
        // The grid argument is ignored: level 3 gives 1 << 3 = 8 and level 6 or above gives 1.
        if (level >= 6) {
            return 1;
        }
        return 1 << (6 - level);
    }

    @Override
    public double[] intersectRay(Point3 origin, Vector3 direction, boolean fallback) {
        double dx = direction.x;
        double dy = direction.y;
        double dz = direction.z;
        // Quadratic of the ray against the sphere, scaled to a unit radius
        double a = (dx * dx + dy * dy + dz * dz) * 4.000000016384e-12d;
        double ox = origin.x;
        double oy = origin.y;
        double oz = origin.z;
        // With k the shared factor, a, b and the constant term expand k·|origin + t·direction|² −
        // 1 = 0, so each root t is a hit at origin + t·direction.
        double b = (dx * ox + dy * oy + dz * oz) * 2.0d * 4.000000016384e-12d;
        double discriminant = b * b - 4.0d * a * ((ox * ox + oy * oy + oz * oz) * 4.000000016384e-12d - 1.0d);
        if (discriminant < 0.0d) {
            if (fallback) {
                // On a miss, fallback returns -b / 2a, the t where the ray passes closest to the
                // center.
                return new double[]{b * -0.5d / a};
            }
            return new double[0];
        }
        if (discriminant == 0.0d) {
            return new double[]{b * -0.5d / a};
        }
        double sqrt = Math.sqrt(discriminant);
        double first = (b + sqrt) * -0.5d / a;
        double second = (b - sqrt) * -0.5d / a;
        // Two hits come back in ascending order, so the nearer one along the direction is first.
        if (first < second) {
            return new double[]{first, second};
        }
        return new double[]{second, first};
    }

    @Override
    public float getMinDistance(Point3 eye, Point3 center, float tilt) {
        double range = new Vector3(eye, center).length();
        double distance = Math.min(0.9d * range, Math.max(range - 600.2401123046875d, 0.25d));
        float angle = tilt - 35.0f;
        if (Math.abs(angle) < 90.0f) {
            double cos = Math.cos(angle * 0.017453292f);
            distance = distance * Math.cos(0.6108652353286743d) / cos / 2.0d;
        }
        return (float) Math.min(distance, 5000.0d);
    }

    @Override
    public Point3[] getHorizonPoints(Point3 eye) {
        Vector3 position = new Vector3(eye.x, eye.y, eye.z);
        // Keeping the longest of the three cross products avoids a near-zero vector when the eye
        // lies along an axis; axisU and axisV then span the plane perpendicular to the eye.
        Vector3 tangent = Vector3.cross(position, new Vector3(1.0d, 0.0d, 0.0d));
        Vector3 crossY = Vector3.cross(position, new Vector3(0.0d, 1.0d, 0.0d));
        Vector3 crossZ = Vector3.cross(position, new Vector3(0.0d, 0.0d, 1.0d));
        if (crossY.length() > tangent.length()) {
            tangent = crossY;
        }
        Vector3 axisU = (crossZ.length() > tangent.length() ? crossZ : tangent).normalized();
        Vector3 axisV = Vector3.cross(position, axisU).normalized();
        // The horizon is a circle around the line from the sphere's center to the eye
        double scale = 2.49999998976E11d / Vector3.dot(position, position);
        Vector3 circleCenter = new Vector3(position.x * scale, position.y * scale, position.z * scale);
        // With C the constant, the center is position times C / |position|² and the radius sqrt(C
        // − |center|²); an eye with |position|² below C gets radius 0, so all points coincide.
        double radius = Math.sqrt(Math.max(0.0d, 2.49999998976E11d - Vector3.dot(circleCenter, circleCenter)));
        Point3[] points = new Point3[36];
        for (int i = 0; i < 36; i++) {
            double angle = -(float) i * 10.0f * 0.017453292f;
            double cos = Math.cos(angle) * radius;
            double sin = Math.sin(angle) * radius;
            points[i] = new Point3(axisU.x * cos + axisV.x * sin + circleCenter.x, axisU.y * cos + axisV.y * sin + circleCenter.y,
                    axisU.z * cos + axisV.z * sin + circleCenter.z);
        }
        return points;
    }

    @Override
    public boolean usesCurvature() {
        return false;
    }

    @Override
    public Point3 flatten(Point3 point) {
        double x = point.x;
        double y = point.y;
        double z = point.z;
        double scale = 500000.0d / Math.sqrt(x * x + y * y + z * z);
        return new Point3(point.x * scale, point.y * scale, point.z * scale);
    }

    @Override
    public BoundingBox computeBounds(Point3[] corners) {
        List<Point2D> points = new ArrayList<>();
        Vector2 current = new Vector2();
        Vector2 start = new Vector2();
        Vector2 end = new Vector2();
        double maxY = -Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        // Every pair of corners i < j is sampled, so n corners give n(n-1)/2 paths.
        for (int i = 0; i < corners.length - 1; i++) {
            Point3 from = corners[i];
            this.projection.toGeodetic(from.x, from.y, from.z, start);
            double cos = Math.cos(start.y * Math.PI / 180.0d);
            for (int j = i + 1; j < corners.length; j++) {
                Point3 to = corners[j];
                this.projection.toGeodetic(to.x, to.y, to.z, end);
                // Sample the path between both corners, more densely towards the poles
                double stepDegrees = Math.max(0.1d, Math.min(cos, Math.cos(end.y * Math.PI / 180.0d))) * 18.0d;
                // The step is 18 degrees times the smaller latitude cosine, at least 1.8; e.g.
                // both corners at latitude 60 give 9 degrees, so a 45-degree path takes 5 steps
                // and 6 samples.
                int steps = (int) Math.ceil(this.projection.distance(from, to) / 500000.0d / Math.PI * 180.0d / stepDegrees);
                // The step moves 1/steps along the path and is applied to the previous sample each
                // time; identical corners give 0 steps and one sample.
                double[] step = this.projection.computeMove(from, to, steps > 0 ? 1.0d / steps : 0.0d);
                Point3 sample = from;
                for (int k = 0; k <= steps; k++) {
                    if (k > 0) {
                        sample = Polygons.transformPoint(sample, step);
                    }
                    this.projection.toGeodetic(sample.x, sample.y, sample.z, current);
                    points.add(new Point2D(current));
                    minX = Math.min(minX, current.x);
                    maxX = Math.max(maxX, current.x);
                    minY = Math.min(minY, current.y);
                    maxY = Math.max(maxY, current.y);
                }
            }
        }
        double lowerY;
        if (maxX - minX > 90.0d) {
            // Wide areas are widened to the full longitude range
            if (minY < 0.0d && maxY > 0.0d) {
                return new BoundingBox(-180.0d, 180.0d, -90.0d, 90.0d);
            }
            lowerY = -90.0d;
            // Otherwise the area lies in one hemisphere: a southern one is extended to -90 and a
            // northern one to 90, with points added at ±180 so the hull covers the band.
            if (minY < 0.0d) {
                points.add(new Point2D(-180.0d, -90.0d));
                points.add(new Point2D(180.0d, -90.0d));
                points.add(new Point2D(-180.0d, maxY));
                points.add(new Point2D(180.0d, maxY));
            } else {
                lowerY = minY;
            }
            if (maxY > 0.0d) {
                points.add(new Point2D(-180.0d, lowerY));
                points.add(new Point2D(180.0d, lowerY));
                points.add(new Point2D(-180.0d, 90.0d));
                points.add(new Point2D(180.0d, 90.0d));
                maxY = 90.0d;
            }
            minX = -180.0d;
            maxX = 180.0d;
        } else {
            lowerY = minY;
        }
        // More than 16 samples return the axis-aligned box directly; fewer go through the convex
        // hull.
        if (points.size() > 16) {
            return new BoundingBox(minX, maxX, lowerY, maxY);
        }
        return new BoundingBox(Polygons.convexHull(points.toArray(new Point2D[points.size()])));
    }

    @Override
    public Point3 getCenter(Point3 point) {
        // The sphere's center is the origin for any point.
        return new Point3(0.0d, 0.0d, 0.0d);
    }

    @Override
    public float getScaleFactor() {
        return 1.0f;
    }
}
