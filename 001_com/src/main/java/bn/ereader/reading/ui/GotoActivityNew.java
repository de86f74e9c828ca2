/*
 * A go-to screen with three tabs (contents, bookmarks, and notes with highlights) and a
 * page-number field. The activity is its own TabContentFactory: each tab's ListView is built in
 * createTabContent according to the tab's tag. The contents tab is filled in the background by a
 * TocLoadTask. The bookmarks and annotations tabs are built on the spot: the book is opened
 * through EReaderApp under the app lock, positions are turned into pages and text, and the book is
 * closed again before the rows are sorted with PositionComparator. The bookAccess field is
 * reassigned on every open, and the three lists collect the items behind the tab adapters.
 */
package bn.ereader.reading.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.analytics.tracking.AnalyticsTracker;
import bn.ereader.app.EReaderApp;
import bn.ereader.bookAccess.BookAccess;
import bn.ereader.bookAccess.FindResult;
import bn.ereader.bookAccess.TextRetrievalType;
import bn.ereader.myLibrary.model.Book;
import bn.ereader.myLibrary.model.BookmarkItem;
import bn.ereader.reading.data.AnnotationDao;
import bn.ereader.reading.data.BookmarkDao;
import bn.ereader.reading.data.ItemAdapter;
import bn.ereader.reading.model.Annotation;
import bn.ereader.reading.model.Bookmark;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;
import bn.ereader.util.TocLoadTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GotoActivityNew extends TabActivity implements TabHost.TabContentFactory {

    /**
     * Set by processIntent, which onCreate calls before any tab content is built.
     */
    Book book;
    /**
     * Reassigned each time goToPage or a tab builder opens the book. The TOC load task is handed
     * whatever value it holds when the contents tab is built.
     */
    BookAccess bookAccess;
    AnalyticsTracker tracker;
    ListView tocList;
    ListView bookmarksList;
    ListView annotationsList;
    ArrayAdapter adapter;
    TocLoadTask tocLoadTask;
    /**
     * Starts true and is cleared at the end of onCreate, after the tabs and listeners are set up.
     */
    public boolean loading = true;

    /**
     * Item lists behind the tab adapters. onCreate clears all three, and the tab builders add to
     * them.
     */
    ArrayList annotations = new ArrayList();
    ArrayList tocItems = new ArrayList();
    ArrayList bookmarks = new ArrayList();

    final int[] iconColors = {R.drawable.listview_alternating_color1,R.drawable.listview_alternating_color2};

    // Opens the page typed into the go-to field, or shows the invalid input dialog.
    static void goToPage(GotoActivityNew activity) {
        // Empty or non-numeric text makes parseInt throw, which shows dialog 1 (invalid input)
        // before the book is opened.
        EditText pageNumberText = (EditText) activity.findViewById(R.id.txt_go_to_pg_new);
        try {
            int pageNumber;
            try {
                pageNumber = Integer.parseInt(pageNumberText.getText().toString());
            } catch (NumberFormatException e) {
                activity.showDialog(1);
                return;
            }
            String position;
            // The book is opened and made active so that the page count and page-to-position
            // lookup refer to it, all under the shared app lock.
            synchronized(EReaderApp.getInstance()) {
                activity.bookAccess = EReaderApp.getInstance().openBook(activity.book.getTitle(), activity.book.getFile().getAbsolutePath());
                EReaderApp.getInstance().setActiveBook(activity.bookAccess);
                int pageCount = activity.bookAccess.getPageCount();
                if(DebugLog.enabled) {
                    DebugLog.log("QV", "Number Of Pages : " + Integer.toString(pageCount) + "    Current Page :" + Integer.toString(pageNumber));
                }
                // Valid pages run from 1 to pageCount. For a 120-page book, "0" and "121" close
                // the book and show the error dialog, while "120" goes on.
                if (pageNumber <= 0 || pageNumber > pageCount) {
                    activity.bookAccess.close();
                    activity.showDialog(1);
                    return;
                }
                // The position is fetched while the book is still open, because the lookup needs
                // it. The book is closed right afterwards.
                position = EReaderApp.getInstance().getPositionForPage(pageNumber);
                EReaderApp.getInstance();
                activity.bookAccess.close();
            }
            // The reader is started after the lock is released, carrying the book and the resolved
            // position.
            Intent intent = new Intent();
            intent.setClass(activity.getBaseContext(), BookPageActivity.class);
            intent.putExtra("eReaderItem", activity.book);
            intent.putExtra("jumpto", position);
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the TabHost and input views can be found.
        setContentView(R.layout.goto_activity_new);
        if (DebugLog.enabled) {
           DebugLog.log("GotoActivityNew", "************** onCreate");
        }
        annotations.clear();
        bookmarks.clear();
        tocItems.clear();
        Intent intent = getIntent();
        // Must run before the title lookup below, since it sets book.
        processIntent(intent);
        TextView bookTitle = (TextView)findViewById(R.id.global_title_textview_new);
        bookTitle.setText(book.getTitle());
        getResources();
        TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);

        // Each tab names this activity as its content factory, so its view is built by
        // createTabContent using the tag. The tags "toc", "Bookmarks" and "Annotations" must match
        // the strings checked there.
        tabHost.addTab(tabHost.newTabSpec("toc")
                    .setIndicator(createTabIndicator(R.string.goto_contents,
                                                     R.drawable.goto_contents_icon))
                    .setContent(this));

       tabHost.addTab(tabHost.newTabSpec("Bookmarks")
                    .setIndicator(createTabIndicator(R.string.goto_bookmarks,
                                                     R.drawable.goto_bookmarks_icon))
                    .setContent(this));

        tabHost.addTab(tabHost.newTabSpec("Annotations")
                    .setIndicator(createTabIndicator(R.string.goto_notes_highlights,
                                                     R.drawable.goto_notes_icon))
                    .setContent(this));

        EditText pageNumberText = (EditText) findViewById( R.id.txt_go_to_pg_new);
        // The field's key events and the go button both lead to the page jump.
        pageNumberText.setOnKeyListener(new TextKeyListener(this));
        ImageButton goButton = (ImageButton) findViewById(R.id.btn_go_to_pg_new);
        goButton.setOnClickListener(new GotoButtonClickListener(this));
        tabHost.setCurrentTab(0);
        loading = false;
        if (DebugLog.enabled)
         DebugLog.log("GotoActivityNew", "************** onCreate  : Complete.");
    }

    /**
     * Builds a tab label from the goto_tab layout with a scaled-down icon below the text. Each tab
     * gets (display width − 20) / 3 − 24 pixels. On a 480 px wide display that is about 129.3, so
     * a 150 px wide label is squeezed to a scale of about 0.86. Labels that fit are never
     * stretched.
     */
    private View createTabIndicator(int labelId, int imageId) {
        LayoutInflater inflater = getLayoutInflater();
        RadioButton indicator = (RadioButton)inflater.inflate(R.layout.goto_tab, null);

        indicator.setText(getResources().getString(labelId));
        
        Rect bounds = AppUtils.getTextBounds(indicator.getText().toString(), indicator.getTextSize(), indicator.getTypeface());
        Display d = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        float tabWidth = ((d.getWidth() - 20.0f)/3.0f) - 24.0f;
        if ((tabWidth / bounds.width()) < 1) {
            indicator.setTextScaleX(tabWidth / bounds.width());
        }

        BitmapDrawable bd=(BitmapDrawable)getResources().getDrawable(imageId);
        Bitmap b=bd.getBitmap();
        // The icon is shrunk to 70% of its intrinsic size, with int truncation: a 48×48 icon
        // becomes 33×33, because 33.6 is cut to 33.
        b=Bitmap.createScaledBitmap(b, (int)(bd.getIntrinsicWidth() * 0.7), (int)(bd.getIntrinsicHeight() * 0.7), false);
        bd = new BitmapDrawable(b);
        indicator.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bd);
        return indicator;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    /**
     * The extras must carry a Book under "eReaderItem", or this throws. Each call starts an
     * analytics session and tracks the same "/BookTOC/" page path used by the contents screen.
     */
    private void processIntent(Intent intent) {
        if(DebugLog.enabled)
        {
            DebugLog.log("GotoActivityNew", "************** processIntent");
        }
        Bundle extras = intent.getExtras();
        book = (Book)extras.getSerializable("eReaderItem");
        setTitle(book.getTitle());
        tracker = AnalyticsTracker.getInstance();
        tracker.startSession("UA-XXXXXXXX-X", this);
        tracker.trackPage("/BookTOC/" + book.getId());
        tracker.dispatch();
        if(DebugLog.enabled){DebugLog.log("GotoActivityNew", "************** processIntent  : Complete. ");}
    }


    @Override
    public View createTabContent(String tag) {

        if(DebugLog.enabled) {
        DebugLog.log("GotoActivityNew", "******************** createTabContent: TAB : " + tag);
        }

        View view = null;
        if (tag.equals("toc"))
        {
            view = setTOCView();
        }
        else if(tag.equals("Bookmarks"))
        {
            view = setBookmarksView();
        }
        else if(tag.equals("Annotations"))
        {
            view = setAnnotationsView();
        }
        return view;
    }

    private View setTOCView()
    {
        if(DebugLog.enabled) {DebugLog.log("GotoActivityNew", "*******************setTOCView");}

        // With no book or no downloaded file, the tab shows a download prompt in place of a list.
        if(book == null || book.getFile() == null)
        {
            TextView textView = new TextView(getApplicationContext());
            textView.setText(getApplicationContext().getString(R.string.download_book));
            return textView;
        }

        tocList = new ListView(this);
        tocList.setOnItemClickListener(new TocItemClick(this));
        tocList.setTextFilterEnabled(true);
        tocList.setClickable(true);

        // The list is emptied before the adapter is bound to it. The background load then fills
        // this same list and adapter.
        tocItems.clear();
        adapter = new ItemAdapter(this, tocItems);
        tocList.setAdapter(adapter);
        
        // Any earlier load is cancelled before a new one starts, so two tasks do not fill tocItems
        // at once.
        if (tocLoadTask != null) {
            tocLoadTask.cancel(true);
        }
        tocLoadTask = new TocLoadTask();
        tocLoadTask.load(bookAccess, book, tocItems, adapter, null);
        tocLoadTask.execute(new Void[0]);

        return tocList;
    }

    private View setBookmarksView()
    {
        bookmarksList = new ListView(this);

        if(DebugLog.enabled) {DebugLog.log("GotoActivityNew", "******************* setBookmarksView");}
        
        bookmarksList.setOnItemClickListener(new BookmarkItemClick(this));
        bookmarksList.setTextFilterEnabled(true);
        bookmarksList.setClickable(true);

        String uuid = book.getId();

        List <Bookmark> bookmarksl = BookmarkDao.getBookmarks(uuid, getContentResolver());
        // With no bookmarks, an empty list is returned and the book is never opened.
        if (bookmarksl == null || bookmarksl.size() == 0) {
            return bookmarksList;
        }

        // Building bookmarks requires the render engine (for position
        //   to page conversion), which must have the book opened.
        synchronized(EReaderApp.getInstance()) {
            // The book is opened and made active so that getPageNumber and findText work on it.
            // The lock is held for the whole loop.
            bookAccess = EReaderApp.getInstance().openBook( book.getTitle(), book.getFile().getAbsolutePath());
            EReaderApp.getInstance().setActiveBook(bookAccess);
            for( Bookmark bookmark : bookmarksl) {
                if(DebugLog.enabled){DebugLog.log("GotoActivityNew", "********* Iterating BookMarks : RMSDK Position :" + bookmark.getPosition() );}
                BookmarkItem item = new BookmarkItem();
                item.position = bookmark.getPosition();
                int pg = (int)EReaderApp.getInstance().getPageNumber(bookmark.getPosition());
                if(DebugLog.enabled){DebugLog.log("GotoActivityNew", "********* Iterating BookMarks : Page Position :" + Integer.toString(pg) );}
                // Engine page index plus one: index 0 is shown as page 1.
                item.page = pg + 1;
                // Placeholder text kept when findText finds no surrounding text.
                item.text = "...";
                String[] h = new String[1]; String[] p = new String[1]; String bpos = bookmark.getPosition();
                p[0] = bpos; h[0] = bpos;
                // The same bookmark position is passed as both arguments, asking for the
                // surrounding words.
                FindResult result = EReaderApp.getInstance().findText(h[0], p[0] , TextRetrievalType.extendBookmarkByWords());
                if (result != null && result.getSurroundingText() != null) {
                    String highlight = result.getSurroundingText().trim();
                    item.text = highlight;
                    if(DebugLog.enabled){DebugLog.log("GotoActivityNew", "---<"+highlight+">---");}
                }
                // Items are appended to the field list, which only onCreate clears.
                bookmarks.add(item);
            }
            EReaderApp.getInstance();
            bookAccess.close();
        }
        // Sorting happens after the book is closed, since it only uses the collected items.
        Collections.sort(bookmarks, new PositionComparator(this));
        ItemAdapter bookmarksAdapter = new ItemAdapter(this, bookmarks);
        bookmarksList.setAdapter(bookmarksAdapter);
        return bookmarksList;
    }

    private View setAnnotationsView()
    {
        if(DebugLog.enabled) {DebugLog.log("GotoActivityNew", "******************* setAnnotationsView");}

        annotationsList = new ListView(this);
        annotationsList.setOnItemClickListener(new AnnotationItemClick(this));
        annotationsList.setTextFilterEnabled(true);
        annotationsList.setClickable(true);

        String filePath = book.getFile().getAbsolutePath();

        List <Annotation> annotationsl = AnnotationDao.getAnnotations(book.getId(), getContentResolver());
        Annotation annos[] = null;
        if (annotationsl != null && annotationsl.size() > 0) {
            if(DebugLog.enabled){DebugLog.log("GotoActivityNew", "******************  Number Of Annotations : " + annotationsl.size() );}
            annos = annotationsl.toArray(new Annotation [ annotationsl.size() ]);
        } else {
            if(DebugLog.enabled){DebugLog.log("GotoActivityNew", "******************  Number Of Annotations : 0 " );}
        }

        // With no annotations, an empty list is returned without opening the book.
        if (annos == null || annos.length == 0) {
            return annotationsList;
        }
          
            synchronized(EReaderApp.getInstance()) {
                bookAccess = EReaderApp.getInstance().openBook( book.getTitle(), book.getFile().getAbsolutePath());
            EReaderApp.getInstance().setActiveBook(bookAccess);
            for (Annotation annotation : annos) {
                String pos = annotation.getStartPos();
                String endPos = annotation.getEndPos();
                // Annotations that fail isValid are logged with their start and end positions and
                // skipped, so they never appear in the list.
                if(!(annotation.isValid())){
                    if(DebugLog.enabled){DebugLog.log("GotoActivityNew", "************************* setAnnotationsView startPos="+pos+"; endPos="+endPos);}
                    continue;
                }
                BookmarkItem item = new BookmarkItem();
                item.position = pos;
                item.endPosition = annotation.getEndPos();
                // The page comes from the start position and is made 1-based by the increment that
                // follows.
                item.page = (int)EReaderApp.getInstance().getPageNumber(pos);
                item.page++;
                if(DebugLog.enabled){ DebugLog.log("GotoActivityNew", "************************* setAnnotationsView Page Postion:"+Integer.toString(item.page)); }
                String highlight = EReaderApp.getInstance().getAnnotationText(pos, endPos);
                // If no text is found between the two positions, item.text keeps the value
                // BookmarkItem was created with.
                if (highlight != null) {
                    item.text = highlight.trim();
                }
                annotations.add(item);
            }

            EReaderApp.getInstance();
            bookAccess.close();
        }
        Collections.sort(annotations, new PositionComparator(this));
        ItemAdapter annotationsAdapter = new ItemAdapter(this, annotations);
        annotationsList.setAdapter(annotationsAdapter);
        return annotationsList;

    }

    /**
     * Only id 1, the invalid page dialog shown by goToPage, is built here. Any other id gets null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog rVal = null;
        switch(id) {
        case 1: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("Error");
            builder.setMessage(getResources().getString(R.string.error_goto_invalid_input));
            builder.setPositiveButton("Ok", null);
            rVal = builder.create();
            break;
        }
        }
 
        return rVal;
    }
}
