/*
 * Decides whether a bounded piece of geometry can be seen from a viewer. Its axis-aligned box must
 * pass the frustum test, and then the direction from the apex to the viewer must lie within
 * halfAngle plus 90 degrees of the axis.
 */
package app.render;

import geometry.Point3;
import geometry.Vector3;
import geo.cache.Frustum;

public class VisibilityCone {

    public final double boundsMinX;
    public final double boundsMinY;
    public final double boundsMinZ;
    public final double boundsMaxX;
    public final double boundsMaxY;
    public final double boundsMaxZ;
    public final Point3 apex;
    public final Vector3 axis;
    public final float halfAngle;
    
    public VisibilityCone(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, Point3 apex, Vector3 axis, float halfAngle) {
        boundsMinX = minX;
        boundsMinY = minY;
        boundsMinZ = minZ;
        boundsMaxX = maxX;
        boundsMaxY = maxY;
        boundsMaxZ = maxZ;
        this.apex = apex;
        this.axis = axis;
        this.halfAngle = halfAngle;
    }

    public boolean isVisible(Frustum frustum, Point3 viewer) {
        boolean result;
        double apexX = apex.x;
        double apexY = apex.y;
        double apexZ = apex.z;
        
        // A testBox result of 0 hides it at once, and the cone test is skipped.
        if (frustum.testBox(boundsMinX, boundsMinY, boundsMinZ, boundsMaxX, boundsMaxY, boundsMaxZ) == 0)
            result = false;
        else {
            apexX -= viewer.x;
            apexY -= viewer.y;
            apexZ -= viewer.z;
            // A viewer at the apex makes the distance
            // 0 and the cosine NaN, which passes the test below as visible.
            double distance = Math.sqrt((apexX * apexX) + (apexY * apexY) + (apexZ * apexZ));
            // Negating the dot product of the viewer-to-apex vector gives the cosine between the
            // axis and the apex-to-viewer direction; dividing only by distance makes it a cosine
            // only when the axis has unit length. With halfAngle 0.5 the threshold is cos(2.0708),
            // about -0.48. A halfAngle of 90 degrees or more skips the check, so any box that
            // passes the frustum is visible.
            double cosAngle = -((apexX * axis.x + apexY * axis.y + apexZ * axis.z) / distance);
            // Hidden when the viewer lies more than halfAngle + 90 degrees away from the axis
            if (halfAngle < 1.5707963267948966d && cosAngle < Math.cos((double)halfAngle + 1.5707963267948966d))
                result = false;
            else
                result = true;
        }

        return result;
    }
}
