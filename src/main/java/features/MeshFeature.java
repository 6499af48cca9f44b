package features;

import geometry.Point3;

/** Triangles on the map. */
public class MeshFeature {

    /**
     * MeshFeature only groups its nested types; Data is the feature itself.
     */
    public static class Data extends Feature {
        public Point3 origin;
        /** Triangle vertices relative to origin. */
        public float[] vertices;
        /** Two a vertex, or null. */
        public float[] texCoords;
    }
}
