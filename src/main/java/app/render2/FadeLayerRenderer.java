/*
 * Draws a fade layer's textured, lit meshes in the base pass and cross-fades between mesh sets
 * when the layer's version changes. update compares versions, moves the current meshes to
 * previousLayers, records tiles found in both sets and advances fade. draw then paints the
 * outgoing meshes at full opacity, followed by the incoming ones with their opacity scaled by
 * fade. fade is forced to 1 when fading or animation is off, when the color is translucent, or
 * when the layer is not the map's active one; from then on only the new set is drawn. Vertex and
 * color scratch arrays are reused across meshes and only ever grow.
 */
package app.render2;

import app.render.MeshData;
import app.render.TileKey;

import core.CameraState;
import core.Color;
import core.MapView;
import core.RenderContext;

import geometry.Point3;
import geometry.Vector3D;

import geo.cache.VertexBuffer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import h3.FadeLayer;

import resource.TextureCache;

import config.MapConfig;

public class FadeLayerRenderer implements RenderLayer
{
    private final FadeLayer context;


    private final MapConfig renderState;


    private final TextureCache textureCache;


    private List<MeshData> currentLayers;


    private List<MeshData> previousLayers;


    /**
     * Opacity factor for new meshes: it starts at 0 on a version change and rises to 1. Once it
     * reaches 1, the previous meshes are no longer drawn.
     */
    private float fade;


    private Vector3D lightDir = new Vector3D();


    private final RenderContext config;


    /**
     * Version seen by the last update; a different value triggers the swap of mesh sets.
     */
    private long lastVersion;


    /**
     * Tile keys present in both the old and the new mesh set; these are drawn once, at full
     * opacity.
     */
    private Set<TileKey> sharedTiles = new HashSet<TileKey>();


    private float[] tempVertices = new float[0];


    private VertexBuffer vertexBuffer = new VertexBuffer();


    private float[] tempColors = new float[0];


    private VertexBuffer colorBuffer = new VertexBuffer();


    //`````````````````````````````````````````````````````````````````````````
    //开始 生命周期
    //`````````````````````````````````````````````````````````````````````````


    public FadeLayerRenderer(FadeLayer context,
            MapConfig renderState,
            TextureCache textureCache,
            RenderContext config)
    {
        this.context = context;
        this.renderState = renderState;
        this.textureCache = textureCache;
        this.config = config;
    }

    //`````````````````````````````````````````````````````````````````````````
    //结束
    //`````````````````````````````````````````````````````````````````````````


