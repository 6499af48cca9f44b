/*
 * Turns the markers of a MarkerLayer into GL triangle geometry, grouped into one Batch per feature
 * style. update() runs when the layer's revision changes: it sorts markers into batches, drops
 * empty ones and clears each batch's cached origins. The base draw then rebuilds cached mesh,
 * ribbon and line buffers lazily through the update* helpers and draws them textured. The picking
 * draw rebuilds plain triangles through fillVertices, with every vertex colored by the ColorPicker
 * registration of its marker. Both draws read the batches map that update() fills, so update()
 * must run first for anything to appear.
 */
package app.render2;

import geo.cache.Buffers;
import geo.cache.ColorBuffer;
import geo.cache.GlTextures;
import geo.cache.VertexBuffer;

import config.MapConfig;

import features.Feature;
import features.Marker;
import features.LineFeature;
import features.LineSegment;
import features.MeshFeature;
import features.RibbonFeature;

import map.layer.MarkerLayer;

import app.render.ColorPicker;

import core.CameraState;
import core.Color;
import core.TextureImage;

import geometry.Point3;

import styles.LineStyle;
import styles.MeshStyle;
import styles.RibbonStyle;
import styles.Style;

import app.resource.GlResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Groups features by style and draws the mesh, ribbon and line geometry of
 * each group with GL. A second pass draws the same triangles in solid
 * per-feature colors supplied by a {@link ColorPicker}.
 */
public class GeometryRenderer implements PlacedRenderer {
    /**
     * Shared empty list used when the layer is disabled or returns null, so the grouping loop
     * below needs no null checks.
     */
    private static final List<Marker> EMPTY_ITEMS = new ArrayList<Marker>();

    /**
     * Layer whose revision and elements drive update().
     */
    private final MarkerLayer source;
    /**
     * Loads and caches the GL texture names bound for styles with textures.
     */
    private final GlResources textures;
    /**
     * Revision last turned into batches; update() returns early while the source still reports
     * this value.
     */
    private long lastVersion;
    /**
     * One Batch per distinct style; features whose style is null are never added.
     */
    private Map<Style, Batch> batches = new HashMap<Style, Batch>();
    /**
     * Scratch RGBA bytes refilled for each marker in fillVertices and copied to every vertex of
     * that marker.
     */
    private byte[] colorBytes = new byte[4];
    private double[] scratchStart = new double[3];
    private double[] scratchEnd = new double[3];

    /**
     * When true, ribbon batches with a texture taller than one pixel skip the cache check in
     * updateRibbons.
     */
    private final boolean reuseBuffers;

    public GeometryRenderer(MarkerLayer source, MapConfig scene, GlResources textures, boolean reuseBuffers) {
        this.source = source;
        this.textures = textures;
        this.reuseBuffers = reuseBuffers;
    }

    /**
     * Always settled, so this renderer never asks for another frame by itself.
     */
    @Override
    public boolean isSettled() {
        return true;
    }

