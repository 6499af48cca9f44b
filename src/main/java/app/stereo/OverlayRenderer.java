package app.stereo;

import android.graphics.Bitmap;

import app.projection.Projection;
import core.CameraState;
import core.RenderContext;
import geo.cache.GlTextures;
import geo.cache.Matrix2;
import geo.cache.MeshBuilder;
import geometry.Point3;
import geometry.Vector3;
import spatial.SpatialRef;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws what lies under and over the map layers: the sky of the settings, the background mesh of
 * the projection (the plane or the globe) textured with the map bitmap, and the watermark in the
 * bottom left corner. GL thread only.
 */
public class OverlayRenderer {
    private final MapRenderer3D renderer;
    private final Projection projection;
    private final RenderContext settings;
    private Bitmap watermark;
    private Bitmap mapBitmap;
    /**
     * The bitmaps the current textures were made from, compared by reference in draw.
     */
    private Bitmap uploadedWatermark;
    private Bitmap uploadedMap;
    private Bitmap uploadedSky;
    private int watermarkTexture;
    private int mapTexture;
    private int skyTexture;
    private MeshBuilder background;

    public OverlayRenderer(MapRenderer3D renderer, SpatialRef spatialRef, Projection projection, RenderContext settings) {
        this.renderer = renderer;
        this.projection = projection;
        this.settings = settings;
    }

    public void setWatermark(Bitmap bitmap) {
        watermark = bitmap;
    }

    public void setMapBitmap(Bitmap bitmap) {
        mapBitmap = bitmap;
    }

    /** Nothing sets these two images yet, so they are not drawn. */
    public void setBitmapC(Bitmap bitmap) {
    }

    public void setBitmapD(Bitmap bitmap) {
    }

    public void draw(GL10 gl, CameraState camera, int width, int height) {
        // Textures are made here on the GL thread. The setters only store the bitmap, so a new one
        // shows on the next frame.
        if (uploadedMap != mapBitmap) {
            GlTextures.deleteTexture(gl, mapTexture);
            mapTexture = mapBitmap == null ? 0 : GlTextures.createTexture(gl, mapBitmap);
            uploadedMap = mapBitmap;
        }
        if (uploadedWatermark != watermark) {
            GlTextures.deleteTexture(gl, watermarkTexture);
            watermarkTexture = watermark == null ? 0 : GlTextures.createTexture(gl, watermark);
            uploadedWatermark = watermark;
        }
        // Sky draw mode 2: the sky picture stands on the horizon, across the screen up to its top;
        // the sky offset lowers its bottom edge that many degrees below the horizon, towards the
        // ground, which the far plane cuts off short of the horizon.
        Bitmap sky = settings.getSkyDrawMode() == 2 ? settings.getSkyBitmap() : null;
        if (uploadedSky != sky) {
            GlTextures.deleteTexture(gl, skyTexture);
            skyTexture = sky == null ? 0 : GlTextures.createTexture(gl, sky);
            uploadedSky = sky;
        }
        // With no sky texture the bottom edge is the screen top, and nothing is drawn.
        float skyBottom = skyTexture == 0 ? height : skyBottom(camera, height);
        // The sky fills from its bottom edge up to the screen top. It is skipped once the edge is
        // at or above the top.
        if (skyBottom < height)
            drawOnScreen(gl, skyTexture, 0, skyBottom, width, height);
        if (mapTexture != 0) {
            // Built on first use and kept for every later frame.
            if (background == null)
                background = projection.buildMesh();
            // relative to the eye, as the view matrix has no translation
            double[] positions = background.getPositions();
            // Positions stay in double until the eye is subtracted, so large world coordinates
            // lose no precision when narrowed to float. A new array is made each frame.
            float[] vertices = new float[positions.length];
            Point3 eye = camera.eye;
            for (int i = 0; i < positions.length; i += 3) {
                vertices[i] = (float) (positions[i] - eye.x);
                vertices[i + 1] = (float) (positions[i + 1] - eye.y);
                vertices[i + 2] = (float) (positions[i + 2] - eye.z);
            }
            // Culling is off while the mesh is drawn, so either face shows. It is turned back on
            // afterwards.
            gl.glDisable(GL10.GL_CULL_FACE);
            drawTextured(gl, mapTexture, vertices, background.getTexCoords(), background.getIndices());
            gl.glEnable(GL10.GL_CULL_FACE);
        }
        // The watermark sits 8 pixels in from the bottom left, at its bitmap's pixel size.
        if (watermarkTexture != 0)
            drawOnScreen(gl, watermarkTexture, 8, 8, 8 + watermark.getWidth(), 8 + watermark.getHeight());
    }

    /**
     * The window y, from the bottom, of the sky's bottom edge: where the direction along the
     * ground ahead of the eye, turned the sky offset down, meets the screen; the top of the screen
     * where that direction is not ahead of the eye.
     */
    private float skyBottom(CameraState camera, int height) {
        Vector3 up = projection.getProjection().normalAt(camera.eye);
        Vector3 ahead = new Vector3(camera.eye, camera.target);
        // Taking out the component along the surface normal leaves the level direction ahead of
        // the eye.
        double along = Vector3.dot(ahead, up);
        ahead = new Vector3(ahead.x - along * up.x, ahead.y - along * up.y, ahead.z - along * up.z).normalized();
        // Offset 0 aims at the horizon; offset 5 aims 5 degrees below it.
        double down = Math.toRadians(settings.getSkyOffset());
        double[] clip = new double[4];
        // w is 0, so this is a direction and the view's translation does not move it.
        Matrix2.multiplyMV(clip, 0, camera.viewProjectionMatrix, 0, new double[]{
                ahead.x * Math.cos(down) - up.x * Math.sin(down),
                ahead.y * Math.cos(down) - up.y * Math.sin(down),
                ahead.z * Math.cos(down) - up.z * Math.sin(down), 0}, 0);
        // A positive w means the direction lies ahead of the eye. NDC y in -1..1 maps to
        // 0..height; for example, y 0 on a 1000 px screen gives 500.
        return clip[3] > 0 ? (float) ((clip[1] / clip[3] + 1) / 2 * height) : height;
    }

    /** Draws the texture on a window rectangle, in pixels from the bottom left corner. */
    private void drawOnScreen(GL10 gl, int texture, float left, float bottom, float right, float top) {
        // Both matrices are pushed and popped, so the 3D matrices come back unchanged and the mode
        // ends as MODELVIEW.
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadMatrixf(renderer.overlayMatrix, 0);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glTranslatef(0, 0, -2);
        // Texture v is 1 at the bottom edge, so the bitmap's top row is drawn at the top.
        drawTextured(gl, texture, new float[]{left, bottom, 0, right, bottom, 0, right, top, 0, left, top, 0},
                new float[]{0, 1, 1, 1, 1, 0, 0, 0}, new short[]{0, 1, 2, 0, 2, 3});
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    /**
     * The vertex and texture coordinate client states are not enabled here; they must already be
     * on. GL_TEXTURE_2D is left enabled.
     */
    private static void drawTextured(GL10 gl, int texture, float[] vertices, float[] texCoords, short[] indices) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, floats(vertices));
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, floats(texCoords));
        // Direct, native-order buffers, as GL reads them outside the Java heap. New buffers are
        // allocated on every call.
        ShortBuffer buffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        // The Buffer cast calls position(int) on Buffer itself, which also links on runtimes
        // lacking the covariant override.
        buffer.put(indices);
        ((Buffer) buffer).position(0);
        // Indices are unsigned shorts, so a mesh can address at most 65536 vertices.
        gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, buffer);
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
