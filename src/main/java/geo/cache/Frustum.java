package geo.cache;

/**
 * The six clip planes of a view-projection matrix: near, far, left, right, bottom, top. A point
 * is inside a plane when a*x + b*y + c*z + d >= 0.
 */
public class Frustum {
    /**
     * For each plane, the matrix row added to or subtracted from row 3: z for near and far, x for
     * left and right, y for bottom and top.
     */
    private static final int[] ROWS = {2, 2, 0, 0, 1, 1};
    private final double[] planes = new double[24];

    /** The planes of a column-major clip matrix; the viewport is not needed for them. */
    public Frustum(float[] m, int[] viewport) {
        for (int i = 0; i < 6; i++) {
            // Even planes add the row and odd planes subtract it, e.g. near = row3 + row2 and far
            // = row3 - row2.
            int sign = (i & 1) == 0 ? 1 : -1;
            for (int j = 0; j < 4; j++)
                planes[i * 4 + j] = m[j * 4 + 3] + sign * m[j * 4 + ROWS[i]];
        }
    }

    /** 0 when the box lies wholly outside some plane, otherwise 1. */
    public int testBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        for (int i = 0; i < 24; i += 4) {
            // the box corner furthest along the plane normal
            double x = planes[i] >= 0 ? maxX : minX;
            double y = planes[i + 1] >= 0 ? maxY : minY;
            double z = planes[i + 2] >= 0 ? maxZ : minZ;
            // If even the corner furthest along the normal is behind the plane, the whole box is.
            // The test is conservative: a box outside the frustum near a corner can still return
            // 1.
            if (planes[i] * x + planes[i + 1] * y + planes[i + 2] * z + planes[i + 3] < 0)
                return 0;
        }
        return 1;
    }

    /**
     * Clips the segment a-b in place to the inside of one plane (0 = near).
     *
     * @return false when the whole segment is outside
     */
    public boolean clip(double[] a, double[] b, int plane) {
        // The planes are not normalised, so these are scaled distances; the ratio used for
        // clipping is unaffected.
        double da = distance(plane, a);
        double db = distance(plane, b);
        // A point lying exactly on the plane counts as inside.
        if (da < 0 && db < 0)
            return false;
        if (da < 0)
            moveTowards(a, b, da / (da - db));
        else if (db < 0)
            moveTowards(b, a, db / (db - da));
        return true;
    }

    private double distance(int plane, double[] p) {
        int i = plane * 4;
        return planes[i] * p[0] + planes[i + 1] * p[1] + planes[i + 2] * p[2] + planes[i + 3];
    }

    private static void moveTowards(double[] p, double[] q, double t) {
        for (int i = 0; i < 3; i++)
            p[i] += (q[i] - p[i]) * t;
    }
}
