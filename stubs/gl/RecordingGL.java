package gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stands in for the device's OpenGL ES 1.x driver (javax.microedition.khronos.opengles.GL10), which
 * a JVM has not got: under Robolectric a GLSurfaceView never gets a surface, so a test calls the
 * renderer's onSurfaceCreated, onSurfaceChanged and onDrawFrame with this GL10. It keeps what is
 * drawn since the last colour clear (each draw call with its vertices taken to window coordinates
 * through the loaded matrices and viewport, their colours and the bound texture), hands out texture
 * names and frees them, keeps the pixels each texture is given, and reads a pixel back from what
 * was drawn: the colour of the last drawn triangle over it (textures count as white, depth is not
 * tested), else the clear colour. Every other call is accepted and does nothing; glGetError
 * answers GL_NO_ERROR.
 */
public class RecordingGL implements InvocationHandler {

    /**
     * One draw call: its mode, texture (0 when texturing is off), whether it was glDrawElements,
     * and per-vertex window x,y and rgba.
     */
    public static class Draw {
        public final int mode, texture;
        public final boolean indexed;
        public final float[] xy, rgba;

        Draw(int mode, int texture, boolean indexed, float[] xy, float[] rgba) {
            this.mode = mode;
            this.texture = texture;
            this.indexed = indexed;
            this.xy = xy;
            this.rgba = rgba;
        }

