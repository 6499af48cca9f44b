package core;

/** The raw bytes of a tile as its source delivers them. */
public class TileData {
    private final byte[] bytes;

    public TileData(byte[] bytes) {
        // The array is kept as given, not copied, and getBytes hands back that same array.
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
