package cache;

import geo.cache.LruCache;
import vectortiles.TileLayerData;

/** Decoded vector tiles, the least recently used dropped past 64. */
public class TileMemoryCache extends LruCache<TileLayerData> {
    @Override
    protected boolean shouldEvict(long key, TileLayerData value) {
        // Decides by size alone, not by the tile offered for eviction.
        return size > 64;
    }
}
