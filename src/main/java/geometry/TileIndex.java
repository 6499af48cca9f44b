package geometry;

/** Column, row and level of a tile, with its id in the tile tree. */
public class TileIndex {
    public final int x;
    public final int y;
    public final int level;
    public final long id;

    public TileIndex(int x, int y, int level, long id) {
        this.x = x;
        this.y = y;
        this.level = level;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TileIndex))
            return false;
        TileIndex t = (TileIndex) o;
        // All four fields must match, the id as well as column, row and level.
        return x == t.x && y == t.y && level == t.level && id == t.id;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with factor 31, so swapping x and y changes the hash.
        return ((x * 31 + y) * 31 + level) * 31 + Long.hashCode(id);
    }
}
