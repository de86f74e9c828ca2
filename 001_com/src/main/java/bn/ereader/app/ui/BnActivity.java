package bn.ereader.app.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.myLibrary.model.BookItem;
import bn.ereader.myLibrary.ui.FindResultsActivity;
import bn.ereader.myLibrary.ui.LendMeListActivity;
import bn.ereader.myLibrary.views.EntitlementSpinner;
import bn.ereader.util.DebugLog;

/**
 * Base activity that puts the global titlebar on top of its content.
 */
public class BnActivity extends BnBaseActivity {

  protected static final String LOG_TAG = BnActivity.class.getSimpleName();

  View.OnClickListener refreshClickListener = null;

  private ImageView refreshImageView;
  public boolean syncing;
  /**
   * Milliseconds the sync animation stays visible at minimum, so a fast sync still shows feedback.
   */
  private final static int MINIMUM_DISPLAY_TIME = 1800;
  private long syncStartTime;
  AnimationDrawable syncAnimation;
  /**
   * Saved and restored under the key "LastActiveEreaderItem". The key must match in both methods.
   */
  public BookItem lastActiveItem;


  /**
   * Initializes the global titlebar views.
   * 
   * @param globalTitlebar View
   */
  private void initTitlebar(final View globalTitlebar) {
    // bring the titlebar view to the top
    globalTitlebar.findViewById(R.id.global_titlebar_layout).bringToFront();

    // initialize the entitlements spinner.
    final EntitlementSpinner globalEntitlementSpinner =
        ((EntitlementSpinner) globalTitlebar.findViewById(R.id.global_profile_select_entitlements));
    // The layout may not contain the spinner, so a missing view is skipped.
    if (globalEntitlementSpinner != null) {
      globalEntitlementSpinner.setAdapter(new EntitlementAdapter(this, this, getResources()
          .getStringArray(R.array.entitlement_selections)));
    }

    // Settings button
    if (EReaderApp.isTablet) {
      final View settingsButton = globalTitlebar.findViewById(R.id.global_settingsbutton);
      if (null != settingsButton) {
        settingsButton.setOnClickListener(new SettingsClickListener(this));
      }
    }
  }

  /**
   * Resets the refresh icon after sync is done.
   */
  private void resetSyncState() {
    syncing = false;
    // Clearing the background removes the AnimationDrawable that dismissProgressDialog installed.
    if (refreshImageView != null) {
      // remove background if it is the animation
      refreshImageView.setBackgroundDrawable(null);
      refreshImageView.setImageResource(R.drawable.sync_button);
      refreshImageView.setContentDescription(getResources().getString(R.string.mylibrarylist_cd_sync));
    }
  }

  /**
   * Sets the click listener of the refresh button in the global titlebar. If you already have a listener set, this
   * will override it.
   * 
   * @param listener OnClickListener
   */
  protected final void setRefreshClickListener(final View.OnClickListener listener) {
    refreshClickListener = listener;
    // The listener is also kept in the field. A missing image view only skips the immediate
    // assignment.
    if (refreshImageView != null) {
      refreshImageView.setOnClickListener(refreshClickListener);
    }
  }

  /**
   * <p>
   * Returns the refresh button to default state.
   * </p>
   * This should only be called after a progress icon was shown.
   * 
   * @param success boolean value indicating if the sync was successful.
   */
  public final void onSyncComplete(final boolean success) {
    syncing = false;
    // On failure the icon is reset at once without the minimum display time.
    if (success) {
      // Ensure user sees that we actually did something:
      // Enforce a minimum display time for the progress animation
      final long syncRunTime = System.currentTimeMillis() - syncStartTime;
      // For example, a sync that ran 500 ms gets its reset posted 1300 ms later. One that ran 2000
      // ms resets at once.
      if (syncRunTime > MINIMUM_DISPLAY_TIME) {
        resetSyncState();
      } else {
        new Handler().postDelayed(new HideProgressRunnable(this), MINIMUM_DISPLAY_TIME - syncRunTime);
      }
    } else {
      resetSyncState();
    }
  }

  /**
   * Shows the sync animation on the refresh button.
   */
  public final void dismissProgressDialog() {
    // The start time is recorded only when the image view exists. onSyncComplete measures against
    // it.
    syncing = true;
    if (refreshImageView != null) {
      syncStartTime = System.currentTimeMillis();

      // replace the image with the animation background
      refreshImageView.setImageDrawable(null);
      syncAnimation =
          (AnimationDrawable) getResources().getDrawable(R.drawable.sync_button_animation);
      refreshImageView.setBackgroundDrawable(syncAnimation);
      refreshImageView.setContentDescription(getResources().getString(R.string.mylibrarylist_cd_sync)
          + getResources().getString(R.string.mylibrarylist_cd_sync_progress));
      // The animation is handed to a runnable posted on the view rather than acted on here.
      refreshImageView.post(new RefreshRunnable(this));
    }
  };

