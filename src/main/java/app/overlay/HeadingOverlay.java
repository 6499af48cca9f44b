/*
 * Draws a translucent green wedge that points along the heading at the last reported location, and
 * grows it frame by frame to make it pulse. onLocationChanged sets the world position and the
 * local transform matrix, and setHeading sets the direction. draw runs once per frame: it rebuilds
 * the vertices, draws them inside a pushed matrix and advances the pulse. Nothing is drawn until
 * setEnabled(true).
 */
package app.overlay;

import geometry.Point2D;
import geometry.Point3;

import spatial.SpatialRef;

import config.MapConfig;

import android.location.Location;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a pulsing heading cone at the current location.
 */
public class HeadingOverlay {

    /**
     * Holds 26 vertices of three floats each: the centre, 24 rim points and one closing point.
     */
    private FloatBuffer vertexBuffer;
    /**
     * Sixteen values copied from the map config's matrix at the current position and multiplied
     * onto the current matrix before scaling.
     */
    private float[] transform = new float[16];

    private Point3 position = new Point3(0, 0, 0);
    private float radius;
    private float heading;
    /**
     * The current x/y scale of the fan. It starts at 0, grows by scaleFactor/100 each frame and
     * wraps back to 0 once it passes scaleFactor.
     */
    private float spin;
    private boolean enabled = false;

    public HeadingOverlay() {
        // Uses 4 bytes per float. The buffer is direct and in native byte order because GL reads
        // it outside the Java heap.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * (3 * 26));
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
    }

    public void draw(GL10 gl, float scale) {
        if (enabled) {
            ((Buffer) vertexBuffer).clear();
            vertexBuffer.put(0f);
            vertexBuffer.put(0f);
            vertexBuffer.put(0f);

            // Triangle fan: centre, 24 rim points every 15 degrees (only those within
            // 30.75 degrees of the heading are set), then a closing point.
            int n = 24;
            for (int i = 0; i < n; i++) {
                float degrees = 15f * i;
                // the angle between them, also across 0 (a heading of 350 takes in 0 and 15)
                if (Math.abs(((degrees - heading) % 360 + 540) % 360 - 180) < 30.75) {
                    // 0.017453292 converts degrees to radians.
                    double angle = 0.017453292f * degrees;
                    vertexBuffer.put((float) Math.cos(angle));
                    vertexBuffer.put((float) Math.sin(angle));
                } else {
                    vertexBuffer.put(0f);
                    vertexBuffer.put(0f);
                }
                vertexBuffer.put(0f);
            }
            // This closing vertex is fixed at angle 0, so it only forms a visible triangle when
            // the 345-degree rim point is set.
            vertexBuffer.put(1f);
            vertexBuffer.put(0f);
            vertexBuffer.put(0f);
            ((Buffer) vertexBuffer).position(0);

            float scaleFactor;
            // The fan size is the larger of a radius-based size and a floor that depends on screen
            // scale. With radius 10000 the first term is about 666.7; with scale 100 the floor is
            // 1000, so 1000 is used. Before any location arrives, radius is 0 and only the floor
            // applies.
            scaleFactor = Math.max(radius * 500000f / 7500000f, (500000f / scale) * 0.2f);

            // Unbinds any texture so the fan is drawn in flat colour.
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            gl.glColor4f(0f, 0.5f, 0f, 0.2f);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
            gl.glPushMatrix();
            gl.glTranslatef((float) position.x, (float) position.y, (float) position.z);
            gl.glMultMatrixf(transform, 0);
            gl.glScalef(spin, spin, 1f);
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, n + 2);
            gl.glPopMatrix();
            // For example, with scaleFactor 1000 the step is 10, so spin passes 1000 after 101
            // frames and restarts at 0.
            spin += (scaleFactor / 100);
            if (spin > scaleFactor) {
                spin = 0f;
            }
            // Leaves half-transparent white as the current colour for whatever draws next.
            gl.glColor4f(1f, 1f, 1f, .5f);
        }
    }

    public void onLocationChanged(SpatialRef spatialRef,  MapConfig mapConfig, Location location) {
        Point2D p = spatialRef.toLocal(new Point2D(location.getLongitude(), location.getLatitude()));
        position = mapConfig.toWorld(spatialRef.toPoint(p.x, p.y));

        // The radius is fixed and does not depend on the location's accuracy.
        radius = 10000f;
        double[] m = mapConfig.getMatrix(position);
        for (int i = 0; i < 16; i++) {
            transform[i] = (float) m[i];
        }
    }

    public void setHeading(Float heading) {
        // Shifts the compass heading into the fan's angle space, so 0 becomes 90 and 270 becomes
        // 0. A negative input stays negative, which draw's modulo formula still handles. A null
        // heading throws on unboxing.
        this.heading = (heading + 90) % 360;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
