/*
 * Reads a zipped EPUB publication on a background thread and turns its map XML into a
 * PublicationData. It picks the OEBPS or OPS folder and prefers newsmap.xml, which gives several
 * sections of articles; otherwise it reads replicaMap.xml, which gives one section whose
 * thumbnails come from page images matched through TOC entries. Toc records are sorted by page to
 * attach page thumbnails, then re-sorted by ref id so each article can find its entry by binary
 * search. The last result is cached in mData: a start redelivers it, and a reset cancels the load
 * and clears it.
 */
package com.lorvoro.lib.newspaper;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.lib.util.Constants;
import com.lorvoro.lib.newspaper.PublicationData.Article;
import com.lorvoro.lib.newspaper.PublicationData.Section;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SectionArticleLoader extends AsyncTaskLoader<PublicationData> {
    private static final String TAG = SectionArticleLoader.class.getSimpleName();

    private PublicationData mData;
    private String mFileName;

    private DateFormat mInputDateFormat;
    private DateFormat mOutputDateFormat;

    /**
     * One TOC entry linking an article ref id to its page number and, after the page pass, that
     * page's thumbnail file name, which is empty until then.
     */
    private class Toc implements Comparable<Toc>
    {
        protected int mPageNumber;
        protected String mRefId;
        protected String mThumbnail;

        /**
         * Page numbers that are empty or not integers become -1, so such entries sort before every
         * real page.
         */
        protected Toc(String refId, String pageNumber)
        {
            int number = -1;
            if (!TextUtils.isEmpty(pageNumber)) {
                try {
                    number = Integer.parseInt(pageNumber);
                } catch (NumberFormatException e) {
                    // leave the number as -1
                }
            }

            mRefId = refId;
            mPageNumber = number;
            mThumbnail = "";
        }

        protected Toc(String refId, int pageNumber)
        {
            mRefId = refId;
            mPageNumber = pageNumber;
            mThumbnail = "";
        }

        /**
         * Orders by page number, then by ref id for entries on the same page, so the page pass can
         * walk pages in ascending order; for example (2,b) sorts before (3,a), and (2,a) sorts
         * before (2,b).
         */
        public int compareTo(Toc other)
        {
            int value = mPageNumber - other.mPageNumber;
            if (value == 0) {
                return mRefId.compareTo(other.mRefId);
            }

            return value;
        }

        public String toString()
        {
            return mPageNumber + ":" + mRefId + ":" + mThumbnail;
        }
    }

    /**
     * Compares ref ids only and ignores page numbers; the same comparator is used to re-sort the
     * list and to binary-search it, and both steps must share that ordering.
     */
    private class TocComparator<T> implements Comparator<Toc> {

        @Override
        public int compare(Toc a, Toc b) {
            return a.mRefId.compareTo(b.mRefId);
        }
    }

    /**
     * Returns OEBPS when OEBPS/newsmap.xml is present and OPS otherwise, without checking that OPS
     * exists.
     */
    private static String getDirectory(ZipFile zf) 
    {
        ZipEntry ze = zf.getEntry("OEBPS" + File.separator + "newsmap.xml");
        if (ze != null) {
            return "OEBPS";
        }
        else { 
            return "OPS";
        }
    }

    /**
     * Returns the trimmed value of the named attribute on the first descendant with the given tag,
     * found at any depth in document order; returns null when there is no such element or the
     * element lacks the attribute.
     */
    private static String getElementTagAttr(Element e, String tagName, String tagAttr) 
    {
        String out = null;
        NodeList nodes = e.getElementsByTagName(tagName);
        if (nodes.getLength() > 0) {
            Node toReturn = nodes.item(0);
            NamedNodeMap attrs = toReturn.getAttributes();
            Node attr = attrs.getNamedItem(tagAttr);
            if (attr != null) {
                out = attr.getTextContent().trim();
            }
        }
        return out;
    }

    /**
     * Returns the trimmed text of the first matching descendant, parsed as HTML into styled text
     * so that markup inside the XML text becomes spans; returns null when the tag is absent.
     */
    private static Spanned getElementTagText(Element e, String tagName) 
    {
        Spanned out = null;
        NodeList nodes = e.getElementsByTagName(tagName);

        if (nodes.getLength() > 0) {
            Node toReturn = nodes.item(0);
            out = Html.fromHtml(toReturn.getTextContent().trim());
        }

        return out;
    }    

    public SectionArticleLoader(Context context, String fileName) {
        super(context);
        mFileName = fileName;
        // Map dates are parsed as year-month-day and shown again in the device locale's medium
        // date style.
        mInputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        mOutputDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        if (Constants.DBG)
            Log.d(TAG, "contstructor: " + fileName);
    }

    /**
     * Drops results that arrive after a reset. Otherwise it caches them and passes them on only
     * while the loader is started, so a stopped loader keeps the result for its next start.
     */
    @Override
    public void deliverResult(PublicationData data) {
        if (isReset()) {
            return;
        }

        mData = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public PublicationData loadInBackground() {
        if(Constants.DBG)
            Log.d(TAG, "loadInBackground: " + mFileName);
        ZipFile zf = null;
        try {
            zf = new ZipFile(mFileName);
            String directory = getDirectory(zf);
            boolean drp = false;
            // newsmap.xml is tried first; replicaMap.xml is read only when newsmap.xml is missing,
            // and finding it switches to the replica layout.
            ZipEntry ze = zf.getEntry(directory + File.separator + "newsmap.xml");
            if (ze == null) {
                ze = zf.getEntry(directory + File.separator + "replicaMap.xml");
                if (ze != null) {
                    drp = true;
                }
            }

            InputStream stream = zf.getInputStream(ze);
            DocumentBuilderFactory dbFactory;
            DocumentBuilder dBuilder;
            Document doc;
            Element rootElement;

            dbFactory = DocumentBuilderFactory.newInstance();
            dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(stream);
            // Normalizing merges adjacent text nodes and removes empty ones, so each text lookup
            // sees a single text run.
            doc.getDocumentElement().normalize();
            rootElement = doc.getDocumentElement();
            PublicationData out = new PublicationData();
            // The sections list is created before the branch so both layouts add to the same list;
            // the archive path is stored as the epub value.
            out.setDrp(drp);
            out.setSectionsList(new ArrayList<Section>());
            out.setEpub(mFileName);

            if (!drp) {
                out.setName(getElementTagText(rootElement, "publication"));
                // The masthead path is the folder plus the masthead href exactly as given, with no
                // encoding.
                out.setMastHead(directory + File.separator + getElementTagAttr(rootElement, "masthead", "href"));
                String date = getElementTagAttr(rootElement, "publication", "date");
                // Collects every section element anywhere in the document, nested or not, in
                // document order.
                NodeList eSections = doc.getElementsByTagName("section");

                try {
                    // A date that does not parse as year-month-day is kept in its raw form.
                    Date d = mInputDateFormat.parse(date);
                    String dateText = mOutputDateFormat.format(d);
                    out.setDate(dateText);
                } catch (ParseException e) {
                    out.setDate(date);
                }

                for (int temp = 0; temp < eSections.getLength(); temp++) {
                    Node aSection = eSections.item(temp);
                    Section section;

                    if (aSection.getNodeType() == Node.ELEMENT_NODE) {
                        Element section_element = (Element) aSection;

                        // Each section is added to the output before its articles are read, which
                        // keeps the document's section order.
                        section = new Section();
                        out.getSectionsList().add(section);
                        section.title = getElementTagText(section_element, "title");

                        String href_name = section_element.getAttribute("href").trim();
                        // URLEncoder uses form encoding and turns spaces into plus signs;
                        // replacing those with %20 gives a path-style escape, so World News.html
                        // becomes World%20News.html.
                        String encoded = URLEncoder.encode(href_name, "UTF-8");
                        encoded = encoded.replace("+", "%20");
                        String section_href = directory + File.separator + encoded;

                        section.articles = new ArrayList<Article>();
                        // Only article elements inside this section are read, at any depth.
                        NodeList eArticles = section_element.getElementsByTagName("article");
                        for (int temp2=0; temp2 < eArticles.getLength(); temp2++) {
                            Node anArticle = eArticles.item(temp2);
                            if (anArticle.getNodeType() == Node.ELEMENT_NODE) {
                                Element article_element = (Element) anArticle;
                                Article article = new Article();

                                href_name = article_element.getAttribute("href").trim();
                                encoded = URLEncoder.encode(href_name, "UTF-8");
                                encoded = encoded.replace("+", "%20");

                                // The article href is the folder plus the encoded name, so art
                                // 1.html under OPS becomes OPS/art%201.html.
                                article.href = directory + File.separator + encoded;
                                article.headline = getElementTagText(article_element, "headline");
                                article.byline = getElementTagText(article_element, "byline");
                                article.image_credit = getElementTagText(article_element, "image-credit");
                                article.summary = getElementTagText(article_element, "summary");

                                // Try the "image" entry first
                                String href_thumb = getElementTagAttr(article_element, "image", "href");
                                // An image href is used exactly as given, with no encoding and no
                                // check that the entry exists in the archive.
                                if (!TextUtils.isEmpty(href_thumb)) {
                                    article.thumbnail = directory + File.separator + href_thumb;
                                } else {
                                    // Fall back to the "thumbnail" entry without its "Thumb-" prefix
                                    href_thumb = getElementTagAttr(article_element, "thumbnail", "href");
                                    if (href_thumb != null) {
                                        // replaceFirst treats Thumb- as a regular expression, but
                                        // it has no special characters, so only its first literal
                                        // occurrence is removed: images/Thumb-photo.jpg becomes
                                        // images/photo.jpg.
                                        href_thumb = href_thumb.replaceFirst("Thumb-", "");
                                        article.thumbnail = directory + File.separator + href_thumb;

                                        // The derived file is looked up in the archive, so a
                                        // thumbnail path is kept only when that entry is present.
                                        ZipEntry z_e = zf.getEntry(article.thumbnail);
                                        if (z_e == null) {
                                            // The image doesn't exist
                                            article.thumbnail = null;
                                        }
                                    }
                                }

                                section.articles.add(article);
                            }
                        }
                    }
                }
            } else {
                // Each list holds every element with that tag in the document, but only the first
                // Articles, Pages and TOC element is used below.
                NodeList sectionNodeList = doc.getElementsByTagName("Articles");
                NodeList pageNodeList = doc.getElementsByTagName("Pages");
                NodeList tocNodelist = doc.getElementsByTagName("TOC");
                List<Toc> toc = new ArrayList<Toc>();
                TocComparator cc = new TocComparator<Toc>();

                // Build the ToC array
                if (tocNodelist.getLength() > 0) {
                    Node tocNode = tocNodelist.item(0);
                    Element tocElement = (Element) tocNode;
                    NodeList tocList = tocElement.getElementsByTagName("TocEntry");
                    for (int i = 0; i < tocList.getLength(); i++) {
                        Node tocEntryNode = tocList.item(i);
                        if (tocEntryNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element tocEntryElement = (Element) tocEntryNode;
                            String refId = getElementTagAttr(tocEntryElement, "Article", "refid");
                            String pageNumber = getElementTagAttr(tocEntryElement, "Page", "pagenum");
                            // Entries that lack either a ref id or a page number are skipped.
                            if (!TextUtils.isEmpty(refId) && !TextUtils.isEmpty(pageNumber)) {
                                toc.add(new Toc(refId, pageNumber));
                            }
                        }
                    }
                    // Sorts by page and then by ref id, which prepares the list for the page pass
                    // below.
                    Collections.sort(toc);
                }

                if (Constants.DBG) {
                    for (Toc thing : toc) {
                        Log.d(TAG, "loadInBackground: toc = " + thing);
                    }
                }

                // Add the thumbnails
                if (pageNodeList.getLength() > 0) {
                    Node pageNode = pageNodeList.item(0);
                    Element pageElement = (Element) pageNode;
                    NodeList pageList = pageElement.getElementsByTagName("Page");
                    // startIndex marks where the scan of the sorted TOC resumes for the next page.
                    // It relies on Page elements appearing in ascending page order, because
                    // entries before startIndex are not checked again.
                    int startIndex = 0;

                    for (int i = 0; i < pageList.getLength(); i++) {
                        Node pageListNode = pageList.item(i);
                        if (pageListNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element pageListElement = (Element) pageListNode;
                            String pageNumStr = pageListElement.getAttribute("pageNum");
                            String thumbFile = pageListElement.getAttribute("thumbFile").trim();
                            int pageNumber = -1;

                            if (!TextUtils.isEmpty(pageNumStr)) {
                                try {
                                    pageNumber = Integer.parseInt(pageNumStr.trim());
                                } catch (NumberFormatException e) {
                                    // leave the page number as -1
                                }
                            }

                            if (Constants.DBG) {
                                Log.d(TAG, "loadInBackground: Start at index: " + startIndex + ", pageNumber = " + pageNumber
                                        + ", thumbnail = " + thumbFile);
                            }

                            // Pages with no valid number or no thumbnail file are skipped. Each
                            // entry on this page gets the page's thumbnail, and the scan stops at
                            // the first entry on a later page and saves its index. Example: with
                            // TOC pages 1, 1, 3, 4, page 1 fills entries 0 and 1 and saves 2; page
                            // 2 meets entry 2 on page 3 and saves 2 again; page 3 fills entry 2
                            // and saves 3.
                            if (pageNumber >= 0 && !TextUtils.isEmpty(thumbFile)) {
                                for (int j = startIndex; j < toc.size(); j++) {
                                    Toc t = toc.get(j);
                                    if (t.mPageNumber == pageNumber) {
                                        t.mThumbnail = thumbFile;
                                    }
                                    else if (t.mPageNumber > pageNumber) {
                                        startIndex = j;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (Constants.DBG) {
                    for (Toc thing : toc) {
                        Log.d(TAG, "loadInBackground: toc = " + thing);
                    }
                }

                // The list must be re-sorted by ref id alone for the binary search below, which
                // uses the same comparator.
                Collections.sort(toc, cc);

                if (sectionNodeList.getLength() > 0) {
                    Node aSection = sectionNodeList.item(0);

                    if (aSection.getNodeType() == Node.ELEMENT_NODE) {
                        Element section_element = (Element) aSection;
                        Section section = new Section();

                        NodeList eArticles = section_element.getElementsByTagName("Article");
                        // A replica layout produces a single section, titled from the first Title
                        // element anywhere under the root rather than inside Articles.
                        section.title = getElementTagText(rootElement, "Title");
                        section.articles = new ArrayList<Article>();
                        out.getSectionsList().add(section);

                        for (int temp2=0; temp2 < eArticles.getLength(); temp2++) {
                            Node anArticle = eArticles.item(temp2);
                            if (anArticle.getNodeType() == Node.ELEMENT_NODE) {
                                Element article_element = (Element) anArticle;
                                Article article = new Article();
                                String id = article_element.getAttribute("id").trim();

                                if (!TextUtils.isEmpty(id)) {
                                    // let's find the id in the ToC
                                    int tocIndex = Collections.binarySearch(toc, new Toc(id, -1), cc);
                                    if (tocIndex >= 0) {
                                        Toc t = toc.get(tocIndex);
                                        if (!TextUtils.isEmpty(t.mThumbnail)) {
                                            article.thumbnail = directory + File.separator + t.mThumbnail;
                                        }
                                    }
                                }

                                // The file attribute gives the article path and is encoded the
                                // same way as newsmap hrefs.
                                String href_name = article_element.getAttribute("file").trim();
                                String encoded = URLEncoder.encode(href_name, "UTF-8");
                                encoded = encoded.replace("+", "%20");

                                article.href = directory + File.separator + encoded;
                                // Tag lookups are case-sensitive, so title, byline and Summary
                                // must appear with exactly this casing.
                                article.headline = getElementTagText(article_element, "title");
                                article.byline = getElementTagText(article_element, "byline");
                                article.summary = getElementTagText(article_element, "Summary");
                                section.articles.add(article);
                            }
                        }
                    }
                }
            }
            zf.close();
            return out;
        } catch (Exception e)
        {
            // Any exception is logged, with the full stack trace only in debug builds, and the
            // method then falls through to return null.
            if (Constants.DBG) {
                Log.e(TAG, "loadInBackground", e);
            } else {
                Log.e(TAG, "loadInBackground: " + e);
            }
        } finally {
            // Closes the archive on every exit, including after an exception; closing it a second
            // time after the normal close has no effect.
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }        
        // Reached only after an exception, so null is delivered as the result.
        return null;
    }

    /**
     * Cancels any running load and drops the cached result, so the next start loads from scratch.
     */
    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        mData = null;
    }

    @Override
    protected void onStartLoading() {
        // A cached result is redelivered at once; a fresh load is forced when the content changed
        // or nothing is cached yet.
        if (mData != null) {
            deliverResult(mData);
        }

        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancels a background load that is still in progress when the loader stops.
        cancelLoad();
    }    
}
