package bn.ereader.myLibrary.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.ui.BnActivity;
import bn.ereader.bookAccess.BookSearchResult;
import bn.ereader.bookAccess.FindResult;
import bn.ereader.myLibrary.model.BookItem;
import bn.ereader.myLibrary.store.ItemStore;
import bn.ereader.reading.ui.BookPageActivity;
import bn.ereader.util.AppAnalytics;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the results of a text search inside a book.
 */
public class FindResultsActivity extends BnActivity implements View.OnClickListener {
        
    ListView listView;
    Button footerButton;
    TextView headerText;
    private List results;
    
    FindResultsAdapter adapter;
    
    View footerView;
    View headerView;
    
    String query;
    String bookTitle;
    String bookPath;
    private String ean;
    String startPosition;
    private String initialStartPosition;
    String endPosition;

    //Set when the back button was pressed
    boolean backPressed = false;
    

    /** Shows or hides the footer with the button for more results */
    static void setFooterVisibility(FindResultsActivity activity, int visibility) {
        // Both the footer container and its button are toggled. These fields are set in onCreate,
        // so this must not be called before it.
        activity.footerView.setVisibility(visibility);
        activity.footerButton.setVisibility(visibility);
    }

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		/** Click on a list item row opens the book at the search result */
		case R.id.findresults_list_item_layout:
		
			// The row's FindResult is stored as a tag under the layout id. A row without that tag
			// is ignored.
			if(DebugLog.enabled) DebugLog.log("FindResultsActivity", "the row was clicked");
			/*** Get the item from tag of the list ***/
			
			FindResult searchResultItem = (FindResult)v.getTag(R.id.findresults_list_item_layout);
			
			/*** Start the book page activity with the parameter of the selected item from search result 
			 * 		-- Put the start location and the end location 
			 ***/
			if(searchResultItem != null) {
				if(DebugLog.enabled) DebugLog.log("FindResultsActivity", "the start from the tag is : " +searchResultItem.getBeginLocation());
				
				/*** Start the book page screen **/
				BookItem item = ItemStore.getBookItem(ean, getContentResolver());
				Intent intent = new Intent();
				intent.setClass(this, BookPageActivity.class);
				// The book is looked up by ean when the row is clicked, not cached from onCreate.
				intent.putExtra("eReaderItem", item);
				intent.putExtra("searchquery", query);
				intent.putExtra("jumpto" , searchResultItem.getBeginLocation());
				intent.putExtra("jumptoend", searchResultItem.getEndLocation());
				intent.putExtra("jumpt_method", "Search");
				startActivity(intent);
				
			}
			
			break;

		/*** Click on footer button to search for more results **/
		case R.id.findresults_list_footer_button:
			//run the search to get more search results
			runSearch();
			break;

		default:
			break;
		}
	}

    /** Runs the search in the background. **/
	private void runSearch() {
		// The search starts from startPosition, which onResume moves to the end of the last result
		// found.
		new SearchTask(this, (byte) 0).execute(new FindResultsActivity[0]);
	}

	@Override
	public void onBackPressed() { // called when the user presses the back key

		if (DebugLog.enabled) DebugLog.log("FindResultsActivity", "BACK BUTTON PRESSED !!!!!");

		BookItem book = ItemStore.getBookItem(ean, getContentResolver());
		AppAnalytics.trackBackNavigation(book, this);

		backPressed = true;
		super.onBackPressed();
	}

	
	/**
	 * This method is called on create of the activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DebugLog.enabled) DebugLog.log("FindResultsActivity", "FindResultsActivity.onCreate(), listActivityName has just been set ");
		

        // On a new instance results is still null here, so this check avoids a
        // NullPointerException.
        if(results != null) results.clear();
		
        // getExtras() returns null when the intent has no extras, so the launching intent must
        // carry them.
        Bundle bundle = getIntent().getExtras();
        
        endPosition = bundle.getString("endPosition");
        query = bundle.getString("query");
        bookTitle = bundle.getString("bookTitle");
        bookPath = bundle.getString("bookPath");
        
        /** ean of the book being searched */
        ean = bundle.getString("ean");
        startPosition =bundle.getString("startPosition") ;
        // Kept so that onNewIntent can restart a new query from the original position.
        initialStartPosition = startPosition;
        /*** get the instance of search results **/
        final BookSearchResult[] bookSearchResults = AppUtils.searchBook(bookTitle, bookPath);
                
		
		/*** Add the footer view with the button to display onClick **/
		
		LayoutInflater listInflature = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		/*** inflate the footer layout and get its button **/
		footerView = listInflature.inflate(R.layout.findresults_list_footer, null);

		footerButton = (Button) footerView.findViewById(R.id.findresults_list_footer_button);	
		footerButton.setOnClickListener(this);
		
		
		/** Header View of the list: Displays the title for the search results **/
		headerView = listInflature.inflate(R.layout.findresults_list_header, null);
		
		headerText = (TextView) headerView.findViewById(R.id.findresults_list_header_search_results_text);

		
       //Create a new empty array object which will be used to collect search results
        results = new ArrayList();

        //Create adapter which shows the collected search results
        adapter = new FindResultsAdapter(this, (ArrayList) results, this, bookSearchResults, query);

        
        /** Set the content view */
       setContentView(R.layout.findresults_list);
		
		/*** get the empty view for the list ***/
		View empty = findViewById(android.R.id.empty);
		
		/*** get the list view ***/
		this.listView  = (ListView)findViewById(android.R.id.list);
		
		/*** if there is an empty view, set it on the list ***/
		if (empty!=null) {
			listView.setEmptyView(empty);
		}
		
		/*** set the onItemClick listener for the list ***/
		listView.setOnItemClickListener(itemClickListener_);
        		      
        
        // The header and footer are added before setAdapter, because older Android versions reject
        // addHeaderView once an adapter is set.
        if (this.listView != null) {
        	
        	/*** register the context menu for the list view ***/
        	registerForContextMenu(listView);
        	
        	/*** add footer and header to list ***/
        	listView.addFooterView(footerView);
        	listView.addHeaderView(headerView);
        	
        	/*** set the adapter on the list ***/
    		listView.setAdapter(adapter);            
        }
	}

    @Override    
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new query. onResume runs after this,
		// rerunning the search from the reset position and refreshing the header text.
		setIntent(intent);

		/** reset the list and start position whenever
		 * the activity is reissued because another query was launched 
		 */
		results.clear();        
        query = intent.getStringExtra("query");
        startPosition =initialStartPosition;
        
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
	}
    /*
     * (non-Javadoc)
     * @see bn.ereader.app.ui.BnActivity#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
        /*** get the string from local application resource bundle **/
        headerText.setText(getResources().getString(R.string.findresults_header_txt) + query);

        /*** get the result array and set the new indexing position **/
        if(results != null && results.size() > 0) {
        	
        	// The search continues from the end location of the last collected result. With no
        	// results, or a null end location, startPosition is left unchanged. Each return to
        	// this screen therefore searches on past the last hit.
        	FindResult currSearchResult = (FindResult)results.get(results.size()-1);
        	if(currSearchResult != null && currSearchResult.getEndLocation() != null) 
        	startPosition = currSearchResult.getEndLocation();
        }
        /*** run the search **/
        runSearch();


    }

   /**
    * Listener for clicks on list items
    */
   private AdapterView.OnItemClickListener itemClickListener_ = new FindResultsItemClickListener(this);
	
 
}
