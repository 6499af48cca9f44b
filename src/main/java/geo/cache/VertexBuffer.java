package geo.cache;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/** A growable array of floats: vertex triples or texture coordinate pairs. */
public class VertexBuffer {
    private float[] data = new float[48];
    private int size;
    private FloatBuffer buffer;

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

    /** Appends one RGBA colour. */
    public void addColor(float r, float g, float b, float a) {
        // Colours, vertices and texture coordinates share one array, so mixing them mixes strides.
        grow(4);
        data[size++] = r;
        data[size++] = g;
        data[size++] = b;
        data[size++] = a;
    }

    /** Makes room for this many floats in all; the size stays. */
    public void ensureCapacity(int floats) {
        // When floats is below size, the count is negative and nothing changes.
        grow(floats - size);
    }

    /** Holds the first count floats of src. */
    public void setData(float[] src, int count) {
        // The size is reset first, so capacity is checked against count alone.
        size = 0;
        grow(count);
        System.arraycopy(src, 0, data, 0, count);
        size = count;
    }

    /** The floats [offset, offset + length) in a direct buffer for GL; valid until the next call. */
    public FloatBuffer getBuffer(int offset, int length) {
        // Capacity is counted in floats, four bytes each.
        if (buffer == null || buffer.capacity() < length)
            buffer = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) buffer).clear();
        // offset + length must lie within the backing array; they are not checked against size.
        buffer.put(data, offset, length);
        ((Buffer) buffer).flip();
        return buffer;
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
