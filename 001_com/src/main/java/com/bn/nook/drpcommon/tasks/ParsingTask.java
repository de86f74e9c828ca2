/*
 * Builds a fixed-layout book from the archive that ContentReader has open: its pages, articles,
 * table of contents, metadata and title, which onRun then posts through mHandler. onRun picks the
 * format first. With no META-INF/container.xml the image entries become pages. If
 * OPS/replicaMap.xml is present the EPUB2 path runs, and otherwise the package file named in
 * container.xml is read as EPUB3. Each XML file has its own SAX ContentHandler, whose result
 * collections onRun takes by reference before parsing and merges afterwards: zoom-view threads,
 * hotspots and user notes are attached to pages, and right-to-left books are reversed and
 * renumbered. Whenever ContentReader's current file stops matching mFileName, the work stops
 * without posting anything.
 */
package com.bn.nook.drpcommon.tasks;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.os.Message;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.Constants;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.content.ContentReader;
import com.bn.nook.drpcommon.model.Article;
import com.bn.nook.drpcommon.model.GVView;
import com.bn.nook.drpcommon.model.Hotspot;
import com.bn.nook.drpcommon.model.Metadata;
import com.bn.nook.drpcommon.model.Note;
import com.bn.nook.drpcommon.model.Page;
import com.lorvoro.app.lib.R;
import com.bn.nook.epub.Meta;
import com.bn.nook.reader.lib.model.TableOfContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ParsingTask extends BaseTask {
    private static final String TAG = ParsingTask.class.getSimpleName();
    /**
     * Length of the "BN_DRP_PAGE_" prefix, 12 characters, which ZoomViewHandler strips from view
     * source IDs before reading a page number from them.
     */
    private static final int BN_DRP_PAGE_STR_LEN = "BN_DRP_PAGE_".length();
    /**
     * Book this task parses. onRun and ParsingTaskHandler compare it with ContentReader's current
     * file name and abandon the work once the two differ; onRun also synchronizes on it for the
     * whole run.
     */
    private String mFileName = "";
    /**
     * When this is right-to-left, onRun reverses the page list, the table of contents and the
     * articles before posting them.
     */
    private Meta.ReadingDirection mReadingDirection = Meta.ReadingDirection.leftToRight;
    /**
     * Receives the content item set and the maximum image and page sizes during parsing, and
     * supplies the image MIME types and the profile lookup.
     */
    private DRPCommonActivity mDRPActivity;

    public ParsingTask(String fileName, DRPCommonActivity activity, Meta.ReadingDirection readingDirection) {
        this.mFileName = fileName;
        this.mDRPActivity = activity;
        this.mReadingDirection = readingDirection;
    }

    // Picks the charset from a byte order mark; without one the stream is rewound
    public Reader inputStreamToReader(InputStream stream) throws IOException {
        // mark(3) lets reset rewind over all three probe bytes. When a UTF-16 or UTF-8 byte order
        // mark matches, no reset happens, so the returned reader starts just after the mark.
        stream.mark(3);
        int first = stream.read();
        int second = stream.read();
        if ((first == 255) && (second == 254))
            return new InputStreamReader(stream, "UTF-16LE");
        if ((first == 254) && (second == 255))
            return new InputStreamReader(stream, "UTF-16BE");
        // The third byte is read only after both UTF-16 checks fail, so a UTF-16 stream loses only
        // its two mark bytes.
        int third = stream.read();
        if ((first == 239) && (second == 187) && (third == 191))
            return new InputStreamReader(stream, "UTF-8");
        stream.reset();
        // With no byte order mark, the rewound stream is decoded with the platform default
        // charset, since no charset is named.
        return new InputStreamReader(stream);
    }

    /**
     * Supplies no message; onRun posts each of its results itself through mHandler.
     */
    protected Message getMessage(int what) {
        return null;
    }

    /**
     * Every path through the try block ends in a return: early when the book is no longer current,
     * or after posting on success. The loop therefore only repeats after an exception.
     */
    public void onRun() {
        DRPCommonActivity.timeStamp("parsing on start");
        InputStream stream = null;
        int attempt = 0;
        // Parsing is retried up to three times; the error is reported on the last failure
        while (attempt < 3) {
            try {
                // The current-file check runs inside the lock, so a task whose book has been
                // replaced in ContentReader quits before reading anything.
                synchronized (this.mFileName) {
                    if (!this.mFileName.equals(ContentReader.getInstance().getFileName()))
                        return;
                    // A missing container.xml is what selects the image-archive path below.
                    stream = ContentReader.getInstance().get("META-INF/container.xml");
                    ArrayList<Page> pages;
                    ArrayList<Article> articles;
                    TableOfContent toc;
                    StringBuilder title;
                    Metadata metadata;
                    StringBuilder rootfile;
                    boolean isCbz;
                    // Image-archive path. Each entry whose MIME type is in the activity's image
                    // set becomes a page, numbered from 0 in the order getNames returns, with the
                    // entry itself as both image and thumbnail. For example, readme.txt, 01.jpg,
                    // 02.jpg gives pages 0 and 1 when the JPEG type is listed.
                    if (stream == null) {
                        if (Constants.DBG)
                            Log.i(TAG, " [DRP][PARS]        [CBZ] ");
                        pages = new ArrayList<>();
                        articles = new ArrayList<>();
                        toc = new TableOfContent();
                        title = new StringBuilder();
                        metadata = new Metadata();
                        // Slot 2 of mBNMeta is where the OPF handlers store BNContentKind; this
                        // path fills it with CBZ instead.
                        metadata.mBNMeta[2] = "CBZ";
                        Set<String> imageMimeTypes = this.mDRPActivity.getImageMIMETypes();
                        Iterator<String> names = ContentReader.getInstance().getNames().iterator();
                        int pageNumber = 0;
                        while (names.hasNext()) {
                            String name = names.next();
                            if (imageMimeTypes.contains(this.mDRPActivity.getMIMEType(name))) {
                                Page page = new Page();
                                page.setPageNumber(pageNumber);
                                page.setImage(name);
                                page.setThumbnail(name);
                                pages.add(page);
                                pageNumber++;
                            }
                        }
                        // The image archive skips every format-specific step. The zoom, hotspot
                        // and ugc files are still read, but their results are never attached to
                        // these pages.
                        isCbz = true;
                        rootfile = null;
                    } else {
                        rootfile = null;
                        try {
                            ContainerXmlParseHandler containerHandler = new ContainerXmlParseHandler();
                            // The handler's StringBuilder is taken before parsing and filled by
                            // the parse, so whatever path was appended survives a parse that
                            // throws part way through. A failure here is only logged, and the run
                            // goes on.
                            rootfile = containerHandler.rootfile;
                            XMLReader reader = XMLReaderFactory.createXMLReader();
                            reader.setContentHandler(containerHandler);
                            InputStreamReader streamReader = new InputStreamReader(stream, "UTF-8");
                            reader.parse(new InputSource(streamReader));
                            if (Constants.DBG)
                                Log.i(TAG, " [DRP][PARS]        [rootfile] " + (rootfile != null));
                        } catch (Exception e) {
                            Log.i(TAG, " [DRP][PARS]        [parsing failed] META-INF/container.xml" + "invalid format for this book: " + this.mFileName, e);
                        } finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                } catch (Throwable closeError) {
                                    Log.i(TAG, " [DRP][PARS]        [parsing failed] ", closeError);
                                }
                            }
                        }
                        // These stay null until the replicaMap branch or the package branch fills
                        // them.
                        articles = null;
                        pages = null;
                        toc = null;
                        title = null;
                        metadata = null;
                        isCbz = false;
                    }

                    boolean isEpub2;
                    boolean isEpub3;
                    HashMap<String, Integer> mapping;
                    if (!isCbz) {
                        // If replicaMap.xml is present the book takes the EPUB2 path; if it is
                        // absent, the package file from container.xml is read as EPUB3.
                        stream = ContentReader.getInstance().get("OPS/replicaMap.xml");
                        if (stream != null) {
                            if (Constants.DBG)
                                Log.i(TAG, " [DRP][PARS]        [EPUB2] ");
                            // The result collections are taken from the handler before parsing,
                            // and the parse fills these same objects. Any exception from this
                            // parse reaches the outer catch and leads to another attempt,
                            // including the abort thrown when the file changes.
                            ParsingTaskHandler replicaHandler = new ParsingTaskHandler();
                            articles = replicaHandler.articleList;
                            pages = replicaHandler.pagesList;
                            toc = replicaHandler.toc;
                            title = replicaHandler.title;
                            XMLReader reader = XMLReaderFactory.createXMLReader();
                            reader.setContentHandler(replicaHandler);
                            InputStreamReader streamReader = new InputStreamReader(stream, "UTF-8");
                            reader.parse(new InputSource(streamReader));
                            stream.close();
                            // mapping sends each article file reference to that article's index in
                            // articles; the article-link pass near the end depends on it.
                            mapping = replicaHandler.mapping;
                            isEpub2 = true;
                            isEpub3 = false;
                        } else {
                            if (Constants.DBG)
                                Log.i(TAG, " [DRP][PARS]        [EPUB3] ");
                            isEpub2 = false;
                            isEpub3 = true;
                            mapping = null;
                        }
                    } else {
                        isEpub2 = false;
                        isEpub3 = false;
                        mapping = null;
                    }

                    if (isEpub2) {
                        PubOpfParseHandler opfHandler = new PubOpfParseHandler();
                        // metadata is taken before the file lookup, so a missing pub.opf still
                        // posts the handler's fresh, unfilled Metadata.
                        HashMap<String, String> mapPageId = opfHandler.mapPageId;
                        metadata = opfHandler.bnMetadata;
                        stream = ContentReader.getInstance().get("OPS/pub.opf");
                        if (stream != null) {
                            try {
                                XMLReader reader = XMLReaderFactory.createXMLReader();
                                reader.setContentHandler(opfHandler);
                                // pub.opf is the only file read through the byte-order-mark
                                // detector; every other XML file here is decoded as UTF-8.
                                Reader opfReader = inputStreamToReader(stream);
                                reader.parse(new InputSource(opfReader));
                                // Both sides carry the OPS/ prefix: replicaMap pages store OPS/
                                // plus the file attribute, and mapPageId is keyed by OPS/ plus the
                                // manifest href. So OPS/images/pages/p1.jpg receives its manifest
                                // id, and pages with no match keep a null ID.
                                for (Page page : pages) {
                                    if (mapPageId.containsKey(page.getImage()))
                                        page.setID(mapPageId.get(page.getImage()));
                                }
                                // Errors in pub.opf are only logged. Pages then have no IDs, and
                                // addHotspotsToPages skips every one of them.
                                this.mDRPActivity.mContentItems = opfHandler.items;
                            } catch (Exception e) {
                                Log.i(TAG, " [DRP][PARS]        [Parsing Pub.opf error] " + e.toString());
                            } finally {
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    } catch (Throwable closeError) {
                                        Log.i(TAG, " [DRP][PARS]        [parsing failed] ", closeError);
                                    }
                                }
                            }
                        }
                    } else if (isEpub3) {
                        stream = ContentReader.getInstance().get(rootfile.toString());
                        String opfPath = rootfile.toString();
                        // root is the package file's directory, with its trailing slash:
                        // OPS/package.opf gives OPS/. A path with no slash gives an empty root,
                        // because lastIndexOf returns -1. Hrefs from the package and navigation
                        // files are resolved against root.
                        String root = opfPath.substring(0, opfPath.lastIndexOf("/") + 1);
                        PackageOpfParseHandler packageHandler = new PackageOpfParseHandler(root);
                        pages = packageHandler.mPagesList;
                        metadata = packageHandler.mBNMetadatam;
                        StringBuilder navXhtml = packageHandler.mNavXhtml;
                        title = packageHandler.title;
                        XMLReader packageReader = XMLReaderFactory.createXMLReader();
                        packageReader.setContentHandler(packageHandler);
                        InputStreamReader packageStreamReader = new InputStreamReader(stream, "UTF-8");
                        // Exceptions from the package parse are not caught here, so they end this
                        // attempt and lead to a retry.
                        packageReader.parse(new InputSource(packageStreamReader));
                        stream.close();
                        // EPUB3 books have no article list, so an empty one is posted.
                        articles = new ArrayList<>();
                        if (Constants.DBG)
                            Log.i(TAG, " [DRP][PARS]        [navigation xhtml] " + navXhtml.toString());
                        // The navigation document is looked up relative to root. If it is absent,
                        // toc stays null and no table of contents is posted.
                        stream = ContentReader.getInstance().get(root + navXhtml.toString());
                        if (stream != null) {
                            NavigationXhtmlParseHandler navHandler = new NavigationXhtmlParseHandler();
                            TableOfContent navToc = navHandler.toc;
                            try {
                                XMLReader reader = XMLReaderFactory.createXMLReader();
                                reader.setContentHandler(navHandler);
                                InputStreamReader streamReader = new InputStreamReader(stream, "UTF-8");
                                reader.parse(new InputSource(streamReader));
                            } catch (Exception e) {
                                Log.i(TAG, " [DRP][PARS]        [Parsing navigation.xhtml error] " + e.toString());
                            } finally {
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    } catch (Throwable closeError) {
                                        Log.i(TAG, " [DRP][PARS]        [parsing failed] ", closeError);
                                    }
                                }
                            }
                            // An href starting with ../ has that prefix replaced by root:
                            // ../images/p5.jpg with root OPS/ becomes OPS/images/p5.jpg. An item
                            // with no image takes that path as its thumbnail before chapterNo is
                            // overwritten. An item is kept only if some page's image path equals
                            // it. chapterNo then becomes that page's number as text and pageNo the
                            // 1-based number, so page 4 gives "4" and 5. Items that match no page
                            // are dropped.
                            toc = new TableOfContent();
                            for (int index = 0; index < navToc.size(); index++) {
                                TableOfContent.Item item = navToc.get(index);
                                if ((item.chapterNo != null) && (item.chapterNo.startsWith("../")))
                                    item.chapterNo = root + item.chapterNo.substring(3);
                                if (item.thumbnail == null)
                                    item.thumbnail = item.chapterNo;
                                for (Page page : pages) {
                                    if (page.getImage().equals(item.chapterNo)) {
                                        item.chapterNo = "" + page.getPageNumber();
                                        item.pageNo = page.getPageNumber() + 1;
                                        toc.add(item);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Zoom-view threads are optional. A missing file leaves the list empty, and a
                    // parse error is logged while the threads read before it are kept.
                    ZoomViewHandler zoomHandler = new ZoomViewHandler();
                    List<List<GVView>> gvThreads = zoomHandler.mGVThreads;
                    try {
                        stream = ContentReader.getInstance().get("META-INF/renditionMaps/zoomview.xml");
                        if (stream != null) {
                            XMLReader reader = XMLReaderFactory.createXMLReader();
                            reader.setContentHandler(zoomHandler);
                            InputStreamReader streamReader = new InputStreamReader(stream, "UTF-8");
                            reader.parse(new InputSource(streamReader));
                        }
                    } catch (Exception e) {
                        Log.i(TAG, " [DRP][PARS]        [parsing failed] META-INF/renditionMaps/zoomview.xml" + "invalid format for this book: " + this.mFileName, e);
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Throwable closeError) {
                                Log.i(TAG, " [DRP][PARS]        [parsing failed] ", closeError);
                            }
                        }
                    }

                    // HotspotParseHandler throws on elements that arrive out of order. The throw
                    // ends parsing here, keeping only the hotspots finished so far.
                    HotspotParseHandler hotspotHandler = new HotspotParseHandler();
                    List<Hotspot> hotspots = hotspotHandler.hotspots;
                    try {
                        stream = ContentReader.getInstance().get("META-INF/renditionMaps/hotspots.xml");
                        if (stream != null) {
                            XMLReader reader = XMLReaderFactory.createXMLReader();
                            reader.setContentHandler(hotspotHandler);
                            InputStreamReader streamReader = new InputStreamReader(stream, "UTF-8");
                            reader.parse(new InputSource(streamReader));
                        }
                    } catch (Exception e) {
                        Log.i(TAG, " [DRP][PARS]        [parsing failed] META-INF/renditionMaps/hotspots.xml" + "invalid format for this book: " + this.mFileName, e);
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Throwable closeError) {
                                Log.i(TAG, " [DRP][PARS]        [parsing failed] ", closeError);
                            }
                        }
                    }

                    // ugc.xml has no catch of its own, so a malformed file fails the whole
                    // attempt. Its stream is closed only by the outer finally.
                    UgcParseHandler ugcHandler = new UgcParseHandler();
                    List<Note> notes = ugcHandler.mNotes;
                    stream = ContentReader.getInstance().get("OPS/ugc.xml");
                    if (stream != null) {
                        XMLReader reader = XMLReaderFactory.createXMLReader();
                        reader.setContentHandler(ugcHandler);
                        InputStreamReader streamReader = new InputStreamReader(stream, "UTF-8");
                        reader.parse(new InputSource(streamReader));
                    }

                    // Attaching extras to pages and reordering happen only for EPUB2 and EPUB3;
                    // image-archive pages are posted exactly as built.
                    if (isEpub2 || isEpub3) {
                        // EPUB2 views already carry page indices taken from their source IDs,
                        // while EPUB3 views are matched to pages by ID.
                        if (isEpub2)
                            addGVThreadsToPages(gvThreads, pages);
                        else if (isEpub3)
                            addGVThreadsToPagesEpub3(gvThreads, pages);
                        // Hotspots and notes are attached before any reversal, so they move with
                        // their pages.
                        addHotspotsToPages(hotspots, pages);
                        addNotesToPages(notes, pages);
                        // Right-to-left: pages are reversed and then renumbered by their new
                        // positions, TOC chapter numbers are mirrored across the page count, and
                        // articles are reversed. The article indices from mapping are mirrored
                        // below to match.
                        if (this.mReadingDirection == Meta.ReadingDirection.rightToLeft) {
                            Collections.reverse(pages);
                            resetPageNumbers(pages);
                            reverseTOC(toc, pages.size());
                            Collections.reverse(articles);
                        }
                        // EPUB2 only. For each page's article links, a link found in mapping gets
                        // its article index, the article records the page number, and the link is
                        // prefixed with OPS/. Links with no article are collected and removed
                        // after the loop, so the indices stay valid while it runs.
                        if (mapping != null) {
                            int pageCount = pages.size();
                            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                                Page page = pages.get(pageIndex);
                                if (page.getArticles() != null) {
                                    List<Page.ArticleLink> unmappedLinks = new ArrayList<>();
                                    List<Page.ArticleLink> links = page.getArticles();
                                    int linkCount = links.size();
                                    for (int linkIndex = 0; linkIndex < linkCount; linkIndex++) {
                                        Page.ArticleLink link = links.get(linkIndex);
                                        if (mapping.containsKey(link.getLink())) {
                                            int articleIndex = mapping.get(link.getLink());
                                            // Articles were reversed above, so the stored index is
                                            // mirrored: with 5 articles, index 1 becomes 3.
                                            if (this.mReadingDirection == Meta.ReadingDirection.rightToLeft)
                                                articleIndex = articles.size() - 1 - articleIndex;
                                            link.setIndex(articleIndex);
                                            // The page number recorded here is the one assigned by
                                            // resetPageNumbers when the book was reversed.
                                            articles.get(articleIndex).getPages()
                                                    .add(Integer.valueOf(page.getPageNumber()));
                                            link.setLink("OPS/" + link.getLink());
                                        } else {
                                            unmappedLinks.add(link);
                                        }
                                    }
                                    for (Page.ArticleLink link : unmappedLinks)
                                        links.remove(link);
                                }
                            }
                        }
                    }

                    // The file is checked again because parsing can take a while; a book that was
                    // replaced in the meantime is not posted.
                    if (!this.mFileName.equals(ContentReader.getInstance().getFileName()))
                        return;
                    // Metadata is posted first. When getProfileID returns -1, fetchProfileBlocking
                    // runs on this thread before the page, article, contents and title messages
                    // are sent.
                    mHandler.obtainMessage(934, metadata).sendToTarget();
                    if (this.mDRPActivity.getProfileID() == -1L)
                        this.mDRPActivity.fetchProfileBlocking();
                    DRPCommonActivity.timeStamp("parsing on end, sent CMD_SET_PAGES");
                    mHandler.obtainMessage(936, pages).sendToTarget();
                    mHandler.obtainMessage(932, articles).sendToTarget();
                    // The table of contents is posted only when it has entries. The title message
                    // is always sent, carrying null when no title text was found, as happens for
                    // image archives.
                    if ((toc != null) && (toc.size() > 0))
                        mHandler.obtainMessage(938, toc).sendToTarget();
                    if ((title != null) && (title.length() > 0))
                        mHandler.obtainMessage(937, title.toString()).sendToTarget();
                    else
                        mHandler.obtainMessage(937, null).sendToTarget();
                    // This return still runs the finally below, which closes the last stream
                    // opened.
                    return;
                }
            } catch (Exception e) {
                // Failures on the first two attempts are silent. On the third, the error is
                // reported only if the book is still ContentReader's current file, so an abort
                // caused by switching files stays quiet.
                if (attempt >= 2) {
                    if ((ContentReader.getInstance().getFileName() != null) && ((this.mFileName != null)
                            && (this.mFileName.equals(ContentReader.getInstance().getFileName())))) {
                        Log.e(TAG, " [DRP][PARS]        [parsing failed] OPS/replicaMap.xml\nInvalid File Format  for this book: " + this.mFileName, e);
                        if (mHandler != null) {
                            Log.i(TAG, " [DRP][PARS]        [ParsingTask send ERROR_CMD] ");
                            Message message = mHandler.obtainMessage(903,
                                    this.mDRPActivity.getResources().getString(R.string.unable_to_open_book));
                            mHandler.sendMessage(message);
                        }
                    }
                }
            } finally {
                // Closes whichever stream the variable last held. This covers streams left open by
                // an exception, as well as the ugc.xml stream.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Throwable closeError) {
                        Log.i(TAG, " [DRP][PARS]        [parsing failed] ", closeError);
                    }
                }
            }
            // Reached only after an exception, because every path through the try block returns.
            attempt++;
        }
    }

    /**
     * Adds each thread to the pages its views fall on, using each view's page number as an index
     * into pages. pageIndex remembers the last page seen in the thread, so views on pages 4, 4, 5
     * add the thread to page 4 once and to page 5 once. Indices outside the list are skipped,
     * including the -1 left for unreadable source IDs.
     */
    private void addGVThreadsToPages(List<List<GVView>> threads, List<Page> pages) {
        int pageIndex;
        if (Constants.DBG)
            Log.i(TAG, " [DRP][PARS]        [addGVThreadsToPages] ");
        if (threads == null)
            return;
        Iterator<List<GVView>> threadIterator = threads.iterator();
        while (threadIterator.hasNext()) {
            List<GVView> thread = threadIterator.next();
            pageIndex = -1;
            Iterator<GVView> viewIterator = thread.iterator();
            while (viewIterator.hasNext()) {
                GVView view = viewIterator.next();
                if (view.getPageNum() != pageIndex) {
                    pageIndex = view.getPageNum();
                    if ((pageIndex <= -1) || (pageIndex >= pages.size())) {
                        if (Constants.DBG)
                            Log.i(TAG, " [DRP][PARS]        [error in Zoom view data - bad page index during parsing] " + pageIndex);
                        continue;
                    }
                    pages.get(pageIndex).getGVThreads().add(thread);
                }
            }
        }
    }

    /**
     * Matches each view to pages by comparing the page ID with the view's source ID. On a match it
     * writes that page's number into the view and adds the thread to the page; the contains check
     * keeps a thread from being added twice when several of its views sit on one page. Every page
     * is scanned for every view.
     */
    private void addGVThreadsToPagesEpub3(List<List<GVView>> threads, List<Page> pages) {
        if (threads == null)
            return;
        if (Constants.DBG)
            Log.i(TAG, " [DRP][PARS]        [addGVThreadsToPagesEpub3] ");
        Iterator<List<GVView>> threadIterator = threads.iterator();
        while (threadIterator.hasNext()) {
            List<GVView> thread = threadIterator.next();
            Iterator<GVView> viewIterator = thread.iterator();
            while (viewIterator.hasNext()) {
                GVView view = viewIterator.next();
                Iterator<Page> pageIterator = pages.iterator();
                while (pageIterator.hasNext()) {
                    Page page = pageIterator.next();
                    if (page.getID().equals(view.getSourceId())) {
                        view.setPageNum(page.getPageNumber());
                        if (!page.getGVThreads().contains(thread))
                            page.getGVThreads().add(thread);
                        if (Constants.DBG)
                            Log.i(TAG, " [DRP][PARS]        [page file] " + page.getImage() + " [gvView sourceID] " + view.getSourceId());
                    }
                }
            }
        }
    }

    /**
     * Adds each hotspot to every page whose ID equals the hotspot's source ID. Pages without an ID
     * never receive hotspots, and a hotspot that matches no page is dropped.
     */
    private void addHotspotsToPages(List<Hotspot> hotspots, List<Page> pages) {
        if (Constants.DBG)
            Log.i(TAG, " [DRP][PARS]        [addHotspotsToPages] ");
        Iterator<Hotspot> hotspotIterator = hotspots.iterator();
        while (true) {
            if (!hotspotIterator.hasNext())
                return;
            Hotspot hotspot = hotspotIterator.next();
            Iterator<Page> pageIterator = pages.iterator();
            while (pageIterator.hasNext()) {
                Page page = pageIterator.next();
                if ((page.getID() == null) || (!page.getID().equals(hotspot.getSourceID())))
                    continue;
                page.addHotspots(hotspot);
                if (Constants.DBG)
                    Log.i(TAG, " [DRP][PARS]        [page file] " + page.getImage() + " [hotstpot sourceID] " + hotspot.getSourceID());
            }
        }
    }

    /**
     * Gives each note to the first page whose image path contains the note's source ID after the
     * first character; source ID p7 matches OPS/images/pages/p7.jpg. The break limits a note to
     * one page, and a later note for the same page overwrites its text and timestamp.
     */
    private void addNotesToPages(List<Note> notes, List<Page> pages) {
        if (Constants.DBG)
            Log.i(TAG, " [DRP][PARS]        [addNotesToPages] ");
        Iterator<Note> noteIterator = notes.iterator();
        while (true) {
            if (!noteIterator.hasNext())
                return;
            Note note = noteIterator.next();
            Iterator<Page> pageIterator = pages.iterator();
            while (pageIterator.hasNext()) {
                Page page = pageIterator.next();
                if (page.getImage().indexOf(note.getSourceId()) <= 0)
                    continue;
                page.setNote(note.getText());
                page.setNoteTimeStamp(note.getTimestamp());
                if (Constants.DBG)
                    Log.i(TAG, " [DRP][PARS]        [page file] " + page.getImage() + " [note sourceID] " + note.getSourceId());
                break;
            }
        }
    }

    /**
     * Renumbers pages 0 to n-1 by their list position. Each GV view that still pointed at a page's
     * old number is given the new one, so zoom views keep landing on the same image after
     * reversal.
     */
    private void resetPageNumbers(ArrayList<Page> pages) {
        if (Constants.DBG)
            Log.i(TAG, " [DRP][PARS]        [resetPageNumbers] ");
        if (pages != null) {
            int size = pages.size();
            // A view is renumbered at most once because a thread can hang off several pages. With
            // 10 pages reversed, the page now at 0 had old number 9, so its views move from 9 to
            // 0. Without this set, the page now at 9, whose old number was 0, would catch those
            // views again and set them to 9.
            Set<GVView> renumbered = Collections.newSetFromMap(new IdentityHashMap<GVView, Boolean>());
            for (int i = 0; i < size; i++) {
                Page page = pages.get(i);
                int oldPageNumber = page.getPageNumber();
                page.setPageNumber(i);
                List<List<GVView>> gvThreads = page.getGVThreads();
                if (gvThreads != null) {
                    Iterator<List<GVView>> threadIterator = gvThreads.iterator();
                    while (threadIterator.hasNext()) {
                        for (GVView view : threadIterator.next()) {
                            if ((view.getPageNum() == oldPageNumber) && renumbered.add(view))
                                view.setPageNum(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors each chapterNo, a 0-based page index held as text, across pageCount: with 10 pages,
     * 2 becomes 7. Text that is not a number counts as 0 and so becomes 9, the last page.
     */
    private void reverseTOC(TableOfContent toc, int pageCount) {
        if (Constants.DBG)
            Log.i(TAG, " [DRP][PARS]        [reverseTOC] ");
        if ((toc != null) && (pageCount > 0)) {
            int size = toc.size();
            for (int i = 0; i < size; i++) {
                TableOfContent.Item item = toc.get(i);
                int chapter;
                try {
                    chapter = Integer.parseInt(item.chapterNo);
                } catch (NumberFormatException e) {
                    Log.i(TAG, " [DRP][PARS]        [error trying to convert integer chapter no to string] " + e.getMessage());
                    chapter = 0;
                }
                item.chapterNo = Integer.toString(pageCount - 1 - chapter);
            }
        }
    }


    /**
     * Reads zoomview.xml into threads of GVViews. A thread element opens a new list, each view
     * joins the latest list, and a rect sets the box of the latest view. Only startElement does
     * any work; text and end tags are ignored.
     */
    private class ZoomViewHandler implements ContentHandler{
        private GVView mGVViewCur = null;
        private List<GVView> mGVViewList = null;
        /**
         * onRun takes this list before parsing. Each inner list is one thread, with its views in
         * document order.
         */
        List<List<GVView>> mGVThreads = new LinkedList<>();

        private ZoomViewHandler() {
        }

        public void characters(char[] ch, int start, int length)
                throws SAXException {
        }

        public void endDocument()
                throws SAXException {
        }

        public void endElement(String uri, String localName, String qName)
                throws SAXException {
        }

        public void endPrefixMapping(String prefix)
                throws SAXException {
        }

        public void ignorableWhitespace(char[] ch, int start, int length)
                throws SAXException {
        }

        public void processingInstruction(String target, String data)
                throws SAXException {
        }

        public void setDocumentLocator(Locator locator) {
        }

        public void startPrefixMapping(String prefix, String uri) {
        }

        public void skippedEntity(String name)
                throws SAXException {
        }

        public void startDocument()
                throws SAXException {
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            if (qName.equalsIgnoreCase("thread")) {
                this.mGVViewList = new LinkedList<>();
                this.mGVThreads.add(this.mGVViewList);
            } else if (qName.equalsIgnoreCase("view")) {
                this.mGVViewCur = null;
                this.mGVViewCur = new GVView();
                this.mGVViewList.add(this.mGVViewCur);
                // A source ID such as BN_DRP_PAGE_12 has its prefix stripped and is read as a
                // 1-based page number, giving page index 11; a bare 12 works the same way. An ID
                // that is not a number, or is below 1, leaves the index at the -1 set above.
                this.mGVViewCur.setSourceId(attributes.getValue("sourceID"));
                this.mGVViewCur.setIndex(safeParseInt(attributes.getValue("index")));
                this.mGVViewCur.setPageNum(-1);
                String sourceId = attributes.getValue("sourceID");
                int length = sourceId.length();
                // The length test leaves a bare BN_DRP_PAGE_, with nothing after it, unstripped;
                // that text then fails the number parse and keeps -1.
                if ((length > ParsingTask.BN_DRP_PAGE_STR_LEN) && (sourceId.substring(0, ParsingTask.BN_DRP_PAGE_STR_LEN).equals("BN_DRP_PAGE_")))
                    sourceId = sourceId.substring(ParsingTask.BN_DRP_PAGE_STR_LEN, length);
                int pageNumber;
                try {
                    pageNumber = Integer.parseInt(sourceId);
                } catch (NumberFormatException e) {
                    Log.i(ParsingTask.TAG, " [DRP][PARS]        [unable to parse int for gv] " + sourceId);
                    return;
                }
                if (pageNumber < 1) {
                    if (Constants.DBG)
                        Log.i(ParsingTask.TAG, " [DRP][PARS]        [invalid page index for gv] " + sourceId);
                    return;
                }
                this.mGVViewCur.setPageNum(pageNumber - 1);
            } else if ((qName.equalsIgnoreCase("rect")) && (this.mGVViewCur != null)) {
                // x, y, width and height become a RectF of left, top, right and bottom: x=10,
                // y=20, width=100, height=50 gives (10, 20, 110, 70). The rect goes to the most
                // recent view.
                float x = safeParseFloat(attributes.getValue("x"));
                float y = safeParseFloat(attributes.getValue("y"));
                float width = safeParseFloat(attributes.getValue("width"));
                float height = safeParseFloat(attributes.getValue("height"));
                RectF rect = new RectF(x, y, x + width, y + height);
                this.mGVViewCur.setRect(rect);
            }
        }

        /**
         * Text that is not a number is logged and read as 0.
         */
        private float safeParseFloat(String value) {
            try {
                float f = Float.parseFloat(value);
                return f;
            } catch (NumberFormatException e) {
                Log.i(ParsingTask.TAG, " [DRP][PARS]        [unable to parse float] " + value);
            }

            return 0.0F;
        }

        /**
         * Text that is not a number, including a missing index attribute, is logged and read as 0.
         */
        private int safeParseInt(String value) {
            try {
                int i = Integer.parseInt(value);
                return i;
            } catch (NumberFormatException e) {
                Log.e(ParsingTask.TAG, " [DRP][PARS]        [unable to parse int] " + value);
            }
            return 0;
        }
    }

    /**
     * Reads ugc.xml into Notes. An element element opens a note; its location gives the source ID
     * and timestamp; characters inside text are appended until that text element ends. Elements
     * are matched by local name, not qualified name.
     */
    private class UgcParseHandler implements ContentHandler {
        public List<Note> mNotes = new LinkedList<>();
        private Note mCurNote = null;
        private boolean mIsTextParsing;

        private UgcParseHandler() {
        }

        /**
         * Text can arrive over several characters calls, so it is appended rather than replaced.
         */
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (this.mIsTextParsing)
                this.mCurNote.appendText(new String(ch, start, length));
        }

        public void endDocument() throws SAXException {
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            // The note is added to the list only when its element closes.
            if (localName.equals("element"))
                this.mNotes.add(this.mCurNote);
            else if (localName.equals("text"))
                this.mIsTextParsing = false;
        }

        public void endPrefixMapping(String prefix) throws SAXException {
        }

        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        }

        public void processingInstruction(String target, String data) throws SAXException {
        }

        public void setDocumentLocator(Locator locator) {
        }

        public void startPrefixMapping(String prefix, String uri) {
        }

        public void skippedEntity(String name) throws SAXException {
        }

        public void startDocument() throws SAXException {
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (localName.equals("element")) {
                this.mCurNote = new Note();
                return;
            }
            if (localName.equals("location")) {
                this.mCurNote.setSourceId(attributes.getValue("sourceID"));
                String timestamp = null;
                // A timestamp attribute is parsed as a long, and a value that is not a number
                // throws and fails the attempt. Without the attribute, the current time in
                // milliseconds is stored.
                if (attributes.getIndex("timestamp") != -1)
                    timestamp = attributes.getValue("timestamp");
                if (timestamp != null) {
                    this.mCurNote.setTimestamp(Long.parseLong(timestamp));
                    return;
                }
                this.mCurNote.setTimestamp(System.currentTimeMillis());
                return;
            }
            if (localName.equals("text")) {
                this.mIsTextParsing = true;
                return;
            }
        }
    }

    /**
     * Reads the EPUB2 pub.opf. Manifest items fill the set of content paths and the page-image id
     * map. meta and identifier elements flag which mBNMeta slot the next text fills, and
     * characters writes that slot.
     */
    private class PubOpfParseHandler implements ContentHandler {
        public Metadata bnMetadata = new Metadata();
        /**
         * Every manifest href with OPS/ prefixed; onRun hands this set to the activity as
         * mContentItems.
         */
        public HashSet<String> items;
        /**
         * Maps a page-image path, with OPS/ prefixed, to its manifest id; onRun uses it to set
         * page IDs.
         */
        public HashMap<String, String> mapPageId = new HashMap<>();
        /**
         * Slot the next characters call writes: 0 for the identifier, 5 for orientation, 6 for
         * spread, -1 for none.
         */
        private int metadataIndex = -1;

        private PubOpfParseHandler() {
            this.items = new HashSet<>();
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            // Only the first characters call after a flagged element counts, because the index is
            // cleared after every call. The identifier keeps the text after its last colon, so
            // urn:uuid:1234 gives 1234; text without a colon is kept whole. Orientation and spread
            // are lowercased and kept only if listed in Constants.Xml; any other value becomes
            // auto.
            switch (this.metadataIndex) {
                case 0:
                    String identifier = new String(ch, start, length);
                    if (identifier.lastIndexOf(':') + 1 != 0)
                        this.bnMetadata.mBNMeta[0] = identifier.substring(1 + identifier.lastIndexOf(':'));
                    else
                        this.bnMetadata.mBNMeta[0] = identifier;
                    if (Constants.DBG)
                        Log.i(ParsingTask.TAG, " [DRP][PARS]        BNMetadata:UUID: " + this.bnMetadata.mBNMeta[0]);
                    break;
                case 5:
                    String orientation = new String(ch, start, length);
                    if ((Constants.Xml.META_ORIENTATION.contains(orientation.toLowerCase())))
                        this.bnMetadata.mBNMeta[5] = orientation.toLowerCase();
                    else
                        this.bnMetadata.mBNMeta[5] = "auto";
                    if (Constants.DBG)
                        Log.i(ParsingTask.TAG, " [DRP][PARS]        BNMetadata:orientation: " + this.bnMetadata.mBNMeta[5]);
                    break;
                case 6:
                    String spread = new String(ch, start, length);
                    if ((Constants.Xml.META_SPREAD.contains(spread.toLowerCase())))
                        this.bnMetadata.mBNMeta[6] = spread.toLowerCase();
                    else
                        this.bnMetadata.mBNMeta[6] = "auto";
                    if (Constants.DBG)
                        Log.i(ParsingTask.TAG, " [DRP][PARS]        BNMetadata:spread: " + this.bnMetadata.mBNMeta[6]);
                    break;
                default:
                    break;
            }
            this.metadataIndex = -1;
        }

        public void endDocument() throws SAXException {
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
        }

        public void endPrefixMapping(String prefix) throws SAXException {
        }

        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        }

        public void processingInstruction(String target, String data) throws SAXException {
        }

        public void setDocumentLocator(Locator locator) {
        }

        public void startPrefixMapping(String prefix, String uri) {
        }

        public void skippedEntity(String name) throws SAXException {
        }

        public void startDocument() throws SAXException {
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (qName.equalsIgnoreCase("item")) {
                String href = attributes.getValue("href");
                if (href != null) {
                    // Only .jpg paths under images/pages/ are mapped, such as
                    // images/pages/p001.jpg. Every href, mapped or not, goes into items.
                    if (href.matches("(.*)(images/pages/.+\\.jpg)$")) {
                        String id = attributes.getValue("id");
                        if (id != null)
                            this.mapPageId.put("OPS/" + href, id);
                    }
                    this.items.add("OPS/" + href);
                }
            } else if (qName.equalsIgnoreCase("meta")) {
                String name = attributes.getValue("name");
                // BNContentKind fills slot 2; a meta without a content attribute stores Unknown.
                if ((name != null) && (name.equals("BNContentKind"))) {
                    String content = attributes.getValue("content");
                    if (content == null)
                        this.bnMetadata.mBNMeta[2] = "Unknown";
                    else
                        this.bnMetadata.mBNMeta[2] = content;
                    if (Constants.DBG)
                        Log.i(ParsingTask.TAG, " [DRP][PARS]        BNContentType: " + this.bnMetadata.mBNMeta[2]);
                }
                String property = attributes.getValue("property");
                if ((property != null) && (property.equals("rendition:orientation")))
                    this.metadataIndex = 5;
                else if ((property != null) && (property.equals("rendition:spread")))
                    this.metadataIndex = 6;
            } else if (qName.equalsIgnoreCase("identifier")) {
                String id = attributes.getValue("id");
                if ((id != null) && (id.equals("URN")))
                    this.metadataIndex = 0;
            }
        }
    }

    /**
     * Reads the EPUB2 replicaMap.xml. curTag records the latest Pages, Articles or TOC section
     * opened and stays until another one opens. curQName is the currently open element and is
     * cleared by every end tag. characters uses both to route text, and pages, articles, TOC items
     * and the article mapping are built in document order.
     */
    private class ParsingTaskHandler implements ContentHandler {
        ArrayList<Article> articleList = new ArrayList<>();
        String curQName = null;
        String curTag = null;
        /**
         * Maps an article's file reference to its position in articleList; a repeated reference
         * keeps the later position.
         */
        HashMap<String,Integer> mapping = new HashMap<>();
        ArrayList<Page> pagesList = new ArrayList<>();
        StringBuilder title = new StringBuilder();
        TableOfContent toc = new TableOfContent();

        /**
         * Article title, Summary and byline text goes to the last article, and a TOC Summary goes
         * to the last TOC item. Text of a Title element is appended to the book title wherever it
         * appears.
         */
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            if (this.curTag != null) {
                if (this.curTag.equals("Articles")) {
                    if ((this.curQName != null) && (this.curQName.equals("title")))
                        this.articleList.get(this.articleList.size() - 1).setTitle(new String(ch, start, length));
                    else if ((this.curQName != null) && (this.curQName.equals("Summary")))
                        this.articleList.get(this.articleList.size() - 1).setSummary(new String(ch, start, length));
                    else if ((this.curQName != null) && (this.curQName.equals("byline")))
                        this.articleList.get(this.articleList.size() - 1).setByline(new String(ch, start, length));
                }
                if ((this.curTag.equals("TOC")) && (this.curQName != null) && (this.toc != null) && (this.toc.size() > 0)) {
                    TableOfContent.Item item = this.toc.get(-1 + this.toc.size());
                    if (this.curQName.equals("Summary"))
                        item.summary = new String(ch, start, length);
                }
            }
            if ((this.curQName != null) && (this.curQName.equals("Title")))
                this.title.append(new String(ch, start, length));
        }

        public void endDocument()
                throws SAXException {
        }

        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            this.curQName = null;
        }

        public void endPrefixMapping(String prefix)
                throws SAXException {
        }

        public void ignorableWhitespace(char[] ch, int start, int length)
                throws SAXException {
        }

        public void processingInstruction(String target, String data)
                throws SAXException {
        }

        public void setDocumentLocator(Locator locator) {
        }

        public void startPrefixMapping(String prefix, String uri) {
        }

        public void skippedEntity(String name)
                throws SAXException {
        }

        public void startDocument()
                throws SAXException {
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            this.curQName = qName;
            // This check runs on every element, so a long parse stops soon after ContentReader
            // switches files. The exception ends the attempt, and on the next pass onRun returns
            // at its own file check.
            if (!ParsingTask.this.mFileName.equals(ContentReader.getInstance().getFileName()))
                throw new SAXException("abort parsing");
            if ((qName.equals("Pages")) || (qName.equals("Articles")) || (qName.equals("TOC"))) {
                this.curTag = qName;
                return;
            }
            if (qName.equals("Page")) {
                if (this.curTag.equals("Pages")) {
                    Page page = new Page();
                    page.setPageNumber(safeParseInt(attributes.getValue("pageNum")));
                    int width = safeParseInt(attributes.getValue("width"));
                    int height = safeParseInt(attributes.getValue("height"));
                    DRPCommonActivity activity = ParsingTask.this.mDRPActivity;
                    // Image maximums take the raw size, while page maximums take the reduced one:
                    // 3001 by 2000 counts as 3001 by 2000 for the image and 1501 by 1000 for the
                    // page.
                    activity.setImageMaxWidth(Math.max(activity.getImageMaxWidth(), width));
                    activity.setImageMaxHeight(Math.max(activity.getImageMaxHeight(), height));
                    // Large images are shown at half size, rounded up
                    if ((width >= 2048) || (height >= 2048)) {
                        width = width / 2 + width % 2;
                        height = height / 2 + height % 2;
                    }
                    activity.setPageMaxWidth(Math.max(activity.getPageMaxWidth(), width));
                    activity.setPageMaxHeight(Math.max(activity.getPageMaxHeight(), height));
                    page.setImage("OPS/" + attributes.getValue("file"));
                    page.setThumbnail("OPS/" + attributes.getValue("thumbFile"));
                    this.pagesList.add(page);
                } else if (this.curTag.equals("TOC")) {
                    TableOfContent.Item item = this.toc.get(-1 + this.toc.size());
                    item.chapterNo = attributes.getValue("pagenum");
                    int pageIndex = Integer.parseInt(item.chapterNo);
                    item.pageNo = (pageIndex + 1);
                    if ((pageIndex >= 0) && (pageIndex < this.pagesList.size())) {
                        Page page = this.pagesList.get(pageIndex);
                        if (page.getThumbnail() != null)
                            item.thumbnail = page.getThumbnail();
                    }
                }
                return;
            }
            // A Group adds an article link, taken from its ePubTarget, to the latest page. The
            // page numbered 0 gets no link unless ARTICLE_ON_COVER_FEATURE is on.
            if (qName.equals("Group")) {
                if (this.curTag.equals("Pages")) {
                    Page page = this.pagesList.get(-1 + this.pagesList.size());
                    if ((Constants.Modes.ARTICLE_ON_COVER_FEATURE) || (page.getPageNumber() != 0)) {
                        if (page.getArticles() == null)
                            page.setArticles(new ArrayList<>());
                        page.getArticles().add(page.new ArticleLink(attributes.getValue("ePubTarget")));
                    }
                }
                return;
            }
            if (qName.equals("Article")) {
                if (this.curTag.equals("Articles")) {
                    Article article = new Article();
                    article.setRef(attributes.getValue("file"));
                    // The index recorded is the list size before the add, which is exactly where
                    // the article lands.
                    mapping.put(article.getRef(), this.articleList.size());
                    article.setArticleId(attributes.getValue("id"));
                    this.articleList.add(article);
                }
                return;
            }
            if (qName.equals("TocEntry")) {
                if (this.curTag.equals("TOC")) {
                    TableOfContent.Item item = new TableOfContent.Item();
                    item.chapterName = attributes.getValue("title");
                    this.toc.add(item);
                }
                return;
            }
        }

        /**
         * A missing or non-numeric attribute reads as 0.
         */
        private int safeParseInt(String value) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * States of HotspotParseHandler: NOT_INITIALIZED at first, MAPID_DETECTED after the map
     * element, TARGET_MAPS_DETECTED inside targetMaps, and TARGET_MAP_DETECTED inside one
     * targetMap.
     */
    private enum ParserState
    {
        ERROR,
        MAPID_DETECTED,
        NOT_INITIALIZED,
        TARGET_MAP_DETECTED,
        TARGET_MAPS_DETECTED
    }

    /**
     * Reads the EPUB3 package file. Manifest JPEG items map id to a root-relative path, and each
     * spine itemref naming such an item becomes the next page. The item with properties nav gives
     * the navigation document, and meta, identifier and dc:title fill metadata and title. Pages
     * are created only if the manifest comes before the spine, because itemref looks up ids
     * already mapped.
     */
    @SuppressLint({"DefaultLocale"})
    private class PackageOpfParseHandler implements ContentHandler{
        public Metadata mBNMetadatam;
        // Maps a manifest id to root plus href, for JPEG items only.
        public HashMap<String, String> mMapIdPath;
        // Href of the navigation document, relative to root; onRun prefixes root when opening it.
        public StringBuilder mNavXhtml;
        ArrayList<Page> mPagesList;
        private String mRoot;
        public StringBuilder title;
        // True from a dc:title start tag until the next end tag; title text is appended while it
        // is set.
        private boolean mInTitleTag;
        private int mMetadataIndex;

        public PackageOpfParseHandler(String root) {
            mMapIdPath = new HashMap<String, String>();
            mNavXhtml = new StringBuilder();
            mPagesList = new ArrayList<>();
            mMetadataIndex = -1;
            mBNMetadatam = new Metadata();
            title = new StringBuilder();
            mRoot = root;
        }

        // Title text is appended and the method returns at once, so a pending metadata flag waits
        // for a later call. Otherwise the slot rules match PubOpfParseHandler: identifier after
        // its last colon, orientation and spread lowercased if listed in Constants.Xml and auto if
        // not, and the flag cleared after one call.
        public void characters(char[] ch, int start,
                               int length) throws SAXException {
            if (mInTitleTag) {
                title.append(new String(ch, start, length));
                return;
            }
            switch (mMetadataIndex) {
                default:
                    mMetadataIndex = -1;
                    return;
                case 0:
                    String identifier = new String(ch, start,
                            length);
                    if (identifier.lastIndexOf(':') + 1 != 0)
                        mBNMetadatam.mBNMeta[0] = identifier.substring(1 + identifier
                                .lastIndexOf(':'));
                    else
                        mBNMetadatam.mBNMeta[0] = identifier;
                    if (Constants.DBG)
                        Log.i(TAG, " [DRP][PARS]        [BNMetadata:UUID] "
                                + mBNMetadatam.mBNMeta[0]);
                    break;
                case 5:
                    String orientation = new String(ch, start,
                            length);
                    if (Constants.Xml.META_ORIENTATION.contains(orientation
                            .toLowerCase()))
                        mBNMetadatam.mBNMeta[5] = orientation.toLowerCase();
                    else
                        mBNMetadatam.mBNMeta[5] = "auto";
                    if (Constants.DBG)
                        Log.i(TAG, " [DRP][PARS]        [BNMetadata:orientation] "
                                + mBNMetadatam.mBNMeta[5]);
                    break;
                case 6:
                    String spread = new String(ch, start,
                            length);
                    if (Constants.Xml.META_SPREAD
                            .contains(spread.toLowerCase()))
                        mBNMetadatam.mBNMeta[6] = spread.toLowerCase();
                    else
                        mBNMetadatam.mBNMeta[6] = "auto";
                    if (Constants.DBG)
                        Log.i(TAG, " [DRP][PARS]        [BNMetadata:spread] "
                                + mBNMetadatam.mBNMeta[6]);
                    break;
            }
            mMetadataIndex = -1;
        }

        public void endDocument() throws SAXException {}

        public void endElement(String uri, String localName,
                               String qName) throws SAXException {
            // Any end tag ends title capture, so only text before a nested element inside dc:title
            // is kept.
            mInTitleTag = false;
        }

        public void endPrefixMapping(String prefix) throws SAXException {
        }

        public void ignorableWhitespace(char[] ch, int start,
                                        int length) throws SAXException {
        }

        public void processingInstruction(String target,
                                          String data) throws SAXException {
        }

        public void setDocumentLocator(Locator locator) {
        }

        public void skippedEntity(String name) throws SAXException {
        }

        public void startDocument() throws SAXException {
        }

        public void startElement(String uri,
                                 String localName, String qName,
                                 Attributes attributes) throws SAXException {
            if (qName.equalsIgnoreCase("item")) {
                String href = attributes.getValue("href");
                String mediaType = attributes.getValue("media-type");
                // Only image/jpeg items become page candidates: id p1 with href images/p1.jpg and
                // root OPS/ maps p1 to OPS/images/p1.jpg.
                if ((href != null) && (mediaType != null)
                        && (mediaType.equals("image/jpeg"))) {
                    String id = attributes.getValue("id");
                    if (id != null) {
                        mMapIdPath.put(id, mRoot + href);
                        if (Constants.DBG)
                            Log.i(TAG,
                                    " [DRP][PARS]        [Mapping link] " + mRoot
                                            + href + "with id " + id);
                    }
                } else if ((href != null) && (mediaType != null)) {
                    // The navigation document is the XHTML item whose properties value is exactly
                    // nav.
                    if ((mediaType.equals("application/xhtml+xml"))
                            && ("nav".equals(attributes
                            .getValue("properties")))) {
                        mNavXhtml.append(href);
                    }
                }
            } else if (qName.equalsIgnoreCase("itemref")) {
                // Spine entries become pages in spine order, numbered by how many pages already
                // exist, so each page number equals its list index. itemrefs that point at
                // non-JPEG items are skipped and do not use up a number.
                String idref = attributes.getValue("idref");
                String path = mMapIdPath.get(idref);
                if (Constants.DBG)
                    Log.i(TAG, " [DRP][PARS]        [id] " + idref + " [path] " + path);
                if (path != null) {
                    Page page = new Page();
                    page.setPageNumber(mPagesList.size());
                    page.setImage(path);
                    page.setThumbnail(path);
                    page.setID(idref);
                    mPagesList.add(page);
                    if (Constants.DBG)
                        Log.i(TAG, " [DRP][PARS]        [ADD PAGE] " + page.toString());
                }
            } else if (qName.equalsIgnoreCase("meta")) {
                String name = attributes.getValue("name");
                if ((name != null) && (name.equals("BNContentKind"))) {
                    String content = attributes.getValue("content");
                    if (content == null)
                        mBNMetadatam.mBNMeta[2] = "Unknown";
                    else
                        mBNMetadatam.mBNMeta[2] = content;
                    if (Constants.DBG)
                        Log.i(TAG, " [DRP][PARS]        [BNContentType] " + mBNMetadatam.mBNMeta[2]);
                }
                String property = attributes.getValue("property");
                if ((property != null) && (property.equals("rendition:orientation")))
                    mMetadataIndex = 5;
                else if ((property != null) && (property.equals("rendition:spread")))
                    mMetadataIndex = 6;
            } else if (qName.equalsIgnoreCase("identifier")) {
                String id = attributes.getValue("id");
                if ((id != null) && (id.equals("URN")))
                    mMetadataIndex = 0;
            } else if (qName.equalsIgnoreCase("dc:title")) {
                mInTitleTag = true;
            }

        }

        public void startPrefixMapping(String prefix, String uri)
                throws SAXException
        {
        }
    }

    /**
     * Reads the EPUB3 navigation document into a table of contents. Inside a nav whose type
     * attribute is toc, each li opens an item, an a sets its href and captures the following text
     * as the name, an img with property image sets the thumbnail, and a span with property
     * description captures the summary. element names the field the next text goes to, and every
     * end tag clears it.
     */
    private class NavigationXhtmlParseHandler implements ContentHandler {
        String element = null;
        boolean inToC = false;
        TableOfContent toc = new TableOfContent();

        public void characters(char[] ch, int start, int length)
                throws SAXException {
            if ("description".equals(element)) {
                TableOfContent.Item item = toc.get(toc.size()-1);
                item.summary = new String(ch, start, length);
            }
            if ("name".equals(element)) {
                TableOfContent.Item item2 = toc.get(toc.size()-1);
                item2.chapterName = new String(ch, start, length);
            }
        }

        public void endDocument() throws SAXException {
        }

        public void endElement(String namespaceURI, String localName,
                               String qualifiedName) throws SAXException {
            element = null;
            // Closing any nav element ends collection.
            if (localName.equals("nav")) {
                inToC = false;
            }
        }

        public void endPrefixMapping(String prefix) throws SAXException {
        }

        public void ignorableWhitespace(char[] ch, int start, int length)
                throws SAXException {
        }

        public void processingInstruction(String target, String data)
                throws SAXException {
        }

        public void setDocumentLocator(Locator locator) {
        }

        public void skippedEntity(String name) throws SAXException {
        }

        public void startDocument() throws SAXException {
        }

        public void startElement(String namespaceURI, String localName,
                                 String qualifiedName, Attributes atts) throws SAXException {
            if (qualifiedName.equalsIgnoreCase("nav")
                    && "toc".equals(atts.getValue("type"))) {
                inToC = true;
            }
            if (inToC) {
                if (qualifiedName.equalsIgnoreCase("li")) {
                    TableOfContent.Item item = new TableOfContent.Item();
                    toc.add(item);
                }
                if (qualifiedName.equalsIgnoreCase("a")) {
                    // An li must already have opened an item, since a, img and span all write to
                    // the last item in toc.
                    TableOfContent.Item item2 = toc.get(toc.size()-1);
                    item2.chapterNo = atts.getValue("href");
                    element = "name";
                }
                if (qualifiedName.equalsIgnoreCase("img")
                        && "image".equals(atts.getValue("property"))) {
                    TableOfContent.Item item3 = toc.get(toc.size()-1);
                    // Thumbnail paths are built as OPS/images/pages/ plus the src value, not
                    // resolved against the package root.
                    item3.thumbnail = "OPS/images/pages/"
                            + atts.getValue("src");
                }
                if (qualifiedName.equalsIgnoreCase("span")
                        && "description".equals(atts.getValue("property"))) {
                    element = "description";
                }
            }
        }

        public void startPrefixMapping(String prefix, String uri)
                throws SAXException {
        }
    }

    /**
     * Reads hotspots.xml as a strict nesting: a map with mapID hotspots, then targetMaps, then
     * targetMap elements whose sourceTarget, rect or point, and link children fill one Hotspot.
     * Elements out of order throw SAXException and end the parse. Hotspots closed before that
     * point remain in the list onRun already holds.
     */
    private class HotspotParseHandler implements ContentHandler {
        public List<Hotspot> hotspots = new LinkedList<Hotspot>();
        private Hotspot curHotspot = null;
        ParsingTask.ParserState state = ParsingTask.ParserState.NOT_INITIALIZED;

        public void characters(char[] ch, int start, int length)
                throws SAXException {
        }

        public void endDocument() throws SAXException {
        }

        public void endElement(String namespaceURI, String localName,
                               String qualifiedName) throws SAXException {
            if (Constants.DBG)
                Log.i(TAG, " [DRP][PARS]        [endElement] " + qualifiedName
                        + "/" + localName);
            // Closing a targetMap stores the finished hotspot and returns to TARGET_MAPS_DETECTED
            // for the next one; closing targetMaps returns to MAPID_DETECTED.
            if (localName.equalsIgnoreCase("targetMap")) {
                if (state == ParsingTask.ParserState.TARGET_MAP_DETECTED) {
                    if (Constants.DBG)
                        Log.i(TAG,
                                " [DRP][PARS]        [completed parsing of hotspot] "
                                        + curHotspot);
                    state = ParsingTask.ParserState.TARGET_MAPS_DETECTED;
                    hotspots.add(curHotspot);
                    curHotspot = null;
                }
            }else if(localName.equalsIgnoreCase("targetMaps") && state == ParsingTask.ParserState.TARGET_MAPS_DETECTED) {
                state = ParsingTask.ParserState.MAPID_DETECTED;
                if(Constants.DBG) {
                    Log.i(TAG, " [DRP][PARS]        [Total number of hotspots] " + hotspots.size());
                }
            }
        }

        public void endPrefixMapping(String prefix) throws SAXException {
        }

        public void ignorableWhitespace(char[] ch, int start, int length)
                throws SAXException {
        }

        public void processingInstruction(String target, String data)
                throws SAXException {
        }

        public void setDocumentLocator(Locator locator) {
        }

        public void skippedEntity(String name) throws SAXException {
        }

        public void startDocument() throws SAXException {
        }

        public void startElement(String namespaceURI, String localName,
                                 String qualifiedName, Attributes atts) throws SAXException {
            if(qualifiedName.equalsIgnoreCase("map")) {
                // Any map element whose mapID is not hotspots, compared without regard to case,
                // aborts the whole file.
                if(!atts.getValue("mapID").equalsIgnoreCase("hotspots")){
                    throw new SAXException(" [DRP][PARS]        [Abort parsing, MAPID miss-match] ");
                }
                state = ParsingTask.ParserState.MAPID_DETECTED;
            }else if(qualifiedName.equalsIgnoreCase("targetMaps")) {
                if(state == ParsingTask.ParserState.MAPID_DETECTED){
                    state = ParsingTask.ParserState.TARGET_MAPS_DETECTED;
                }else {
                    throw new SAXException(" [DRP][PARS]      [Abort parsing, targetMaps detected before valid MAPID] ");
                }
            }else if(qualifiedName.equalsIgnoreCase("targetMap")) {
                if(state == ParsingTask.ParserState.TARGET_MAPS_DETECTED) {
                    state = ParsingTask.ParserState.TARGET_MAP_DETECTED;
                    curHotspot = new Hotspot();
                }else {
                    new SAXException(" [DRP][PARS]      [Abort parsing, targetMap detected before valid targetMap] ");
                }
            }else if(qualifiedName.equalsIgnoreCase("sourceTarget")) {
                if(state != ParsingTask.ParserState.TARGET_MAP_DETECTED) {
                    throw new SAXException("Abort parsing, sourceTarget w/o targetMap");
                }
                curHotspot.setSourceID(atts.getValue("sourceID"));
            }else if(qualifiedName.equalsIgnoreCase("rect")) {
                // rect and point need a current hotspot. After a targetMap closes, curHotspot is
                // null until the next targetMap opens.
                if(this.curHotspot==null) {
                    throw new SAXException(" [DRP][PARS]        [Abort parsing: res element w/o sourceTarget] ");
                }
                float x = safeParseFloat(atts.getValue("x"));
                float y = safeParseFloat(atts.getValue("y"));
                float width = safeParseFloat(atts.getValue("width"));
                float height = safeParseFloat(atts.getValue("height"));
                // x=5, y=8, width=20, height=10 gives left 5, top 8, right 25, bottom 18.
                RectF rect = new RectF(x,y,x+width,y+height);
                this.curHotspot.setRect(rect);
            }else if(qualifiedName.equalsIgnoreCase("point")){
                if(this.curHotspot==null) {
                    throw new SAXException("Abort parsing: point element w/o sourceTarget");
                }
                float x = safeParseFloat(atts.getValue("x"));
                float y = safeParseFloat(atts.getValue("y"));
                // A point is stored as a zero-size rectangle at x, y.
                RectF rect = new RectF(x,y,x,y);
                this.curHotspot.setRect(rect);
            }else if(qualifiedName.equalsIgnoreCase("link")) {
                if(state != ParsingTask.ParserState.TARGET_MAP_DETECTED) {
                    throw new SAXException(" [DRP][PARS]        [Abort parsing, destTarget w/o targetMap] ");
                }
                // An href becomes a web link; only when href is absent is cfi read as an in-book
                // link.
                String link = atts.getValue("href");
                if(link!=null) {
                    this.curHotspot.setWebLink(link);
                    if(Constants.DBG) {
                        Log.i(TAG, " [DRP][PARS]        [setting weblink] " + link);
                    }
                }else {
                    link = atts.getValue("cfi");
                    if(link!=null) {
                        this.curHotspot.setCfiLink(link);
                        if(Constants.DBG) {
                            Log.i(TAG, " [DRP][PARS]        [setting cfilink] " + link + " [as] " + this.curHotspot.getLink());
                        }
                    }
                }
            }
        }

        private float safeParseFloat(String value) {
            try {
                return Float.parseFloat(value);
            } catch (NumberFormatException ex) {
                Log.i(TAG, " [DRP][PARS]        [unable to parse float] " + value);
            }
            return 0;
        }

        public void startPrefixMapping(String prefix, String uri)
                throws SAXException {
        }
    }

    /**
     * Collects the full-path attribute of rootfile elements from container.xml. Each one is
     * appended, so onRun gets a single usable path when the file lists one rootfile.
     */
    private class ContainerXmlParseHandler implements ContentHandler {
        StringBuilder rootfile;

        public ContainerXmlParseHandler() {
            rootfile = new StringBuilder();
        }

        public void characters(char[] ch, int start, int length)
                throws SAXException {

        }

        public void endDocument() throws SAXException {
        }

        public void endElement(String namespaceURI, String localName,
                               String qualifiedName) throws SAXException {
        }

        public void endPrefixMapping(String prefix) throws SAXException {
        }

        public void ignorableWhitespace(char[] ch, int start, int length)
                throws SAXException {
        }

        public void processingInstruction(String target, String data)
                throws SAXException {
        }

        public void setDocumentLocator(Locator locator) {
        }

        public void skippedEntity(String name) throws SAXException {
        }

        public void startDocument() throws SAXException {
        }

        public void startElement(String namespaceURI, String localName,
                                 String qualifiedName, Attributes atts) throws SAXException {
            if (qualifiedName.equals("rootfile")) {
                rootfile.append(atts.getValue("full-path"));
            }
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {


        }
    }

}
