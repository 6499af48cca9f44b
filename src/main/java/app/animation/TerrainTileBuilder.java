/*
 * Chooses, once per camera frame, which quadtree tiles of a tile source to draw, and builds a grid
 * mesh for each chosen tile. selectTiles first calls applyFrameState, which stores the camera
 * matrices, the maximum level and the view centre in fields that visitTile then reads. The
 * recursion starts from the root tiles and either descends into children or stops at a node,
 * putting nodes inside the real frustum in renderList and the rest in dependencyList. Grid sizes
 * are then set, spread across nested tiles and halved for children. buildMesh later turns one
 * chosen node into vertex arrays and direct buffers.
 */
package app.animation;

import config.MapConfig;
import core.CameraState;
import geometry.Point2D;
import geometry.Point3;
import geometry.Point3D;
import core.RenderContext;
import geometry.TileRect;
import geometry.Vector2;
import geometry.Vector3;
import geometry.Vector3D;
import app.projection.Projection;
import app.render.MeshData;
import app.render.QuadTreeNode;
import app.render.TileKey;
import app.render.VisibilityCone;
import spatial.SpatialRef;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import geo.cache.Frustum;
import geo.cache.LongHashMap;
import geo.cache.MathUtil;
import geo.cache.Metrics;
import geo.cache.MeshBuilder;

/** Selects quadtree tiles of a tile source for the current view and builds their grid meshes. */
public class TerrainTileBuilder {

    private double[] viewProjectionMatrix;
    private Frustum frustum;
    private Frustum adjustedFrustum;
    private Point3 cameraPos;
    private Point3 centerPoint;
    private int maxLevel;
    /**
     * Only nodes below level 5 are kept here, so their cones persist across frames. Root ids from
     * createRootTiles do not depend on the offset, so each shifted copy of the world needs its own
     * map.
     */
    private LongHashMap<VisibilityCone> centerCache = new LongHashMap<>();
    private LongHashMap<VisibilityCone> leftCache = new LongHashMap<>();
    private LongHashMap<VisibilityCone> rightCache = new LongHashMap<>();
    /**
     * Scratch values overwritten by every visitTile call; after a visit they hold the clamped
     * point of the last visited node.
     */
    private Vector2 tmpPoint2D = new Vector2();
    private Point3D tmpPoint3D = new Point3D();
    /**
     * The view centre, set in applyFrameState: geodetic coordinates here and tile-source local
     * coordinates in centerLocal.
     */
    private Vector2 centerGeodetic = new Vector2();
    private Vector2 centerLocal = new Vector2();
    private final SpatialRef baseSource;
    private final SpatialRef tileSource;
    private final int targetLevel;
    private final int minLevel;
    private final Projection projection;
    private final MapConfig transform;
    private final boolean isWarped;
    private final RenderContext viewport;
    /**
     * Log2 of the smaller ratio between the tile source extent and the base extent. A tile source
     * half the base size on both axes gives log2(0.5) = -1. It shifts both the level thresholds in
     * visitTile and maxLevel.
     */
    private final float resolutionLevel;

    public TerrainTileBuilder(SpatialRef baseSource, SpatialRef tileSource,
                              int targetLevel, int minLevel, Projection projection, boolean isWarped,
                              RenderContext viewport) {
        this.baseSource = baseSource;
        this.tileSource = tileSource;
        this.targetLevel = targetLevel;
        this.minLevel = minLevel;
        this.projection = projection;
        this.transform = projection.getProjection();
        this.isWarped = isWarped;
        this.viewport = viewport;
        // Same source means the extents match, so the level shift is zero.
        if (tileSource.equals(baseSource)) {
            this.resolutionLevel = 0f;
        } else {
            Point2D tileMin = tileSource.toPoint(tileSource.getBounds().minX, tileSource.getBounds().minY);
            Point2D tileMax = tileSource.toPoint(tileSource.getBounds().maxX, tileSource.getBounds().maxY);
            Point2D baseMin = baseSource.toPoint(baseSource.getBounds().minX, baseSource.getBounds().minY);
            Point2D baseMax = baseSource.toPoint(baseSource.getBounds().maxX, baseSource.getBounds().maxY);
            this.resolutionLevel = (float) (Math.log(Math.min(
                    Math.abs((tileMin.x - tileMax.x) / (baseMin.x - baseMax.x)),
                    Math.abs((tileMin.y - tileMax.y) / (baseMin.y - baseMax.y)))) / Math.log(2.0));
        }
    }

