package geo.cache;

/**
 * head is the most recent node and tail the oldest; prev points toward tail, next toward head.
 */
public class LruCache<V> {

    /**
     * Node ownership is shared between the list and map; both must be updated together.
     */
    protected LruCache<V>.Node<V> head, tail;

    protected int size;

    protected LongHashMap<LruCache<V>.Node<V>> map = new LongHashMap<>(100);

    protected void addNode(LruCache<V>.Node<V> n) {
        if (size == 0) {
            tail = n;
        } else {
            n.prev = head;
            head.next = n;
        }
        head = n;
        ++size;
    }

    public void clear() {
        map.clear();
        size = 0;
        tail = head = null;
    }

    public boolean containsKey(long key) {
        return map.containsKey(key);
    }

    public V get(final long key) {
        final LruCache<V>.Node<V> node = map.get(key);
        if (node != null) {
            unlink(node);
            // Moving the node to head marks it as most recently used.
            addNode(node);
            return node.value;
        } else {
            return null;
        }
    }

    public V peek(final long key) {
        final LruCache<V>.Node<V> node = map.get(key);
        if (node != null) {
            return node.value;
        } else {
            return null;
        }
    }

    public void put(long key, V value) {
        // A duplicate key's old node leaves the list and the map before the new node goes in.
        remove(key);
        final LruCache<V>.Node<V> node = new Node<V>(key, value);

        addNode(node);

        map.put(key, node);

        // Note: this may evaluate false for elements other than the removed one
        do {
            if (shouldEvict(tail.key, tail.value)) {
                map.remove(tail.key);
                unlink(tail);
            } else {
                return;
            }
        } while (tail != null);
    }

    public void remove(long key) {
        final LruCache<V>.Node<V> node = map.get(key);
        if (node != null) {
            map.remove(key);
            unlink(node);
        }
    }

    public void evictExpired() {
        if (tail == null) {
            return;
        }
        do {
            if (shouldEvict(tail.key, tail.value)) {
                map.remove(tail.key);
                unlink(tail);
            } else {
                break;
            }
        } while (tail != null);
    }

    /**
     * Override this function to allow custom eviction, such as evicting by time.
     *
     * @param key   The evicted key.
     * @param value The evicted value.
     * @return True if node should be removed.
     */
    protected boolean shouldEvict(long key, V value) {
        // Subclasses must override; the base throws NullPointerException.
        throw null;
    }

    protected void unlink(LruCache<V>.Node<V> n) {
        // Size falls before the check, so removing the last node clears both ends.
        --size;

        if (size == 0) {
            tail = head = null;
            return;
        }
        if (n == head) {
            // Removed node keeps its own links; callers reinsert with addNode, which overwrites
            // prev only.
            n.prev.next = null;
            head = n.prev;
        } else if (n == tail) {
            n.next.prev = null;
            tail = n.next;
        } else {
            n.prev.next = n.next;
            n.next.prev = n.prev;
        }
    }

    public class Node<K> {
        public LruCache<V>.Node<K> prev, next;
        public long key;
        public K value;

        public Node(long k, K v) {
            key = k;
            value = v;
        }
    }
}
