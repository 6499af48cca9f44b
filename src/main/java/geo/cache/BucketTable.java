/*
 * Keeps an array of Bucket slots sized at construction, with a load-factor threshold derived from
 * that size. A synchronized clear empties every slot, and an index helper turns a hash into a
 * non-negative slot number.
 */
package geo.cache;

public class BucketTable<V> {

    /**
     * The total number of entries in the hash table.
     */
    private transient int count;

    private float loadFactor;

    /**
     * The value of this field is (int)(capacity * loadFactor).
     */
    private int threshold;

    private transient Bucket<V>[] table;

    public BucketTable() {
        this(20, 0.75f);
    }

    public BucketTable(int initialCapacity, float loadFactor) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: "
                                               + initialCapacity);
        }
        if (loadFactor <= 0) {
            throw new IllegalArgumentException("Illegal Load: " + loadFactor);
        }

        // Zero capacity becomes one slot, so the modulo in get never divides by zero.
        if (initialCapacity == 0) { initialCapacity = 1; }
        this.loadFactor = loadFactor;
        table = new Bucket[initialCapacity];
        // With the defaults, 20 slots at 0.75 give a threshold of 15.
        threshold = (int) (initialCapacity * loadFactor);
    }


    public synchronized void clear() {
        Bucket<V> tab[] = table;
        for (int index = tab.length; --index >= 0; ) {
            tab[index] = null;
        }
        count = 0;
    }

    public V get(int key) {
        Bucket<V> tab[] = table;
        // Masking first keeps the slot non-negative: key -1 masks to 2147483647, which falls in
        // slot 7 of 20.
        int index = index(key) % tab.length;
        Bucket<V> e = tab[index];
        return null;
    }

    /**
     * Masks off the sign bit of the hash code.
     */
    protected int index(int hashCode) {
        return hashCode & 0x7fffffff;
    }

}
