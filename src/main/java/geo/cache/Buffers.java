package geo.cache;

/** Pick colours: an id is drawn as a 24-bit RGB colour and read back from the frame buffer. */
public final class Buffers {
    private Buffers() {
    }

    /** The colour of an id as RGBA floats, alpha 1. */
    public static float[] idToColor(int id) {
        return new float[]{((id >> 16) & 0xff) / 255f, ((id >> 8) & 0xff) / 255f, (id & 0xff) / 255f, 1f};
    }

    /** The id of the RGBA bytes read by glReadPixels. */
    public static int colorToId(byte[] rgba) {
        return ((rgba[0] & 0xff) << 16) | ((rgba[1] & 0xff) << 8) | (rgba[2] & 0xff);
    }
}
