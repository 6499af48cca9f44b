/*
 * Draws a touchable layer's placed sprites as textured quads. Without a picker it uses their
 * images and style colors; with a color picker it uses their pick images and per-sprite id colors.
 * Each draw collects the placed sprites into sortedSprites and sorts them, then walks them,
 * gathering consecutive sprites that share a bitmap into pendingSprites. drawBatch builds the
 * position, texture and color arrays for a batch through the stroke renderer and issues one
 * triangle draw. layer.getVisible() picks the pass: only the overlay pass when it is true, only
 * other passes when it is false. getAnchor maps a sprite corner back to world space using the same
 * stroke renderer.
 */
package app.render2;

import android.graphics.Bitmap;

import app.animation.StrokeRenderer;
import app.render.ColorPicker;

import core.CameraState;
import core.Color;

import elements.MapItem;

import features.Feature;

import geometry.Point3;

import geo.cache.Buffers;
import geo.cache.Matrix2;
import geo.cache.VertexBuffer;

import labels.LabelData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import map.layer.TouchableLayer;

import app.resource.ResourceLoader;

import config.MapConfig;

import styles.SpriteStyle;

public class TextureBatchRenderer extends BaseRenderer
{
    private final TouchableLayer layer;


    private final StrokeRenderer spriteBuilder;


    /**
     * Reused comparator; its camera field is set just before each sort.
     */
    private final DepthComparator depthComparator = new DepthComparator();


    /**
     * Scratch RGBA floats for a sprite's pick id color.
     */
    private final float[] tempColor = new float[4];


    private final VertexBuffer positions = new VertexBuffer();


    private final VertexBuffer texCoords = new VertexBuffer();


    private final VertexBuffer colors = new VertexBuffer();


    /**
     * Reallocated only when the placed count changes, so toArray fills an array of exactly that
     * length.
     */
    private MapItem[] sortedSprites = new MapItem[0];


    private ArrayList<MapItem> visibleSprites = new ArrayList<MapItem>();


    /**
     * Sprites of the batch being gathered; cleared after each drawBatch.
     */
    private ArrayList<MapItem> pendingSprites = new ArrayList<MapItem>();


    private final ResourceLoader textureCache;


    //`````````````````````````````````````````````````````````````````````````
    //开始 生命周期
    //`````````````````````````````````````````````````````````````````````````


    public TextureBatchRenderer(TouchableLayer layer,
            MapConfig renderState,
            ResourceLoader textureCache)
    {
        super(renderState);
        this.layer = layer;
        this.spriteBuilder = new StrokeRenderer(renderState);
        this.textureCache = textureCache;
    }

    //`````````````````````````````````````````````````````````````````````````
    //结束
    //`````````````````````````````````````````````````````````````````````````


