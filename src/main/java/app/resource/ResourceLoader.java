package app.resource;

import android.graphics.Bitmap;

import geo.cache.GlTextures;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL textures of bitmaps, uploaded on first use. Past the byte budget, the textures not used
 * since the last release are deleted. Used on the GL thread only.
 */
public class ResourceLoader {
    private final int budget;
    /**
     * Keyed by identity, so two equal bitmaps get separate textures. The int[] holds the GL name
     * and a used flag.
     */
    private final Map<Bitmap, int[]> textures = new IdentityHashMap<>();
    private int bytes;

    public ResourceLoader(int budget) {
        this.budget = budget;
    }

    /** A new GL context: the textures of the old one are gone. */
    public void init(GL10 gl) {
        // Only forgets the names. Nothing is deleted, since the old context owned those textures.
        textures.clear();
        bytes = 0;
    }

    public int loadTexture(GL10 gl, Bitmap bitmap) {
        // name and a used-since-release flag
        int[] texture = textures.get(bitmap);
        if (texture == null) {
            texture = new int[]{GlTextures.createTexture(gl, bitmap), 0};
            textures.put(bitmap, texture);
            // The size is counted at upload and subtracted again on release, so a cached bitmap
            // must keep its byte count.
            bytes += bitmap.getByteCount();
        }
        texture[1] = 1;
        return texture[0];
    }

    public void releaseUnused(GL10 gl) {
        for (Iterator<Map.Entry<Bitmap, int[]>> it = textures.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Bitmap, int[]> entry = it.next();
            // Deletes only while over budget, in map order, so the total may stay above budget.
            // Every flag is then cleared, so a texture survives the next release only if loaded
            // again before it.
            if (bytes > budget && entry.getValue()[1] == 0) {
                GlTextures.deleteTexture(gl, entry.getValue()[0]);
                bytes -= entry.getKey().getByteCount();
                it.remove();
            }
            entry.getValue()[1] = 0;
        }
    }
}
