/*
 * Base activity that shows library items in either a ListView or a GridView and opens books when
 * items are chosen. Each time the content view is set, onContentChanged asks getViewType2 which
 * view to bind. A result of 0 binds android.R.id.list; anything else binds
 * R.id.gridlibrary_gridview. The chosen view gets the shared click listener and the context menu,
 * the menu is removed from the other view, and a pending-selection runnable is posted on the
 * handler. The adapter lives in a field so setListAdapter can reapply it to whichever views exist.
 * onDestroy removes the posted runnable, and openItemById is the default action of
 * onListItemClick2.
 */
package bn.ereader.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvoro.app.lib.R;
import bn.ereader.myLibrary.data.LibraryManager;
import bn.ereader.myLibrary.model.Book;
import bn.ereader.myLibrary.model.LibraryItem;
import bn.ereader.myLibrary.ui.MyLibraryListActivity;
import bn.ereader.util.BookActions;
import bn.ereader.util.DebugLog;
import bn.ereader.util.Preferences;

public class BnListActivity extends BnActivity {
    /**
     * Last adapter passed to setListAdapter; it is reapplied on every content change after the
     * first, so it carries over when the layout switches between list and grid.
     */
    protected ListAdapter adapter;
    /**
     * Each view field stays null until onContentChanged finds it in a layout for its view type,
     * and it is never cleared afterwards, so after a switch both can be non-null and
     * setListAdapter feeds both.
     */
    protected ListView listView;   
    protected GridView gridView; 
    
	private Handler handler = new Handler();
	/**
	 * False until the first onContentChanged finishes; that first pass does not call
	 * setListAdapter.
	 */
	private boolean initialized = false;
	/**
	 * Holds the last stored setting read by getViewType2; it stays -1 until a
	 * MyLibraryListActivity reads the preference.
	 */
	private int viewType = -1;
	private Runnable pendingSelection = new PendingSelectionRunnable(this);
	private AdapterView.OnItemClickListener itemClickListener = new ItemClickHandler(this);
	
	/**
	 * Static accessor for other classes in this package; it rereads the preference on every call
	 * rather than returning the cached field.
	 */
	static int viewTypeOf(BnListActivity activity) {
		return activity.getViewType2();
	}
	
	// 0 = list view, 1 = grid view; only the library uses the stored setting
	private int getViewType2() {
		if (this instanceof MyLibraryListActivity) {
			Preferences prefs = Preferences.getInstance(getApplicationContext());
			// Reads the preference on each call and falls back to 1 (grid) when the key is absent.
			viewType = prefs.getInt("libraryViewKey-1", 1);
			if (DebugLog.ENABLED) DebugLog.log("dana", "getViewType() .... viewType = " + viewType);
			return viewType;
			}else{
				return 0;
			}
	}
	
    
    /**
     * checkListView runs before the superclass restores the saved view state.
     */
    protected void onRestoreInstanceState(Bundle state) {
		checkListView();
        super.onRestoreInstanceState(state);
    }
    
    protected void onDestroy() {
		// Drops a pending-selection post that may still be queued, so it cannot run after the
		// activity is destroyed.
		handler.removeCallbacks(pendingSelection);
		super.onDestroy();
    }
    
    /**
     * Binds the list or the grid view, depending on the view type, when the
     * content view changes.
     */
    public void onContentChanged() {
        super.onContentChanged();
        if(DebugLog.ENABLED)DebugLog.log("dana" , "BnListActivity.onContentChanged() called");
		
		// This local shadows the field; any value other than 0, including 1 or an unexpected
		// stored number, takes the grid branch.
		int viewType = getViewType2();
        if( viewType == 0 ){
        	if(DebugLog.ENABLED)DebugLog.log("dana" , "BnListActivity.onContentChanged() getViewType() == Preferences.LIBRARY_VIEW_LIST");
        	
        	View emptyView = findViewById(android.R.id.empty);
        	listView = (ListView) findViewById(android.R.id.list);
        	
        	
        	if (  listView  == null ) {
                throw new RuntimeException("Your content must have a ListView whose id attribute is " + "'android.R.id.list'");
            }
            if (emptyView != null) {
            	listView.setEmptyView(emptyView);
            }
            listView.setOnItemClickListener(itemClickListener);
            // Moves the context menu from the grid to the list, so only the bound view answers
            // long presses; on the first pass the grid is usually still null and nothing is
            // unregistered.
            if( getGridView() != null ){
        		unregisterForContextMenu(getGridView());
        	}
            if( listView != null ){
            	registerForContextMenu(listView);
            }
            // Later passes hand the stored adapter to the newly found view, which is how items
            // survive a layout change.
            if (initialized) {
    			setListAdapter(adapter);
    		}
            
            // Posting rather than running directly makes the selection run on a later turn of the
            // main loop, after this method has returned.
            handler.post(pendingSelection);
    		initialized = true;
        	
        }else{
        	if(DebugLog.ENABLED)DebugLog.log("dana" , "BnListActivity.onContentChanged() getViewType() == Preferences.LIBRARY_VIEW_GRID");
        	
        	View emptyView = findViewById(android.R.id.empty);
        	// Grid layouts must contain R.id.gridlibrary_gridview, otherwise a RuntimeException is
        	// thrown.
        	gridView = (GridView) findViewById(R.id.gridlibrary_gridview);
        	
        	
        	if (  gridView  == null ) {
                throw new RuntimeException("Your content must have a ListView whose id attribute is " + "'android.R.id.list'");
            }
            if (emptyView != null) {
            	gridView.setEmptyView(emptyView);
            }
            gridView.setOnItemClickListener(itemClickListener);
            if( getListView() != null ){
        		unregisterForContextMenu(getListView());
        	}
            if( gridView != null ){
            	registerForContextMenu(gridView);
            }
            if (initialized) {
    			setListAdapter(adapter);
    		}
            
            handler.post(pendingSelection);
    		initialized = true;
        }
        
        
    }
    
    /**
	 * Sets the adapter on the list and grid views.
	 */
	public final void setListAdapter(ListAdapter adapt) {
		// Synchronized on the activity; both views receive the adapter when both have been bound,
		// so a view bound earlier keeps showing the same data.
		synchronized (this) {
			checkListView();
			adapter = adapt;
			if(listView!=null){
				listView.setAdapter(adapt);
			}
			if(gridView!=null){
				gridView.setAdapter(adapt);
			}
			
		}
	}                                  
    
    public final ListView getListView() {
        checkListView();
        return listView;
    }
    
    public final GridView getGridView() {
        checkListView();
        return gridView;
    }
    
    
    /**
	 * Get the activity's list adapter.
	 */
	public final ListAdapter getListAdapter() {
		return adapter;
	}
    
    private void checkListView() {
        if (listView != null) {


        	
        }
    }
    
    public final void openItemById(long id){
    	if(DebugLog.ENABLED) DebugLog.log(TAG,"onListItemClick() method called for id #" + id);
    	LibraryItem item = LibraryManager.getItemById(id,getApplicationContext().getContentResolver());
    	// The item is opened only when it is a Book that is available and not loading, pending or
    	// failed; an unknown id (null item) or any other state is ignored without feedback.
    	if( item != null && item instanceof Book && item.isAvailable() && !item.isLoading() && !item.isPending() && !item.isFailed() ){
    		BookActions.open(item, this);
    	}
    	
    }
    
    /**
     * Subclasses can override this method to intercept item click events.
     * Called when a list item has been clicked.
     * 
     * @param v      The item view that was clicked.
     * @param id     The row id of the item that was clicked.
     */
    protected void onListItemClick2(View v, long id) {
		openItemById(id);
    }
}
