/*
 * Shows the user's items with lend controls and runs accept and decline actions as a broadcast
 * round trip. A button press sends a broadcast carrying the item's ean and shows a progress dialog
 * the user cannot cancel. LendOpsReceiver later reports the outcome to onLendOpResult, which
 * closes the progress dialog, shows an error dialog for failed operations and refreshes the list
 * on the UI thread. A second receiver for thumbnail broadcasts just redraws the rows. Both
 * receivers are registered only between onResume and onPause.
 */
package bn.ereader.myLibrary.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.ui.BnActivity;
import bn.ereader.myLibrary.model.BookItem;
import bn.ereader.myLibrary.store.ItemStore;
import bn.ereader.receivers.LendOpsListener;
import bn.ereader.receivers.LendOpsReceiver;
import bn.ereader.receivers.ThumbImageListener;
import bn.ereader.receivers.ThumbImageUpdatedReceiver;
import bn.ereader.util.AppAnalytics;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class LendMeListActivity extends BnActivity implements View.OnClickListener, LendOpsListener, ThumbImageListener {

	private LendOpsReceiver lendOpsReceiver;
	private IntentFilter lendOpsFilter;
	private ThumbImageUpdatedReceiver thumbReceiver;
	private IntentFilter thumbFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lendme_list);

		/** gets the empty view and the list view */
		View empty = findViewById(android.R.id.empty);
		ListView listView = (ListView) findViewById(android.R.id.list);
		if (empty != null) {
			listView.setEmptyView(empty);
		}
		
        // onListItemClickListener for the list view
        listView.setOnItemClickListener(itemClickListener);
        
        // Lets the list show a context menu on a long press.
        registerForContextMenu(listView);

        View searchButton = findViewById(R.id.global_searchbutton);
        // The shared layout's global search button is hidden on this screen.
        if (searchButton != null) searchButton.setVisibility(View.GONE);
		
		lendOpsReceiver = new LendOpsReceiver();
		lendOpsReceiver.setListener(this);
		thumbFilter = new IntentFilter("bn.ereader.intent.action.INTENT_THUMBIMAGEUPDATED_BROADCAST");
		thumbReceiver = new ThumbImageUpdatedReceiver();
		thumbReceiver.setListener(this);
		// The filter covers eight actions: accept, reject, lend and return, each with a completed
		// and a failed form. onLendOpResult tells them apart by matching the action string.
		lendOpsFilter = new IntentFilter("com.bn.ereader.intent.action.lend.accept.completed");
		lendOpsFilter.addAction("com.bn.ereader.intent.action.lend.accept.failed");
		lendOpsFilter.addAction("com.bn.ereader.intent.action.lend.reject.completed");
		lendOpsFilter.addAction("com.bn.ereader.intent.action.lend.reject.failed");
		lendOpsFilter.addAction("com.bn.ereader.intent.action.lend.completed");
		lendOpsFilter.addAction("com.bn.ereader.intent.action.lend.failed");
		lendOpsFilter.addAction("com.bn.ereader.intent.action.lend.return.completed");
		lendOpsFilter.addAction("com.bn.ereader.intent.action.lend.return.failed");

		//Get all the items from the Items Store
		items = ItemStore.getAllItems(getContentResolver());
		// The adapter gets its own copy of the items list, not the items field itself.
		adapter = new LendMeAdapter(this, new ArrayList(items), this);
		listView.setAdapter(adapter);
	}

	List items;
	LendMeAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener = new LendMeItemClickListener(this);

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater();
		boolean ok = super.onCreateOptionsMenu(menu);
		return ok;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see bn.ereader.app.ui.BnActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		try {
			// The progress dialog is a managed dialog and cannot be cancelled. Dismissing it on
			// resume clears one left over from before a pause, so the screen is not blocked when
			// no result broadcast arrives.
			dismissDialog(R.string.lendme_list_activity_progress_dialog_txt);
		} catch (IllegalArgumentException e) {
			// dialog was never shown
		}
		
		// register for lending and thumbnail updates
		registerReceiver(lendOpsReceiver, lendOpsFilter);
		// Pairs with the unregister calls in onPause. Results broadcast while paused are not
		// delivered to this activity.
		registerReceiver(thumbReceiver, thumbFilter);
		items = ItemStore.getAllItems(getContentResolver());
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(lendOpsReceiver);
		unregisterReceiver(thumbReceiver);
	}
	
	@Override
	public void onClick(View v) {
		DebugLog.log("LendMeListActivity", "onClick() : view.getId() == " + v.getId());
		DebugLog.log("LendMeListActivity", "onClick() : R.id.lendme_green_arrow_small == 2131165594");
		switch (v.getId()) {
		case R.id.lendme_decline_btn:
			// An unregistered device gets the registration prompt instead. No progress dialog is
			// shown and no broadcast is sent.
			if (!AppUtils.isDeviceRegistered()) {
				AppUtils.showRegistrationRequired(this);
				break;
			}
			// The dialog stays up until onLendOpResult or the next onResume dismisses it.
			showDialog(R.string.lendme_list_activity_progress_dialog_txt);
			
			// The button's tag must hold the BookItem for that row, because the cast fails on any
			// other tag.
			BookItem bookItem = ((BookItem) v.getTag());
			Context context = this.getApplicationContext();
			String ean = bookItem.getEan();

			Intent intent = new Intent("com.bn.ereader.intent.action.do.reject.lend");
			intent.putExtra("com.bn.intent.extra.lending.op.ean", ean);
			// The reject request goes out as a broadcast from the application context. Its outcome
			// returns as one of the lendOpsFilter actions.
			context.sendBroadcast(intent);
			break;
		case R.id.lendme_accept_btn:
			if (!AppUtils.isDeviceRegistered()) {
				AppUtils.showRegistrationRequired(this);
				break;
			}
			showDialog(R.string.lendme_list_activity_progress_dialog_txt);
			
			BookItem bookItem2 = ((BookItem) v.getTag());
			Context context2 = this.getApplicationContext();
			String ean2 = bookItem2.getEan();

			Intent intent2 = new Intent("com.bn.ereader.intent.action.do.accept.lend");
			intent2.putExtra("com.bn.intent.extra.lending.op.ean", ean2);
			context2.sendBroadcast(intent2);
			break;
		// The arrow only records an analytics tap and starts no lend operation.
		case R.id.lendme_green_arrow_small:
			
			BookItem bookItem3 = (BookItem) v.getTag();
			AppAnalytics.trackBookTap(bookItem3, this, null);

			break;
		default:
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    // String resource ids double as dialog ids. showDialog and dismissDialog must use the same
	    // ids to reach the dialog built here.
	    switch(id) {
	    case R.string.lendme_list_activity_progress_dialog_txt:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.lendme_list_activity_progress_dialog_txt));
			// Not cancelable, so the back key cannot dismiss it while an operation is pending.
			progress.setCancelable(false);	      
			break;
	    case R.string.lendme_list_activity_error_dialog_txt:
		    AlertDialog.Builder errBuilder = new AlertDialog.Builder(this);
		    errBuilder.setCancelable(false);
		    errBuilder.setTitle(EReaderApp.appContext.getString(R.string.lendmelistactivity_error));
		    errBuilder.setMessage(R.string.lendme_list_activity_error_dialog_txt);
		    errBuilder.setPositiveButton(EReaderApp.appContext.getString(R.string.lendmelistactivity_ok), null);
		    dialog = errBuilder.create();
		    break;
	    case R.string.lendme_list_activity_please_sync_msg:
		    AlertDialog.Builder pleaseSyncBuilder = new AlertDialog.Builder(this);
		    pleaseSyncBuilder.setCancelable(false);
		    pleaseSyncBuilder.setTitle(getResources().getString(R.string.lendme_list_activity_please_sync_title));
		    pleaseSyncBuilder.setMessage(getResources().getString(R.string.lendme_list_activity_please_sync_msg));
		    pleaseSyncBuilder.setPositiveButton(EReaderApp.appContext.getString(R.string.lendmelistactivity_ok), new PleaseSyncListener(this));
		    dialog = pleaseSyncBuilder.create();
		    break;
	    case R.string.error_103_no_network_connection_title:
		    AlertDialog.Builder networkErrorDialogBuilder = new AlertDialog.Builder(this);
		    networkErrorDialogBuilder.setCancelable(false);
		    networkErrorDialogBuilder.setTitle(getResources().getString(R.string.error_103_no_network_connection_title));
		    networkErrorDialogBuilder.setMessage(getResources().getString(R.string.error_103_no_network_connection));
		    networkErrorDialogBuilder.setPositiveButton(EReaderApp.appContext.getString(R.string.lendmelistactivity_ok), null);
		    dialog = networkErrorDialogBuilder.create();
		    break;
	    default:
	    	dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}

	private String errorOrDefault(String msg) {
		// Falls back to the generic error text when the receiver sends a null or empty message.
		return TextUtils.isEmpty(msg) ? getString(R.string.lendme_list_activity_error_dialog_txt) : msg;
	}
	
	@Override
	public final void onLendOpResult(String op, String errCode, String errMsg) {

		DebugLog.log("LendMeListActivity", "in LendMeListActivity --> updateList()");
		try {
			dismissDialog(R.string.lendme_list_activity_progress_dialog_txt);
		} catch (IllegalArgumentException e) {
			// dialog was never shown
		}
		// The error code is compared as a string. A code equal to "-2" skips everything below,
		// including the list refresh.
		if(!String.valueOf(-2).equals(errCode)){
			
			String airplaneMode=String.valueOf(-202);
			
			// The airplane-mode code takes priority over the operation. For example, errCode
			// "-202" with a failed accept shows only the airplane-mode dialog and then refreshes
			// the list.
			if(airplaneMode.equals(errCode)){
				AppUtils.showErrorDialog((Context)this,EReaderApp.appContext.getString(R.string.lendmelistactivity_airplane_mode),getString(R.string.turn_off_airplane_mode));	
			} else if (op.equalsIgnoreCase("com.bn.ereader.intent.action.lend.accept.completed")) {
			} else if (op.equalsIgnoreCase("com.bn.ereader.intent.action.lend.accept.failed")) {
				AppUtils.showErrorDialog((Context)this, 
						EReaderApp.appContext.getString(R.string.lendmelistactivity_error), 
						errorOrDefault(errMsg));
			} else if (op.equalsIgnoreCase("com.bn.ereader.intent.action.lend.reject.completed")) {
			} else if (op.equalsIgnoreCase("com.bn.ereader.intent.action.lend.reject.failed")) {
				AppUtils.showErrorDialog((Context)this, 
						EReaderApp.appContext.getString(R.string.lendmelistactivity_error), 
						errorOrDefault(errMsg));
			} else if (op.equalsIgnoreCase("com.bn.ereader.intent.action.lend.completed")) {
			} else if (op.equalsIgnoreCase("com.bn.ereader.intent.action.lend.failed")) {
				AppUtils.showErrorDialog((Context)this, 
						EReaderApp.appContext.getString(R.string.lendmelistactivity_error), 
						errorOrDefault(errMsg));
			} else if (op.equalsIgnoreCase("com.bn.ereader.intent.action.lend.return.completed")) {
			} else if (op.equalsIgnoreCase("com.bn.ereader.intent.action.lend.return.failed")) {
				AppUtils.showErrorDialog((Context)this, 
						EReaderApp.appContext.getString(R.string.lendmelistactivity_error), 
						errorOrDefault(errMsg));
			}				
			
			DebugLog.log("LendMeListActivity", "in LendMeListActivity --> updateList()");
			// Posts the refresh through runOnUiThread, which runs the task at once when the caller
			// is already on the UI thread.
			runOnUiThread(new RefreshListRunnable(this));
		}

	}

	@Override
	public void onThumbImageUpdated(String ean) {
		// A thumbnail broadcast only redraws the visible rows. The item list itself is not
		// reloaded.
		adapter.notifyDataSetChanged();
	}
	
	
	
}
