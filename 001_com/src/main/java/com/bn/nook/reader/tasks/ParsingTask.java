/*
 * Parses an opened book archive into pages, articles, a table of contents, a title and metadata,
 * then posts each result to mHandler as a message. onRun reads META-INF/container.xml first; if
 * that entry is absent, the archive is treated as a set of images that become pages. Otherwise the
 * presence of OPS/replicaMap.xml selects the EPUB2 path (replica map plus OPS/pub.opf), and its
 * absence selects the EPUB3 path (the package OPF named by the container, then its navigation
 * document). Zoom view, hotspot and note files are then parsed by their own SAX handlers and
 * attached to the pages, after which right-to-left books are reversed and renumbered. The code
 * checks that ContentReader still has the same file open before starting, while parsing the
 * replica map, and before posting, and it makes up to three attempts before posting an error
 * message.
 */
package com.bn.nook.reader.tasks;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.os.Message;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.epub.Meta.ReadingDirection;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.content.Constants;
import com.bn.nook.reader.content.ContentReader;
import com.bn.nook.reader.lib.model.TableOfContent;
import com.bn.nook.reader.lib.model.TableOfContent.Item;
import com.bn.nook.reader.model.Article;
import com.bn.nook.reader.model.DrpNote;
import com.bn.nook.reader.model.DrpPage;
import com.bn.nook.reader.model.DrpPage.ArticleLink;
import com.bn.nook.reader.model.GVView;
import com.bn.nook.reader.model.Hotspot;
import com.bn.nook.reader.model.Metadata;
import com.bn.nook.util.ReaderUtils;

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

/**
 * Task whose onRun does all the parsing on the calling thread and hands results over through
 * mHandler; the inner ContentHandler classes write into fields that onRun grabs before calling
 * parse, so results are read from the same objects the handlers fill.
 */
public class ParsingTask extends BaseTask {
    private static final String TAG = ParsingTask.class.getSimpleName();

    // Constant length of structural string "BN_DRP_PAGE_" w/ ID for hi-res
    // zoomview
    private static final int BN_DRP_PAGE_STR_LEN = "BN_DRP_PAGE_".length();

    /**
     * Activity that receives the parsed content item paths and the running maximum image and page
     * sizes, and that supplies the accepted image MIME types and the error string resource.
     */
    private ReaderActivity mReaderActivity;
    /**
     * Name of the book this task parses; it is compared with ContentReader's current file name to
     * detect that another book was opened, and the same String object is the monitor for onRun's
     * synchronized block.
     */
    private String mFileName = "";

    /**
     * The direction the book should be read in.
     */
    private ReadingDirection mReadingDirection = ReadingDirection.leftToRight;

    /**
     * States of HotspotParseHandler as it descends map, then targetMaps, then targetMap; elements
     * met in the wrong state abort that parse.
     */
    private enum ParserState {
        NOT_INITIALIZED,
        MAPID_DETECTED,
        TARGET_MAPS_DETECTED,
        TARGET_MAP_DETECTED,
        ERROR
    }

    /**
     * The reading direction decides whether onRun reverses pages, TOC and articles after attaching
     * zoom views, hotspots and notes.
     */
    public ParsingTask(String fileName, ReaderActivity readerActivity,
            ReadingDirection readingDirection) {
        mFileName = fileName;
        mReaderActivity = readerActivity;
        mReadingDirection = readingDirection;
    }

