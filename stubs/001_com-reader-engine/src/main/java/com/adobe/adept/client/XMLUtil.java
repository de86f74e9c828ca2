// Stand-in for the XML helpers of the reader engine's Java client library (ADEPT DRM): parsing the
// rights and activation documents and reading their elements. The engine's signature check is not
// rebuilt: verifySignature refuses every signature, so no license passes it here.
package com.adobe.adept.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class XMLUtil {

    /** The namespace of the DRM documents' elements. */
    public static final String ADEPT_NS = "http://ns.adobe.com/adept";

    private XMLUtil() {
    }

    public static Document parseXML(String xml) throws ParserConfigurationException, SAXException, IOException {
        return parseXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Parses with namespaces, as the documents' elements are read by namespace and local name. */
    public static Document parseXML(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    /** The text of the first child element of that name in the DRM namespace; null when there is none. */
    public static String extractAdeptElementText(Element parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && ADEPT_NS.equals(child.getNamespaceURI())
                    && name.equals(child.getLocalName())) {
                return child.getTextContent().trim();
            }
        }
        return null;
    }

    /** The Base64 content of that child element, decoded; null when there is none. */
    public static byte[] extractBinary(Element parent, String name) {
        String text = extractAdeptElementText(parent, name);
        return text == null ? null : Base64Util.decode(text);
    }

    /** Reads a W3C date and time ("2024-05-01T10:00:00-00:00", with optional fractions of a second) or a date. */
    public static Date dateFromW3CDTF(String text) throws ParseException {
        String value = text.trim().replaceFirst("\\.\\d+", "");
        if (value.endsWith("Z")) {
            value = value.substring(0, value.length() - 1) + "+00:00";
        }
        String pattern = value.length() <= 10 ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ssXXX";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format.parse(value);
    }

    /** The engine's signature check of a token: not available here, so every signature is refused. */
    public static boolean verifySignature(PublicKey key, Element signedElement) {
        return false;
    }
}