    /**
     * Samples the node on a (subdivX+1) by (subdivY+1) grid. It takes the box around all sampled
     * points, plus the smallest dot product between the centre normal and any sampled normal,
     * which it turns into a cone half-angle around the centre normal.
     */
    private VisibilityCone buildTile(QuadTreeNode node) {
        int subdivX = projection.getSubdivisions(tileSource, node.level, 0);
        int subdivY = projection.getSubdivisions(tileSource, node.level, 1);
        MapConfig.TransformSampler sampler = transform.samplerFor(tileSource);

        final Point3D center = new Point3D();
        final Vector3D centerNormal = new Vector3D();
        sampler.sample(node.centerX, node.centerY, 0, center);
        transform.normalAt(center.x, center.y, center.z, centerNormal);

        final Point3D border = new Point3D();
        final Vector3D borderNormal = new Vector3D();
        double dot = 1.0;
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (int y = 0; y <= subdivY; ++y) {
            double lat = node.minY + (node.maxY - node.minY) * (y / (double) subdivY);
            for (int x = 0; x <= subdivX; ++x) {
                double lon = node.minX + (node.maxX - node.minX) * (x / (double) subdivX);
                sampler.sample(lon, lat, 0, border);
                transform.normalAt(border.x, border.y, border.z, borderNormal);
                double angle = centerNormal.x * borderNormal.x + centerNormal.y * borderNormal.y + centerNormal.z * borderNormal.z;
                dot = Math.min(dot, angle);
                minX = Math.min(border.x, minX);
                minY = Math.min(border.y, minY);
                minZ = Math.min(border.z, minZ);
                maxX = Math.max(border.x, maxX);
                maxY = Math.max(border.y, maxY);
                maxZ = Math.max(border.z, maxZ);
            }
        }
        // A dot above 0.9999 counts as flat (angle 0). The clamp keeps acos from returning NaN
        // when rounding pushes the dot past ±1. For example, dot 0.5 gives about 1.047 rad,
        // widened to about 1.152.
        double angle = (dot > 0.9999 ? 0 : (float) Math.acos(MathUtil.clamp(dot, -1.0, 1.0)));
        angle = Math.min(angle * 1.1f, 3.1415927f); // Widen the cone by 10%, capped at pi
        return new VisibilityCone(minX, minY, minZ, maxX, maxY, maxZ, new Point3(center), new Vector3(centerNormal), (float) angle);
    }

    private void assignGridSizes(List<QuadTreeNode> nodes) {
        for (QuadTreeNode node : nodes) {
            node.tileCountX = projection.getSubdivisions(tileSource, node.level, 0);
            node.tileCountY = projection.getSubdivisions(tileSource, node.level, 1);
        }
    }

    private void collectRoots(List<QuadTreeNode> renderList, List<QuadTreeNode> dependencyList) {
        for (QuadTreeNode node : createRootTiles(centerCache, new Point2D(0, 0))) {
            visitTile(centerCache, node, renderList, dependencyList);
        }

        // Identity comparison: the wrapped copies one width to the left and right are added only
        // when the projection is curved and the tile source is the very base object.
        if (projection.usesCurvature() && tileSource == baseSource) {
            for (QuadTreeNode node : createRootTiles(leftCache, new Point2D(-tileSource.getBounds().getWidth(), 0))) {
                visitTile(leftCache, node, renderList, dependencyList);
            }
            for (QuadTreeNode node : createRootTiles(rightCache, new Point2D(tileSource.getBounds().getWidth(), 0))) {
                visitTile(rightCache, node, renderList, dependencyList);
            }
        }
    }

