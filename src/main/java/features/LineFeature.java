package features;

/** A line drawn as a textured quad at each of its points. */
public class LineFeature extends Feature {
    /**
     * One entry for each point of the line, each drawn as a textured quad.
     */
    public LineSegment[] segments;
}
