/*
 * Collects a triangle mesh into arrays sized once by create, then build trims them to what was
 * filled. Call create with the counts, add vertices, normals, texture coordinates and triangles in
 * any order, then call build. Nothing checks that the numbers of vertices, normals and texture
 * coordinates match.
 */
package geo.cache;

import java.util.Arrays;

/** A built triangle mesh: double positions, float normals and texture coordinates, short indices. */
public class MeshBuilder {
    private final double[] positions;
    private final float[] normals;
    private final float[] texCoords;
    private final short[] indices;

    private MeshBuilder(double[] positions, float[] normals, float[] texCoords, short[] indices) {
        this.positions = positions;
        this.normals = normals;
        this.texCoords = texCoords;
        this.indices = indices;
    }

    /** A builder for up to the given numbers of vertices, normals, texture coordinates and triangles. */
    public static MeshBuilderData create(int vertices, int normals, int texCoords, int triangles) {
        return new MeshBuilderData(vertices, normals, texCoords, triangles);
    }

    /** x, y, z per vertex. */
    public double[] getPositions() {
        // The array itself is returned, so any change to it shows in the mesh.
        return positions;
    }

    /** x, y, z per vertex. */
    public float[] getNormals() {
        return normals;
    }

    /** u, v per vertex. */
    public float[] getTexCoords() {
        return texCoords;
    }

    /** Three vertex indices per triangle. */
    public short[] getIndices() {
        return indices;
    }

    /**
     * The arrays never grow, so adding past the count given to create throws
     * ArrayIndexOutOfBoundsException.
     */
    public static class MeshBuilderData {
        private final double[] positions;
        private final float[] normals;
        private final float[] texCoords;
        private final short[] indices;
        /**
         * These count array elements: three per vertex, normal or triangle, and two per texture
         * coordinate.
         */
        private int positionCount, normalCount, texCoordCount, indexCount;

        private MeshBuilderData(int vertices, int normals, int texCoords, int triangles) {
            // For example, create(4, 4, 4, 2) gives 12 positions, 12 normals, 8 texture
            // coordinates and 6 indices.
            this.positions = new double[vertices * 3];
            this.normals = new float[normals * 3];
            this.texCoords = new float[texCoords * 2];
            this.indices = new short[triangles * 3];
        }

        public void addVertex(double x, double y, double z) {
            positions[positionCount++] = x;
            positions[positionCount++] = y;
            positions[positionCount++] = z;
        }

        public void addNormal(double x, double y, double z) {
            normals[normalCount++] = (float) x;
            normals[normalCount++] = (float) y;
            normals[normalCount++] = (float) z;
        }

        public void addTexCoord(float u, float v) {
            texCoords[texCoordCount++] = u;
            texCoords[texCoordCount++] = v;
        }

        public void addTriangle(int a, int b, int c) {
            indices[indexCount++] = (short) a;
            indices[indexCount++] = (short) b;
            indices[indexCount++] = (short) c;
        }

        /**
         * Only the filled part of each array is copied, so 3 vertices added to a builder for 4
         * give 9 positions; later adds do not change a mesh already built.
         */
        public MeshBuilder build() {
            return new MeshBuilder(Arrays.copyOf(positions, positionCount), Arrays.copyOf(normals, normalCount),
                    Arrays.copyOf(texCoords, texCoordCount), Arrays.copyOf(indices, indexCount));
        }
    }
}
