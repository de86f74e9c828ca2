/*
 * A navigation panel over the book page with three tabs (contents, annotations, bookmarks), whose
 * content this view builds itself as the TabContentFactory. The book given to setBook is read
 * whenever tab content is built. The contents tab hands loading to a TocLoadTask that fills a
 * shared entry list and adapter. The bookmark and annotation tabs read rows from their DAOs, open
 * the book under a lock on the EReaderApp instance to turn positions into page numbers and text,
 * release it, and sort the rows with EntryDateComparator. The go-to-page button checks the number
 * against the page count and asks the BookPageActivity to jump there.
 */
package bn.ereader.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.bookAccess.BookAccess;
import bn.ereader.bookAccess.FindResult;
import bn.ereader.bookAccess.TextRetrievalType;
import bn.ereader.myLibrary.model.Book;
import bn.ereader.myLibrary.model.BookmarkItem;
import bn.ereader.reading.dao.AnnotationDao;
import bn.ereader.reading.dao.BookmarkDao;
import bn.ereader.reading.model.Annotation;
import bn.ereader.reading.model.Bookmark;
import bn.ereader.reading.ui.BookPageActivity;
import bn.ereader.util.DebugLog;
import bn.ereader.util.TocLoadTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * This class is responsible for displaying the navigation view to help the user
 * navigate the book.
 * 
 */
