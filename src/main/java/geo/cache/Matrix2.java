package geo.cache;

/**
 * Double precision 4x4 matrix functions, column-major like android.opengl.Matrix. Results are
 * computed before they are stored, so an output may share its array with an input.
 */
public final class Matrix2 {
    private Matrix2() {
    }

    /** res = m x v for a 4-vector v. */
    public static void multiplyMV(double[] res, int resOff, double[] m, int mOff, double[] v, int vOff) {
        // Inputs are read first, so res may be the same array as v.
        double x = v[vOff], y = v[vOff + 1], z = v[vOff + 2], w = v[vOff + 3];
        for (int i = 0; i < 4; i++)
            res[resOff + i] = m[mOff + i] * x + m[mOff + 4 + i] * y + m[mOff + 8 + i] * z + m[mOff + 12 + i] * w;
    }

    /** out = m x (x, y, z, 1), in floats; the input holds three values per vertex. */
    public static void multiplyVector(float[] out, int outOff, float[] m, int mOff, float[] xyz, int xyzOff) {
        // w is taken as 1, so the translation column is added in full.
        float x = xyz[xyzOff], y = xyz[xyzOff + 1], z = xyz[xyzOff + 2];
        for (int i = 0; i < 4; i++)
            out[outOff + i] = m[mOff + i] * x + m[mOff + 4 + i] * y + m[mOff + 8 + i] * z + m[mOff + 12 + i];
    }

    /** res = a x b. */
    public static void multiplyMM(double[] res, int resOff, double[] a, int aOff, double[] b, int bOff) {
        // A temporary, so res may share its array with a or b.
        double[] t = new double[16];
        for (int col = 0; col < 4; col++)
            for (int row = 0; row < 4; row++)
                t[col * 4 + row] = a[aOff + row] * b[bOff + col * 4] + a[aOff + 4 + row] * b[bOff + col * 4 + 1]
                        + a[aOff + 8 + row] * b[bOff + col * 4 + 2] + a[aOff + 12 + row] * b[bOff + col * 4 + 3];
        System.arraycopy(t, 0, res, resOff, 16);
    }

    public static void copy(double[] dst, int dstOff, double[] src, int srcOff) {
        System.arraycopy(src, srcOff, dst, dstOff, 16);
    }

    /** A rotation by the given degrees about the axis (x, y, z), counter-clockwise seen from the axis tip. */
    public static void setRotate(double[] m, double x, double y, double z, double degrees) {
        // A zero axis divides by zero and fills the matrix with NaN.
        double length = Math.sqrt(x * x + y * y + z * z);
        x /= length;
        y /= length;
        z /= length;
        double a = Math.toRadians(degrees);
        double c = Math.cos(a), s = Math.sin(a), nc = 1 - c;
        // For the axis (0, 0, 1) at 90 degrees, x maps to y, i.e. counter-clockwise.
        m[0] = x * x * nc + c;
        m[1] = y * x * nc + z * s;
        m[2] = x * z * nc - y * s;
        m[4] = x * y * nc - z * s;
        m[5] = y * y * nc + c;
        m[6] = y * z * nc + x * s;
        m[8] = x * z * nc + y * s;
        m[9] = y * z * nc - x * s;
        m[10] = z * z * nc + c;
        // No translation, and the bottom row is identity.
        m[3] = m[7] = m[11] = m[12] = m[13] = m[14] = 0;
        m[15] = 1;
    }

    /** The float copy of a matrix. */
    public static void toFloat(float[] dst, int dstOff, double[] src, int srcOff) {
        for (int i = 0; i < 16; i++)
            dst[dstOff + i] = (float) src[srcOff + i];
    }

    /**
     * inv is left untouched when m is singular.
     */
    public static boolean invert(double[] inv, int invOff, double[] m, int mOff) {
        double[] r = invert(m, mOff);
        if (r != null)
            System.arraycopy(r, 0, inv, invOff, 16);
        return r != null;
    }

    public static boolean invert(float[] inv, int invOff, float[] m, int mOff) {
        // Inverted in double precision, then rounded back to float.
        double[] d = new double[16];
        for (int i = 0; i < 16; i++)
            d[i] = m[mOff + i];
        double[] r = invert(d, 0);
        if (r != null)
            toFloat(inv, invOff, r, 0);
        return r != null;
    }

    /** The inverse by cofactors, or null for a singular matrix. */
    private static double[] invert(double[] m, int o) {
        double[] r = new double[16];
        for (int col = 0; col < 4; col++)
            for (int row = 0; row < 4; row++) {
                // cofactor of element (col, row), stored transposed
                double[] minor = new double[9];
                int k = 0;
                for (int c = 0; c < 4; c++)
                    for (int w = 0; w < 4; w++)
                        if (c != col && w != row)
                            minor[k++] = m[o + c * 4 + w];
                double det = minor[0] * (minor[4] * minor[8] - minor[5] * minor[7])
                        - minor[1] * (minor[3] * minor[8] - minor[5] * minor[6])
                        + minor[2] * (minor[3] * minor[7] - minor[4] * minor[6]);
                r[row * 4 + col] = ((col + row) % 2 == 0 ? 1 : -1) * det;
            }
        // The determinant expanded along row 0 with the cofactors just computed.
        double det = m[o] * r[0] + m[o + 4] * r[1] + m[o + 8] * r[2] + m[o + 12] * r[3];
        // Only an exact zero counts as singular; a nearly singular matrix gives very large
        // entries.
        if (det == 0)
            return null;
        for (int i = 0; i < 16; i++)
            r[i] /= det;
        return r;
    }

