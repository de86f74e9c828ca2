/*
 * Keeps the state of the one open book in a process-wide singleton: its identity (EAN, type, path,
 * title, author), format flags, current page, chapter list and reading-speed totals. onNewBook
 * clears the previous book's chapter lists and most of its flags, then derives the directory, file
 * name and PDF flag from the URI. loadChapters fills the chapter list from the content-provider
 * cache, from the native reader's chapter titles, or by walking the EPUB table of contents, and
 * then sorts it by page. Page and chapter lookups read that list, several of them under the shared
 * lock. Page reads pass through addPageWords into recordReadingSpeedOnPage, and
 * calculateReadingSpeed turns those totals into time-left estimates once enough page turns are
 * counted.
 */
package reader.state;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.model.RangeState;

import app.display.DebugFlags.BookType;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.ProfileStats;
import com.lorvoro.lib.epdcommon.EpdUtils;

import app.util.FileUtils;
import app.util.DeferrableTask;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.readium.nook.sdk.android.Container;
import org.readium.nook.sdk.android.EPub3;
import org.readium.nook.sdk.android.components.navigation.NavigationElement;
import org.readium.nook.sdk.android.components.navigation.NavigationPoint;

import app.provider.ChaptersContract;
import app.media.MediaContract;
import com.lorvoro.app.lib.R;
import app.toc.TocEntry;
import app.layout.ReadingDirection;
import app.provider.NativeReaderApi;
import app.model.ProfileHelper;

import static app.display.DebugFlags.DEBUG;

public class BookState {
    private static final String TAG = "Book";
    /**
     * The fewest counted page turns before an average time per turn exists. Below it,
     * calculateReadingSpeed returns null, getAvgTimePerPageTurn returns 0 and sendUserStats sends
     * nothing. This also keeps the divisor in those averages from being zero.
     */
    private static final Integer minTurnCount = 20;
    /**
     * A logical page is counted only when its time in whole seconds is strictly greater than this.
     * Seconds are truncated, so 5.9 s becomes 5 and is dropped, while 6.0 s counts.
     */
    private static final Integer minTurnSeconds = 5;

    /**
     * Used in two ways: isPageTimeExceeded adds it as slack above the average turn time, and
     * isReadingSpeedPaused uses it as an absolute limit on the time since the page timer last
     * started.
     */
    private static final Integer maxIdleSeconds = 300; // Maximum time of 5 minutes for a thoughtful page.
    /**
     * Created on the first getInstance call and reused afterwards. Every book opened in the
     * process shares this one object.
     */
    private static BookState instance;
    /**
     * Stays LOCKER_BOOK until setEanAndType or setBookDna changes it. SIDELOADED_BOOK changes how
     * setBookUri reads the file name, turns the chapter cache off both ways, and makes
     * getEncodedFileName return "NA".
     */
    private BookType bookDna = BookType.LOCKER_BOOK;
    private boolean isEncrypted;
    private boolean isTwoPage;
    private boolean isDrp;
    private boolean isImageOnly;
    private boolean isPdf;
    /**
     * Set to true by parseChapters when it finds at least one chapter, or by setChapterListLoaded,
     * and cleared only by onNewBook. The cache and title-based paths of loadChapters leave it
     * unchanged.
     */
    private boolean hasChapters;    // returns true if we have a valid chapter list
    /**
     * Meant to line up with chapters position by position: parseChapters builds both lists
     * together, loadChapters writes each entry's title back into it, and sortChapters swaps both
     * lists in step.
     */
    private List<String> chapterTitles;  // Technically titles not the official chapter names.
    private List<ChapterEntry> chapters; // The chapters themselves.
    private String title; // This isthe title in the metadata (it's what people mean when they say title)
    private String language;
    private String bookPath;
    private String ean;
    private String displayName;  // This is what is used to display the title to the user.
    private String authorName;
    private String publisher;
    private String sourceUri;
    private String fileName;
    private String directory;
    /**
     * -1 means no chapter has been chosen; resetChapters puts it back to -1.
     */
    private int currentChapterIndex = -1;
    /**
     * An Integer so that null can mean no page is known yet; onNewBook sets it to null.
     * getChapterAtPage, isAtFirstPage and hasNextPage unbox it directly, so a page must be set
     * before they are called.
     */
    private Integer currentPageNumber;
    private int totalPageCount;
    /**
     * Logical page turns counted by recordReadingSpeedOnPage; setPageTurnCountValue can also
     * restore a saved value.
     */
    private int pageTurnCount;
    private int cursorPage;
    /**
     * Milliseconds spent on counted logical pages, plus any time held over from non-logical pages
     * read just before them.
     */
    private long readingElapsedTime;
    private long totalWordCount;
    /**
     * Milliseconds from non-logical pages, held until the next counted logical page adds them to
     * readingElapsedTime and resets this to 0.
     */
    private long tempElapsedTime;
    private boolean isFixedLayout;
    private String coverPath;
    private String coverUrl;
    /**
     * Returns the monitor that guards chapters and chapterTitles, so a caller can hold it across
     * several reads.
     */
    public Object getLock() {
        return lock;
    }
    public int getChapterCount() {
        synchronized (lock) {
            // Returns 0 while no chapter list has been assigned yet.
            return chapters == null ? 0 : chapters.size();
        }
    }

    public int getChapterTitleCount() {
        synchronized(lock) {
            // Needs chapterTitles to exist. It is first assigned by resetChapters (through
            // onNewBook), by parseChapters or by setChapters.
            return chapterTitles.size();
        }
    }
    /**
     * The one monitor for both chapter lists. It is created with the instance, so it already
     * exists when any method runs, even though it is declared after the methods above.
     */
    private Object lock = new Object();
    private boolean isSample = false;
    private boolean isCompleted;
    private boolean isSyncing = false;
    private int orientation;
    private boolean isFixedPage;
    /**
     * Starts as left to right. setFromMimeType resets it to left to right for any type other than
     * DRP, and setDrpWithDirection sets it either way.
     */
    private ReadingDirection pageDirection = ReadingDirection.leftToRight;
    private boolean isFlagged;

    /**
     * Installed as the EPUB SDK's error handler only while parseChapters runs. It logs the error
     * number, text and severity and returns true.
     */
    private static boolean onSdkError(int error_number, String error_description, boolean isSevereEpubError)
    {
        Log.d(TAG, "handleSdkError: isSevereEpubError? " + isSevereEpubError + ", #" + error_number + ", " + error_description);
        return true;
    }
    //Check if chapters are present or not for a book
    public boolean hasChapterList() {
        return hasChapters;
    }

