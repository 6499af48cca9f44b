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
        double x = v[vOff], y = v[vOff + 1], z = v[vOff + 2], w = v[vOff + 3];
        for (int i = 0; i < 4; i++)
            res[resOff + i] = m[mOff + i] * x + m[mOff + 4 + i] * y + m[mOff + 8 + i] * z + m[mOff + 12 + i] * w;
    }

    /** out = m x (x, y, z, 1), in floats; the input holds three values per vertex. */
    public static void multiplyVector(float[] out, int outOff, float[] m, int mOff, float[] xyz, int xyzOff) {
        float x = xyz[xyzOff], y = xyz[xyzOff + 1], z = xyz[xyzOff + 2];
        for (int i = 0; i < 4; i++)
            out[outOff + i] = m[mOff + i] * x + m[mOff + 4 + i] * y + m[mOff + 8 + i] * z + m[mOff + 12 + i];
    }

    /** res = a x b. */
    public static void multiplyMM(double[] res, int resOff, double[] a, int aOff, double[] b, int bOff) {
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
        double length = Math.sqrt(x * x + y * y + z * z);
        x /= length;
        y /= length;
        z /= length;
        double a = Math.toRadians(degrees);
        double c = Math.cos(a), s = Math.sin(a), nc = 1 - c;
        m[0] = x * x * nc + c;
        m[1] = y * x * nc + z * s;
        m[2] = x * z * nc - y * s;
        m[4] = x * y * nc - z * s;
        m[5] = y * y * nc + c;
        m[6] = y * z * nc + x * s;
        m[8] = x * z * nc + y * s;
        m[9] = y * z * nc - x * s;
        m[10] = z * z * nc + c;
        m[3] = m[7] = m[11] = m[12] = m[13] = m[14] = 0;
        m[15] = 1;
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
        m[14] = fx * ex + fy * ey + fz * ez;
        m[15] = 1;
    }
}