    private void visitTile(LongHashMap<VisibilityCone> cache, QuadTreeNode node, List<QuadTreeNode> result, List<QuadTreeNode> dependencies) {
        // A hard depth limit, so the recursion ends even if the size test keeps asking for more
        // detail.
        if (node.level > 24) {
            return;
        }
        // The first rejection uses the possibly widened adjustedFrustum, so slightly off-screen
        // tiles still get in and are then routed to dependencies.
        if (!node.visibility.isVisible(adjustedFrustum, cameraPos)) {
            return;
        }
        // The node's point nearest the view centre, found by clamping in local coordinates, is the
        // point whose distance drives detail.
        double px = MathUtil.clamp(centerLocal.x, node.minX, node.maxX);
        double py = MathUtil.clamp(centerLocal.y, node.minY, node.maxY);
        tileSource.toWorld(px, py, 0, tmpPoint2D);
        transform.toCartesian(tmpPoint2D.x, tmpPoint2D.y, 0, tmpPoint3D);
        boolean visible = node.visibility.isVisible(frustum, cameraPos);
        // For example, level 10 with resolutionLevel 0 and level offset 0 gives clipDepth 1024.
        double clipDepth = Math.pow(2, node.level - resolutionLevel - viewport.getLevelOffset());
        
        // Entries 3, 7, 11 and 15 give the clip-space w (depth) of the point. With w = 500 and
        // clipDepth 1024, screenSize is 512000, below the threshold of about 1414214 at scale
        // factor 1, so the node is subdivided.
        double screenSize = clipDepth * (viewProjectionMatrix[3] * tmpPoint3D.x + viewProjectionMatrix[7] * tmpPoint3D.y + viewProjectionMatrix[11] * tmpPoint3D.z + viewProjectionMatrix[15]);
        if (!visible) {
            double dx = (tmpPoint3D.x - cameraPos.x);
            double dy = (tmpPoint3D.y - cameraPos.y);
            double dz = (tmpPoint3D.z - cameraPos.z);
            // Outside the real frustum, w is not meaningful, so twice the straight-line distance
            // to the camera stands in for depth.
            screenSize = Math.sqrt(dx * dx + dy * dy + dz * dz) * clipDepth * 2.0;
        }

        // True means descend into children rather than emit this node. Smaller sizes (near tiles)
        // get finer levels.
        boolean skipRendering = screenSize < 1_000_000 * projection.getScaleFactor() * Math.sqrt(2);
        // The level limits override the size test. Below targetLevel the builder always descends.
        // Otherwise reaching minLevel or maxLevel forces the node to be emitted.
        if (targetLevel > node.level) {
            skipRendering = true;
        } else if (minLevel <= node.level || maxLevel <= node.level) {
            skipRendering = false;
        }
        
        // All four children are built even when this node is emitted, because inheritGridSize
        // writes grid sizes into the children of every listed node.
        node.firstChild = new QuadTreeNode(this, node, 0);
        node.firstChild.visibility = cachedTile(cache, node.firstChild);
        node.secondChild = new QuadTreeNode(this, node, 1);
        node.secondChild.visibility = cachedTile(cache, node.secondChild);
        node.thirdChild = new QuadTreeNode(this, node, 2);
        node.thirdChild.visibility = cachedTile(cache, node.thirdChild);
        node.fourthChild = new QuadTreeNode(this, node, 3);
        node.fourthChild.visibility = cachedTile(cache, node.fourthChild);
        if (skipRendering) {
            visitTile(cache, node.firstChild, result, dependencies);
            visitTile(cache, node.secondChild, result, dependencies);
            visitTile(cache, node.thirdChild, result, dependencies);
            visitTile(cache, node.fourthChild, result, dependencies);
        } else {
            // The linear contains check keeps a node from being listed twice.
            if (!result.contains(node)) {
                double dx = tmpPoint2D.x - centerGeodetic.x;
                double dy = tmpPoint2D.y - centerGeodetic.y;
                double distance = Math.sqrt(dx * dx + dy * dy);
                // Distance, in the coordinates from toWorld, between the clamped point and the
                // geodetic view centre.
                node.screenError = (float) distance;
                if (visible) {
                    result.add(node);
                } else {
                    dependencies.add(node);
                }
            }
        }
    }

