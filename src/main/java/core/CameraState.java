package core;

import geo.cache.Frustum;
import geometry.Point3;
import geometry.Vector3;

/** A snapshot of the camera for one frame; the matrices are copies, so later camera moves leave it as it is. */
public class CameraState {
    public final Point3 eye;
    public final Point3 target;
    public final Vector3 up;
    /** Heading in degrees. */
    public final float bearing;
    public final float zoom;
    /** Pixels per scene unit at the target's distance. */
    public final float scale;
    /** Scene units per pixel, 1 / scale. */
    public final float resolution;
    /** The look-at (model-view) matrix. */
    public final double[] viewMatrix;
    public final float[] projection;
    /** projection x view, in doubles and in floats. */
    public final double[] viewProjectionMatrix = new double[16];
    public final float[] matrix = new float[16];
    /** The inverse of the view rotation: turns a quad in the x-y plane to face the camera. */
    public final double[] billboard = new double[16];
    /** 0, 0, width, height in pixels. */
    public final int[] viewportSize;
    public final Frustum frustum;

    public CameraState(Point3 eye, Point3 target, Vector3 up, double[] viewMatrix, float[] projection, float heading,
                       float tilt, float zoom, float near, float far, float viewWidth, float viewHeight) {
        this.eye = eye;
        this.target = target;
        this.up = up;
        // Copied so that later changes to the camera's arrays don't reach this snapshot.
        this.viewMatrix = viewMatrix.clone();
        this.projection = projection.clone();
        this.bearing = heading;
        this.zoom = zoom;
        // projection[5] is near / half the frustum height at the near plane
        this.scale = (float) (viewHeight * projection[5] / (2 * new Vector3(eye, target).length()));
        this.resolution = 1 / scale;
        // The matrices are column-major, with element (row, col) at col * 4 + row; the sum gives
        // projection x view.
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                double sum = 0;
                for (int k = 0; k < 4; k++)
                    sum += projection[k * 4 + row] * viewMatrix[col * 4 + k];
                viewProjectionMatrix[col * 4 + row] = sum;
                matrix[col * 4 + row] = (float) sum;
                if (col < 3 && row < 3)
                    billboard[col * 4 + row] = viewMatrix[row * 4 + col];
            }
        }
        // The rest of billboard stays 0 from the array's creation.
        billboard[15] = 1;
        // Width and height are cut to whole pixels.
        this.viewportSize = new int[]{0, 0, (int) viewWidth, (int) viewHeight};
        this.frustum = new Frustum(matrix, viewportSize);
    }
}