    @Override
    public void onRun() {
        Log.d(TAG, "onRun");

        // One stream variable is reused for every entry read, so the outer finally can close
        // whichever stream is still open when an exception leaves an attempt.
        InputStream is = null;

        // Holds the archive entry currently being read; it is the lookup key for ContentReader and
        // appears in the failure logs.
        String debugTag = null;
        // Up to three attempts, the error is only reported after the last one
        for (int i = 0; i < 3; i++) {
            // Any exception that escapes this block ends the current attempt and goes to the catch
            // below; only a full run reaches the break that ends the loop.
            try {
                // Locks on the String instance held in mFileName, so only tasks sharing that same
                // object are serialized here.
                synchronized (mFileName) {
                    // Another book has been opened in the meantime
                    if (!mFileName.equals(ContentReader.getInstance().getFileName())) {
                        // Returns without posting anything, so the activity gets no result and no
                        // error for a book it has already left.
                        return;
                    }

                    Log.d(TAG, "mFileName");

                    // Parse metadata and book structure
                    debugTag = "META-INF/container.xml";
                    is = ContentReader.getInstance().get(debugTag);
                    // These results are filled by whichever path runs below; a path that does not
                    // set one leaves it null, and it is posted as null.
                    TableOfContent toc = null;
                    StringBuilder title = null;
                    ArrayList<Article> articles = null;
                    ArrayList<DrpPage> pages = null;
                    Metadata meta = null;
                    StringBuilder rootfile = null;

                    // Marks the image-archive path, which skips the replica map, OPF, zoom-view
                    // pairing and article linking below.
                    boolean isCbz = false;
                    // A missing container.xml is taken as the sign of an image archive rather than
                    // an EPUB.
                    if (is == null) {
                        isCbz = true;
                        if (Constants.DBG) {
                            Log.i(TAG, " [DRP][PARS]        [CBZ] ");
                        }
                        // .CBZ case
                        pages = new ArrayList<DrpPage>();
                        articles = new ArrayList<Article>();
                        toc = new TableOfContent();

                        title = new StringBuilder();
                        meta = new Metadata();
                        // Slot 2 of mBNMeta is the same slot the OPF handlers fill from the
                        // BNContentKind meta element.
                        meta.mBNMeta[2] = "CBZ";

                        Set<String> imagesMIMETypes = mReaderActivity.getImageMIMETypes();

                        // Counts only accepted images, so page numbers stay contiguous: entries
                        // a.jpg, readme.txt, b.png give pages 0 and 1 when both image types are in
                        // the accepted set, in the order getNames returns them.
                        int pageNumber = 0;
                        for (String pageFile : ContentReader.getInstance().getNames()) {
                            if (imagesMIMETypes.contains(ReaderUtils.getMimeType(pageFile))) {
                                DrpPage page = new DrpPage();
                                page.setPageNumber(pageNumber);
                                page.setImage(pageFile);
                                page.setThumbnail(pageFile);
                                pages.add(page);
                                pageNumber++;
                            }
                        }
                    } else {
                        // EPUB - find the package file named by the container
                        try {
                            // The handler's StringBuilder is captured before parsing; the handler
                            // appends into that same instance, so rootfile holds the package path
                            // once parse returns.
                            ContainerXmlParseHandler defaultHandler = new ContainerXmlParseHandler();
                            rootfile = defaultHandler.rootfile;

                            XMLReader reader = XMLReaderFactory.createXMLReader();
                            reader.setContentHandler(defaultHandler);
                            // The container is decoded as UTF-8 regardless of any encoding
                            // declared in the XML.
                            InputStreamReader isReader = new InputStreamReader(is, "UTF-8");
                            InputSource source = new InputSource(isReader);

                            reader.parse(source);
                            if (Constants.DBG) {
                                Log.i(TAG, " [DRP][PARS]        [rootfile] " + (rootfile != null));
                            }
                        } catch (Exception e) {
                            // A failed container parse is only logged; rootfile keeps whatever was
                            // appended before the failure, possibly nothing, and the EPUB3 branch
                            // still uses it.
                            Log.i(TAG, " [DRP][PARS]        [parsing failed] " + debugTag + "invalid format for this book: " + mFileName, e);
                        } finally {
                            try {
                                if (is != null) {
                                    is.close();
                                }
                            } catch (Throwable e) {
                                Log.i(TAG, " [DRP][PARS]        [parsing failed] ", e);
                            }
                        }
                        is = null;
                    }

                    boolean isEpub2 = false;
                    boolean isEpub3 = false;
                    // Maps an article file reference to its index in the article list; only the
                    // EPUB2 handler fills it, so the article-link pass further down runs only for
                    // EPUB2 books.
                    HashMap<String, Integer> mapping = null;

                    if (!isCbz) {
                        // EPUB2 books carry OPS/replicaMap.xml, all others are read as EPUB3
                        debugTag = "OPS/replicaMap.xml";
                        is = ContentReader.getInstance().get(debugTag);
                        // The mere presence of the replica map decides between the two EPUB
                        // layouts; its content is parsed next.
                        if (is != null) {
                            isEpub2 = true;
                            if (Constants.DBG) {
                                Log.i(TAG, " [DRP][PARS]        [EPUB2] ");
                            }
                        } else {
                            isEpub3 = true;
                            if (Constants.DBG) {
                                Log.i(TAG, " [DRP][PARS]        [EPUB3] ");
                            }
                        }

                        // EPUB2, parsed from replicaMap.xml
                        if (isEpub2) {
                            // The handler's lists, TOC and title are captured before parse and
                            // filled in place by its callbacks.
                            ParsingTaskHandler parsingTaskHandler = new ParsingTaskHandler();
                            articles = parsingTaskHandler.articleList;
                            pages = parsingTaskHandler.pagesList;
                            toc = parsingTaskHandler.toc;
                            title = parsingTaskHandler.title;

                            XMLReader reader = XMLReaderFactory.createXMLReader();
                            reader.setContentHandler(parsingTaskHandler);
                            InputStreamReader isReader = new InputStreamReader(is, "UTF-8");
                            InputSource source = new InputSource(isReader);
                            // Errors here are not caught locally, so a malformed replica map, or
                            // the abort thrown when another book is opened, ends the whole attempt
                            // in the outer catch.
                            reader.parse(source);
                            mapping = parsingTaskHandler.mapping;

                            // Parse pub.opf for metadata and the IDs of the page images
                            PubOpfParseHandler pubOpfHandler = new PubOpfParseHandler();
                            // mapPageId links a page image path to its manifest item ID; the IDs
                            // are later matched against hotspot source IDs.
                            HashMap<String, String> mapPageId = pubOpfHandler.mapPageId;
                            meta = pubOpfHandler.bnMetadata;
                            // The replica map stream is closed before the variable is reused for
                            // pub.opf.
                            is.close();
                            is = ContentReader.getInstance().get("OPS/pub.opf");
                            if (is != null) {
                                try {
                                    XMLReader opfReader = XMLReaderFactory.createXMLReader();
                                    opfReader.setContentHandler(pubOpfHandler);
                                    // pub.opf is decoded through inputStreamToReader, which
                                    // honours a byte order mark, instead of the fixed UTF-8 used
                                    // for the other files.
                                    Reader opfStreamReader = inputStreamToReader(is);
                                    opfReader.parse(new InputSource(opfStreamReader));
                                    // Runs after the OPF parse, so the page list from the replica
                                    // map is complete; a page whose image path has no manifest
                                    // entry keeps no ID and later gets no hotspots.
                                    for (DrpPage page : pages) {
                                        if (mapPageId.containsKey(page.getImage())) {
                                            page.setID(mapPageId.get(page.getImage()));
                                        }
                                    }
                                    // Hands the set of all manifest paths, each prefixed with
                                    // "OPS/", to the activity.
                                    mReaderActivity.mContentItems = pubOpfHandler.items;
                                } catch (Exception e) {
                                    // A failing pub.opf parse is only logged; meta keeps whatever
                                    // the handler stored before the failure, and page IDs and
                                    // content items may be unset.
                                    Log.i(TAG, " [DRP][PARS]        [Parsing Pub.opf error] " + e.toString());
                                } finally {
                                    try {
                                        if (is != null) {
                                            is.close();
                                        }
                                    } catch (Throwable e) {
                                        Log.i(TAG, " [DRP][PARS]        [parsing failed] ", e);
                                    }
                                }
                            }
                        }
                        // EPUB3
                        if (isEpub3) {
                            // The container's full-path is used as the package document name, for
                            // example "OPS/package.opf".
                            debugTag = rootfile.toString();
                            is = ContentReader.getInstance().get(debugTag);
                            String root = rootfile.toString();
                            // Keeps everything up to and including the last slash, so
                            // "OPS/package.opf" gives the root "OPS/"; a path with no slash gives
                            // lastIndexOf -1 and an empty root.
                            root = root.substring(0, root.lastIndexOf("/") + 1);

                            // Parse the OPF
                            PackageOpfParseHandler handler = new PackageOpfParseHandler(root);
                            pages = handler.mPagesList;
                            meta = handler.mBNMetadatam;
                            StringBuilder debugNavXhtml = handler.mNavXhtml;
                            title = handler.title;
                            XMLReader reader = XMLReaderFactory.createXMLReader();
                            reader.setContentHandler(handler);
                            InputStreamReader isReader = new InputStreamReader(is, "UTF-8");
                            InputSource input = new InputSource(isReader);

                            reader.parse(input);
                            // EPUB3 books carry no article data here, so the list stays empty and
                            // no article links are resolved.
                            articles = new ArrayList<Article>();

                            // Parse navigation xhtml
                            if (Constants.DBG) {
                                Log.i(TAG, " [DRP][PARS]        [navigation xhtml] " + debugNavXhtml.toString());
                            }
                            // The OPF stream is closed before the variable is reused for the
                            // navigation document.
                            is.close();
                            is = ContentReader.getInstance().get(root + debugNavXhtml.toString());
                            if (is != null) {
                                NavigationXhtmlParseHandler navHandler = new NavigationXhtmlParseHandler();
                                // The handler's TOC is captured before parsing; its raw entries
                                // are filtered into a new TOC below.
                                TableOfContent items = navHandler.toc;
                                try {
                                    XMLReader navReader = XMLReaderFactory.createXMLReader();
                                    navReader.setContentHandler(navHandler);
                                    isReader = new InputStreamReader(is, "UTF-8");
                                    input = new InputSource(isReader);
                                    navReader.parse(input);
                                } catch (Exception e) {
                                    Log.i(TAG, " [DRP][PARS]        [Parsing navigation.xhtml error] " + e.toString());
                                } finally {
                                    try {
                                        if (is != null) {
                                            is.close();
                                        }
                                    } catch (Throwable e) {
                                        Log.i(TAG, " [DRP][PARS]        [parsing failed] ", e);
                                    }
                                }

                                // Only navigation entries whose target matches a page image reach
                                // the posted TOC; failures in the nav parse above leave whatever
                                // entries were read.
                                toc = new TableOfContent();
                                for (int tocIndex = 0; tocIndex < items.size(); tocIndex++) {
                                    Item tocItem = items.get(tocIndex);
                                    // An href starting with "../" has those three characters
                                    // replaced by root: with root "OPS/text/", "../p1.jpg" becomes
                                    // "OPS/text/p1.jpg".
                                    if (tocItem.chapterNo != null
                                            && tocItem.chapterNo.startsWith("../")) {
                                        tocItem.chapterNo = root + tocItem.chapterNo.substring(3);
                                    }
                                    // The thumbnail falls back to the target path, copied before
                                    // chapterNo is overwritten with a page index below.
                                    if (tocItem.thumbnail == null) {
                                        tocItem.thumbnail = tocItem.chapterNo;
                                    }

                                    // Figure out page number
                                    int pageNo = 0;
                                    // Linear search for the page showing this entry's image; on a
                                    // match chapterNo becomes the zero-based index and pageNo the
                                    // one-based number, so the third page gives "2" and 3; an
                                    // entry with no matching page is dropped.
                                    for (DrpPage page : pages) {
                                        if (page.getImage().equals(tocItem.chapterNo)) {
                                            tocItem.chapterNo = pageNo + "";
                                            tocItem.pageNo = pageNo + 1;
                                            toc.add(tocItem);
                                            break;
                                        }
                                        pageNo++;
                                    }
                                }
                            }
                        }
                    }

                    // Parse zoom view data
                    List<List<GVView>> mGESThreads = null;
                    // The handler's thread list is captured before parsing, so an absent or
                    // failing zoomview.xml leaves an empty or partly filled list.
                    ZoomViewHandler zoomViewHandler = new ZoomViewHandler();
                    mGESThreads = zoomViewHandler.mGVThreads;
                    try {
                        is = ContentReader.getInstance().get("META-INF/renditionMaps/zoomview.xml");
                        if (is != null) {
                            XMLReader reader = XMLReaderFactory.createXMLReader();
                            reader.setContentHandler(zoomViewHandler);
                            InputStreamReader isReader = new InputStreamReader(is, "UTF-8");
                            InputSource source = new InputSource(isReader);
                            reader.parse(source);
                        }
                    } catch (Exception e) {
                        // Zoom view failures are only logged, so threads read before the error are
                        // kept and still attached to pages.
                        Log.i(TAG, " [DRP][PARS]        [parsing failed] " + "META-INF/renditionMaps/zoomview.xml" + "invalid format for this book: " + mFileName, e);
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } catch (Throwable e) {
                            Log.i(TAG, " [DRP][PARS]        [parsing failed] ", e);
                        }
                    }

                    is = null;

                    // Parse hotspot data
                    List<Hotspot> hotspots = null;

                    // The hotspot list is captured before parsing and filled in place; completed
                    // hotspots remain in it even if the parse is aborted later.
                    HotspotParseHandler hotspotParseHandler = new HotspotParseHandler();
                    hotspots = hotspotParseHandler.hotspots;

                    try {
                        is = ContentReader.getInstance().get("META-INF/renditionMaps/hotspots.xml");
                        if (is != null) {
                            XMLReader reader = XMLReaderFactory.createXMLReader();
                            reader.setContentHandler(hotspotParseHandler);
                            InputStreamReader isReader = new InputStreamReader(is, "UTF-8");
                            InputSource source = new InputSource(isReader);
                            reader.parse(source);
                        }
                    } catch (Exception e) {
                        // HotspotParseHandler aborts by throwing SAXException on out-of-order
                        // elements; that lands here and is only logged.
                        Log.i(TAG, " [DRP][PARS]        [parsing failed] " + "META-INF/renditionMaps/hotspots.xml" + "invalid format for this book: " + mFileName, e);

                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } catch (Throwable e) {
                            Log.i(TAG, " [DRP][PARS]        [parsing failed] ", e);
                        }
                    }

                    // Parse Annotation data
                    List<DrpNote> notes = null;
                    // Unlike zoom view and hotspot data, the note file is parsed without a local
                    // catch, so a malformed ugc.xml fails the whole attempt.
                    UgcParseHandler ugcParseHandler = new UgcParseHandler();
                    notes = ugcParseHandler.mNotes;
                    is = ContentReader.getInstance().get("OPS/ugc.xml");
                    if (is != null) {
                        XMLReader reader = XMLReaderFactory.createXMLReader();
                        reader.setContentHandler(ugcParseHandler);
                        InputStreamReader isReader = new InputStreamReader(is, "UTF-8");
                        InputSource source = new InputSource(isReader);
                        reader.parse(source);
                    }

                    // Image archives skip all of this, so their pages get no zoom views, hotspots,
                    // notes or article links and are never reversed.
                    if (isEpub2 || isEpub3) {
                        if(isEpub2) {
                            // EPUB2 pairs views with pages by the page number parsed from each
                            // view's source ID; EPUB3 pairs them by matching the source ID with
                            // the page's manifest ID.
                            addGVThreadsToPages(mGESThreads, pages);
                        } else if(isEpub3) {
                            addGVThreadsToPagesEpub3(mGESThreads, pages);
                        }
                        addHotspotsToPages(hotspots, pages);
                        addNotesToPages(notes, pages);
                        // Reversal happens after attaching, so resetPageNumbers can move zoom view
                        // page numbers along with their pages.
                        if (mReadingDirection == ReadingDirection.rightToLeft) {
                            Collections.reverse(pages);
                            resetPageNumbers(pages);
                            // Reverse TOC
                            reverseTOC(toc, pages.size());
                            // Articles are reversed too, but mapping still holds indexes in the
                            // original order; the index is mirrored below to match.
                            Collections.reverse(articles);
                        }

                        // Resolve the article links of the pages to article indexes
                        if (mapping != null) {
                            // Links with no known article are collected first and removed after
                            // the scan, so the list is not changed while it is being walked.
                            List<ArticleLink> pagesIndexes = null;
                            int current = 0;
                            int length = pages.size();
                            while (current < length) {
                                DrpPage page = pages.get(current);
                                current++;
                                // Pages with no Group entries have a null article list and are
                                // skipped.
                                if (page.getArticles() == null) {
                                    // No linked articles, continue
                                    continue;
                                }
                                // Remove all ref to unknown articles
                                pagesIndexes = new ArrayList<ArticleLink>();
                                List<ArticleLink> linkedArticles = page.getArticles();
                                int sizeOfLinkedArticles = linkedArticles.size();
                                int indexOfLinkedArticles = 0;
                                while (indexOfLinkedArticles < sizeOfLinkedArticles) {
                                    ArticleLink a = linkedArticles.get(indexOfLinkedArticles);
                                    indexOfLinkedArticles++;
                                    // Mapping keys are the bare file attribute of Article
                                    // elements, so a Group target must equal one exactly to be
                                    // resolved.
                                    if (mapping.containsKey(a.getLink())) {
                                        int articleIndex = mapping.get(a.getLink());
                                        if (mReadingDirection == ReadingDirection.rightToLeft) {
                                            // Mirrors the original index into the reversed list:
                                            // with 5 articles, original index 1 becomes 3.
                                            articleIndex = articles.size() - 1 - articleIndex;
                                        }
                                        a.setIndex(articleIndex);

                                        // Set the page in the article map
                                        articles.get(articleIndex).getPages()
                                                .add(page.getPageNumber());
                                        // The "OPS/" prefix is added only after the lookup,
                                        // because mapping keys have no prefix.
                                        a.setLink("OPS/" + a.getLink());
                                    } else {
                                        pagesIndexes.add(a);
                                    }
                                }
                                for (ArticleLink index : pagesIndexes) {
                                    linkedArticles.remove(index);
                                }
                            }
                        }
                    }
                    // Second check, after all parsing, so results for a book that was closed
                    // meanwhile are never posted.
                    if (mFileName.equals(ContentReader.getInstance().getFileName())) {
                        // Posts metadata, pages and articles with codes 934, 936 and 932, the TOC
                        // with 938 only when it has entries, and the title with 937, sent as null
                        // when empty.
                        mHandler.obtainMessage(934, meta).sendToTarget();
                        mHandler.obtainMessage(936, pages).sendToTarget();
                        mHandler.obtainMessage(932, articles).sendToTarget();
                        if (toc != null && toc.size() > 0) {
                            mHandler.obtainMessage(938, toc).sendToTarget();
                        }
                        if (title != null && title.length() > 0) {
                            mHandler.obtainMessage(937, title.toString()).sendToTarget();
                        } else {
                            mHandler.obtainMessage(937, null).sendToTarget();
                        }
                    } else {
                        // Another book is now open; the task ends without posting.
                        return;
                    }
                    // If parsing succeeded, break out of loop
                    break;
                }
            } catch (Exception e) {
                // Only the third failure is reported; earlier failures silently start another
                // attempt, which rereads every file from the start.
                if (i >= 2) {
                    // An error is posted only if the failing book is still the one open, so
                    // switching books mid-parse produces no error dialog.
                    if (ContentReader.getInstance().getFileName() != null
                            && mFileName != null
                            && mFileName.equals(ContentReader.getInstance().getFileName())) {
                        Log.e(TAG, " [DRP][PARS]        [parsing failed] " + "OPS/replicaMap.xml"
                                + "\nInvalid File Format " + " for this book: " + mFileName, e);
                        if (mHandler != null) {
                            Log.i(TAG, " [DRP][PARS]        [ParsingTask send ERROR_CMD] ");
                            // Code 903 carries the localized cannot-open-book message as the
                            // object.
                            Message msg = mHandler.obtainMessage(903, mReaderActivity
                                    .getResources().getString(R.string.error_cannot_open_book));
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            } finally {
                try {
                    // Closes whatever stream was open when the attempt ended, whether it succeeded
                    // or failed.
                    if (is != null) {
                        is.close();
                    }
                } catch (Throwable e) {
                    Log.i(TAG, " [DRP][PARS]        [parsing failed] ", e);
                }
            }
        }
    }

    /**
     * Chooses a charset from a leading byte order mark: FF FE gives UTF-16LE, FE FF gives UTF-16BE
     * and EF BB BF gives UTF-8, and in those cases the mark is consumed so the reader starts after
     * it; with no mark the stream is reset and read with the platform default charset.
     */
    public Reader inputStreamToReader(InputStream is) throws IOException {
        // The mark must cover three bytes so reset can return to the first byte after up to three
        // reads.
        is.mark(3);
        int bom0 = is.read();
        int bom1 = is.read();
        if (bom0 == 255 && bom1 == 254) {
            return new InputStreamReader(is, "UTF-16LE");
        }
        if (bom0 == 254 && bom1 == 255) {
            return new InputStreamReader(is, "UTF-16BE");
        }
        // The third byte is read only when the first two are not a UTF-16 mark.
        int bom2 = is.read();
        if (bom0 == 239 && bom1 == 187 && bom2 == 191) {
            return new InputStreamReader(is, "UTF-8");
        }
        // No byte order mark, read from the start with the default charset
        is.reset();
        return new InputStreamReader(is);
    }

    /**
     * 
     * Add Groups and Page-Links (Articles) to page list
     * 
     */
    private class ParsingTaskHandler implements ContentHandler {

        /**
         * Articles in document order; an article's position here is the value stored for it in
         * mapping.
         */
        ArrayList<Article> articleList = new ArrayList<Article>();
        /**
         * Pages in the order Page elements appear under Pages; TOC entries look pages up by
         * position in this list.
         */
        ArrayList<DrpPage> pagesList = new ArrayList<DrpPage>();
        /**
         * TOC built from TocEntry elements; a following Page element fills in the target page of
         * the last entry.
         */
        TableOfContent toc = new TableOfContent();
        /**
         * Article file attribute to article index; a repeated file value overwrites the earlier
         * index.
         */
        HashMap<String, Integer> mapping = new HashMap<String, Integer>();
        /**
         * Concatenated text of Title elements.
         */
        StringBuilder title = new StringBuilder();

        /**
         * Name of the element most recently started; cleared by any end tag, so text that follows
         * a nested element's end is not assigned to the outer element.
         */
        String curQName = null;
        /**
         * The enclosing section, one of Pages, Articles or TOC; it is set when a section starts
         * and not cleared at its end, so it stays until the next section begins.
         */
        String curTag = null;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException {
            curQName = qName;

            // Stop parsing as soon as another book has been opened
            if (!mFileName.equals(ContentReader.getInstance().getFileName())) {
                // The exception makes reader.parse fail, and onRun's outer catch ends the attempt.
                throw new SAXException("abort parsing");
            }

            if (qName.equals("Pages") || qName.equals("Articles") || qName.equals("TOC")) {
                curTag = qName;
            } else if (qName.equals("Page")) {
                // A Page element means a page inside Pages but the target of the last TOC entry
                // inside TOC.
                if (curTag.equals("Pages")) {
                    DrpPage page = new DrpPage();
                    // Missing or malformed numbers read as 0 through safeParseInt.
                    page.setPageNumber(safeParseInt(atts.getValue("pageNum")));
                    
                    int pageWidth = safeParseInt(atts.getValue("width"));
                    int pageHeight = safeParseInt(atts.getValue("height"));
                    
                    // The activity keeps the largest raw image width and height seen so far across
                    // pages.
                    mReaderActivity.setImageMaxWidth(Math.max(mReaderActivity.getImageMaxWidth(), pageWidth));
                    mReaderActivity.setImageMaxHeight(Math.max(mReaderActivity.getImageMaxHeight(), pageHeight));
                    
                    // Pages of 2048 px or more count as their halves rounded upwards
                    if(pageWidth >= 2048 || pageHeight >= 2048) {
                        // Both dimensions are halved, rounding up, when either reaches 2048: 3001
                        // by 2000 becomes 1501 by 1000.
                        pageWidth = pageWidth / 2 + pageWidth % 2;
                        pageHeight = pageHeight / 2 + pageHeight % 2;
                    }
                    
                    // The page maximums track the halved sizes, while the image maximums above
                    // track the raw ones.
                    mReaderActivity.setPageMaxWidth(Math.max(mReaderActivity.getPageMaxWidth(), pageWidth));
                    mReaderActivity.setPageMaxHeight(Math.max(mReaderActivity.getPageMaxHeight(), pageHeight));
                    page.setImage("OPS/" + atts.getValue("file"));
                    page.setThumbnail("OPS/" + atts.getValue("thumbFile"));
                    pagesList.add(page);
                } else if (curTag.equals("TOC")) {
                    // Attaches the target to the most recent TocEntry; the value is parsed with
                    // Integer.parseInt, so a malformed pagenum throws out of the parse.
                    Item last = toc.get(toc.size() - 1);
                    last.chapterNo = atts.getValue("pagenum");
                    int pageIndex = Integer.parseInt(last.chapterNo);
                    // pageNo is one-based: pagenum "4" gives pageNo 5 and keeps chapterNo "4".
                    last.pageNo = pageIndex + 1;
                    // The thumbnail is copied only from pages already parsed, so it depends on
                    // Pages appearing before TOC in the file.
                    if (pageIndex >= 0 && pageIndex < pagesList.size()) {
                        DrpPage page = pagesList.get(pageIndex);
                        if (page.getThumbnail() != null) {
                            last.thumbnail = page.getThumbnail();
                        }
                    }
                }
            } else if (qName.equals("Group")) {
                if (curTag.equals("Pages")) {
                    // A Group belongs to the page parsed most recently.
                    DrpPage page = pagesList.get(pagesList.size() - 1);
                    ArticleLink artRef = page.new ArticleLink(atts.getValue("ePubTarget"));
                    // Articles are not linked to the cover unless the feature is enabled
                    if(Constants.Modes.ARTICLE_ON_COVER_FEATURE || page.getPageNumber() != 0) {
                        if (page.getArticles() == null) {
                            page.setArticles(new ArrayList<ArticleLink>());
                        }
                        page.getArticles().add(artRef);
                    }
                }
            } else if (qName.equals("Article")) {
                if (curTag.equals("Articles")) {
                    Article article = new Article();
                    article.setRef(atts.getValue("file"));
                    // The index is taken before the add, so it is this article's position: the
                    // third Article gets 2.
                    mapping.put(article.getRef(), articleList.size());
                    article.setArticleId(atts.getValue("id"));
                    articleList.add(article);
                }
            } else if (qName.equals("TocEntry")) {
                if (curTag.equals("TOC")) {
                    Item item = new Item();
                    item.chapterName = atts.getValue("title");
                    toc.add(item);
                }
            }
        }

        /**
         * Returns 0 when the value cannot be parsed, including a missing attribute.
         */
        private int safeParseInt(String s) {
            int retval = 0;

            try {
                retval = Integer.parseInt(s);
            } catch (Exception e) {
            }

            return retval;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (curTag != null) {
                // Inside Articles, text of title, Summary and byline elements goes to the last
                // article added.
                if (curTag.equals("Articles")) {
                    if (curQName != null && curQName.equals("title")) {
                        articleList.get(articleList.size() - 1)
                                .setTitle(new String(ch, start, length));
                    } else if (curQName != null && curQName.equals("Summary")) {
                        articleList.get(articleList.size() - 1).setSummary(
                                new String(ch, start, length));
                    } else if (curQName != null && curQName.equals("byline")) {
                        articleList.get(articleList.size() - 1).setByline(
                                new String(ch, start, length));
                    }
                }
                // Inside TOC, Summary text goes to the last TOC entry; the size check covers
                // Summary text before any TocEntry.
                if (curTag.equals("TOC") && curQName != null && toc != null && toc.size() > 0) {
                    Item item = toc.get(toc.size() - 1);
                    if (curQName.equals("Summary")) {
                        item.summary = new String(ch, start, length);
                    }
                }
            }
            // Checking for the title in the EPUB2 book
            if (curQName != null && curQName.equals("Title")) {
                // Title text is appended across calls and from every Title element, whatever
                // section it is in.
                title.append(new String(ch, start, length));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Clearing here stops text after a child's end tag from being assigned to the parent
            // element.
            curQName = null;
        }

        @Override
        public void endDocument() throws SAXException {

        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
        }

        @Override
        public void setDocumentLocator(Locator locator) {
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
        }

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
        }

    }

    /**
     * 
     * Attaches each hotspot to the pages whose ID matches the hotspot source ID.
     * 
     */

    private void addHotspotsToPages(List<Hotspot> hotspots, List<DrpPage> pages) {
        // Pages are matched by the manifest ID set from pub.opf or the package OPF; a hotspot is
        // added to every page whose ID equals its source ID.
        if (Constants.DBG) {
            Log.i(TAG, " [DRP][PARS]        [addHotspotsToPages] ");
        }
        for (Hotspot hotspot : hotspots) {
            for (DrpPage page : pages) {
                // Pages without an ID, such as those missing from the manifest mapping, are
                // skipped.
                if (page.getID() != null && page.getID().equals(hotspot.getSourceID())) {
                    page.addHotspots(hotspot);

                    if (Constants.DBG) {
                        Log.i(TAG, " [DRP][PARS]        [page file] " + page.getImage() + " [hotstpot sourceID] " + hotspot.getSourceID());
                    }
                }
            }
        }
    }

    /**
     * Gives each note to the first page whose image path contains the note's source ID after its
     * first character; a later note for the same page overwrites the text and timestamp of an
     * earlier one.
     */
    private void addNotesToPages(List<DrpNote> notes, List<DrpPage> pages) {
        if (Constants.DBG) {
            Log.i(TAG, " [DRP][PARS]        [addNotesToPages] ");
        }
        for (DrpNote note : notes) {
            int i = 0;
            for (DrpPage page : pages) {
                // With image "OPS/images/pages/p5.jpg" and source ID "p5", indexOf returns 17,
                // which counts as a match.
                i = page.getImage().indexOf(note.getSourceId());
                // -1 means not found, and a match at position 0 is not accepted either.
                if (i > 0) {
                    page.setNote(note.getText());
                    page.setNoteTimeStamp(note.getTimestamp());

                    if (Constants.DBG) {
                        Log.i(TAG, " [DRP][PARS]        [page file] " + page.getImage() + " [note sourceID] " + note.getSourceId());
                    }
                    // Stops at the first matching page, so a note reaches one page at most.
                    break;
                }
            }
        }
    }

    /**
     * Runs after the list is reversed: each page takes its list position as its number, and zoom
     * views pointing at the page's old number are moved to the new one.
     */
    private void resetPageNumbers(ArrayList<DrpPage> pagesList) {
        if (Constants.DBG) {
            Log.i(TAG, " [DRP][PARS]        [resetPageNumbers] ");
        }
        if (pagesList == null) {
            return;
        }
        int pageNumber = 0;
        // Identity set of views already moved; a thread can be shared by several pages, and
        // without it a view moved from 2 to 0 could match again at a later page whose old number
        // is 0 and move back.
        Set<GVView> renumbered = Collections.newSetFromMap(new IdentityHashMap<GVView, Boolean>());
        for (int pageListIndex = 0; pageListIndex < pagesList.size(); pageListIndex++) {
            DrpPage page = pagesList.get(pageListIndex);

            // Old number, read before it is replaced, to find the views that referred to this
            // page.
            pageNumber = page.getPageNumber();

            page.setPageNumber(pageListIndex);

            List<List<GVView>> zoomThreads = page.getGVThreads();
            if (zoomThreads != null) {
                List<GVView> zoomView = null;
                for (int zoomThreadsIndex = 0; zoomThreadsIndex < zoomThreads.size(); zoomThreadsIndex++) {
                    zoomView = zoomThreads.get(zoomThreadsIndex);
                    for (int zoomViewIndex = 0; zoomViewIndex < zoomView.size(); zoomViewIndex++) {
                        GVView item = zoomView.get(zoomViewIndex);
                        // With three pages reversed to old numbers 2, 1, 0, views on old page 2
                        // become 0 at position 0, and a view already moved is not touched again at
                        // position 2.
                        if (item.getPageNum() == pageNumber && renumbered.add(item)) {
                            item.setPageNum(pageListIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors each entry's zero-based chapterNo into the reversed order as size minus one minus
     * the value: with 10 pages, "2" becomes "7".
     */
    private void reverseTOC(TableOfContent toc, int size) {
        if (Constants.DBG) {
            Log.i(TAG, " [DRP][PARS]        [reverseTOC] ");
        }
        // Nothing is changed for a missing TOC or an empty page list.
        if (toc == null || size <= 0) {
            return;
        }
        int tmp;

        for (int index = 0; index < toc.size(); index++) {
            Item item = toc.get(index);
            try {
                tmp = Integer.parseInt(item.chapterNo);
            } catch (NumberFormatException e) {
                Log.i(TAG, " [DRP][PARS]        [error trying to convert integer chapter no to string] " + e.getMessage());
                // A non-numeric chapterNo counts as 0, so it becomes the last page after
                // mirroring.
                tmp = 0;
            }
            tmp = (size - 1) - tmp;
            item.chapterNo = Integer.toString(tmp);
        }
    }

    /**
     * Reads the container document and appends the full-path attribute of rootfile elements to
     * rootfile; every other callback is empty.
     */
    private class ContainerXmlParseHandler implements ContentHandler {
        StringBuilder rootfile = new StringBuilder();

        @Override
        public void setDocumentLocator(Locator locator) {
        }

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException {
            // A rootfile element without full-path appends the text "null", as StringBuilder does
            // for a null String.
            if (qName.equals("rootfile")) {
                rootfile.append(atts.getValue("full-path"));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
        }
    }

    private class PubOpfParseHandler implements ContentHandler {
        /**
         * Slots 0, 2, 5 and 6 of mBNMeta are filled: identifier, content kind, orientation and
         * spread.
         */
        public Metadata bnMetadata = new Metadata();
        // Page image path to manifest item ID
        public HashMap<String, String> mapPageId = new HashMap<String, String>();
        // Paths of all manifest items
        public HashSet<String> items = new HashSet<String>();
        /**
         * Slot of mBNMeta that the next text chunk should fill, or -1 for none; it is reset after
         * every characters call, so only the first chunk after the start tag is used.
         */
        private int metadataIndex = -1;

        @Override
        public void setDocumentLocator(Locator locator) {
        }

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException {
            // Tag names are matched ignoring case.
            if (qName.equalsIgnoreCase("item")) {
                String path = atts.getValue("href");
                if (path != null) {
                    // Page images are hrefs ending in images/pages/ plus a name ending in .jpg;
                    // "images/pages/p001.jpg" is stored under "OPS/images/pages/p001.jpg", which
                    // is the form the replica map pages use.
                    if (path.matches("(.*)(images/pages/.+\\.jpg)$")) {
                        String id = atts.getValue("id");
                        if (id != null) {
                            mapPageId.put("OPS/" + path, id);
                        }
                    }
                    // Every item with an href is recorded, page image or not.
                    items.add("OPS/" + path);
                }
            } else if (qName.equalsIgnoreCase("meta")) {
                String name = atts.getValue("name");
                // The content kind comes from the content attribute; a BNContentKind meta without
                // one is stored as "Unknown".
                if (name != null && name.equals("BNContentKind")) {
                    String content = atts.getValue("content");
                    if (content == null) {
                        bnMetadata.mBNMeta[2] = "Unknown";
                    } else {
                        bnMetadata.mBNMeta[2] = content;
                    }
                    if (Constants.DBG) {
                        Log.i(TAG, " [DRP][PARS]        BNContentType: " + bnMetadata.mBNMeta[2]);
                    }
                }

                // Orientation and spread values are element text, so only the slot is chosen here
                // and characters stores the value.
                String property = atts.getValue("property");
                if (property != null && property.equals("rendition:orientation")) {
                    metadataIndex = 5;
                } else if (property != null && property.equals("rendition:spread")) {
                    metadataIndex = 6;
                }
            } else if (qName.equalsIgnoreCase("identifier")) {
                String id = atts.getValue("id");
                // Only an identifier whose id attribute is "URN" is kept.
                if (id != null && id.equals("URN")) {
                    metadataIndex = 0;
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            switch (metadataIndex) {
                case 0:
                    String uuid = new String(ch, start, length);
                    // Keeps the part after the last colon: "urn:x:abc" gives "abc"; a value
                    // without a colon is kept whole.
                    if (uuid.lastIndexOf(':') != -1) {
                        bnMetadata.mBNMeta[0] = uuid.substring(uuid.lastIndexOf(':') + 1);
                    } else {
                        bnMetadata.mBNMeta[0] = uuid;
                    }
                    if (Constants.DBG) {
                        Log.i(TAG, " [DRP][PARS]        BNMetadata:UUID: " + bnMetadata.mBNMeta[0]);
                    }
                    break;
                case 5:
                    String orientation = new String(ch, start, length);
                    // Values are lowercased and checked against the allowed set; anything else
                    // becomes "auto".
                    if (Constants.Xml.META_ORIENTATION.contains(orientation.toLowerCase())) {
                        bnMetadata.mBNMeta[5] = orientation.toLowerCase();
                    } else {
                        bnMetadata.mBNMeta[5] = "auto";
                    }
                    if (Constants.DBG) {
                        Log.i(TAG, " [DRP][PARS]        BNMetadata:orientation: " + bnMetadata.mBNMeta[5]);
                    }
                    break;
                case 6:
                    String spread = new String(ch, start, length);
                    if (Constants.Xml.META_SPREAD.contains(spread.toLowerCase())) {
                        bnMetadata.mBNMeta[6] = spread.toLowerCase();
                    } else {
                        bnMetadata.mBNMeta[6] = "auto";
                    }
                    if (Constants.DBG) {
                        Log.i(TAG, " [DRP][PARS]        BNMetadata:spread: " + bnMetadata.mBNMeta[6]);
                    }
                    break;
                default:
                    break;
            }

            // Reset for the next time through
            metadataIndex = -1;
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
        }
    }

    /**
     * Reads the EPUB3 package document: jpeg manifest items are mapped by ID to root-prefixed
     * paths, spine itemrefs that name one of them become pages in spine order, the nav item's href
     * is recorded, dc:title text is collected, and metadata fills the same slots as in
     * PubOpfParseHandler. Itemrefs are resolved against the items seen so far, so the manifest has
     * to come before the spine.
     */
    @SuppressLint("DefaultLocale")
    private class PackageOpfParseHandler implements ContentHandler {
        /**
         * Package folder prefix, for example "OPS/", added to manifest hrefs so they become
         * archive entry names.
         */
        private String mRoot = "";
        /**
         * Slot of mBNMeta the next text chunk fills, or -1; reset after use, as in
         * PubOpfParseHandler.
         */
        private int mMetadataIndex = -1;
        public Metadata mBNMetadatam = new Metadata();
        /**
         * Manifest ID to root-prefixed path, for image/jpeg items only.
         */
        public HashMap<String, String> mMapIdPath = new HashMap<String, String>();
        public StringBuilder title = new StringBuilder();
        /**
         * Href of the manifest item whose properties is exactly "nav", relative to the package
         * folder.
         */
        public StringBuilder mNavXhtml = new StringBuilder();

        /**
         * True from the start of dc:title until the next end tag of any element.
         */
        private boolean mInTitleTag;

        public PackageOpfParseHandler(String root) {
            this.mRoot = root;
        }

        /**
         * Pages in spine order; each page's number is its position in this list.
         */
        ArrayList<DrpPage> mPagesList = new ArrayList<DrpPage>();

        @Override
        public void setDocumentLocator(Locator locator) {
        }

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException {
            if (qName.equalsIgnoreCase("item")) {
                String path = atts.getValue("href");
                String mediaType = atts.getValue("media-type");
                // Only image/jpeg items become candidates for pages.
                if (path != null && mediaType != null && mediaType.equals("image/jpeg")) {
                    String id = atts.getValue("id");
                    if (id != null) {
                        mMapIdPath.put(id, mRoot + path);
                        if (Constants.DBG) {
                            Log.i(TAG, " [DRP][PARS]        [Mapping link] " + mRoot + path + "with id " + id);
                        }
                    }
                } else if (path != null && mediaType != null
                        && mediaType.equals("application/xhtml+xml")) {
                    String prop = atts.getValue("properties");
                    if ("nav".equals(prop)) {
                        mNavXhtml.append(path);
                    }
                }

            } else if (qName.equalsIgnoreCase("itemref")) {
                String id = atts.getValue("idref");
                // Spine entries that are not mapped jpeg items get a null path and add no page.
                String path = mMapIdPath.get(id);
                if (Constants.DBG) {
                    Log.i(TAG, " [DRP][PARS]        [id] " + id + " [path] " + path);
                }

                if (path != null) {
                    DrpPage page = new DrpPage();
                    // Numbering by list size keeps pages contiguous: a spine of nav, img1, img2
                    // gives pages 0 and 1 for the two images.
                    page.setPageNumber(mPagesList.size());
                    page.setImage(path);
                    page.setThumbnail(path);
                    // The manifest ID becomes the page ID, which hotspot and zoom view source IDs
                    // are compared against.
                    page.setID(id);
                    mPagesList.add(page);
                    if (Constants.DBG) {
                        Log.i(TAG, " [DRP][PARS]        [ADD PAGE] " + page.toString());
                    }
                }
            } else if (qName.equalsIgnoreCase("meta")) {
                String name = atts.getValue("name");
                if (name != null && name.equals("BNContentKind")) {
                    String content = atts.getValue("content");
                    if (content == null) {
                        mBNMetadatam.mBNMeta[2] = "Unknown";
                    } else {
                        mBNMetadatam.mBNMeta[2] = content;
                    }
                    if (Constants.DBG) {
                        Log.i(TAG, " [DRP][PARS]        [BNContentType] " + mBNMetadatam.mBNMeta[2]);
                    }
                }

                String property = atts.getValue("property");
                if (property != null && property.equals("rendition:orientation")) {
                    mMetadataIndex = 5;
                } else if (property != null && property.equals("rendition:spread")) {
                    mMetadataIndex = 6;
                }
            } else if (qName.equalsIgnoreCase("identifier")) {
                String id = atts.getValue("id");
                if (id != null && id.equals("URN")) {
                    mMetadataIndex = 0;
                }

            } else if (qName.equalsIgnoreCase("dc:title")) {
                // The name is compared as written, prefix included, ignoring case.
                mInTitleTag = true;
                // The assumption is that the <dc:title> tag will have no children
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Any end tag ends title collection.
            mInTitleTag = false;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Title text is appended, so text split across several calls is joined.
            if (mInTitleTag) {
                title.append(new String(ch, start, length));
            } else {
                switch (mMetadataIndex) {
                    case 0:
                        String uuid = new String(ch, start, length);
                        if (uuid.lastIndexOf(':') != -1) {
                            mBNMetadatam.mBNMeta[0] = uuid.substring(uuid.lastIndexOf(':') + 1);
                        } else {
                            mBNMetadatam.mBNMeta[0] = uuid;
                        }
                        if (Constants.DBG) {
                            Log.i(TAG, " [DRP][PARS]        [BNMetadata:UUID] " + mBNMetadatam.mBNMeta[0]);
                        }
                        break;
                    case 5:
                        String orientation = new String(ch, start, length);
                        if (Constants.Xml.META_ORIENTATION.contains(orientation.toLowerCase())) {
                            mBNMetadatam.mBNMeta[5] = orientation.toLowerCase();
                        } else {
                            mBNMetadatam.mBNMeta[5] = "auto";
                        }
                        if (Constants.DBG) {
                            Log.i(TAG, " [DRP][PARS]        [BNMetadata:orientation] " + mBNMetadatam.mBNMeta[5]);
                        }
                        break;
                    case 6:
                        String spread = new String(ch, start, length);
                        if (Constants.Xml.META_SPREAD.contains(spread.toLowerCase())) {
                            mBNMetadatam.mBNMeta[6] = spread.toLowerCase();
                        } else {
                            mBNMetadatam.mBNMeta[6] = "auto";
                        }
                        if (Constants.DBG) {
                            Log.i(TAG, " [DRP][PARS]        [BNMetadata:spread] " + mBNMetadatam.mBNMeta[6]);
                        }
                        break;
                    default:
                        // Not a field we are keeping for later
                        break;
                }

                // Reset for the next time through
                mMetadataIndex = -1;
            }
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
        }
    }

    /**
     * Builds raw TOC entries from the nav element whose type attribute is "toc": an li starts an
     * entry, an a gives its href and name, an img with property "image" gives a thumbnail and a
     * span with property "description" gives a summary; onRun then resolves the hrefs to pages.
     */
    private class NavigationXhtmlParseHandler implements ContentHandler {

        // Table of contents
        TableOfContent toc = new TableOfContent();

        // Currently parsing element
        String element = null;

        /**
         * True while inside the table-of-contents nav, cleared when a nav element ends.
         */
        boolean inToC = false;

        @Override
        public void setDocumentLocator(Locator locator) {
        }

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            String val = null;
            // Only the plain attribute named type is read.
            if (qName.equalsIgnoreCase("nav")) {
                val = attributes.getValue("type");
                if ("toc".equals(val)) {
                    inToC = true;
                }
            }
            if (inToC) {
                // A new entry is started for every li inside the nav, nested ones included.
                if (qName.equalsIgnoreCase("li")) {
                    toc.add(new Item());
                }
                if (qName.equalsIgnoreCase("a")) {
                    val = attributes.getValue("href");
                    // The raw href is stored in chapterNo and later replaced by a page index in
                    // onRun.
                    toc.get(toc.size() - 1).chapterNo = val;
                    element = "name";
                }
                if (qName.equalsIgnoreCase("img")) {
                    val = attributes.getValue("property");
                    // The src is put under "OPS/images/pages/", so "t3.jpg" gives
                    // "OPS/images/pages/t3.jpg"; a thumbnail set here is kept, since onRun's
                    // fallback applies only to null thumbnails.
                    if ("image".equals(val)) {
                        val = attributes.getValue("src");
                        // Assume the thumbnail can be found in
                        // images/pages folder too
                        toc.get(toc.size() - 1).thumbnail = "OPS/images/pages/" + val;
                    }
                }
                if (qName.equalsIgnoreCase("span")) {
                    val = attributes.getValue("property");
                    if ("description".equals(val)) {
                        element = "description";
                    }
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Clearing at every end tag limits name and summary to the text directly following the
            // start tag.
            element = null;
            if (localName.equals("nav")) {
                inToC = false;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if ("description".equals(element)) {
                // The last text chunk of the description replaces any earlier one for this entry.
                toc.get(toc.size() - 1).summary = new String(ch, start, length);
            }
            if ("name".equals(element)) {
                // The last text chunk of the link replaces any earlier one for this entry.
                toc.get(toc.size() - 1).chapterName = new String(ch, start, length);
            }
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
        }
    }

    /**
     * Collects notes from the note file: an element start creates a note, a location element
     * supplies its source ID and timestamp, text content is appended, and the note is added to
     * mNotes when the element ends.
     */
    private class UgcParseHandler implements ContentHandler {

        /**
         * Notes in document order; addNotesToPages walks them in this order.
         */
        public List<DrpNote> mNotes = new LinkedList<DrpNote>();
        /**
         * The note being built; location and text callbacks write into it.
         */
        private DrpNote mCurNote = null;
        /**
         * True between the start and end of a text element.
         */
        private boolean mIsTextParsing;

        @Override
        public void setDocumentLocator(Locator locator) {
        }

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            if (localName.equals("element")) {
                mCurNote = new DrpNote();
            } else if (localName.equals("location")) {
                mCurNote.setSourceId(attributes.getValue("sourceID"));
                String timestamp = null;
                // The timestamp is read only when the attribute is present; a missing one takes
                // the current time, while a non-numeric one throws and fails the attempt in onRun.
                int index = attributes.getIndex("timestamp");
                if (index != -1) {
                    timestamp = attributes.getValue("timestamp");
                }
                if (timestamp != null) {
                    mCurNote.setTimestamp(Long.parseLong(timestamp));
                } else {
                    mCurNote.setTimestamp(System.currentTimeMillis());
                }
            } else if (localName.equals("text")) {
                mIsTextParsing = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (localName.equals("element")) {
                // A note is added only when its element closes.
                mNotes.add(mCurNote);
            } else if (localName.equals("text")) {
                mIsTextParsing = false;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (mIsTextParsing) {
                // Text is appended, so chunks split by the parser are joined.
                mCurNote.appendText(new String(ch, start, length));
            }
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
        }

    }

    /**
     * Builds hotspots from a map element with mapID "hotspots"; each targetMap starts one,
     * sourceTarget gives its source ID, rect or point its area and link its web or cfi target, and
     * the hotspot is stored when the targetMap ends.
     */
    private class HotspotParseHandler implements ContentHandler {

        /**
         * Finished hotspots in document order; this list is the one onRun passes on.
         */
        public List<Hotspot> hotspots = new LinkedList<Hotspot>();
        /**
         * Hotspot under construction; null outside a targetMap.
         */
        private Hotspot curHotspot = null;

        /**
         * Current position in the expected nesting, moved forward on start tags and back on end
         * tags.
         */
        ParserState state = ParserState.NOT_INITIALIZED;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException {
            if (qName.equalsIgnoreCase("map")) {
                // The map node must have mapID "hotspots", otherwise parsing is aborted
                if (atts.getValue("mapID").equalsIgnoreCase("hotspots")) {
                    state = ParserState.MAPID_DETECTED;
                } else {
                    throw new SAXException(" [DRP][PARS]        [Abort parsing, MAPID miss-match] ");
                }

            } else if (qName.equalsIgnoreCase("targetMaps")) {
                // targetMaps is accepted only directly after a valid map.
                if (state == ParserState.MAPID_DETECTED) {
                    state = ParserState.TARGET_MAPS_DETECTED;
                } else {
                    throw new SAXException(" [DRP][PARS]      [Abort parsing, targetMaps detected before valid MAPID] ");
                }
            } else if (qName.equalsIgnoreCase("targetMap")) {
                if (state == ParserState.TARGET_MAPS_DETECTED) {
                    // Entering a targetMap starts a new hotspot, which this state lets
                    // sourceTarget and link fill.
                    state = ParserState.TARGET_MAP_DETECTED;
                    curHotspot = new Hotspot();
                } else {
                    new SAXException(" [DRP][PARS]      [Abort parsing, targetMap detected before valid targetMap] ");
                }
            } else if (qName.equalsIgnoreCase("sourceTarget")) {
                if (state == ParserState.TARGET_MAP_DETECTED) {
                    curHotspot.setSourceID(atts.getValue("sourceID"));
                } else {
                    throw new SAXException("Abort parsing, sourceTarget w/o targetMap");
                }
            } else if (qName.equalsIgnoreCase("rect")) {
                // rect and point check curHotspot instead of the state.
                if (curHotspot == null) {
                    throw new SAXException(" [DRP][PARS]        [Abort parsing: res element w/o sourceTarget] ");
                }
                float x = safeParseFloat(atts.getValue("x"));
                float y = safeParseFloat(atts.getValue("y"));
                float width = safeParseFloat(atts.getValue("width"));
                float height = safeParseFloat(atts.getValue("height"));

                // Width and height are turned into right and bottom: x 10, y 20, width 30, height
                // 40 gives the rectangle 10, 20, 40, 60.
                RectF rect = new RectF(x, y, x + width, y + height);
                curHotspot.setRect(rect);
            } else if (qName.equalsIgnoreCase("point")) {
                if (curHotspot == null) {
                    throw new SAXException("Abort parsing: point element w/o sourceTarget");
                }
                float x = safeParseFloat(atts.getValue("x"));
                float y = safeParseFloat(atts.getValue("y"));

                // A point is stored as a zero-size rectangle at that position.
                RectF rect = new RectF(x, y, x, y);
                curHotspot.setRect(rect);
            } else if (qName.equalsIgnoreCase("link")) {
                if (state == ParserState.TARGET_MAP_DETECTED) {
                    String webLink = atts.getValue("href");
                    // An href is preferred; the cfi attribute is used only when there is no href.
                    if (webLink != null) {
                        curHotspot.setWebLink(webLink);
                        if (Constants.DBG) {
                            Log.i(TAG, " [DRP][PARS]        [setting weblink] " + webLink);
                        }
                    } else {
                        String cfiLink = atts.getValue("cfi");
                        if (cfiLink != null) {
                            curHotspot.setCfiLink(cfiLink);
                            if (Constants.DBG) {
                                Log.i(TAG, " [DRP][PARS]        [setting cfilink] " + cfiLink + " [as] " + curHotspot.getLink());
                            }
                        }
                    }
                } else {
                    throw new SAXException(" [DRP][PARS]        [Abort parsing, destTarget w/o targetMap] ");
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (Constants.DBG) {
                Log.i(TAG, " [DRP][PARS]        [endElement] " + qName + "/" + localName);
            }

            if (localName.equalsIgnoreCase("targetMap")) {
                // A finished target map registers the hotspot
                if (state == ParserState.TARGET_MAP_DETECTED) {
                    if (Constants.DBG) {
                        Log.i(TAG, " [DRP][PARS]        [completed parsing of hotspot] " + curHotspot);
                    }

                    state = ParserState.TARGET_MAPS_DETECTED;
                    hotspots.add(curHotspot);
                    curHotspot = null;
                }
            } else if (localName.equalsIgnoreCase("targetMaps")) {
                // Leaving targetMaps returns to the state after map.
                if (state == ParserState.TARGET_MAPS_DETECTED) {
                    state = ParserState.MAPID_DETECTED;
                    if (Constants.DBG) {
                        Log.i(TAG, " [DRP][PARS]        [Total number of hotspots] " + hotspots.size());
                    }
                }
            }

        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
        }

        /**
         * A NumberFormatException is logged and the value reads as 0.
         */
        private float safeParseFloat(String str) {
            float retval = 0;

            try {
                retval = Float.parseFloat(str);
            } catch (NumberFormatException e) {
                Log.i(TAG, " [DRP][PARS]        [unable to parse float] " + str);
            }

            return retval;
        }

        @Override
        public void endDocument() throws SAXException {

        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
        }

        @Override
        public void setDocumentLocator(Locator locator) {
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
        }

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
        }

    }

    /**
     * Builds zoom threads from the zoom view file: each thread element starts a list of views,
     * each view gets a source ID, an index and a zero-based page number taken from that ID, and a
     * rect gives the view's area.
     */
    private class ZoomViewHandler implements ContentHandler {

        /**
         * View list of the thread being read; views are added to it in order.
         */
        private List<GVView> mGVViewList = null;
        /**
         * View that a following rect element applies to.
         */
        private GVView mGVViewCur = null;

        /**
         * Threads in document order, shared with onRun and attached to pages afterwards.
         */
        List<List<GVView>> mGVThreads = new LinkedList<List<GVView>>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException {

            if (qName.equalsIgnoreCase("thread")) {
                mGVViewList = new LinkedList<GVView>();
                // The list is added at once and filled as views arrive.
                mGVThreads.add(mGVViewList);
            } else if (qName.equalsIgnoreCase("view")) {
                mGVViewCur = null;
                mGVViewCur = new GVView();
                mGVViewList.add(mGVViewCur);

                mGVViewCur.setSourceId(atts.getValue("sourceID"));
                mGVViewCur.setIndex(safeParseInt(atts.getValue("index")));

                int pageNum = -1;
                // -1 means the view has no known page; it stays -1 when the ID cannot be read.
                mGVViewCur.setPageNum(pageNum);

                // The page number follows the "BN_DRP_PAGE_" prefix of the source ID
                String src = atts.getValue("sourceID");
                int srcLen = src.length();
                // Strips the prefix only when something follows it: "BN_DRP_PAGE_12" becomes "12",
                // and an ID with no prefix, such as "7", is parsed as it is.
                if (srcLen > BN_DRP_PAGE_STR_LEN) {
                    String strHead = src.substring(0, BN_DRP_PAGE_STR_LEN);
                    if (strHead != null && strHead.equals("BN_DRP_PAGE_")) {
                        src = src.substring(BN_DRP_PAGE_STR_LEN, srcLen);
                    }
                }
                try {
                    pageNum = Integer.parseInt(src);
                    // Numbers in the ID are one-based, so values below 1 are rejected and the view
                    // keeps -1.
                    if (pageNum < 1) {
                        if (Constants.DBG) {
                            Log.i(TAG, " [DRP][PARS]        [invalid page index for gv] " + src);
                        }
                        return;
                    }
                } catch (NumberFormatException e) {
                    Log.i(TAG, " [DRP][PARS]        [unable to parse int for gv] " + src);
                    return;
                }
                // Converts to the zero-based page index: "BN_DRP_PAGE_12" gives page 11.
                pageNum = pageNum - 1;

                mGVViewCur.setPageNum(pageNum);

            } else if (qName.equalsIgnoreCase("rect")) {
                // A rect before any view is ignored.
                if (mGVViewCur != null) {
                    float x = safeParseFloat(atts.getValue("x"));
                    float y = safeParseFloat(atts.getValue("y"));
                    float width = safeParseFloat(atts.getValue("width"));
                    float height = safeParseFloat(atts.getValue("height"));
                    RectF rect = new RectF(x, y, x + width, y + height);

                    mGVViewCur.setRect(rect);
                }
            }
        }

        private float safeParseFloat(String str) {
            float retval = 0;

            try {
                retval = Float.parseFloat(str);
            } catch (NumberFormatException e) {
                Log.i(TAG, " [DRP][PARS]        [unable to parse float] " + str);
            }

            return retval;
        }

        /**
         * A NumberFormatException is logged and the value reads as 0.
         */
        private int safeParseInt(String str) {
            int retval = 0;

            try {
                retval = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                Log.e(TAG, " [DRP][PARS]        [unable to parse int] " + str);
            }

            return retval;
        }

        @Override
        public void setDocumentLocator(Locator locator) {
        }

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
        }
    }

    /**
     * EPUB2 pairing: walks each thread's views and adds the whole thread list to the page each
     * view names; comparing with the previous view means a run of views on one page adds the
     * thread once, so views on pages 3, 3, 4 add it to pages 3 and 4.
     */
    private void addGVThreadsToPages(List<List<GVView>> gVThreads, List<DrpPage> pages) {
        if (Constants.DBG) {
            Log.i(TAG, " [DRP][PARS]        [addGVThreadsToPages] ");
        }
        if (gVThreads == null) {
            return;
        }

        List<GVView> gVViews = null;
        int pageNum = -1;

        for (int threadsIndex = 0; threadsIndex < gVThreads.size(); threadsIndex++) {
            gVViews = gVThreads.get(threadsIndex);
            // Reset per thread, so the first view of every thread causes an add.
            pageNum = -1;
            for (int viewsIndex = 0; viewsIndex < gVViews.size(); viewsIndex++) {
                GVView gVView = gVViews.get(viewsIndex);
                if (gVView.getPageNum() != pageNum) {
                    pageNum = gVView.getPageNum();

                    // Views with page -1 or beyond the page count are skipped.
                    if (pageNum > -1 && pageNum < pages.size()) {
                        DrpPage page = pages.get(pageNum);
                        page.getGVThreads().add(gVViews);
                    } else {
                        if (Constants.DBG) {
                            Log.i(TAG, " [DRP][PARS]        [error in Zoom view data - bad page index during parsing] " + pageNum);
                        }
                    }

                }
            }
        }
    }

    /**
     * 
     * This method is different from addGVThreadsToPages() although they have similar typed parameters and similar mechanism.
     * Here the method matches the GVThread view source ID to page file ID to find proper pageNumber for a GVView.
     * 
     */
    private void addGVThreadsToPagesEpub3(List<List<GVView>> gVThreads, List<DrpPage> pages) {
        // EPUB3 pairing: no page number comes from the ID here; the view takes the number of the
        // page whose ID equals its source ID.
        if (gVThreads == null) {
            return;
        }
        if (Constants.DBG) {
            Log.i(TAG, " [DRP][PARS]        [addGVThreadsToPagesEpub3] ");
        }
        List<GVView> gVViews = null;
        DrpPage page = null;

        for (int threadsIndex = 0; threadsIndex < gVThreads.size(); threadsIndex++) {
            gVViews = gVThreads.get(threadsIndex);

            for (int viewsIndex = 0; viewsIndex < gVViews.size(); viewsIndex++) {
                GVView gVView = gVViews.get(viewsIndex);
                // Every page is checked for every view, so the cost grows with views times pages.
                for (Iterator<DrpPage> iterator = pages.iterator(); iterator.hasNext();) {
                    page = iterator.next();
                    if (page.getID().equals(gVView.getSourceId())) {
                        gVView.setPageNum(page.getPageNumber());
                        // A thread whose several views sit on one page is added to that page once.
                        if (!page.getGVThreads().contains(gVViews)) {
                            page.getGVThreads().add(gVViews);
                        }

                        if (Constants.DBG) {
                            Log.i(TAG, " [DRP][PARS]        [page file] " + page.getImage() + " [gvView sourceID] " + gVView.getSourceId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for every command.
     */
    @Override
    protected Message getMessage(int command) {
        return null;
    }
}
