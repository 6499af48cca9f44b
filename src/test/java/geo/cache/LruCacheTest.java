/*
 * Checks LruCache's eviction order and the replacement of a key's value, using a cache that holds
 * at most two entries.
 */
package geo.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LruCacheTest {
    private final LruCache<String> cache = new LruCache<String>() {
        @Override
        protected boolean shouldEvict(long key, String value) {
            // Returns true once more than two entries are held, so each put past the second evicts
            // one.
            return size > 2;
        }
    };

    @Test
    public void leastRecentlyUsedEntryIsEvicted() {
        cache.put(1, "a");
        cache.put(2, "b");
        // get marks key 1 as recently used, so putting 3 evicts 2 instead.
        cache.get(1);
        cache.put(3, "c");
        assertNull(cache.peek(2));
        assertEquals("a", cache.peek(1));
        // peek leaves the order alone: 1 is now the oldest
        cache.put(4, "d");
        assertNull(cache.peek(1));
        assertEquals("c", cache.get(3));
        assertEquals("d", cache.get(4));
    }

    @Test
    public void aKeyPutAgainKeepsOneEntryWithTheNewValue() {
        cache.put(1, "a");
        // Putting key 1 again replaces its value without adding an entry; a second entry would
        // have made the third put evict one.
        cache.put(1, "b");
        cache.put(2, "c");
        assertEquals("b", cache.peek(1));
        assertEquals("c", cache.peek(2));
    }
}
