/*
 * Keeps the state of the book open in the reader in one shared instance: its file location,
 * product identity, format flags and chapter table. For each book, onNewBook must run first,
 * because it creates the chapter lists and derives the path, file name and PDF flag from the URI.
 * loadChapters then fills the table from the chapters provider cache. Failing that, it builds the
 * table from the engine's chapter names and page positions and writes it back to the cache, or for
 * EPUB 3 files it walks the package's table of contents. Lookups such as getChapterIndex and
 * isChapterStartPage read the table under mLock and assume 1-based start pages in ascending order.
 */
package com.bn.nook.reader.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.epub.Meta;
import com.bn.nook.model.sideloaded.SideLoadingUtils;
import com.bn.nook.reader.lib.cnp.model.CNPContentsItemData;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.nookinterfaces.ChaptersProviderAPI;
import com.lorvoro.util.IOUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.readium.nook.sdk.android.Container;
import org.readium.nook.sdk.android.EPub3;
import org.readium.nook.sdk.android.SdkErrorHandler;
import org.readium.nook.sdk.android.components.navigation.NavigationElement;
import org.readium.nook.sdk.android.components.navigation.NavigationPoint;

import app.provider.NativeReaderApi;

/**
 * This is used for storing some general info about the current book.
 */

public class Book {
    /**
     * Defaults to a locker book until setID supplies the real DNA. The DNA decides whether
     * chapters are cached in the provider and whether getFileVersion returns "NA".
     */
    private Constants.BookDNA mBookDNA = Constants.BookDNA.LOCKER_BOOK;
    /**
     * Chapter table with 1-based start pages, ordered by list position. onNewBook replaces it, and
     * loadChapters or parseChapters fills or swaps it under mLock.
     */
    private ArrayList<Chapter> mChapters;
    /**
     * Display names of the chapters. Where loadChapters or parseChapters built both lists, they
     * line up by position with mChapters, and getMaxNumChapters counts this list.
     */
    private ArrayList<String> mChapterNames;
    /**
     * Guards mChapters and mChapterNames while they are replaced, read or iterated. The lists are
     * swapped by reference inside it, so a caller already iterating keeps the old list.
     */
    private Object mLock = new Object();
    private static final String TAG = Book.class.getSimpleName();
    private boolean mIsHighlightingDoneOnBookOpen;
    private boolean mShowBuyButton;
    /**
     * The page position where the last text chapter starts, as the engine reports it at its end.
     */
    private double mLastChapterStart;

    /**
     * Creates the instance lazily on first use, and every caller then shares it across books.
     */
    public static Book getInstance() {
        if (sInstance == null) {
            sInstance = new Book();
        }

        return sInstance;
    }

    public Constants.BookDNA getBookDNA() {
        return mBookDNA;
    }

    /**
     * Maps a position in the chapter list to the chapter's own index. Any failure, such as a
     * position out of range or a list not yet created, is logged and yields 0, which is also a
     * valid index.
     */
    public int getChapterIndexBasedOnListPosition(int position) {
        try {
            synchronized(mLock) {
                return mChapters.get(position).getIndex();
            }
        } catch(Exception e) {
            if (Constants.DBG) {
                Log.d(TAG, "getChapterIndexBasedOnListPosition", e);
            } else {
                Log.w(TAG,"getChapterIndexBasedOnListPosition: " + e);
            }
        }

        return 0;
    }

    /**
     * Builds a snapshot of the table for the contents screen. Each entry carries a name, a start
     * page and a page label. For a non-PDF the label is the start number as text: a chapter
     * starting at 12 gets "12". For a PDF the label is the engine's name for the 0-based page
     * start - 1, so getPageName(11).
     */
    public CopyOnWriteArrayList<CNPContentsItemData> getChapterList(NativeReaderApi readerEngine) {
        CopyOnWriteArrayList<CNPContentsItemData> chapterList = new CopyOnWriteArrayList<>();
        Chapter chapter;
        synchronized(mLock) {
            // The add sits in the loop's update clause, so it runs after the body has assigned
            // chapter from next().
            for(Iterator i = mChapters.iterator(); i.hasNext(); chapterList.add(new CNPContentsItemData(chapter.getName(), chapter.getStart(), !this.isReallyPDF() ? String.valueOf(chapter.getStart()) : readerEngine.getPageName(chapter.getStart() - 1)))) {
                chapter = (Chapter)i.next();
            }
        }

        return chapterList;
    }

