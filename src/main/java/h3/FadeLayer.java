/*
 * Supplies one texture per quad-tree node to a raster base map that its renderer cross-fades.
 * updateTiles records each visible node's key and, when that id is neither a texture yet nor
 * pending, queues load on the map's load queue. load looks the bytes up in the memory cache, then
 * the persistent cache, then the source, decodes them and stores the bitmap as a texture.
 * rebuildGeometry swaps in a new mesh list and bumps a version counter.
 */
package h3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.render.MeshData;
import app.render.QuadTreeNode;
import app.render.TileKey;
import core.Color;
import core.MapView;
import core.TileData;
import layers.TiledLayer;
import logging.Log2;
import sources.TileSource;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A base map of raster tiles draped over the tile meshes, which its renderer cross-fades as they
 * change. The tiles come from the source on the map's load queue, through its memory and
 * persistent caches, and their bitmaps go to the map's texture cache.
 */
public class FadeLayer extends TiledLayer {
    private final TileSource source;
    private final Color color = new Color(1f, 1f, 1f, 1f);
    private final AtomicLong version = new AtomicLong();
    private volatile List<MeshData> meshes;

    public FadeLayer(TileSource source, int zoom) {
        super(source.getStyle(), source.getMinZoom(), source.getMaxZoom(), zoom);
        this.source = source;
    }

    /** Tints the tiles. */
    public Color getColor() {
        return color;
    }

    /** Counts the mesh sets. */
    public long getVersion() {
        return version.get();
    }

    public List<MeshData> getMeshes() {
        return meshes;
    }

    public boolean isFadeEnabled() {
        return true;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean updateTiles(QuadTreeNode node, List<TileKey> keys) {
        final MapView map = getMap();
        if (map == null)
            return false;
        // The id adds tileSize to the node id; the same sum keys the texture cache, the pending
        // set and both byte caches.
        final long id = tileSize + node.id;
        keys.add(new TileKey(id, node));
        // A false result from pendingTiles.add means a load for this id is already queued, so an
        // id is queued at most once until load removes it.
        if (!map.textures.contains(id) && map.pendingTiles.add(id))
            map.loadQueue.post(() -> load(map, node, id), priority);
        return true;
    }

    private void load(MapView map, QuadTreeNode node, long id) {
        try {
            byte[] bytes;
            // Each get and put on the memory cache is done inside its own monitor; the persistent
            // cache and the source are called without it.
            synchronized (map.sourceCache) {
                bytes = map.sourceCache.get(id);
            }
            if (bytes == null) {
                bytes = map.persistentCache.get(id);
                if (bytes == null) {
                    TileData data = source.fetchTile(node);
                    bytes = data == null ? null : data.getBytes();
                    // Only freshly fetched bytes are written to the persistent cache; bytes read
                    // from it are not written back.
                    if (bytes != null)
                        map.persistentCache.put(id, bytes);
                }
                if (bytes != null) {
                    synchronized (map.sourceCache) {
                        map.sourceCache.put(id, bytes);
                    }
                }
            }
            Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null)
                map.textures.put(id, bitmap);
            else
                Log2.error("FadeLayer: no tile " + node.level + "/" + node.x + "/" + node.y);
        } catch (Exception e) {
            Log2.error("FadeLayer: failed to fetch tile: " + e.getMessage());
        }
        // Reached after a decoded tile, a missing one or a caught exception, so a failed id can be
        // queued again by a later updateTiles call.
        map.pendingTiles.remove(id);
        map.renderer.invalidate();
    }

    @Override
    public void rebuildGeometry(List<MeshData> meshes) {
        this.meshes = meshes;
        // The counter rises once per mesh set, so a reader can compare it with the value it saw
        // last.
        version.incrementAndGet();
    }
}
