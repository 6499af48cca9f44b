/*
 * Decides where labels go on screen so that their footprints do not collide. For each label it
 * draws the outline through StrokeRenderer at an anchor position and angle, then projects the
 * vertices with the current camera's projection. It takes their convex hull and checks it against
 * a spatial index of footprints already accepted. place() tests only the label's stored placement,
 * while placeBest() tries up to five anchors derived from its geometry and writes the winner back
 * to the label. setModel must come first with the camera, and clear() resets the index for a fresh
 * pass.
 */
package app.animation;

import core.CameraState;
import geometry.Point2D;
import geometry.Point3;
import geometry.Shape2D;

import labels.LabelData;
import labels.Path.Segment;

import geo.cache.Matrix2;
import geo.cache.Polygons;
import geo.SpatialIndex;
import geo.cache.VertexBuffer;

import config.MapConfig;

import styles.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * Places labels on the screen without overlaps
 */
public class PathPlacer {
    /**
     * Must be set through setModel before projectCorners or splitRuns run, since both read its
     * projection and frustum.
     */
    private CameraState model;
    private final MapConfig host;
    /**
     * Footprints accepted since the last clear(), each stored with its candidate so later queries
     * can compare styles.
     */
    private final SpatialIndex<Candidate> occupied = new SpatialIndex<Candidate>();
    /**
     * Vertex buffer reused by every projectCorners call, which clears and refills it each time, as
     * it also overwrites matrixBuffer.
     */
    private final VertexBuffer scratchPath = new VertexBuffer();
    private final StrokeRenderer helper;
    private float[] matrixBuffer = new float[4];
    /**
     * The screen rectangle in normalized device coordinates, used by place() when checkScreen is set.
     */
    private static Point2D[] CORNERS = {new Point2D(-1, -1), new Point2D(-1, 1), new Point2D(1, 1), new Point2D(1, -1)};

    /**
     * A label under test plus its style and, once projected, its screen hull. The style comes from
     * the placement and may be null, which both placement methods reject.
     */
    private static class Candidate {
        Point2D[] corners;
        LabelData shape;
        Style style;

        Candidate(LabelData shape) {
            this.shape = shape;
            this.style = (Style) shape.getPlacement().style;
        }
    }

    /**
     * A world position and a rotation in degrees at which the label's outline is drawn.
     */
    private static class Anchor {
        final Point3 position;
        final float angle;

        Anchor(Point3 position, float angle) {
            this.position = position;
            this.angle = angle;
        }
    }

    public PathPlacer(MapConfig host) {
        this.host = host;
        this.helper = new StrokeRenderer(host);
    }

    /**
     * Projects the shape's outline to the screen
     *
     * @return convex hull of the projected outline or null if cannot position
     */
    private Point2D[] projectCorners(Anchor anchor, Candidate shape) {
        // compute outline vertices
        final double[] anchorP = host.getMatrix(anchor.position);
        scratchPath.clear();
        // The matrix at the anchor position goes to the renderer with the angle. A false return
        // means no outline was produced, so the label cannot sit here.
        if (!helper.draw(shape.shape, shape.style, anchor.position, anchorP, anchor.angle, scratchPath, null, null))
            return null;

        // The buffer holds x, y, z triples, giving one Point2D per vertex.
        final Point2D temp[] = new Point2D[scratchPath.size() / 3];
        for (int i = 0; i < scratchPath.size() / 3; i++) {
            // Each vertex is multiplied by the projection into matrixBuffer, then divided by w for
            // normalized device coordinates.
            Matrix2.multiplyVector(matrixBuffer, 0, model.projection, 0, scratchPath.getData(), i * 3);
            // Clamping w at 0.25 keeps the divide bounded for vertices where w nears or drops
            // below zero.
            if (matrixBuffer[3] < .25f)
                matrixBuffer[3] = .25f;
            temp[i] = new Point2D(matrixBuffer[0] / matrixBuffer[3], matrixBuffer[1] / matrixBuffer[3]);
        }
        // This hull is what the collision and screen checks test.
        return Polygons.convexHull(temp);
    }

