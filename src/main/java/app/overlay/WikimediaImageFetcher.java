/*
 * Searches the Wikimedia Commons file namespace for a text, parses the XML reply and returns up to
 * ten JPEG image URLs. getImageUrls passes the text through searchImageUrls to openDocument, which
 * builds the query, opens an HTTPS connection and parses the response. parseImageUrls then
 * collects the URLs. The call blocks on the network, and network and parse errors reach the caller
 * as checked exceptions.
 */
package app.overlay;

import analytics.TlsSocketFactory;

import android.os.Build;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Queries the Wikimedia Commons API for image urls matching a string.
 */
public class WikimediaImageFetcher {

    /**
     * Used both on the search text before encoding and on each returned URL.
     */
    private static String toUnderscores(String s) {
        return s.replace(' ', '_');
    }

    private static List<String> searchImageUrls(String s) throws IOException, ParserConfigurationException, SAXException {
        return parseImageUrls(openDocument(s));
    }

    private static List<String> parseImageUrls(Document doc) {
        List<String> urls = new ArrayList<>();
        NodeList nodes = doc.getElementsByTagName("ii");
        // Each "ii" element carries one image's info as attributes. Collection stops once ten URLs
        // have been gathered across all elements.
        for (int i = 0; i < nodes.getLength() && urls.size() < 10; i++) {
            NamedNodeMap attributes = nodes.item(i).getAttributes();
            for (int k = 0; k < attributes.getLength(); k++) {
                Node node = attributes.item(k);
                // The suffix match is case-sensitive, so "JPEG" endings and non-JPEG files are
                // skipped.
                if (node.getNodeName().equals("url") &&
                        (node.getNodeValue().endsWith("JPG") ||
                        node.getNodeValue().endsWith("jpg") ||
                        node.getNodeValue().endsWith("jpeg"))) {
                    urls.add(toUnderscores(node.getNodeValue()));
                    // Leaves the attribute loop, and the outer loop's size check then stops the
                    // element loop as well.
                    if (urls.size() >= 10) {
                        break;
                    }
                }
            }
        }
        return urls;
    }

    private static Document openDocument(String s) throws IOException, ParserConfigurationException, SAXException {
        // The base address can be overridden by a system property. The search text has its spaces
        // replaced by underscores and is then URL-encoded, so "Mont Blanc" becomes "Mont_Blanc".
        // The request asks for each image's URL and only two metadata fields.
        String urlStr = System.getProperty("mountainpeakar.commons.url", "https://commons.wikimedia.org") + "/w/" + "api.php?action=query&prop=imageinfo&" +
                "generator=search&gsrsearch=File:" + URLEncoder.encode(toUnderscores(s), "UTF-8") + "&format=xml&origin=*&iiprop=" +
                "url|extmetadata&iiextmetadatafilter=ImageDescription|ObjectName";

        URL url = new URL(urlStr);
        // If the property points to a plain http address, this cast throws ClassCastException.
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

        // On API levels up to KITKAT_WATCH a custom TLS socket factory is installed. If it cannot
        // be built, the stack trace is printed and the connection goes ahead with the default
        // factory.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                urlConnection.setSSLSocketFactory(new TlsSocketFactory());
            } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
                e.printStackTrace();
            }
        }

        // Parses the response stream straight into a DOM document; a non-XML reply raises
        // SAXException.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConnection.getInputStream());
    }

    /**
     * The public entry point. It makes a blocking network request, so it must not run on a thread
     * that has to stay responsive.
     */
    public static List<String> getImageUrls(String s) throws IOException, ParserConfigurationException, SAXException {
        return searchImageUrls(s);
    }
}