    /**
     * Opens the book file with the EPUB SDK and passes each top-level table-of-contents point to
     * collectChapters. The results are published under the lock only when at least one entry was
     * found, so an empty result leaves the earlier lists in place. The error handler is installed
     * before the book is opened and removed after it is closed.
     */
    private void parseChapters(NativeReaderApi nativeReaderApi) {
        EPub3.setSdkErrorHandler( (error_number, error_description, isSevereEpubError) ->
                onSdkError(error_number, error_description, isSevereEpubError));
        // Opens the path from getFullPath, so setBookUri must already have set the directory and
        // file name.
        Container c = EPub3.openBook(getFullPath(), "");

        org.readium.nook.sdk.android.Package pkg = c.getDefaultPackage();

        List<NavigationElement> children = pkg.getTableOfContents().getChildren();
        String containingFolder = null;
        // The href of the navigation document. Entry hrefs are relative to its folder, so its path
        // segments decide the folder prefix below.
        String sourceHref = pkg.getTableOfContents().getSourceHref();
        List<String> sourceHrefSegments;
        if (sourceHref != null) {
            Uri uri = Uri.parse(sourceHref);
            sourceHrefSegments = uri.getPathSegments();
        } else {
            sourceHrefSegments = new ArrayList<>();
        }

        ArrayList<String> chapterTitles = new ArrayList<>();
        ArrayList<ChapterEntry> chapterList = new ArrayList<>();

        Log.d(TAG, "parseChapters: pkg.getBasePath() = " + pkg.getBasePath() +
                ", NavigationTable.getSourceHref() = " + sourceHref +
                ", sourceHrefSegments.size() = " + sourceHrefSegments.size());

        for (NavigationElement element : children) {
            if (element instanceof NavigationPoint) {
                NavigationPoint point = (NavigationPoint) element;
                // Example: with base path "OEBPS/" and source href "text/nav.xhtml", the segments
                // are "text" and "nav.xhtml", so the folder becomes "OEBPS/text/". With one
                // segment or none, the package base path alone is used.
                if (sourceHrefSegments.size() > 1) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(pkg.getBasePath());
                    // Take all but the last path segment, because that will be added to the content value already
                    for (int i = 0; i < sourceHrefSegments.size() - 1; i++) {
                        sb.append(sourceHrefSegments.get(i));
                        sb.append('/');
                    }
                    containingFolder = sb.toString();
                } else {
                    containingFolder = pkg.getBasePath();
                }

                // Each top-level point starts at depth 0, and its nested points inherit the same
                // folder.
                collectChapters(containingFolder, point, nativeReaderApi, chapterTitles, chapterList, 0);
            }
        }


        // Only a non-empty result replaces both lists and sets hasChapters, all inside one locked
        // block so readers never see one list updated without the other.
        if (chapterList.size() > 0) {
            synchronized(lock) {
                chapters = chapterList;
                this.chapterTitles = chapterTitles;
                hasChapters = true;
            }
        }