  public final View hideProgressBar() {
    if (refreshImageView != null)
      refreshImageView.setVisibility(View.VISIBLE);
    // The returned view may be null if the layout has no progress bar.
    final View progressBar = findViewById(R.id.global_refresh_progressbar);
    // hide the progress bar
    if (progressBar != null)
      progressBar.setVisibility(View.GONE);
    return progressBar;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    // Runs before super so the item is available to code that runs during the super call.
    lastActiveItem=(BookItem) savedInstanceState.get("LastActiveEreaderItem");
    super.onRestoreInstanceState(savedInstanceState);
  };

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    outState.putSerializable("LastActiveEreaderItem", lastActiveItem);
    super.onSaveInstanceState(outState);
  };

  /**
   * This method creates the root activity that implements the global titlebar
   * and then inflates the given layout into the child frame layout.
   * 
   * @param layoutResID int
   */
  @Override
  public void setContentView(final int layoutResID) {
    // set to remove the title
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    final LayoutInflater inflater =
        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Inflate the root view that holds the global titlebar
    final View rootView = inflater.inflate(R.layout.global_titlebar, null);

    // Inflate the ereader activity view represented by the passed in resource id
    final View ereaderActivity = inflater.inflate(layoutResID, null);

    // set the ereaderActivity background to the default color
    ereaderActivity.setBackgroundColor(getResources().getColor(R.color.white));

    // Add the inflated View with the passed in resId
    final FrameLayout ftmBody = (FrameLayout) rootView.findViewById(R.id.global_body);
    // The caller's layout goes inside the global_body frame beneath the titlebar.
    ftmBody.addView(ereaderActivity);

    // show the search button except on the find results and lend me list screens
    if (!(this instanceof FindResultsActivity || this instanceof LendMeListActivity)) {
      rootView.findViewById(R.id.global_searchbutton).setVisibility(View.VISIBLE);
    }

    // Here the refresh view is looked up in the titlebar root.
    refreshImageView = (ImageView) rootView.findViewById(R.id.global_refresh_imageview);

    // The titlebar is set up before the root view is attached to the window.
    initTitlebar(rootView);

    super.setContentView(rootView);

    // Log the root view's tag to make it easier to debug.
    if (DebugLog.INFO) {
      String tag = (String) rootView.getTag();
      if (tag == null) {
        tag = "unknown";
      }
      DebugLog.info(LOG_TAG, "---GLOBAL TITLEBAR tag=" + tag);
    }
  }

  /**
   * Sets the content view for this activity INCLUDING the globalTitlebar.
   * 
   * @param view View
   */
  @Override
  public void setContentView(final View view) {
    // create view with global titlebar and content
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    final LayoutInflater inflater =
        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View rootView = inflater.inflate(R.layout.global_titlebar, null);
    final FrameLayout ftmBody = (FrameLayout) rootView.findViewById(R.id.global_body);
    ftmBody.addView(view);

    // pick up the refresh ImageView if the layout has one
    // with the id 'global_refresh_imageview'
    if (rootView.findViewById(R.id.global_refresh_imageview) != null) {
      refreshImageView = (ImageView) rootView.findViewById(R.id.global_refresh_imageview);
    }
    initTitlebar(rootView);
    super.setContentView(rootView);
  }

  /**
   * Sets the content view for this activity INCLUDING the globalTitlebar.
   * 
   * @param view View
   */
  @Override
  public void setContentView(final View view, final ViewGroup.LayoutParams params) {
    // create view with global titlebar and content
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    final LayoutInflater inflater =
        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View rootView = inflater.inflate(R.layout.global_titlebar, null);
    final FrameLayout ftmBody = (FrameLayout) rootView.findViewById(R.id.global_body);
    ftmBody.addView(view, params);
    // pick up the refresh ImageView if the layout has one
    // with the id 'global_refresh_imageview'
    if (rootView.findViewById(R.id.global_refresh_imageview) != null) {
      refreshImageView = (ImageView) rootView.findViewById(R.id.global_refresh_imageview);
    }

    initTitlebar(rootView);

    super.setContentView(rootView);
  }

  /**
   * Switches the global titlebar from the title image to the title text view.
   * 
   * @param title
   *          CharSequence
   */
  @Override
  public void setTitle(final CharSequence title) {
    // hide the global imageview
    findViewById(R.id.global_title_imageview).setVisibility(View.GONE);
    final TextView titleView = (TextView) findViewById(R.id.global_title_textview);
    titleView.setText(title);
    titleView.setVisibility(View.VISIBLE);
  }
}
