/*
 * Shows the user's library in one of three views (list, grid or small grid), each with its own
 * LibraryAdapter; only the one picked by currentView is visible and queried. requery2 turns the
 * filter and sort spinner choices, the search text and any open stack into a provider query. It
 * starts CursorQueryTask when the active adapter has no cursor and CursorRequeryTask otherwise,
 * and loaded cursors go through changeAdapterCursor, which updates the empty message, summary and
 * manage-content controls. onCreate builds views, adapters and observers; onResume registers
 * receivers, observers and the DownloadPoller, and onPause removes them. Sync callbacks refresh
 * the library and replay bookmark and annotation backups after an upgrade, and several static
 * fields carry state between instances.
 */
package bn.ereader.myLibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lorvoro.app.lib.R;
import bn.ereader.analytics.cloud.CloudAnalytics;
import bn.ereader.analytics.tracking.Analytics;
import bn.ereader.app.AppState;
import bn.ereader.app.CloudServiceListener;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.SessionManager;
import bn.ereader.app.ui.BnActivity;
import bn.ereader.app.ui.DropDownMenu;
import bn.ereader.app.ui.EntitlementAdapter;
import bn.ereader.app.ui.SettingsActivity;
import bn.ereader.config.Constants;
import bn.ereader.myLibrary.adapters.ItemStore;
import bn.ereader.myLibrary.adapters.LibraryAdapter;
import bn.ereader.myLibrary.model.BookItem;
import bn.ereader.myLibrary.providers.ProductsProvider;
import bn.ereader.myLibrary.views.EntitlementSpinner;
import bn.ereader.myLibrary.views.LibraryItem;
import bn.ereader.profile.ProfileListViewFactory;
import bn.ereader.profile.adapters.ProfileAdapter;
import bn.ereader.pushnotif.PushIntentReceiver;
import bn.ereader.pushnotif.inbox.InboxActivity;
import bn.ereader.reading.providers.AnnotationsProvider;
import bn.ereader.reading.providers.BookmarksProvider;
import bn.ereader.reading.store.AnnotationStore;
import bn.ereader.reading.store.BookmarkStore;
import bn.ereader.receivers.BookEventListener;
import bn.ereader.receivers.DownloadListener;
import bn.ereader.receivers.DownloadProgressUpdatedReceiver;
import bn.ereader.receivers.EpubDownloadedReceiver;
import bn.ereader.receivers.UpdateCreditCardReceiver;
import bn.ereader.shop.actions.ProductButtons;
import bn.ereader.shop.ui.ShopWebView;
import bn.ereader.titlebar.TitleBarHelper;
import bn.ereader.util.AnalyticsParams;
import bn.ereader.util.AppAnalytics;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;
import bn.ereader.util.DownloadPoller;
import bn.ereader.util.FeedbackPrompt;
import bn.ereader.util.Preferences;
import bn.ereader.util.SessionTracker;
import bn.ereader.util.ShopStoreType;
import bn.ereader.util.SideloadUtils;
import bn.ereader.util.UpgradeFileHandler;
import bn.ereader.views.BookThumbView;
import bn.ereader.views.ShadowView;

import com.bn.cloud.sync.SyncCategory;
import com.urbanairship.richpush.RichPushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class LibraryActivity extends BnActivity implements View.OnClickListener,
		AbsListView.OnScrollListener, CloudServiceListener,
		DownloadListener, BookEventListener, com.urbanairship.richpush.j