    /** Window coordinates (y from the bottom, depth 0..1) of a scene point, as gluProject. */
    public static void project(double x, double y, double z, double[] mv, int mvOff, float[] proj, int projOff,
                               int[] viewport, int vpOff, double[] out, int outOff) {
        double[] eye = new double[4], clip = new double[4];
        multiplyMV(eye, 0, mv, mvOff, new double[]{x, y, z, 1}, 0);
        for (int i = 0; i < 4; i++)
            clip[i] = proj[projOff + i] * eye[0] + proj[projOff + 4 + i] * eye[1] + proj[projOff + 8 + i] * eye[2] + proj[projOff + 12 + i] * eye[3];
        // For example NDC x = 0 in the viewport (0, 0, 800, 480) gives x = 400.
        out[outOff] = viewport[vpOff] + (clip[0] / clip[3] + 1) / 2 * viewport[vpOff + 2];
        out[outOff + 1] = viewport[vpOff + 1] + (clip[1] / clip[3] + 1) / 2 * viewport[vpOff + 3];
        // Depth runs from 0 at the near plane to 1 at the far plane.
        out[outOff + 2] = (clip[2] / clip[3] + 1) / 2;
    }

    /** The scene point at window coordinates (y from the bottom, depth 0..1), as gluUnProject. */
    public static void unproject(double wx, double wy, double wz, double[] mv, int mvOff, float[] proj, int projOff,
                                 int[] viewport, double[] out, int outOff) {
        double[] p = new double[16], pmv = new double[16], v = new double[4];
        for (int i = 0; i < 16; i++)
            p[i] = proj[projOff + i];
        multiplyMM(pmv, 0, p, 0, mv, mvOff);
        invert(pmv, 0, pmv, 0);
        // Window to NDC, the reverse of project; this viewport is read from index 0, with no
        // offset.
        multiplyMV(v, 0, pmv, 0, new double[]{2 * (wx - viewport[0]) / viewport[2] - 1, 2 * (wy - viewport[1]) / viewport[3] - 1, 2 * wz - 1, 1}, 0);
        for (int i = 0; i < 3; i++)
            out[outOff + i] = v[i] / v[3];
    }

    public static void setOrtho(float[] m, double left, double right, double bottom, double top, float near, float far) {
        java.util.Arrays.fill(m, 0);
        m[0] = (float) (2 / (right - left));
        m[5] = (float) (2 / (top - bottom));
        // far and near are floats here, so this term is computed in float.
        m[10] = -2 / (far - near);
        m[12] = (float) (-(right + left) / (right - left));
        m[13] = (float) (-(top + bottom) / (top - bottom));
        m[14] = -(far + near) / (far - near);
        m[15] = 1;
    }

    /** A perspective projection, as glFrustum. */
    public static void frustum(float[] m, double left, double right, double bottom, double top, double near, double far) {
        java.util.Arrays.fill(m, 0);
        m[0] = (float) (2 * near / (right - left));
        m[5] = (float) (2 * near / (top - bottom));
        m[8] = (float) ((right + left) / (right - left));
        m[9] = (float) ((top + bottom) / (top - bottom));
        m[10] = (float) ((far + near) / (near - far));
        // Puts -z of eye space into w for the perspective divide.
        m[11] = -1;
        m[14] = (float) (2 * far * near / (near - far));
    }

    /**
     * A rotation by the given degrees about the axis, clockwise seen from the axis tip: the camera's
     * sense, in which a heading turns the view from north towards west, as MapRenderer3D reads it back.
     */
    public static void setAxisRotation(double[] m, double x, double y, double z, float degrees) {
        // Negating the angle turns setRotate's counter-clockwise sense into clockwise.
        setRotate(m, x, y, z, -degrees);
    }

    /** The view matrix of an eye looking at (cx, cy, cz) with the given up direction. */
    public static void setLookAt(double[] m, double ex, double ey, double ez, double cx, double cy, double cz,
                                 double ux, double uy, double uz) {
        double fx = cx - ex, fy = cy - ey, fz = cz - ez;
        double fl = Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx /= fl;
        fy /= fl;
        fz /= fl;
        // side = f x up, normalised; u = s x f
        double sx = fy * uz - fz * uy, sy = fz * ux - fx * uz, sz = fx * uy - fy * ux;
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        sx /= sl;
        sy /= sl;
        sz /= sl;
        // Up is recomputed perpendicular, so the given up need not be.
        double vx = sy * fz - sz * fy, vy = sz * fx - sx * fz, vz = sx * fy - sy * fx;
        m[0] = sx;
        m[1] = vx;
        m[2] = -fx;
        m[3] = 0;
        m[4] = sy;
        m[5] = vy;
        m[6] = -fy;
        m[7] = 0;
        m[8] = sz;
        m[9] = vz;
        m[10] = -fz;
        m[11] = 0;
        m[12] = -(sx * ex + sy * ey + sz * ez);
        m[13] = -(vx * ex + vy * ey + vz * ez);
        // Positive, because row 2 holds -f.
        m[14] = fx * ex + fy * ey + fz * ez;
        m[15] = 1;
    }
}