        public int vertexCount() {
            return xy.length / 2;
        }
    }

    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, this);
    public final List<Draw> draws = new ArrayList<>();
    /** texture names handed out and not deleted */
    public final Set<Integer> textures = new HashSet<>();
    /** the pixels given to each texture by glTexImage2D: width, then an int a pixel of its four bytes as given, rows from the top */
    public final Map<Integer, int[]> images = new HashMap<>();

    private int nextTexture = 1, boundTexture, mode = GL10.GL_MODELVIEW;
    private final Deque<float[]> modelView = new ArrayDeque<>(), projection = new ArrayDeque<>();
    private final int[] viewport = new int[4];
    private final float[] color = {1, 1, 1, 1}, clearColor = {0, 0, 0, 0};
    private final Set<Integer> enabled = new HashSet<>();
    private boolean colorMask = true;
    private Buffer vertices, colors;
    private int vertexSize, colorType;

    public RecordingGL() {
        modelView.push(identity());
        projection.push(identity());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] a) {
        switch (method.getName()) {
            case "glGenTextures":
                for (int i = 0; i < (int) a[0]; i++) {
                    textures.add(nextTexture);
                    ((int[]) a[1])[(int) a[2] + i] = nextTexture++;
                }
                break;
            case "glDeleteTextures":
                for (int i = 0; i < (int) a[0]; i++)
                    textures.remove(((int[]) a[1])[(int) a[2] + i]);
                break;
            case "glBindTexture": boundTexture = (int) a[1]; break;
            case "glTexImage2D": {
                // Format and type are ignored: every pixel is read as four bytes, where GL reads
                // three for GL_RGB with GL_UNSIGNED_BYTE. The level is ignored too, so a mipmap
                // level replaces the image.
                ByteBuffer pixels = ((ByteBuffer) a[8]).duplicate().order(ByteOrder.BIG_ENDIAN);
                int[] image = new int[1 + (int) a[3] * (int) a[4]];
                image[0] = (int) a[3];
                for (int i = 1; i < image.length; i++)
                    image[i] = pixels.getInt(pixels.position() + 4 * (i - 1));
                images.put(boundTexture, image);
                break;
            }
            case "glEnable": case "glEnableClientState": enabled.add((Integer) a[0]); break;
            case "glDisable": case "glDisableClientState": enabled.remove((Integer) a[0]); break;
            case "glColorMask": colorMask = (boolean) a[0] || (boolean) a[1] || (boolean) a[2]; break;
            case "glColor4f": for (int i = 0; i < 4; i++) color[i] = (float) a[i]; break;
            case "glClearColor": for (int i = 0; i < 4; i++) clearColor[i] = (float) a[i]; break;
            case "glClear": if (((int) a[0] & GL10.GL_COLOR_BUFFER_BIT) != 0) draws.clear(); break;
            case "glViewport": for (int i = 0; i < 4; i++) viewport[i] = (int) a[i]; break;
            case "glMatrixMode": mode = (int) a[0]; break;
            case "glLoadIdentity": stack().pop(); stack().push(identity()); break;
            case "glLoadMatrixf": stack().pop(); stack().push(copy((float[]) a[0], (int) a[1])); break;
            case "glMultMatrixf": stack().push(multiply(stack().pop(), copy((float[]) a[0], (int) a[1]))); break;
            case "glPushMatrix": stack().push(stack().peek().clone()); break;
            // There is no underflow check: popping the last matrix empties the stack here, where
            // GL keeps it and raises GL_STACK_UNDERFLOW.
            case "glPopMatrix": stack().pop(); break;
            case "glTranslatef": {
                float[] t = identity();
                t[12] = (float) a[0];
                t[13] = (float) a[1];
                t[14] = (float) a[2];
                stack().push(multiply(stack().pop(), t));
                break;
            }
            case "glScalef": {
                float[] s = identity();
                s[0] = (float) a[0];
                s[5] = (float) a[1];
                s[10] = (float) a[2];
                stack().push(multiply(stack().pop(), s));
                break;
            }
            // Type and stride are ignored: vertices are read as tightly packed floats, where GL
            // honours the stride and also takes fixed, byte and short types.
            case "glVertexPointer": vertexSize = (int) a[0]; vertices = (Buffer) a[3]; break;
            case "glColorPointer": colorType = (int) a[1]; colors = (Buffer) a[3]; break;
            case "glDrawArrays": {
                int[] index = new int[(int) a[2]];
                for (int i = 0; i < index.length; i++)
                    index[i] = (int) a[1] + i;
                draw((int) a[0], index, false);
                break;
            }
            case "glDrawElements": {
                ShortBuffer indices = (ShortBuffer) a[3];
                int[] index = new int[(int) a[1]];
                for (int i = 0; i < index.length; i++)
                    index[i] = indices.get(indices.position() + i) & 0xFFFF;
                draw((int) a[0], index, true);
                break;
            }
            case "glReadPixels": readPixels((int) a[0], (int) a[1], (int) a[2], (int) a[3], (ByteBuffer) a[6]); break;
        }
        Class<?> type = method.getReturnType();
        // glGetString answers an empty string here, where a driver names its vendor, renderer,
        // version and extensions.
        return type == int.class ? 0 : type == boolean.class ? false : type == String.class ? "" : null;
    }

    private Deque<float[]> stack() {
        return mode == GL10.GL_PROJECTION ? projection : modelView;
    }

    private void draw(int drawMode, int[] index, boolean indexed) {
        if (!colorMask || vertices == null)
            return;
        float[] m = multiply(projection.peek(), modelView.peek());
        float[] xy = new float[index.length * 2], rgba = new float[index.length * 4];
        FloatBuffer v = (FloatBuffer) vertices;
        for (int i = 0; i < index.length; i++) {
            int p = v.position() + index[i] * vertexSize;
            float x = v.get(p), y = v.get(p + 1), z = vertexSize > 2 ? v.get(p + 2) : 0;
            float cx = m[0] * x + m[4] * y + m[8] * z + m[12];
            float cy = m[1] * x + m[5] * y + m[9] * z + m[13];
            float w = m[3] * x + m[7] * y + m[11] * z + m[15];
            // points behind the eye get no window position
            xy[2 * i] = w <= 0 ? Float.NaN : viewport[0] + (cx / w + 1) / 2 * viewport[2];
            xy[2 * i + 1] = w <= 0 ? Float.NaN : viewport[1] + (cy / w + 1) / 2 * viewport[3];
            for (int c = 0; c < 4; c++)
                rgba[4 * i + c] = !enabled.contains(GL10.GL_COLOR_ARRAY) ? color[c]
                        : colorType == GL10.GL_FLOAT ? ((FloatBuffer) colors).get(colors.position() + 4 * index[i] + c)
                        : (((ByteBuffer) colors).get(colors.position() + 4 * index[i] + c) & 0xFF) / 255f;
        }
        draws.add(new Draw(drawMode, enabled.contains(GL10.GL_TEXTURE_2D) ? boundTexture : 0, indexed, xy, rgba));
    }

    private void readPixels(int x, int y, int w, int h, ByteBuffer out) {
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) {
                float[] c = pixel(x + i + 0.5f, y + j + 0.5f);
                for (int k = 0; k < 4; k++)
                    out.put(out.position() + 4 * (j * w + i) + k, (byte) Math.round(c[k] * 255));
            }
    }

    private float[] pixel(float px, float py) {
        int[] hit = triangleAt(px, py);
        float[] rgba = clearColor.clone();
        if (hit != null)
            System.arraycopy(draws.get(hit[0]).rgba, 4 * hit[1], rgba, 0, 4);
        return rgba;
    }

    /**
     * The last drawn triangle over a window point: the index of its draw and of its three
     * vertices; null where none is.
     */
    public int[] triangleAt(float px, float py) {
        for (int d = draws.size() - 1; d >= 0; d--) {
            Draw draw = draws.get(d);
            if (draw.mode != GL10.GL_TRIANGLES && draw.mode != GL10.GL_TRIANGLE_STRIP && draw.mode != GL10.GL_TRIANGLE_FAN)
                continue;
            for (int t = 0; t + 2 < draw.vertexCount(); t += draw.mode == GL10.GL_TRIANGLES ? 3 : 1) {
                int a = draw.mode == GL10.GL_TRIANGLE_FAN ? 0 : t;
                if (inside(draw.xy, a, t + 1, t + 2, px, py))
                    return new int[]{d, a, t + 1, t + 2};
            }
        }
        return null;
    }

    private static boolean inside(float[] xy, int a, int b, int c, float px, float py) {
        float d1 = side(xy, a, b, px, py), d2 = side(xy, b, c, px, py), d3 = side(xy, c, a, px, py);
        boolean negative = d1 < 0 || d2 < 0 || d3 < 0, positive = d1 > 0 || d2 > 0 || d3 > 0;
        // NaN (a corner behind the eye) fails every comparison and so never counts as inside; a
        // triangle with no area covers nothing
        return !(negative && positive) && (negative || positive) && !Float.isNaN(d1 + d2 + d3);
    }

    private static float side(float[] xy, int a, int b, float px, float py) {
        return (xy[2 * b] - xy[2 * a]) * (py - xy[2 * a + 1]) - (xy[2 * b + 1] - xy[2 * a + 1]) * (px - xy[2 * a]);
    }

    private static float[] identity() {
        return new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    private static float[] copy(float[] m, int offset) {
        float[] r = new float[16];
        System.arraycopy(m, offset, r, 0, 16);
        return r;
    }

    /** a x b, column-major */
    private static float[] multiply(float[] a, float[] b) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++)
            for (int row = 0; row < 4; row++)
                for (int k = 0; k < 4; k++)
                    r[col * 4 + row] += a[k * 4 + row] * b[col * 4 + k];
        return r;
    }
}
