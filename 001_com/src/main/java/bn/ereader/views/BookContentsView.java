/*
 * Hosts a single ContentsTabView and loads table-of-contents, annotation and bookmark lists for
 * the current Book through three async tasks. onMeasure gives the tab view either the full spec
 * size or dimension-resource sizes capped at 95% of the screen. setBookItem calls
 * refreshTabContent, which calls startTOCTask; that method resets the lists, prepares adapters and
 * starts all three tasks. stopSetTOCTask cancels whichever tasks have been created. The three
 * finished flags are public and are not changed in this class.
 */
package bn.ereader.views;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.bookAccess.BookAccessSession;
import bn.ereader.myLibrary.model.Book;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;
import bn.ereader.util.SetAnnotationsTask;
import bn.ereader.util.SetBookmarksTask;
import bn.ereader.util.SetTocTask;

import java.util.ArrayList;

public class BookContentsView extends FrameLayout {
	// tags for debugging
	private static final String TAG = "BookContentsView";

	public static final int FIRSTTAB = 0;
	public static final int SECONDTAB = 1;
	public static final int THIRDTAB = 2;

	// views to pop up
	public ContentsTabView view;

	// state
	public boolean fullScreen;
	public View anchor;

	// internal support
	private Context context;

	/**
	 * Passed to every task; it is not assigned in this class.
	 */
	BookAccessSession mBookData;

	// async tasks
	private SetAnnotationsTask setANTTask;
	private SetBookmarksTask setBKMTask;
	// TOC info
	private SetTocTask setTOCTask;
	public boolean setTOCFinished = true;
	public boolean setBKMFinished = true;
	public boolean setANTFinished = true;
	ArrayList arrChapter = new ArrayList();

	public Book bookItem;
	/**
	 * Must be set before startTOCTask, which clears it; this class never assigns it.
	 */
	ArrayAdapter adapterChapterInfo;

	ArrayAdapter adapterAnnotations;
	ArrayList arrAnnotations = new ArrayList();
	ArrayAdapter adapterBookmarks;
	ArrayList arrBookMarks = new ArrayList();

	// implementation
	public BookContentsView(Context context, Book b, boolean full, View anchor) {

		super(context);

		// initialize
		this.context = context;
		this.bookItem = b;
		this.fullScreen = full;
		this.anchor = anchor;

		// setups
		view = new ContentsTabView(this, context);

		// display
		this.addView(view);

	}

	// size related
	@Override
	protected void onMeasure(int widthSpace, int heightSpace) {
		if (DebugLog.enabled)
			DebugLog.log(TAG, "onMeasure");
		// final values
		int unconstrainedWidth = MeasureSpec.getSize(widthSpace);
		int unconstrainedHeight = MeasureSpec.getSize(heightSpace);
		int idealWidth = getResources().getDimensionPixelSize(
				R.dimen.contents_view_width);
		int idealHeight = getResources().getDimensionPixelSize(
				R.dimen.contents_view_height);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int constrainedWidth = Math.min(idealWidth,
				displayMetrics.widthPixels * 95 / 100);
		// The available height excludes the anchor's measured height. A 1000-px screen with a
		// 100-px anchor gives 900 * 95 / 100 = 855, so an ideal height of 800 is kept.
		int constrainedHeight = Math.min(idealHeight,
				(displayMetrics.heightPixels - ((anchor != null) ? anchor
						.getMeasuredHeight() : 0)) * 95 / 100);

		int widthToSet = fullScreen ? unconstrainedWidth : constrainedWidth;
		int heightToSet = fullScreen ? unconstrainedHeight : constrainedHeight;

		int wSpec = MeasureSpec.makeMeasureSpec(widthToSet,
				MeasureSpec.EXACTLY);
		int hSpec = MeasureSpec.makeMeasureSpec(heightToSet,
				MeasureSpec.EXACTLY);

		view.measure(wSpec, hSpec);
		// Full screen reports the spec size; otherwise the view takes the child's measured size.
		setMeasuredDimension(fullScreen ? unconstrainedWidth : view
				.getMeasuredWidth(), fullScreen ? unconstrainedHeight : view
				.getMeasuredHeight());
	}

	public void refreshTabContent() {
		if (DebugLog.enabled)
			DebugLog.log(TAG, "refreshTabContent");
		view.refresh();

		startTOCTask();

	}

	public void refreshTabs() {
		view.setupTabs();
	}

	public void setBookItem(Book b) {
		if (DebugLog.enabled)
			DebugLog.log(TAG, "setBookItem");
		this.bookItem = b;
		TextView title = (TextView) findViewById(R.id.title_textview);
		// The title view may not exist in the inflated layout, hence the null check.
		if (title != null)
			title.setText(bookItem.getTitle());
		this.refreshTabContent();
	}

	// tags the tab at the given index; tablet layout only
	public void setCurrentTab(int index) {

		// Phone layouts get no tags.
		if (!AppUtils.isTabletLayout()) {
			return;
		}
		// Any missing piece of the tab hierarchy, including an index with no child, makes this a
		// no-op.
		if (view == null || view.tabHost == null
				|| view.tabHost.getTabWidget() == null
				|| view.tabHost.getTabWidget().getChildAt(index) == null)
			return;

		switch (index) {
		case FIRSTTAB:
			view.tabHost.getTabWidget().getChildAt(index).setTag("toc");
			break;
		case SECONDTAB:
			view.tabHost.getTabWidget().getChildAt(index).setTag("Annotations");
			break;
		case THIRDTAB:
			view.tabHost.getTabWidget().getChildAt(index).setTag("Bookmarks");
			break;
		default:
			break;
		}
	}

	public void startTOCTask() {
		if (DebugLog.enabled)
			DebugLog.log(TAG, "startTOCTask");

		if (bookItem == null)
			return;

		// A new session replaces the list objects, leaving any lists held by earlier tasks or
		// adapters untouched; otherwise the same lists are emptied in place.
		if (AppUtils.isNewSession()) {
			arrChapter = new ArrayList();
			arrAnnotations = new ArrayList();
			arrBookMarks = new ArrayList();
		} else {
			arrChapter.clear();
			arrAnnotations.clear();
			arrBookMarks.clear();
		}

		// The chapter adapter is reused and cleared, while the annotation and bookmark adapters
		// are created anew on each call.
		adapterChapterInfo.clear();
		setTOCTask = new SetTocTask();
		setTOCTask.setup(mBookData, bookItem, adapterChapterInfo, this);
		setTOCTask.execute();

		adapterAnnotations = view.createAdapter(arrAnnotations);
		setANTTask = new SetAnnotationsTask();
		setANTTask.setup(context, mBookData, this.bookItem, arrAnnotations,
				adapterAnnotations, this);
        setANTTask.execute();

		adapterBookmarks = view.createAdapter(arrBookMarks);
		setBKMTask = new SetBookmarksTask();
		setBKMTask.setup(context, mBookData, this.bookItem, this.arrBookMarks,
				adapterBookmarks, this);
        setBKMTask.execute();

	}

	public void stopSetTOCTask() {
		if (DebugLog.enabled)
			DebugLog.log(TAG, "stopSetTOCTask");
		if (setTOCTask != null) {
			// cancel(true) lets a running task's thread be interrupted; tasks never created are
			// skipped.
			setTOCTask.cancel(true);
		}
		if (setANTTask != null) {
			setANTTask.cancel(true);
		}
		if (setBKMTask != null) {
			setBKMTask.cancel(true);
		}
	}
}