    public CopyOnWriteArrayList<String> getChapterNames() {
        CopyOnWriteArrayList<String> chapterList = new CopyOnWriteArrayList<>();
        synchronized(mLock) {
            Iterator i = this.mChapterNames.iterator();

            while(i.hasNext()) {
                String chapterName = (String)i.next();
                chapterList.add(chapterName);
            }
        }

        return chapterList;
    }

    public String getChapterName(int chapterIndex) {
        // Out-of-range indexes return an empty string before the lock is taken. The size is
        // checked again inside the lock because the list can be swapped between the two checks.
        if (chapterIndex < 0 || chapterIndex >= this.mChapterNames.size()) {
            return "";
        }
        synchronized(mLock) {
            return chapterIndex >= this.mChapterNames.size()?"":this.mChapterNames.get(chapterIndex);
        }
    }

    /**
     * Derives the chapter from the last page passed to onPage, using the page-to-chapter search in
     * getChapterIndex.
     */
    public int getCurrentChapterIndex() {
        return this.getChapterIndex(this.mCurrentPage);
    }

    public int getCurrentPage() {
        return this.mCurrentPage;
    }

    public String getDeferredEan() {
        return this.mDeferredEan;
    }

    public String getFile() {
        // Joins the directory and name split apart by setPathAndFileName. For a URI path
        // /sdcard/books/a.epub this rebuilds "/sdcard/books/a.epub".
        return this.mPath + "/" + this.mFileName;
    }

    public String getFileName() {
        return this.mFileName;
    }

    /**
     * Counts names rather than Chapter objects. In the cache path of loadChapters, mChapterNames
     * holds the engine's list while mChapters holds the cached rows.
     */
    public int getMaxNumChapters() {
        synchronized(mLock) {
            return this.mChapterNames.size();
        }
    }

    public int getOpenStatus() {
        return mOpenStatus;
    }

    public String getPath() {
        return mPath;
    }

    public String getPrevLocation() {
        return mPrevLocation;
    }

    public String getProductID() {
        return mProductID;
    }

    public int getProductType() {
        return mProductType;
    }

    public String getAuthorName() {
        return mAuthorName;
    }

