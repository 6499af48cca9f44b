package sources;

import core.Viewport;
import features.Feature;
import spatial.SpatialRef;

import java.util.Collection;

/** Supplies a layer's elements for the part of the map in view. */
public interface ElementSource<T extends Feature> {

    /** Hears of changes to the elements. */
    interface Listener {
        /**
         * A single element changed.
         */
        void onElementChanged(Feature element);

        /**
         * The set of elements as a whole changed.
         */
        void onChanged();
    }

    /**
     * The result may hold elements outside the view.
     */
    Collection<T> query(Viewport view);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /** The coordinates the element positions are given in. */
    SpatialRef getStyle();
}