    /**
     * Clips each segment to the view frustum and groups the kept pieces into runs of end-to-start
     * connected segments.
     */
    private List<List<Segment>> splitRuns(List<Segment> src) {
        List<List<Segment>> ret = new ArrayList<List<Segment>>();
        List<Segment> cur = null;
        for (int i = 0; i < src.size(); i++) {
            final Segment s = src.get(i);
            final double[] start = {s.startX, s.startY, s.startZ};
            final double[] end = {s.endX, s.endY, s.endZ};

            // Segments that clip rejects are dropped, and each kept one is rebuilt from the arrays
            // as clip left them.
            if (model.frustum.clip(start, end, 0)) {
                final Segment snew = new Segment(new Point3(start[0], start[1], start[2]), new Point3(end[0], end[1], end[2]), s.normal);
                // A run continues only if the previous kept piece ends exactly where this one
                // starts. Any mismatch starts a new run, e.g. A, B, C with B dropped gives runs
                // [A] and [C].
                if (cur != null && (cur.get(cur.size() - 1).endX != snew.startX || cur.get(cur.size() - 1).endY != snew.startY || cur.get(cur.size() - 1).endZ != snew.startZ)) {
                    ret.add(cur);
                    cur = null;
                }
                if (cur == null)
                    cur = new ArrayList<Segment>();
                cur.add(snew);
            }
        }
        if(cur != null)
            ret.add(cur);
        return ret;
    }

