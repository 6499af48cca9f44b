package clustering;

import core.Viewport;
import elements.MapItem;
import features.Feature;
import sources.ElementSource;
import spatial.SpatialRef;

import java.util.Collection;

/**
 * Gives a TouchableLayer the features of a ClusterSource for the part of the map in view, near
 * ones gathered into clusters. Its listeners hear of the source's changes.
 */
public abstract class Clusterer<T extends Feature> implements ElementSource<MapItem> {
    protected final SpatialRef projection;
    private final ClusterSource<T> source;

    protected Clusterer(ClusterSource<T> source) {
        this.source = source;
        // Taken once at construction from the source.
        this.projection = source.getStyle();
    }

    public abstract Collection<T> getClusters(Viewport query);

    /** The clustered features are map items: the layer draws them. */
    @SuppressWarnings("unchecked")
    @Override
    public Collection<MapItem> query(Viewport view) {
        // Unchecked double cast: it holds only if the clustered features are MapItems, and it
        // fails only when an element is used.
        return (Collection<MapItem>) (Collection<?>) getClusters(view);
    }

    @Override
    public void addListener(Listener listener) {
        // Listeners live on the source, so removal must go through the same source.
        source.addListener(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        source.removeListener(listener);
    }

    @Override
    public SpatialRef getStyle() {
        return projection;
    }
}
