// Stand-in for the native reader engine: the document that the engine has open. It is read from the file itself:
// an EPUB's content documents in reading order are its pages, one page each, with the contents of its navigation
// document (or NCX) as chapters; any other readable file is one page. No text is laid out, so a page has no text.
package com.draverel.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class EngineDocument {

    /** The engine's answer for a document that asks for the reader's pass hash (a user's credentials). */
    static final int E_PASSHASH_NEEDED = -777;

    /**
     * Thrown when the file can't be read as a document; the message is the engine's error, the
     * code the open call's answer.
     */
    static final class OpenError extends Exception {
        final int code;

        OpenError(String message) {
            this(-1, message);
        }

        OpenError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A contents entry: its title, its level (1 for the top) and the page it starts on. */
    static final class Chapter {
        final String title;
        final int level;
        final int page;

        Chapter(String title, int level, int page) {
            this.title = title;
            this.level = level;
            this.page = page;
        }
    }

    final String path;
    /** The name of each page's content document (for an EPUB, its path in the container). */
    final List<String> pages = new ArrayList<>();
    final List<Chapter> chapters = new ArrayList<>();
    /** Dublin Core metadata by key, such as "DC.title". */
    final Map<String, String> metadata = new HashMap<>();

    private EngineDocument(String path) {
        this.path = path;
    }

    /**
     * Opens the file; passHash is the pass hash that the reader set (empty for none), which a
     * document whose licence names a pass hash needs.
     */
    static EngineDocument open(String uri, String passHash) throws OpenError {
        String path = toPath(uri);
        File file = new File(path);
        if (path.isEmpty() || !file.isFile() || !file.canRead()) {
            throw new OpenError("E_ADEPT_DOCUMENT_OPEN_ERROR " + path);
        }
        EngineDocument doc = new EngineDocument(path);
        if (isEpub(file)) {
            doc.readEpub(file, passHash);
        } else {
            doc.pages.add(file.getName());
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            doc.metadata.put("DC.title", dot > 0 ? name.substring(0, dot) : name);
        }
        return doc;
    }

    private static String toPath(String uri) {
        if (uri == null) {
            return "";
        }
        String path = uri;
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (IOException | IllegalArgumentException e) {
                // a path with a bare '%' stays as it is
            }
        }
        return path;
    }

    /** A file is taken for an EPUB by its name or by the zip container it is. */
    private static boolean isEpub(File file) {
        if (file.getName().toLowerCase().endsWith(".epub")) {
            return true;
        }
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getEntry("META-INF/container.xml") != null;
        } catch (IOException e) {
            return false;
        }
    }

    private void readEpub(File file, String passHash) throws OpenError {
        try (ZipFile zip = new ZipFile(file)) {
            if (zip.getEntry("META-INF/rights.xml") != null) {
                // A licence that names a pass hash opens with that hash (the user's credentials);
                // any other protected content needs the engine's licence, which no activation here gives.
                Element hash = first(parse(zip, "META-INF/rights.xml"), "passHash");
                if (hash == null) {
                    throw new OpenError("E_ADEPT_NO_VALID_LICENSE " + path);
                }
                if (!hash.getTextContent().trim().equalsIgnoreCase(passHash)) {
                    throw new OpenError(E_PASSHASH_NEEDED, "E_ADEPT_CORE_PASSHASH_NOT_FOUND " + path);
                }
            }
            Element container = parse(zip, "META-INF/container.xml");
            Element rootfile = first(container, "rootfile");
            if (rootfile == null) {
                throw new OpenError("E_ADEPT_DOCUMENT_OPEN_ERROR " + path);
            }
            String opfPath = rootfile.getAttribute("full-path");
            String base = folder(opfPath);
            Element opf = parse(zip, opfPath);

            for (String key : new String[] {"title", "creator", "description", "language", "publisher", "identifier"}) {
                Element e = first(opf, key);
                if (e != null) {
                    metadata.put("DC." + key, e.getTextContent().trim());
                }
            }

            Map<String, String> hrefs = new LinkedHashMap<>();
            String navHref = null;
            NodeList items = opf.getElementsByTagNameNS("*", "item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                String href = resolve(base, item.getAttribute("href"));
                hrefs.put(item.getAttribute("id"), href);
                if (item.getAttribute("properties").contains("nav")) {
                    navHref = href;
                }
            }
            NodeList refs = opf.getElementsByTagNameNS("*", "itemref");
            for (int i = 0; i < refs.getLength(); i++) {
                String href = hrefs.get(((Element) refs.item(i)).getAttribute("idref"));
                if (href != null && zip.getEntry(href) != null) {
                    pages.add(href);
                }
            }
            if (pages.isEmpty()) {
                throw new OpenError("E_ADEPT_DOCUMENT_OPEN_ERROR " + path);
            }

            Element spine = first(opf, "spine");
            String ncxHref = spine == null ? null : hrefs.get(spine.getAttribute("toc"));
            if (navHref != null && zip.getEntry(navHref) != null) {
                readNav(parse(zip, navHref), folder(navHref));
            } else if (ncxHref != null && zip.getEntry(ncxHref) != null) {
                readNcx(parse(zip, ncxHref), folder(ncxHref));
            }
            if (chapters.isEmpty()) {
                for (int i = 0; i < pages.size(); i++) {
                    Element title = first(parse(zip, pages.get(i)), "title");
                    String text = title == null ? "" : title.getTextContent().trim();
                    chapters.add(new Chapter(text.isEmpty() ? "Chapter " + (i + 1) : text, 1, i));
                }
            }
        } catch (IOException e) {
            throw new OpenError("E_ADEPT_DOCUMENT_OPEN_ERROR " + path);
        }
    }

    private void readNav(Element nav, String base) {
        NodeList navs = nav.getElementsByTagNameNS("*", "nav");
        for (int i = 0; i < navs.getLength(); i++) {
            Element e = (Element) navs.item(i);
            if (e.getAttributeNS("http://www.idpf.org/2007/ops", "type").equals("toc") || navs.getLength() == 1) {
                Element list = first(e, "ol");
                if (list != null) {
                    readNavList(list, base, 1);
                }
                return;
            }
        }
    }

    private void readNavList(Element list, String base, int level) {
        for (Node li = list.getFirstChild(); li != null; li = li.getNextSibling()) {
            if (!(li instanceof Element) || !"li".equals(li.getLocalName())) {
                continue;
            }
            for (Node child = li.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element && "a".equals(child.getLocalName())) {
                    addChapter(child.getTextContent(), level, resolve(base, ((Element) child).getAttribute("href")));
                } else if (child instanceof Element && "ol".equals(child.getLocalName())) {
                    readNavList((Element) child, base, level + 1);
                }
            }
        }
    }

    private void readNcx(Element ncx, String base) {
        Element map = first(ncx, "navMap");
        if (map != null) {
            readNavPoints(map, base, 1);
        }
    }

    private void readNavPoints(Element parent, String base, int level) {
        for (Node point = parent.getFirstChild(); point != null; point = point.getNextSibling()) {
            if (!(point instanceof Element) || !"navPoint".equals(point.getLocalName())) {
                continue;
            }
            Element label = first((Element) point, "text");
            Element content = first((Element) point, "content");
            if (label != null && content != null) {
                addChapter(label.getTextContent(), level, resolve(base, content.getAttribute("src")));
            }
            readNavPoints((Element) point, base, level + 1);
        }
    }

    private void addChapter(String title, int level, String href) {
        int hash = href.indexOf('#');
        int page = pages.indexOf(hash < 0 ? href : href.substring(0, hash));
        if (page >= 0) {
            chapters.add(new Chapter(title.trim(), level, page));
        }
    }

    private static Element parse(ZipFile zip, String name) throws IOException, OpenError {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new OpenError("E_ADEPT_DOCUMENT_OPEN_ERROR " + name);
        }
        try (InputStream in = zip.getInputStream(entry)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = factory.newDocumentBuilder().parse(in);
            return document.getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new OpenError("E_ADEPT_DOCUMENT_OPEN_ERROR " + name);
        }
    }

    private static Element first(Element parent, String localName) {
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String folder(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash + 1);
    }

    /** The container path of an href relative to the folder base, with "." and ".." steps taken. */
    private static String resolve(String base, String href) {
        try {
            href = URLDecoder.decode(href, StandardCharsets.UTF_8.name());
        } catch (IOException | IllegalArgumentException e) {
            // kept as written
        }
        List<String> parts = new ArrayList<>();
        for (String part : (base + href).split("/")) {
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.add(part);
            }
        }
        return String.join("/", parts);
    }
}