    /** Creates the root tiles covering the tile source bounds, shifted by the given offset. */
    private List<QuadTreeNode> createRootTiles(LongHashMap<VisibilityCone> cache, Point2D offset) {
        List<QuadTreeNode> result = new ArrayList<>();
        TileRect bounds = tileSource.getBounds();
        // The root grid follows the rounded aspect ratio. A 360 by 180 extent gives 2 by 1 roots
        // with ids 1 and 2 from the formula below, and a square extent gives one root with id 0.
        int subdivX = Math.max(1, (int) Math.round(bounds.getWidth() / bounds.getHeight()));
        int subdivY = Math.max(1, (int) Math.round(bounds.getHeight() / bounds.getWidth()));
        for (int y = 0; y < subdivY; ++y) {
            for (int x = 0; x < subdivX; ++x) {
                TileRect tileRect = tileBounds(x, y, 0);
                QuadTreeNode node = new QuadTreeNode(this, offset, tileRect, x, y, x + subdivX * y + subdivX * subdivY - 1);
                node.visibility = cachedTile(cache, node);
                result.add(node);
            }
        }
        return result;
    }

    /**
     * For each pair where node1 spans node2 along an axis, node1's count becomes at least node2's
     * count times the rounded extent ratio. A node twice as wide as a neighbour with 16 columns
     * gets at least 32. Pairing a node with itself gives ratio 1 and changes nothing.
     */
    private void propagateGridSizes(List<QuadTreeNode> nodes) {
        for (QuadTreeNode node1 : nodes) {
            for (QuadTreeNode node2 : nodes) {
                if (node1.minX <= node2.minX && node1.maxX >= node2.maxX) {
                    double ratioX = (int) Math.round((node1.maxX - node1.minX) / (node2.maxX - node2.minX));
                    node1.tileCountX = Math.max(node1.tileCountX, node2.tileCountX * (int) ratioX);
                }
                if (node1.minY <= node2.minY && node1.maxY >= node2.maxY) {
                    double ratioY = (int) Math.round((node1.maxY - node1.minY) / (node2.maxY - node2.minY));
                    node1.tileCountY = Math.max(node1.tileCountY, node2.tileCountY * (int) ratioY);
                }
            }
        }
        // Caps both counts at 128 cells after spreading.
        for (QuadTreeNode node : nodes) {
            node.tileCountX = Math.min(node.tileCountX, 128);
            node.tileCountY = Math.min(node.tileCountY, 128);
        }
    }

    private VisibilityCone cachedTile(LongHashMap<VisibilityCone> cache, QuadTreeNode node) {
        // Only shallow levels are cached. Deeper cones are rebuilt on every request.
        if (node.level < 5) {
            VisibilityCone result = cache.get(node.id);
            if (result == null) {
                result = buildTile(node);
                cache.put(node.id, result);
            }
            return result;
        } else {
            return buildTile(node);
        }
    }

