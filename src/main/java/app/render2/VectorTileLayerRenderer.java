package app.render2;

import core.CameraState;

import geometry.Point3;

import app.render.MeshData;

import logging.Log2;

import geo.cache.VertexBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import map.layer.FlagLayer;
import map.layer.ItemLayer;
import map.layer.MarkerLayer;
import map.layer.TouchableLayer;
import map.layer.VectorTileLayer;

import config.MapConfig;

import vectortiles.TileLayerData;

import app.resource.GlResources;
import app.resource.ResourceLoader;

/**
 * Renderer for the tiles and item layers of a {@link VectorTileLayer}
 */
public class VectorTileLayerRenderer implements RenderLayer {
    /** Empty list of meshes constant */
    private static final List<MeshData> EMPTY = new ArrayList<MeshData>();

    /** The vector tile layer backing model */
    private final VectorTileLayer scene;

    /** The map options */
    private final MapConfig config;

    /** Resources and VBO caches */
    private final GlResources textures;

    /** Resource loader */
    private final ResourceLoader loader;

    /** Tiles to draw */
    private List<MeshData> tiles = null;

    /** Groups drawn in the current pass */
    private List<LayerGroup> groups = new ArrayList<LayerGroup>();

    /** Groups with attached tile data */
    private Map<MeshData, LayerGroup> groupsByTile = new HashMap<MeshData, LayerGroup>();

    /** Groups for next frame */
    private Map<MeshData, LayerGroup> nextGroupsByTile = new HashMap<MeshData, LayerGroup>();

    /** Last set of layers */
    private List<ItemLayer<?>> lastLayers = new ArrayList<ItemLayer<?>>();

    /** List of renderers */
    private List<BaseRenderer> renderers = new ArrayList<BaseRenderer>();

    /** Vertex buffer for stencil mask rendering */
    private VertexBuffer scratch = new VertexBuffer();

    /**
     * Constructs a renderer with the given tile provider.
     *
     * @param scene
     *            The tile provider
     * @param config
     *            The map options
     * @param textures
     *            The texture loader and VBO cache
     * @param loader
     *            The resource loader
     */
    public VectorTileLayerRenderer(final VectorTileLayer scene,
            final MapConfig config, final GlResources textures,
            final ResourceLoader loader) {
        this.scene = scene;
        this.config = config;
        this.textures = textures;
        this.loader = loader;
    }

    /**
     * Draws the mesh of the given tile relative to the camera position, with
     * texturing disabled.
     *
     * @param gl
     *            GL device
     * @param mesh
     *            Tile mesh
     * @param cameraState
     *            Current camera state
     */
    private void drawStencilMask(final GL10 gl, final MeshData mesh,
            final CameraState cameraState) {
        this.scratch.clear();

        final double[] vertices = mesh.vertices;
        final Point3 origin = cameraState.eye;
        for (int i = 0; i < vertices.length; i += 3) {
            // Vertices are made relative to the camera in double precision before the cast to
            // float, which keeps precision far from the origin.
            final float x = (float) (vertices[i + 0] - origin.x);
            final float y = (float) (vertices[i + 1] - origin.y);
            final float z = (float) (vertices[i + 2] - origin.z);
            this.scratch.addVertex(x, y, z);
        }

        // Texturing is off while writing the mask and is switched back on afterwards, whatever the
        // state was before.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0,
                this.scratch.getBuffer(0, this.scratch.size()));

