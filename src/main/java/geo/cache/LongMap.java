/*
 * Declares lookup, insertion and value listing by primitive long key, plus the singly linked Entry
 * node chaining key, value and successor. LongHashMap builds its bucket chains from these nodes.
 */
package geo.cache;

import java.util.Collection;

/**
 * A map keyed by primitive <code>long</code> values.
 */
public interface LongMap<V> {

    boolean containsKey(long key);

    V get(long key);

    V put(long key, V value);

    Collection<V> values();

    /**
     * The fields are package-private, so LongHashMap in the same package reads and relinks key,
     * value and next directly.
     */
    class Entry<V> {
        long key;

        V value;

        // Linked list member
        Entry<V> next;

        /**
         * Entry constructor.
         */
        public Entry(long key, V value) {
            this.key = key;
            this.value = value;
            next = null;
        }

        // Special one for LongHashMap
        protected Entry(long key, V value, Entry<V> next) {
            this.key = key;
            this.value = value;
            this.next = next;
        }

        public long getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }
    }
}
