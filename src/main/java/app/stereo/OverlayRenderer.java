package app.stereo;

import android.graphics.Bitmap;

import app.projection.Projection;
import core.CameraState;
import core.RenderContext;
import geo.cache.GlTextures;
import geo.cache.MeshBuilder;
import geometry.Point3;
import spatial.SpatialRef;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws what lies under and over the map layers: the background mesh of the projection (the
 * plane or the globe) textured with the map bitmap, and the watermark in the bottom left corner.
 * GL thread only.
 */
public class OverlayRenderer {
    private final MapRenderer3D renderer;
    private final Projection projection;
    private Bitmap watermark;
    private Bitmap mapBitmap;
    private Bitmap uploadedWatermark;
    private Bitmap uploadedMap;
    private int watermarkTexture;
    private int mapTexture;
    private MeshBuilder background;

    public OverlayRenderer(MapRenderer3D renderer, SpatialRef spatialRef, Projection projection, RenderContext settings) {
        this.renderer = renderer;
        this.projection = projection;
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
        if (mapTexture != 0) {
            if (background == null)
                background = projection.buildMesh();
            // relative to the eye, as the view matrix has no translation
            double[] positions = background.getPositions();
            float[] vertices = new float[positions.length];
            Point3 eye = camera.eye;
            for (int i = 0; i < positions.length; i += 3) {
                vertices[i] = (float) (positions[i] - eye.x);
                vertices[i + 1] = (float) (positions[i + 1] - eye.y);
                vertices[i + 2] = (float) (positions[i + 2] - eye.z);
            }
            gl.glDisable(GL10.GL_CULL_FACE);
            drawTextured(gl, mapTexture, vertices, background.getTexCoords(), background.getIndices());
            gl.glEnable(GL10.GL_CULL_FACE);
        }
        if (watermarkTexture != 0) {
            float w = watermark.getWidth(), h = watermark.getHeight();
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glPushMatrix();
            gl.glLoadMatrixf(renderer.overlayMatrix, 0);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glTranslatef(0, 0, -2);
            drawTextured(gl, watermarkTexture, new float[]{8, 8, 0, 8 + w, 8, 0, 8 + w, 8 + h, 0, 8, 8 + h, 0},
                    new float[]{0, 1, 1, 1, 1, 0, 0, 0}, new short[]{0, 1, 2, 0, 2, 3});
            gl.glPopMatrix();
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glPopMatrix();
            gl.glMatrixMode(GL10.GL_MODELVIEW);
        }
    }

    private static void drawTextured(GL10 gl, int texture, float[] vertices, float[] texCoords, short[] indices) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, floats(vertices));
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, floats(texCoords));
        ShortBuffer buffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(indices);
        ((Buffer) buffer).position(0);
        gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, buffer);
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