        // The index buffer is read from position 0 to capacity, so every index in it must be a
        // valid short into this mesh's vertices.
        gl.glDrawElements(GL10.GL_TRIANGLES, mesh.indexBuffer.capacity(),
                GL10.GL_UNSIGNED_SHORT, mesh.indexBuffer);

        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    /**
     * Returns true if every item layer renderer and every renderer of a tile
     * group has settled.
     *
     * @return True if all child renderers have settled
     */
    @Override
    public boolean isSettled() {
        // Not settled while any child layer is not
        for (final BaseRenderer renderer : this.renderers) {
            if (!renderer.isSettled()) {
                return false;
            }
        }

        // Not settled while any renderer associated with a tile is not
        for (final Map.Entry<MeshData, LayerGroup> entry : this.groupsByTile
                .entrySet()) {
            final LayerGroup group = entry.getValue();
            for (final GeometryRenderer r : group.symbols) {
                if (!r.isSettled()) {
                    return false;
                }
            }

            for (final BaseRenderer r : group.renderers) {
                if (!r.isSettled()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Renders the current vector level data overlay
     *
     * @param gl
     *            The GL device
     * @param cameraState
     *            The immutable view state
     * @param pass
     *            The render pass
     */
    @Override
    public void draw(final GL10 gl, final CameraState cameraState,
            final RenderPass pass) {
        // Enable stenciling for the base pass
        if (pass == RenderPass.BASE) {
            // Stenciling is only used in the base pass. Other passes draw the symbols without
            // per-tile clipping.
            gl.glEnable(GL10.GL_STENCIL_TEST);
        }

        // Draw each tile in order
        this.groups.clear();
        for (final MeshData tile : this.tiles) {
            // Tiles without a group, such as tiles with no layer data yet, are not drawn.
            final LayerGroup group = this.groupsByTile.get(tile);

            if (group == null) {
                continue;
            }

            // Skip any tile not within the view
            if (!tile.tileKey.node.visibility.isVisible(cameraState.frustum,
                    cameraState.eye)) {
                continue;
            } else {
                this.groups.add(group);
            }

            // Reset the stencil to 0xFF and write 0 where the tile mesh is
            if (pass == RenderPass.BASE) {
                // Clearing to 0xFF and then writing 0 under the mesh means only pixels inside this
                // tile can pass the GREATER tests below.
                gl.glClearStencil(0xFF);
                gl.glClear(GL10.GL_STENCIL_BUFFER_BIT);
                // The color mask is off while the mask is drawn, so only the stencil changes and
                // nothing shows on screen.
                gl.glColorMask(false, false, false, false);
                gl.glStencilFunc(GL10.GL_ALWAYS, 0x00, 0x00);
                gl.glStencilOp(GL10.GL_REPLACE, GL10.GL_REPLACE,
                        GL10.GL_REPLACE);
                drawStencilMask(gl, tile, cameraState);
                gl.glColorMask(true, true, true, true);

            }

            // Draw each symbol layer only where the stencil is below its
            // index, then write its index
            int stencilIndex = 0;
            for (final GeometryRenderer symbol : group.symbols) {
                stencilIndex += 1;
                // GREATER passes where the index is greater than the stored stencil value. A
                // symbol layer draws only where no later layer has drawn yet, then writes its own
                // index. Above 255 layers the test would stop working.
                gl.glStencilFunc(GL10.GL_GREATER, stencilIndex, 0xFF);
                gl.glStencilOp(GL10.GL_KEEP, GL10.GL_KEEP,
                        GL10.GL_REPLACE);
                symbol.draw(gl, cameraState, pass);
            }
        }
        if (pass == RenderPass.BASE) {
            // Stenciling is switched off before the tile-dependent and item renderers, so these
            // draw over every tile with no clipping.
            gl.glDisable(GL10.GL_STENCIL_TEST);
        }

        // Draw the tile-dependent renderers without stenciling
        for (final LayerGroup group : this.groups) {
            for (final BaseRenderer renderer : group.renderers) {
                renderer.draw(gl, cameraState, pass);
            }
        }

        for (final BaseRenderer renderer : this.renderers) {
            renderer.draw(gl, cameraState, pass);
        }
    }

    /**
     * Clears all data from the current renderer and frees any associated GL
     * resources.
     *
     * @param gl
     *            The GL device
     */
    @Override
    public void clear(final GL10 gl) {
        // Clear and dispose every group by every tile
        for (final Map.Entry<MeshData, LayerGroup> entry : this.groupsByTile
                .entrySet()) {
            final LayerGroup group = entry.getValue();
            for (final GeometryRenderer r : group.symbols) {
                r.clear(gl);
            }

            for (final BaseRenderer r : group.renderers) {
                r.clear(gl);
            }
        }
        this.groupsByTile.clear();

        // Dispose the item layer renderers
        for (final BaseRenderer renderer : this.renderers) {
            renderer.clear(gl);
        }
        this.renderers.clear();
        // the next update creates the item layer renderers again
        this.lastLayers = null;
    }

    /**
     * Recreates the item layer renderers when the layers change, builds the
     * renderer groups of the current tiles, disposes groups of tiles that are
     * gone and updates all renderers.
     *
     * @param gl
     *            The GL device
     */
    @Override
    public void update(final GL10 gl) {
        // Swap the current and the next group maps
        final Map<MeshData, LayerGroup> keepGroups = this.nextGroupsByTile;
        // The maps are swapped so last frame's groups can be reused without copying. The new map
        // is filled afresh below.
        this.nextGroupsByTile = this.groupsByTile;
        this.groupsByTile = keepGroups;

        // If the layer has changed, clear out the changed layers and
        // start over again, otherwise do a regular update pass
        final List<ItemLayer<?>> layers = this.scene.getLayers();
        // Layers are compared by identity, so a list changed in place is not detected.
        if (layers != this.lastLayers) {
            // Clear and dispose all renderers
            for (final BaseRenderer renderer : this.renderers) {
                renderer.clear(gl);
            }
            this.renderers.clear();

            // Create a new renderer for each known item layer type
            for (final ItemLayer<?> layer : layers) {
                BaseRenderer renderer = null;

                if (layer instanceof TouchableLayer) {
                    renderer = new TextureBatchRenderer(
                            (TouchableLayer) layer, this.config,
                            this.loader);
                } else if (layer instanceof FlagLayer) {
                    renderer = new BillboardRenderer(
                            (FlagLayer) layer, this.config);
                }

                if (renderer != null) {
                    this.renderers.add(renderer);
                } else {
                    Log2
                            .warn("VectorTileLayerRenderer: unknown billboard layer type");
                }
            }

            // Any layer that is neither touchable nor a flag layer gets no renderer and only logs
            // a warning.
            this.lastLayers = layers;
        }

        // In both case re-update all our renderers to keep them
        // current every frame
        for (final BaseRenderer renderer : this.renderers) {
            renderer.update(gl);
        }

        // Create layer groups
        this.tiles = this.scene.getTiles();
        if (this.tiles == null) {
            this.tiles = VectorTileLayerRenderer.EMPTY;
        }
        for (final MeshData tile : this.tiles) {
            final TileLayerData geom = this.scene
                    .getTileData(tile.tileKey.node);
            // Tiles with no data get no group. Their old group is then disposed as stale.
            if (geom == null) {
                continue;
            }

            // Try to reuse a previous grouping
            LayerGroup group = this.nextGroupsByTile.get(tile);
            if (group == null) {
                // Create each symbol layer as its own renderer
                final List<GeometryRenderer> symbols = new ArrayList<GeometryRenderer>();

                // Every layer gets its own symbolizer
                for (final MarkerLayer symbol : geom.getMarkerLayers()) {
                    symbols.add(new GeometryRenderer(symbol, this.config,
                            this.textures, false));
                }

                // Group starts without tile-dependent renderers
                group = new LayerGroup(geom, symbols, new ArrayList<BaseRenderer>());
            }

            this.groupsByTile.put(tile, group);
        }
        // Dispose groups of tiles that are no longer present
        for (final Map.Entry<MeshData, LayerGroup> entry : this.nextGroupsByTile
                .entrySet()) {
            final MeshData key = entry.getKey();
            final LayerGroup group = entry.getValue();
            // A group is disposed only if its tile is no longer present. Reused groups are in both
            // maps and are left alone.
            if (!this.groupsByTile.containsKey(key)) {
                for (final GeometryRenderer r : group.symbols) {
                    r.clear(gl);
                }

                for (final BaseRenderer r : group.renderers) {
                    r.clear(gl);
                }
            }
        }

        // Update each symbol renderer in the group
        for (final Map.Entry<MeshData, LayerGroup> entry : this.groupsByTile
                .entrySet()) {
            final LayerGroup group = entry.getValue();
            for (final GeometryRenderer r : group.symbols) {
                r.update(gl);
            }

            for (final BaseRenderer r : group.renderers) {
                r.update(gl);
            }
        }

        // Clear map in preparation for next update
        this.nextGroupsByTile.clear();
    }

    /**
     * A group of renderers dependent upon a single tile
     */
    private static class LayerGroup {
        /** Symbol layer renderers */
        final List<GeometryRenderer> symbols;

        /** Tile-dependent layer renderers */
        final List<BaseRenderer> renderers;

        LayerGroup(final TileLayerData geom,
                final List<GeometryRenderer> symbols,
                final List<BaseRenderer> renderers) {
            // The geometry is not kept. Only the renderer lists are stored.
            this.symbols = symbols;
            this.renderers = renderers;
        }
    }
}