{

	/**
	 * Search text set by FilterReceiver, SQL-escaped with its outer quotes removed. While it is
	 * non-null, requery2 passes it as the text filter and changeAdapterCursor leaves stack mode.
	 * Back, resetState and a profile change clear it.
	 */
	public String filterText;

	/**
	 * Static, so it is shared by every instance. onStart starts a ShopWebView load only when at
	 * least 86400000 ms (24 hours) have passed since this time.
	 */
	private static long lastShopLoadTime;

	public TextView countView;

	/**
	 * Profile id saved by onStop while a search is active; onStart drops the search if the profile
	 * has changed since then. 0 means nothing is saved.
	 */
	private long lastProfileId;

	/**
	 * This and the two empty texts below are the empty views of the list, grid and small grid.
	 * updateEmptyMessage gives all three the same text and hideEmptyViews hides all three.
	 */
	private TextView listEmptyText;

	private TextView gridEmptyText;

	private TextView gridSmallEmptyText;

	/**
	 * Set when bookmarks are restored from backup during an upgrade sync. A later onSyncFinished
	 * without a pending upgrade then requests a BOOKMARK sync instead of refreshing the library.
	 */
	private boolean pendingBookmarkSyncFlag = false;

	/**
	 * Like the bookmark flag, but for annotations. It is checked only after the bookmark flag is
	 * clear, so each finished sync starts at most one of the two category syncs.
	 */
	private boolean pendingAnnotationSync = false;

	/**
	 * EAN of the open stack (openStack stores its ean argument here). While it is non-null,
	 * requery2 queries a stack URI and sorts by published date.
	 */
	public String stackTitle;

	/**
	 * Stack title shown in the summary bar as "title (count)".
	 */
	private String stackSubtitle;

	/**
	 * Badge for the unread push message count. c(boolean) shows or hides it.
	 */
	private View pushCountView;

	private TextView unreadMessagesView;

	public ListView listView;

	/**
	 * The three adapters are built in onCreate with modes 0, 1 and 3, matching the currentView
	 * codes that getActiveAdapter maps to them.
	 */
	private LibraryAdapter listAdapter;

	private FrameLayout listFrame;

	public GridView gridView;

	private LibraryAdapter gridAdapter;

	private FrameLayout gridFrame;

	public GridView gridSmallView;

	private LibraryAdapter gridSmallAdapter;

	private FrameLayout gridSmallFrame;

	/**
	 * Kept so onResume can tell whether the feedback prompt is already on screen and not open a
	 * second one.
	 */
	private AlertDialog feedbackDialog;

	/**
	 * Registered in onResume on ProductsProvider.CONTENT_URI, including descendant URIs.
	 */
	private ContentObserver productsObserver;

	/**
	 * Registered in onResume on DOWNLOADS_URI without descendants. It is unregistered once a
	 * non-empty cursor reaches changeAdapterCursor, or in onPause.
	 */
	ContentObserver downloadObserver;

	boolean pendingBookmarkSync = false;

	/**
	 * View mode code: 0 is list, 1 or 2 is grid, 3 is small grid. It is saved per profile under
	 * "libraryViewKey-1" and defaults to 1.
	 */
	int currentView = 1;

	/**
	 * True between registering downloadObserver in onResume and the first unregister attempt, so
	 * changeAdapterCursor tries to unregister only once.
	 */
	private boolean observerRegistered = false;

	/**
	 * Switches between sec_nav_layout and its other child. A ViewSwitcher holds two children, so
	 * each showNext flips between them.
	 */
	private ViewSwitcher viewSwitcher;

	Timer refreshTimer;

	boolean observerFlag = false;

	/**
	 * Filter and sort dropdowns. Their selection index is looked up in filterValues and sortValues
	 * to get the stored codes.
	 */
	DropDownMenu filterSpinner;

	DropDownMenu sortSpinner;

	/**
	 * Provider client acquired in onCreate and released in onDestroy; getProductsClient returns
	 * null after release.
	 */
	private ContentProviderClient productsClient;

	/**
	 * Adapter position of the item that opened a stack. onBackPressed selects it again in all
	 * three views when the stack closes.
	 */
	private int savedSelection;

	/**
	 * Static; cleared on the first scroll state change in any of the views.
	 */
	public static boolean initialScroll = true;

	/**
	 * Static. onResume reloads it from the "startManageContent" preference; while true, queries
	 * use MANAGE_CONTENT_URI and the OK/Cancel bar is shown.
	 */
	public static boolean manageContentMode = false;

	/**
	 * Set when a cursor arrives in manage mode; cleared when manage mode ends.
	 */
	public static boolean manageContentLoaded = false;

	/**
	 * Profile id from EXTRA_PROFILE_ID while in manage mode, -1 otherwise.
	 */
	public static long profileId = -1L;

	/**
	 * Cleared together with savedSubtitle when manage mode is left.
	 */
	public static Map savedTitle = null;

	public static Map savedSubtitle = null;

	/**
	 * Static; onSyncFinished sets it to true.
	 */
	public static boolean syncReady = true;

	private final UpdateCreditCardReceiver cardUpdateReceiver = new UpdateCreditCardReceiver(
			this);

	private final FilterReceiver filterReceiver = new FilterReceiver();

	/**
	 * Its listener is set to this activity in onCreate. It is registered for the locker sync
	 * broadcast in onResume.
	 */
	private final DownloadProgressUpdatedReceiver progressReceiver = new DownloadProgressUpdatedReceiver();

	/**
	 * Poller created in onResume and stopped and nulled in onPause, so onCloudReady polls only
	 * while the activity is resumed.
	 */
	DownloadPoller syncHandler;

	/**
	 * While true, dispatchTouchEvent consumes every touch before any view sees it.
	 */
	public boolean touchBlocked = false;

	private final EpubDownloadedReceiver epubReceiver = new EpubDownloadedReceiver();

	/**
	 * Non-null while an issues drawer exists. Back, the view-layout menu item and configuration
	 * changes check it.
	 */
	IssueDrawer issueDrawer;

	public static Analytics analytics2;

	private final BroadcastReceiver stackReceiver = new StackUpdateReceiver(this);

	private final BroadcastReceiver scrollReceiver = new ScrollUpReceiver(this);

	private BroadcastReceiver entitlementsReceiver = new EntitlementsDoneReceiver(this);

	/**
	 * Filter code for each filter spinner position; for example, position 2 gives code 5 here. On
	 * small screens onCreate replaces it with { 1, 6, 2, 0, 7, 9 }, where position 2 gives 2. The
	 * order must match the string array the spinner shows.
	 */
	private Integer[] filterValues = new Integer[] { 1, 6, 5, 4, 2, 0, 7, 9 };

	/**
	 * Sort code for each sort spinner position. requery2 maps 2 to author order, 3 to title order,
	 * and anything else to most recent first, so position 0 (code 1) is most recent.
	 */
	private Integer[] sortValues = new Integer[] { 1, 3, 2 };

	/**
	 * View mode for each entry in the view options dialog. The stored default 1 is not in the
	 * array, so the dialog preselects index 1 (mode 2), which shows the same grid frame.
	 */
	private Integer[] viewValues = new Integer[] { 3, 2, 0 };

	/**
	 * Hides all three empty texts whatever the active view; changeAdapterCursor calls it when a
	 * cursor with rows arrives.
	 */
	final void hideEmptyViews() {
		if (listEmptyText != null) {
			listEmptyText.setVisibility(View.INVISIBLE);
		}

		if (gridEmptyText != null) {
			gridEmptyText.setVisibility(View.INVISIBLE);
		}

		if (gridSmallEmptyText != null) {
			gridSmallEmptyText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Registered on all three adapters in onResume and removed in onPause; onResume also calls
	 * onChanged once directly.
	 */
	private DataSetObserver adapterObserver = new AdapterChangeObserver(this);

	/**
	 * Created with the activity, so it posts to the thread the activity was created on. The
	 * DownloadPoller runs its runnable through it.
	 */
	private Handler handler = new Handler();

	/**
	 * Clearing focus first stops a focused child from pulling the view back. The reset is posted
	 * so it runs after the work already queued, such as the layout that follows a cursor change.
	 */
	private void resetScroll(final AbsListView absListView) {
		if (absListView != null) {
			absListView.clearFocus();
			absListView.post(new ResetScrollRunnable(this, absListView));
		}
	}

	/**
	 * Cancels refreshTimer if set, then leaves the other child showing instead of sec_nav_layout.
	 * Calling it when that child is already showing changes nothing.
	 */
	private void hideSecNav() {
		if (viewSwitcher != null) {
			if (refreshTimer != null) {
				refreshTimer.cancel();
			}

			if (viewSwitcher.getCurrentView().getId() == R.id.sec_nav_layout) {
				viewSwitcher.showNext();
			}
		}
	}

	/**
	 * The empty texts are made focusable in touch mode in onCreate, so requestFocus can succeed
	 * here even when the user is touching the screen.
	 */
	private static void setTextAndFocus(TextView textView, String message) {
		textView.requestFocus();
		textView.setText(message);
		textView.clearFocus();
	}

	/**
	 * Central handler for a new or cleared cursor. A null cursor clears the adapter, which callers
	 * do before requery2 to force a fresh query. A non-null cursor loads thumbnails and states,
	 * then updates the summary, scrolling and manage controls. The debug timing in the finally
	 * block runs even if a step throws.
	 */
	private void changeAdapterCursor(final LibraryAdapter adapter, final Cursor cursor) {
		final long l = System.currentTimeMillis();
		try {
			// A new cursor in manage mode resets the adapter's selection-loaded flag, so
			// ManageContentLoadTask loads selections for the new rows.
			if (cursor != null && manageContentMode) {
				adapter.manageSelectionLoaded = false;
			}

			adapter.changeCursor(cursor);
			if (cursor != null) {
				adapter.loadThumbnails();
				adapter.refreshStates();
				// The download observer is only needed until the library has rows. The flags are
				// reset in finally, so a failed unregister is not retried.
				if (observerRegistered && cursor.getCount() > 0) {
					try {
						getContentResolver().unregisterContentObserver(downloadObserver);
					} catch (Exception e) {
						// ignore; throws exception if observer is already
						// unregistered
					} finally {
						observerRegistered = false;
						observerFlag = false;
					}
				}

				// Search results leave stack mode, but only on the adapter that received the
				// cursor. The scroll reset applies to all three views.
				if (filterText != null) {
					stackTitle = null;
					stackSubtitle = null;
					adapter.setStackMode(false);
					resetScroll(listView);
					resetScroll(gridView);
					resetScroll(gridSmallView);
				}

				// When a search is active, stackTitle was just cleared above, so only one of these
				// two branches runs. A stack of 12 issues titled "Daily" shows "Daily (12)".
				if (stackTitle != null) {
					showSummary(stackSubtitle + " (" + cursor.getCount() + ")");
					resetScroll(listView);
					resetScroll(gridView);
					resetScroll(gridSmallView);
				}

				// ManageContentLoadTask runs on every manage-mode cursor. The OK button and
				// entitlement spinner that setManageBarVisible disabled are enabled here only when
				// no sync is running.
				if (manageContentMode) {
					manageContentLoaded = true;
					new ManageContentLoadTask(this, adapter).execute();
					// in case syncing when the user entered manage mode, enable the
					// spinner and the ok button now.
					if (!syncing) {
						Button okButton = (Button) findViewById(R.id.ok);
						if (okButton != null) {
							okButton.setEnabled(true);
						}
						EntitlementSpinner spinner = (EntitlementSpinner) findViewById(R.id.global_profile_select_entitlements);
						if (spinner != null) {
							spinner.setEnabled(true);
						}
					}
				} // end if
			} else if (filterText == null) {
				showButtons();
			}

			// A null or empty cursor shows a message; while syncing it is the syncing text,
			// otherwise one chosen from the filter.
			if (cursor != null && cursor.getCount() > 0) {
				hideEmptyViews();
			} else {
				updateEmptyMessage(syncing);
			}
		} // end try
		finally {
			if (DebugLog.DEBUG) {
				final long total = System.currentTimeMillis() - l;
				DebugLog.debug("LibraryActivity", "####" + "changeAdapterCursor to " + cursor + ", Time :" + Long.toString(total));
			}
		}
	}

	/**
	 * The mode is saved before anything else so onResume restores it. updateViewVisibility
	 * compares against the old currentView, and getActiveAdapter still returns the old mode's
	 * adapter because currentView changes only afterwards. That adapter is cleared, and requery2
	 * then queries the new adapter.
	 */
	private void switchViewAndQuery(final int mode) {
		if (DebugLog.DEBUG) {
			DebugLog.debug("LibraryActivity", "switchViewAndQuery");
		}

		Preferences.put("libraryViewKey-1", mode, ProfileAdapter.getCurrentProfileId(), null);
		if (updateViewVisibility(mode)) {
			showMainNav();
			LibraryAdapter adapter = getActiveAdapter();
			adapter.clearCache();
			changeAdapterCursor(adapter, null);
			currentView = mode;
			requery2();
		}
	}

	/**
	 * Clears all three cursors so requery2 takes the fresh-query path with stack URIs. The view
	 * must be a LibraryItem, because its position is read through a cast.
	 */
	final void openStack(final String ean, final String title, final View view) {
		stackTitle = ean;
		stackSubtitle = title;
		listAdapter.setStackMode(true);
		gridAdapter.setStackMode(true);
		gridSmallAdapter.setStackMode(true);

		// clear list and get new contents
		changeAdapterCursor(listAdapter, null);
		changeAdapterCursor(gridAdapter, null);
		changeAdapterCursor(gridSmallAdapter, null);
		requery2();
		savedSelection = ((LibraryItem) view).position;
	}

	/**
	 * @return true if the mode has changed, false if no change.
	 */
	private boolean updateViewVisibility(final int mode) {
		// All three frames are set on every call, even if the mode has not changed. An unknown
		// code such as 5 hides all three.
		if (mode == 0) {
			listFrame.setVisibility(View.VISIBLE);
		} else {
			listFrame.setVisibility(View.GONE);
		}

		if (mode == 3) {
			gridSmallFrame.setVisibility(View.VISIBLE);
		} else {
			gridSmallFrame.setVisibility(View.GONE);
		}

		if (mode == 1
				|| mode == 2) {
			gridFrame.setVisibility(View.VISIBLE);
		} else {
			gridFrame.setVisibility(View.GONE);
		}

		// onResume calls this right after setting currentView, so the result is always false there
		// and it only fixes visibility.
		final boolean result = !(mode == currentView);
		return result;
	}

	/**
	 * True if the book's file exists, is not empty and passes the DRM check.
	 */
	private static boolean isBookDownloaded(final BookItem book, final Context context) {
		boolean drmOK = false;
		if (book != null) {
			File file = book.getFile();
			// A null book, a missing file or a zero-length file counts as not downloaded, and the
			// DRM check is not run.
			if (file != null && file.exists() && file.length() != 0) {
				if (AppAnalytics.isDrmValid(book, context)) {
					drmOK = true;
				}
			}
		}

		return drmOK;
	}

	/**
	 * Swaps the button bar for the summary bar and announces the new text for accessibility. The
	 * count view is cleared so it does not show next to the summary. These views are looked up
	 * without null checks, so the layout must contain them.
	 */
	private void showSummary(String summary) {
		final View buttonView = findViewById(R.id.buttonView);
		final View summaryView = findViewById(R.id.summaryView);
		final TextView summaryText = (TextView) findViewById(R.id.summaryText);

		buttonView.setVisibility(View.GONE);
		summaryView.setVisibility(View.VISIBLE);

		summaryText.setText(summary);
		AppUtils.announceForAccessibility(summaryView, summaryText.getText().toString());
		if (this.countView != null) {
			this.countView.setVisibility(View.GONE);
			this.countView.setText("");
		}
	}

	/**
	 * The URI is the resource string with the package name appended, opened with ACTION_VIEW. The
	 * result is false only when no activity can handle it.
	 */
	private boolean sendFeedback(int resourceStringId) {
		final Resources resources = getApplicationContext().getResources();
		String uriString = resources.getString(resourceStringId) + getPackageName();
		if (DebugLog.DEBUG) {
			DebugLog.debug("LibraryActivity", "feedback with extras=" + uriString);
		}

		Intent emailIntent = new Intent(Intent.ACTION_VIEW);
		emailIntent.setData(Uri.parse(uriString));
		boolean result = true;
		try {
			startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
			if (DebugLog.ERROR) {
				DebugLog.error("LibraryActivity", "Unable to start activity for " + uriString
						+ "; Exception=" + e);
			}
			result = false;
		}
		return result;
	}

	/**
	 * Entering reads the target profile from the launching intent (default -1), shows the bar and
	 * wires OK and Cancel. Leaving resets every static manage-mode field and hides the progress
	 * bar. manageContentMode is set last in both branches.
	 */
	private void setManageContentMode(final boolean mode) {
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.library_progress);
		if (mode) {
			profileId = getIntent().getLongExtra("EXTRA_PROFILE_ID", -1L);
			setManageBarVisible(true);
			final Button okButton = (Button) findViewById(R.id.ok);
			if (okButton != null) {
				okButton.setOnClickListener(new ManageContentOkListener(this));
			}

			final Button cancelButton = (Button) findViewById(R.id.cancel);
			if (cancelButton != null) {
				cancelButton.setOnClickListener(new ManageContentCancelListener(this));
			}

			manageContentMode = true;
		} else {
			profileId = -1L;
			savedTitle = null;
			savedSubtitle = null;
			setManageBarVisible(false);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

			manageContentMode = false;
			manageContentLoaded = false;
		}
	}

	/**
	 * OK starts disabled each time the bar is shown; changeAdapterCursor enables it once a cursor
	 * loads outside a sync. The OK button inside the layout is not null-checked.
	 */
	private void setManageBarVisible(final boolean visible) {
		final View layout = findViewById(R.id.manage_content_bottom_bar);
		if (layout != null) {
			layout.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (visible) {
				final Button okButton = (Button) layout.findViewById(R.id.ok);
				okButton.setEnabled(false);
			}
		}
	}

	final void dismissDrawer(boolean drawerInScreen) {
		if (issueDrawer != null) {
			issueDrawer.close(drawerInScreen);
		}
	}

	/**
	 * Display an appropriate empty view message.
	 * 
	 * @param progress
	 */
	private void updateEmptyMessage(final boolean progress) {
		String emptyMessage = null;
		// Get the adapter based on current view
		LibraryAdapter adapter = getActiveAdapter();
		if (adapter != null) {
			Cursor cur = adapter.getCursor();
			if (cur != null && cur.getCount() > 0) {
				return;
			}
		}

		if (progress) {
			emptyMessage = getString(R.string.syncing_library);
		} else {
			final int curFilter = getFilterValue().intValue();
			// False only on a small-screen phone. There, filter 1, 8 or an unknown code shows the
			// books text instead of the all-titles text; for example, filter 1 on a small phone
			// gets the books message.
			final boolean allIsEnabled = !(!EReaderApp.isTablet && EReaderApp.isSmallScreen);
			if (b.a.a.c.d.d(filterText)) {
				emptyMessage = "";
			} else if (stackTitle != null) {
				emptyMessage = getString(R.string.no_titles_subscription_titles);
			} else {
				switch (curFilter) {
					case 5: {
						emptyMessage = getString(R.string.no_titles_select_shop_icon_magazines);
					}
						break;

					case 6: {
						emptyMessage = getString(R.string.no_titles_select_shop_icon_books);
					}
						break;

					case 4: {
						emptyMessage = getString(R.string.no_titles_select_shop_icon_newspapers);
					}
						break;

					case 2: {
						emptyMessage = getString(R.string.no_titles_sideloaded);
					}
						break;

					case 1: {
						if (allIsEnabled) {
							emptyMessage = getString(R.string.no_titles_select_shop_icon_all);
						} else {
							emptyMessage = getString(R.string.no_titles_select_shop_icon_books);
						}
					}
						break;

					case 8: {
						if (allIsEnabled) {
							emptyMessage = getString(R.string.no_titles_select_shop_icon_all);
						} else {
							emptyMessage = getString(R.string.no_titles_select_shop_icon_books);
						}
					}
						break;

					case 7: {
						emptyMessage = getString(R.string.no_titles_archived);
					}
						break;

					case 9: {
						emptyMessage = "";
					}
						break;

					default: {
						if (allIsEnabled) {
							emptyMessage = getString(R.string.no_titles_select_shop_icon_all);
						} else {
							emptyMessage = getString(R.string.no_titles_select_shop_icon_books);
						}
					}
						break;
				}
			}
			
		}

		if (listEmptyText != null) {
			listEmptyText.setVisibility(View.VISIBLE);
			setTextAndFocus(listEmptyText, emptyMessage);
		}

		if (gridEmptyText != null) {
			gridEmptyText.setVisibility(View.VISIBLE);
			setTextAndFocus(gridEmptyText, emptyMessage);
		}
		if (gridSmallEmptyText != null) {
			gridSmallEmptyText.setVisibility(View.VISIBLE);
			setTextAndFocus(gridSmallEmptyText, emptyMessage);
		}
	}

	/**
	 * Per-profile stored filter code, default 1. Callers map it to a spinner position through
	 * filterValues.
	 */
	public static int getCurrentFilter() {
		int curFilter = Preferences.getInt(
				"GENERAL_PREFERENCES_FILTER3", 1,
				ProfileAdapter.getCurrentProfileId(), null);

		if (DebugLog.DEBUG) {
			DebugLog.debug("LibraryActivity", "getCurrentFilter " + curFilter);
		}

		return curFilter;
	}

	/**
	 * Per-profile stored sort code, default 1, which is position 0 (most recent first).
	 */
	public static int getCurrentSort() {
		int currentSort = Preferences.getInt("GENERAL_PREFERENCES_SORT",
				1, ProfileAdapter.getCurrentProfileId(), null);
		return currentSort;
	}

	/**
	 * Leaves search and stack mode and resets scrolling, but does not touch cursors; callers run
	 * requery2 afterwards. setIntent(null) makes onResume skip its intent extra checks.
	 */
	private void resetState() {

		dismissDrawer(true);

		filterText = null;
		lastProfileId = 0;
		stackTitle = null;
		stackSubtitle = null;
		gridAdapter.setStackMode(false);
		gridSmallAdapter.setStackMode(false);
		listAdapter.setStackMode(false);
		resetScroll(gridView);
		resetScroll(listView);
		resetScroll(gridSmallView);
		setIntent(null);
	}

	/**
	 * Leaves sec_nav_layout as the shown child; calling it when that child already shows changes
	 * nothing.
	 */
	final void showMainNav() {
		if (viewSwitcher != null && viewSwitcher.getCurrentView().getId() != R.id.sec_nav_layout) {
			viewSwitcher.showNext();
		}
	}

	/**
	 * Checks for a pending cursor load. If none, starts the loading of
	 * ProductCursor based on the sort and filter enum
	 */
	final void requery2() {
		// count this request; only the first pending one starts a load
		pendingCursorCount++;
		if (DebugLog.DEBUG) {
			DebugLog.debug("LibraryActivity", "query() pending cursor loading = " + pendingCursorCount);
		}

		// The static counter lets only the call that raises it from 0 to 1 start a load. The
		// fresh-query branch lowers it again right away, while the requery branch leaves it
		// raised, so later calls are skipped until it is back at 0.
		if (pendingCursorCount == 1) {
			int curSort = getSortValue();
			int curFilter = getFilterValue().intValue();
			LibraryAdapter adapter = getActiveAdapter();

			// Despite its name, "sort" carries the text filter (the search text, or the stack EAN
			// below); "order" is the ORDER BY clause.
			String sort = filterText;
			String order;
			switch (curSort) {
				// Author order uses the primary contributor's names and falls back to lastName and
				// firstName when primaryContributorLastName is null.
				case 2: {
					order = "case when primaryContributorLastName is null then lastName else primaryContributorLastName end "
							+ ", case when primaryContributorLastName is null then firstName else primaryContributorFirstName end";
				}
					break;

				case 3: {
					order = "title";
				}
					break;

				default: {
					order = "recent DESC";
				}
					break;
			}

			String filter = null;
			Uri whichProvider;
			// An empty adapter gets a new query. Without cloud mode the local URI is used; in
			// cloud mode the manage-content or library URI is used depending on the mode.
			if (adapter.getCursor() == null) {
				filter = String.valueOf(curFilter);
				pendingCursorCount--;

				if (!AppState.isCloudMode()) {
					whichProvider = ProductsProvider.LOCAL_URI;
				} else if (manageContentMode) {
					whichProvider = ProductsProvider.MANAGE_CONTENT_URI;
				} else {
					whichProvider = ProductsProvider.LIBRARY_URI;
				}

				// this is for STACK
				if (stackTitle != null) {
					if (!manageContentMode && AppState.isCloudMode()) {
						whichProvider = ProductsProvider.STACK_URI;
					} else {
						whichProvider = ProductsProvider.LOCAL_STACK_URI;
					}
					order = "publishedDate DESC";
					sort = stackTitle;
					filter = String.valueOf(10);

					if (getFilterValue().intValue() == 7) {
						// Archived stacks
						filter = String.valueOf(11);
					}
					if (getFilterValue().intValue() == 9) {
						// Restricted stacks
						filter = String.valueOf(13);
					}
				}
				new CursorQueryTask(this, filter, order, sort, whichProvider,
						adapter).execute();
			} else {
				if (DebugLog.DEBUG) {
					DebugLog.debug("LibraryActivity", "requery()");
				}

				// This path does not pick the provider or the stack codes again; the existing
				// adapter only gets the new order, text filter and filter code. Stack changes
				// therefore clear the cursors first so the branch above runs.
				filter = String.valueOf(getFilterValue());
				
				// set sort
				adapter.setSortOrder(order);

				// set filter text
				adapter.setFilterText(sort);
				new CursorRequeryTask(this, adapter,
						filter).execute();
			} // end else
		} else {
			if (DebugLog.DEBUG) {
				DebugLog.debug("LibraryActivity", "skip cursor pending = " + pendingCursorCount);
			}
		}
	}

	/**
	 * Reverse of showSummary: shows the button bar, hides the summary and clears its text.
	 */
	final void showButtons() {
		final View buttonView = findViewById(R.id.buttonView);
		final View summaryView = findViewById(R.id.summaryView);
		final TextView summaryText = (TextView) findViewById(R.id.summaryText);

		buttonView.setVisibility(View.VISIBLE);
		summaryView.setVisibility(View.GONE);

		summaryText.setText("");
	}

	@Override
	public final void onCloudReady() {
		// The poller exists only between onResume and onPause, so a cloud-ready event at any other
		// time does nothing.
		if (syncHandler != null) {
			syncHandler.poll();
		}
	}

	public final void setEntitlementSelection(int position) {

		EntitlementSpinner buySpinner = (EntitlementSpinner) findViewById(R.id.global_profile_select_entitlements);

		// Negative positions and a missing spinner or adapter are ignored.
		if (position >= 0 && buySpinner != null) {
			EntitlementAdapter adapter = (EntitlementAdapter) buySpinner.getAdapter();
			if (adapter != null) {
				adapter.setSelectedPosition(position);
			}
		}
	}

	@Override
	public final void onStorageSpaceLow(long profileID, long fileSize) {
		// Treated like a profile switch: search is dropped and the spinners are reloaded from the
		// new profile's preferences. The stored profile state is replaced only if its timestamp is
		// less than fileSize.
		DebugLog.debug("LibraryActivity", "profileSwitched, " + profileID);
		filterText = null;
		lastProfileId = 0;
		if (EReaderApp.getProfileState().timestamp < fileSize) {
			EReaderApp.setProfileState(profileID, fileSize);
		}

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		// A stored code that is not in filterValues falls back to position 0. For example, filter
		// 5 on a small screen, whose array lacks 5, selects position 0 (code 1).
		int newFilterpos = java.util.Arrays.asList(filterValues).indexOf(getCurrentFilter());
		filterSpinner.setSelection(newFilterpos == -1 ? 0
				: newFilterpos);
		int newSortpos = java.util.Arrays.asList(sortValues).indexOf(getCurrentSort());
		sortSpinner.setSelection(newSortpos == -1 ? 0
				: newSortpos);
		resetState();
		requery2();
	}

	@Override
	public final void onCloudMessage(final String message) {
		if (DebugLog.DEBUG) {
			DebugLog.debug("LibraryActivity", "syncFailed");
		}

		// Ends the sync state and shows the non-syncing empty text before showing the message. Any
		// open dialog also gets the message as an error.
		super.onCloudMessage(message);
		onSyncComplete(true);
		updateEmptyMessage(false);
		AppUtils.showMessage(this, message);

		if (dialog != null) {
			dialog.content.showError(message);
		}
	}

	@Override
	public final void onEpubDownloaded(final String ean, final int resultCode, String type, String format, boolean isFreeDownload, boolean isFreeSample) {
		if (DebugLog.DEBUG) {
			DebugLog.debug("LibraryActivity", "*************  [epubDownloaded()] in epubDownloaded for ean: " + ean);
		}

		ItemStore.getProduct(ean, getContentResolver());

		// Only result code 1 for a download that is neither free nor a sample notifies the dialog
		// and shows the toast.
		if (resultCode == 1 && !isFreeDownload && !isFreeSample) {
			if (dialog != null) {
				dialog.content.onDownloadComplete();
			}
			AppUtils.showToast(this, AppUtils.getDownloadMessage(type, format));
		}
	}

	public final void openIssuesDrawer(String eanIdentifier, String publishedDate, View selectedView)

	{
		if (DebugLog.DEBUG) {
			DebugLog.debug("LibraryActivity", "openStackIssuesDrawer");
		}

		// The drawer is used only on tablets without accessibility and outside manage mode; in
		// every other case the stack opens in the library views. The side drawer uses style 0 and
		// closes any existing drawer first, while the top drawer uses style 1.
		if (EReaderApp.isTablet && (!AppUtils.isAccessibilityEnabled()) && (!manageContentMode)) {
			final RelativeLayout root = (RelativeLayout) findViewById(R.id.global_titlebar_root);
			if (EReaderApp.useSideDrawer) {
				if (issueDrawer != null) {
					issueDrawer.close(true);
				}

				issueDrawer = new IssueDrawer(this, root, eanIdentifier, publishedDate,
						selectedView, gridView, 0);
				issueDrawer.setOnStackListener(new SideDrawerStackListener(this, eanIdentifier,
						publishedDate, selectedView));
			} else {
				issueDrawer = new IssueDrawer(this, root, eanIdentifier, publishedDate,
						selectedView, gridView, 1);
				issueDrawer.setOnStackListener(new TopDrawerStackListener(this, eanIdentifier,
						publishedDate, selectedView));
			}

			issueDrawer.setOnCloseListener(new DrawerCloseListener(this));
			issueDrawer.show();
		} else {
			openStack(eanIdentifier, publishedDate, selectedView);
		}

	}

	@Override
	public final void onSyncFinished(final boolean emptyLibrary, int syncType, int syncCategory) {
		if (DebugLog.DEBUG) {
			DebugLog.debug("LibraryActivity", "syncComplete isInitialSync : " + emptyLibrary + " syncType : "
					+ syncType + "  syncCategory : " + syncCategory);
		}

		super.onSyncFinished(emptyLibrary, syncType, syncCategory);
		long now = System.currentTimeMillis();
		syncReady = true;

		// check for Upgrade sync to complete before continuing
		if (Preferences.getInt("upgradesyncrequired", 0) == 1) {
			ArrayList bookMarks = BookmarksProvider.getBackup();
			if (null != bookMarks) {
				BookmarkStore.restore(getContentResolver(), bookMarks);
				BookmarksProvider.clearBackup();

				// Request for bookmark sync after data is restored
				pendingBookmarkSyncFlag = true;
			}

			ArrayList annotations = AnnotationsProvider.getBackup();
			if (annotations != null) {
				AnnotationStore.restore(getContentResolver(), annotations);
				AnnotationsProvider.clearBackup();

				// Request for annotation sync after data is restored
				pendingAnnotationSync = true;
			}

			if (DebugLog.DEBUG) {
				DebugLog.debug("EreaderIntentsUtil", "UpgradeSyncService");
			}

			Intent intent = new Intent("com.bn.ereader.intent.action.do.sync_upgrade.request");
			sendBroadcast(intent);
		} else if (pendingBookmarkSyncFlag) {
			DebugLog.debug("LibraryActivity", "Syncing BOOKMARK category for restored values");

			pendingBookmarkSyncFlag = false;

			// Explicitly turn on bookmark sync after upgrade sync finishes
			AppAnalytics.requestSync(this, SyncCategory.BOOKMARK);
		} else if (pendingAnnotationSync) {
			DebugLog.debug("LibraryActivity", "Syncing ANNOTATION category for restored values");

			pendingAnnotationSync = false;

			// Explicitly turn on annotation sync after upgrade sync finishes
			AppAnalytics.requestSync(this, SyncCategory.ANNOTATION);
		} else {
			// Normal completion ends the sync state, requeries and refreshes the active adapter's
			// item states.
			onSyncComplete(true);

			requery2();

			LibraryAdapter adapter = getActiveAdapter();

			if (adapter != null) {
				adapter.refreshStates();
			}

			// Check for LendMe offers; if there are any, show the
			// LendMe Dialog.
			if (DebugLog.DEBUG) {
				DebugLog.debug("LibraryActivity", "in checkLendMeOffers()");
			}

			// The flag is set in onCreate and cleared here, so offers are checked once per
			// activity creation. The dialog appears only for profiles that are not child profiles
			// and have at least one offer, with the message pluralised by the offer count.
			if (EReaderApp.checkLendMeOffers) {
				EReaderApp.checkLendMeOffers = false;
				List offers = ItemStore.getLendMeOffers(getContentResolver());

				if (offers != null && offers.size() > 0 && !ProfileAdapter.isChildProfile()) {
					if (DebugLog.DEBUG) {
						DebugLog.debug("LibraryActivity", "about to create and show LendMeDialog ..." + " number of offers = "
								+ offers.size());
					}

					final Resources resources = this.getResources();

					String quantityString = resources.getQuantityString(
							R.plurals.lendme_dialog_message_text,
							offers.size(), Integer.valueOf(offers.size()));
					new AlertDialog.Builder(this).setTitle(
							R.string.lendme_dialog_title_text)
							.setMessage(quantityString).setPositiveButton(
									R.string.lendme_dialog_view_requests_button_text,
									new LendMeViewListener(this))
							.setNegativeButton(
									R.string.lendme_dialog_not_now_button_text,
									new LendMeNotNowListener(this)).show();
				}
			}

			if (dialog != null) {
				dialog.content.onSyncComplete();
			}

			if (DebugLog.DEBUG) {
				final long total = System.currentTimeMillis() - now;
				DebugLog.debug("LibraryActivity", "####" + "syncComplete" + " Time :" + Long.toString(total));
			}

			// The completion runnable gets emptyLibrary and is posted with a 100 ms delay.
			AnalyticsParams.postDelayed(100, new SyncCompleteRunnable(this,
					emptyLibrary));

		}

	}

	@Override
	public final void onAccountUpdated(final String errorMessage) {
		if (DebugLog.DEBUG) {
			DebugLog.debug("LibraryActivity", "profileCreationFailed - error : " + errorMessage);
		}

		// Like onCloudMessage, ends the sync state and shows the non-syncing empty text before
		// reporting the error.
		super.onAccountUpdated(errorMessage);
		onSyncComplete(true);
		updateEmptyMessage(false);

		// Check for any error message
		if (errorMessage != null && errorMessage.equalsIgnoreCase("AD1007")) {
			if (Preferences.getInt("upgradesyncrequired", 0) == 1) {
				AppUtils.showDialog(this, EReaderApp.context.getString(R.string.error_AD1007_title),
						EReaderApp.context.getString(R.string.error_sync__msg_AD1007_upgrade));
			} else {
				AppUtils.showAlert(this, EReaderApp.context.getString(R.string.error_AD1007_title),
						EReaderApp.context.getString(R.string.error_sync__msg_AD1007));
			}
		} else {
			AppUtils.showAlert(this, getString(R.string.error_generic_title),
					getString(R.string.error_profile_creation__msg)
							+ (b.a.a.c.d.a(errorMessage) ? "" : " errorCode=" + errorMessage));
		}
	}

	/**
	 * Updates the progress view
	 */
	@Override
	public final void onDownloadProgress(String pid, int curBytes) {
		// Progress goes only to an open dialog; otherwise it is dropped.
		if (dialog != null) {
			dialog.content.updateProgress(pid, curBytes);
		}
	}

	@Override
	public final void c(final boolean success) {
		// On success, the badge shows the unread count padded to two characters ("%2d" turns 5
		// into " 5") or is hidden at zero. If the text view is missing, the badge stays as it is.
		if (success) {
			final int unReadMsgCount = PushIntentReceiver.getUnreadCount();
			if (pushCountView != null) {
				if (unReadMsgCount > 0) {

					if (unreadMessagesView != null) {
						unreadMessagesView.setText(String.format("%2d", unReadMsgCount));
						pushCountView.setVisibility(View.VISIBLE);
						pushCountView.invalidate();
					}
				} else {
					pushCountView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
		// Replaces the event text with the page-open string and returns true, so the children's
		// text is not added.
		event.getText().clear();
		event.getText().add(getResources().getString(R.string.library_cd_page_open));
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Consuming the event here keeps every view from seeing touches while touchBlocked is set.
		return (touchBlocked) ? true : super.dispatchTouchEvent(event);
	}

	@Override
	public final void onCloudStarted() {
		if (DebugLog.DEBUG) {
			DebugLog.debug("LibraryActivity", "syncStarted");
		}

		super.onCloudStarted();
		// Sync start hides the progress indicators and switches the empty text to the syncing
		// message; onSyncStarted below does the same.
		hideProgressBar();
		dismissProgressDialog();
		updateEmptyMessage(true);
	}

	@Override
	public final void onProfileListChanged() {
		if (DebugLog.DEBUG) {
			DebugLog.debug("LibraryActivity", "syncDataReceived");
		}

		super.onProfileListChanged();
	}

	@Override
	public final void onSyncStarted() {
		if (DebugLog.DEBUG) {
			DebugLog.debug("LibraryActivity", "profileCreationStarted");
		}

		super.onSyncStarted();
		hideProgressBar();
		dismissProgressDialog();
		updateEmptyMessage(true);
	}

	public final ContentProviderClient getProductsClient() {
		return productsClient;
	}

	public final Integer getFilterValue() {
		// Throws if the spinner selection is past the end of filterValues, so the filter string
		// array and filterValues must stay the same length.
		return filterValues[filterSpinner.getSelection()];
	}

	/**
	 * Static, so it is shared by every instance; see requery2.
	 */
	static int pendingCursorCount;

	@Override
	public void onBackPressed() {
		if (DebugLog.DEBUG) {
			DebugLog.debug("LibraryActivity", "onBackPressed");
		}

		// Back goes in priority order: close the stack, then clear the search, then close the
		// drawer, then leave manage mode; only when none applies does the activity finish.
		if (stackTitle != null) {
			// Show the bottom bar again if coming back from stack view
			if (manageContentMode) {
				setManageBarVisible(true);
			}
			stackTitle = null;
			stackSubtitle = null;

			// leave stack mode, requery, set saved position
			listAdapter.setStackMode(false);
			gridAdapter.setStackMode(false);
			gridSmallAdapter.setStackMode(false);

			// Clearing every cursor forces requery2 to run a fresh non-stack query. The saved
			// position is then selected in all three views.
			changeAdapterCursor(listAdapter, null);
			changeAdapterCursor(gridAdapter, null);
			changeAdapterCursor(gridSmallAdapter, null);
			requery2();
			listView.setSelection(savedSelection);
			gridView.setSelection(savedSelection);
			gridSmallView.setSelection(savedSelection);
		} else if (filterText != null) {
			filterText = null;
			lastProfileId = 0;
			requery2();
		} else if (issueDrawer != null) {
			dismissDrawer(true);
		} else if (manageContentMode) {
			// The preference is cleared as well, since onResume would otherwise turn manage mode
			// back on.
			setManageContentMode(false);
			Preferences.put("startManageContent", false);
			requery2();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (DebugLog.DEBUG) {
			DebugLog.debug("LibraryActivity", "Click in Library");
		}

		int id = v.getId();
		if (id == R.id.global_shop_imageview) {
			ProductButtons.openShop(this, false);
		} else if (id == R.id.global_push_imageview) {
			InboxActivity.start(this);
		} else {
			if (id == R.id.filter_button) {
				// only query the provider if it would return different data
				int curFilter = Preferences.getInt("GENERAL_PREFERENCES_FILTER3",
						-1, ProfileAdapter.getCurrentProfileId(), null);

				if (getFilterValue().intValue() != curFilter) {
					if (DebugLog.DEBUG) {
						DebugLog.debug("LibraryActivity", " SET Filter :"
								+ Integer.toString(getFilterValue().intValue()) + " For ProfileID "
								+ ProfileAdapter.getCurrentProfileId());
					}

					Preferences.put("GENERAL_PREFERENCES_FILTER3",
							getFilterValue().intValue(), ProfileAdapter.getCurrentProfileId(), null);
					requery2();
				}
			}

			// The filter and sort checks are separate ifs, but one view id matches at most one of
			// them.
			if (id == R.id.sort_button) {
				if (DebugLog.DEBUG) {
					DebugLog.debug("LibraryActivity", " SET Sort :"
							+ Integer.toString(getSortValue().intValue()) + " For ProfileID "
							+ ProfileAdapter.getCurrentProfileId());
				}

				if (getSortValue().intValue() != Preferences.getInt(
						"GENERAL_PREFERENCES_SORT", -1, ProfileAdapter.getCurrentProfileId(), null)) {
					Preferences.put("GENERAL_PREFERENCES_SORT",
							getSortValue().intValue(), ProfileAdapter.getCurrentProfileId(), null);
					requery2();
				}
			}

			if (id == R.id.global_searchbutton) {

				onSearchRequested();
			}
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The drawer is closed with false before the adapters lay out again for the new
		// configuration.
		if (issueDrawer != null) {
			dismissDrawer(false);
		}

		gridAdapter.updateLayout();
		gridSmallAdapter.updateLayout();
		listAdapter.updateLayout();
	}

	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);
		analytics2 = Analytics.getInstance();
		getApplicationContext();
		Analytics.startTracking();
		analytics2.trackPageView("/MyLibraryList");
		Analytics.dispatch();
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.mylibrarylist);
		TitleBarHelper.setup(false, (TextView) findViewById(R.id.global_title_textview));

		View shopButtonDrawable = (View) findViewById(R.id.global_shop_imageview);

		if (shopButtonDrawable != null) {
			shopButtonDrawable.setVisibility(View.VISIBLE);
			shopButtonDrawable.setOnClickListener(this);
		}

		View pushInbox = (View) findViewById(R.id.global_push_inbox);

		if (pushInbox != null) {
			pushInbox.setVisibility(View.VISIBLE);
		}
		View pushButtonDrawable = (View) findViewById(R.id.global_push_imageview);

		if (pushButtonDrawable != null) {
			pushButtonDrawable.setOnClickListener(this);
		}

		pushCountView = (View) findViewById(R.id.global_push_countview);
		unreadMessagesView = (TextView) findViewById(R.id.unread_messages);

		View searchButtonView = (View) findViewById(R.id.global_searchbutton);
		if (searchButtonView != null) {
			searchButtonView.setVisibility(View.VISIBLE);
			searchButtonView.setOnClickListener(this);
		}

		TextView sortButton = (TextView) findViewById(R.id.sort_button);

		if (sortButton != null) {
			sortButton.setTypeface(EReaderApp.typeface);
			sortButton.setOnClickListener(this);
			// content description used by talkback.
			sortButton.setTag(getResources().getString(R.string.mylibrarylist_cd_sort_button));
		}

		TextView filterButton = (TextView) findViewById(R.id.filter_button);

		if (filterButton != null) {
			filterButton.setTypeface(EReaderApp.typeface);
			filterButton.setOnClickListener(this);
			filterButton.setSingleLine();
			filterButton.setEllipsize(TextUtils.TruncateAt.END);
			filterButton.setTag(getResources().getString(R.string.mylibrarylist_cd_filter_button));
		}

		// Tablets color the title bar layout; phones color the root and add 4 px of top padding.
		if (EReaderApp.isTablet) {
			final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.global_titlebar_layout);
			relativeLayout.setBackgroundResource(R.drawable.blue_bar_header);

		} else {
			final View titleBarRoot = findViewById(R.id.global_titlebar_root);
			titleBarRoot.setBackgroundResource(R.color.title_blue);
			titleBarRoot.setPadding(0, 4, 0, 0);
		}
		// Both receivers report to this activity; they are registered only in onResume.
		epubReceiver.setListener(this);
		progressReceiver.setListener(this);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.sec_nav_switcher);

		showMainNav();
		// Lets the first normal sync finish in this instance check for offers.
		EReaderApp.checkLendMeOffers = true;
		countView = (TextView) findViewById(R.id.librarylist_count);
		currentView = Preferences.getInt("libraryViewKey-1", 1, ProfileAdapter.getCurrentProfileId(), null);
		// The smaller filter list must be in place before the spinners are built and before any
		// getFilterValue call. It matches the filters_qvga string array chosen below.
		if (EReaderApp.isSmallScreen) {
			filterValues = new Integer[] { 1, 6, 2, 0, 7, 9 };
		}

		// setup filter and sort spinners
		final int filtersId = EReaderApp.isSmallScreen == true ? R.array.filters_qvga : R.array.filters;
		final String[] filterItems = getResources().getStringArray(filtersId);
		final String[] sortItems = getResources().getStringArray(R.array.sorts);

		LibrarySpinnerAdapter filterAdapter = new LibrarySpinnerAdapter(this, this, filterItems);

		LibrarySpinnerAdapter sortAdapter = new LibrarySpinnerAdapter(this, this, sortItems);

		filterSpinner = new DropDownMenu(filterAdapter,
				filterButton);

		sortSpinner = new DropDownMenu(sortAdapter,
				sortButton);

		filterAdapter.setDropDownMenu(filterSpinner);
		sortAdapter.setDropDownMenu(sortSpinner);

		filterSpinner.getPopup().setActivity(this).setOnItemSelectedListener(new FilterSelectedListener(this));
		sortSpinner.getPopup().setActivity(this).setOnItemSelectedListener(new SortSelectedListener(this));

		listFrame = (FrameLayout) findViewById(R.id.listViewFrame);
		gridFrame = (FrameLayout) findViewById(R.id.gridViewFrame);
		gridSmallFrame = (FrameLayout) findViewById(R.id.gridSmallViewFrame);

		listEmptyText = (TextView) findViewById(R.id.listEmptyView);
		listEmptyText.setFocusableInTouchMode(true);
		gridEmptyText = (TextView) findViewById(R.id.gridEmptyView);
		gridEmptyText.setFocusableInTouchMode(true);
		gridSmallEmptyText = (TextView) findViewById(R.id.gridSmallEmptyView);
		gridSmallEmptyText.setFocusableInTouchMode(true);
		// The client is held for the activity's lifetime and handed out through getProductsClient.
		productsClient = getContentResolver().acquireContentProviderClient("com.bn.nook.reader.providers.productsprovider");

		listView = (ListView) findViewById(R.id.listView);
		listView.setOnScrollListener(this);
		listView.setEmptyView(listEmptyText);

		listAdapter = new LibraryAdapter(this,
				0, true);

		listView.setAdapter(listAdapter);

		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setOnScrollListener(this);
		gridView.setEmptyView(gridEmptyText);

		gridAdapter = new LibraryAdapter(this,
				1, true);

		gridView.setAdapter(gridAdapter);

		gridSmallView = (GridView) findViewById(R.id.gridSmallView);
		gridSmallView.setOnScrollListener(this);
		gridSmallView.setEmptyView(gridSmallEmptyText);
		gridSmallAdapter = new LibraryAdapter(this,
				3, true);

		gridSmallView.setAdapter(gridSmallAdapter);

		// All frames start hidden; onResume shows the one for the stored view mode.
		listFrame.setVisibility(View.GONE);
		gridFrame.setVisibility(View.GONE);
		gridSmallFrame.setVisibility(View.GONE);
		setRefreshClickListener(new RefreshClickListener(this));
		hideProgressBar();
		// The observers are created here but registered only in onResume.
		productsObserver = new ProductsObserver(this, new Handler());
		downloadObserver = new DownloadsObserver(this, new Handler());

		final EntitlementSpinner buySpinner = (EntitlementSpinner) findViewById(R.id.global_profile_select_entitlements);
		if (buySpinner != null) {
			buySpinner.setOnItemSelectedListener(new EntitlementSelectedListener(this));
		}
}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)

	{
		if (DebugLog.DEBUG) {
			DebugLog.debug("LibraryActivity", "onCreateOptionsMenu(Menu menu) called");
		}

		// Phones inflate the library menu; tablets get only what the superclass adds.
		if (!EReaderApp.isTablet) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.mylibrarylist_menu, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		if (productsClient != null) {
			productsClient.release();
			productsClient = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent lets onResume see the new intent's extras. The library code from EXTRA_CODE is
		// saved as the profile's filter, which onResume then loads into the spinner; LIBRARY or an
		// unknown code leaves the filter unchanged. For example, LIBRARY_MAGAZINES stores 5.
		setIntent(intent);

		int intentExtra = intent.getIntExtra(
				"EXTRA_CODE", ShopStoreType.LIBRARY.ordinal());

		if (intentExtra == ShopStoreType.LIBRARY_ALL.ordinal()) {
			Preferences.put("GENERAL_PREFERENCES_FILTER3",
					1, ProfileAdapter.getCurrentProfileId(), null);
		} else if (intentExtra == ShopStoreType.LIBRARY_BOOKS.ordinal()) {
			Preferences.put("GENERAL_PREFERENCES_FILTER3",
					6, ProfileAdapter.getCurrentProfileId(), null);
		} else if (intentExtra == ShopStoreType.LIBRARY_MAGAZINES.ordinal()) {
			Preferences.put("GENERAL_PREFERENCES_FILTER3",
					5, ProfileAdapter.getCurrentProfileId(), null);
		} else if (intentExtra == ShopStoreType.LIBRARY_NEWSPAPERS.ordinal()) {
			Preferences.put("GENERAL_PREFERENCES_FILTER3",
					4, ProfileAdapter.getCurrentProfileId(), null);
		} else if (intentExtra == ShopStoreType.LIBRARY_SIDELOADED.ordinal()) {
			Preferences.put("GENERAL_PREFERENCES_FILTER3",
					2, ProfileAdapter.getCurrentProfileId(), null);
		} else if (intentExtra == ShopStoreType.LIBRARY_ARCHIVE.ordinal()) {
			Preferences.put("GENERAL_PREFERENCES_FILTER3",
					7, ProfileAdapter.getCurrentProfileId(), null);
		} else if (intentExtra == ShopStoreType.LIBRARY_RESTRICTED.ordinal()) {
			Preferences.put("GENERAL_PREFERENCES_FILTER3",
					9, ProfileAdapter.getCurrentProfileId(), null);
		}
		if (DebugLog.DEBUG) {
			DebugLog.debug("LibraryActivity", "onNewIntent");
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.settings_menuitem: {
				startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
			}
				break;

			case R.id.viewlayout_menuitem: {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.library_view_options_title_text);

				// The current mode is mapped to a dialog row, and an unmatched mode preselects row
				// 1.
				int viewIndex = Arrays.asList(viewValues).indexOf(currentView);

				viewIndex = viewIndex < 0 ? 1 : viewIndex;

				builder.setSingleChoiceItems(R.array.library_view_options_values, viewIndex,
						new ViewOptionSelectedListener(this));

				builder.setNegativeButton(android.R.string.cancel, new ViewOptionCancelListener(this));

				final AlertDialog dialog = builder.create();
				// The positive button is added after create so its listener can receive the dialog
				// instance.
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new ViewOptionOkListener(this, dialog));

				AppUtils.styleDialogWindow(dialog.getWindow());
				dialog.show();
			}
				break;

			case R.id.feedback_menuitem: {
				AppAnalytics.sendFeedback((Activity) this);
			}
				break;

			default: {
				result = super.onOptionsItemSelected(item);
			}
				break;
		}

		return result;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stopping the poller first ends polling before the receivers and observers are removed.
		if (syncHandler != null) {
			syncHandler.stop();
			syncHandler = null;
		}

		// Each unregister has its own try, so one that throws does not skip the rest.
		try {
			listAdapter.unregisterDataSetObserver(adapterObserver);
		} catch (Exception e) {
			// ignore; throws exception if observer is already unregistered
		}

		try {
			gridAdapter.unregisterDataSetObserver(adapterObserver);
		} catch (Exception e) {
			// ignore; throws exception if observer is already unregistered
		}

		try {
			gridSmallAdapter.unregisterDataSetObserver(adapterObserver);
		} catch (Exception e) {
			// ignore; throws exception if observer is already unregistered
		}

		try {
			unregisterReceiver(filterReceiver);
		} catch (Exception e) {
			// ignore; throws exception if receiver is already unregistered
		}

		try {
			unregisterReceiver(cardUpdateReceiver);
		} catch (Exception e) {
			// ignore; throws exception if receiver is already unregistered
		}

		try {
			unregisterReceiver(epubReceiver);
		} catch (Exception e) {
			// ignore; throws exception if receiver is already unregistered
		}

		try {
			unregisterReceiver(stackReceiver);
		} catch (Exception e) {
			// ignore; throws exception if receiver is already unregistered
		}

		try {
			unregisterReceiver(scrollReceiver);
		} catch (Exception e) {
			// ignore; throws exception if receiver is already unregistered
		}

		try {
			getContentResolver().unregisterContentObserver(productsObserver);
		} catch (Exception e) {
			// ignore; throws exception if observer is already unregistered
		}

		try {
			getContentResolver().unregisterContentObserver(downloadObserver);
		} catch (Exception e) {
			// ignore; throws exception if observer is already unregistered
		} finally {
			// Reset in finally so changeAdapterCursor does not try to unregister again after a
			// failed attempt.
			observerRegistered = false;
			observerFlag = false;
		}

		try {
			unregisterReceiver(entitlementsReceiver);
		} catch (Exception e) {
			// ignore; throws exception if receiver is already unregistered
		}

		try {
			unregisterReceiver(progressReceiver);
		} catch (Exception e) {
			// ignore; throws exception if receiver is already unregistered
		}

		RichPushManager.a().b(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu m) {
		// The view-layout item is disabled while a drawer is open, and feedback is hidden for
		// child profiles.
		if (m != null) {
			boolean freeProfile = ProfileAdapter.isChildProfile();

			final MenuItem item = m.findItem(R.id.viewlayout_menuitem);
			if (item != null) {
				item.setEnabled(issueDrawer == null);
			}
			
			final MenuItem feedbackItem = m.findItem(R.id.feedback_menuitem);
			if (feedbackItem != null) {
				feedbackItem.setVisible(!freeProfile);
			}

		}

		return super.onPrepareOptionsMenu(m);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (DebugLog.DEBUG) {
			DebugLog.debug("LibraryActivity", "onResume");
		}

		// Manage mode comes from the preference on every resume, and any open dialog is dismissed
		// when it is on.
		manageContentMode = Preferences.getBoolean("startManageContent", false);

		if (manageContentMode) {
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}

		final Intent i = getIntent();
		if (i != null) {
			// A logo-click extra resets search, stack and drawer and clears the intent.
			String intentExtra = i.getStringExtra("LIBRARY_LOGO_CLICKED");
			if (intentExtra != null) {
				resetState();
			}

			String openDictionary = i.getStringExtra("OPEN_DICTIONARY_LIST");
			// The extra is removed and the intent stored again, so this runs once per intent. The
			// dictionary list opens only if the preference is also true, and that preference is
			// deleted first.
			if (!b.a.a.c.d.a(openDictionary)) {
				i.removeExtra("OPEN_DICTIONARY_LIST");
				setIntent(i);
				if (Preferences.getBoolean("OPEN_DICTIONARY_LIST", false)) {
					Preferences.deleteKey("OPEN_DICTIONARY_LIST");
					startActivity(new Intent(getApplicationContext(), DictionaryListActivity.class));
				}
			}
		}

		// Manage mode is applied before the view mode and observers so the bar state is right
		// before any cursor arrives.
		setManageContentMode(manageContentMode);
		currentView = Preferences.getInt("libraryViewKey-1", 1, ProfileAdapter.getCurrentProfileId(), null);
		updateViewVisibility(currentView);
		listAdapter.registerDataSetObserver(adapterObserver);
		gridAdapter.registerDataSetObserver(adapterObserver);
		gridSmallAdapter.registerDataSetObserver(adapterObserver);
		// onChanged is called once directly so the observer handles the current state without
		// waiting for a change.
		adapterObserver.onChanged();

		// set the selected values for filter and sort
		int newFilterpos = java.util.Arrays.asList(filterValues).indexOf(getCurrentFilter());
		filterSpinner.setSelection(newFilterpos == -1 ? 0
				: newFilterpos);
		int newSortpos = java.util.Arrays.asList(sortValues).indexOf(getCurrentSort());
		sortSpinner.setSelection(newSortpos == -1 ? 0
				: newSortpos);
		DebugLog.info("LibraryActivity", "syncIfRequired");
		// A package-replace file starts an upgrade sync: it is processed, then upgradesyncrequired
		// is set to 1, which onSyncFinished checks, and the initial cloud sync flag is reset. The
		// sync starts only when online.
		File replaceFile = new File(Constants.PACKAGEREPLACE_FILE);
		if (replaceFile.exists()) {
			try {
				UpgradeFileHandler.process(replaceFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (DebugLog.DEBUG) {
				DebugLog.debug("LibraryActivity", "syncIfRequired UpgradeSyncService");
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Preferences.put("upgradesyncrequired", 1);
			Preferences.put(Preferences.INITIAL_LO_CLOUD_SYNC, false);
			if (AppUtils.isOnline()) {
				AppAnalytics.startSync(this, false);
			}
		}

		// Runs before the receivers are registered; with an empty adapter it starts a fresh query.
		requery2();

		// Any old poller is stopped first, so only one runs at a time.
		if (syncHandler != null) {
			syncHandler.stop();
			syncHandler = null;
		}

		syncHandler = new DownloadPoller(handler, new DownloadPollRunnable(this));
		syncHandler.start();
		registerReceiver(filterReceiver, new IntentFilter("bn.ereader.intent.action.INTENT_FILTER_REAL_TIME"));
		registerReceiver(cardUpdateReceiver, Constants.CC_UPDATE_FILTER);
		registerReceiver(epubReceiver, new IntentFilter("bn.ereader.intent.action.INTENT_EPUB_DOWNLOADED_BROADCAST"));
		registerReceiver(stackReceiver, new IntentFilter("ACTION_UPDATE_STACK"));
		registerReceiver(scrollReceiver, new IntentFilter("ACTION_SCROLL_UP_LIBRARY"));
		registerReceiver(entitlementsReceiver, new IntentFilter("com.bn.ereader.intent.action.add.remove.entitlements.done"));
		registerReceiver(progressReceiver, new IntentFilter("bn.ereader.intent.action.INTENT_LOCKER_SYNC_BROADCAST"));
		getContentResolver().registerContentObserver(ProductsProvider.CONTENT_URI, true, productsObserver);
		getContentResolver().registerContentObserver(ProductsProvider.DOWNLOADS_URI, false, downloadObserver);
		observerRegistered = true;
		// When no sync is running, the sync-complete state is applied here; otherwise only the
		// progress dialog is dismissed.
		if (AppUtils.isSyncRunning()) {
			dismissProgressDialog();
		} else {
			onSyncComplete(true);
		}

		String uriDataPath = Preferences.getString("uriDataPathRedeem", null);
		// A missing country code counts as not US. A stored redeem path is kept and opened only
		// for US; otherwise it is deleted.
		boolean isUSCountry = Preferences.getString("countryCode", "")
				.equalsIgnoreCase("us");

		if (uriDataPath != null && !isUSCountry) {
			Preferences.deleteKey("uriDataPathRedeem");
		}

		// At most one pending action runs per resume, in this order: redeem, sideloaded file,
		// product open, product details, profile selection, accessibility tutorial, feedback
		// prompt.
		if (uriDataPath != null && isUSCountry) {
			openRedeem();
		} else if (!AnalyticsParams.isEmpty(Preferences.getString("filePathProductOpen", null))) {
			String filePath = Preferences.getString("filePathProductOpen", null);
			SideloadUtils.openFile(this, filePath);
			Preferences.deleteKey("filePathProductOpen");
		} else if (!AnalyticsParams.isEmpty(Preferences.getString("uriDataPathProductOpen", null))) {
			// A found book that is not downloaded is opened and its key kept; a downloaded one
			// only has its key deleted. A missing book, when not syncing, requests a library
			// object sync and keeps the key, so a later resume tries again.
			BookItem book = ItemStore.getProduct(Preferences.getString("uriDataPathProductOpen", null), getContentResolver());
			if (book != null) {
				if (!isBookDownloaded(book, this)) {
					AppAnalytics.openProduct(book, this, null);
				} else {
					Preferences.deleteKey("uriDataPathProductOpen");
				}
			} else if (!syncing) {
				AppAnalytics.requestSync(this, SyncCategory.LIBRARYOBJECT);
			}
		}

		else if (!AnalyticsParams.isEmpty(Preferences.getString("uriDataPathProductDetails", null))) {
			// A found book is opened and its key deleted. A missing one, when not syncing,
			// requests a library object sync and keeps the key.
			BookItem book = ItemStore.getProduct(Preferences.getString("uriDataPathProductDetails", null), getContentResolver());

			if (book != null) {
				AppAnalytics.openProduct(book, this, null);
				Preferences.deleteKey("uriDataPathProductDetails");
			} else if (!syncing) {
				AppAnalytics.requestSync(this, SyncCategory.LIBRARYOBJECT);
			}
		} else if (ProfileListViewFactory.isSelectionRequired()) {
			showProfileSelection();
		} else if (AppUtils.isAccessibilityEnabled() && !Preferences.getBoolean("accessibilityTutorialShown", false)) {
			new AlertDialog.Builder(this).setTitle(R.string.accessibility_tutorial).setMessage(
					R.string.accessibility_tutorial_message).setPositiveButton(
					R.string.show_tutorial, new ShowTutorialListener(this)).setNegativeButton(
					R.string.maybe_later, new TutorialLaterListener(this)).show();
			// Recorded right after the dialog is shown, so the tutorial prompt appears only once.
			Preferences.put("accessibilityTutorialShown", true);
		}

		else if (FeedbackPrompt.shouldShow()) {
			if (feedbackDialog != null && feedbackDialog.isShowing()) {
				if (DebugLog.DEBUG) {
					DebugLog.debug("LibraryActivity", "Dialog is already displayed");
				}
			} else {
				// Show Feedback dialog
				feedbackDialog = new AlertDialog.Builder(this).create();
				feedbackDialog.setOwnerActivity(this);

				feedbackDialog.setTitle(R.string.library_feedback_dialog_title);
				feedbackDialog.setMessage(getResources()
						.getString(R.string.library_feedback_dialog_message));

				// Rate the app
				feedbackDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()

				.getString(R.string.library_feedback_dialog_rate_nook_button),
						new RateAppListener(this));

				// Remind me later
				feedbackDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources()
						.getString(

						R.string.library_feedback_dialog_remind_me_later_button), new RemindLaterListener(
								this));

				feedbackDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
						.getString(

						R.string.library_feedback_dialog_no_thanks_button),
						new NoThanksListener(this));
				feedbackDialog.show();
			}
		}

		RichPushManager.a().a(this);
		RichPushManager.a().f();

		// Runs for signed-in users or in deferred sign-in mode. The intent's data string goes to
		// SessionTracker.handleUri only when b.a.a.c.d.d(uri) returns true, and the session starts
		// either way.
		if (Preferences.getBoolean("DEFERRED_SIGN_IN_MODE", false) || SessionManager.isSignedIn()) {
			if (i != null) {
				String uri = i.getDataString();
				if (b.a.a.c.d.d(uri)) {
					SessionTracker.handleUri(this, uri);
				}
			}

			SessionTracker.startSession(this);
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (viewSwitcher != null) {
			// At the top of the list, the navigation is hidden only when the first child's top
			// edge is above the view; for example, a top of -20 px hides it. Past the first item
			// it is always hidden.
			if (firstVisibleItem == 0) {
				Rect curScrollPos = new Rect();
				final View topChild = view.getChildAt(0);

				final boolean displaySecNav;

				if (topChild != null) {
					topChild.getHitRect(curScrollPos);
					displaySecNav = curScrollPos.top < 0;
				} else {
					displaySecNav = false;
				}

				if (displaySecNav) {
					hideSecNav();
				}
			} else {
				hideSecNav();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Static, so the first scroll state change in any instance clears it.
		LibraryActivity.initialScroll = false;
		if (viewSwitcher != null) {
			if (view.getFirstVisiblePosition() == 0) {
				Rect curScrollPos = new Rect();
				final View topChild = view.getChildAt(0);

				final boolean displayMainNav;

				// The navigation comes back only when the first item's top edge is at or below 0,
				// so it is fully visible.
				if (topChild != null) {
					topChild.getHitRect(curScrollPos);
					displayMainNav = curScrollPos.top >= 0;
				} else {
					displayMainNav = false;
				}

				if (displayMainNav) {
					showMainNav();
				}
			}
		}

		// Anti-aliasing is off while scrolling. When scrolling stops it is turned back on and the
		// active adapter loads thumbnails for the rows now on screen.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			BookThumbView.setAntiAliased(true);
			ShadowView.setAntiAliased(true);
			LibraryAdapter adapter = getActiveAdapter();
			if (adapter != null) {
				adapter.loadThumbnails();
			}
		} else {
			BookThumbView.setAntiAliased(false);
			ShadowView.setAntiAliased(false);
		}
	}

	@Override
	public boolean onSearchRequested() {
		CloudAnalytics.logEvent("Library", "search_clicked", null);

		// pre-populate the search query with the current filter text
		startSearch(filterText, true, null, false);
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();

		// A search kept across a stop is dropped if the profile changed in the meantime.
		if (filterText != null && ProfileAdapter.getCurrentProfileId() != lastProfileId) {
			filterText = null;
			lastProfileId = 0;
		}

		long now = System.currentTimeMillis();
		// 86400000 ms is 24 hours. The timestamp is static, so the load runs at most once a day
		// across all instances.
		if (now - lastShopLoadTime >= 86400000L) {
			ShopWebView shopDummy = new ShopWebView(this);
			shopDummy.authenticateAndLoad();
			lastShopLoadTime = now;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The profile is recorded only when a search is active, which is what onStart compares
		// against.
		if (filterText != null) {
			lastProfileId = ProfileAdapter.getCurrentProfileId();
		}

		dismissDrawer(false);
	}

	public final Integer getSortValue() {
		// Throws if the sort selection is past the end of sortValues.
		return sortValues[sortSpinner.getSelection()];
	}

	public final LibraryAdapter getActiveAdapter() {
		// Codes 1 and 2 share the grid adapter, and any code other than 0 to 3 gives null.
		// updateEmptyMessage, onSyncFinished and onScrollStateChanged check for null.
		return currentView == 0 ? listAdapter
				: currentView == 3 ? gridSmallAdapter
						: (currentView == 1
								|| currentView == 2 ? gridAdapter
								: null);
	}

	public final boolean isDrawerClosed() {
		return issueDrawer == null;
	}

	/**
	 * Turns the "filterText" broadcast extra into the activity's search text and requeries.
	 */
	public class FilterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (DebugLog.DEBUG) {
				DebugLog.debug("LibraryActivity", "FilterReceiver.onReceive");
			}
			// grab the filter extra
			String param = intent.getStringExtra("filterText");
			// The broadcast is ignored when b.a.a.c.d.d(param) returns false, and also when the
			// text equals the current search text.
			if (!b.a.a.c.d.d(param)) {
				return;
			}
			// Do not filter if text is same as current text
			else if (filterText == null || !filterText.equals(param)) {
				// sqlEscapeString wraps the text in single quotes and doubles any inner ones, and
				// the outer pair is then removed. For example, O'Brien becomes 'O''Brien', then
				// O''Brien. The result always has at least the two quotes, so the length check
				// passes.
				filterText = DatabaseUtils.sqlEscapeString(param);
				if (filterText.length() >= 2) {
					if (filterText.startsWith("'")
							&& filterText.endsWith("'")) {
						filterText = filterText.substring(1, filterText.length() - 1);
					}
				}
				requery2();
			}
		}
	}

}
