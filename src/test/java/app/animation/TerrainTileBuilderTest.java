/*
 * Checks that TerrainTileBuilder picks quadtree tiles under a downward-looking camera, at a level
 * set by height and capped by zoom, and builds a grid mesh for a chosen tile. lookDown builds the
 * CameraState from a look-at view and a hand-made perspective matrix, and PathPlacerTest uses it
 * too. select runs selectTiles with that camera and requires the hidden list to stay empty. The
 * mesh checks compare buffer sizes with the tile's grid counts and keep every vertex inside the
 * tile's bounds converted to world space.
 */
package app.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.projection.MercatorProjection;
import app.projection.Projection;
import app.render.MeshData;
import app.render.QuadTreeNode;
import app.render.TileKey;
import config.MapConfig;
import core.CameraState;
import core.RenderContext;
import geo.cache.Matrix2;
import geometry.Point2D;
import geometry.Point3;
import geometry.Vector3;
import org.junit.Test;
import spatial.DefaultStyle;

import java.util.ArrayList;
import java.util.List;

public class TerrainTileBuilderTest {
    private final DefaultStyle webMercator = new DefaultStyle();
    private final Projection projection = new MercatorProjection(webMercator, new RenderContext());
    private final MapConfig config = projection.getProjection();

    /** An 800 x 800 pixel camera looking straight down at target from the given height. */
    static CameraState lookDown(Point3 target, double height, float zoom) {
        Point3 eye = new Point3(target.x, target.y, target.z + height);
        double[] view = new double[16];
        // Up is +y, so with the eye straight above the target, screen up runs along the world's y
        // axis.
        Matrix2.setLookAt(view, eye.x, eye.y, eye.z, target.x, target.y, target.z, 0, 1, 0);
        // c is the focal factor for a 70-degree vertical field of view (twice 35 degrees), about
        // 1.428; near 100 and far 1e7 bound the depth range.
        float n = 100, f = 1e7f, c = (float) (1 / Math.tan(Math.toRadians(35)));
        // A column-major, OpenGL-style projection with square aspect: element 11 is -1, so clip w
        // becomes -z. The third column maps depth between near and far, with (f+n)/(n-f) ≈
        // -1.00002 and 2fn/(n-f) ≈ -200.
        float[] perspective = {c, 0, 0, 0, 0, c, 0, 0, 0, 0, (f + n) / (n - f), -1, 0, 0, 2 * f * n / (n - f), 0};
        // Both viewport sides are 800 pixels, matching the square aspect built into the matrix.
        return new CameraState(eye, target, new Vector3(0, 1, 0), view, perspective, 0, 0, zoom, n, f, 800, 800);
    }

    private List<QuadTreeNode> select(TerrainTileBuilder builder, Point3 target, double height, float zoom) {
        List<QuadTreeNode> render = new ArrayList<>(), hidden = new ArrayList<>();
        builder.selectTiles(lookDown(target, height, zoom), render, hidden);
        assertEquals(0, hidden.size());
        return render;
    }

    @Test
    public void tilesUnderTheCameraAreChosenAndMeshed() {
        TerrainTileBuilder builder = new TerrainTileBuilder(webMercator, webMercator, 0, 17, projection, false, new RenderContext());
        Point3 target = config.toWorld(new Point2D(11.39, 47.27));
        // The target in the style's own coordinates, the space in which a node's minX..maxY bounds
        // are given.
        Point2D native_ = webMercator.toLocal(new Point2D(11.39, 47.27));

        // from 100000 units up, 1/16 of the map (62500 units) is the first tile size that is fine enough
        List<QuadTreeNode> tiles = select(builder, target, 100000, 10);
        // Level 4 splits each axis into 16 tiles, and the view is expected to take between 4 and
        // 16 of them.
        assertTrue(tiles.size() >= 4 && tiles.size() <= 16);
        boolean underTarget = false;
        for (QuadTreeNode node : tiles) {
            assertEquals(4, node.level);
            underTarget |= node.minX <= native_.x && native_.x <= node.maxX && node.minY <= native_.y && native_.y <= node.maxY;
        }
        assertTrue(underTarget);

        // closer, the camera's zoom caps the level
        for (QuadTreeNode node : select(builder, target, 10000, 5))
            assertEquals(5, node.level);

        QuadTreeNode node = tiles.get(0);
        MeshData mesh = builder.buildMesh(new TileKey(node.id, node));
        // A grid of tileCountX by tileCountY cells has one more vertex per row and per column. For
        // example, 4 x 4 cells give 25 vertices, 75 position floats, 50 texture coordinates and 96
        // indices (two triangles of three per cell).
        int vertices = (node.tileCountX + 1) * (node.tileCountY + 1);
        assertEquals(3 * vertices, mesh.vertices.length);
        assertEquals(2 * vertices, mesh.texCoordBuffer.capacity());
        assertEquals(6 * node.tileCountX * node.tileCountY, mesh.indexBuffer.capacity());
        // Converting the tile's min and max corners to world space gives the box every vertex must
        // fall in, with 1e-6 slack; this relies on toWorld keeping x and y increasing.
        Point3 low = config.toWorld(webMercator.toPoint(node.minX, node.minY));
        Point3 high = config.toWorld(webMercator.toPoint(node.maxX, node.maxY));
        for (int i = 0; i < mesh.vertices.length; i += 3) {
            assertTrue(mesh.vertices[i] >= low.x - 1e-6 && mesh.vertices[i] <= high.x + 1e-6);
            assertTrue(mesh.vertices[i + 1] >= low.y - 1e-6 && mesh.vertices[i + 1] <= high.y + 1e-6);
            // The z component of every normal must be exactly 1, so the test expects flat tiles
            // facing straight up.
            assertEquals(1, mesh.normals[i + 2], 0);
        }
    }
}
