/*
 * Clusters features for a viewport by greedy distance grouping. getClusters derives a radius from
 * the zoom level and the registration bounds, queries the source, and passes the result to
 * clusterItems along with the view box grown by one radius. clusterItems visits the features in
 * priority order and adds each one to the first cluster whose running centroid lies within the
 * radius, or starts a new cluster. It then keeps only clusters lying wholly inside the bounds,
 * emitting small clusters as their separate features and larger ones as a single feature built by
 * the strategy.
 */
package app.overlay;

import geometry.BoundingBox;
import geometry.Point2D;
import geometry.TileRect;
import geometry.Vector2;

import features.Feature;

import core.Viewport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import clustering.Clusterer;
import clustering.ClusterSource;

public class MarkerClusterer<T extends Feature> extends Clusterer<T> {

    /**
     * Supplies each feature's projected position and builds the single feature that stands for a
     * group.
     */
    public interface ClusterStrategy<T extends Feature> {
        Point2D getPosition(T feature);
        T createCluster(List<T> list, Point2D center);
    }

    /**
     * center is always the mean position of items.
     */
    private class Cluster {
        Point2D center;
        List<T> items;

        Cluster(T item) {
            items = new ArrayList<>();
            items.add(item);
            center = MarkerClusterer.this.strategy.getPosition(item);
        }

        void add(T item) {
            Point2D p = MarkerClusterer.this.strategy.getPosition(item);
            // Updates the running mean. For example, a center of (2,0) over 2 items plus a new
            // item at (5,3) gives ((4+5)/3, (0+3)/3) = (3,1).
            double x = center.x * items.size() + p.x;
            double y = center.y * items.size() + p.y;
            items.add(item);
            center = new Point2D(x / items.size(), y / items.size());
        }
    }

    private ClusterSource<T> clusterSource;
    private float clusterRadius;
    private int minClusterSize;
    private ClusterStrategy<T> strategy;

    public MarkerClusterer(ClusterSource<T> clusterSource, float clusterRadius,
                           int minClusterSize, ClusterStrategy<T> strategy) {
        super(clusterSource);
        this.clusterSource = clusterSource;
        this.clusterRadius = clusterRadius;
        this.minClusterSize = minClusterSize;
        this.strategy = strategy;
    }

    private Collection<T> clusterItems(Collection<T> input, double dist, BoundingBox innerBounds) {
        List<Cluster> clusters = new ArrayList<>();
        // Lower priority values are polled first, and ties are ordered by hash code. The capacity
        // of size+1 keeps it at 1 or more, because PriorityQueue rejects a capacity of 0 when the
        // input is empty.
        PriorityQueue<T> heap = new PriorityQueue<>(input.size() + 1, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                if ((o1).getStyle().priority != (o2).getStyle().priority) {
                    return (o1).getStyle().priority < (o2).getStyle().priority ? -1 : 1;
                }
                return (o1).hashCode() - (o2).hashCode();
            }
        });
        heap.addAll(input);


        Vector2 dt = new Vector2();
        while (!heap.isEmpty()) {
            T item = heap.poll();

            Point2D p = strategy.getPosition(item);

            boolean added = false;
            // The item joins the first cluster in creation order that is close enough, not the
            // nearest one. Because centers shift as items join, the visiting order changes the
            // result.
            for (Cluster c : clusters) {
                dt.set(p.x - c.center.x, p.y - c.center.y);
                // Compares squared distances, which avoids a square root. An item exactly dist
                // away still joins the cluster.
                if (dt.x * dt.x + dt.y * dt.y <= dist * dist) {
                    c.add(item);
                    added = true;
                    break;
                }
            }
            if (!added) {
                clusters.add(new Cluster(item));
            }
        }

        List<T> out = new ArrayList<>();
        for (Cluster c: clusters) {
            boolean allInside = true;
            for (T item : c.items) {
                Point2D p = strategy.getPosition(item);
                // One member outside innerBounds drops the whole cluster, including its individual
                // members, from the output.
                if (!innerBounds.contains(p)) {
                    allInside = false;
                    break;
                }
            }
            if (allInside) {
                // For example, with minClusterSize 3, a group of 2 comes out as both original
                // features, while a group of 3 comes out as one cluster feature.
                if (c.items.size() < minClusterSize) {
                    out.addAll(c.items);
                } else {
                    out.add(strategy.createCluster(c.items, c.center));
                }
            }
        }

        return out;
    }

    /**
     * Grows each side by expandBy, then clamps it to registerRect so the box never extends past
     * the registration bounds.
     */
    private BoundingBox expandBounds(BoundingBox bounds, double expandBy, TileRect registerRect) {
        double minX = Math.max(bounds.minX - expandBy, registerRect.minX);
        double maxX = Math.min(bounds.maxX + expandBy, registerRect.maxX);
        double minY = Math.max(bounds.minY - expandBy, registerRect.minY);
        double maxY = Math.min(bounds.maxY + expandBy, registerRect.maxY);

        return new BoundingBox(minX, maxX, minY, maxY);
    }

    @Override
    public Collection<T> getClusters(Viewport query) {
        int z = query.zoom;
        BoundingBox viewBox = projection.project(query.bounds);
        TileRect registerRect = clusterSource.getStyle().getBounds();

        // The radius scales with the larger side of the registration bounds and halves with each
        // zoom level; dividing by 0.5 doubles it. For example, 0.05 × 1000 / 8 / 0.5 = 12.5 at
        // zoom 3.
        double r = (double) clusterRadius * Math.max(registerRect.getWidth(), registerRect.getHeight()) / (1 << z) / 0.5;
        BoundingBox queryBounds = expandBounds(viewBox, r * 2, registerRect);
        Collection<T> input = clusterSource.query(query);
        // The final filter uses the view box grown by one radius, so clusters that straddle that
        // margin are omitted.
        return clusterItems(input, r, expandBounds(viewBox, r * 1, registerRect));
    }
}