public class NavbarView extends RelativeLayout implements View.OnClickListener,
		TabHost.TabContentFactory {
	public boolean visible = true;
	Book book;
	BookAccess bookAccess;
	ListView tocList;
	ListView bookmarksList;
	ListView annotationsList;
	ArrayAdapter tocAdapter;
	TocLoadTask tocTask;
	/**
	 * Backing lists for the tab adapters; each is cleared and refilled when its tab's content is
	 * built.
	 */
	ArrayList annotations = new ArrayList();
	ArrayList tocEntries = new ArrayList();
	ArrayList bookmarks = new ArrayList();

	private TabHost tabHost;
	private int tabIndex = 0;
	/**
	 * Starts true; while it stays true, an existing contents list is returned as is instead of
	 * being rebuilt.
	 */
	public boolean tocDirty = true;
	final int[] rowColors = new int[] { R.drawable.listview_alternating_color1,
			R.drawable.listview_alternating_color2 };;
	Context context;

	/**
	 * Jumps to the page number entered in the go-to-page field.
	 */
	static void goToPage(NavbarView view) {
		EditText pageInput = (EditText) view.findViewById(R.id.txt_go_to_pg_new);
		try {
			int pageNumber;
			try {
				// Empty or non-numeric input shows the invalid-input dialog and returns before any
				// book is opened.
				pageNumber = Integer.parseInt(pageInput.getText().toString());
			} catch (NumberFormatException e) {
				((Activity) view.context).showDialog(R.string.error_goto_invalid_input);
				return;
			}
			String position;
			// The book is opened and made current under the EReaderApp lock, as the bookmark and
			// annotation builders do, so the page count and position lookups refer to this book.
			synchronized (EReaderApp.getInstance()) {
				view.bookAccess = EReaderApp.getInstance().openBook(view.book.getTitle(),
						view.book.getFile().getAbsolutePath());
				EReaderApp.getInstance().setCurrentBook(view.bookAccess);
				int pageCount = view.bookAccess.getPageCount();
				if (DebugLog.ENABLED) {
					DebugLog.log("NavbarView", "Number Of Pages : "
							+ Integer.toString(pageCount) + "    Current Page :"
							+ Integer.toString(pageNumber));
				}
				// Accepted pages run from 1 to pageCount; with 300 pages, 0 and 301 are rejected,
				// and the book is released before the dialog is shown.
				if (pageNumber <= 0 || pageNumber > pageCount) {
					view.bookAccess.release();
					((Activity) view.context).showDialog(R.string.error_goto_invalid_input);
					return;
				}
				// The position is resolved while the book is still open; the jump itself happens
				// after release, outside the lock.
				position = EReaderApp.getInstance().getPositionForPage(pageNumber);
				EReaderApp.getInstance();
				view.bookAccess.release();
			}
			((BookPageActivity) view.context).goToPosition(position);
			((InputMethodManager) view.context
					.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(pageInput.getWindowToken(), 0);
		} catch (Exception e) {
			// errors while jumping are ignored
		}
	}

	public NavbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the navbar layout into this view itself (attach true), so the findViewById
		// calls below find its children.
		inflater.inflate(R.layout.navbar_layout, this, true);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		((Button) findViewById(R.id.btn_go_to_pg_new))
				.setOnClickListener(new GoToPageClickListener(this));
		setOnClickListener(this);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before tabs are added to a TabHost that was found by id rather than
		// supplied by a TabActivity.
		tabHost.setup();
	}

	public final void setBook(Book book) {
		this.book = book;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		ImageView iv = (ImageView) ((Activity) context)
				.findViewById(R.id.bookpage_toc_menuitem);
		ImageView iv2 = (ImageView) findViewById(R.id.buble_tip_down);
		ViewGroup.MarginLayoutParams l1 = (ViewGroup.MarginLayoutParams) iv2
				.getLayoutParams();
		// Puts the down-pointing tip under the contents menu item: the left margin is one and a
		// half times that item's width minus 15, so a width of 60 gives 90 - 15 = 75.
		int w = iv.getWidth();
		int newLeft = (w * 3) / 2;
		newLeft = newLeft - 15;
		l1.leftMargin = newLeft;
		iv2.setLayoutParams(l1);
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public View createTabContent(String tag) {
		View view = null;
		if (DebugLog.ENABLED) {
			DebugLog.log("NavbarView", "******************** createTabContent: TAB : "
					+ tag);
		}
		if (tag.equals("toc")) {
			// An existing list is reused while tocDirty is true; otherwise a fresh list and loader
			// are built.
			if (tocList != null && tocDirty) {

			} else {
				if (DebugLog.ENABLED) {
					DebugLog.log("NavbarView", "*******************setTOCView");
				}
				// Without a book file, the tab shows the download prompt instead of a list.
				if (book != null && book.getFile() != null) {
					tocList = new ListView(context);
					tocList.setSelector(R.drawable.blue_list_selector);
					tocList.setDividerHeight(1);
					tocList.setOnItemClickListener(new TocItemClickListener(
							this));
					tocList.setTextFilterEnabled(true);
					tocList.setClickable(true);

					// The entries are cleared and bound to a new adapter before the task starts,
					// so the task fills the same list the adapter shows.
					tocEntries.clear();
					tocAdapter = createAdapter(tocEntries);
					tocList.setAdapter(tocAdapter);
					// The list starts hidden with the progress bar shown; this method does not
					// reveal it.
					tocList.setVisibility(View.GONE);

					// Any earlier load is asked to stop before a new task is given the same
					// tocEntries list.
					cancelTocTask();
					tocTask = new TocLoadTask();
					tocTask.setup(bookAccess, book, tocEntries,
							tocAdapter, this);
					tocTask.execute();
					view = findViewById(R.id.set_toc_progress_bar);
					view.setVisibility(View.VISIBLE);

					view = tocList;
				} else {
					TextView text = new TextView(context);
					text.setText(context.getString(R.string.download_book));
					return text;
				}
			}
			view = tocList;
		} else if (tag.equals("Bookmarks")) {
			view = createBookmarksView();
		} else if (tag.equals("Annotations")) {
			view = createAnnotationsView();
		}

		// A tag other than the three used in setupTabs yields null.
		return view;
	}

	private View createBookmarksView() {
		bookmarksList = new ListView(context);
		if (DebugLog.ENABLED) {
			DebugLog.log("NavbarView", "******************* setBookmarksView");
		}

		bookmarksList.setOnItemClickListener(new BookmarkClickListener(this));
		bookmarksList.setTextFilterEnabled(true);
		bookmarksList.setClickable(true);

		bookmarksList.setSelector(R.drawable.blue_list_selector);
		bookmarksList.setDividerHeight(1);
		context.getContentResolver();
		// A missing or empty bookmark list leaves the new list without an adapter, so the tab
		// shows nothing.
		List<Bookmark> bmList = BookmarkDao.getBookmarks(book.getBookId(),
				context.getContentResolver());
		if (bmList == null || bmList.size() == 0) {

		} else {
			bookmarks.clear();

			synchronized (EReaderApp.getInstance()) {
				bookAccess = EReaderApp.getInstance().openBook(book.getTitle(), book
						.getFile().getAbsolutePath());
				// Set the current book for EReaderApp to one that is being
				// viewed.
				EReaderApp.getInstance().setCurrentBook(bookAccess);

				for (Bookmark bookmark : bmList) {
					if (DebugLog.ENABLED) {
						DebugLog.log("NavbarView",
								"********* Iterating BookMarks : RMSDK Position :"
										+ bookmark.getPosition());
					}
					BookmarkItem item = new BookmarkItem();
					item.startPos = bookmark.getPosition();

					int page = (int)  EReaderApp.getInstance().getPageForPosition(
								bookmark.getPosition());
					if (DebugLog.ENABLED) {
						DebugLog.log("NavbarView",
								"********* Iterating BookMarks : Page Position :"
										+ Integer.toString(page));
					}
					// The page shown is the returned page value plus one, so 0 becomes page 1.
					item.page = page + 1;
					String bookMarkPos = bookmark.getPosition();
					FindResult findResult = EReaderApp
							.getInstance().findText(bookMarkPos, bookMarkPos,
									TextRetrievalType
											.extendBookmarkByWords());
					// The surrounding words come from a find over the zero-length range at the
					// bookmark, trimmed and followed by an ellipsis; without a result, the row
					// text is just "...".
					String surroundingText = "...";
					if ((findResult != null)
							&& (findResult.getSurroundingText() != null)) {
						surroundingText = findResult.getSurroundingText()
								.trim();
						surroundingText += "...";
						if (DebugLog.ENABLED) {
							DebugLog.log("NavbarView",
									"---<" + surroundingText + ">---");
						}
					}
					item.text = surroundingText;
					bookmarks.add(item);
				}
				EReaderApp.getInstance();
				bookAccess.release();
			}
			// Sorting runs after the book is released and outside the lock.
			Collections.sort(bookmarks, new EntryDateComparator(this));

			ArrayAdapter adapter = createAdapter(bookmarks);
			bookmarksList.setAdapter(adapter);
			bookmarksList.setVisibility(View.GONE);
		}
		return bookmarksList;

	}

	private View createAnnotationsView() {

		if (DebugLog.ENABLED) {
			DebugLog.log("NavbarView", "******************* setAnnotationsView");
		}
		annotationsList = new ListView(context);
		annotationsList.setOnItemClickListener(new AnnotationClickListener(this));
		annotationsList.setTextFilterEnabled(true);
		annotationsList.setClickable(true);
		annotationsList.setSelector(R.drawable.blue_list_selector);
		annotationsList.setDividerHeight(1);
		book.getFile().getAbsolutePath();
		Annotation[] annotatedBookmarks = null;

		List<Annotation> annotations = AnnotationDao.getAnnotations(
				book.getBookId(), context.getContentResolver());
		// The DAO list is copied into an array; a null or empty list leaves the new list without
		// an adapter.
		if ((annotations != null) && (annotations.size() > 0)) {
			if (DebugLog.ENABLED) {
				DebugLog.log("NavbarView", "******************  Number Of Annotations : "
						+ annotations.size());
			}
			annotatedBookmarks = new Annotation[annotations.size()];
			annotatedBookmarks = (Annotation[]) annotations
					.toArray(annotatedBookmarks);
		} else {
			if (DebugLog.ENABLED) {
				DebugLog.log("NavbarView", "******************  Number Of Annotations : "
						+ 0 + " ");
			}
		}
		if (annotatedBookmarks == null || annotatedBookmarks.length == 0) {

		} else {
			this.annotations.clear();

			synchronized (EReaderApp.getInstance()) {
				bookAccess = EReaderApp.getInstance().openBook(book.getTitle(), book
						.getFile().getAbsolutePath());
				// Set the current book for EReaderApp to one that is being
				// viewed.
				EReaderApp.getInstance().setCurrentBook(bookAccess);

				// Renders two-digit month, day and year, then 12-hour time with AM or PM.
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy, hh:mm a");
				for (Annotation an : annotatedBookmarks) {
					String startPos = an.getStartPosition();
					String endPos = an.getEndPosition();
					// Invalid annotations are logged with their range and left out of the rows.
					if (!an.isValid()) {
						if (DebugLog.ENABLED) {
							DebugLog.log("NavbarView",
									"************************* setAnnotationsView startPos=" + startPos
											+ "; endPos=" + endPos);
						}
						continue;
					}

					BookmarkItem item = new BookmarkItem();
					item.startPos = startPos;
					item.endPos = endPos;
					// As with bookmarks, the page is taken from the start position and shown one
					// higher.
					int page = (int)  EReaderApp.getInstance().getPageForPosition(startPos);
					item.page = page + 1;
					if (DebugLog.ENABLED) {
						DebugLog.log("NavbarView",
								"************************* setAnnotationsView Page Postion:"
										+ Integer.toString(item.page));
					}
					String annotationText = EReaderApp.getInstance()
							.getText(startPos, endPos);
					// getDate is turned into a Date as milliseconds since the epoch before
					// formatting.
					item.date = sdf.format(new Date(an
							.getDate()));

					// A null text leaves the item's text at its BookmarkItem default.
					if (annotationText != null) {
						item.text = annotationText.trim();
					}

					this.annotations.add(item);
				}
				EReaderApp.getInstance();
				bookAccess.release();
			}
			Collections.sort(this.annotations, new EntryDateComparator(this));
			ArrayAdapter adapter = createAdapter(this.annotations);
			annotationsList.setAdapter(adapter);
			annotationsList.setVisibility(View.GONE);
		}
		return annotationsList;
	}

	private ArrayAdapter createAdapter(List entries) {
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		// Every tab wraps its list in an EntryAdapter built with the activity's inflater, so the
		// context must be an Activity.
		ArrayAdapter adapter = new EntryAdapter(this, context, entries, inflater);
		return adapter;
	}

	/**
	 * Rebuilds the tabs in the order contents, annotations, bookmarks; each names this view as its
	 * content factory, so createTabContent receives the tag strings used here.
	 */
	public final void setupTabs() {
		tabHost.setCurrentTab(0);
		tabHost.clearAllTabs();

		// Chapters Tab
		ImageView tabTocIndicator1 = new ImageView(context);
		tabTocIndicator1.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tabTocIndicator1.setBackgroundResource(R.drawable.tab_indicator);
		tabTocIndicator1.setImageResource(R.drawable.tab_contents_nav);
		TabHost.TabSpec spec1 = tabHost.newTabSpec("toc")
				.setIndicator(tabTocIndicator1).setContent(NavbarView.this);

		tabHost.addTab(spec1);
		// Annotations Tab
		ImageView tabTocIndicator2 = new ImageView(context);
		tabTocIndicator2.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tabTocIndicator2.setBackgroundResource(R.drawable.tab_indicator);
		tabTocIndicator2.setImageResource(R.drawable.tab_notes_nav);
		TabHost.TabSpec spec3 = tabHost.newTabSpec("Annotations")
				.setIndicator(tabTocIndicator2).setContent(NavbarView.this);

		tabHost.addTab(spec3);

		// Bookmarks Tab
		ImageView tabTocIndicator3 = new ImageView(context);
		tabTocIndicator3.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tabTocIndicator3.setBackgroundResource(R.drawable.tab_indicator);
		tabTocIndicator3.setImageResource(R.drawable.tab_bookmarks_nav);
		TabHost.TabSpec spec2 = tabHost.newTabSpec("Bookmarks")
				.setIndicator(tabTocIndicator3).setContent(NavbarView.this);
		tabHost.addTab(spec2);
		// Selection ends on the contents tab once all three tabs exist.
		tabHost.setCurrentTab(0);
	}

	public final void cancelTocTask() {
		if (tocTask != null) {
			// Passing true lets the running task's thread be interrupted.
			tocTask.cancel(true);
		}
	}

}
