/*
 * Holds the straight pieces of a label's path; each Segment copies its endpoints and works out its
 * length and unit direction once.
 */
package labels;

import geometry.Point3;
import geometry.Vector3;

/** The line a label follows. */
public class Path {

    public static class Segment {
        public final double startX, startY, startZ;
        public final double endX, endY, endZ;
        /** unit direction */
        public final float dirX, dirY, dirZ;
        public final double length;
        public final Vector3 normal;

        public Segment(Point3 start, Point3 end, Vector3 normal) {
            startX = start.x;
            startY = start.y;
            startZ = start.z;
            endX = end.x;
            endY = end.y;
            endZ = end.z;
            // The length is the Euclidean distance between the ends.
            length = new Vector3(start, end).length();
            // Dividing by the length gives the unit direction; when start equals end this is 0/0,
            // so every component is NaN.
            dirX = (float) ((endX - startX) / length);
            dirY = (float) ((endY - startY) / length);
            dirZ = (float) ((endZ - startZ) / length);
            this.normal = normal;
        }
    }
}
