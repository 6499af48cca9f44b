package app.render2;

import core.CameraState;
import core.TextureImage;

import geometry.Point3;

import app.animation.StrokeRenderer;
import app.render.ColorPicker;

import features.Feature;

import labels.Label;
import labels.LabelData;

import geo.cache.GlTextures;
import geo.cache.Matrix2;
import geo.cache.VertexBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import map.layer.FlagLayer;

import config.MapConfig;

import styles.Style;
import styles.SymbolStyle;

/**
 * Billboard renderer. Renders the labels of a flag layer as textured sprites
 * that fade in and out.
 */
public class BillboardRenderer extends BaseRenderer {
    /** Empty list of labels constant */
    private static final List<Label> EMPTY = new ArrayList<Label>();

    /** Scratch vertex buffer for rendering */
    private final VertexBuffer vertices = new VertexBuffer();

    /** Scratch texture coordinate buffer for rendering */
    private final VertexBuffer texCoords = new VertexBuffer();

    /** Sprites on screen */
    private Map<Label, Sprite> sprites = new HashMap<Label, Sprite>();

    /** Flag layer providing the labels */
    private final FlagLayer layer;

    /** Billboard placer */
    private final StrokeRenderer placer;

    /** True if renderer is ready to render, false if waiting for more data */
    private boolean ready = false;

    /**
     * Construct a new renderer for the given flag layer.
     *
     * @param layer
     *            Flag layer providing the labels
     * @param config
     *            Map configuration
     */
    public BillboardRenderer(final FlagLayer layer, final MapConfig config) {
        super(config);

        this.layer = layer;
        this.placer = new StrokeRenderer(config);
    }

    /**
     * Returns true if every label has been uploaded and has finished fading,
     * false if waiting for more updates.
     *
     * @return True if ready to render, false if waiting for data
     */
    @Override
    public boolean isSettled() {
        return this.ready;
    }