        // The book is closed and the handler cleared only on this normal path, after the lists are
        // published.
        EPub3.closeBook(c);
        EPub3.setSdkErrorHandler(null);
    }

    /**
     * A depth-first walk. It adds an entry for this point, then recurses into the point's children
     * with the depth plus one, so only depths 0, 1 and 2 are kept. A point whose location cannot
     * be resolved is logged and skipped, but its children are still visited.
     */
    private void collectChapters(String basePath, NavigationPoint point, NativeReaderApi nativeReaderApi,
                                 ArrayList<String> chapterTitles, ArrayList<ChapterEntry> chapterList, int numberOfRecurisive) {
        Log.d(TAG, "getChapters: numberOfRecursive = " + numberOfRecurisive);
        // Exclude navigation tag which is more than 3 level deep.
        if (numberOfRecurisive < 3) {
            try {
                // Joins the base path and the href, normalizes it and URL-decodes the result. For
                // example, "OEBPS/text/../ch1.xhtml" becomes "OEBPS/ch1.xhtml".
                String normalizedContentPath = URLDecoder.decode(new URI(basePath + point.getContent()).normalize().toString().replace("+", "%2B"), "UTF-8");
                // The native reader returns a zero-based, possibly fractional page for the path. A
                // negative result is treated as a failure below.
                double pagePosition = nativeReaderApi.getPageForLocation(normalizedContentPath);
                //chapter title indentation based on numberOfRecurisive of recursion in nav tree
                if (pagePosition >= 0) {
                    int chapterListCount = chapterTitles.size();
                    // The title is indented by 10 spaces per level: depth 0 gets 10 spaces, depth
                    // 2 gets 30. The indent becomes part of the stored title.
                    char[] cstr = new char[(numberOfRecurisive + 1) * 10];
                    Arrays.fill(cstr, ' ');
                    String chapterTitle = (new String(cstr)) + point.getTitle();
                    chapterTitles.add(chapterTitle);
                    // The index is the list size before adding, so indexes follow the order in
                    // which points are visited. The page is the whole part plus one, so a position
                    // of 4.7 becomes page 5.
                    chapterList.add(new ChapterEntry(chapterListCount, chapterTitle,
                            ((int) pagePosition + 1), normalizedContentPath));
                    Log.d(TAG, "getChapters(" + chapterListCount + "): title = '" + chapterTitle + "', content = " + point.getContent());
                    Log.d(TAG, "getChapters(" + chapterListCount + "): Normalized path = " + normalizedContentPath + ", pagePostion = " + pagePosition);
                } else {
                    // Caught by the generic handler just below, so an unresolved point is only
                    // logged and adds no entry.
                    throw new Exception("Unable to parse chapters location. " + normalizedContentPath);
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "parseChapters: " + e.toString());
            } catch (URISyntaxException e) {
                Log.e(TAG, "parseChapters: " + e.toString());
            } catch (Exception e) {
                Log.e(TAG, "parseChapters: " + e.toString());
            }

            // Reached whether or not this point added an entry, so a failed parent does not hide
            // its children.
            List<NavigationElement> childElement = point.getChildren();
            for (NavigationElement navigationElement : childElement) {
                if (navigationElement instanceof NavigationPoint) {
                    collectChapters(basePath, (NavigationPoint) navigationElement, nativeReaderApi,
                            chapterTitles, chapterList, numberOfRecurisive + 1);
                }
            }
        } else {
            Log.i(TAG, "getChapters: Exceed maximum chapter recursive level, break!");
        }
    }

    /**
     * Replaces both lists with new empty ones instead of clearing them, so a list passed in
     * earlier through setChapters is left unchanged. hasChapters is not touched here.
     */
    private void resetChapters() {
            synchronized ( lock )
            {
                    chapterTitles = new ArrayList<String>();
                    chapters = new ArrayList<ChapterEntry>();
                    currentChapterIndex = -1;
            }
    }

    /**
     * Works out the estimate in seconds as pages left times the average whole seconds per turn,
     * both steps in integer arithmetic. Example: 600,000 ms over 40 turns is 600 / 40 = 15 s per
     * turn, and 30 pages left gives 450. When intraSession is set it returns "450"; otherwise it
     * returns DeferrableTask.formatDuration of the value. It returns null below minTurnCount.
     * forChapter only changes the log text.
     */
    private String calculateReadingSpeed(int noOfPagesLeft, boolean forChapter, boolean intraSession) {
        float totalWordCnt = totalWordCount;
        int totalTurnCount = pageTurnCount;
        long timeInMS = readingElapsedTime;
        long timeInSec = TimeUnit.MILLISECONDS.toSeconds(timeInMS);
        long timeInMin = TimeUnit.MILLISECONDS.toMinutes(timeInMS);
        Log.d(TAG, "calculateReadingSpeed : InMS : "+ timeInMS+ "InSec: "+ timeInSec+" InMin: "+timeInMin +
                " logicalPagesLeft: "+noOfPagesLeft+" totalWordCount: "+ totalWordCnt+" totalTurncount: "+totalTurnCount );

        if (totalTurnCount >= minTurnCount) {
            long avgTimePagePerTurn = timeInSec / totalTurnCount;
            long timeToComplete = noOfPagesLeft * avgTimePagePerTurn;
            Log.d(TAG, "calculateReadingSpeed : Estimate Time in Seconds to complete a " + ((forChapter ? "chapter" : "book")) + " : " + timeToComplete);
            return intraSession ? Long.toString(timeToComplete) : DeferrableTask.formatDuration(timeToComplete);
        }
        return null;
    }

    /**
     * A bubble sort by page number, run in place. It swaps only when the first page is strictly
     * greater, so chapters on the same page keep their order. It stops after the first pass with
     * no swaps. PDFs are not sorted, so they keep the order in which they were loaded.
     */
    private void sortChapters()
    {
        // Checks the PDF flag on the singleton, not on this object.
        if(getInstance().isPdfBook())
            return;
        //Sorting the chapters based on pageNumber
        for(int i=0; i<=chapters.size()-1; i++)
        {
            boolean swapped = false;
            // The bound shrinks by i because after pass i the last i + 1 entries are already in
            // their final place.
            for(int j=0; j<=chapters.size()-2-i; j++)
            {
                int pageNo = chapters.get(j).getPageNumber();
                int nextpageNo = chapters.get(j+1).getPageNumber();
                if(pageNo>nextpageNo)
                {
                    //Swap the chapter entries
                    ChapterEntry temp = chapters.get(j);
                    chapters.set(j, chapters.get(j+1));
                    chapters.set(j+1,temp);
                    // Titles are swapped only when both positions exist in chapterTitles, which
                    // can be shorter than chapters when the lists were set separately.
                    if(j+1 < chapterTitles.size()) {
                        //Swap the chapter name strings
                        String tempStr = chapterTitles.get(j);
                        chapterTitles.set(j, chapterTitles.get(j + 1));
                        chapterTitles.set(j + 1, tempStr);
                    }
                    swapped = true;
                }
            }
            if(!swapped)
                break;
        }
    }
    //Get Chapter names from Db based on ean
    private ArrayList<ChapterEntry> loadCachedChapters(Context context, NativeReaderApi nreader)
    {
        ArrayList<ChapterEntry> chapterList = null;

        String[] nookChapters= nreader.getChapterList();

        if (nookChapters != null) {
            // Cleared in place, so chapterTitles must already exist; it keeps its list object.
            chapterTitles.clear();
            for (int i = 0; i < nookChapters.length; i++) {
                chapterTitles.add(nookChapters[i]);
            }
        }

        if (getBookDNA() == BookType.SIDELOADED_BOOK) {
            if(DEBUG)
            {
                Log.d(TAG, "loadCachedChapters: getBookDNA() = " + getBookDNA());
            }
            return chapterList;
        }

        Cursor cursor = null;
        try
        {
            // Rows are keyed only by EAN. The file name and count checks below decide whether they
            // still fit the open file.
            cursor = context.getContentResolver().query(ChaptersContract.chaptersClientUri, null, "ean=?",  new String[]{getEan()}, "chapter_index ASC");
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                String filename = cursor.getString(cursor.getColumnIndex("filename"));

                // Only the first row's filename is compared, and the count check ties the cache to
                // the title list loaded just above.
                if (!TextUtils.isEmpty(filename) && filename.equals(getFileName())
                        && cursor.getCount() == chapterTitles.size())
                {
                    //load cached chapters.
                    chapterList = new ArrayList<ChapterEntry>();
                    do {
                        ChapterEntry chapterEntry = new ChapterEntry(cursor.getInt(cursor.getColumnIndex("chapter_index")),
                                cursor.getString(cursor.getColumnIndex("chapter_title")), cursor.getInt(cursor.getColumnIndex("page_number")));

                        chapterList.add(chapterEntry);
                    }while (cursor.moveToNext());
                } else if (!TextUtils.isEmpty(filename) || (cursor.getCount() != chapterTitles.size())) {
                    // The cached rows don't match this book file, so drop them.
                    final int deleted = context.getContentResolver().delete(ChaptersContract.chaptersClientUri, "ean=?", new String[] {getEan()});
                    if (DEBUG)
                    {
                        Log.d(TAG, "loadCachedChapters: filename = " + filename+", num rows in Cursor = "+cursor.getCount()+", mChapterNames.size() = "+chapterTitles.size());
                        Log.d(TAG, "loadCachedChapters: " + deleted + " deleted...");
                    }
                }
            }
        }
        catch (Exception e)
        {
            if (DEBUG) Log.e(TAG, "loadCachedChapters" + e);
        }
        finally
        {
            // Runs on every path, including a thrown query or delete.
            if (cursor != null)
                cursor.close();
        }

        if (DEBUG) Log.d(TAG, "loadCachedChapters: number for chapters: " + ((chapterList != null ? chapterList.size() : -1)));

        return chapterList;
    }

    /**
     * Inserts one row per chapter, all sharing one timestamp, with the EAN, file name and book
     * type ordinal that loadCachedChapters later checks. Nothing is written for a null list or a
     * sideloaded book.
     */
    private void saveChaptersToCache(Context context, List<ChapterEntry> chapters)
    {
        if ((chapters != null) && (getBookDNA() != BookType.SIDELOADED_BOOK))
        {
            ContentResolver resolver = context.getContentResolver();
            final long updateTime = System.currentTimeMillis();
            for (int i = 0; i < chapters.size(); i++)
            {
                final ContentValues insertValues = new ContentValues();
                ChapterEntry chapterEntry = chapters.get(i);
                insertValues.put("ean", getEan());
                insertValues.put("filename", getFileName());
                insertValues.put("bookdna", getBookDNA().ordinal());
                insertValues.put("chapter_index", chapterEntry.getIndex());
                insertValues.put("chapter_title", chapterEntry.getTitle());
                insertValues.put("page_number", chapterEntry.getPageNumber());
                insertValues.put("last_updated", updateTime);
                resolver.insert(ChaptersContract.chaptersClientUri, insertValues);
            }
        }
    }

    // Singleton
    public static BookState getInstance()
    {
        // Created on first use; every later call returns this same object.
        if (instance == null)
        {
            instance = new BookState();
        }
        return instance;
    }

    public String getFullPath() {
        // setBookUri makes the directory begin with "/", so "/storage/Books" and "a.epub" give
        // "/storage/Books/a.epub".
        return directory + "/" + fileName;
    }

    /**
     * Rebuilds the directory from every path segment except the last, each one preceded by "/".
     * Example: a path of /storage/Books/a.epub gives "/storage/Books" and "a.epub". It also sets
     * isPdf from the file name, so it decides the PDF paths used elsewhere.
     */
    public void setBookUri(Uri bookUri)
    {
        // Dividing the path into segments
        List<String> pathSegments = bookUri.getPathSegments();
        // getLastPathSegment returns the decoded segment, so "My%20Book.epub" becomes "My
        // Book.epub".
        String fileName = bookUri.getLastPathSegment();

        // Building the path again
        StringBuilder paths = new StringBuilder();
        for (int i = 0; i < pathSegments.size() - 1; i++)
        {
            paths.append("/");
            paths.append(pathSegments.get(i));
        }

        // Setting paths and file name
        directory = paths.toString();

        // For sideloaded books the name is taken from the URI string instead, which stays in its
        // encoded form, such as "My%20Book.epub". Depends on bookDna being set before this call.
        if (this.bookDna == BookType.SIDELOADED_BOOK)
        {
            String[] pathToks = bookUri.toString().split("/");
            if (pathToks.length > 0)
            {
                // Populate the fileName with the correct name
                fileName = pathToks[pathToks.length - 1];
            }
        }

        this.fileName = fileName;

        // Matches ".PDF" or ".pdf" anywhere in the name, so "x.pdf.epub" counts as a PDF and
        // "x.Pdf" does not.
        if (fileName != null && (fileName.contains(".PDF") || this.fileName.contains(".pdf")))
        {
            isPdf = true;
        }
        else
        {
            isPdf = false;
        }

    }

    //code for getting reading speeds...
    //readingElapsedTime
    //total wrd count
    public void recordReadingSpeedOnPage(int wrdCount,long timeTakenInMilliSec,boolean isLogicalPage){
        if(!NookApplication.hasFeature(73)) { return;}

        if(getInstance().isPdfBook())
        return;

        Log.d(TAG, "recordReadingSpeedOnPage");

        long tempTotalWrdCount = totalWordCount;
        int tempTotalTurnCount = pageTurnCount;

        long previousElapsedTime = readingElapsedTime;
        Log.d(TAG, "recordReadingSpeedOnPage : mReadingElapsedTime : "+readingElapsedTime);
        long timeTakenToReadAPageInSec = TimeUnit.MILLISECONDS.toSeconds(timeTakenInMilliSec);

        Log.d(TAG, "recordReadingSpeedOnPage : pageWordCount "+wrdCount+
                " timeTakenToReadAPageInSec :"+timeTakenToReadAPageInSec+
                " updateTurnCount: "+ isLogicalPage + " totalTurnCount : "+ tempTotalTurnCount+
                " **** timeTakenToReadAPageInMS : "+timeTakenInMilliSec);
        // Non-logical pages skip the minimum-time test. A logical page needs more than
        // minTurnSeconds whole seconds.
        if(!isLogicalPage || timeTakenToReadAPageInSec > minTurnSeconds){
            // A page with zero or negative words leaves every total, including held time,
            // unchanged.
            if(wrdCount <=0 ) return;
            Log.d(TAG, "recordReadingSpeedOnPage : Storing elapsed time , pageWordCount and mPAgeTurnCount" +
                    "   **** previousElapsedTime: "+previousElapsedTime);

            //write back the word count
            totalWordCount = tempTotalWrdCount + wrdCount;

            if(isLogicalPage) {
                // The held non-logical time is added only here, then cleared, so it counts once.
                readingElapsedTime = previousElapsedTime + timeTakenInMilliSec + tempElapsedTime;
                Log.d(TAG, "Total Reading elapsed Time : "+ readingElapsedTime);
                ++tempTotalTurnCount;
                pageTurnCount = tempTotalTurnCount;
                tempElapsedTime = 0;
            } else {
                //Time will be accumulated once user spends more time on NonLogical page
                Log.d(TAG, "Storing time in temp for non-logical page turn");
                tempElapsedTime += timeTakenInMilliSec;
            }
        }
    }

    public String getFileName()
    {
        return fileName;
    }

    /**
     * Returns "NA" for sideloaded or deferred books and for an empty or null name; otherwise
     * FileUtils encodes the current file name.
     */
    public String getEncodedFileName()
    {
        if (getBookDNA() == BookType.SIDELOADED_BOOK ||
                getBookDNA() == BookType.DEFERRED_BOOK ||
                TextUtils.isEmpty(fileName)) {
            return "NA";
        }

        return FileUtils.encodeFileName(fileName);
    }

    /**
     * Sends the elapsed milliseconds as the range's minimum and the total words as its maximum.
     * The counters are not reset here, so a later call sends the totals again.
     */
    public void sendUserStats(Context context)
    {
        //Profile stat won't be posted if pageTurnCount is less than minTurnCount.
        Log.d(TAG, "User Stats: mPageTurnCount = " + pageTurnCount + ", mReadingElapsedTime = " + readingElapsedTime + ", mPageWordCount = " + totalWordCount);
        if (pageTurnCount < minTurnCount) return;

        RangeState state = new RangeState();
        state.setMinValue(readingElapsedTime);
        state.setMaxValue(totalWordCount);

        ProfileStats.submit(context, state);
    }

    /**
     * Returns the index of the first chapter that starts on the same page as the given entry, or 0
     * when none does. Chapters that share a page resolve to the earliest one.
     */
    public int getChapterIndexForEntry(ChapterEntry focusEntry) {
        for (int i = 0; i <= chapters.size() - 1; i++) {
            if ((focusEntry.getPageNumber() == chapters.get(i).getPageNumber())) {
                return chapters.get(i).getIndex();
            }
        }
        return 0;
    }

    public void setTwoPage(boolean isTwoPage) {
        if (DEBUG) Log.d(TAG,"set2Page: " + isTwoPage);

        this.isTwoPage = isTwoPage;
    }

    public void setBookPath(String bookPath) {
        this.bookPath = bookPath;
    }


    /**
     * Scans from the end, so among chapters that share a page the last one wins. Example: indexes
     * 2, 3 and 4 at pages 5, 5 and 9; page 5 gives 3 here, but 2 in getChapterIndexForEntry.
     */
    public int getLastPageChapterIndex(ChapterEntry lastReadEntry) {
        for (int i = chapters.size() - 1; i >= 0; i--) {
            if ((lastReadEntry.getPageNumber() == chapters.get(i).getPageNumber())) {
                return chapters.get(i).getIndex();
            }
        }
        return 0;
    }

    public void setFixedLayout(boolean isFixedLayout) {
        this.isFixedLayout = isFixedLayout;
    }

    public String getCoverPath() {
        return coverPath;
    }

    /**
     * Stores both lists as given, without taking the lock and without changing hasChapters.
     */
    public void setChapters(List<ChapterEntry> chapters, List<String> names)
    {
        this.chapters = chapters;
        this.chapterTitles = names;
    }

    public void setLanguage(String Language) {
        this.language = Language;
    }

    public void setCursorPage(int cursorPage) {
        this.cursorPage = cursorPage;
    }

    /**
     * Matches by the chapter's index value, not its position. It returns the next entry's index,
     * the same index for the last entry, and 0 when no entry has that index.
     */
    public int getNextChapterIndex(int currentChapterIndex) {
        for (int i = 0; i <= chapters.size() - 1; i++) {
            if ((currentChapterIndex == chapters.get(i).getIndex())) {
                if ((i + 1) <= (chapters.size() - 1)) {
                    //Current_Position+1 because we suppose to move to the Next Chapter
                    return chapters.get(i + 1).getIndex();
                } else {
                    // Last chapter: return the same chapter index
                    return chapters.get(i).getIndex();
                }
            }
        }
        return 0;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public int getCurrentChapterIndex() {
        return currentChapterIndex;
    }

    public void setImageOnly(boolean isImageOnly) {
        this.isImageOnly = isImageOnly;
    }

    public int getChapterPageNumber(int position) {
        synchronized(lock) {
            // Positions at or past the end give -1 instead of throwing.
            if (position >= chapters.size()) {
                return -1;
            }
            return chapters.get(position).getPageNumber();
        }
    }
    /**
     * The type is normalized through ReaderUtils first. Only "application/drp" sets the DRP flag.
     * Every other type clears it and forces left to right, while a DRP type keeps the current
     * direction.
     */
    public boolean setFromMimeType(String mimeType) {
        String mime_type = ReaderUtils.getMimeType(mimeType);
        if ("application/drp".equals(mime_type))
        {
            this.isDrp = true;
        }
        else
        {
            this.isDrp = false;
            setPageDirection(ReadingDirection.leftToRight);

        }
        return isDrp;
    }

    public int getPageTurnCount() {
        return pageTurnCount;
    }

    /**
     * Sets the DRP flag and the direction together, unlike setFromMimeType, which can only reset
     * the direction.
     */
    public void setDrpWithDirection(boolean isDrp, boolean isRightToLeft) {
        this.isDrp = isDrp;
        if(isRightToLeft)
        {
            pageDirection  = ReadingDirection.rightToLeft;
        } else {

            pageDirection  =  ReadingDirection.leftToRight;
        }
    }

    public long getTotalWordCount() {
        return totalWordCount;
    }

    public void setEncrypted(boolean isEncrypted) {
        if (DEBUG) Log.d(TAG,"setEncrypted: " + isEncrypted);
        this.isEncrypted = isEncrypted;
    }

    public String getDirectory() {
        return directory;
    }

    public void setSyncing(boolean syncing){
        isSyncing = syncing;
    }

    /**
     * Finds the chapter with the given index value and compares the current page with its start.
     * Example: starts 1, 10 and 20 for indexes 0, 1 and 2, with cursorChapNum 1: page 15 gives the
     * chapter at 10, page 10 gives the chapter at 1, and page 5 gives null. At the first chapter,
     * an equal page returns that chapter itself.
     */
    public ChapterEntry getChapterAtPage(int cursorChapNum) {
        for (int i = 0; i <= chapters.size() - 1; i++) {
            if ((cursorChapNum == chapters.get(i).getIndex())) {
                if (currentPageNumber > chapters.get(i).getPageNumber()) {
                    return chapters.get(i);
                } else if (currentPageNumber == chapters.get(i).getPageNumber()) {
                    //currentpage and cursor page is same
                    if (i - 1 >= 0) {
                        //return the previous chapter
                        return chapters.get(i - 1);
                    } else {// return the first chapter
                        return chapters.get(i);
                    }

                }
            }
        }
        return null;
    }

    public void setFixedPage(boolean isFixedPage) {
        this.isFixedPage = isFixedPage;
    }

    public String getPublisher() {
        return publisher;
    }


    /**
     * Sets both fields together; the type should be set before onNewBook so setBookUri can read
     * the file name the right way.
     */
    public void setEanAndType(String ean, BookType bookDna)
    {
        this.ean = ean;
        this.bookDna = bookDna;
    }

    public String getEan() {
        return ean;
    }


    public void setIsSample(boolean isSampleBook) {
        if (DEBUG) Log.d(TAG,"setIsSample: " + isSampleBook);
        this.isSample =  isSampleBook;
    }


    public int getOrientation() {
        return orientation;
    }


    public void setCoverPath(String cover) {
        this.coverPath = cover;
    }


    public String getAuthorName() {
        return authorName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getReadingElapsedTime() {
        return readingElapsedTime;
    }

    public void setCurrentChapterIndex(int chapterIndex) {
        this.currentChapterIndex = chapterIndex;
    }

    /**
     * The start page counts as a page left: 300 pages total from page 251 gives 50. It passes true
     * for forChapter, which only changes the log wording.
     */
    public String getReadingSpeedForBook(int startPageNumberForChapter) {
        Log.file(TAG, "getReadingSpeedForBook : fromPageNumber : "+startPageNumberForChapter);
        boolean forChapter = true;
        int noOfPagesLeft = totalPageCount + 1 - startPageNumberForChapter;
        boolean intraSession=true;
        return calculateReadingSpeed(noOfPagesLeft, forChapter, intraSession);
    }

    public void setPdf(boolean isPdf)
    {
        this.isPdf = isPdf;
    }

    /**
     * Looks up the chapter at position chapterIndex. When a next chapter exists, the pages are the
     * next start minus the given start: 40 - 25 = 15. For the last chapter the given start is
     * replaced by the chapter's own start, and the end is totalPageCount + 1. With no chapter at
     * that position the page count stays 0.
     */
    public String getReadingSpeedForChapter(int chapterIndex, int startPageNumberForChapter) {
        Log.file(TAG, "getReadingSpeedForChapter:  chapterIndex : "+chapterIndex+ " startPageNumberForChapter: "+startPageNumberForChapter);
        int endPageNumberForChapter = 0;
        int noOfPagesInChapter = 0;
        boolean forChapter =  true;
        boolean intraSession=true;
        ChapterEntry workingChapterEntry = getChapter(chapterIndex);

        if(workingChapterEntry != null){
            ChapterEntry nextChapterEntry = getChapter(chapterIndex+1);

            if(nextChapterEntry != null){
                endPageNumberForChapter = nextChapterEntry.getPageNumber();
                noOfPagesInChapter = endPageNumberForChapter - startPageNumberForChapter;
            } else {
                // Lastpage to calculate the end page
                endPageNumberForChapter = totalPageCount+1;
                startPageNumberForChapter = workingChapterEntry.getPageNumber();
                noOfPagesInChapter = endPageNumberForChapter - startPageNumberForChapter;
            }
        }
        return calculateReadingSpeed(noOfPagesInChapter, forChapter, intraSession);
    }

    public void setPageTurnCountValue(int pageTurnCountValue) {
        this.pageTurnCount = pageTurnCountValue;
    }

    public String getDisplayName() {
        // Falls back to the EAN when no display name is set; both can be null.
        return ((this.displayName == null) ? ean : this.displayName);
    }

    public void setTotalWordCount(long totalWordCount) {
        this.totalWordCount = totalWordCount;
    }

    public String getTitle() {
        return title;

    }


    public int getTotalPageCount() {
        return totalPageCount;
    }

    public void setPublisherName(String publisher) {
        this.publisher = publisher;
    }

    public boolean hasPageNumber() {

        return (this.currentPageNumber == null) ? false : true;
    }

    public void setOrientationValue(int orientationValue) {
        this.orientation = orientationValue;
    }

    /**
     * Steps two pages in landscape unless the form factor is 2, and one page otherwise. It returns
     * true when that page does not pass the total, despite the variable's name. Example: 100
     * pages, page 99, two-page step gives 101, so false. A null context returns false.
     */
    public boolean hasNextPage(Context context) {
        boolean isLastPage = false;
        int nextPage = 0, totalNumberOfPages = 0;

        if(context == null)
        {
            return isLastPage;
        }

        boolean isLandscape = DeviceUtils.isOrientationLandscape(context);
        int currentFormFactor = DeviceHelper.getFormFactor(context, ProfileHelper.getProfile(context));

        if( isLandscape && (currentFormFactor != 2))
             nextPage = getInstance().getCurrentPageNumber() + 2; // logical
        else
            nextPage = getInstance().getCurrentPageNumber() + 1; // logical

        totalNumberOfPages = getInstance().getTotalPageCount();

        Log.d(TAG, "nextPageNumber = " + nextPage + ", totalPageNumber = " + totalNumberOfPages);

        if (nextPage <= totalNumberOfPages) {
            isLastPage = true;
        }
        return isLastPage;
    }

    public void setFlagged(boolean isFlaggedBook) {
        isFlagged = isFlaggedBook;
    }

    public boolean isTwoPageSpread() {
        return isTwoPage;
    }

    public void setAuthor(String author) {
        this.authorName = author;
    }

    public String getReadingSpeedInBook() {
        return getReadingSpeedInBook(false);
    }

    public boolean isFixedLayoutBook() {
        return isFixedLayout;
    }


    public void setCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    /**
     * The current page counts as left: page 300 of 300 gives 1 page. It returns null while no page
     * is known.
     */
    public String getReadingSpeedInBook(boolean intraSession) {
        Integer pageNumber = getCurrentPageNumber();
        if (pageNumber == null) {
            return null;
        }
        Log.d(TAG, "calculateReadingSpeedInBook : " + intraSession);
        return calculateReadingSpeed(totalPageCount + 1 - pageNumber, false, intraSession);
    }


    /**
     * Takes a fractional page position. It is true when the whole part plus one is a chapter's
     * 1-based start page and the fraction is under 0.03. For example, 12.02 is compared with a
     * chapter starting at page 13.
     */
    public boolean isPageStart(double pageNumber)
    {
        //This should be done only for non-fixed layout
        //This should be use only after chapter parsing is done
        //This method uses the pageNumber to find if this page is a start of a chapter or not
        int pageNumberInt = (int) Math.floor( pageNumber) + 1;
        // The scan stops at the first chapter starting after the target, which relies on the list
        // being sorted by page. Example: 12.05 has a fraction of 0.05, so it is not a start.
        synchronized(lock)
        {
            for (ChapterEntry toc : chapters)
            {
                if (toc.getPageNumber() == pageNumberInt &&
                        pageNumber - Math.floor(pageNumber) < 0.03)
                {
                    return true;
                }

                if ( toc.getPageNumber() > pageNumberInt )
                {
                    break;
                }
            }
        }
        return false;
    }

    public void setPageDirection(ReadingDirection direction) {
        pageDirection = direction;
    }

    public String getReadingSpeedInChapter() {
        return getReadingSpeedInChapter(false);
    }

    public boolean isCurrentPageStart(NativeReaderApi nativeReaderApi) {
        String cfi = nativeReaderApi.getCurrentLocation();
        // Turns the native reader's current location into the fractional page that isPageStart
        // expects.
        double pageNumber = nativeReaderApi.getPageForLocation(cfi);
        return isPageStart(pageNumber);
    }

    public void setReadingElapsedTime(long readingElapsedTime) {
        this.readingElapsedTime = readingElapsedTime;
    }

    /**
     * Pages left are the next chapter's start minus the current page: page 30 with the next
     * chapter at 40 gives 10. The last chapter uses totalPageCount + 1. It returns null when no
     * page is known, and 0 pages when there is no chapter at the position.
     */
    public String getReadingSpeedInChapter(boolean intraSession) {
        Log.d(TAG, "calculateReadingSpeedInChapter : " + intraSession);
        Integer pageNumber = getCurrentPageNumber();
        Integer chapterPosition = getCurrentChapterPosition();
        if (pageNumber != null && chapterPosition != null) {
            int noOfPagesLeft;
            if (getChapter(chapterPosition) != null) {
                ChapterEntry nextChapterEntry = getChapter(chapterPosition + 1);
                int endPageNumberForChapter;
                if (nextChapterEntry != null) {
                    endPageNumberForChapter = nextChapterEntry.getPageNumber();
                } else {
                    endPageNumberForChapter = totalPageCount + 1;
                }
                noOfPagesLeft = endPageNumberForChapter - pageNumber;
            } else {
                noOfPagesLeft = 0;
            }
            return calculateReadingSpeed(noOfPagesLeft, true, intraSession);
        }
        return null;
    }


    public void setSourceUri(String uri) {
        sourceUri = uri;
    }

    /**
     * Returns false until an average of at least one second per turn exists. Otherwise it is true
     * when the page's whole seconds pass the average plus maxIdleSeconds: an average of 20 s needs
     * more than 320 s.
     */
    public boolean isPageTimeExceeded(long currentPageTimeIntervalInMS) {

        long avgTimePagePerTurn = getAvgTimePerPageTurn();
        if(avgTimePagePerTurn<1)
        {
            return false;
        }
        long currentPageTimeIntervalInSec = TimeUnit.MILLISECONDS.toSeconds(currentPageTimeIntervalInMS);
        if(avgTimePagePerTurn+maxIdleSeconds<currentPageTimeIntervalInSec ){
            Log.d(TAG, "getAvgTimePagePerTurn : "+avgTimePagePerTurn+" currentPageTimeIntervalInSec : "+currentPageTimeIntervalInSec);
            return true;
        }
        return false;

    }

    public boolean isAtFirstPage() {
        boolean isFirstPage = false;
        // Needs a non-empty chapter list and a current page. True when the page is at or before
        // the first chapter's start.
        if(currentPageNumber <=chapters.get(0).getPageNumber()){
            isFirstPage = true;
        }
        return isFirstPage;
    }

    public void setTitleValue(String title) {
        if (DEBUG) Log.d(TAG,"setTitle: " + title);

        this.title = title;
    }

    public String getBookPath() {
        return bookPath;
    }

    public boolean isImageOnlyBook() {
        return isImageOnly;
    }

    public void setTotalPageCountValue(int totalPageCount) {
        if (DEBUG) Log.d(TAG,"setTotalPageCount: " + totalPageCount);

        this.totalPageCount = totalPageCount;
    }

    /**
     * Whole seconds divided by the turn count, in integer division, so 59 s over 20 turns gives 2.
     * Below minTurnCount it returns 0. Minutes are only logged.
     */
    public long getAvgTimePerPageTurn() {
        long timeIntervalInSec = TimeUnit.MILLISECONDS.toSeconds(getReadingElapsedTime());
        long timeIntervalInMin = TimeUnit.MILLISECONDS.toMinutes(getReadingElapsedTime());

        long avgTimePagerPerTurn = 0;
        if (getPageTurnCount() >= minTurnCount) {
            Log.d(TAG, "getAvgTimePagePerTurn : getPageTurnCount "+getPageTurnCount()+" timeIntervalInMin "+timeIntervalInMin);
            avgTimePagerPerTurn = timeIntervalInSec / getPageTurnCount();
            Log.d(TAG, "getAvgTimePagePerTurn : avgTimePagerPerTurn "+avgTimePagerPerTurn);
        }
        return avgTimePagerPerTurn;
    }



    public boolean isDrp() {
        return isDrp;
    }

    public BookType getBookDNA()
    {
        return bookDna;
    }

    public boolean isEncryptedBook() {
        return isEncrypted;
    }

    public ChapterEntry getChapter(int position) {
        // Bounds-checked, so a null list or any position outside the list gives null.
        if(chapters != null && position >= 0 && position < chapters.size()){
            return chapters.get(position);
        }
        return null;
    }

    public boolean isSyncingBook() {
        return isSyncing;
    }

    /**
     * Negative ids give -1. Any exception, such as an id past the end or a null list, is logged
     * and 0 is returned.
     */
    public int getChapterIndentLevel(int id) {
        if(id < 0 ){
            return -1;
        }
        int indentLevel = 0;
        try {
            indentLevel= chapters.get(id).getIndentLevel();
            } catch (Exception e) {
                Log.e(TAG, " Exception in getChapterIndentLevel "+ e);
        }

        return indentLevel;
    }

    public boolean isFixedPageBook() {
        return isFixedPage;
    }

    /**
     * Walks the sorted list, counting positions. It stops at an exact start, or at the first
     * chapter starting after the page and steps back one without going below 0. Example: starts 1,
     * 10 and 20; page 15 gives 1, page 10 gives 1, page 25 gives 2, page 0 gives 0. A null or
     * empty list gives -1.
     */
    public int getChapterPositionForPage(int pageNumber) {
        int chapPosition = -1;
        if(chapters != null) {
            synchronized(lock) {
                for (ChapterEntry chap : chapters)
                {
                    int chapPageNumber = chap.getPageNumber();
                    chapPosition = chapPosition + 1;
                    if (pageNumber < chapPageNumber) {
                        chapPosition = (chapPosition > 0) ? (chapPosition - 1) : (chapPosition);
                        break;
                    } else if (pageNumber == chapPageNumber) {
                        break;
                    } else {
                        continue;
                    }
                }
            }
            //if Chapter is going beyond the range of page clamp to the last chapter
            if ((chapPosition >= chapters.size())) {
                chapPosition = (chapters.size() - 1);
            }
        }

        return chapPosition;
    }

    public boolean isPdfBook() {
        return isPdf;
    }

    /** A PDF's pages are drawn at the page's own size and placed by the page view's matrix. */
    public boolean isMatrixScaled() {
        return isPdfBook();
    }

    /** A book of pictures shows each page whole inside the page view. */
    public boolean isCenterInside() {
        return isImageOnlyBook();
    }

    /**
     * An out-of-range position or a missing list is caught, logged and mapped to index 0.
     */
    public int getChapterIndexForPosition(int selectedPosition) {
        ChapterEntry currentCHapter;
        try {
                synchronized (lock) {
                    currentCHapter = chapters.get(selectedPosition);
                }
                return currentCHapter.getIndex();

        } catch (Exception e) {
            if(DEBUG) Log.d(TAG,"getChapterIndexBasedOnListPosition", e);
            else Log.w(TAG, "getChapterIndexBasedOnListPosition: " + e);
            return 0; // Default to the first chapter index
        }
    }

    public boolean isFlaggedBook() {
        return isFlagged;
    }

    //Implemented a version based on page number.
    public ChapterEntry getChapterAtPosition(int pageNumber) {
        int chapPosition = -1;
        synchronized (lock) {
            for (ChapterEntry chap : chapters) {
                int chapPageNumber = chap.getPageNumber();
                chapPosition = chapPosition + 1;
                if (pageNumber < chapPageNumber) {
                    chapPosition = (chapPosition > 0) ? (chapPosition - 1) : (chapPosition);
                    break;
                } else if (pageNumber == chapPageNumber) {
                    break;
                } else {
                    continue;
                }
            }
        }
        // if Chapter is going beyond the range of page clamp to the last chapter
        if ((chapPosition >= chapters.size())) {
            chapPosition = (chapters.size() - 1);
        }
        if (chapPosition < 0) {
            return null;
        }
        return chapters.get(chapPosition);
    }

    public boolean isCompletedBook() {
        return isCompleted;
    }

    /**
     * Builds a new list under the lock, so callers can iterate it while chapters change. A PDF
     * entry is labelled with the native page label for the zero-based page. A DRP entry on page 0
     * on an EPD device is labelled with the cover string. Any other entry shows its page number.
     * Null entries are logged and skipped.
     */
    public CopyOnWriteArrayList<TocEntry> getTocInfo(Context context, NativeReaderApi nativeReaderApi) {
        CopyOnWriteArrayList<TocEntry> chapters = new CopyOnWriteArrayList<TocEntry>();
        synchronized (lock) {
            // The local list has the same name as the field, so the field is reached through
            // "this".
            for (ChapterEntry chapter :this. chapters) {
                if(chapter != null) {
                    if (isPdfBook()) {
                        chapters.add(new TocEntry(chapter.getTitle(), chapter.getPageNumber(), nativeReaderApi.getPageLabel(chapter.getPageNumber() - 1)));
                    } else {
                        if (EpdUtils.isEpdDevice() && isDrp() && (chapter.getPageNumber() == 0)) {
                            chapters.add(new TocEntry(chapter.getTitle(), chapter.getPageNumber(), context.getString(R.string.cover)));
                        } else {
                            chapters.add(new TocEntry(chapter.getTitle(), chapter.getPageNumber(), String.valueOf(chapter.getPageNumber())));
                        }
                    }
                } else {
                    Log.d(TAG, "Get TOC info: getChapterList: chap = null");
                }
            }
        }
        return chapters;
    }

    /**
     * returns true if the book should be displayed from right to left.
     * @return  boolean
     */
    public boolean  isRightToLeft() {
        return (pageDirection == ReadingDirection.rightToLeft);
    }


    public String getChapterTitle(int position) {
        // Out-of-range positions give an empty string. The bound is checked again under the lock
        // because the list can be swapped between the two checks.
        if(( position < 0 )|| (position >= chapterTitles.size())) {
            return "";
        }
        String title = "";
        synchronized(lock) {
            if(position < chapterTitles.size()) {
                title = chapterTitles.get(position);
            }
        }

        return title;
    }

    /**
     * Returns true if the book is both DRP based and will be displayed right to left.
     * @return boolean true if is both drp based and will be displayed right to left
     */
    public boolean isRightToLeftDrp() {
        return isRightToLeft() && isDrp();
    }

    public CopyOnWriteArrayList<String> getChapterTitles() {
        // Returns a copy taken under the lock, so later changes to chapterTitles do not show up in
        // it.
        CopyOnWriteArrayList<String> titles = new CopyOnWriteArrayList<String>();
        synchronized(lock) {
            for (String chapTitle : chapterTitles) {
                titles.add(chapTitle);
            }
        }

        return titles;
    }

    public boolean isSampleBook() {
        return isSample;
    }

    public String getLanguageValue() {
        return language;
    }

    public Integer getCurrentChapterPosition() {
            // Null while no page is known; otherwise the position from getChapterPositionForPage.
            return (currentPageNumber == null) ? null :
                    getChapterPositionForPage(currentPageNumber);

    }

    public ChapterEntry getCurrentChapterEntry() {
        Integer pageNumber = this.currentPageNumber;
        return (pageNumber == null) ? null : getChapterAtPosition(pageNumber);
    }


    /**
     * Runs entirely under the lock. A cache hit replaces chapters. Otherwise, by the title count:
     * 1 to 999 titles look up each page and save the result to the cache; 1000 or more titles get
     * page 0 and are not saved; 0 titles fall back to an EPUB3 table-of-contents parse. Entries
     * are appended to the existing list, so it should have been emptied by resetChapters. Sorting
     * runs on every path.
     */
    public void loadChapters(Context context, NativeReaderApi nreader)
    {
        synchronized (lock) {
            ArrayList<ChapterEntry> chapterList = loadCachedChapters(context, nreader);

            if (chapterList != null) {
                chapters = chapterList;
            } else {
                int numChapters = chapterTitles.size();
                if (DEBUG) Log.d(TAG, "loadChapters: numChapters = " + numChapters);
                if (numChapters > 0 && numChapters < 1000) {
                    int pageNumber = -1;
                    for (int i = 0; i < numChapters; i++) {
                        // On an EPD device, once the list already holds more than 200 entries, the
                        // following entries get page -1 with no lookup, so only the first 201 are
                        // looked up.
                        if(chapters.size() > 200 && EpdUtils.isEpdDevice()) {
                            pageNumber = -1;
                        } else {
                            pageNumber = (int)nreader.getChapterPagePositionFromIndex(i) + 1;
                        }

                        // For PDFs an entry whose computed page is 0 is left out, while its title
                        // stays in chapterTitles, so that list can then be longer than chapters.
                        if (getInstance().isPdfBook() && (pageNumber == 0)) {
                            //skip entries whose page number is zero
                            continue;
                        }

                        ChapterEntry chapterEntry = new ChapterEntry(i, chapterTitles.get(i), pageNumber);
                        chapters.add(chapterEntry);
                        chapterTitles.set(i, chapterEntry.getTitle());
                    }
                    // Only this path writes the cache, after every entry is built.
                    saveChaptersToCache(context, chapters);
                } else if (numChapters >= 1000) {
                    // Page numbers are not looked up for very large chapter lists.
                    for (int i = 0; i < numChapters; i++) {
                        ChapterEntry chapterEntry = new ChapterEntry(i, chapterTitles.get(i), 0);
                        chapters.add(chapterEntry);
                    }
                } else {
                    if (DeviceUtils.supportEPub3(context)) {
                        // A missing or unreadable version string leaves 0.0, and then no parse
                        // runs.
                        String versionString = MediaContract.getEpubVersion(getInstance().getFullPath());
                        double versionNumber = 0.0;

                        Log.d(TAG, "loadChapters: versionString = " + versionString);
                        if (!TextUtils.isEmpty(versionString)) {
                            try {
                                versionNumber = Double.parseDouble(versionString);
                            } catch (NumberFormatException nfe) {
                                Log.w(TAG, "loadChapters: " + nfe.toString());
                            }
                        }

                        // "3.0" is parsed, but "2.0" and anything lower are not.
                        if (versionNumber > 2.0) {
                            parseChapters(nreader);
                        }
                    }
                }
            }
            // Runs after every branch, including a cache hit, so cached rows are also put in page
            // order.
            sortChapters();
        }
    }

    public Integer getCurrentPageNumber() {
        return this.currentPageNumber;
    }

    /**
     * resetChapters runs before this method returns, so the old chapter lists are cleared at once,
     * as is hasChapters.
     */
    public void onNewBook(final Uri bookUri) {
        if (DEBUG) Log.d(TAG,"onNewBook: " + bookUri);

        // The chapter lists are replaced first, so readers holding the lock see empty lists before
        // the new URI is applied.
        resetChapters();
        isEncrypted = false;
        isImageOnly = false;
        isFlagged = false;
        currentPageNumber = null;
        title = null;
        authorName = null;
        publisher = null;
        // Cleared before setBookUri derives them again. bookDna is kept, so the type must be set
        // before this call for sideloaded names. The EAN, type, DRP flag, direction, page counts
        // and reading totals are not reset and carry over from the previous book.
        fileName = null;
        directory = null;
        setBookUri(bookUri);
        isSample = false;
        isFixedLayout = false;
        isFixedPage = false;
        hasChapters = false;
    }

    public int getCursorPage() {
        return cursorPage;
    }

    public void setCurrentPageNumber(int currentPageNumber) {
        this.currentPageNumber = currentPageNumber;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    // The main reader's names for the state of the open book.

    private String productId;
    private String formatCode;
    private String deferredSampleEan;
    private String coverPageLocation;
    private int productType;
    private Integer previousPage;
    private int lastRecordedChapterIndex = -1;
    /**
     * Starts when the instance is created. addPageWords restarts it on every call, and
     * isReadingSpeedPaused measures from it.
     */
    private long pageTimeStart = System.currentTimeMillis();
    private com.bn.nook.model.product.Product product;

    public BookType getBookDna() {
        return getBookDNA();
    }

    public BookType getBookType() {
        return getBookDNA();
    }

    public void setBookDna(BookType type) {
        bookDna = type;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public String getFilePath() {
        return getBookPath();
    }

    public void setFilePath(String path) {
        setBookPath(path);
    }

    public String getProductId() {
        // Falls back to the EAN when no separate product id has been set.
        return productId != null ? productId : getEan();
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getContentId() {
        return getProductId();
    }

    /** The EAN of the product that the open book is, for its details screen. */
    public String getProduct() {
        // Uses the product's own EAN when a product is set, otherwise the product id, which can in
        // turn fall back to the EAN.
        return product != null ? product.getEan() : getProductId();
    }

    public void setProduct(com.bn.nook.model.product.Product product) {
        this.product = product;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public int getProductType() {
        return productType;
    }

    public void setFormatCode(String formatCode) {
        this.formatCode = formatCode;
    }

    public String getFormatCode() {
        return formatCode;
    }

    public void setDeferredSampleEan(String ean) {
        deferredSampleEan = ean;
    }

    public String getDeferredEan() {
        return deferredSampleEan;
    }

    public void setTitle(String title) {
        setTitleValue(title);
    }

    public String getAuthor() {
        return getAuthorName();
    }

    public String getImageUrl() {
        return getCoverUrl();
    }

    /** The page of the book in the store, by its EAN. */
    public String getProductUrl() {
        // Null when there is no EAN; otherwise the store's short address with the EAN appended.
        return TextUtils.isEmpty(getEan()) ? null : "https://www.nook.com/s/" + getEan();
    }

    /** The words that find a sideloaded book in the store: its title and author. */
    public String getSideloadKeyword() {
        // The title alone when there is no author; otherwise the title and author joined by a
        // space.
        return TextUtils.isEmpty(getAuthorName()) ? getTitle() : getTitle() + " " + getAuthorName();
    }

    public int getProfileId() {
        // The profile id is narrowed to int.
        return (int) ProfileHelper.getCurrentProfileId(NookApplication.getContext());
    }

    public int getPageCount() {
        return getTotalPageCount();
    }

    public void setPageCount(int count) {
        setTotalPageCountValue(count);
    }

    /** The current page counted from 0, or null before the first page. */
    public Integer getCurrentPageIndex() {
        Integer page = getCurrentPageNumber();
        // Page 1 gives 0; null stays null.
        return page == null ? null : page - 1;
    }

    public Integer getPreviousPage() {
        return previousPage;
    }

    public void setPreviousPage(int page) {
        previousPage = page;
    }

    public String getCoverPageLocation() {
        return coverPageLocation;
    }

    public void setCoverPageLocation(String location) {
        coverPageLocation = location;
    }

    public boolean isFixedLayout() {
        return isFixedLayoutBook();
    }

    public boolean isImageBased() {
        // True for any of the three image-page formats: image-only, PDF or DRP.
        return isImageOnlyBook() || isPdfBook() || isDrp();
    }

    public boolean isComic() {
        return isDrp() && isImageOnlyBook();
    }

    public boolean isMagazine() {
        return isDrp() && !isImageOnlyBook();
    }

    public boolean isDrpBook(String uri) {
        // By precedence this reads (uri present and ending in ".drp" or ".epib") or the DRP flag,
        // so the flag alone gives true even when uri is null.
        return uri != null && (uri.endsWith(".drp") || uri.endsWith(".epib")) || isDrp();
    }

    public boolean isScrollMode() {
        return false;
    }

    public boolean isChapterListLoaded() {
        return hasChapterList();
    }

    public void setChapterListLoaded(boolean isChapterListLoaded) {
        hasChapters = isChapterListLoaded;
    }

    public boolean isHighlightingDoneOnBookOpen() {
        // True as soon as a positive page count has been set.
        return getTotalPageCount() > 0;
    }

    public int getChapterNumber(Integer page) {
        // A null page gives -1, the same value an empty chapter list gives.
        return page == null ? -1 : getChapterPositionForPage(page);
    }

    public int getChapterNumber(int page) {
        return getChapterPositionForPage(page);
    }

    public int getChapterLevel(Integer chapterIndex) {
        return chapterIndex == null ? 0 : getChapterIndentLevel(chapterIndex);
    }

    /** The innermost chapter at the chapter index: the index itself, as chapters are listed flat. */
    public int getLeafChapterIndex(Integer chapterIndex) {
        return chapterIndex == null ? -1 : chapterIndex;
    }

    public Integer getLastRecordedChapterIndex() {
        return lastRecordedChapterIndex;
    }

    public String getBookTimeLeft() {
        return getReadingSpeedInBook();
    }

    public String getChapterTimeLeft() {
        return getReadingSpeedInChapter();
    }

    /** Reading speed is not counted while the reader is idle longer than its limit. */
    public boolean isReadingSpeedPaused() {
        // Compares the milliseconds since pageTimeStart with maxIdleSeconds in milliseconds: 300 s
        // is 300,000 ms.
        return System.currentTimeMillis() - pageTimeStart > maxIdleSeconds * 1000L;
    }

    /** Counts the words of the page just read, for the reading speed of the book and chapter. */
    public void addPageWords(int words, float minPageMs, boolean logicalPage) {
        long now = System.currentTimeMillis();
        long spent = now - pageTimeStart;
        pageTimeStart = now;
        if (spent >= minPageMs) {
            recordReadingSpeedOnPage(words, spent, logicalPage);
        }
    }

    public void updateReadingSpeed(Context context) {
        // Only records the current chapter index as the last one recorded; no reading totals
        // change.
        lastRecordedChapterIndex = getCurrentChapterIndex();
    }
}
