/*
 * Shows the apps that have pending updates and lets the user install one with a tap, install every
 * listed app with Update All, or long-press for a menu with update, details and, while volume-up
 * is held, a dump of the row's metadata. Each onResume posts a query to a private background
 * HandlerThread. The updater shows the progress bar, waits on a ConditionVariable, queries the
 * DAO, then on the UI thread binds the cursor, refreshes the empty view, restores the list state
 * saved in onPause, and reopens the barrier. Installs go through CloudUtils.sendDownloadIntent,
 * one EAN per call.
 */
package com.lorvoro.lib.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.widget.ContextualMenuDialog;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.lib.library.widget.LibraryItemCursorAdapter;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.view.NookButtonBar;

import java.util.ArrayList;
import java.util.List;

public class LibraryAppsActivity extends Activity {

	private static final String TAG = LibraryAppsActivity.class.getSimpleName();


	/*
	 * -------------------------------------------------------------------------
	 * members
	 * -------------------------------------------------------------------------
	 */

	private LibraryDao dao;

	private AbsListView appsView;
	private LibraryItemCursorAdapter appsCursorAdapter;
	private LibraryAppsItemListener appsItemListener;
	/**
	 * List hierarchy state captured in onPause and restored once, after the next content load
	 * binds new data; it is then set to null so later reloads keep the current scroll position.
	 */
	SparseArray<Parcelable> appsViewState;
	private NookButtonBar buttonBar;
	private ProgressBar progressBar;
	/**
	 * Reused runnable that the background updater posts to the UI thread to show the progress bar.
	 */
	private Runnable progressBarDisplayer;

	/**
	 * Runs DAO queries off the UI thread on the thread created in onCreate; onDestroy quits its
	 * looper.
	 */
	private Handler bgHandler;

	private Runnable appsContentUpdater;
	/**
	 * Starts open so the first update proceeds. The background thread closes it before querying
	 * and the UI thread opens it after binding, so a later updater waits until the previous cursor
	 * has been applied.
	 */
	private ConditionVariable appsContentUpdateBarrier;

	/**
	 * True only while volume-up is held. Key up, onResume and building a context menu clear it, so
	 * the metadata item appears only on a long-press made during the hold.
	 */
	private boolean volumeKeyPressed;


	/*
	 * ------------------------------------------------------------------------- Activity lifecycle
	 * methods
	 * -------------------------------------------------------------------------
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		if (D.D) {
			Log.d(TAG, "onCreate with " + intent);
		}

		// The DAO must be set before onResume triggers the first background query.
		dao = LibraryApplication.getDao();

		// Apply theme
		NookStyle.apply(this);

		setContentView(R.layout.apps_updates);

		appsView = (AbsListView) findViewById(R.id.list_view);
		appsCursorAdapter = new LibraryItemCursorAdapter(this);
		appsCursorAdapter.setAppUpdateEnabled(true);
		
		
		appsView.setAdapter(appsCursorAdapter);
		appsItemListener = new LibraryAppsItemListener();
		appsView.setOnItemClickListener(appsItemListener);
		appsView.setOnItemLongClickListener(appsItemListener);
		progressBar = (ProgressBar) findViewById(R.id.apps_progress_bar);
		progressBarDisplayer = new ProgressBarDisplayer();
		buttonBar = (NookButtonBar) findViewById(R.id.apps_button_bar);
		setupButtonBarActions();

		// Create custom worker thread
		HandlerThread bgHandlerThread = new HandlerThread(TAG + " - BG");
		// The thread must be started before getLooper, which returns null for a thread that is not
		// alive.
		bgHandlerThread.start();
		bgHandler = new Handler(bgHandlerThread.getLooper());

		// Setup content updater for the Apps View
		appsContentUpdater = new LibraryAppsContentUpdater();
		// True creates the barrier already open.
		appsContentUpdateBarrier = new ConditionVariable(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (D.D) {
			Log.d(TAG, "onNewIntent with " + intent);
		}

		// Store the new intent so getIntent/getExtras will return this latest intent
		setIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (D.D) {
			Log.d(TAG, "onStart");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (D.D) {
			Log.d(TAG, "onStop");
		}

		// The adapter's cursor is closed when the activity is hidden; onResume always posts a
		// fresh query, which rebinds the list with a new cursor.
		final Cursor cursor = appsCursorAdapter.getCursor();
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	protected void onDestroy() {
		if (D.D) {
			Log.d(TAG, "onDestroy");
		}

		// Quitting the looper ends the worker thread and discards any updater still queued.
		bgHandler.getLooper().quit();

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (D.D) {
			Log.d(TAG, "onPause");
		}

		if (D.D) {
			Log.d(TAG, "Saving apps view state");
		}
		// A new array each pause, so state from an earlier pause is never mixed in.
		appsViewState = new SparseArray<Parcelable>();
		appsView.saveHierarchyState(appsViewState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (D.D) {
			Log.d(TAG, "onResume with " + getIntent());
		}
		// Cleared in case the key-up event was delivered while the activity was paused.
		volumeKeyPressed = false;

		refreshAppsView();
	}


	/*
	 * ------------------------------------------------------------------------- Window level loaded methods
	 * -------------------------------------------------------------------------
	 */

