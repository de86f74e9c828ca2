/*
 * Turns a filter broadcast into a library search by writing its "filterText" extra into the owning
 * activity's intent as a search query and forcing a list rebuild.
 */
package bn.ereader.myLibrary.ui;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FilterReceiver extends BroadcastReceiver {
	final MyLibraryListActivity activity;
	
	public FilterReceiver(MyLibraryListActivity ownerActivity) {
		activity = ownerActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String query = intent.getStringExtra("filterText");

		// Null or whitespace-only text leaves the current list and query untouched.
		if (query != null && !query.trim().equals("")) {
			Intent searchIntent = activity.getIntent();
			searchIntent.setAction(Intent.ACTION_SEARCH);
			searchIntent.putExtra(SearchManager.QUERY, query);

			activity.handleSearchIntent(searchIntent);
			MyLibraryListActivity.setupListAdapter(activity, true);
		}
	}
}
