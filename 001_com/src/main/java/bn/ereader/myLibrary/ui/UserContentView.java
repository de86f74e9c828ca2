/*
 * Loads a book's annotation and bookmark records from content stores, turns them into sorted
 * ContentItem lists for notes, highlights and bookmarks, and shows each list in its own ListView
 * under a row of toggle-button sub tabs. One annotation query feeds both the notes and the
 * highlights lists, which split the records on isNote, while bookmarks come from a separate query.
 * Each add method opens a session on the app-wide book access object under a lock on that object,
 * makes it the active session for page and text lookups, closes it, and then sorts the list.
 * Picking an item opens BookPageActivity at that item's location unless the book is lent out.
 * refresh() rebuilds all three lists and gives each ListView a new adapter.
 */
package bn.ereader.myLibrary.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.bookAccess.BookAccessSession;
import bn.ereader.myLibrary.BookUtils;
import bn.ereader.myLibrary.model.Book;
import bn.ereader.myLibrary.model.BookItem;
import bn.ereader.myLibrary.model.ContentItem;
import bn.ereader.myLibrary.model.ContentType;
import bn.ereader.reading.store.AnnotationStore;
import bn.ereader.reading.store.BookmarkStore;
import bn.ereader.reading.model.AnnotationRecord;
import bn.ereader.reading.model.BookmarkRecord;
import bn.ereader.reading.ui.BookPageActivity;
import bn.ereader.util.DebugLog;
import bn.ereader.views.CommonUI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * View listing a book's notes, highlights and bookmarks in sub tabs.
 *
 */
public class UserContentView extends FrameLayout {

    /**
     * Declared as BookItem but cast to Book before every load, so the constructor and refresh()
     * need a Book instance or they throw ClassCastException.
     */
    BookItem book;
    /** Content for sub tabs */
    private FrameLayout subContent;
    private ListView notesList;
    /**
     * Holds ContentItem objects of type Note; adapters get an array copy of this list, so
     * refilling it shows nothing until a new adapter is set, as refresh() does.
     */
    ArrayList notes = new ArrayList();

    private ListView highlightList;
    /**
     * Holds ContentItem objects of type Highlight, filled from the same annotation records as
     * notes.
     */
    ArrayList highlights = new ArrayList();

    private ListView bookmarkList;
    /**
     * Holds ContentItem objects of type BookMark, each with a page number counted from 1.
     */
    ArrayList bookmarks = new ArrayList();

    /**
     * Builds the whole view at once: layout, title, sub tabs, all three lists, then the visibility
     * of the lists area or the warning.
     */
    public UserContentView(Context context, BookItem book) {

        super(context);
        this.book = book;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this FrameLayout and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.book_details_notes_highlights_bookmarks, this, true);

        this.setBackgroundColor(getResources().getColor(R.color.white));

        TextView tv = (TextView) findViewById(R.id.product_title);
        tv.setFocusableInTouchMode(true);

        // isPhone is true for every size type except 2.
        boolean isPhone = EReaderApp.getSizeType() != 2 ? true : false;
        CommonUI.initDetailsTitle(context, tv, isPhone);
        tv.setText(BookUtils.getTitle(book));

        ((TextView) findViewById(R.id.book_details_warning_tv))
                .setTypeface(EReaderApp.sansTypeface);

        // Set up the sub tab group
        ViewGroup subTabs = (ViewGroup) findViewById(R.id.subtab_group);
        int subTabCount = subTabs.getChildCount();
        // Each child of the sub tab group is cast to ToggleButton, so the group may hold only
        // ToggleButtons; only the first starts checked.
        for (int i = 0; i < subTabCount; i++) {
            ToggleButton btn = (ToggleButton) subTabs.getChildAt(i);
            btn.setChecked(i == 0);
        }

        subContent = (FrameLayout) findViewById(R.id.book_details_sub_content);