    /**
     * Children get half the node's counts, with a floor of 1, so 32 becomes 16 and 1 stays 1.
     * Every ancestor is then overwritten with the listed node's counts. When several nodes share
     * an ancestor, the last one in the list decides.
     */
    private void inheritGridSize(List<QuadTreeNode> renderList) {
        for (QuadTreeNode node : renderList){
            int tileCountX = Math.max(1, (node.tileCountX >> 1));
            int tileCountY = Math.max(1, (node.tileCountY >> 1));
            node.fourthChild.tileCountX = tileCountX;
            node.fourthChild.tileCountY = tileCountY;
            node.thirdChild.tileCountX = tileCountX;
            node.thirdChild.tileCountY = tileCountY;
            node.firstChild.tileCountX = tileCountX;
            node.firstChild.tileCountY = tileCountY;
            node.secondChild.tileCountX = tileCountX;
            node.secondChild.tileCountY = tileCountY;
            while (node.parent != null) {
                node.parent.tileCountX = node.tileCountX;
                node.parent.tileCountY = node.tileCountY;
                node = node.parent;
            }
        }
    }

    private void applyFrameState(CameraState cameraState) {
        viewProjectionMatrix = cameraState.viewProjectionMatrix;
        cameraPos = cameraState.eye;
        centerPoint = cameraState.target;
        // The tiny epsilon lets a zoom just under an integer reach it: 11.9995 plus 0.001
        // truncates to 12 when the other terms are 0.
        maxLevel = (int) (cameraState.zoom + resolutionLevel + viewport.getLevelOffset() + 1f / 1000f);
        
        transform.toGeodetic(centerPoint.x, centerPoint.y, centerPoint.z, centerGeodetic);
        // The local centre feeds the clamping in visitTile.
        tileSource.toLocal(centerGeodetic.x, centerGeodetic.y, 0, centerLocal);
        frustum = new Frustum(cameraState.matrix, cameraState.viewportSize);
        // When warped, entries 0, 5, 8 and 9 are scaled down by density over the reference density
        // (at least 1). For a standard projection this covers a larger area, so the culling
        // frustum is wider than the drawing frustum.
        if (isWarped) {
            float[] tmpMatrix = cameraState.matrix.clone();
            float warpLevel = Math.max(1f, viewport.getDensity() / Metrics.referenceDensity);
            tmpMatrix[0] = tmpMatrix[0] / warpLevel;
            tmpMatrix[5] = tmpMatrix[5] / warpLevel;
            tmpMatrix[8] = tmpMatrix[8] / warpLevel;
            tmpMatrix[9] = tmpMatrix[9] / warpLevel;
            adjustedFrustum = new Frustum(tmpMatrix, cameraState.viewportSize);
        } else {
            adjustedFrustum = frustum;
        }
    }

