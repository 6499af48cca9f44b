package cache;

import core.RenderContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Tile bytes kept on disk, one file a tile, the oldest dropped once they take more bytes than the
 * persistent cache size of the settings; with no directory it keeps nothing.
 */
public class PersistentCache {
    private final File dir;
    private final RenderContext settings;
    /**
     * Running total of file lengths, counted once at startup. Files changed outside this class are
     * not tracked.
     */
    private long bytes;

    public PersistentCache(File dir, RenderContext settings) {
        this.dir = dir;
        this.settings = settings;
        if (dir != null) {
            dir.mkdirs();
            for (File file : dir.listFiles())
                bytes += file.length();
        }
    }

    /**
     * A missing or unreadable file reads as null, like a miss.
     */
    public byte[] get(long key) {
        try {
            return dir == null ? null : Files.readAllBytes(new File(dir, Long.toString(key)).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void put(long key, byte[] data) {
        if (dir == null)
            return;
        File file = new File(dir, Long.toString(key));
        try {
            // The old length is removed first, so an overwritten key counts once; a 3000-byte file
            // rewritten with 5000 bytes adds 2000.
            bytes -= file.length();
            Files.write(file.toPath(), data);
            bytes += data.length;
        } catch (IOException e) {
            // a tile that can't be kept is fetched again
        }
        if (bytes > settings.getPersistentCacheSize()) {
            File[] files = dir.listFiles();
            // Oldest write first. Reads do not touch the time, so eviction goes by write age.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (int i = 0; i < files.length && bytes > settings.getPersistentCacheSize(); i++) {
                long length = files[i].length();
                // Only a successful delete lowers the total.
                if (files[i].delete())
                    bytes -= length;
            }
        }
    }
}
