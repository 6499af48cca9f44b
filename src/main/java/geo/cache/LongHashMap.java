package geo.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Chained hash table; new entries are pushed at the front of their bucket.
 */
public class LongHashMap<V> implements LongMap<V> {

    /**
     * The hash table data.
     */
    private transient LongMap.Entry<V> table[];

    /**
     * The total number of entries in the hash table.
     */
    private transient int count;

    /**
     * The table is rehashed when its size exceeds this threshold.  (The
     * value of this field is (int)(capacity * loadFactor).)
     */
    private int threshold;

    /**
     * The load factor for the hashtable.
     */
    private float loadFactor;


    public LongHashMap() {
        this(20, 0.75f);
    }

    /**
     * Constructs a new, empty hashtable with the specified initial
     * capacity and the specified load factor.
     *
     * @param initialCapacity the initial number of buckets
     *                        of the hash table
     * @param loadFactor      a positive load factor
     * @throws IllegalArgumentException If the initial capacity
     *                                  is less than zero, or if the load factor is nonpositive.
     */
    public LongHashMap(int initialCapacity, float loadFactor) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: "
                                               + initialCapacity);
        }
        if (loadFactor <= 0) {
            throw new IllegalArgumentException("Illegal Load: " + loadFactor);
        }

        if (initialCapacity == 0) {
            initialCapacity = 1;
        }
        this.loadFactor = loadFactor;
        table = new LongMap.Entry[initialCapacity];
        threshold = (int) (initialCapacity * loadFactor);
    }

    /**
     * Constructs a new, empty hashtable with the specified initial
     * capacity and default load factor (0.75).
     *
     * @param initialCapacity the initial number of buckets
     *                        of the hash table
     * @throws IllegalArgumentException If the initial capacity
     *                                  is less than zero.
     */
    public LongHashMap(int initialCapacity) {
        this(initialCapacity, 0.75f);
    }


    @Override
    public boolean containsKey(long key) {
        LongMap.Entry<V> tab[] = table;
        int index = hash(key) % tab.length;

        LongMap.Entry<V> e = tab[index];
        for (; e != null; e = e.next) {
            if (e.key == key) { return true; }
        }
        return false;
    }

    @Override
    public V get(long key) {
        LongMap.Entry<V> tab[] = table;
        int index = hash(key) % tab.length;

        LongMap.Entry<V> e = tab[index];
        for (; e != null; e = e.next) {
            if (e.key == key) { return e.value; }
        }
        return null;
    }

    /**
     * Maps the specified <code>key</code> to the specified
     * <code>value</code> in this hashtable.
     * <p/>
     * The value can be retrieved by calling the <code>get</code> method
     * with a key that is equal to the original key.
     *
     * @param key   the hashtable key.
     * @param value the value.
     * @return the previous value of the specified key in this hashtable,
     * or <code>null</code> if it did not have one.
     */
    @Override
    public V put(long key, V value) {
        // Makes sure the key is not already in the hashtable.
        LongMap.Entry tab[] = table;
        // hash() is non-negative, so the modulo gives a valid index.
        int index = hash(key) % tab.length;
        LongMap.Entry<V> e = tab[index];
        for (; e != null; e = e.next) {
            if (e.key == key) {
                Object old = e.value;
                e.value = value;
                return (V) old;
            }
        }

        // Rehash happens before insertion, so the table can hold threshold + 1 entries briefly.
        if (count >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();

            tab = table;
            // The bucket index changes with capacity and must be recomputed.
            index = hash(key) % tab.length;
        }

        // Creates the new entry.
        tab[index] = new LongMap.Entry<V>(key, value, tab[index]);
        count++;
        return null;
    }

    /**
     * Clears this hashtable so that it contains no keys.
     */
    public synchronized void clear() {
        LongMap.Entry tab[] = table;
        for (int index = tab.length; --index >= 0; ) {
            tab[index] = null;
        }
        count = 0;
    }



    public Iterator<LongMap.Entry<V>> iterator() {
        return new EntryIterator();
    }

    /**
     * Map the key hash code onto an index in the table. Mask off the high bit to ensure a positive value.
     */
    protected int hash(long key) {
        // Folds the low and high 31-bit halves; bit 31 of each half is dropped, so keys differing
        // only there collide.
        return (int) (key & 0x7FFFFFFF) ^ (int) ((key >> 32) & 0x7FFFFFFF);
    }

    /**
     * Returns true if this hashtable maps no keys to values.
     *
     * @return <code>true</code> if this hashtable maps no keys to values;
     * <code>false</code> otherwise.
     */
    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Increases the capacity of and internally reorganizes this
     * hashtable, in order to accommodate and access its entries more
     * efficiently.  This method is called automatically when the
     * number of keys in the hashtable exceeds this hashtable's capacity
     * and load factor.
     */
    protected void rehash() {
        LongMap.Entry oldTable[] = table;

        int oldCapacity = oldTable.length;
        // Capacity grows as 2n + 1, e.g. 20 becomes 41, keeping it odd.
        int newCapacity = oldCapacity * 2 + 1;
        LongMap.Entry newTable[] = new LongMap.Entry[newCapacity];

        threshold = (int) (newCapacity * loadFactor);
        table = newTable;

        // Relinking reverses order within each bucket; lookups do not depend on that order.
        for (int i = oldCapacity; i-- > 0; ) {
            for (LongMap.Entry<V> old = oldTable[i]; old != null; ) {
                LongMap.Entry<V> e = old;
                old = old.next;

                int index = hash(e.key) % newCapacity;
                e.next = newTable[index];
                newTable[index] = e;
            }
        }
    }

    /**
     * Removes the key (and its corresponding value) from this
     * hashtable. This method does nothing if the key is not in the
     * hashtable.
     *
     * @param key the key that needs to be removed.
     * @return the value to which the key had been mapped in this hashtable,
     * or <code>null</code> if the key did not have a mapping.
     */
    public V remove(long key) {
        LongMap.Entry tab[] = table;
        int index = (hash(key)) % tab.length;
        LongMap.Entry<V> e = tab[index];
        for (LongMap.Entry<V> prev = null; e != null; prev = e, e = e.next) {
            if (e.key == key) {
                LongMap.Entry<V> nextVal = e.next;
                if (prev != null) {
                    prev.next = nextVal;
                } else {
                    tab[index] = nextVal;
                }
                count--;
                V oldValue = e.value;
                // Nulling the value drops the reference held by the unlinked entry.
                e.value = null;
                return oldValue;
            }
        }
        return null;
    }

    @Override
    public Collection<V> values() {
        // Order follows buckets from the last index down, not insertion order.
        List<V> list = new ArrayList<V>(count+1);

        LongMap.Entry<V> tab[] = table;
        for (int index = tab.length; --index >= 0; ) {
            LongMap.Entry<V> e = tab[index];
            while (e != null) {
                list.add(e.value);
                e = e.next;
            }
        }

        return list;
    }

    /**
     * Iterates over all entries of the hash table.
     */
    private class EntryIterator implements Iterator<LongMap.Entry<V>> {
        LongMap.Entry<V> nextEntry;
        LongMap.Entry<V> lastReturned;
        int index;


        /**
         * Moves to the first non-empty bucket; index is left one past it.
         */
        EntryIterator() {
            if (count > 0) {
                LongMap.Entry<V> tab[] = table;
                int n = tab.length;
                while (index < n) {
                    nextEntry = tab[index++];
                    if (nextEntry != null) {
                        return;
                    }
                }
            }
        }

        @Override
        public LongMap.Entry<V> next() {
            LongMap.Entry<V> et = nextEntry;
            if (et == null) {
                throw new NoSuchElementException();
            }
            // Walks the chain, then scans forward for the next non-empty bucket.
            nextEntry = et.next;
            if (nextEntry == null) {
                LongMap.Entry<V> tab[] = table;
                int n = tab.length;
                while (index < n) {
                    if ((nextEntry = tab[index++]) != null) {
                        break;
                    }
                }
            }
            lastReturned = et;
            return et;
        }

        @Override
        public final boolean hasNext() {
            return nextEntry != null;
        }

        /**
         * Removing the last returned entry is fine because nextEntry was already taken.
         */
        @Override
        public void remove() {
            LongMap.Entry<V> last = lastReturned;
            if (last == null) {
                throw new IllegalStateException();
            }
            long key = last.key;
            lastReturned = null;
            LongHashMap.this.remove(key);
        }
    }
}
