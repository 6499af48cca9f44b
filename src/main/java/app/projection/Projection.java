/*
 * Declares what a caller asks of a map surface: camera distance limits, ray hits, tile snapping,
 * its mesh, visible bounds and horizon points, answered differently by the flat and spherical
 * implementations.
 */
package app.projection;

import geometry.BoundingBox;
import geometry.Point3;
import geometry.Vector3;
import config.MapConfig;
import geo.cache.MeshBuilder;
import spatial.SpatialRef;

// Interface modeling 2D representation and projections on a 3D sphere
public interface Projection {
    float getResolution(float altitude, float viewHeight, int viewSize);

    Point3 snapToTile(Point3 point);

    MapConfig getProjection();

    float getMaxDistance(Point3 eye, Point3 center, float tilt, double factor);

    MeshBuilder buildMesh();

    int getSubdivisions(SpatialRef spatialRef, int level, int depth);

    /**
     * Returns ray parameters t, with hits at origin + t·direction, in ascending order; fallback
     * asks for one value even on a miss.
     */
    double[] intersectRay(Point3 origin, Vector3 direction, boolean fallback);

    float getMinDistance(Point3 eye, Point3 center, float tilt);

    Point3[] getHorizonPoints(Point3 eye);

    boolean usesCurvature();

    Point3 flatten(Point3 point);

    BoundingBox computeBounds(Point3[] corners);

    Point3 getCenter(Point3 point);

    float getScaleFactor();
}
