package geo.cache;

import java.util.Arrays;

/** A growable array of floats: vertex triples or texture coordinate pairs. */
public class VertexBuffer {
    private float[] data = new float[48];
    private int size;

    /** Number of floats held. */
    public int size() {
        return size;
    }

    public void clear() {
        size = 0;
    }

    /** The backing array; only the first size() floats are valid. */
    public float[] getData() {
        return data;
    }

    public void addVertex(float x, float y, float z) {
        grow(3);
        data[size++] = x;
        data[size++] = y;
        data[size++] = z;
    }

    public void addTexCoord(float u, float v) {
        grow(2);
        data[size++] = u;
        data[size++] = v;
    }

    private void grow(int count) {
        if (size + count > data.length)
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + count));
    }
}