    public String getPublisherName() {
        return mPublisherName;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getTotalPageCount() {
        return mTotalPageCount;
    }

    /**
     * Needs onNewBook to have created the lists and setID to have set the product ID and DNA,
     * since the cache lookup is keyed on them. loadCachedChapters also refreshes mChapterNames
     * from the engine as a side effect, and the fallback branch depends on that.
     */
    public void loadChapters(Context context, NativeReaderApi readerEngine) {
        synchronized(mLock) {
            ArrayList tmpArrayList = loadCachedChapters(context,readerEngine);
            if (tmpArrayList != null) {
                mChapters = tmpArrayList;
            } else {
                // No usable cache, so chapters are rebuilt from the engine's names that
                // loadCachedChapters just loaded.
                final int len = this.mChapterNames.size();
                if (Constants.DBG) {
                    Log.d(TAG, "loadChapters: numChapters = " + len);
                }

                if (len > 0) {
                    // With more than 200 chapters the start page lookup is skipped
                    // and every chapter gets -1 as its start page.
                    for (int i = 0; i < len; ++i) {
                        Chapter chapter;
                        if (len > 200) {
                            chapter = new Chapter(i, mChapterNames.get(i), -1);
                        } else {
                            // The engine reports a 0-based page position, which is truncated and
                            // made 1-based. A position of 4.7 becomes start page 5.
                            int startPage = (int) readerEngine.getChapterPagePositionFromIndex(i) + 1;
                            chapter = new Chapter(i, mChapterNames.get(i), startPage);
                        }
                        mChapters.add(chapter);
                        mChapterNames.set(i, chapter.getName());
                    }
                    // Persists the freshly built table so that the next open of the same product
                    // can use the cache. Sideloaded books are skipped inside saveChapters.
                    saveChapters(context, mChapters);
                } else if (DeviceUtils.supportEPub3(context)) {
                    String versionString = SideLoadingUtils.getEPubVersion(getInstance().getFile());
                    Log.d(TAG, "loadChapters: versionString = " + versionString);
                    // Stays 0 when the version string is empty or fails to parse, which keeps the
                    // file out of the EPUB 3 branch.
                    double version = 0;
                    if (!TextUtils.isEmpty(versionString)) {
                        try {
                            version = Double.parseDouble(versionString);
                        } catch (NumberFormatException nfe) {
                            Log.w(TAG, "loadChapters: " + nfe.toString());
                        }
                    }
                    //if the book is EPub3
                    if (version > 2)
                    parseChapters(readerEngine);
                }
            }
        }
    }

    /**
     * Returns the 1-based start page of the chapter at that list position, or -1 past the end. A
     * negative index makes ArrayList.get throw.
     */
    public int getPageNumberFromChapterIndex(int chapterIndex) {
        synchronized(mLock) {
            return chapterIndex < mChapters.size() ? mChapters.get(chapterIndex).getStart() : -1;
        }
    }

    /**
     * Get the chapter index from the given page number.
     * @param pageNumber The page number.
     * @return The index of the chapter containing the page, or -1 if there are no chapters.
     */
    public int getChapterIndex(final int pageNumber) {
        // Stays -1 only when the table is empty.
        int ret = -1;
            synchronized(mLock) {
                int i = -1;
                Iterator i$ = this.mChapters.iterator();

                Chapter myChapter;
                // Walks chapters in list order and keeps the last one whose start is at or before
                // the page. With starts [1, 5, 9], page 7 passes 1 and 5, then stops at 9 and
                // steps back to 1. Page 5 stops at 1 on the exact match, and page 12 ends at 2.
                while (i$.hasNext()) {
                    myChapter = (Chapter) i$.next();
                    int chapterPageNumber = myChapter.getStart();
                    ++i;
                    if (pageNumber >= chapterPageNumber) {
                        if (pageNumber == chapterPageNumber) {
                            ret = i;
                            break;
                        }
                        ret = i;
                    } else {
                        // A page before the first chapter's start maps to chapter 0 rather than
                        // -1, because i is only stepped back when it is above 0.
                        if (i > 0) {
                            --i;
                        }
                        ret = i;
                        break;
                    }
                }
                if (ret >= this.mChapters.size()) {
                    ret = this.mChapters.size() - 1;
                }
            }
        return ret;
    }

    /**
     * Check whether the given page position is close enough to consider the page position to be
     * the start position of the given page.
     * @param pagePosition The position to be checked.
     * @return True if page start position, false otherwise.
     */
    public boolean isChapterStartPage(double pagePosition) {
        // A position counts as a chapter start only when its fractional part is under 0.03. For
        // example, 4.02 is on page 5 with a fraction of .02, so it matches a chapter
        // starting at 5, while 4.05 does not match.
        final double TOLERANCE = .03;
        // Converts the 0-based position to the 1-based page numbering used by Chapter.getStart().
        final int page = (int) Math.floor(pagePosition) + 1;
        synchronized(mLock) {
            for (final Chapter chapter : mChapters) {
                if (chapter.getStart() == page && pagePosition - Math.floor(pagePosition) < TOLERANCE) {
                    return true;
                } else if (chapter.getStart() > page) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Asks the engine for the fractional page position at the start of the screen and tests it
     * against the chapter starts.
     */
    public boolean isCurrentChapterStartPage(NativeReaderApi r) {
        final double currentPagePosition = r.getPagePosition(r.getScreenStart());
        return isChapterStartPage(currentPagePosition);
    }

    public boolean is2Page() {
        return mIs2Page;
    }

    public boolean isChapterListLoaded() {
        return mIsChapterListLoaded;
    }

    public boolean isDefinitelyVPUB() {
        return mIsDefinitelyVPUB;
    }

    public boolean isEncrypted() {
        return mIsEncrypted;
    }

    public boolean isHighlightingDoneOnBookOpen() {
        return mIsHighlightingDoneOnBookOpen;
    }

    /**
     * Return whether the book is a PDF file.
     * PDFs are not allowed to be displayed by appliance mode.
     * To make sure PDF related logic runs in appliance mode, we will use isReallyPDF instead.
     * @return true if the book is a PDF file and device is not in appliance mode.
     */
    public boolean isPDF() {
        return !EpdUtils.isApplianceMode() && mIsPDF;
    }

    /**
     * Return whether the book is a PDF file
     * @return true if the book is a PDF file.
     */
    public boolean isReallyPDF() {
        return mIsPDF;
    }

    public boolean isDrp() {
        return mIsDrp;
    }

    public boolean isRtl() {
        return mReadingDirection == Meta.ReadingDirection.rightToLeft;
    }

    public boolean isProtected() {
        return mIsProtected;
    }

    public boolean isSample() {
        return mIsSample;
    }

    public boolean isShowBuyButton() {
        return mShowBuyButton;
    }

    public void setShowBuyButton(boolean value) {
        mShowBuyButton = value;
    }

    public void setLastChapterStart(double lastChapterStart) {
        mLastChapterStart = lastChapterStart;
    }


    public boolean hasEPub3Chapters() {
        return mHasEPub3Chapters;
    }

    /**
     * When a new book is being opened, reset the data so that errors from the previous book
     * cannot occur
     * @param uri The uri that we are trying to open
     */
    public void onNewBook(Uri uri) {
        if (Constants.DBG) {
            Log.d(TAG,"onNewBook: " + uri);
        }
        synchronized(mLock) {
            mChapterNames = new ArrayList<String>();
            mChapters = new ArrayList<Chapter>();
        }

        mIsEncrypted = false;
        mIsDefinitelyVPUB = false;
        mOpenStatus = -1;
        mIsProtected = false;
        mCurrentPage = 0;
        mTitle = null;
        mPublisherName = null;
        mPrevLocation = null;
        mFileName = null;
        mPath = null;
        // Sets mPath, mFileName and mIsPDF from the URI, right after they were cleared.
        setPathAndFileName(uri);
        mIsSample = false;
        mIsChapterListLoaded = false;
        mIsHighlightingDoneOnBookOpen = false;
        mHasEPub3Chapters = false;
    }

    public void onPage(int page) {
        mCurrentPage = page;
    }

    public void set2Page(boolean value) {
        if (Constants.DBG) {
            Log.d(TAG,"set2Page: " + value);
        }
        mIs2Page = value;
    }

    public void setChapterListLoaded(boolean value) {
        mIsChapterListLoaded = value;
    }

    public void setDefinitelyVPUB(boolean value) {
        mIsDefinitelyVPUB = value;
    }

    public void setEncrypted(boolean value) {
        if (Constants.DBG) {
            Log.d(TAG,"setEncrypted: " + value);
        }
        mIsEncrypted = value;
    }

    public void setHighlightingDoneOnBookOpen(boolean value) {
        mIsHighlightingDoneOnBookOpen = value;
    }

    public void setID(String id, Constants.BookDNA bookDNA) {
        mProductID = id;
        mBookDNA = bookDNA;
    }

    public void setIsSample(boolean value) {
        if (Constants.DBG) {
            Log.d(TAG,"setIsSample: " + value);
        }

        mIsSample = value;
    }

    public void setOpenStatus(int status) {
        mOpenStatus = status;
    }

    /**
     * Splits the URI path into a directory and a last segment. For /sdcard/books/a.pdf the
     * segments are [sdcard, books, a.pdf], mPath becomes "/sdcard/books" and mFileName becomes
     * "a.pdf". With a single segment, mPath is empty.
     */
    public void setPathAndFileName(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        String scratchStr = uri.getLastPathSegment();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pathSegments.size() - 1; ++i) {
            sb.append("/").append(pathSegments.get(i));
        }
        mPath = sb.toString();
        mFileName = scratchStr;
        // The PDF flag comes from the name alone: ".pdf" or ".PDF" anywhere in the name sets it,
        // while a mixed case such as ".Pdf" does not.
        if (mFileName != null && (mFileName.contains(".PDF") || mFileName.contains(".pdf"))) {
            mIsPDF = true;
        } else {
            mIsPDF = false;
        }
    }

    public void setPDF(boolean value) {
        mIsPDF = value;
    }

    public void setDrp(boolean value) {
        mIsDrp = value;
    }

    /**
     * Derives the DRP flag from the MIME type through ReaderUtils.getMimeType. A non-DRP book also
     * has its reading direction reset to left-to-right, while a DRP book keeps whatever direction
     * was set before.
     */
    public boolean setIsDrp(String mimeType) {
        if(ReaderUtils.getMimeType(mimeType).equals("application/drp")) {
            mIsDrp = true;

        } else {
            mIsDrp = false;
            setReadingDirection(Meta.ReadingDirection.leftToRight);
        }
        return mIsDrp;
    }

    public void setPrevLocation(String location) {
        mPrevLocation = location;
    }

    public void setProductType(int value) {
        mProductType = value;
    }

    public void setProtected(boolean value) {
        mIsProtected = value;
    }

    public void setAuthorName(String authorName) {
        mAuthorName = authorName;
    }

    public void setPublisherName(String publisherName) {
        mPublisherName = publisherName;
    }

    public void setReadingDirection(Meta.ReadingDirection direction) {
        mReadingDirection = direction;
    }

    public void setTitle(String title) {
        if (Constants.DBG) {
            Log.d(TAG,"setTitle: " + title);
        }
        mTitle = title;
    }

    public void setTotalPageCount(int totalPageCount) {
        if (Constants.DBG) {
            Log.d(TAG,"setTotalPageCount: " + totalPageCount);
        }
        mTotalPageCount = totalPageCount;
    }

    public void setDeferredEan(String ean) {
        mDeferredEan = ean;
    }

    public String getCoverImage() {
        return mCoverImg;
    }

    public void setCoverImage(String cover) {
        mCoverImg = cover;
    }

    public void setMainEan(String ean) {
        mMainEan = ean;
    }

    public String getSharingID() {
        // Prefers the main EAN once setMainEan has given one, and otherwise falls back to the
        // product ID.
        return mMainEan == null ? mProductID : mMainEan;
    }

    public void setThumbImage(String path) {
    }

    /**
     * Returns -1 for a negative index. If the lookup fails, for example because the index is past
     * the end, the exception is logged and the level stays 0.
     */
    public int getChapterIndentLevel(int chapterIndex) {
        int indentLevel = 0;
        if (chapterIndex >= 0) {
            try {
                indentLevel = mChapters.get(chapterIndex).getIndentLevel();
            } catch (Exception e) {
                Log.e(TAG, " Exception in getChapterIndentLevel " + e);
            }
        } else {
            indentLevel = -1;
        }
        return indentLevel;
    }

    /**
     * Returns null for a negative index or a missing list. An index past the end makes
     * ArrayList.get throw.
     */
    public Chapter getChapter(int index) {
        Chapter retVal = null;
        if (index >= 0 && mChapters != null) {
            retVal = mChapters.get(index);
        }
        return retVal;
    }

    public String getFileVersion() {
        // Sideloaded and deferred books, and books with no file name, report "NA". Otherwise the
        // version is read from the file name through IOUtils.
        if (getBookDNA() == Constants.BookDNA.SIDELOADED_BOOK
                || getBookDNA() == Constants.BookDNA.DEFERRED_BOOK
                || TextUtils.isEmpty(mFileName)) {
            return "NA";
        } else {
            return IOUtils.getFileVersion(mFileName);
        }
    }

    //Only go 3 levels down to avoid too deep recursive.
    private void getChapters(String path, NavigationPoint navigationPoint, NativeReaderApi r,
            ArrayList<String> chapters, ArrayList<Chapter> chaptersDesc, int numberOfRecursive) {
        Log.d(TAG,"getChapters: numberOfRecursive = " + numberOfRecursive);
        // Depth 0 is a top-level entry, so only entries at depths 0, 1 and 2 are added, and deeper
        // children are dropped.
        if (numberOfRecursive < 3) {
            try {
                // The content href is relative to the TOC document. It is parsed and normalized so
                // that "." and ".." segments resolve against path, and then decoded.
                String url = path + navigationPoint.getContent();
                // A literal "+" is escaped to %2B first, because URLDecoder would otherwise turn
                // it into a space and the engine would not find the path.
                String navUri = URLDecoder.decode(new URI(url).normalize()
                        .toString().replace("+", "%2B"), "UTF-8");
                double chapterPagePosition = r.getPagePosition(navUri);
                // A negative position means the engine could not locate the target. The entry is
                // then skipped through the catch below, but its children are still visited.
                if (chapterPagePosition < 0) {
                    throw new Exception("Unable to parse chapters location. " + navUri);
                }

                // The index is the entry's position in depth-first order, since chapters grows in
                // step with chaptersDesc.
                int index = chapters.size();
                //Set space before chapter title to create chapter diagram.
                char[] chars = new char[10 * (numberOfRecursive + 1)];
                Arrays.fill(chars, ' ');
                String title = new String(chars) + navigationPoint.getTitle();

                chapters.add(title);
                // Chapter start pages are stored 1-based.
                chaptersDesc.add(new Chapter(index, title, (int)chapterPagePosition + 1, navUri));
                Log.d(TAG, "getChapters(" + index + "): title = '" + title + "', content = " + navigationPoint.getContent());
                Log.d(TAG, "getChapters(" + index + "): Normalized path = " + navUri + ", pagePostion = "+ chapterPagePosition);
            } catch (UnsupportedEncodingException uee) {
                Log.e(TAG, "parseChapters: " + uee.toString());
            } catch (URISyntaxException use) {
                Log.e(TAG, "parseChapters: " + use.toString());
            } catch (Exception e) {
                Log.e(TAG, "parseChapters: " + e.toString());
            }

            for (NavigationElement childNavigationElement : navigationPoint.getChildren()) {
                if (childNavigationElement instanceof NavigationPoint) {
                    getChapters(path, (NavigationPoint) childNavigationElement, r, chapters, chaptersDesc, numberOfRecursive + 1);
                }
            }
        } else {
            Log.i(TAG,"getChapters: Exceed maximum chapter recursive level, break!");
        }
    }

    /**
     * Load the cached chapters of the current product from the chapters provider.
     * @return The cached chapters, or null if there is no usable cache.
     */
    private ArrayList<Chapter> loadCachedChapters(Context context, NativeReaderApi readerEngine) {
        // Stays null when there is no cache, the cache was rejected, or the query failed, and the
        // caller treats null as "rebuild from the engine".
        ArrayList<Chapter> ret = null;
        Cursor cursor = null;

        // The engine's name list is loaded first, before any early return, so loadChapters always
        // has current names and the cached row count can be compared with them.
        String[] chapterList = readerEngine.getChapterList();

        if (chapterList != null) {
            this.mChapterNames.clear();

            for (int i = 0; i < chapterList.length; i++) {
                this.mChapterNames.add(chapterList[i]);
            }

        }

        // Sideloaded books never use the provider cache, which matches saveChapters skipping them.
        if(getBookDNA() == Constants.BookDNA.SIDELOADED_BOOK) {
            if (Constants.DBG) {
                Log.d(TAG, "loadCachedChapters: getBookDNA() = " + getBookDNA());
            }

            return null;
        }

        try {
            // Rows are sorted by chapter index so that the rebuilt list is in chapter order.
            cursor = context.getContentResolver().query(ChaptersProviderAPI.CONTENT_URI_CLIENT, null, "ean=?",
                    new String[]{getProductID()},
                    "chapter_index ASC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first row's filename is checked and stands for all rows of this EAN.
                String filename = cursor.getString(cursor.getColumnIndex("filename"));
                if (TextUtils.isEmpty(filename)
                        || !filename.equals(getFileName())
                        || cursor.getCount() != this.mChapterNames.size()) {
                    // Several chapter rows may share one EAN, so the filename is checked
                    // as well. Cached rows with an empty filename and a matching row count
                    // are kept; otherwise the rows of this EAN are deleted.
                    if (!TextUtils.isEmpty(filename)
                            || cursor.getCount() != this.mChapterNames.size()) {
                        int deleteCount = context.getContentResolver().delete(ChaptersProviderAPI.CONTENT_URI_CLIENT, "ean=?",
                                new String[]{getProductID()});
                        if (Constants.DBG) {
                            Log.d(TAG, "loadCachedChapters: filename = " + filename
                                    + ", num rows in Cursor = " + cursor.getCount()
                                    + ", mChapterNames.size() = " + this.mChapterNames.size());

                            Log.d(TAG, "loadCachedChapters: " + deleteCount + " deleted...");
                        }
                    }
                } else {
                    ret = new ArrayList<>();
                    do {
                        int index = cursor.getInt(cursor.getColumnIndex("chapter_index"));
                        String name = cursor.getString(cursor.getColumnIndex("chapter_title"));
                        int start = cursor.getInt(cursor.getColumnIndex("page_number"));
                        ret.add(new Chapter(index, name, start));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            if (Constants.DBG) {
                Log.e(TAG, "loadCachedChapters" + e);
            }
        }finally{
            // The cursor is closed on every path, including after a failed delete or read.
            if(cursor != null)
                cursor.close();
        }

        if (Constants.DBG) {
            Log.d(TAG, "loadCachedChapters: number for chapters: "
                    + (ret != null ? ret.size() : -1));
        }

        return ret;
    }

    private void parseChapters(NativeReaderApi r) {
        // The handler returns true for every SDK error, including severe ones, and only logs them
        // while the container is open. It is cleared after closeBook.
        EPub3.setSdkErrorHandler(new SdkErrorHandler() {
            @Override
            public boolean handleSdkError(int code, String msg, boolean isSevereEpubError) {
                Log.d(TAG, "handleSdkError: isSevereEpubError? " + isSevereEpubError +  ", #" + code + ", " + msg);
                return true;
            }
        });

        // Opens the file from the path that setPathAndFileName derived.
        Container container = EPub3.openBook(getFile(), "");

        org.readium.nook.sdk.android.Package pkg = container.getDefaultPackage();
        List<NavigationElement> tocNavigationElements = pkg.getTableOfContents().getChildren();

        // TOC hrefs are relative to the TOC document, so its directory is found from the href's
        // path segments.
        String sourceHref = pkg.getTableOfContents().getSourceHref();
        List<String> sourceHrefSegments = null;

        if (sourceHref != null) {
            Uri sourceHrefUri = Uri.parse(sourceHref);
            sourceHrefSegments = sourceHrefUri.getPathSegments();
        } else {
            sourceHrefSegments = new ArrayList<>();
        }

        ArrayList<String> chapters = new ArrayList<>();
        ArrayList<Chapter> chaptersDesc = new ArrayList<>();
        Log.d(TAG, "parseChapters: "
                + "pkg.getBasePath() = " + pkg.getBasePath() + ", "
                + "NavigationTable.getSourceHref() = " + sourceHref + ", "
                + "sourceHrefSegments.size() = " + sourceHrefSegments.size());
        for (NavigationElement navigationElement : tocNavigationElements) {
            if (navigationElement instanceof NavigationPoint) {
                NavigationPoint navigationPoint = (NavigationPoint) navigationElement;
                String path = null;
                // Builds the base path plus every segment of the TOC href but the last, each
                // followed by "/". For "text/nav/toc.xhtml" this appends "text/nav/". A TOC at the
                // package root uses the base path alone.
                if (sourceHrefSegments.size() > 1) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(pkg.getBasePath());
                    for (int i = 0; i < sourceHrefSegments.size() - 1; ++i) {
                        sb.append(sourceHrefSegments.get(i));
                        sb.append('/');
                    }
                    path = sb.toString();
                } else {
                    path = pkg.getBasePath();
                }

                getChapters(path, navigationPoint, r, chapters, chaptersDesc, 0);

            }
        }


        // The existing lists are replaced only when at least one entry resolved to a page.
        // Otherwise the empty lists from onNewBook stay and mHasEPub3Chapters stays false.
        if (chaptersDesc.size() > 0) {
            synchronized(mLock) {
                mChapters = chaptersDesc;
                mChapterNames = chapters;
                mHasEPub3Chapters = true;
            }
        }

        EPub3.closeBook(container);

        EPub3.setSdkErrorHandler(null);
    }

    /**
     * Inserts one provider row per chapter, keyed by product ID and file name, which
     * loadCachedChapters later matches. All rows share one timestamp. Sideloaded books and a null
     * list write nothing.
     */
    private void saveChapters(Context context, ArrayList<Chapter> chapters) {
        if (chapters != null && getBookDNA() != Constants.BookDNA.SIDELOADED_BOOK) {
            long now = System.currentTimeMillis();

            for (int i = 0; i < chapters.size(); ++i) {
                ContentValues values = new ContentValues();
                Chapter chapter = chapters.get(i);

                values.put("ean", getProductID());
                values.put("filename", getFileName());
                values.put("bookdna", getBookDNA().ordinal());
                values.put("chapter_index", chapter.getIndex());
                values.put("chapter_title", chapter.getName());
                values.put("page_number", chapter.getStart());
                values.put("last_updated", now);

                context.getContentResolver().insert(ChaptersProviderAPI.CONTENT_URI_CLIENT, values);
            }
        }
    }

    /**
     * The single shared instance behind getInstance.
     */
    private static Book sInstance;

    private String mAuthorName;
    private String mCoverImg;
    private int mCurrentPage;
    private String mDeferredEan;
    private String mFileName;
    private String mPath;
    private String mPrevLocation;
    private String mProductID;
    private int mProductType;
    private String mPublisherName;
    private String mTitle;
    private boolean mIsChapterListLoaded;
    private boolean mIsDefinitelyVPUB;
    private boolean mIsEncrypted;
    private boolean mIs2Page;
    private boolean mIsPDF;
    /**
     * Set by setIsDrp or setDrp, and not reset by onNewBook.
     */
    private boolean mIsDrp = false;
    /**
     * Stays left-to-right unless setReadingDirection is called. isRtl reads only this field.
     */
    private Meta.ReadingDirection mReadingDirection = Meta.ReadingDirection.leftToRight;
    private boolean mIsProtected;
    private boolean mIsSample;
    private int mTotalPageCount;
    /**
     * -1 means no status has been set for the current book, and onNewBook resets it to -1.
     */
    private int mOpenStatus = -1;

    private String mMainEan; // For getSharingID() only

    /**
     * True only after parseChapters replaced the table from an EPUB 3 TOC. onNewBook clears it.
     */
    private boolean mHasEPub3Chapters;

}
