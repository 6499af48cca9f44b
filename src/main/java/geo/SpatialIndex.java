package geo;

import geo.cache.Polygons;
import geometry.Shape2D;

import java.util.ArrayList;
import java.util.List;

/** Values keyed by convex shapes; a query returns the values whose shapes overlap the given one. */
public class SpatialIndex<T> {
    /**
     * Parallel lists: the shape at index i keys the value at index i.
     */
    private final List<Shape2D> shapes = new ArrayList<>();
    private final List<T> values = new ArrayList<>();

    public Iterable<T> query(Shape2D shape) {
        List<T> hits = new ArrayList<>();
        // Scans every entry in turn. A value inserted twice is returned twice.
        for (int i = 0; i < shapes.size(); i++) {
            Shape2D other = shapes.get(i);
            // Boxes first; sameRegion finds no separating edge between the two convex outlines.
            if (other.minX <= shape.maxX && shape.minX <= other.maxX && other.minY <= shape.maxY && shape.minY <= other.maxY
                    && Polygons.sameRegion(other.points, shape.points))
                hits.add(values.get(i));
        }
        // Always a new list, empty when nothing overlaps.
        return hits;
    }

    public void insert(Shape2D shape, T value) {
        shapes.add(shape);
        values.add(value);
    }

    public void clear() {
        shapes.clear();
        values.clear();
    }
}
