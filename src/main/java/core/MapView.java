package core;

import app.stereo.MapRenderer;
import cache.PersistentCache;
import cache.TileMemoryCache;
import geo.cache.LruCache;
import input.TouchHandler;
import layers.LayerManager;
import monitor.UpdateMonitor;
import resource.TextureCache;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map engine's parts, shared by its layers. The renderer is set once it is made for this
 * view (RendererFactory), before layers are added.
 */
public class MapView {
    /**
     * Null until it is set.
     */
    public MapRenderer renderer;
    public final LayerManager layers = new LayerManager(this);
    public final MapBounds bounds = new MapBounds();
    public final RenderContext settings = new RenderContext();
    /** Tile textures by tile id. */
    public final TextureCache textures = new TextureCache(settings);
    public final UpdateMonitor elementMonitor = new UpdateMonitor();
    public final UpdateMonitor tileMonitor = new UpdateMonitor();
    /** Element queries of the layers. */
    public final TaskQueue taskQueue = new TaskQueue(1);
    /** Tile loads; made anew with the settings' raster task pool size when the map starts. */
    public TaskQueue loadQueue = new TaskQueue(4);
    /** Ids of the tiles being loaded. */
    public final Set<Long> pendingTiles = ConcurrentHashMap.newKeySet();
    /** Encoded tile bytes by tile id, within the settings' compressed memory cache size. */
    public final LruCache<byte[]> sourceCache = new LruCache<byte[]>() {
        // The running total of bytes held, kept up by put and shouldEvict.
        private long bytes;

        @Override
        public void put(long key, byte[] value) {
            // a value put again under its key replaces the old one
            byte[] old = peek(key);
            // Replacing a 3000-byte value with a 5000-byte one adds 2000 to the total.
            bytes += value.length - (old == null ? 0 : old.length);
            super.put(key, value);
        }

        @Override
        protected boolean shouldEvict(long key, byte[] value) {
            // Under the limit nothing goes. Above it, the entry asked about is let go and its
            // bytes come off the total.
            if (bytes <= settings.getCompressedMemoryCacheSize())
                return false;
            bytes -= value.length;
            return true;
        }
    };
    /** Tile bytes on disk; keeps nothing until it is given a directory. */
    public PersistentCache persistentCache = new PersistentCache(null, settings);
    public final TileMemoryCache memoryCache = new TileMemoryCache();
    /** Touch handlers of the layers, which see each touch before the map gestures. */
    public final List<TouchHandler> touchHandlers = new CopyOnWriteArrayList<>();
}
