/*
 * Hosts the settings screens in one activity, choosing which fragment fills the for_fragment
 * container from the launching intent's action string and, in dual-panel layouts, keeping a header
 * list in a second pane. setUpFragments builds the screen from the current intent, and
 * updateIntentActionFromFragment writes the visible screen back into the intent so that
 * multi-window or orientation changes can rebuild the same screen through setUpFragments(null).
 * Preference clicks, audiobook navigation callbacks and back presses all swap fragments in that
 * one container, and getCurrentFragment reads whatever is visible there. A cloud request service
 * is held from its connection callback until disconnect or destroy, and a profile flag can
 * redirect the whole activity to ProfileV5Activity before any of this runs.
 */
package com.lorvoro.lib.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.bn.cloud.CloudRequestService;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.reader.util.ReaderSettingsFragment;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.app.profiles.ProfileV5Activity;
import com.lorvoro.home.widget.settings.HomeSettingsPrefsFragment;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

import com.lorvoro.viewutils.ViewUtils;

import com.lorvoro.lib.epdcommon.EpdPageKeyEventInterface;

import java.io.File;

import com.lorvoro.web.QRDownloadManager;

import com.lorvoro.app.lib.R;

import com.bn.cloud.ServiceUnavailableException;

import com.lorvoro.styleutils.NookStyle;

public class SettingsActivity extends BaseAppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, AudiobookChangeSubscriptionFragment.ChangeSubscriptionListener, AudiobookResultsFragment.ResultsListener, AudiobookSettingsFragment.SettingsListener, CloudRequestService.ServiceListener {
    private static final String TAG = "SettingsActivity";
    /**
     * True when the layout has a separate header pane beside the detail pane; decides the layout
     * file, where the header list goes and whether preference clicks use the back stack.
     */
    private boolean dualPanel;
    /**
     * Header list shown in the left pane; only assigned in dual-panel mode and reset to null on
     * every setUpFragments call, so single-panel code must not rely on it.
     */
    private SettingsHeaderFragment headerFragment;
    /**
     * Status bar height, added to the action bar height to find where the touchable list area
     * starts in dispatchTouchEvent.
     */
    private int headerTopOffset;
    /**
     * Copied from the launching intent and passed on as a launch option when back press relaunches
     * a book.
     */
    private boolean launchFromLibrary;
    /**
     * Null until the service connection callback fires, and set back to null by
     * releaseCloudService, so callers of getCloudService must handle null.
     */
    private CloudRequestService mCloudService;
    private int screenWidth;
    /**
     * Width in pixels of the left and right side margins whose touches are swallowed on EPD
     * devices.
     */
    private int settingsItemInset;
    /**
     * Set from the intent in setUpFragments and cleared in onPause, so back press relaunches the
     * reader only if the activity was not paused since it was last set up.
     */
    private boolean needLaunchReader = false;
    private final Handler mHandler = new Handler();

