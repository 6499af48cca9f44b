/*
 * Collects the features that a Clusterer groups, under one spatial style.
 */
package clustering;

import features.Feature;
import sources.ElementStore;
import spatial.SpatialRef;

import java.util.Collections;

/** The features a Clusterer gathers into clusters. */
public class ClusterSource<T extends Feature> extends ElementStore<T> {

    public ClusterSource(SpatialRef style) {
        super(style);
    }

    /**
     * Each single add goes through addAll as a one-element list.
     */
    public void add(T feature) {
        addAll(Collections.singletonList(feature));
    }
}
