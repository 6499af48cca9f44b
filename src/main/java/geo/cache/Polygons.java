/*
 * Planar geometry helpers on Point2D arrays, mostly built on one 2D cross product. They include a
 * monotone-chain convex hull, a winding test, point and edge side tests, projection onto a
 * segment, and homogeneous transforms of 3D points and vectors. warpPolygon maps a polygon through
 * a caller-supplied Transform and lets subdivideEdge add points where a mapped edge bows outward.
 * It then hulls the result. The winding that isClockwise reports sets the sign used by
 * containsPoint, isInside and warpPolygon's outward direction.
 */
package geo.cache;

import geometry.Point2D;
import geometry.Point3;
import geometry.Vector3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Polygons {
    public static Point2D[] convexHull(Point2D[] points) {
        // copy array so we aren't modifying it
        int n = points.length;
        final Point2D[] p = points.clone();
        // h has room for both chains, which together hold at most 2n points before repeats are
        // removed.
        Point2D[] h = new Point2D[2 * n];

        // Points are ordered by x, then by y for equal x, which both chain passes rely on.
        Arrays.sort(p, new Comparator<Point2D>() {
            @Override
            public int compare(Point2D o1, Point2D o2) {
                int a = Double.compare(o1.x, o2.x);
                if (a != 0) {
                    return a;
                } else return Double.compare(o1.y, o2.y);
            }

        });

        int k = 0;

        // Build lower hull
        for (int i = 0; i < n; i++) {
            // Pops while the last two kept points and p[i] turn left or are collinear, so only
            // strict right turns survive and collinear points drop out.
            while (k >= 2 && cross(h[k - 2], h[k - 1], p[i]) >= 0) {
                k--;
            }

            h[k++] = p[i];
        }

        // Build upper hull
        for (int i = n - 2, t = k + 1; i >= 0; i--) {
            // t is one past the first chain's length, so this pass never pops points of the first
            // chain; it starts at n-2 because p[n-1] already ends that chain.
            while (k >= t && cross(h[k - 2], h[k - 1], p[i]) >= 0) {
                k--;
            }

            h[k++] = p[i];
        }

        // The second chain ends by re-adding p[0], which equals h[0]; this pass removes any point
        // equal to its cyclic predecessor, dropping that wrap-around copy. With one input point k
        // is 1 and the loop is skipped.
        for (int i = 0; i < k && k > 1;) {
            int j = (i + k - 1) % k;
            if (h[i].equals(h[j])) {
                for (j = i + 1; j < k; j++) {
                    h[j - 1] = h[j];
                }
                k--;
            } else {
                i++;
            }
        }

        Point2D[] hull = new Point2D[k];
        System.arraycopy(h, 0, hull, 0, k);

        return hull;
    }

    private static double cross(Point2D O, Point2D A, Point2D B) {
        return (A.x - O.x) * (B.y - O.y) - (A.y - O.y) * (B.x - O.x);
    }

    /**
     * Decides from the first vertex whose turn (cross of incoming and outgoing edges) is nonzero:
     * negative, a right turn, returns true. Empty or all-collinear input returns true.
     */
    public static boolean isClockwise(Point2D[] xy) {
        for (int i = 0; i < xy.length; i++) {
            Point2D a = xy[(i + xy.length - 1) % xy.length];
            Point2D b = xy[i];
            Point2D c = xy[(i + 1) % xy.length];
            double v = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x);
            if (v < 0)
                return true;
            else if (v > 0) return false;

        }
        return true;
    }

    public static Point2D projectOntoSegment(Point2D a, Point2D b, Point2D p) {

        double ax = a.x;
        double ay = a.y;
        double bx = b.x - ax;
        double by = b.y - ay;
        double px = p.x - ax;
        double py = p.y - ay;

        // u is the foot of p along a to b as a fraction of the segment; for a=(0,0), b=(2,0),
        // p=(3,1), u is 6/4 = 1.5, limited to 1, giving (2,0).
        double u = (px * bx + py * by) / (bx * bx + by * by);
        u = MathUtil.clamp(u, 0.0, 1.0);
        return new Point2D(ax + bx * u, ay + by * u);
    }

    public static boolean containsPoint(Point2D[] corners, double x, double y) {
        boolean clockwise = isClockwise(corners);

        // The sign flip makes the edge test the same for either winding: an inside point gives a
        // non-negative signed cross on every edge, so points on an edge count as inside.
        float sign = clockwise ? -1 : 1;

        for (int i = 0; i < corners.length; i++) {
            Point2D c1 = corners[i];
            Point2D c2 = corners[(i + 1) % corners.length];
            if (sign * ((c2.x - c1.x) * (y - c1.y) - (c2.y - c1.y) * (x - c1.x)) < 0) { return false; }
        }

        return true;
    }

    /**
     * True only when neither polygon has an edge with all of the other's points strictly on its
     * outer side; for convex polygons this is a separating-edge test where touching counts as not
     * separated.
     */
    public static boolean sameRegion(Point2D[] regionA, Point2D[] regionB) {
        return isInside(regionA, regionB) && isInside(regionB, regionA);
    }

    private static boolean isInside(Point2D[] inner, Point2D[] outer) {
        boolean clockwise = isClockwise(inner);

        float sign = clockwise ? -1 : 1;

        for (int i = 0; i < inner.length; i++) {
            Point2D c1 = inner[i];
            Point2D c2 = inner[(i + 1) % inner.length];

            // Stays true only if every point of outer lies strictly outside edge c1 to c2, which
            // makes that edge separate the two.
            boolean passedAllPoints = true;

            for (Point2D p : outer) {
                if (sign * ((c2.x - c1.x) * (p.y - c1.y) - (c2.y - c1.y) * (p.x - c1.x)) >= 0) {
                    passedAllPoints = false;
                    break;
                }
            }
            if (passedAllPoints) { return false; }
        }

        return true;
    }

    public static Point3 transformPoint(Point3 p, double[] transform) {
        // Indices 0 to 3 hold the point with w = 1; the output is placed from offset 4, and x, y,
        // z are divided by the w read from index 7.
        final double[] vector = new double[]{p.x, p.y, p.z, 1, 0, 0, 0, 0};
        Matrix2.multiplyMV(vector, 4, transform, 0, vector, 0);
        return new Point3(vector[4] / vector[7], vector[5] / vector[7], vector[6] / vector[7]);
    }

    public static Vector3 transformVector(Vector3 v, double[] transform) {
        // With w = 0 the matrix's translation column adds nothing, and no division by w is done.
        final double[] vector = new double[]{v.x, v.y, v.z, 0, 0, 0, 0, 0};
        Matrix2.multiplyMV(vector, 4, transform, 0, vector, 0);
        return new Vector3(vector[4], vector[5], vector[6]);
    }

    /**
     * Transforms the polygon, subdividing edges where the transform bends them,
     * and returns the convex hull of the resulting points.
     */
    public static Point2D[] warpPolygon(Point2D[] polygon, Transform transform, double scaleX, double scaleY) {
        int n = polygon.length;
        Point2D[] warped = new Point2D[n];

        for (int i = 0; i < polygon.length; i++) {
            warped[i] = transform.apply(polygon[i]);
        }

        double minA = Double.MAX_VALUE;
        double maxA = -Double.MAX_VALUE;
        double minB = Double.MAX_VALUE;
        double maxB = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            Point2D p = warped[i];
            minA = Math.min(minA, p.x);
            maxA = Math.max(maxA, p.x);
            minB = Math.min(minB, p.y);
            maxB = Math.max(maxB, p.y);
        }

        // If any transformed extreme is infinite, the axis-aligned box of the extremes is returned
        // instead of sampling edges.
        if (Double.isInfinite(minA) || Double.isInfinite(maxA) || Double.isInfinite(minB) || Double.isInfinite(maxB)) {
            return new Point2D[]{
               new Point2D(minA, minB),
               new Point2D(maxA, minB),
               new Point2D(maxA, maxB),
               new Point2D(minA, maxB),
            };
        }

        boolean clockwise = isClockwise(warped);

        // Chosen so that err in subdivideEdge is positive when a sample lies on the outer side of
        // a warped edge, for either winding.
        float orientation = clockwise ? 1 : -1;

        List<Point2D> out = new ArrayList<>(n * 2 + 1);

        for (int i = 0; i < polygon.length; i++) {
            Point2D p1 = polygon[i];
            Point2D p2 = polygon[(i + 1) % polygon.length];

            Point2D p1b = warped[i];
            Point2D p2b = warped[(i + 1) % polygon.length];

            out.add(p1b);

            double dx = p2.x - p1.x;
            double dy = p2.y - p1.y;
            // Samples per edge are ceil(source length / scaleX); length 10 with scaleX 4 gives 3
            // calls whose probes x1 + xd fall at 0.25, 0.5 and 0.75 of the edge, since xd is a
            // quarter of it.
            int iterations = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy) / scaleX);
            for (int ii = 0; ii < iterations; ii++) {
                double iix = iterations + 1;
                double t = ii / iix;
                double x = p1.x + t * dx;
                double y = p1.y + t * dy;
                double subdDx = dx / (iterations + 1);
                double subdDy = dy / (iterations + 1);
                // Each call measures against the whole warped edge p1b to p2b, with scaleY as the
                // starting tolerance and at most 8 recursion levels.
                subdivideEdge(transform, orientation, scaleY, x, y, subdDx, subdDy, p1b, p2b, out, 8);
            }

        }


        // The hull sorts its input, so the order in which points were added does not matter.
        return Polygons.convexHull(out.toArray(new Point2D[out.size()]));
    }

    // Adds points bulging outwards where the transformed edge deviates from the straight segment by more than maxError.
    private static void subdivideEdge(Transform f, double orientation, double maxError, double x1, double y1, double xd, double yd, Point2D startB, Point2D endB, List<Point2D> out, int maxIterations) {
        if (maxIterations <= 0) {
            return;
        }

        double edgeBDx = endB.x - startB.x;
        double edgeBDy = endB.y - startB.y;
        double d1b = Math.sqrt(edgeBDx * edgeBDx + edgeBDy * edgeBDy);
        if (d1b < maxError) { return; }

        Point2D pm = f.apply(new Point2D(x1 + xd, y1 + yd));

        // tc divided by the warped edge length is the signed perpendicular distance of pm from
        // that edge's line.
        double tc = edgeBDx * (pm.y - startB.y) - edgeBDy * (pm.x - startB.x);
        double err = (orientation * tc) / d1b;

        if (err > maxError) {
            Point2D bcp = Polygons.projectOntoSegment(startB, endB, pm);
            // The added point sits 1.2 times as far from the segment as pm, leaving a margin
            // around the curved edge.
            Point2D bP = new Point2D(bcp.x + 1.2 * (pm.x - bcp.x), bcp.y + 1.2 * (pm.y - bcp.y));

            // Each half halves the probe step and doubles the tolerance (1, 2, 4 for scaleY 1);
            // the left half probes at x1 + xd/2, the right at x1 + 1.5 xd.
            subdivideEdge(f, orientation, maxError * 2, x1, y1, xd * 0.5, yd * 0.5, startB, bP, out, maxIterations - 1);

            out.add(bP);

            subdivideEdge(f, orientation, maxError * 2, x1 + xd, y1 + yd, xd * 0.5, yd * 0.5, bP, endB, out, maxIterations - 1);
        }
    }

    /**
     * warpPolygon calls this once per vertex and subdivideEdge once per probe, so it must accept
     * any point along the source edges.
     */
    public interface Transform {
        Point2D apply(Point2D p);
    }

}
