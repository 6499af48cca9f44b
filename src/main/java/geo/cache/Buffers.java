package geo.cache;

/** Pick colours: an id is drawn as a 24-bit RGB colour and read back from the frame buffer. */
public final class Buffers {
    private Buffers() {
    }

    /** The colour of an id as RGBA floats, alpha 1. */
    public static float[] idToColor(int id) {
        // Only the low 24 bits are kept, so ids above 0xFFFFFF wrap. For example 0x010203 gives
        // (1/255, 2/255, 3/255, 1).
        return new float[]{((id >> 16) & 0xff) / 255f, ((id >> 8) & 0xff) / 255f, (id & 0xff) / 255f, 1f};
    }

    public static void toFloatColor(int id, float[] out) {
        System.arraycopy(idToColor(id), 0, out, 0, 4);
    }

    public static void toByteColor(int id, byte[] out) {
        out[0] = (byte) (id >> 16);
        out[1] = (byte) (id >> 8);
        out[2] = (byte) id;
        out[3] = (byte) 0xff;
    }

    /** The id of the RGBA bytes read by glReadPixels. */
    public static int colorToId(byte[] rgba) {
        // Alpha is ignored. This is the inverse of toByteColor for ids 0 to 0xFFFFFF.
        return ((rgba[0] & 0xff) << 16) | ((rgba[1] & 0xff) << 8) | (rgba[2] & 0xff);
    }
}
