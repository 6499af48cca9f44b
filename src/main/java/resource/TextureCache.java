package resource;

import android.graphics.Bitmap;

import core.RenderContext;
import geo.cache.GlTextures;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * The GL textures of map tiles by tile id. Loader threads hand in bitmaps; the GL thread uploads
 * them, and deletes the least recently drawn textures once they take more bytes than the texture
 * memory cache size of the settings.
 */
public class TextureCache {
    private final RenderContext settings;
    /**
     * Kept in order of arrival. A second put for a tile before upload replaces its waiting bitmap.
     */
    private final Map<Long, Bitmap> pending = new LinkedHashMap<>();
    /** name and bytes of each texture */
    private final LinkedHashMap<Long, int[]> textures = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * GL names waiting for processDeleted on the GL thread.
     */
    private final List<Integer> deleted = new ArrayList<>();
    private long bytes;

    public TextureCache(RenderContext settings) {
        this.settings = settings;
    }

    /** Queues a tile's bitmap for upload on the GL thread. */
    public synchronized void put(long tileId, Bitmap bitmap) {
        pending.put(tileId, bitmap);
    }

    /** The tile's texture is uploaded or waiting for upload. */
    public synchronized boolean contains(long tileId) {
        return pending.containsKey(tileId) || textures.containsKey(tileId);
    }

    /** The GL name of the tile's texture; 0 while it is not uploaded. */
    public synchronized int getTexture(long tileId) {
        int[] texture = textures.get(tileId);
        return texture == null ? 0 : texture[0];
    }

    /** A new GL context: the textures of the old one are gone. */
    public synchronized void init(GL10 gl) {
        // The old names are not deleted in GL, since their context is gone. Waiting bitmaps stay
        // and go to the new context.
        textures.clear();
        deleted.clear();
        bytes = 0;
    }

    /** Uploads the waiting bitmaps; returns how many. */
    public synchronized int processPending(GL10 gl) {
        int count = pending.size();
        for (Map.Entry<Long, Bitmap> entry : pending.entrySet()) {
            // Each pixel counts as 4 bytes, whatever the bitmap's config, so a 256×256 tile counts
            // 262,144 bytes.
            int size = entry.getValue().getWidth() * entry.getValue().getHeight() * 4;
            textures.put(entry.getKey(), new int[]{GlTextures.createTexture(gl, entry.getValue()), size});
            bytes += size;
            // The bitmap is recycled here, so a bitmap given to put must not be used by its sender
            // afterwards.
            entry.getValue().recycle();
        }
        pending.clear();
        // A batch larger than the limit can evict its own new textures, and one texture above the
        // limit leaves the cache empty.
        while (bytes > settings.getTextureMemoryCacheSize() && !textures.isEmpty()) {
            // textures is in access order, so its first key is the one least recently read by
            // getTexture or put.
            int[] eldest = textures.remove(textures.keySet().iterator().next());
            // Only the name is queued here; the GL delete waits for processDeleted.
            deleted.add(eldest[0]);
            bytes -= eldest[1];
        }
        return count;
    }

    /** Deletes the textures dropped from the cache; returns how many. */
    public synchronized int processDeleted(GL10 gl) {
        for (int name : deleted)
            GlTextures.deleteTexture(gl, name);
        int count = deleted.size();
        deleted.clear();
        return count;
    }
}