    /**
     * Picking draw: each feature is drawn in its own solid color so a pixel read back can be
     * mapped to a marker.
     */
    @Override
    public void draw(GL10 gl, CameraState camera, ColorPicker colorPicker, RenderPass pass) {
        // Picking geometry exists only for the base pass; the overlay pass draws nothing.
        if (pass != RenderPass.BASE)
            return;

        if (batches.isEmpty())
            return;

        // Texturing is turned off so sampled texels cannot alter the exact per-vertex picking
        // colors.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // Upper bound on vertices per glDrawArrays call; larger batches are split into slabs
        // below.
        int maxVertexCount = GlTextures.getMaxBatchVertices(gl);

        for (Map.Entry<Style, Batch> batchEntry : batches.entrySet()) {
            Style style = batchEntry.getKey();
            Batch batch = batchEntry.getValue();

            // Rebuilds the batch's picking triangles and colors from scratch on every call,
            // positioned relative to the current eye, so no matrix translate is needed here.
            fillVertices(batch, batch.items, style, camera, colorPicker);

            int vertexCount = batch.triangleVertices.size() / 3;
            // Slabs step by maxVertexCount; with 10000 vertices and a limit of 4096 the slabs
            // cover 0 to 4096, 4096 to 8192 and 8192 to 10000, the last holding 1808 vertices.
            for (int startVertex = 0, endVertex = 0; startVertex < vertexCount; startVertex += maxVertexCount) {
                endVertex = Math.min(startVertex + maxVertexCount, vertexCount);
                int slabVertexCount = endVertex - startVertex;

                // Offsets are in floats: three per position, so slab start 4096 begins at float
                // 12288.
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, batch.triangleVertices.getBuffer(3 * startVertex, 3 * slabVertexCount));
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

                // Colors are four unsigned bytes per vertex, so the same slab begins at byte 4
                // times its start vertex.
                gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, batch.triangleColors.getBuffer(4 * startVertex, 4 * slabVertexCount));
                gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

                gl.glDrawArrays(GL10.GL_TRIANGLES, 0, slabVertexCount);
            }
        }

        // The color array is switched off so later draws fall back to the single current color set
        // with glColor4f.
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }

    /**
     * Base draw: handles the style chain mesh, then ribbon, then line, moving to the next style
     * after each stage so one batch can draw several geometry kinds.
     */
    @Override
    public void draw(GL10 gl, CameraState camera, RenderPass pass) {
        // Only the base pass draws; the overlay pass returns at once.
        if (pass != RenderPass.BASE)
            return;

        if (batches.isEmpty())
            return;

        int maxVertexCount = GlTextures.getMaxBatchVertices(gl);

        for (Map.Entry<Style, Batch> batchEntry : batches.entrySet()) {
            Style style = batchEntry.getKey();
            Batch batch = batchEntry.getValue();

            if (style instanceof MeshStyle) {
                MeshStyle meshStyle = (MeshStyle) style;
                // Rebuilds mesh buffers only if update() cleared the origin or the integer zoom
                // changed.
                updateMeshes(batch, batch.items, meshStyle, camera);

                Color color = meshStyle.color;

                // Vertices are stored relative to the eye at build time; translating by that
                // origin minus the current eye keeps them in place as the camera moves while the
                // stored floats stay small.
                gl.glPushMatrix();
                gl.glTranslatef(
                        (float) (batch.meshOrigin.x - camera.eye.x),
                        (float) (batch.meshOrigin.y - camera.eye.y),
                        (float) (batch.meshOrigin.z - camera.eye.z));

                // Color components are multiplied by alpha, giving a premultiplied color; red 1.0
                // at alpha 0.5 becomes 0.5, 0, 0, 0.5.
                gl.glColor4f(color.red * color.alpha, color.green * color.alpha, color.blue * color.alpha, color.alpha);

                // Meshes may be untextured, unlike ribbons and lines, which always bind their
                // style texture.
                boolean hasTexture = meshStyle.texture != null;

                if (hasTexture) {
                    gl.glEnable(GL10.GL_TEXTURE_2D);
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textures.loadTexture(gl, meshStyle.texture));
                } else {
                    gl.glDisable(GL10.GL_TEXTURE_2D);
                }

                int vertexCount = batch.meshVertices.size() / 3;
                for (int startVertex = 0, endVertex = 0; startVertex < vertexCount; startVertex += maxVertexCount) {
                    endVertex = Math.min(startVertex + maxVertexCount, vertexCount);
                    int slabVertexCount = endVertex - startVertex;

                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, batch.meshVertices.getBuffer(3 * startVertex, 3 * slabVertexCount));
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

                    // meshTexCoords is created only when some feature had texture coordinates, so
                    // the texcoord array is enabled only then.
                    if (batch.meshTexCoords != null) {
                        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, batch.meshTexCoords.getBuffer(2 * startVertex, 2 * slabVertexCount));
                        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    } else {
                        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    }

                    gl.glDrawArrays(GL10.GL_TRIANGLES, 0, slabVertexCount);
                }
                // Popping restores the matrix so the next stage's translate starts from the same
                // base.
                gl.glPopMatrix();

                // Passes control to the chained style, which the ribbon and line checks below
                // test.
                style = meshStyle.next;
            }

            if (style instanceof RibbonStyle) {
                RibbonStyle ribbonStyle = (RibbonStyle) style;
                // Rebuilds ribbon buffers when the cache check in updateRibbons fails.
                updateRibbons(batch, batch.items, ribbonStyle, camera);

                Color color = ribbonStyle.color;

                gl.glPushMatrix();
                gl.glTranslatef(
                        (float) (batch.ribbonOrigin.x - camera.eye.x),
                        (float) (batch.ribbonOrigin.y - camera.eye.y),
                        (float) (batch.ribbonOrigin.z - camera.eye.z));

                gl.glColor4f(color.red * color.alpha, color.green * color.alpha, color.blue * color.alpha, color.alpha);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textures.loadTexture(gl, ribbonStyle.texture));

                // Same slab split as for meshes, with ribbon texcoords offset at two floats per
                // vertex.
                int vertexCount = batch.ribbonVertices.size() / 3;
                for (int startVertex = 0, endVertex = 0; startVertex < vertexCount; startVertex += maxVertexCount) {
                    endVertex = Math.min(startVertex + maxVertexCount, vertexCount);
                    int slabVertexCount = endVertex - startVertex;

                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, batch.ribbonVertices.getBuffer(3 * startVertex, 3 * slabVertexCount));
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, batch.ribbonTexCoords.getBuffer(2 * startVertex, 2 * slabVertexCount));
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

                    gl.glDrawArrays(GL10.GL_TRIANGLES, 0, slabVertexCount);
                }
                gl.glPopMatrix();

                style = ribbonStyle.next;
            }

            if (style instanceof LineStyle) {
                LineStyle lineStyle = (LineStyle) style;
                // Rebuilds line quads only if the origin was cleared or the resolution changed.
                updateLines(batch, batch.items, lineStyle, camera);

                Color color = lineStyle.color;

                gl.glPushMatrix();
                gl.glTranslatef(
                        (float) (batch.linesOrigin.x - camera.eye.x),
                        (float) (batch.linesOrigin.y - camera.eye.y),
                        (float) (batch.linesOrigin.z - camera.eye.z));

                gl.glColor4f(color.red * color.alpha, color.green * color.alpha, color.blue * color.alpha, color.alpha);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textures.loadTexture(gl, lineStyle.texture));

                // Each line segment contributes six vertices, so 5 segments make 30 vertices,
                // drawn in one slab unless the limit is lower.
                int vertexCount = batch.lineVertices.size() / 3;
                for (int startVertex = 0, endVertex = 0; startVertex < vertexCount; startVertex += maxVertexCount) {
                    endVertex = Math.min(startVertex + maxVertexCount, vertexCount);
                    int slabVertexCount = endVertex - startVertex;

                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, batch.lineVertices.getBuffer(3 * startVertex, 3 * slabVertexCount));
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, batch.lineTexCoords.getBuffer(2 * startVertex, 2 * slabVertexCount));
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

                    gl.glDrawArrays(GL10.GL_TRIANGLES, 0, slabVertexCount);
                }
                gl.glPopMatrix();
            }
        }

        // Reset current color to opaque white
        gl.glColor4f(1, 1, 1, 1);
        // Leaves the texcoord array off for layers drawn afterwards, as the picking draw already
        // expects.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Anchors are not computed here; the caller's reuse point comes back unchanged.
     */
    @Override
    public Point3 getAnchor(Feature feature, CameraState camera, Point3 reuse) {
        return reuse;
    }

    /**
     * Drops all batches; lastVersion is left as it is, so update() rebuilds only once the source's
     * revision changes.
     */
    @Override
    public void clear(GL10 gl) {
        batches.clear();
    }

    /**
     * Regroups markers by style when the source revision changes, reusing existing Batch objects
     * for styles that remain.
     */
    @Override
    public void update(GL10 gl) {
        long newVersion = source.getRevision();
        if (newVersion == lastVersion)
            return;

        // A disabled layer is treated like an empty one, so its batches are removed.
        List<Marker> featureList = source.isEnabled() ? source.getElements() : null;
        if (featureList == null) {
            featureList = EMPTY_ITEMS;
        }

        if (featureList.isEmpty() && !batches.isEmpty()) {
            batches.clear();
        }

        // Items are cleared but batches kept, so their buffers and capacity survive for styles
        // that still appear.
        for (Batch batch : batches.values()) {
            batch.items.clear();
        }
        for (Marker entry : featureList) {
            Style style = entry.getFeature().style;
            if (style == null)
                continue;

            Batch batch = batches.get(style);
            if (batch == null) {
                batch = new Batch();
                batches.put(style, batch);
            }

            batch.items.add(entry);
        }

        // The explicit iterator allows removing batches whose style no longer has any marker.
        for (Iterator<Map.Entry<Style, Batch>> it = batches.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Style, Batch> batchEntry = it.next();
            Style style = batchEntry.getKey();
            Batch batch = batchEntry.getValue();

            boolean isGarbage = batch.items.isEmpty();
            if (isGarbage) {
                it.remove();
                continue;
            }

            // Pre-sizes the mesh buffer from the total float count of the batch's meshes, e.g. two
            // meshes of 9 and 18 floats give 9 vertices and 27 floats.
            if (style instanceof MeshStyle) {
                int vertexCount = 0;
                MeshStyle meshStyle = (MeshStyle) style;
                for (Marker entry : batch.items) {
                    MeshFeature.Data feature = (MeshFeature.Data) entry.getFeature();
                    vertexCount += feature.vertices.length / 3;
                }

                // Clearing the origin forces updateMeshes to rebuild on the next base draw.
                batch.meshOrigin = null;
                batch.meshVertices.ensureCapacity(3 * vertexCount);

                style = meshStyle.next;
            }

            // Ribbon pre-sizing, with the origin cleared so updateRibbons will rebuild.
            if (style instanceof RibbonStyle) {
                int vertexCount = 0;
                RibbonStyle ribbonStyle = (RibbonStyle) style;
                for (Marker entry : batch.items) {
                    RibbonFeature.Data feature = (RibbonFeature.Data) entry.getFeature();
                    for (RibbonFeature.Segment ribbonPoint : feature.segments) {
                        // a ribbon with any segment throws a NullPointerException here
                        throw null;
                    }
                }

                batch.ribbonOrigin = null;
                batch.ribbonVertices.ensureCapacity(3 * vertexCount);
                batch.ribbonTexCoords.ensureCapacity(2 * vertexCount);

                style = ribbonStyle.next;
            }

            // Line pre-sizing: six vertices per segment, each with three position floats and two
            // texcoord floats.
            if (style instanceof LineStyle) {
                int vertexCount = 0;
                for (Marker entry : batch.items) {
                    LineFeature feature = (LineFeature) entry.getFeature();
                    vertexCount += feature.segments.length * 6;
                }

                // Clearing the origin forces updateLines to rebuild on the next base draw.
                batch.linesOrigin = null;
                batch.lineVertices.ensureCapacity(3 * vertexCount);
                batch.lineTexCoords.ensureCapacity(2 * vertexCount);
            }
        }

        // Recorded only after the regrouping finishes, so the same revision is not processed
        // twice.
        lastVersion = newVersion;
    }

    /**
     * Builds the picking triangles for one batch relative to the current eye; only the first style
     * of the chain, the batch key, is examined here.
     */
    private void fillVertices(Batch batch, List<Marker> items, Style style, CameraState camera, ColorPicker colorPicker) {
        Point3 origin = camera.eye;
        // Capacity estimate from the largest cached buffer; 300 line floats against 120 mesh
        // floats gives room for 100 vertices.
        int vertexCount = Math.max(Math.max(batch.lineVertices.size(), batch.ribbonVertices.size()), batch.meshVertices.size()) / 3;

        batch.triangleVertices.clear();
        batch.triangleColors.clear();
        batch.triangleVertices.ensureCapacity(3 * vertexCount);
        batch.triangleColors.ensureCapacity(4 * vertexCount);

        // Each marker records how many vertices it added, so the color loop below paints exactly
        // that many.
        for (Marker entry : items) {
            int entryVertexCount = 0;

            if (style instanceof MeshStyle) {
                MeshFeature.Data mesh = (MeshFeature.Data) entry.getFeature();

                Point3 meshOrigin = mesh.origin;
                // Offsets move mesh vertices from their own origin into eye-relative space in a
                // single step.
                float dx = (float) (meshOrigin.x - origin.x);
                float dy = (float) (meshOrigin.y - origin.y);
                float dz = (float) (meshOrigin.z - origin.z);

                float[] vertices = mesh.vertices;

                entryVertexCount = vertices.length / 3;
                for (int i = 0; i < entryVertexCount; i++) {
                    batch.triangleVertices.addVertex(vertices[3 * i + 0] + dx, vertices[3 * i + 1] + dy, vertices[3 * i + 2] + dz);
                }
            }

            if (style instanceof RibbonStyle) {
                RibbonStyle ribbonStyle = (RibbonStyle) style;
                RibbonFeature.Data ribbon = (RibbonFeature.Data) entry.getFeature();

                // Width from the ribbon style, read before the segment loop.
                float edgeWidth = ribbonStyle.width;

                for (RibbonFeature.Segment point : ribbon.segments) {
                    // a ribbon with any segment throws a NullPointerException here
                    throw null;
                }
            }

            if (style instanceof LineStyle) {
                LineStyle lineStyle = (LineStyle) style;
                LineFeature line = (LineFeature) entry.getFeature();

                // Picking quads use the style's width, not the texture size used by updateLines,
                // so picking and drawn shapes can differ.
                float lineWidth = lineStyle.width;

                for (LineSegment roadPoint : line.segments) {
                    // Half width in world units: width 8 at resolution 2 gives 2, and cx equals cy
                    // so each quad is square.
                    float cx = lineWidth * 0.5f / camera.resolution;
                    float cy = lineWidth * 0.5f / camera.resolution;

                    float dx = (float) (roadPoint.x - origin.x);
                    float dy = (float) (roadPoint.y - origin.y);
                    float dz = (float) (roadPoint.z - origin.z);

                    float vx = roadPoint.tangentX;
                    float vy = roadPoint.tangentY;
                    float vz = roadPoint.tangentZ;

                    float wx = roadPoint.sideX;
                    float wy = roadPoint.sideY;
                    float wz = roadPoint.sideZ;

                    // Emit two triangles forming a quad around the segment point
                    {
                        // Corners are the point plus or minus cx along the tangent and plus or
                        // minus cy along the side vector.
                        float a0x = -cx * vx - cy * wx + dx;
                        float a0y = -cx * vy - cy * wy + dy;
                        float a0z = -cx * vz - cy * wz + dz;

                        float a1x = cx * vx - cy * wx + dx;
                        float a1y = cx * vy - cy * wy + dy;
                        float a1z = cx * vz - cy * wz + dz;

                        float b0x = -cx * vx + cy * wx + dx;
                        float b0y = -cx * vy + cy * wy + dy;
                        float b0z = -cx * vz + cy * wz + dz;

                        float b1x = cx * vx + cy * wx + dx;
                        float b1y = cx * vy + cy * wy + dy;
                        float b1z = cx * vz + cy * wz + dz;

                        // Triangles a0-a1-b0 and a1-b1-b0 share the a1-b0 diagonal and together
                        // cover the quad.
                        batch.triangleVertices.addVertex(a0x, a0y, a0z);
                        batch.triangleVertices.addVertex(a1x, a1y, a1z);
                        batch.triangleVertices.addVertex(b0x, b0y, b0z);

                        batch.triangleVertices.addVertex(a1x, a1y, a1z);
                        batch.triangleVertices.addVertex(b1x, b1y, b1z);
                        batch.triangleVertices.addVertex(b0x, b0y, b0z);
                    }
                }
                // Matches the six vertices emitted per segment above.
                entryVertexCount = 6 * line.segments.length;
            }

            // register gives the marker's picking color; it is turned into bytes once and repeated
            // for every vertex of that marker.
            Buffers.toByteColor(colorPicker.register(entry), colorBytes);
            for (int i = 0; i < entryVertexCount; i++) {
                batch.triangleColors.add(colorBytes[0], colorBytes[1], colorBytes[2], colorBytes[3]);
            }
        }
    }

    /**
     * Builds textured quads for every segment of the batch's lines, cached until the resolution
     * changes or update() clears the origin.
     */
    private void updateLines(Batch batch, List<Marker> items, LineStyle style, CameraState camera) {
        // Floats are compared exactly, so any change in resolution triggers a rebuild.
        if (batch.linesOrigin != null && batch.linesScale == camera.resolution) {
            return;
        }

        Point3 origin = camera.eye;
        TextureImage type = style.texture;

        // Half extents of the quad
        float cx = type.width * 0.5f / camera.resolution;
        float cy = type.height * 0.5f / camera.resolution;

        // Texture coordinates of the quad corners
        float s, t, u, v;
        // The a corners take the texture's top edge and the b corners its bottom edge, with left
        // and right u on the minus and plus tangent side.
        s = type.getLeftU();
        t = type.getTopV();
        u = type.getRightU();
        v = type.getTopV();
        float d, e, f, g;
        d = type.getLeftU();
        e = type.getBottomV();
        f = type.getRightU();
        g = type.getBottomV();

        batch.lineVertices.clear();
        batch.lineTexCoords.clear();

        // Stored origin is what draw translates by, so vertices below are relative to it.
        batch.linesOrigin = origin;
        batch.linesScale = camera.resolution;

        for (Marker entry : items) {
            LineFeature feature = (LineFeature) entry.getFeature();
            for (LineSegment roadPoint : feature.segments) {
                float dx = (float) (roadPoint.x - origin.x);
                float dy = (float) (roadPoint.y - origin.y);
                float dz = (float) (roadPoint.z - origin.z);
                float vx = roadPoint.tangentX;
                float vy = roadPoint.tangentY;
                float vz = roadPoint.tangentZ;
                float wx = roadPoint.sideX;
                float wy = roadPoint.sideY;
                float wz = roadPoint.sideZ;

                // Emit two triangles forming a quad around the segment point
                {
                    float a0x = -cx * vx - cy * wx + dx;
                    float a0y = -cx * vy - cy * wy + dy;
                    float a0z = -cx * vz - cy * wz + dz;

                    float a1x = cx * vx - cy * wx + dx;
                    float a1y = cx * vy - cy * wy + dy;
                    float a1z = cx * vz - cy * wz + dz;

                    float b0x = -cx * vx + cy * wx + dx;
                    float b0y = -cx * vy + cy * wy + dy;
                    float b0z = -cx * vz + cy * wz + dz;

                    float b1x = cx * vx + cy * wx + dx;
                    float b1y = cx * vy + cy * wy + dy;
                    float b1z = cx * vz + cy * wz + dz;

                    batch.lineVertices.addVertex(a0x, a0y, a0z);
                    batch.lineTexCoords.addTexCoord(s, t);
                    batch.lineVertices.addVertex(a1x, a1y, a1z);
                    batch.lineTexCoords.addTexCoord(u, v);
                    batch.lineVertices.addVertex(b0x, b0y, b0z);
                    batch.lineTexCoords.addTexCoord(d, e);

                    batch.lineVertices.addVertex(a1x, a1y, a1z);
                    batch.lineTexCoords.addTexCoord(u, v);
                    batch.lineVertices.addVertex(b1x, b1y, b1z);
                    batch.lineTexCoords.addTexCoord(f, g);
                    batch.lineVertices.addVertex(b0x, b0y, b0z);
                    batch.lineTexCoords.addTexCoord(d, e);
                }
            }
        }

    }

    /**
     * Rebuilds ribbon buffers relative to the current eye when the cache check fails.
     */
    private void updateRibbons(Batch batch, List<Marker> items, RibbonStyle style, CameraState camera) {
        Point3 origin = camera.eye;
        TextureImage type = style.texture;

        float width = type.width;
        // Loading first is required before the bitmap's height is read on the next line.
        type.ensureLoaded();
        boolean tall = type.bitmap.getHeight() > 1;

        // A texture taller than one pixel is rebuilt every time when buffers are reused
        if (batch.ribbonOrigin != null && batch.ribbonScale == camera.resolution && (!tall || !reuseBuffers)) {
            return;
        }

        batch.ribbonVertices.clear();
        batch.ribbonTexCoords.clear();

        batch.ribbonOrigin = origin;
        batch.ribbonScale = camera.resolution;

        for (Marker entry : items) {
            RibbonFeature.Data feature = (RibbonFeature.Data) entry.getFeature();
            RibbonFeature.Segment[] segments = feature.segments;
            // Ribbons with no segments add nothing and are skipped.
            if (segments.length <= 0)
                continue;
            throw null;
        }


    }

    /**
     * Copies each mesh into one buffer relative to the eye, scaling texture coordinates by the
     * integer zoom level.
     */
    private void updateMeshes(Batch batch, List<Marker> items, MeshStyle style, CameraState camera) {
        // Cache is keyed on truncated zoom, so moving from 3.2 to 3.9 reuses the buffers while 4.0
        // rebuilds them.
        if (batch.meshOrigin != null && (int) batch.meshScale == (int) camera.zoom) {
            return;
        }

        Point3 origin = camera.eye;

        batch.meshVertices.clear();
        if (batch.meshTexCoords != null) {
            batch.meshTexCoords.clear();
        }

        batch.meshOrigin = origin;
        batch.meshScale = camera.zoom;

        for (Marker entry : items) {
            MeshFeature.Data feature = (MeshFeature.Data) entry.getFeature();

            // Texture scale is 2 to the integer zoom; at zoom 3.7 it is 8, so a coordinate of 0.25
            // becomes 2.0.
            float normalize = (float) Math.pow(2, (int) camera.zoom);

            Point3 meshOrigin = feature.origin;
            float ox = (float) (meshOrigin.x - origin.x);
            float oy = (float) (meshOrigin.y - origin.y);
            float oz = (float) (meshOrigin.z - origin.z);

            float[] vertices = feature.vertices;
            float[] texCoords = feature.texCoords;

            // The texcoord buffer is created on the first textured mesh and grown by that mesh's
            // coordinate count.
            if (texCoords != null) {
                if (batch.meshTexCoords == null) {
                    batch.meshTexCoords = new VertexBuffer();
                }
                batch.meshTexCoords.ensureCapacity(texCoords.length + batch.meshTexCoords.size());
            }

            int vertexCount = vertices.length / 3;
            for (int i = 0; i < vertexCount; i++) {
                // Vertex i reads floats 3i to 3i+2 and, when present, texcoords 2i and 2i+1, so
                // both arrays must describe the same vertices.
                batch.meshVertices.addVertex(vertices[3 * i + 0] + ox, vertices[3 * i + 1] + oy, vertices[3 * i + 2] + oz);
                if (texCoords != null) {
                    batch.meshTexCoords.addTexCoord(texCoords[2 * i + 0] * normalize, texCoords[2 * i + 1] * normalize);
                }
            }
        }
    }


    /**
     * Cached geometry for one style: markers, then per-kind vertex and texcoord buffers, each with
     * the origin and scale they were built for, and the picking triangles with their colors.
     */
    private static class Batch {
        ArrayList<Marker> items = new ArrayList<Marker>();

        VertexBuffer lineVertices = new VertexBuffer();
        VertexBuffer lineTexCoords = new VertexBuffer();
        Point3 linesOrigin;
        float linesScale;

        VertexBuffer ribbonVertices = new VertexBuffer();
        VertexBuffer ribbonTexCoords = new VertexBuffer();
        Point3 ribbonOrigin;
        float ribbonScale;

        VertexBuffer meshVertices = new VertexBuffer();
        VertexBuffer meshTexCoords = null;
        Point3 meshOrigin;
        float meshScale;

        VertexBuffer triangleVertices = new VertexBuffer();
        ColorBuffer triangleColors = new ColorBuffer();
    }


}
