package tiles;

import app.render.QuadTreeNode;
import core.TileData;
import spatial.SpatialRef;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Raster tiles from a web tile server, by URL template: {zoom}, {x} and {y} are the tile's level,
 * column and row from the top left. The system property mountainpeakar.tiles.url, when set,
 * replaces the template.
 */
public class TileSource extends sources.TileSource {
    private final String urlTemplate;

    public TileSource(SpatialRef style, int minZoom, int maxZoom, String urlTemplate) {
        super(style, minZoom, maxZoom);
        this.urlTemplate = urlTemplate;
    }

    /** Null when the server has no such tile. */
    @Override
    public TileData fetchTile(QuadTreeNode tile) throws IOException {
        // The property is read on each fetch, and replace swaps every occurrence. So
        // "{zoom}/{x}/{y}.png" at level 3, x 4, y 2 becomes "3/4/2.png".
        String url = System.getProperty("mountainpeakar.tiles.url", urlTemplate)
                .replace("{zoom}", Integer.toString(tile.level))
                .replace("{x}", Integer.toString(tile.x))
                .replace("{y}", Integer.toString(tile.y));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status but 200, such as 404 or 204, gives null rather than an exception.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Reads to the end of the body in pieces of 8 KB.
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
            }
            return new TileData(bytes.toByteArray());
        } finally {
            // Runs on every path: on success, on a null return and on an exception.
            connection.disconnect();
        }
    }
}