    /** Builds vertex and index buffers for a selected tile grid. */
    public MeshData buildMesh(TileKey tileKey) {
        QuadTreeNode node = tileKey.node;
        int width = node.tileCountX;
        int height = node.tileCountY;
        // A 4 by 2 grid has 15 vertices and 16 triangles. The last argument equals the triangle
        // count added below.
        int vertexCount = (width + 1) * (height + 1);
        int indexCount = (width * 2) * height;
        MeshBuilder.MeshBuilderData meshBuilder = MeshBuilder.create(vertexCount, vertexCount, vertexCount, indexCount);
        MapConfig.TransformSampler sampler = transform.samplerFor(tileSource);

        Point3D point = new Point3D();
        Vector3D normal = new Vector3D();
        for (int y = 0; y <= node.tileCountY; ++y) {
            float v = y / (float) node.tileCountY;
            // The texture v runs opposite to latitude, so the top texture edge meets node.maxY.
            float posty = tileKey.offsetY + tileKey.scale * (1.0f - v);
            double lat = (1.0f - v) * node.minY + v * node.maxY;
            for (int x = 0; x <= node.tileCountX; ++x) {
                float u = x / (float) node.tileCountX;
                float postx = tileKey.offsetX + tileKey.scale * u;
                double lon = (1.0f - u) * node.minX + u * node.maxX;
                sampler.sample(lon, lat, 0, point);
                transform.normalAt(point.x, point.y, point.z, normal);
                meshBuilder.addVertex(point.x, point.y, point.z);
                meshBuilder.addNormal(normal.x, normal.y, normal.z);
                meshBuilder.addTexCoord(postx, posty);
            }
        }
        for (int y = 0; y < node.tileCountY; ++y) {
            for (int x = 0; x < node.tileCountX; ++x) {
                // Two triangles per cell over a row-major vertex grid. With tileCountX 4, cell
                // (0,0) uses vertices 0, 1, 5 and 6.
                int x00 = x + 0;
                int y00 = y + 0;
                int i00 = x00 + (node.tileCountX + 1) * y00;
                int i01 = x00 + (node.tileCountX + 1) * (y00 + 1);
                int i10 = (x00 + 1) + (node.tileCountX + 1) * y00;
                int i11 = (x00 + 1) + (node.tileCountX + 1) * (y00 + 1);
                meshBuilder.addTriangle(i00, i10, i01);
                meshBuilder.addTriangle(i10, i11, i01);
            }
        }
        MeshBuilder mesh = meshBuilder.build();

        // Direct buffers in native byte order. The position is reset to 0 so readers start at the
        // first element. The cast to Buffer avoids the covariant position() overloads on newer
        // JDKs.
        FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(mesh.getTexCoords().length * (Float.SIZE / Byte.SIZE)).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(mesh.getTexCoords());
        ((Buffer) texCoordBuffer).position(0);
        ShortBuffer indexBuffer = ByteBuffer.allocateDirect(mesh.getIndices().length * (Short.SIZE / Byte.SIZE)).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(mesh.getIndices());
        ((Buffer) indexBuffer).position(0);

        return new MeshData(tileKey, mesh.getPositions(), mesh.getNormals(), texCoordBuffer, indexBuffer);
    }

    /** Populates renderList with selected tiles inside the view frustum and dependencyList with selected tiles outside it. */
    public void selectTiles(CameraState cameraState, List<QuadTreeNode> renderList, List<QuadTreeNode> dependencyList) {
        applyFrameState(cameraState);
        // The order matters. Grid sizes are assigned before spreading, and spreading runs only on
        // renderList. inheritGridSize comes last because it overwrites ancestors and children.
        collectRoots(renderList, dependencyList);
        assignGridSizes(renderList);
        propagateGridSizes(renderList);
        inheritGridSize(renderList);
        assignGridSizes(dependencyList);
        inheritGridSize(dependencyList);
    }

    public SpatialRef getBaseSource() {
        return baseSource;
    }

    /**
     * Splits the bounds into the root grid times 2^depth per axis, with row 0 at the top. For a
     * 0–360 by 0–180 extent, col 1, row 0 at depth 0 gives x 180 to 360 and y0 180, y1 0.
     */
    public TileRect tileBounds(int col, int row, int depth) {
        TileRect bounds = tileSource.getBounds();
        int subdivX = Math.max(1, (int) Math.round(bounds.getWidth() / bounds.getHeight()));
        int factor = 1 << depth;
        int subdivY = Math.max(1, (int) Math.round(bounds.getHeight() / bounds.getWidth())) * factor;
        subdivX *= factor;

        double tileRow = row + 0D;
        double v0 = tileRow / subdivY;
        double v1 = (tileRow + 1) / subdivY;

        double tileCol = col + 0D;
        double u0 = tileCol / subdivX;
        double u1 = (tileCol + 1) / subdivX;

        double x0 = bounds.minX + u0 * bounds.getWidth();
        double y0 = bounds.minY + (1.0 - v0) * bounds.getHeight();
        double x1 = bounds.minX + u1 * bounds.getWidth();
        double y1 = bounds.minY + (1.0 - v1) * bounds.getHeight();
        return new TileRect(x0, y0, x1, y1);
    }

}