	@Override
	public void onAttachedToWindow() {
		// Setup window properties
		final Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}


	/*
	 * -------------------------------------------------------------------------
	 * Key press/up handlers
	 * -------------------------------------------------------------------------
	 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is still passed on to the default handling below.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// when a user presses volume up, set the flag for showing metadata for the apps
			volumeKeyPressed = true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Any released key clears the flag, not only volume-up.
		volumeKeyPressed = false;
		return super.onKeyUp(keyCode, event);
	}


	/*
	 * ------------------------------------------------------------------------- Activity utility methods
	 * -------------------------------------------------------------------------
	 */

	private void setupButtonBarActions() {
		buttonBar.setButtonNegative(android.R.string.cancel);
		buttonBar.setButtonNegativeOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (D.D) {
					Log.d(TAG, "Clicked Close Apps Popup button");
				}
				finish();
			}
		});
		buttonBar.setButtonPositive(R.string.action_update_all);
		buttonBar.setButtonPositiveOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (D.D) {
					Log.d(TAG, "Clicked Update All button");
				}
				onUpdateAll();
			}
		});
	}

	/*
	 * -------------------------------------------------------------------------
	 * Apps view methods
	 * -------------------------------------------------------------------------
	 */

	private LibraryItemCursor queryUpdates() {

		// Called on the background thread from LibraryAppsContentUpdater; the adapter closes
		// nothing here, onStop does.
		final LibraryItemCursor appUpdatesCur = dao.queryAppUpdates();

		return appUpdatesCur;
	}

	private void refreshAppsView() {
		// Removing a pending updater first means repeated resumes leave at most one queued update
		// behind the one running.
		bgHandler.removeCallbacks(appsContentUpdater);
		bgHandler.post(appsContentUpdater);
	}

	private void updateEmptyView() {
		final Cursor cursor = appsCursorAdapter.getCursor();
		// A null cursor counts as zero rows, which shows the empty message.
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
		}

		View emptyView = findViewById(R.id.apps_empty_view);
		if (emptyView != null) {
			// While the empty view is still an uninflated stub and rows exist, nothing is
			// inflated; with zero rows it is inflated and registered as the list's empty view.
			if (emptyView instanceof ViewStub) {
				// don't inflate the view if there's at least 1 item in the view
				if (count > 0) {
					return; // nothing to show
				}
				// otherwise inflate it
				emptyView = ((ViewStub) emptyView).inflate();
				appsView.setEmptyView(emptyView);
			}

			if (count > 0) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);

				final TextView emptyMsg = (TextView) emptyView.findViewById(R.id.apps_empty_msg);
				emptyMsg.setText(R.string.apps_check_for_updates_none);
			}
		}
	}


	/*
	 * -------------------------------------------------------------------------
	 * Dialog creation methods
	 * -------------------------------------------------------------------------
	 */

	@Override
	protected Dialog onCreateDialog(int id) {
		if (D.D) {
			Log.d(TAG, "Creating dialog of type " + id);
		}
		Dialog dlg = null;
		switch (id) {
		// Id 0 is the only dialog, the spinner used by Update All; any other id throws.
		case 0:
			dlg = createProgressDialog(getString(R.string.apps_requesting_updates), null);
			break;
		default:
			throw new IllegalArgumentException("Invalid dialog type: " + id);
		}
		return dlg;
	}

	private Dialog createProgressDialog(final String message, final String title) {
		ProgressDialog dlg = new ProgressDialog(this);
		// Not cancelable, so Back cannot dismiss it.
		dlg.setCancelable(false);
		dlg.setIndeterminate(true);
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlg.setMessage(message);
		if (title != null) {
			dlg.setTitle(title);
		}
		return dlg;
	}

	private Dialog createAlertDialog(final String txt, final String title) {
		// A null title is passed through to the builder unchanged.
		final AlertDialog.Builder builder = new com.lorvoro.app.AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(txt);
		builder.setNeutralButton(android.R.string.ok, null);
		return builder.create();
	}


	/*
	 * -------------------------------------------------------------------------
	 * Dialog action methods
	 * -------------------------------------------------------------------------
	 */

	private void onViewDetails(final Product product, boolean forFullVersion) {
		// With forFullVersion the product EAN is used and no content URI is passed; the only
		// caller passes false, so the item EAN and its id URI are used.
		final String ean = (forFullVersion) ? product.getProductEan() : product.getEan();
		final Uri contentUri;
		String id = forFullVersion ? null : product.getId();
		if (id != null) {
			contentUri = Uri.parse(id);
		} else {
			contentUri = null;
		}

		if (D.D) {
			Log.v(TAG, "Showing details for URI: " + id + " EAN: " + ean);
		}
		LaunchUtils.showProductDetails(this, ean, contentUri);
	}

	private void onShowMetadata(Cursor cur, int itemIndex) {
		// Dumps whichever row the cursor is on; getItemAtPosition has moved it to the long-pressed
		// row.
		createAlertDialog(DatabaseUtils.dumpCurrentRowToString(cur), "Item " + itemIndex + " Metadata:").show();
	}

	private void onInstall(Product product) {
		final String ean = product.getEan();
		onInstall(ean);
	}

	private void onInstall(final String ean) {

		if (D.D) {
			Log.e(TAG, "Triggering update for EAN = " + ean);
		}

		// Sent with the application context rather than the activity.
		CloudUtils.sendDownloadIntent(this.getApplicationContext(), ean,
				4, true);

	}

	private void onUpdateAll() {
		// The adapter holds the LibraryItemCursor bound by the updater, or null before the first
		// load.
		final LibraryItemCursor cursor = (LibraryItemCursor) appsCursorAdapter.getCursor();
		if (cursor == null) {
			return;
		}

		// An empty cursor sends nothing and shows no dialog. Both showing and dismissing the
		// spinner happen in this one UI-thread call.
		if (cursor.moveToFirst()) {
			showDialog(0);

			int updateNumber = 0;
			do {
				if (D.D) {
					Log.d(TAG, "Update # " + (++updateNumber));
				}

				// A product is built from each row in turn; three rows give three install calls
				// logged as Update # 1 to 3.
				final Product lockerProduct = Products.newLockerProductFromCursor(cursor);
				onInstall(lockerProduct);
			} while (cursor.moveToNext());

			dismissDialog(0);
		}
	}


	/*
	 * -------------------------------------------------------------------------
	 * Context menu methods
	 * -------------------------------------------------------------------------
	 */

	private List<ContextualMenuDialog.MenuItem> getContextMenuItems(int position) {
		List<ContextualMenuDialog.MenuItem> menuItems = new ArrayList<ContextualMenuDialog.MenuItem>();

		menuItems.add(new ContextualMenuDialog.MenuItem(R.string.update));
		menuItems.add(new ContextualMenuDialog.MenuItem(R.string.view_details));
		// finally, if the user pressed the volume up button, display the metadata menu option
		if (volumeKeyPressed) {
			menuItems.add(new ContextualMenuDialog.MenuItem(R.string.show_metadata));
			// The flag is consumed so the next menu omits metadata unless the key is held again.
			volumeKeyPressed = false;
		}
		return menuItems;
	}

	/**
	 * Builds and display on screen the context menu.
	 */
	private void onShowContextMenu(List<ContextualMenuDialog.MenuItem> menuItems, final int position) {
		ContextualMenuDialog menu = new ContextualMenuDialog(this, menuItems,
				new ContextualMenuDialog.OnContextualMenuItemClick() {
					@Override
					public void onItemClick(View view, int id) {
						// The row is looked up by position when the item is chosen, which moves
						// the shared cursor to it, so it assumes the list has not been reloaded
						// since the long-press.
						LibraryItemCursor cursor = (LibraryItemCursor) appsView.getItemAtPosition(position);
						Product lockerProduct = Products.newLockerProductFromCursor(cursor);
						if (id == R.string.update) {
							LibraryAppsActivity.this.onInstall(lockerProduct);
						} else if (id == R.string.view_details) {
							LibraryAppsActivity.this.onViewDetails(lockerProduct, false);
						} else if (id == R.string.show_metadata) {
							LibraryAppsActivity.this.onShowMetadata(cursor, position);
						} else {
							// Only the three ids added in getContextMenuItems are expected here.
							throw new RuntimeException("Unexpected context menu item");
						}
					}
				});
		menu.show();
	}


	/*
	 * -------------------------------------------------------------------------
	 * Activity support classes
	 * -------------------------------------------------------------------------
	 */

	private class LibraryAppsItemListener implements AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (D.D) {
				Log.d(TAG, "onLongClick item " + position);
			}
			// getItemAtPosition moves the adapter's cursor to this row and returns it.
			Cursor cursor = (Cursor) parent.getItemAtPosition(position);
			if (D.D) {
				logItem(cursor, position);
			}

			List<ContextualMenuDialog.MenuItem> menuItems = getContextMenuItems(position);
			if (menuItems.size() > 0) {
				onShowContextMenu(menuItems, position);
			}
			// Returning true consumes the event, so a long-press does not also run onItemClick.
			return true;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (D.D) {
				Log.d(TAG, "onClick item " + position);
			}
			LibraryItemCursor cursor = (LibraryItemCursor) parent.getItemAtPosition(position);
			Product lockerProduct = Products.newLockerProductFromCursor(cursor);
			if (D.D) {
				logItem(cursor, position);
			}
			
			// A plain tap installs the update straight away, with no confirmation.
			onInstall(lockerProduct);
		}

		private void logItem(Cursor cursor, int position) {
			final ContentValues cv = new ContentValues();
			// Copies the cursor's current row so it can be printed as one log line.
			DatabaseUtils.cursorRowToContentValues(cursor, cv);
			Log.d(TAG, "Item " + position + " Metadata: [" + cv.toString() + "]");
		}

	}

	private class ProgressBarDisplayer implements Runnable {

		@Override
		public void run() {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	private class LibraryAppsContentUpdater implements Runnable {

		@Override
		public void run() {
			// The spinner is shown before blocking, so it stays visible while an earlier update
			// finishes.
			runOnUiThread(progressBarDisplayer);

			// Wait for the UI thread to finish binding the previous result, then close the barrier
			// so the next updater waits for this one.
			appsContentUpdateBarrier.block();
			appsContentUpdateBarrier.close();

			// The query runs here, off the UI thread; it may return null.
			final LibraryItemCursor appsCursor = queryUpdates();

			if (D.D) {
				Log.d(TAG, "Posting apps content view update");
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The new cursor must be bound before updateEmptyView, which reads its count
					// from the adapter.
					appsCursorAdapter.setData(appsCursor, LibraryConstants.MediaType.APPS, 
							LibraryConstants.SortType.TITLE, LibraryConstants.ViewType.DETAILED_LIST);

					updateEmptyView();

					if (appsViewState != null) {
						if (D.D) {
							Log.d(TAG, "Restoring apps view state");
						}
						appsView.restoreHierarchyState(appsViewState);
						appsViewState = null;
					}

					// Update All is enabled only when the query returned at least one row.
					buttonBar.setButtonPositiveEnabled(
							appsCursor != null && appsCursor.getCount() > 0);

					// Reopening the barrier lets a queued updater go ahead with its own query.
					appsContentUpdateBarrier.open();

					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}
}
