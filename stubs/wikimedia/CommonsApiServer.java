package wikimedia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the Wikimedia Commons API (https://commons.wikimedia.org/w/api.php) and its file
 * server, which the peak photos use (app.overlay.WikimediaImageFetcher). An HTTPS server on
 * 127.0.0.1 that answers the file search (generator=search, gsrsearch=File:words, prop=imageinfo,
 * format=xml) from the images in stubs/wikimedia/files: a file is found when every search word is
 * a word of its name. It serves those images under /files/. Its certificate is self-signed
 * (stubs/wikimedia/commons.p12, for IP 127.0.0.1); a client trusts it through getSocketFactory().
 * The system property mountainpeakar.commons.url points the app at getUrl(). A plain socket
 * server, because the request has a "|" in its query that com.sun.net.httpserver turns away.
 */
public class CommonsApiServer {

    private static final File DIR = new File("stubs/wikimedia");
    private static final char[] PASSWORD = "commons".toCharArray();

    private final SSLContext ssl;
    private final SSLServerSocket server;
    private final File[] files;

    private CommonsApiServer() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "commons.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        files = new File(DIR, "files").listFiles();
        Arrays.sort(files);
        server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static CommonsApiServer start() throws IOException, GeneralSecurityException {
        CommonsApiServer commons = new CommonsApiServer();
        Thread thread = new Thread(commons::serve, "commons-api");
        thread.setDaemon(true);
        thread.start();
        return commons;
    }

    /** The base URL that stands for https://commons.wikimedia.org. */
    public String getUrl() {
        return "https://127.0.0.1:" + server.getLocalPort();
    }

    /** Sockets that trust this server's certificate. */
    public SSLSocketFactory getSocketFactory() {
        return ssl.getSocketFactory();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                answer(client);
            } catch (IOException e) {
                // a broken request is dropped; a closed server ends the loop
            }
        }
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] request = String.valueOf(in.readLine()).split(" "); // GET /path?query HTTP/1.1
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            // headers are not needed
        }
        String target = request.length > 1 ? request[1] : "";
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        if (path.equals("/w/api.php")) {
            search(client, q < 0 ? "" : target.substring(q + 1));
        } else if (path.startsWith("/files/")) {
            file(client, URLDecoder.decode(path.substring("/files/".length()), StandardCharsets.UTF_8));
        } else {
            send(client, "404 Not Found", "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void search(Socket client, String query) throws IOException {
        String search = param(query, "gsrsearch").replaceFirst("^File:", "");
        List<String> wanted = words(search);
        // The format parameter is not read: the answer is always XML.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><api batchcomplete=\"\"><query><pages>");
        // Every match is listed at once, with no continue element, where the real search gives ten
        // results unless gsrlimit asks otherwise.
        for (File file : files) {
            String name = file.getName();
            // Only the file name is matched, where the real search also matches the text of a
            // file's page.
            if (words(name.replaceFirst("\\.[^.]*$", "")).containsAll(wanted)) {
                xml.append("<page ns=\"6\" title=\"File:").append(escape(name.replace('_', ' ')))
                        .append("\"><imageinfo><ii url=\"").append(escape(getUrl() + "/files/" + name))
                        .append("\"/></imageinfo></page>");
            }
        }
        xml.append("</pages></query></api>");
        send(client, "200 OK", "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(Socket client, String name) throws IOException {
        for (File file : files) {
            if (file.getName().equals(name)) {
                String type = name.toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg";
                send(client, "200 OK", type, Files.readAllBytes(file.toPath()));
                return;
            }
        }
        send(client, "404 Not Found", "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String param(String query, String name) {
        for (String pair : String.valueOf(query).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static List<String> words(String s) {
        return Arrays.asList(s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void send(Socket client, String status, String type, byte[] body) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
