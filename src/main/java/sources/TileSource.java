package sources;

import app.render.QuadTreeNode;
import core.TileData;
import spatial.SpatialRef;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Delivers the tiles of a tiled layer: a tile of the quadtree in, its bytes out. */
public abstract class TileSource {

    /** Hears of changes to the tiles. */
    public interface Listener {
    }

    private final SpatialRef style;
    private final int minZoom;
    private final int maxZoom;
    /**
     * Listeners may be added and removed from any thread; nothing in this class calls them.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The levels from minZoom to maxZoom are kept as given, without any check of their order.
     */
    protected TileSource(SpatialRef style, int minZoom, int maxZoom) {
        this.style = style;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    /** Fetches a tile (its level, x and y count from the top left); blocks, so it runs on a load thread. */
    public abstract TileData fetchTile(QuadTreeNode tile) throws IOException;

    public SpatialRef getStyle() {
        return style;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