    /**
     * Render the pickable labels with the color picker
     */
    @Override
    public void draw(final GL10 gl, final CameraState cameraState,
            final ColorPicker cp, final RenderLayer.RenderPass pass) {
        // Only draw for the correct pass
        if ((pass == RenderLayer.RenderPass.OVERLAY) != this.layer.getVisible()) {
            // The early return runs before any GL state is touched, so a skipped pass leaves
            // texturing and the matrix stack as they were.
            return;
        }

        // Disable texturing, shapes are drawn in plain colors
        gl.glDisable(GL10.GL_TEXTURE_2D);
        // Texture state is switched off so the picker color alone decides each pixel; draw() for
        // the sprite pass turns it back on itself.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // Placed vertices are drawn with an identity model-view matrix
        gl.glPushMatrix();
        gl.glLoadIdentity();

        // Place all labels every frame
        for (final Map.Entry<Label, Sprite> entry : this.sprites.entrySet()) {
            final Label label = entry.getKey();
            final Sprite sprite = entry.getValue();

            // Only sprites that are on screen can be picked, and picking uses the icon style
            // stored when the texture was uploaded, not the label's current style.
            final SymbolStyle style = sprite.icon.style;

            if (style == null) {
                continue;
            } else if (!style.pickable) {
                continue;
            }

            // Build the shape and texture regions through the label
            // placer. Don't render if this fails - the label is discarded
            final LabelData.Placement labelGeom = label.getPlacement();
            // The scratch buffers are shared across labels, so they must be reset before each
            // placement or vertices from the previous label would be drawn again.
            this.vertices.clear();
            this.texCoords.clear();

            if (!this.placer.draw(label, style, labelGeom.position, labelGeom.transform,
                    labelGeom.angle, this.vertices, sprite.image, this.texCoords)) {
                continue;
            }

            // Draw sprite
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0,
                    this.vertices.getBuffer(0, this.vertices.size()));
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            // Each label gets its own pick color, set before the draw so the whole quad carries
            // that color.
            cp.registerColored(gl, label);
            // The buffer holds three floats per vertex, so a quad of two triangles, 18 floats,
            // gives a count of 6 vertices.
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, this.vertices.size() / 3);
        }

        // The pop matches the push above, so every return after the push would unbalance the
        // stack; the loop only uses continue.
        gl.glPopMatrix();

    }

    /**
     * Gets the Cartesian anchor point for the given feature.<br>
     * <br>
     * This function is currently only implemented for {@link Label} features;
     * for any other feature the given position is returned unchanged.
     *
     * @param feature
     *            The feature
     * @param cameraState
     *            The camera state
     * @param position
     *            The value returned for features that are not labels
     * @return A point containing the anchor or null if the label could not be
     *         placed
     */
    @Override
    public Point3 getAnchor(final Feature feature,
            final CameraState cameraState, final Point3 position) {
        if (!(feature instanceof Label)) {
            // Other feature types get back the caller's position unchanged, which can be null.
            return position;
        }
        final Label label = (Label) feature;
        final LabelData.Placement data = label.getPlacement();
        // The style is cast to SymbolStyle, so a label whose geometry style has another type
        // throws ClassCastException.
        final Style labelStyle = (SymbolStyle) data.style;
        final Label.LabelIcon labelIcon = data.icon;

        final double[] modelViewProjectionMatrix = new double[16];

        // Build the label transform
        this.placer.setState(cameraState);
        // The transform is built with the angle fixed at 0 rather than the label's own. A false result
        // means the label could not be placed, and null is returned.
        if (!this.placer.computeSymbolMatrix(label, labelStyle, data.position, data.transform,
                0.0f, labelIcon.offsetX, labelIcon.offsetY,
                modelViewProjectionMatrix)) {
            return null;
        }

        // Transform the corner offset with the label transform, then with
        // the matrix derived from the camera
        final double[] viewModelMatrix = new double[16];
        // The inverse of the view matrix takes points from view space back into world coordinates.
        Matrix2.invert(viewModelMatrix, 0, cameraState.viewMatrix, 0);

        // The point is the quad's lower-left corner, half the width and height off the centre. A
        // 40x20 style gives (-20, -10, 0, 1). Slots 4 to 7 are scratch space for the middle
        // result.
        final double[] p = new double[] { -labelStyle.width * 0.5,
                -labelStyle.height * 0.5, 0, 1, 0, 0, 0, 0 };
        // The output goes to offset 4 so the input at offset 0 is not overwritten while it is
        // still being read.
        Matrix2.multiplyMV(p, 4, modelViewProjectionMatrix, 0, p, 0);
        // The second multiply reads the middle result and writes over the original corner, so
        // p[0..2] hold the final point. w is not divided out.
        Matrix2.multiplyMV(p, 0, viewModelMatrix, 0, p, 4);

        return new Point3(p[0], p[1], p[2]);
    }

    /**
     * Renders all visible label sprites.
     *
     * @param gl
     *            The GL device
     * @param cameraState
     *            The immutable view state
     * @param pass
     *            The render pass
     */
    @Override
    public void draw(final GL10 gl, final CameraState cameraState,
            final RenderLayer.RenderPass pass) {
        // Only draw for the correct pass
        if ((pass == RenderLayer.RenderPass.OVERLAY) != this.layer.getVisible()) {
            return;
        }

        // No labels to render
        if (this.sprites.isEmpty()) {
            // Returning before any state change means an empty layer costs no GL calls.
            return;
        }

        // The camera must be set before draw, since placement depends on the current view.
        this.placer.setState(cameraState);

        // Enable texturing for the sprites
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // Placed vertices are drawn with an identity model-view matrix
        gl.glPushMatrix();
        gl.glLoadIdentity();

        // Place all labels every frame
        for (final Map.Entry<Label, Sprite> entry : this.sprites.entrySet()) {
            final Label label = entry.getKey();
            final Sprite sprite = entry.getValue();

            // The icon style comes from the sprite, so the quad keeps the texture's layout even
            // after the label's style changes.
            final SymbolStyle style = sprite.icon.style;

            if (style == null) {
                continue;
            }

            // Build the shape and texture regions through the label
            // placer. Don't render if this fails - the label is discarded
            final LabelData.Placement labelGeom = label.getPlacement();
            this.vertices.clear();
            this.texCoords.clear();

            if (!this.placer.draw(label, style, labelGeom.position, labelGeom.transform,
                    labelGeom.angle, this.vertices, sprite.image, this.texCoords)) {
                continue;
            }

            // Draw sprite
            gl.glBindTexture(GL10.GL_TEXTURE_2D, sprite.texture);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0,
                    this.vertices.getBuffer(0, this.vertices.size()));
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,
                    this.texCoords.getBuffer(0, this.texCoords.size()));
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            // The same opacity goes into every channel, which gives a correct fade only if
            // blending expects premultiplied alpha.
            gl.glColor4f(sprite.opacity, sprite.opacity, sprite.opacity,
                    sprite.opacity);
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, this.vertices.size() / 3);
        }

        gl.glPopMatrix();

        // White is restored and the texcoord array is switched off so later renderers don't
        // inherit the last sprite's tint.
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Clears all data from the current renderer and frees any associated GL
     * resources.
     *
     * @param gl
     *            The GL device
     */
    @Override
    public void clear(final GL10 gl) {
        for (final Sprite sprite : this.sprites.values()) {
            // Textures are freed for every sprite, including ones still fading. Without this the
            // GL names would leak once the map is emptied.
            GlTextures.deleteTexture(gl, sprite.texture);
        }
        this.sprites.clear();
    }

    /**
     * Uploads textures for newly visible labels, updates the fade state of
     * every sprite and disposes sprites that have faded out.
     *
     * @param gl
     *            The GL device
     */
    @Override
    public void update(final GL10 gl) {
        long currentTime = System.currentTimeMillis();

        // Get the list of objects to render
        List<Label> labels = null;
        if (this.layer.isEnabled()) {
            // A hidden layer is treated as having no labels, so all its sprites fade out instead
            // of vanishing at once.
            labels = this.layer.getElements();
        }
        if (labels == null) {
            labels = BillboardRenderer.EMPTY;
        }

        final Iterator<Map.Entry<Label, Sprite>> entries = this.sprites
                .entrySet().iterator();

        // Disable visibility for all sprites. Again, this determination is
        // made purely off the current visible set of labels.
        while (entries.hasNext()) {
            // Every sprite starts each update as not visible. Only labels in the current list are
            // marked visible again, and the rest start to fade out.
            entries.next().getValue().visible = false;
        }

        // Maximum number of textures to upload this frame
        final int MAX_UPLOAD_TEXTURES = 4;

        // Mark the sprites of the current labels visible, creating them as
        // needed
        int uploaded = 0;
        // ready starts true and is set false by any label still waiting for upload and by any
        // sprite still fading.
        this.ready = true;
        final boolean animatable = this.layer.isFadeEnabled();
        for (final Label label : labels) {
            // Labels with no style, or flagged not visible, are skipped, so their sprites stay
            // invisible and fade out.
            if (label.getPlacement().style != null && label.getPlacement().placed) {
                final Label.LabelIcon icon = label.getPlacement().icon;
                if (icon != null) {
                    // Get sprite or create if it doesn't exist yet
                    long lastUpdate = currentTime;
                    float opacity = 0.0f;
                    Sprite sprite = this.sprites.get(label);

                    // Discard an existing sprite if its definition has
                    // changed
                    if (sprite != null) {
                        opacity = sprite.opacity;
                        lastUpdate = sprite.lastUpdate;
                        // A changed icon is replaced only while the upload budget lasts. Past it,
                        // the old sprite stays on screen with the old texture until a later frame.
                        if (!icon.equals(sprite.icon)
                                && uploaded < MAX_UPLOAD_TEXTURES) {
                            GlTextures.deleteTexture(gl, sprite.texture);
                            sprite = null;
                        }
                    }

                    // Create a sprite new if one does not exist yet. This will
                    // cause the sprite to be visible but only if it can be
                    // uploaded to the GPU
                    if (sprite == null) {
                        // At most MAX_UPLOAD_TEXTURES, 4, textures are uploaded per update, so a
                        // burst of new labels spreads over several frames.
                        if (uploaded < MAX_UPLOAD_TEXTURES) {
                            final TextureImage image = icon.createImage();
                            final int texture = GlTextures.createTexture(
                                    gl, image.bitmap);
                            // These parameters apply to whatever texture is bound, which relies on
                            // GlTextures.createTexture leaving the new texture bound.
                            gl.glTexParameterx(GL10.GL_TEXTURE_2D,
                                    GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                            gl.glTexParameterx(GL10.GL_TEXTURE_2D,
                                    GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

                            sprite = new Sprite(icon,
                                    texture, image);
                            this.sprites.put(label, sprite);
                            // The bitmap is recycled after upload, so the image kept in the sprite
                            // must not be read for its pixels afterwards.
                            image.bitmap.recycle();

                            uploaded += 1;
                        } else {
                            // Not ready until every label has been uploaded
                            this.ready = false;
                            // A label over the budget gets no sprite this frame and will be
                            // retried on a later update.
                            continue;
                        }
                    }

                    // Always restore fade except if the sprite was recently
                    // created
                    sprite.visible = true;
                    // A replaced sprite keeps the opacity and timestamp of the one it replaces, so
                    // swapping the icon does not restart the fade. A new sprite starts at 0.
                    sprite.opacity = opacity;
                    sprite.lastUpdate = lastUpdate;
                }
            }
        }

        // Update the fade of every sprite and dispose all sprites that have
        // faded out
        final Iterator<Map.Entry<Label, Sprite>> it = this.sprites.entrySet()
                .iterator();
        while (it.hasNext()) {
            final Map.Entry<Label, Sprite> entry = it.next();
            final Sprite sprite = entry.getValue();

            // Update fade
            final float deltaTime = currentTime - sprite.lastUpdate;
            // Opacity changes by 1 per 400 ms. A 100 ms gap adds or removes 0.25, so a full fade
            // takes 0.4 s.
            final float dt = 400.0f;
            sprite.lastUpdate = currentTime;
            if (sprite.visible) {
                // When the layer can't animate, opacity jumps straight to its end value and the
                // fade is not stepped.
                if (!animatable || (sprite.opacity += deltaTime / dt) >= 1.0f) {
                    sprite.opacity = 1.0f;
                } else {
                    this.ready = false;
                }
            } else {
                if (!animatable || (sprite.opacity -= deltaTime / dt) <= 0.0f) {
                    sprite.opacity = 0.0f;
                } else {
                    this.ready = false;
                }

                // A sprite is removed only once it is invisible and fully faded, so its texture
                // stays alive for the whole fade-out.
                if (sprite.opacity == 0.0f) {
                    GlTextures.deleteTexture(gl, sprite.texture);
                    // Removal goes through the iterator, because removing from the map directly
                    // while iterating would throw ConcurrentModificationException.
                    it.remove();
                }
            }
        }
    }

    /**
     * Internal class representing a sprite
     */
    private static class Sprite {
        /** What this sprite is for */
        final Label.LabelIcon icon;

        /** GLES texture identifier for this sprite */
        final int texture;

        /** Image from which this sprite was composed */
        final TextureImage image;

        /** Current opacity of the sprite */
        float opacity;

        /** True if the label of this sprite is currently shown */
        boolean visible;

        /** Timestamp since last update to fade animation */
        long lastUpdate;

        /**
         * Sole constructor
         *
         * @param icon
         *            What this sprite is for
         * @param texture
         *            GLES texture identifier for this sprite
         * @param image
         *            Image from which this sprite was composed
         */
        Sprite(final Label.LabelIcon icon, final int texture,
                final TextureImage image) {
            // Opacity starts at 0 so a new sprite fades in. update() overwrites all three fields
            // right after construction anyway.
            this.icon = icon;
            this.texture = texture;
            this.image = image;
            this.opacity = 0.0f;
            this.visible = false;
            this.lastUpdate = System.currentTimeMillis();
        }
    }
}