        // Each tab listener gets this view; the three tabs are wired before the lists are filled.
        findViewById(R.id.notes_subtab).setOnClickListener(new NotesTabListener(this));
        findViewById(R.id.highlight_subtab).setOnClickListener(new HighlightTabListener(this));
        findViewById(R.id.bookmark_subtab).setOnClickListener(new BookmarkTabListener(this));
        // One query serves both notes and highlights; a null or empty result leaves both lists
        // empty.
        List<AnnotationRecord> noterecords = loadNoteRecords((Book) book);
        if (null != noterecords && noterecords.size() > 0) {
            addNotes(notes, noterecords, (Book) book);
            addHighlights(highlights, noterecords, (Book) book);
        }
        notesList = (ListView) findViewById(R.id.book_details_notes_content);
        // Each ListView is null-checked, so a layout without it simply skips that list.
        if (null != notesList) {
            notesList.setOnItemClickListener(new NotesItemClickListener(this));
            notesList.setClickable(true);
            notesList.setAdapter(createAdapter(notes));
        }
        highlightList = (ListView) findViewById(R.id.book_details_highlight_content);
        if (null != highlightList) {
            highlightList.setOnItemClickListener(new HighlightItemClickListener(this));
            highlightList.setClickable(true);
            highlightList.setAdapter(createAdapter(highlights));
        }
        List<BookmarkRecord> records = loadBookmarkRecords((Book) book);
        if (null != records && records.size() > 0) {
            // Bookmarks are only built when the query returns at least one record.
            addBookmarks(bookmarks, records, (Book) book);
        }
        bookmarkList = (ListView) findViewById(R.id.book_details_bookmarks_content);
        if (null != bookmarkList) {
            bookmarkList.setOnItemClickListener(new BookmarkItemClickListener(this));
            bookmarkList.setClickable(true);
            bookmarkList.setAdapter(createAdapter(bookmarks));
        }
        // Shows the first content child and hides the others, matching the first tab checked
        // above.
        showSubtab(0);
        // When isNhb() is false the lists area is hidden and the warning shown; otherwise the
        // reverse.
        if (!this.book.isNhb()) {
            findViewById(R.id.book_details_nhb_layout).setVisibility(View.GONE);
            findViewById(R.id.book_details_warning).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.book_details_nhb_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.book_details_warning).setVisibility(View.GONE);
        }
    }

    /**
     * Copies the items into an array, so later changes to the list do not reach this adapter.
     */
    private ArrayAdapter createAdapter(List<ContentItem> items) {
        return new ContentItemAdapter(this, getContext(), items.toArray(new ContentItem[items
                .size()]));
    }

    /**
     * Returns text of up to 20 characters unchanged. Shortens longer text
     * to its first five words.
     *
     * @param text the string to be shortened
     * @return shortened string
     */
    private static String abbreviate(String text) {
        // Null is returned as null. For example "Chapter one notes" (17 characters) comes back
        // unchanged.
        if (text == null || text.length() <= 20) {
            return text;
        }
        String result = "";
        String[] words = text.split(" ");
        int i = 0;
        for (String word : words) {
            // Stops after five words: "one two three four five six seven" gives "one two three
            // four five". Splitting on single spaces makes runs of spaces yield empty words, and
            // these count toward the five.
            if (i > 4) {
                return result;
            }
            result = i == 0 ? word : result + " " + word;
            i++;
        }
        return result;
    }

    //Load All bookmarks
    private List<BookmarkRecord> loadBookmarkRecords(Book book) {
        // Looks records up by the book's content id through the context's ContentResolver; callers
        // handle a null result.
        List<BookmarkRecord> records = BookmarkStore.query(book.getContentId(), getContext()
                .getContentResolver());
        return records;
    }

    /**
     * Pairs content child i with tab button i and only walks the smaller of the two counts; an idx
     * outside that range hides every content child and unchecks every tab.
     */
    private void showSubtab(int idx) {
        ViewGroup subTabs = (ViewGroup) findViewById(R.id.subtab_group);
        int subTabCount = subTabs.getChildCount();
        int subContentCount = subContent.getChildCount();
        for (int i = 0; i < Math.min(subContentCount, subTabCount); i++) {
            View view = subContent.getChildAt(i);
            view.setVisibility(i == idx ? View.VISIBLE : View.GONE);
            ToggleButton btn = (ToggleButton) subTabs.getChildAt(i);
            btn.setChecked(i == idx);
        }
    }

    // Opens the book at the selected item, unless the book is lent out
    private void openContentItem(ArrayList items, int position) {
        // A lent-out book only shows a long toast and opens nothing.
        if (book.isLentOut()) {
            String message = getContext().getString(R.string.lent_cant_be_read);
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            intent.setClass(getContext(), BookPageActivity.class);
            intent.putExtra("eReaderItem", book);
            // position indexes the same list the current adapter was built from; "jumpto" carries
            // that item's location to the reading activity.
            intent.putExtra("jumpto", ((ContentItem) items.get(position)).getLocation());
            getContext().startActivity(intent);
        }
    }

    //Add All bookmarks
    private void addBookmarks(ArrayList list, List<BookmarkRecord> bookmarkRecords, Book book) {
        // Clearing first means the early returns below leave the list empty rather than stale.
        list.clear();

        if (book == null) {
            return;
        }
        File f = book.getFile();
        if (f == null) {
            return;
        }
        String filePath = f.getAbsolutePath();
        String bookId = book.getBookId();
        // Page lookups go through the shared book access object, not the session, so they depend
        // on the session made active here; holding the lock on that object keeps open, activate,
        // lookups and close together against other code that locks it.
        synchronized (EReaderApp.getBookAccess()) {
            BookAccessSession access = EReaderApp.getBookAccess().openBookAccess(bookId, filePath);
            EReaderApp.getBookAccess().setActiveSession(access);
            for (BookmarkRecord rec : bookmarkRecords) {
                if (DebugLog.enabled) {
                    DebugLog.log("UserContentView",
                            "Iterating BookMarks : RMSDK Position :" + rec.getPosition());
                }
                final ContentItem item = new ContentItem();
                item.setType(ContentType.BookMark);
                item.setStartPosition(rec.getPosition());
                //Calculate Page Number from 1
                int pagePosition = (int) EReaderApp.getBookAccess().getPageForPosition(rec.getPosition());
                if (DebugLog.enabled) {
                    DebugLog.log("UserContentView",
                            "Iterating BookMarks : Page Position :" + Integer.toString(pagePosition));
                }
                // getPageForPosition is counted from 0, so a position on page 0 is shown as page
                // 1.
                pagePosition++;//Show Page Number from 1
                item.setPage(pagePosition);
                String name = rec.getName();
                // A null or empty bookmark name is shown as "...".
                if (TextUtils.isEmpty(name)) {
                    name = "...";
                }
                item.setText(name);
                list.add(item);
            }
            EReaderApp.getBookAccess();
            access.close();
        }
        // Sorting runs after the lock is released, since it uses only the built items.
        Collections.sort(list, new ContentItemComparator());
    }

    private List<AnnotationRecord> loadNoteRecords(Book book) {
        List<AnnotationRecord> recs = AnnotationStore.query(book.getContentId(), getContext()
                .getContentResolver());
        return recs;
    }

    private void addNotes(ArrayList list, List<AnnotationRecord> recs, Book book) {
        list.clear();

        if (book == null) {
            return;
        }
        File f = book.getFile();
        if (f == null) {
            return;
        }
        String filePath = f.getAbsolutePath();
        String bookId = book.getBookId();
        synchronized (EReaderApp.getBookAccess()) {
            BookAccessSession access = EReaderApp.getBookAccess().openBookAccess(bookId, filePath);
            EReaderApp.getBookAccess().setActiveSession(access);
            // Walks every annotation record but keeps only valid notes.
            int count = recs.size();
            for (int i = 0; i < count; i++) {
                AnnotationRecord rec = recs.get(i);
                final String startPos = rec.getStartPos();
                final String endPos = rec.getEndPos();
                // Invalid records are only logged when debug logging is on and are left out of the
                // list.
                if (!rec.isValid()) {
                    if (DebugLog.enabled) {
                        DebugLog.log("UserContentView", "setAnnotationsView startPos="
                                + startPos + "; endPos=" + endPos);
                    }
                } else {
                    // Non-note records are left for addHighlights.
                    if (!rec.isNote()) {
                        continue;
                    }
                    final ContentItem item = new ContentItem();
                    item.setType(ContentType.Note); // a note
                    item.setStartPosition(startPos);
                    item.setEndPosition(endPos);
                    //Calculate Page Number from 1
                    item.setPage((int) EReaderApp.getBookAccess().getPageForPosition(startPos) + 1);
                    if (DebugLog.enabled) {
                        DebugLog.log("UserContentView",
                                "setAnnotationsView Page Position:" + Integer.toString(item.getPage()));
                    }
                    String fname = rec.getText();
                    if (TextUtils.isEmpty(fname)) {
                        // With no stored text, the text between the two positions is read; if the
                        // start lies on a later page than the end, say page 12 against page 10,
                        // the range is read from end to start. Equal pages keep the stored order.
                        if (EReaderApp.getBookAccess().getPageForPosition(startPos) >
                                EReaderApp.getBookAccess().getPageForPosition(endPos)) {
                            fname = EReaderApp.getBookAccess().getTextRange(endPos, startPos);
                        } else {
                            fname = EReaderApp.getBookAccess().getTextRange(startPos, endPos);
                        }
                    }
                    // A null text leaves the item's text unset, yet the item is still added;
                    // otherwise it is trimmed and cut by abbreviate.
                    if (fname != null) {
                        fname = abbreviate(fname.trim());
                        item.setText(fname);
                    }
                    list.add(item);
                }
            }
            EReaderApp.getBookAccess();
            access.close();
        }
        Collections.sort(list, new ContentItemComparator());
    }

    /**
     * Same steps as addNotes, but keeps only the valid records that are not notes.
     */
    private void addHighlights(ArrayList list, List<AnnotationRecord> recs, Book book) {
        list.clear();

        if (book == null) {
            return;
        }
        File f = book.getFile();
        if (f == null) {
            return;
        }
        String filePath = f.getAbsolutePath();
        String bookId = book.getBookId();
        synchronized (EReaderApp.getBookAccess()) {
            BookAccessSession access = EReaderApp.getBookAccess().openBookAccess(bookId, filePath);
            EReaderApp.getBookAccess().setActiveSession(access);
            int count = recs.size();
            for (int i = 0; i < count; i++) {
                AnnotationRecord rec = recs.get(i);
                final String startPos = rec.getStartPos();
                final String endPos = rec.getEndPos();
                if (!rec.isValid()) {
                    if (DebugLog.enabled) {
                        DebugLog.log("UserContentView", "setHighlightsView startPos="
                                + startPos + "; endPos=" + endPos);
                    }
                } else {
                    // Notes are skipped so no record appears in both lists.
                    if (rec.isNote()) {
                        continue;
                    }
                    final ContentItem item = new ContentItem();
                    item.setType(ContentType.Highlight);
                    item.setStartPosition(startPos);
                    item.setEndPosition(endPos);
                    //Calculate Page Number from 1
                    item.setPage((int) EReaderApp.getBookAccess().getPageForPosition(startPos) + 1);
                    if (DebugLog.enabled) {
                        DebugLog.log("UserContentView",
                                "setHighlightsView Page Position:" + Integer.toString(item.getPage()));
                    }
                    String fname = rec.getText();
                    if (TextUtils.isEmpty(fname)) {
                        if (EReaderApp.getBookAccess().getPageForPosition(startPos) >
                                EReaderApp.getBookAccess().getPageForPosition(endPos)) {
                            fname = EReaderApp.getBookAccess().getTextRange(endPos, startPos);
                        } else {
                            fname = EReaderApp.getBookAccess().getTextRange(startPos, endPos);
                        }
                    }
                    if (fname != null) {
                        fname = abbreviate(fname.trim());
                        item.setText(fname);
                    }
                    list.add(item);
                }
            }
            EReaderApp.getBookAccess();
            access.close();
        }
        Collections.sort(list, new ContentItemComparator());
    }

    //Reloads Highlights, Notes and Bookmarks
    public final void refresh() {
        // Unlike the constructor, refresh always shows the lists area and hides the warning,
        // whatever isNhb() returns.
        findViewById(R.id.book_details_nhb_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.book_details_warning).setVisibility(View.GONE);
        List<AnnotationRecord> noterecords = loadNoteRecords((Book) book);
        if (null != noterecords && noterecords.size() != 0) {
            addNotes(notes, noterecords, (Book) book);
            addHighlights(highlights, noterecords, (Book) book);
        } else {
            notes.clear();
            highlights.clear();
        }
        if (null != highlightList) {
            // A new adapter is needed because the old one holds an array copy of the previous
            // list.
            highlightList.setAdapter(createAdapter(highlights));
        }
        if (null != notesList) {
            notesList.setAdapter(createAdapter(notes));
        }
        List<BookmarkRecord> records = loadBookmarkRecords((Book) book);
        if (null != records && records.size() > 0) {
            addBookmarks(bookmarks, records, (Book) book);
        } else {
            // Clears the bookmarks when the query finds none, as the add method would not run.
            bookmarks.clear();
        }
        if (null != bookmarkList) {
            bookmarkList.setAdapter(createAdapter(bookmarks));
        }
    }
}