    private void drawFadingLayer(GL10 gl,
            MeshData layer,
            CameraState camera,
            Color polyColor,
            float fade)
    {
        // A texture id of 0 means no texture is available, so this mesh is skipped for the frame.
        int textureId = textureCache.getTexture(layer.tileKey.tileId);
        if (textureId == 0) return;
        if (!layer.tileKey.node.visibility.isVisible(camera.frustum,
                camera.eye)) return;
        Point3 origin = camera.eye;
        double[] vertices = layer.vertices;
        // Scratch is reallocated only when too small; setData receives vertices.length, so any
        // leftover tail of a larger array is not used.
        if (tempVertices.length < vertices.length)
            tempVertices = new float[vertices.length];
        float dstV[] = tempVertices;
        final double ox = origin.x;
        final double oy = origin.y;
        final double oz = origin.z;
        // Converts each double vertex to a float relative to the eye, keeping values small before
        // the precision loss of float.
        for (int i = 0; i < vertices.length; i += 3)
        {
            dstV[i + 0] = (float) (vertices[i + 0] - ox);
            dstV[i + 1] = (float) (vertices[i + 1] - oy);
            dstV[i + 2] = (float) (vertices[i + 2] - oz);
        }
        vertexBuffer.setData(dstV, vertices.length);
        // The color is premultiplied by alpha times fade. Example: alpha 1, fade 0.5 and red 0.8
        // give kdOpacity 0.5 and kdOpacityR 0.4.
        float kdOpacity = polyColor.alpha * fade;
        float kdOpacityR = polyColor.red * kdOpacity;
        float kdOpacityG = polyColor.green * kdOpacity;
        float kdOpacityB = polyColor.blue * kdOpacity;
        float[] normals = layer.normals;
        // Each vertex's three normal floats become four color floats, so 300 normal floats need
        // 400 color floats.
        if (tempColors.length < normals.length * 4 /
                3)
            tempColors = new float[normals.length * 4 / 3];
        float[] dst = tempColors;
        final float lx = (float) lightDir.x;
        final float ly = (float) lightDir.y;
        final float lz = (float) lightDir.z;
        for (int srci = 0, dsti = 0; srci <
                normals.length; srci += 3, dsti += 4)
        {
            float nx = normals[srci + 0];
            float ny = normals[srci + 1];
            float nz = normals[srci + 2];
            // A lighting term with an ambient floor of 0.45: a dot product of 1 gives 1.0, 0 gives
            // 0.45, and 0.5 gives 0.725. With the example above, red becomes 0.725*0.4 = 0.29.
            float vertexLight = 0.45f + 0.55f * (lx * nx +
                    ly * ny + lz * nz);
            dst[dsti + 0] = vertexLight * kdOpacityR;
            dst[dsti + 1] = vertexLight * kdOpacityG;
            dst[dsti + 2] = vertexLight * kdOpacityB;
            dst[dsti + 3] = kdOpacity;
        }
        colorBuffer.setData(dst, normals.length * 4 /
                3);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0,
                vertexBuffer.getBuffer(0, vertexBuffer.size()));
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,
                layer.texCoordBuffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0,
                colorBuffer.getBuffer(0, colorBuffer.size()));
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        // Uses the capacity of the index buffer as the number of indices to draw.
        gl.glDrawElements(GL10.GL_TRIANGLES, layer.indexBuffer.capacity(),
                GL10.GL_UNSIGNED_SHORT, layer.indexBuffer);
    }


    @Override
    public boolean isSettled()
    {
        // Reports settled only once the fade has finished.
        return fade >= 1f;
    }


    @Override
    public void draw(GL10 gl, CameraState camera, RenderPass pass)
    {
        // Light direction is taken from the camera target once per draw and shared by every mesh.
        if (pass != RenderPass.BASE) return;
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        Color polyColor = context.getColor();
        renderState.computeLightDirection(camera.target.x,
                camera.target.y, camera.target.z,
                lightDir);
        // Outgoing meshes are drawn first and at full opacity, so the fading-in meshes blend over
        // them; shared tiles are left to the current set.
        if (fade < 1f && previousLayers != null)
        {
            for (MeshData layer: previousLayers)
            {
                if (!sharedTiles.contains(layer.tileKey))
                    drawFadingLayer(gl, layer, camera,
                            polyColor, 1f);
            }
        }
        if (currentLayers != null)
        {
            // Shared tiles are drawn at 1 so they stay steady while the rest of the set fades in.
            for (MeshData layer: currentLayers)
                drawFadingLayer(gl, layer, camera, polyColor,
                        !sharedTiles.contains(layer.tileKey) ? fade :
                        1.0f);
        }
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }


    @Override
    public void clear(GL10 gl)
    {
    }


    @Override
    public void update(GL10 gl)
    {
        long version = context.getVersion();
        if (version !=
                lastVersion)
        {
            List<MeshData> newLayers = context.getMeshes();
            previousLayers = currentLayers;
            // With no earlier set there is nothing to fade from, so fade starts at 1; otherwise it
            // starts at 0.
            fade = currentLayers != null ? 0f : 1f;
            currentLayers = newLayers;
            sharedTiles.clear();
            // Tiles present in both sets go into sharedTiles so they neither fade nor draw twice.
            if (currentLayers != null && previousLayers != null)
            {
                HashMap<TileKey, MeshData> prevMap = new HashMap<TileKey, MeshData>();
                for (MeshData l: previousLayers)
                    prevMap.put(l.tileKey, l);
                for (MeshData l: currentLayers)
                {
                    if (prevMap.containsKey(l.tileKey))
                        sharedTiles.add(l.tileKey);
                }
            }
            lastVersion =
                    version;
        }
        // Adds 0.1 per update, so a fade lasts about ten updates; the clamp on the next line stops
        // overshoot.
        if (fade < 1f) fade += 0.1f;
        if (fade > 1f) fade = 1f;
        // These checks run after the step and end any fade immediately.
        if (!config.isAnimationEnabled() || !context.isFadeEnabled())
            fade = 1f;
        if (context.getColor().alpha < 1f) fade = 1f;
        MapView scene = context.getMap();
        // A layer that is not the map's active layer skips the fade.
        if (scene != null && scene.layers.getActiveLayer() != context)
            fade = 1f;
    }
}
