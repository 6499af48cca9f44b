package arcgis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stands in for the raster tile server of the 3D map (ArcGIS World_Topo_Map,
 * https://services.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{zoom}/{y}/{x}/),
 * which tiles.TileSource fetches. An HTTP server on 127.0.0.1 that draws a 256x256 PNG for each
 * zoom, y and x under /tile/: a checkerboard in a colour of its zoom, with a dark edge, so the
 * tiles of one zoom and of neighbouring zooms tell apart. Coordinates outside the zoom's grid get 404.
 * The system property mountainpeakar.tiles.url points the app at getUrl().
 */
public class TileServer {

    private static final int SIZE = 256;
    // one colour a zoom, in turn: green, sand, blue, rose, grey, teal
    private static final int[] PALETTE = {0x9ccc65, 0xe6c88c, 0x90caf9, 0xf48fb1, 0xbdbdbd, 0x80cbc4};
    private static final Pattern TILE = Pattern.compile("/tile/(\\d+)/(\\d+)/(\\d+)/?");

    private final HttpServer server;

    private TileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        server.createContext("/", this::answer);
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static TileServer start() throws IOException {
        TileServer tiles = new TileServer();
        tiles.server.start();
        return tiles;
    }

    /** The URL template that stands for the tile server's. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tile/{zoom}/{y}/{x}/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Matcher m = TILE.matcher(exchange.getRequestURI().getPath());
        int zoom = m.matches() ? Integer.parseInt(m.group(1)) : -1;
        long y = zoom >= 0 ? Long.parseLong(m.group(2)) : -1;
        long x = zoom >= 0 ? Long.parseLong(m.group(3)) : -1;
        if (zoom < 0 || zoom > 30 || y >= (1L << zoom) || x >= (1L << zoom)) {
            send(exchange, 404, "text/plain", ("no tile " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/png", tile(zoom, x, y));
    }

    private static byte[] tile(int zoom, long x, long y) throws IOException {
        int colour = PALETTE[zoom % PALETTE.length];
        int light = (x + y) % 2 == 0 ? colour : (colour >> 1) & 0x7f7f7f | 0x404040;
        int edge = (colour >> 2) & 0x3f3f3f;
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int j = 0; j < SIZE; j++) {
            rows.write(0); // no filter
            for (int i = 0; i < SIZE; i++) {
                int c = (i == 0 || j == 0 || i == SIZE - 1 || j == SIZE - 1) ? edge : light;
                rows.write(c >> 16);
                rows.write(c >> 8);
                rows.write(c);
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            rows.writeTo(out);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(SIZE);
        h.writeInt(SIZE);
        h.write(new byte[]{8, 2, 0, 0, 0}); // 8 bits, RGB
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