    /**
     * @return positions near the middle of each straight stretch of the runs
     */
    private List<Anchor> findAnchors(List<List<Segment>> runs, Candidate candidate) {
        // Splits each run at corners and adds one anchor at the length midpoint of each stretch
        // between them.
        final List<Anchor> ret = new ArrayList<Anchor>();
        for (List<Segment> loop : runs) {
            double len = 0;
            for (int first = 0, last = 0; last < loop.size(); last++) {
                Segment cur = loop.get(last);
                len += cur.length;

                // break on sharp corners for positioning
                float dot = -Float.MAX_VALUE;
                // The last segment of a run has no next, so dot stays at -MAX and always closes
                // the final stretch.
                if (last + 1 < loop.size()) {
                    final Segment next = loop.get(last + 1);
                    dot = cur.dirX * next.dirX + cur.dirY * next.dirY + cur.dirZ * next.dirZ;
                }

                // 0.866 is cos 30°, so with unit directions a stretch ends where the path turns by
                // more than about 30 degrees.
                if (dot < 0.866f) {
                    // position near center of polyline
                    double tlen = 0;
                    // Walks the stretch accumulating length to find the segment holding the
                    // midpoint. E.g. lengths 4 and 6 give half 5, so tlen reaches 4, then dist is
                    // 1 and tt = 1/6 along the second. A stretch of zero total length never takes
                    // the else branch and yields no anchor.
                    for (int i = first; i <= last; i++) {
                        cur = loop.get(i);
                        if (tlen + cur.length <= 0.5 * len)
                            tlen += cur.length;
                        else {
                            final double dist = 0.5 * len - tlen;
                            final double tt = dist / cur.length;
                            // position
                            final Point3 point = new Point3(cur.startX + (cur.endX - cur.startX) * tt,
                                    cur.startY + (cur.endY - cur.startY) * tt,
                                    cur.startZ + (cur.endZ - cur.startZ) * tt);

                            // angle of the segment direction against the projected axes, in degrees
                            final double[] cpoint = host.getMatrix(point);
                            // Elements 0-2 and 4-6 of the matrix at the point are dotted with the
                            // segment direction to get its components along two axes. atan2 gives
                            // the angle, and 57.29578 converts radians to degrees.
                            final double cosTheta = cpoint[0] * cur.dirX + cpoint[1] * cur.dirY + cpoint[2] * cur.dirZ;
                            final double sinTheta = cpoint[4] * cur.dirX + cpoint[5] * cur.dirY + cpoint[6] * cur.dirZ;
                            float angle = (float) Math.atan2(sinTheta, cosTheta) * 57.29578f;

                            ret.add(new Anchor(point, angle));
                            break;
                        }
                    }
                    // The next stretch starts after the corner with its length reset.
                    len = 0;
                    first = last + 1;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the index-th candidate anchor, or null once none remain. Labels with point geometry,
     * anchor geometry or no geometry offer only index 0, while lines offer one anchor per straight
     * stretch.
     */
    private Anchor anchorAt(Candidate shape, int index) {
        final LabelData.Geometry geometry = shape.shape.getGeometry();
        if (geometry == null) {
            return index > 0 ? null : new Anchor(shape.shape.getPlacement().position, shape.shape.getPlacement().angle);
        } else if (geometry instanceof LabelData.PointGeometry) {
            final LabelData.PointGeometry pointGeometry = (LabelData.PointGeometry) geometry;
            return index > 0 ? null : new Anchor(new Point3(pointGeometry.point.x, pointGeometry.point.y, pointGeometry.point.z), shape.shape.getPlacement().angle);
        } else if (geometry instanceof LabelData.LineGeometry) {
            final LabelData.LineGeometry poly = (LabelData.LineGeometry) geometry;
            List<List<Segment>> runs;
            // multiRun styles get frustum clipping and splitting into runs; otherwise the whole
            // segment list is one unclipped run.
            if (shape.style.multiRun)
                runs = splitRuns(poly.segments);
            else {
                runs = new ArrayList<List<Segment>>();
                runs.add(poly.segments);
            }
            // Anchors are recomputed on every call, so placeBest rebuilds the list for each index
            // it tries.
            List<Anchor> anchors = findAnchors(runs, shape);
            if (index >= anchors.size())
                return null;
            return anchors.get(index);
        } else if (geometry instanceof LabelData.AnchorGeometry) {
            final LabelData.AnchorGeometry anchorGeometry = (LabelData.AnchorGeometry) geometry;
            return index > 0 ? null : new Anchor(new Point3(anchorGeometry.point.x, anchorGeometry.point.y, anchorGeometry.point.z), shape.shape.getPlacement().angle);
        }
        return null;
    }

    /**
     * Try to position the given shape in available space. Mark the footprint as occupied if possible.
     *
     * @param checkScreen also check the footprint against the screen corners
     * @return false if cannot be positioned, true on success
     */
    public boolean place(LabelData shape, boolean checkScreen) {
        // Tests only the label's stored placement, and unlike placeBest never changes the label's
        // anchor.
        final Candidate candidate = new Candidate(shape);
        if (candidate.style == null)
            return false;

        final Point2D[] ret = projectCorners(new Anchor(shape.getPlacement().position, shape.getPlacement().angle), candidate);
        if (ret == null)
            return false;

        candidate.corners = ret;

        // With checkScreen set, the hull must also pass Polygons.sameRegion against the screen
        // rectangle, or the label is rejected.
        if (checkScreen && !Polygons.sameRegion(CORNERS, ret))
            return false;

        // query collision
        final Shape2D box = new Shape2D(candidate.corners);
        final Iterable<Candidate> colliders = occupied.query(box);
        for (Candidate collider : colliders) {
            // Any overlap rejects the label unless both it and the overlapping one have exclusive
            // styles, in which case they may share space.
            if (!candidate.style.exclusive || !collider.style.exclusive) {
                return false;
            }
        }

        // Only a successful placement reserves its footprint, which then blocks later labels until
        // clear().
        occupied.insert(box, candidate);
        return true;
    }

    /**
     * Clear all shapes
     */
    public void clear() {
        occupied.clear();
    }

    /**
     * Try up to five anchor positions of the shape and place it at the first free one
     *
     * @return true if placed successfully, otherwise false
     */
    public boolean placeBest(LabelData shape) {
        final Candidate candidate = new Candidate(shape);
        if (candidate.style == null)
            return false;

        // Up to five anchors are tried in anchorAt order. A null anchor means no more exist, while
        // a failed projection just moves on to the next.
        for (int i = 0; i < 5; i++) {
            final Anchor anchor = anchorAt(candidate, i);
            if (anchor == null)
                break;

            final Point2D[] ret = projectCorners(anchor, candidate);
            if (ret == null)
                continue;

            candidate.corners = ret;

            boolean free = true;
            Shape2D box = new Shape2D(candidate.corners);
            Iterable<Candidate> colliders = occupied.query(box);
            for (Candidate collider : colliders) {
                if (!candidate.style.exclusive || !collider.style.exclusive) {
                    free = false;
                    break;
                }
            }

            if (free) {
                // found a free space
                shape.setAnchor(anchor.position, anchor.angle);
                occupied.insert(box, candidate);
                return true;
            }
        }
        return false;
    }

    public void setModel(CameraState frame) {
        // The camera also goes to the outline renderer, so its drawing uses the same frame as the
        // projection here.
        this.model = frame;
        helper.setState(frame);
    }
}
