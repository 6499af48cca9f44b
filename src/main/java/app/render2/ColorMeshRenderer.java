/*
 * Draws the text layer's placed elements as untextured, vertex-colored triangles, in the overlay
 * pass only. Each draw call rebuilds the mesh: buildMesh clears and refills the shared position,
 * color and pick-color buffers from every element that has a style, then the draw method sends
 * them to GL in chunks no larger than the device batch limit. The three-argument draw uses shaded
 * colors; the four-argument draw uses one id color per element, registered with the picker, for
 * hit testing.
 */
package app.render2;

import app.render.ColorPicker;

import core.CameraState;
import core.Color;

import elements.TextElement;

import features.Feature;

import geo.cache.Buffers;
import geo.cache.ColorBuffer;
import geo.cache.GlTextures;
import geo.cache.VertexBuffer;

import geometry.Point3;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import map.layer.TextLayer;

import config.MapConfig;

import styles.Style;

public class ColorMeshRenderer implements PlacedRenderer
{
    private final TextLayer model;


    private VertexBuffer positions = new VertexBuffer();


    private ColorBuffer colors = new ColorBuffer();


    private ColorBuffer pickColors = new ColorBuffer();


    /**
     * Four-byte scratch for an element's pick id color, reused for every element so no array is
     * allocated per element.
     */
    private byte[] tempBytes = new byte[4];


    //`````````````````````````````````````````````````````````````````````````
    //开始 生命周期
    //`````````````````````````````````````````````````````````````````````````


    public ColorMeshRenderer(TextLayer model, MapConfig renderState)
    {
        this.model = model;
    }

    //`````````````````````````````````````````````````````````````````````````
    //结束
    //`````````````````````````````````````````````````````````````````````````


    private void buildMesh(CameraState camera, ColorPicker picker)
    {
        List<TextElement> els = model.getElements();
        // A null element list is treated as empty, so the buffers are only cleared and nothing is
        // drawn.
        if (els == null) els = new ArrayList<TextElement>();
        Point3 origin = camera.eye;
        positions.clear();
        colors.clear();
        pickColors.clear();
        for (TextElement e: els)
        {
            Style style = (Style) e.getPlacement().style;
            // An element without a style adds no positions and no colors.
            if (style == null) continue;
            Point3 anchor =
                    e.getPlacement().position;
            // Each vertex is offset by its anchor minus the camera eye, so the coordinates handed
            // to GL are relative to the eye and stay small as floats.
            float dx = (float) (anchor.x -
                    origin.x);
            float dy = (float) (anchor.y -
                    origin.y);
            float dz = (float) (anchor.z -
                    origin.z);
            float src[] =
                    e.getPlacement().vertices;
            // Only whole triples are read; a trailing partial triple is ignored.
            for (int i = 0; i + 3 <= src.length; i += 3)
                positions.addVertex(src[i + 0] + dx,
                        src[i + 1] + dy,
                        src[i + 2] + dz);
            Color polyColor = style.color;
            float vcolors[] = e.getPlacement().normals;
            // Adds one color per normals triple, each normal component scaling its channel.
            // Example: alpha 1, red 0.5, nx 1 gives r = 1*1*255*0.5 = 127.5, cast to byte 127; a
            // value of 200f casts to byte -56, whose bit pattern GL reads as unsigned 200.
            for (int i = 0; i < vcolors.length; i += 3)
            {
                float vx = vcolors[i + 0];
                float vy = vcolors[i + 1];
                float vz = vcolors[i + 2];
                float k = polyColor.alpha;
                float r = vx * k * 255f;
                float g = vy * k * 255f;
                float b = vz * k * 255f;
                float a = k * 255f;
                r = polyColor.red * r;
                g = polyColor.green * g;
                b = polyColor.blue * b;
                colors.add((byte) r, (byte) g, (byte) b, (byte) a);
            }
            if (picker != null)
            {
                // The element is registered once and its id color is repeated for every one of its
                // vertices, so all its triangles render the same id.
                Buffers.toByteColor(picker.register(e), tempBytes);
                for (int i = 0; i < vcolors.length; i += 3)
                    pickColors.add(tempBytes[0], tempBytes[1],
                            tempBytes[2], tempBytes[3]);
            }
        }
    }


    /**
     * Nothing here animates, so the renderer always reports settled.
     */
    @Override
    public boolean isSettled()
    {
        return true;
    }


    @Override
    public void update(GL10 gl)
    {
    }


    @Override
    public void draw(GL10 gl, CameraState camera, ColorPicker picker,
            RenderPass pass)
    {
        // Texturing is switched off because this mesh carries only positions and colors.
        if (pass != RenderPass.OVERLAY) return;
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        buildMesh(camera, picker);
        int chunkSize = GlTextures.getMaxBatchVertices(gl);
        // Draws at most chunkSize vertices per call; 2500 vertices with a chunk of 1000 give calls
        // of 1000, 1000 and 500. The offsets are i*3 floats into positions and i*4 bytes into the
        // color buffer.
        for (int i = 0; i < positions.size() / 3; i += chunkSize)
        {
            int size = Math.min(chunkSize,
                    positions.size() / 3 - i);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0,
                    positions.getBuffer(i * 3, size * 3));
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            // The pick pass reads the pick id colors, not the shaded colors.
            gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0,
                    pickColors.getBuffer(i * 4, size * 4));
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, size);
        }
        // Only the color array is switched off afterwards; the vertex array stays enabled.
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }


    /**
     * Returns the given sphere point unchanged.
     */
    @Override
    public Point3 getAnchor(Feature e, CameraState camera, Point3 sphere)
    {
        return sphere;
    }


    @Override
    public void clear(GL10 gl)
    {
    }


    @SuppressWarnings("deprecation")
    @Override
    public void draw(GL10 gl, CameraState camera, RenderPass pass)
    {
        if (pass != RenderPass.OVERLAY) return;
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        buildMesh(camera, null);
        int chunkSize = GlTextures.getMaxBatchVertices(gl);
        for (int i = 0; i < positions.size() / 3; i += chunkSize)
        {
            int size = Math.min(chunkSize,
                    positions.size() / 3 - i);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0,
                    positions.getBuffer(i * 3, size * 3));
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0,
                    colors.getBuffer(i * 4, size * 4));
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, size);
        }
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }
}