    /**
     * Returns the fragment in the for_fragment container only while it is visible, otherwise null;
     * callers test the result with instanceof, which is simply false for null.
     */
    private Fragment getCurrentFragment() {
        Fragment fragmentFindFragmentByTag = getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragmentFindFragmentByTag != null) {
            fragmentFindFragmentByTag.isVisible();
        }
        Fragment fragmentFindFragmentById = getSupportFragmentManager().findFragmentById(R.id.for_fragment);
        if (fragmentFindFragmentById == null || !fragmentFindFragmentById.isVisible()) {
            return null;
        }
        return fragmentFindFragmentById;
    }

    /**
     * Translates a launch action into the preference key handed to ProfileV5Activity; both library
     * actions share one key, and an unknown or null action yields null because equals on a literal
     * never matches null.
     */
    private String mapActionToPreferenceKey(String action) {
        if ("com.lorvoro.app.settings.action.show.feedback_settings".equals(action)) {
            return "send_feedback";
        }
        if ("com.bn.nook.reader.intent.action.readersettings".equals(action)) {
            return "reader";
        }
        if ("com.lorvoro.app.settings.action.DOWNLOAD_SETTINGS".equals(action)) {
            return "download_storage";
        }
        if ("com.lorvoro.app.settings.action.LIBRARY_SETTINGS".equals(action)) {
            return "library_settings";
        }
        if ("com.lorvoro.app.settings.action.LIBRARY_SETTINGS_CONTENT_TYPE".equals(action)) {
            return "library_settings";
        }
        if ("com.lorvoro.app.settings.action.LEGAL_SETTINGS".equals(action)) {
            return "legal_information";
        }
        if ("com.lorvoro.app.settings.action.ABOUT_SETTINGS".equals(action)) {
            return "settings_about";
        }
        if ("com.lorvoro.lib.night.mode.action.settings".equals(action)) {
            return "settings_glowlight";
        }
        return null;
    }

    /**
     * Picks the tab index handed to ProfileV5Activity: MANAGE_PROFILES gives 1, the audiobook
     * subscription action gives 5, and every other action, including null or unknown ones, falls
     * through to 3.
     */
    private int mapActionToSelectedTab(String action) {
        if ("com.lorvoro.app.settings.action.show.feedback_settings".equals(action)) {
            return 3;
        }
        if ("com.bn.nook.reader.intent.action.readersettings".equals(action)) {
            return 3;
        }
        if ("com.lorvoro.profiles.MANAGE_PROFILES".equals(action)) {
            return 1;
        }
        if ("com.lorvoro.app.settings.action.DOWNLOAD_SETTINGS".equals(action)) {
            return 3;
        }
        if ("com.lorvoro.app.settings.action.LIBRARY_SETTINGS".equals(action)) {
            return 3;
        }
        if ("com.lorvoro.app.settings.action.LIBRARY_SETTINGS_CONTENT_TYPE".equals(action)) {
            return 3;
        }
        if ("com.lorvoro.app.settings.action.LEGAL_SETTINGS".equals(action)) {
            return 3;
        }
        if ("com.lorvoro.app.settings.action.ABOUT_SETTINGS".equals(action)) {
            return 3;
        }
        if ("com.lorvoro.lib.night.mode.action.settings".equals(action)) {
            return 3;
        }
        return "com.lorvoro.app.settings.action.AUDIOBOOK_SUBSCRIPTION_SETTINGS".equals(action) ? 5 : 3;
    }

    /**
     * Forces a full redraw of the whole window on EPD screens; registered as a back stack listener
     * so popping a screen does not leave stale pixels.
     */
    private void refreshEpdDecorView() {
        if (EpdUtils.isEpd()) {
            EpdUtils.fullRefresh(getWindow().getDecorView());
        }
    }

    /**
     * Unbinds and always clears the field through the finally block, so a failing unbind still
     * leaves mCloudService null; the outer catch then only logs the exception.
     */
    private void releaseCloudService() {
        if (this.mCloudService != null) {
            try {
                try {
                    this.mCloudService.unbind();
                } finally {
                    this.mCloudService = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the whole screen from the current intent: picks the layout, reads launch extras and
     * metrics, places the header list when dual-panel, then places the detail fragment chosen by
     * the action. Called from onCreate, onNewIntent and on multi-window changes, each time calling
     * setContentView again, so all fragment state is placed afresh.
     */
    private void setUpFragments(Bundle bundle) {
        // Preference key to highlight in the header list once the detail fragment is chosen; stays
        // null when no row should be selected.
        String key_library;
        setContentView(this.dualPanel ? R.layout.settings_activity_dual_panel_layout : R.layout.settings_activity_layout);
        NookStyle.applyCenterActionBar(this);
        CommonLaunchUtils.overridePendingTransitionNoAnim(this);
        this.needLaunchReader = getIntent().getBooleanExtra("need_launch_reader", false);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransactionBeginTransaction = supportFragmentManager.beginTransaction();
        // Inset, width and offset are cached here for dispatchTouchEvent, which runs far more
        // often than this setup.
        this.settingsItemInset = getResources().getDimensionPixelSize(R.dimen.settings_item_inset);
        this.screenWidth = DeviceUtils.getScreenWidth(this);
        this.headerTopOffset = ViewUtils.getStatusBarHeight(this);
        this.launchFromLibrary = getIntent().getBooleanExtra("launch_from_library", false);
        this.headerFragment = null;
        // In dual-panel mode the header list lives in its own header_fragment container under the
        // tag "SettingsFragment", separate from the detail container.
        if (this.dualPanel) {
            SettingsHeaderFragment settingsHeaderFragment = new SettingsHeaderFragment();
            this.headerFragment = settingsHeaderFragment;
            fragmentTransactionBeginTransaction.replace(R.id.header_fragment, settingsHeaderFragment, "SettingsFragment");
        }
        String action = getIntent().getAction();
        CrashTracker.leaveBreadcrumb("Create Settings: " + action);
        Log.d(TAG, "action = " + action);
        // Each action below places one detail fragment in for_fragment under TAG and records the
        // matching header key; updateIntentActionFromFragment performs the inverse mapping.
        if ("com.lorvoro.app.settings.action.show.feedback_settings".equals(action)) {
            SettingsFeedbackFragment settingsFeedbackFragment = new SettingsFeedbackFragment();
            // Feedback and audiobook screens receive the intent extras as their arguments; other
            // screens are built without arguments.
            if (getIntent().getExtras() != null) {
                settingsFeedbackFragment.setArguments(getIntent().getExtras());
            }
            fragmentTransactionBeginTransaction.replace(R.id.for_fragment, settingsFeedbackFragment, TAG);
            key_library = "send_feedback";
        } else if ("com.bn.nook.reader.intent.action.readersettings".equals(action)) {
            // EPD devices get their own reader settings screen class in place of
            // ReaderSettingsFragment.
            if (EpdUtils.isEpd()) {
                fragmentTransactionBeginTransaction.replace(R.id.for_fragment, new EpdReaderFragment(), TAG);
            } else {
                fragmentTransactionBeginTransaction.replace(R.id.for_fragment, new ReaderSettingsFragment(), TAG);
            }
            key_library = getString(R.string.key_rmsdk_reader);
        } else if ("com.lorvoro.profiles.MANAGE_PROFILES".equals(action)) {
            // Managing profiles opens the profiles tab elsewhere and places no fragment here, so
            // key_library stays null and nothing is highlighted.
            CommonLaunchUtils.openProfilesTab(this, 1);
            key_library = null;
        } else if ("com.lorvoro.app.settings.action.DOWNLOAD_SETTINGS".equals(action)) {
            DownloadSettingsFragment downloadSettingsFragment = new DownloadSettingsFragment();
            downloadSettingsFragment.setHasOptionsMenu(true);
            fragmentTransactionBeginTransaction.replace(R.id.for_fragment, downloadSettingsFragment, TAG);
            key_library = "download_storage";
        } else if ("com.lorvoro.app.settings.action.LIBRARY_SETTINGS".equals(action)) {
            LibrarySettingsFragment librarySettingsFragment = new LibrarySettingsFragment();
            librarySettingsFragment.setHasOptionsMenu(true);
            fragmentTransactionBeginTransaction.replace(R.id.for_fragment, librarySettingsFragment, TAG);
            key_library = "library_settings";
        } else if ("com.lorvoro.app.settings.action.LIBRARY_SETTINGS_CONTENT_TYPE".equals(action)) {
            HomeSettingsPrefsFragment homeSettingsPrefsFragment = new HomeSettingsPrefsFragment();
            homeSettingsPrefsFragment.setHasOptionsMenu(true);
            fragmentTransactionBeginTransaction.replace(R.id.for_fragment, homeSettingsPrefsFragment, TAG);
            key_library = "library_settings";
        } else if ("com.lorvoro.app.settings.action.LEGAL_SETTINGS".equals(action)) {
            LegalSettingsFragment legalSettingsFragment = new LegalSettingsFragment();
            legalSettingsFragment.setHasOptionsMenu(true);
            fragmentTransactionBeginTransaction.replace(R.id.for_fragment, legalSettingsFragment, TAG);
            key_library = "legal_information";
        } else if ("com.lorvoro.app.settings.action.ABOUT_SETTINGS".equals(action)) {
            SettingsAboutFragment settingsAboutFragment = new SettingsAboutFragment();
            settingsAboutFragment.setHasOptionsMenu(true);
            fragmentTransactionBeginTransaction.replace(R.id.for_fragment, settingsAboutFragment, TAG);
            key_library = "settings_about";
        } else if ("com.lorvoro.lib.night.mode.action.settings".equals(action)) {
            NightModeSettingsFragment nightModeSettingsFragment = new NightModeSettingsFragment();
            nightModeSettingsFragment.setHasOptionsMenu(true);
            fragmentTransactionBeginTransaction.replace(R.id.for_fragment, nightModeSettingsFragment, TAG);
            key_library = "settings_glowlight";
        } else if ("com.lorvoro.app.settings.action.AUDIOBOOK_SUBSCRIPTION_SETTINGS".equals(action)) {
            AudiobookSettingsFragment audiobookSettingsFragment = new AudiobookSettingsFragment();
            audiobookSettingsFragment.setHasOptionsMenu(true);
            if (getIntent().getExtras() != null) {
                audiobookSettingsFragment.setArguments(getIntent().getExtras());
            }
            fragmentTransactionBeginTransaction.replace(R.id.for_fragment, audiobookSettingsFragment, TAG);
            key_library = "audiobook_subscription";
        } else {
            key_library = null;
            // On restore, only rebuild when the main settings list is showing
            if (bundle == null || (supportFragmentManager.findFragmentById(R.id.for_fragment) instanceof SettingsHeaderFragment) || (supportFragmentManager.findFragmentById(R.id.for_fragment) instanceof SettingsEpdFragment)) {
                // With no recognised action, EPD devices show SettingsEpdFragment, single-panel
                // devices show the header list in the main container, and dual-panel devices show
                // the about page since the header list already sits in the left pane.
                if (EpdUtils.isEpd()) {
                    CrashTracker.leaveBreadcrumb("Add SettingsEpdFragment");
                    fragmentTransactionBeginTransaction.replace(R.id.for_fragment, new SettingsEpdFragment(), TAG);
                } else if (!this.dualPanel) {
                    fragmentTransactionBeginTransaction.replace(R.id.for_fragment, new SettingsHeaderFragment(), "SettingsFragment");
                } else {
                    SettingsAboutFragment settingsAboutFragment2 = new SettingsAboutFragment();
                    fragmentTransactionBeginTransaction.replace(R.id.for_fragment, settingsAboutFragment2, TAG);
                    key_library = "settings_about";
                }
            }
        }
        // State loss is tolerated so setup can run from callbacks such as configuration or
        // multi-window changes that may arrive after state was saved.
        fragmentTransactionBeginTransaction.commitAllowingStateLoss();
        SettingsHeaderFragment settingsHeaderFragment2 = this.headerFragment;
        // Highlighting needs both a header pane (dual-panel only) and a known key; for example the
        // LEGAL_SETTINGS action in dual-panel mode selects "legal_information".
        if (settingsHeaderFragment2 != null && key_library != null) {
            settingsHeaderFragment2.selectPreference(key_library);
        }
        supportFragmentManager.addOnBackStackChangedListener(() -> refreshEpdDecorView());
        NookStyle.setDisplayHomeAsUpEnabled(this, true);
    }

    /**
     * Rewrites the intent action to match the visible detail fragment so a following
     * setUpFragments(null) rebuilds the same screen; when the container is empty or holds a type
     * not listed here, the previous action is kept.
     */
    private void updateIntentActionFromFragment() {
        Fragment fragmentFindFragmentById = getSupportFragmentManager().findFragmentById(R.id.for_fragment);
        if (fragmentFindFragmentById == null) {
            return;
        }
        if (fragmentFindFragmentById instanceof SettingsFeedbackFragment) {
            getIntent().setAction("com.lorvoro.app.settings.action.show.feedback_settings");
            return;
        }
        if (fragmentFindFragmentById instanceof ReaderSettingsFragment) {
            getIntent().setAction("com.bn.nook.reader.intent.action.readersettings");
            return;
        }
        if (fragmentFindFragmentById instanceof DownloadSettingsFragment) {
            getIntent().setAction("com.lorvoro.app.settings.action.DOWNLOAD_SETTINGS");
            return;
        }
        if (fragmentFindFragmentById instanceof LibrarySettingsFragment) {
            getIntent().setAction("com.lorvoro.app.settings.action.LIBRARY_SETTINGS");
            return;
        }
        if (fragmentFindFragmentById instanceof HomeSettingsPrefsFragment) {
            getIntent().setAction("com.lorvoro.app.settings.action.LIBRARY_SETTINGS_CONTENT_TYPE");
            return;
        }
        if (fragmentFindFragmentById instanceof LegalSettingsFragment) {
            getIntent().setAction("com.lorvoro.app.settings.action.LEGAL_SETTINGS");
            return;
        }
        if (fragmentFindFragmentById instanceof SettingsAboutFragment) {
            getIntent().setAction("com.lorvoro.app.settings.action.ABOUT_SETTINGS");
            return;
        }
        if (fragmentFindFragmentById instanceof NightModeSettingsFragment) {
            getIntent().setAction("com.lorvoro.lib.night.mode.action.settings");
        } else if (fragmentFindFragmentById instanceof AudiobookSettingsFragment) {
            getIntent().setAction("com.lorvoro.app.settings.action.AUDIOBOOK_SUBSCRIPTION_SETTINGS");
        }
    }

    @Override // AudiobookResultsFragment.ResultsListener
    public void navigateToDestination(Bundle bundle) {
        try {
            FragmentTransaction fragmentTransactionBeginTransaction = getSupportFragmentManager().beginTransaction();
            // Every swap here replaces the detail fragment without adding to the back stack, so
            // back press is handled by the audiobook branch of onBackPressed rather than by
            // popping.
            fragmentTransactionBeginTransaction.setTransition(4099);
            // A bundle without a destination reads as "" and falls to the default branch; a null
            // bundle throws here and is logged by the catch below.
            switch (bundle.getString("destination", "")) {
                case "audiobook_credit_summary":
                    AudiobookCreditSummaryFragment audiobookCreditSummaryFragment = new AudiobookCreditSummaryFragment();
                    audiobookCreditSummaryFragment.setArguments(bundle);
                    fragmentTransactionBeginTransaction.replace(R.id.for_fragment, audiobookCreditSummaryFragment, TAG);
                    break;
                case "audiobook_subscription":
                case "cancel_subscription":
                case "change_subscription":
                    AudiobookResultsFragment audiobookResultsFragment = new AudiobookResultsFragment();
                    audiobookResultsFragment.setArguments(bundle);
                    fragmentTransactionBeginTransaction.replace(R.id.for_fragment, audiobookResultsFragment, TAG);
                    break;
                case "cancel_subscription_result":
                    AudiobookResultsFragment audiobookResultsFragment2 = new AudiobookResultsFragment();
                    audiobookResultsFragment2.setArguments(bundle);
                    fragmentTransactionBeginTransaction.replace(R.id.for_fragment, audiobookResultsFragment2, TAG);
                    break;
                case "cancel_reasons_fragment":
                    AudiobookCancelReasonsFragment audiobookCancelReasonsFragment = new AudiobookCancelReasonsFragment();
                    fragmentTransactionBeginTransaction.replace(R.id.for_fragment, audiobookCancelReasonsFragment, TAG);
                    break;
                case "change_fragment":
                    AudiobookChangeSubscriptionFragment audiobookChangeSubscriptionFragment = new AudiobookChangeSubscriptionFragment();
                    audiobookChangeSubscriptionFragment.setArguments(bundle);
                    fragmentTransactionBeginTransaction.replace(R.id.for_fragment, audiobookChangeSubscriptionFragment, TAG);
                    break;
                default:
                    // Unknown destinations return to the root: the header list in single-panel
                    // mode, or the about page with its header row selected in dual-panel mode.
                    if (!this.dualPanel) {
                        fragmentTransactionBeginTransaction.replace(R.id.for_fragment, new SettingsHeaderFragment(), TAG);
                    } else {
                        fragmentTransactionBeginTransaction.replace(R.id.for_fragment, new SettingsAboutFragment(), TAG);
                        this.headerFragment.selectPreference("settings_about");
                    }
                    break;
            }
            fragmentTransactionBeginTransaction.commitAllowingStateLoss();
            // Rebuilds the options menu because each replaced fragment may contribute its own
            // items.
            invalidateOptionsMenu();
        } catch (Exception e) {
            // Any failure while building or committing the transaction is only logged, leaving the
            // current screen in place.
            Log.e(TAG, "navigateToDestination", e.fillInStackTrace());
        }
    }

    @Override // android.app.Activity
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (EpdUtils.isEpd()) {
            // Swallow touches on the side margins of the EPD settings list
            if ((motionEvent.getX() < this.settingsItemInset || motionEvent.getX() > this.screenWidth - this.settingsItemInset) && motionEvent.getRawY() > getSupportActionBar().getHeight() + this.headerTopOffset && (getCurrentFragment() instanceof SettingsEpdFragment)) {
                // Consuming the event stops it reaching the list; for example with an inset of 24
                // on a 1072 px wide screen, a touch at x=10 or x=1060 below the action bar is
                // dropped, while x=500 is delivered.
                return true;
            }
            return super.dispatchTouchEvent(motionEvent);
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * May return null before the service connects or after it is released.
     */
    public CloudRequestService getCloudService() {
        return this.mCloudService;
    }

    /**
     * Back handling in priority order: audiobook sub-screens return to the audiobook settings
     * screen, an empty back stack finishes the activity (optionally reopening the reader first),
     * and otherwise the back stack is popped.
     */
    @Override // android.app.Activity
    public void onBackPressed() {
        Product productFromBytes;
        Bundle bundle = new Bundle();
        // Launch options for relaunching a book, carrying whether settings were opened from the
        // library.
        bundle.putBoolean("launch_from_library", this.launchFromLibrary);
        // These audiobook screens are never on the back stack (see navigateToDestination), so back
        // must rebuild their parent screen explicitly instead of popping.
        if ((getCurrentFragment() instanceof AudiobookChangeSubscriptionFragment) || (getCurrentFragment() instanceof AudiobookResultsFragment) || (getCurrentFragment() instanceof AudiobookCreditSummaryFragment)) {
            if (getCurrentFragment() instanceof AudiobookChangeSubscriptionFragment) {
                AnalyticsManager.reportSubscriptionViewed(AudiobookChangeSubscriptionFragment.class.getSimpleName(), "Back Button", "NA");
            }
            FragmentTransaction fragmentTransactionBeginTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransactionBeginTransaction.setTransition(4099);
            AudiobookSettingsFragment audiobookSettingsFragment = new AudiobookSettingsFragment();
            fragmentTransactionBeginTransaction.replace(R.id.for_fragment, audiobookSettingsFragment, TAG);
            fragmentTransactionBeginTransaction.commitAllowingStateLoss();
            return;
        }
        // With an empty back stack every path below finishes the activity; only reader settings
        // opened with need_launch_reader also reopen reading first.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            int containerId = R.id.for_fragment;
            if (supportFragmentManager.findFragmentById(containerId) instanceof SettingsHeaderFragment) {
                finish();
                return;
            }
            if (getSupportFragmentManager().findFragmentById(containerId) instanceof ReaderSettingsFragment) {
                if (this.needLaunchReader) {
                    try {
                        Intent intent = getIntent();
                        // Quick read mode takes the article path and id from the extras and
                        // launches by file name; otherwise the book is unmarshalled from the
                        // "marshalledParcelableProduct" bytes.
                        boolean isQuickReadMode = intent.getExtras().containsKey("drp_quick_read_mode") ? intent.getExtras().getBoolean("drp_quick_read_mode") : false;
                        if (isQuickReadMode) {
                            String string = intent.getExtras().getString("drp_qr_article_path");
                            String string2 = intent.getExtras().getString("drp_qr_article_ean");
                            File file = new File(string);
                            QRDownloadManager.getInstance().launchReaderForQRArticle(file.getName(), string2);
                        } else {
                            productFromBytes = ParcelableProduct.fromBytes(getIntent().getExtras().getByteArray("marshalledParcelableProduct"));
                            // A book flagged as last read is reopened through the last-read path;
                            // any other book is launched with the bundle built above.
                            if (productFromBytes.isLastRead()) {
                                CommonLaunchUtils.openLastReadBook(this, false);
                            } else {
                                LaunchUtils.launchProductWithOptions(this, productFromBytes, bundle);
                            }
                        }
                    } catch (Exception e) {
                        // Missing extras or a failed launch are only logged; the activity still
                        // finishes below.
                        Log.d(TAG, " [READER]        [ e ] " + e.getMessage());
                    }
                }
                finish();
            } else {
                finish();
            }
        } else {
            try {
                // The exception is swallowed so a pop the fragment manager refuses does not crash
                // the activity; the back press is then simply ignored.
                super.onBackPressed();
            } catch (IllegalStateException unused) {
            }
        }
    }

    @Override // android.app.Activity, android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (DeviceUtils.isInSMultiWindow(this)) {
            updateIntentActionFromFragment();
            this.dualPanel = !DeviceUtils.isOrientationLandscape(this);
            // A null bundle makes the default branch of setUpFragments always rebuild rather than
            // treat this as a restore.
            setUpFragments(null);
        }
    }

    @Override // android.app.Activity
    public void onContentChanged() {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof SettingsHeaderFragment) {
            if (currentFragment.isAdded()) {
                currentFragment.onResume();
            }
        } else if (this.dualPanel) {
            SettingsHeaderFragment settingsHeaderFragment = this.headerFragment;
            if (settingsHeaderFragment != null && settingsHeaderFragment.isAdded()) {
                this.headerFragment.onResume();
            }
        }
    }

    @Override // com.lorvoro.app.BaseAppCompatActivity, android.app.Activity
    protected void onCreate(Bundle bundle) {
        AppSettingsUtils.checkProvisionAndTutorial(this, "SETTINGS");
        NookStyle.apply(this);
        super.onCreate(bundle);
        if (EpdUtils.isProfileV5Enabled()) {
            Intent intent = new Intent();
            intent.setClass(this, ProfileV5Activity.class);
            // Tab and preference are derived from this activity's action, so ProfileV5Activity can
            // open the equivalent screen.
            intent.putExtra("selected_tab", mapActionToSelectedTab(getIntent().getAction()));
            intent.putExtra("selected_preference", mapActionToPreferenceKey(getIntent().getAction()));
            intent.setFlags(335544320);
            startActivity(intent);
            finish();
            return;
        }
        try {
            // A failed bind is only printed, leaving mCloudService null for the life of the
            // activity.
            CloudRequestService.bind(this, this);
        } catch (ServiceUnavailableException e) {
            e.printStackTrace();
        }
        // Dual-panel needs the resource flag and must not be landscape multi-window; for example a
        // device whose flag is true gets false while in multi-window landscape and true otherwise.
        this.dualPanel = getResources().getBoolean(R.bool.settings_dual_panel) && (!DeviceUtils.isInSMultiWindow(this) || !DeviceUtils.isOrientationLandscape(this));
        setUpFragments(bundle);
        addStateChangeListener(new SMultiWindowActivity.StateChangeListener() {
            @Override // com.samsung.android.sdk.multiwindow.SMultiWindowActivity.StateChangeListener
            public void onModeChanged(boolean enabled) {
                Log.d(SettingsActivity.TAG, "StateChangeListener: onModeChanged: " + enabled);
                if (enabled && DeviceUtils.isOrientationLandscape(SettingsActivity.this)) {
                    SettingsActivity.this.updateIntentActionFromFragment();
                    SettingsActivity.this.dualPanel = false;
                    SettingsActivity.this.setUpFragments(null);
                    CommonLaunchUtils.reportOrientation(SettingsActivity.this, SettingsActivity.this.getResources().getConfiguration().orientation, SettingsActivity.this.getRectInfo().width(), SettingsActivity.this.getRectInfo().height());
                    return;
                }
                SettingsActivity.this.updateIntentActionFromFragment();
                SettingsActivity.this.dualPanel = true;
                SettingsActivity.this.setUpFragments(null);
            }

            @Override // com.samsung.android.sdk.multiwindow.SMultiWindowActivity.StateChangeListener
            public void onSizeChanged(Rect rect) {
                Log.d(SettingsActivity.TAG, "StateChangeListener: onSizeChanged: " + rect);
                CommonLaunchUtils.reportOrientation(SettingsActivity.this, SettingsActivity.this.getResources().getConfiguration().orientation, SettingsActivity.this.getRectInfo().width(), SettingsActivity.this.getRectInfo().height());
            }

            @Override // com.samsung.android.sdk.multiwindow.SMultiWindowActivity.StateChangeListener
            public void onZoneChanged(int zone) {
                Log.d(SettingsActivity.TAG, "StateChangeListener: onZoneChanged: " + zone);
            }
        });
    }

    @Override // com.lorvoro.app.BaseAppCompatActivity, android.app.Activity
    public void onDestroy() {
        super.onDestroy();
        releaseCloudService();
    }

    @Override // android.app.Activity, android.view.KeyEvent.Callback
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof EpdPageKeyEventInterface) {
            EpdUtils.handlePaginationKeyEvent(keyEvent, (EpdPageKeyEventInterface) currentFragment);
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override // com.lorvoro.app.BaseAppCompatActivity, android.app.Activity
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        setUpFragments(null);
    }

    @Override // com.lorvoro.app.BaseAppCompatActivity, androidx.appcompat.app.AppCompatActivity, android.app.Activity
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == 16908332) {
            if (EpdUtils.isEpd()) {
                onBackPressed();
                return true;
            }
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            int containerId = R.id.for_fragment;
            if (supportFragmentManager.getBackStackEntryCount() > 0 || !(getSupportFragmentManager().findFragmentById(containerId) instanceof SettingsHeaderFragment)) {
                onBackPressed();
            } else {
                super.onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override // android.app.Activity
    public void onPause() {
        try {
            super.onPause();
        } catch (Exception e) {
            Log.e(TAG, "SettingsActivity onPause error: " + e.getMessage());
        }
        this.needLaunchReader = false;
    }

    @Override // androidx.preference.PreferenceFragmentCompat.OnPreferenceStartFragmentCallback
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat preferenceFragmentCompat, Preference preference) {
        try {
            FragmentTransaction fragmentTransactionBeginTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransactionBeginTransaction.setTransition(4099);
            Class<?> cls = Class.forName(preference.getFragment());
            Fragment fragment = (Fragment) cls.newInstance();
            fragmentTransactionBeginTransaction.replace(R.id.for_fragment, fragment, preference.getKey());
            // Screens opened from the dual-panel header list replace the right pane without a back
            // stack entry and highlight the clicked row; every other case is pushed so back
            // returns to the previous screen.
            if (!this.dualPanel || !(preferenceFragmentCompat instanceof SettingsHeaderFragment)) {
                fragmentTransactionBeginTransaction.addToBackStack(null);
            } else if (preference instanceof HighlightedPreference) {
                ((SettingsHeaderFragment) preferenceFragmentCompat).highlightPreference((HighlightedPreference) preference);
            }
            fragmentTransactionBeginTransaction.commitAllowingStateLoss();
            invalidateOptionsMenu();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "onPreferenceStartFragment: " + e.toString());
            return true;
        }
    }

    @Override // android.app.Activity
    protected void onResume() {
        // Records settings as the previous screen for sign-in analytics and tags the active
        // component on every resume.
        super.onResume();
        AnalyticsManager.getSigninData().previousScreen = AnalyticsTypes.ScreenType.PROFILE_SETTINGS;
        AnalyticsManager.getInstance().tagActiveComponent("SETTINGS");
    }

    @Override // com.bn.cloud.CloudRequestService.ServiceListener
    public void onServiceConnectedBnCloudRequestSvc(CloudRequestService cloudRequestService) {
        this.mCloudService = cloudRequestService;
        if (getCurrentFragment() instanceof SettingsAboutFragment) {
            ((SettingsAboutFragment) getCurrentFragment()).getCurrentDate();
        }
    }

    @Override // com.bn.cloud.CloudRequestService.ServiceListener
    public void onServiceDisconnectedBnCloudRequestSvc() {
        releaseCloudService();
    }

    @Override // androidx.appcompat.app.AppCompatActivity, android.app.Activity
    public void setTitle(CharSequence charSequence) {
        super.setTitle(charSequence);
        NookStyle.setTitle(this, charSequence);
    }
}
