package resource;

import android.graphics.Bitmap;

import geo.cache.GlTextures;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * The GL textures of map tiles by tile id. Loader threads hand in bitmaps; the GL thread uploads
 * them, and deletes the least recently drawn textures once there are more than the capacity.
 */
public class TextureCache {
    private final int capacity;
    private final Map<Long, Bitmap> pending = new LinkedHashMap<>();
    private final LinkedHashMap<Long, Integer> textures = new LinkedHashMap<>(16, 0.75f, true);
    private final List<Integer> deleted = new ArrayList<>();

    public TextureCache(int capacity) {
        this.capacity = capacity;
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
        Integer name = textures.get(tileId);
        return name == null ? 0 : name;
    }

    /** A new GL context: the textures of the old one are gone. */
    public synchronized void init(GL10 gl) {
        textures.clear();
        deleted.clear();
    }

    /** Uploads the waiting bitmaps; returns how many. */
    public synchronized int processPending(GL10 gl) {
        int count = pending.size();
        for (Map.Entry<Long, Bitmap> entry : pending.entrySet()) {
            textures.put(entry.getKey(), GlTextures.createTexture(gl, entry.getValue()));
            entry.getValue().recycle();
        }
        pending.clear();
        while (textures.size() > capacity) {
            Long eldest = textures.keySet().iterator().next();
            deleted.add(textures.remove(eldest));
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
