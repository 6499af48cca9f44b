package features;

/** A band along a line. */
public class RibbonFeature {

    public static class Data extends Feature {
        public Segment[] segments;
    }

    /**
     * Segment has no fields; a ribbon is its array of them.
     */
    public static class Segment {
    }
}
