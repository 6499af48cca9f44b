package geo.cache;

import android.graphics.Bitmap;

import core.TextureImage;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/** GL texture helpers. */
public final class GlTextures {
    private GlTextures() {
    }

    /** The most vertices one draw call may take: indices are 16 bit. */
    public static int getMaxBatchVertices(GL10 gl) {
        // 65535 keeps every index within an unsigned 16-bit value; gl is not consulted.
        return 65535;
    }

    /** Uploads the bitmap to a new texture, which is left bound; returns its name. */
    public static int createTexture(GL10 gl, Bitmap bitmap) {
        int[] name = new int[1];
        gl.glGenTextures(1, name, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, name[0]);
        // A non-mipmap minifying filter is needed because no mipmaps are uploaded; with the
        // default mipmap filter the texture would be incomplete.
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Converted so that copyPixelsToBuffer writes four bytes a pixel in the RGBA order
        // glTexImage2D is told to expect.
        Bitmap rgba = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer pixels = ByteBuffer.allocateDirect(rgba.getByteCount()).order(ByteOrder.nativeOrder());
        rgba.copyPixelsToBuffer(pixels);
        ((Buffer) pixels).position(0);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, rgba.getWidth(), rgba.getHeight(), 0, GL10.GL_RGBA,
                GL10.GL_UNSIGNED_BYTE, pixels);
        return name[0];
    }

    /** Deletes a texture; 0 names none. */
    public static void deleteTexture(GL10 gl, int name) {
        // GL never generates the name 0.
        if (name != 0)
            gl.glDeleteTextures(1, new int[]{name}, 0);
    }

    /** Draws the image's region of the texture on the quad -0.5..0.5 of the current matrices. */
    public static void drawTexture(GL10 gl, int name, TextureImage image) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
        // New direct buffers are allocated on every call.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, floats(-0.5f, -0.5f, 0, 0.5f, -0.5f, 0, -0.5f, 0.5f, 0, 0.5f, 0.5f, 0));
        // Bottom V goes at y = -0.5 and top V at y = 0.5, matching the vertex order.
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, floats(image.getLeftU(), image.getBottomV(), image.getRightU(),
                image.getBottomV(), image.getLeftU(), image.getTopV(), image.getRightU(), image.getTopV()));
        // Strip order: bottom-left, bottom-right, top-left, top-right, which makes two triangles.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** The pixels of a frame buffer region, top row first. */
    public static Bitmap readPixels(GL10 gl, int x, int y, int width, int height) {
        // Four bytes a pixel, from GL_RGBA with GL_UNSIGNED_BYTE.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        gl.glReadPixels(x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
        // GL gives the bottom row first
        ByteBuffer flipped = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        byte[] row = new byte[width * 4];
        // Copies rows from the last read down to the first.
        for (int r = height - 1; r >= 0; r--) {
            ((Buffer) pixels).position(r * width * 4);
            pixels.get(row);
            flipped.put(row);
        }
        ((Buffer) flipped).position(0);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(flipped);
        return bitmap;
    }

    private static FloatBuffer floats(float... values) {
        // Four bytes a float, in native order as GL reads client arrays.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
