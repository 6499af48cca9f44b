package cache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Tile bytes kept on disk, one file a tile; with no directory it keeps nothing. */
public class PersistentCache {
    private final File dir;

    public PersistentCache(File dir) {
        this.dir = dir;
        if (dir != null)
            dir.mkdirs();
    }

    public byte[] get(long key) {
        try {
            return dir == null ? null : Files.readAllBytes(new File(dir, Long.toString(key)).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public void put(long key, byte[] data) {
        try {
            if (dir != null)
                Files.write(new File(dir, Long.toString(key)).toPath(), data);
        } catch (IOException e) {
            // a tile that can't be kept is fetched again
        }
    }
}