    private void drawBatch(GL10 gl, List<MapItem> batch, Bitmap tex,
            CameraState camera, ColorPicker picker)
    {
        // Build vertex, texture coordinate and color arrays for all sprites
        // in the batch
        positions.clear();
        texCoords.clear();
        colors.clear();
        // Reserves room for six vertices per sprite (two triangles per quad) in each of the three
        // arrays.
        positions.ensureCapacity(batch.size() * 6 * 3);
        texCoords.ensureCapacity(batch.size() * 6 * 2);
        colors.ensureCapacity(batch.size() * 6 * 4);
        for (MapItem sprite: batch)
        {
            SpriteStyle text =
                    (SpriteStyle) sprite.getPlacement().style;
            if (text == null) continue;
            LabelData.Placement geo = sprite.getPlacement();
            // Float count before this sprite is appended; colors are then added for exactly the
            // floats the stroke renderer appended, one RGBA per three position floats.
            int cursor = positions.size();
            // A false return skips the color step for this sprite.
            if (!spriteBuilder.draw(sprite, text, geo.position, geo.transform,
                    geo.angle, positions,
                    picker != null ? text.pickImage : text.image, texCoords))
                continue;
            if (picker != null)
            {
                Buffers.toFloatColor(picker.register(sprite), tempColor);
                for (; cursor < positions.size(); cursor += 3)
                    colors.addColor(tempColor[0], tempColor[1], tempColor[2],
                            tempColor[3]);
            }
            else
            {
                Color c = text.color;
                for (; cursor < positions.size(); cursor += 3)
                    colors.addColor(c.red * c.alpha, c.green * c.alpha, c.blue *
                            c.alpha, c.alpha);
            }
        }
        gl.glEnable(GL10.GL_TEXTURE_2D);
        if (picker == null)
        {
            int texture = textureCache.loadTexture(gl, tex);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        }
        else
        {
            int texture = textureCache.loadTexture(gl, tex);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
            // In the pick pass the texture is sampled with nearest filtering, so texels are read
            // without interpolation between neighbors.
            gl.glTexParameterx(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        }
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0,
                positions.getBuffer(0, positions.size()));
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,
                texCoords.getBuffer(0, texCoords.size()));
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors.getBuffer(0,
                colors.size()));
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        // Vertex count is the number of position floats divided by three.
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, positions.size() / 3);
    }


    private void collectSprites(List<? extends MapItem> src,
            CameraState camera)
    {
        visibleSprites.clear();
        for (MapItem e: src)
        {
            // Unplaced sprites are dropped before sorting and drawing.
            if (!e.getPlacement().placed) continue;
            visibleSprites.add(e);
        }
        if (sortedSprites.length != visibleSprites.size())
            sortedSprites = new MapItem[visibleSprites.size()];
        visibleSprites.toArray(sortedSprites);
        // Sorting happens only when layer.getVisible() is true; otherwise the layer's element
        // order is kept.
        if (layer.getVisible())
        {
            depthComparator.camera = camera;
            Arrays.sort(sortedSprites, depthComparator);
        }
    }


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
        // When getVisible() is true only the overlay pass draws; when it is false every pass
        // except overlay draws.
        if ((pass == RenderPass.OVERLAY) != layer.getVisible()) return;
        List<MapItem> els =
                layer.getElements();
        if (els == null || els.isEmpty()) return;
        collectSprites(els, camera);
        spriteBuilder.setState(camera);
        // Modelview is set to identity for this draw and restored afterwards, so the positions the
        // stroke renderer builds after setState(camera) reach GL without another modelview
        // transform.
        gl.glPushMatrix();
        gl.glLoadIdentity();
        Bitmap currentTex = null;
        MapItem[] arr = sortedSprites;
        for (MapItem el: arr)
        {
            SpriteStyle text =
                    (SpriteStyle) el.getPlacement().style;
            if (text == null) continue;
            // In the pick pass, sprites without a pick image are skipped and batches are grouped
            // by the pick image's bitmap.
            if (text.pickImage == null) continue;
            // A change is flagged only once a bitmap is current, so the first sprite just opens a
            // batch.
            boolean textureChanged =
                    text.pickImage.bitmap != currentTex && currentTex != null;
            // Flushes once more than 2048 sprites are pending, so a batch holds at most 2049
            // sprites.
            if (pendingSprites.size() > 2048)
                textureChanged = true;
            if (textureChanged)
            {
                drawBatch(gl, pendingSprites, currentTex, camera, picker);
                pendingSprites.clear();
            }
            pendingSprites.add(el);
            currentTex = text.pickImage.bitmap;
        }
        // Flushes the final batch; currentTex stays null when no sprite was queued, so nothing
        // extra is drawn.
        if (currentTex != null)
        {
            drawBatch(gl, pendingSprites, currentTex, camera, picker);
            pendingSprites.clear();
        }
        gl.glPopMatrix();
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }


    @SuppressWarnings("deprecation")
    @Override
    public void draw(GL10 gl, CameraState camera, RenderPass pass)
    {
        if ((pass == RenderPass.OVERLAY) != layer.getVisible()) return;
        List<MapItem> els =
                layer.getElements();
        if (els == null || els.isEmpty()) return;
        collectSprites(els, camera);
        spriteBuilder.setState(camera);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        Bitmap currentTex = null;
        MapItem[] arr = sortedSprites;
        for (MapItem el: arr)
        {
            SpriteStyle text =
                    (SpriteStyle) el.getPlacement().style;
            if (text == null) continue;
            // Groups by the display image's bitmap and always calls drawBatch without a picker, so
            // style colors are used.
            boolean textureChanged =
                    text.image.bitmap != currentTex && currentTex != null;
            if (pendingSprites.size() > 2048)
                textureChanged = true;
            if (textureChanged)
            {
                drawBatch(gl, pendingSprites, currentTex, camera, null);
                pendingSprites.clear();
            }
            pendingSprites.add(el);
            currentTex = text.image.bitmap;
        }
        if (currentTex != null)
        {
            drawBatch(gl, pendingSprites, currentTex, camera, null);
            pendingSprites.clear();
        }
        gl.glPopMatrix();
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }


    @Override
    public void clear(GL10 gl)
    {
    }


    @Override
    public Point3 getAnchor(Feature e, CameraState camera, Point3 sphere)
    {
        if (e instanceof MapItem)
        {
            MapItem sprite = (MapItem) e;
            SpriteStyle style = (SpriteStyle) sprite.getPlacement().style;
            // m receives the sprite's symbol matrix, built with angle 0 and the image size; if it
            // cannot be built, the method returns null.
            double[] m = new double[16];
            spriteBuilder.setState(camera);
            if (!spriteBuilder.computeSymbolMatrix(sprite, style, sprite.getPlacement().position,
                    sprite.getPlacement().transform, 0f, style.image.width,
                    style.image.height, m))
                return null;
            double[] modelViewMatrix = new double[16];
            // Inverting the view matrix lets an eye-space point be taken back to world space.
            Matrix2.invert(modelViewMatrix, 0, camera.viewMatrix, 0);
            // pt[0..3] holds the input corner and later the result, and pt[4..7] the intermediate;
            // the corner is (-width/2, -height/2, 0) with w = 1.
            double pt[] = new double[8];
            pt[0] = -style.width * 0.5;
            pt[1] = -style.height * 0.5;
            pt[2] = 0;
            pt[3] = 1;
            pt[4] = 0;
            pt[5] = 0;
            pt[6] = 0;
            pt[7] = 0;
            // First symbol space to eye space into pt[4..7], then eye space to world space into
            // pt[0..3]; w is not divided out.
            Matrix2.multiplyMV(pt, 4, m, 0, pt, 0);
            Matrix2.multiplyMV(pt, 0, modelViewMatrix, 0, pt, 4);
            return new Point3(pt[0], pt[1], pt[2]);
        }
        else
        {
            return sphere;
        }
    }


    /**
     * Orders sprites by z order first, then by eye-space depth.
     */
    private class DepthComparator implements Comparator<MapItem>
    {
        CameraState camera;


        @Override
        public int compare(MapItem a, MapItem b)
        {
            // A lower z order sorts first, whatever the depth.
            if (a.getZOrder() != b.getZOrder())
                return a.getZOrder() < b.getZOrder() ? -1 : 1;
            Point3 aw =
                    a.getPlacement().position;
            Point3 bw =
                    b.getPlacement().position;
            // Eye-space z is the position dotted with the third row of the column-major view
            // matrix (elements 2, 6, 10 and 14), compared ascending as floats. With an identity
            // view, a z of -5 sorts before -2.
            double[] m = camera.viewMatrix;
            return Float.compare((float) (aw.x *
                    m[2] + aw.y *
                    m[6] + aw.z *
                    m[10] + m[14]),
                    (float) (bw.x *
                            m[2] + bw.y *
                            m[6] + bw.z *
                            m[10] + m[14]));
        }
    }
}
