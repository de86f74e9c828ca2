/*
 * Panel that lists the matches of an in-book text search, highlights them on the reading screen
 * and steps between them. startNewSearch re-highlights the stored results when the book EAN and
 * query match. Otherwise it clears everything, records the search parameters, creates the list
 * adapter once and starts a FindTask. The findResults list is shared with that adapter, so
 * clearing it and notifying the adapter empties the list view. Navigation and highlighting cast
 * the context to BookPageActivity, and losing window focus stops the search and drops the results.
 */
package bn.ereader.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.bookAccess.BookSearchResult;
import bn.ereader.bookAccess.FindResult;
import bn.ereader.myLibrary.model.Book;
import bn.ereader.myLibrary.ui.FindResultsAdapter;
import bn.ereader.reading.ui.BookPageActivity;
import bn.ereader.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class FindResultsView extends RelativeLayout {

	public static final String TAG = "FindResultsView";
	/**
	 * Index into findResults of the match last navigated to; reset to 0 on every clear.
	 */
	int currentFindResultIdx;
	String query;
	FindTask findTask;
	/**
	 * Holds FindResult objects, and the same list instance is handed to the adapter.
	 */
	List findResults;
	String bookTitle;
	String bookPath;
	FindResultsAdapter listAdapter;
	TextView headerTextView;
	ListView listView;
	View headerLayout;
	View searchTabLayout;
	private View detailsButton;
	boolean searchInProgress;
	String startPos;
	String endPos;
	private String ean;
	private String originalStartpos;
	
	public FindResultsView(Context context) {
		super(context);
		inflateView();
	}
	public FindResultsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateView();
	}
	
	/**
	 * Highlights are removed before the list is emptied, because clearHighlights walks the results
	 * still in it.
	 */
	private void clearResults() {
		clearHighlights();
		if (findResults != null) {
			findResults.clear();
		}
		currentFindResultIdx = 0;
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Requests cancellation of any earlier task before starting a new one that is given this view.
	 */
	private void doStuff() {
		stopSearch();
		findTask = new FindTask(FindResultsView.this);
		findTask.execute();
	}
	
	private void inflateView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerLayout = (View)inflater.inflate(R.layout.findresults_list_header, null);
		headerTextView = (TextView)headerLayout.findViewById(R.id.findresults_list_header_search_results_text);
		findResults = new ArrayList();
		inflater.inflate(R.layout.find_details_list, this, true);
		listView = (ListView)findViewById(R.id.details_search_list);
		listView.setClickable(true);
		listView.setSelector(R.drawable.blue_list_selector);
		listView.setDividerHeight(1);

		// The empty view is optional in the layout; without it the list simply shows nothing when
		// there are no results.
		View emptyView = findViewById(android.R.id.empty);
		if (emptyView != null) {
		    listView.setEmptyView(emptyView);
		}
		listView.setOnItemClickListener(new FindResultClickListener(FindResultsView.this));
	}
	
	private void initAdapter() {
		if (listAdapter == null) {
			// The adapter is made only once, with the search-result data for the first search's
			// book; later calls only pass the new query.
			BookSearchResult bookSearchResult[] = AppUtils.getSearchResults(bookTitle, bookPath);
			listAdapter = new FindResultsAdapter((Activity)getContext(), (ArrayList) findResults, null, bookSearchResult, query);
			listAdapter.setNotifyOnChange(false);			
			listView.setAdapter(listAdapter);			
		}
		listAdapter.setQuery(query);
	}
	
	public void clearHighlights() {
		if (findResults != null) {
			for (Object o : findResults) {
				FindResult f = (FindResult)o;
				((BookPageActivity)getContext()).removeHighlight(f);
			}
		}
	}
	
	public String getOriginalLocation() {
	    return originalStartpos;
	}
	
	public void goBackToStart() {
		stopSearch();
		clearResults();
	}
	
	public void goToNextSearchResult() {
		// Stops at either end without wrapping, e.g. with 3 results and the index at 2 nothing
		// happens.
		if (currentFindResultIdx + 1 < findResults.size()) {
			currentFindResultIdx++;
			FindResult nextResult = (FindResult)findResults.get(currentFindResultIdx);
			((BookPageActivity)getContext())
				.goToPosition(nextResult.getBeginLocation());
		}
	}

	public void goToPreviousSearchResult() {
		if (currentFindResultIdx > 0) {
			currentFindResultIdx--;
			FindResult nextResult = (FindResult)findResults.get(currentFindResultIdx);
			((BookPageActivity)getContext())
				.goToPosition(nextResult.getBeginLocation());
		}
	}

	public void hide() {
		setVisibility(View.GONE);
		if (detailsButton != null) {
			detailsButton.setSelected(false);
		}
	}
	
	public void highlightSearchResults() {
		if (findResults != null) {
			for (Object o : findResults) {
				FindResult f = (FindResult)o;
				((BookPageActivity)getContext()).highlight(f);
			}
		}
	}
	
	public boolean isSearchInProgress() {
		return searchInProgress;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!hasFocus) {
			goBackToStart();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	public void setDetailsButton(View b) {
		detailsButton = b;
	}
	
	public void setSearchControllingView(View v) {
		searchTabLayout = v;
	}
	
	public void show() {
		setVisibility(View.VISIBLE);
		if (detailsButton != null) {
			detailsButton.setSelected(true);
		}

		// With automatic notification off, the list is refreshed here, and highlights that
		// clearHighlights may have removed are reapplied.
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
		highlightSearchResults();
	}
	
	public void startNewSearch(String query, String origStartPosition, String startPos, String endPos, Book book) {
	    // ean is null before the first search, so the first call always takes the else branch; a
	    // repeated search keeps the earlier start and end positions.
	    if (book.getEan().equals(ean) &&
	        query.equalsIgnoreCase(this.query) &&
	        findResults != null &&
	        !findResults.isEmpty()) {
	        highlightSearchResults();
	    } else {
	        clearResults();
	        this.query = query;
	        bookTitle = book.getTitle();
	        bookPath = book.getFile().getAbsolutePath();
	        ean = book.getEan();
	        this.endPos = endPos;
	        this.startPos = startPos;
	        originalStartpos = origStartPosition;
	        
	        initAdapter(); // make sure it gets created.
	        // searchTabLayout must have been set through setSearchControllingView before this
	        // point.
	        searchTabLayout.findViewById(R.id.searching_progress_bar).setVisibility(View.VISIBLE);
	        searchTabLayout.findViewById(R.id.clear_search_menuitem).setVisibility(View.GONE);
	        doStuff();
	    }
	}
	
	public void stopSearch() {
		if (findTask != null) {
			// Results and highlights are left in place; goBackToStart clears them after stopping.
			findTask.cancel(true);
		}
	}
	
}
