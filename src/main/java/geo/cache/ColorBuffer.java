package geo.cache;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** A growable array of RGBA byte colours, four bytes a vertex. */
public class ColorBuffer {
    private byte[] data = new byte[64];
    private int size;
    private ByteBuffer buffer;

    public void clear() {
        size = 0;
    }

    /** Makes room for this many bytes in all; the size stays. */
    public void ensureCapacity(int bytes) {
        if (bytes > data.length)
            data = Arrays.copyOf(data, Math.max(bytes, data.length * 2));
    }

    public void add(byte r, byte g, byte b, byte a) {
        ensureCapacity(size + 4);
        data[size++] = r;
        data[size++] = g;
        data[size++] = b;
        data[size++] = a;
    }

    /** The bytes [offset, offset + length) in a direct buffer for GL; valid until the next call. */
    public ByteBuffer getBuffer(int offset, int length) {
        // The direct buffer is reused and reallocated only when it is too small, so an earlier
        // result gets overwritten.
        if (buffer == null || buffer.capacity() < length)
            buffer = ByteBuffer.allocateDirect(length).order(ByteOrder.nativeOrder());
        ((Buffer) buffer).clear();
        // offset + length must lie within the backing array; they are not checked against size.
        buffer.put(data, offset, length);
        ((Buffer) buffer).flip();
        return buffer;
    }
}
