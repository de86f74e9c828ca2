/*
 * Hosts a web-based reading screen in a fragment and adds a native podcast player that the page
 * script drives. Unless the current profile is a child profile, it loads a URL built by Auth into
 * a NookWebView and exposes a JSI bridge. The bridge's callbacks for header, tabs, text options,
 * errors and playback are posted to the main thread and change the action bar, tabs, bottom bar
 * and menu. The options menu is rebuilt through invalidateOptionsMenu from state that those
 * callbacks leave in fields and in the bridge's share data. Podcast playback uses one MediaPlayer
 * created in initMediaPlayer and torn down in resetPlayer, which also owns a Wi-Fi lock and two
 * broadcast receivers; positions and volume are saved through EpdUtils and LaunchUtils so a
 * podcast resumes where it stopped. Page and volume keys, the up button, refresh and connectivity
 * changes check whether mPlayer is set to choose between page actions and player actions.
 */
package com.lorvoro.webapp.quickreads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.ConnectivityWatcher;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.FormatUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.views.EmptyStateView;
import com.bn.nook.widget.NookTabLayout;
import com.bn.nook.widget.NookWebView;
import com.google.android.material.appbar.AppBarLayout;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.ua.MessageLifecycleBroadcastReceiver;
import com.lorvoro.lib.epdcommon.EpdPageKeyEventInterface;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.EpdVolumeKeyEventInterface;
import com.lorvoro.lib.epdcommon.PodcastPlayerView;
import com.lorvoro.lib.globalnav.TargetConfiguration;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.view.BottomBarLayout;
import com.lorvoro.web.Auth;
import com.lorvoro.web.JSI;
import com.lorvoro.web.QRDownloadManager;
import com.lorvoro.web.ResourceManager;

import java.io.File;

import org.json.JSONException;

/**
 * Serves as the bridge's callback target, the text-settings dialog's font-size target, the e-paper
 * key handler, the pull-to-refresh listener, the player view's callback, the MediaPlayer's
 * prepared, error and completion listener and the connectivity listener, so most public methods
 * are entered from those sources rather than from the hosting activity.
 */
public class QuickReadsFragment extends Fragment implements JSI.JsiCallback, TextSettingsDialogFragment.FontSizeSettingInterface,
        EpdPageKeyEventInterface, EpdVolumeKeyEventInterface, SwipeRefreshLayout.OnRefreshListener, PodcastPlayerView.PocdcastPlayerCallback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, ConnectivityWatcher.ChangeListener {

    /**
     * Log tag, also used by the inner web clients.
     */
    private static String TAG = QuickReadsFragment.class.getSimpleName();
    /**
     * Name under which mJSI is exposed to page script by addJavascriptInterface, so scripts reach
     * it as a global object with this name.
     */
    private static String JS_INTERFACE_NAME = "JSNI";

    /**
     * Bridge between page script and this fragment; it is created only together with the web view,
     * so it stays null for child profiles, and it is nulled in onDestroy.
     */
    JSI mJSI;

    /**
     * Target page taken from the "qr_goto" extra or from handleGoto; refresh and the error-screen
     * retry reload it, while onRefresh and onResume pass null and load the root page instead.
     */
    private String qrGotoValue;
    /**
     * Text options JSON, written by showTextOptionsButton from the page and by setCurrentFontSize
     * from the dialog, and handed to each new TextSettingsDialogFragment.
     */
    private String textOptionsJson;
    /**
     * Drives the text-settings menu item in showOtherMenuItems; set by the page and forced back to
     * false whenever modifyHeader turns the header off.
     */
    private boolean showTextOptionsFlag;
    /**
     * Copied from modifyHeader's hideTools; while true the share item stays hidden even for a
     * shareable article.
     */
    private boolean mHideToolsButton;
    /**
     * True after onPageFinished and false after onReceivedError.
     */
    private boolean mPageLoaded;
    /**
     * Whether the open podcast plays from a file in the private qr-articles directory;
     * onStateChanged uses it to keep such a podcast playing when the connection drops.
     */
    private boolean mIsDownloaded;
    /**
     * Read from the arguments in onCreate and derived again from the selected tab in onRefresh;
     * passed to Auth.buildQrUrl on every reload.
     */
    private boolean mIsSerialReads = false;

    /**
     * Created in onCreateView on the main thread, so it posts to the main looper; bridge callbacks
     * use it before touching views. It is not created for child profiles.
     */
    private Handler mUiHandler;

    private NookWebView mWebView;
    private EmptyStateView mEmptyState;
    private SwipeRefreshLayout mPullToRefresh;
    private NookTabLayout mTablayout;
    private BottomBarLayout mBottomBarLayout;

    /**
     * Host activity, cast in onAttach; supplies the launch intent, the tab layout, the bottom bar,
     * the app bar offset and the selected tab index.
     */
    private QuickReadsActivity mQuickReadsActivity;
    /**
     * Answers reachability checks for reloads and podcast starts and calls onStateChanged on
     * changes; unregistered in onDestroy.
     */
    private ConnectivityWatcher mConnectivityWatcher;
    /**
     * Refresh action from the latest menu build; the sync animation methods swap its icon and do
     * nothing while it is null.
     */
    private MenuItem mRefreshItem;

    //Podcast -----
    String mPodcastID;
    /**
     * Together with mPodcastID and mIsDownloaded these describe the podcast loaded in mPlayer;
     * launchPodcastPlayback replaces them and restores the previous values when the new podcast
     * cannot start. For a downloaded podcast the URL holds a local file path instead of the stream
     * URL.
     */
    private String mPodcastUrl;
    private String mPodcastTitle;
    private String mPodcastAuthor;
    /**
     * Non-null only between initMediaPlayer and resetPlayer; a non-null player means a podcast
     * session is open, paused or not, and keys, refresh and the up button change behaviour on
     * that.
     */
    private MediaPlayer mPlayer = null;
    /**
     * Held from initMediaPlayer until resetPlayer so streaming keeps the Wi-Fi radio awake.
     */
    private WifiManager.WifiLock mWifiLock = null;
    /**
     * Both receivers are registered in initMediaPlayer and unregistered and nulled in resetPlayer,
     * so a non-null field means that registration is still active.
     */
    private AudioNoisyReceiver mAudioNoisyReceiver;
    private HomeButtonPressedReceiver mHomeButtonPressedReceiver;
    /**
     * Spinner shown while a podcast prepares and hidden once it is prepared, fails or is refused.
     */
    private ProgressBar mProgressBar;
    /**
     * Native player controls; they call back into this fragment after onPrepared sets the
     * callback.
     */
    private PodcastPlayerView mPlayerView;



    /**
     * Stores the tab choice in the fragment arguments, which survive recreation; onCreate reads it
     * back before the view exists, so the first reload already uses it.
     */
    public static QuickReadsFragment newInstance(boolean isSerialReads) {
        QuickReadsFragment quickReadsFragment = new QuickReadsFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_serial_reads", isSerialReads);
        quickReadsFragment.setArguments(args);
        return quickReadsFragment;
    }

    /**
     * The host must be a QuickReadsActivity; any other context makes this cast throw
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mQuickReadsActivity = (QuickReadsActivity) context;
    }

    /**
     * Builds one of two layouts. A child profile gets a layout without the web view, so mWebView,
     * mJSI, mUiHandler and the watcher stay null and the methods that check mWebView do nothing.
     * Otherwise the web view is wired to its clients and bridge and the first page load starts
     * here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = null;

        if (Profile.getCurrentProfileInfo(getActivity().getContentResolver()).isChild()) {
            rootView = inflater.inflate(R.layout.quickreads_child_profile, container, false);
        } else {
            rootView = inflater.inflate(R.layout.activity_quick_reads, container, false);
            mPullToRefresh = rootView.findViewById(R.id.pulltorefresh);
            if (null != mPullToRefresh) {
                mPullToRefresh.setOnRefreshListener(this);
                // The distance is in pixels; 2000 makes a refresh need a long drag.
                mPullToRefresh.setDistanceToTriggerSync(2000);
            }

            mWebView = rootView.findViewById(R.id.qr_web_view);
            mWebView.setWebChromeClient(new MyWebChromeClient());
            mWebView.setWebViewClient(new MyWebViewClient());
            mJSI = new JSI(getContext(), mWebView, this);
            // Added before the first loadUrl below, so the object is present on the first page the
            // script runs in.
            mWebView.addJavascriptInterface(mJSI, JS_INTERFACE_NAME);
            mWebView.setVerticalScrollBarEnabled(false);

            // Registers this fragment for connectivity changes; the matching unregister is in
            // onDestroy.
            mConnectivityWatcher = new ConnectivityWatcher(getActivity(), this);

            mEmptyState = rootView.findViewById(R.id.empty_state_view);

            // Disable long press to avoid showing text context menu options
            mWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            // Trigger load
            mUiHandler = new Handler();

            // Cleared for each new view; afterwards only modifyHeader sets it.
            mHideToolsButton = false;
            Intent intent = mQuickReadsActivity.getIntent();
            qrGotoValue = null;
            // A launch with a "qr_goto" extra opens that page and keeps it as the refresh target;
            // without it the root page loads with a null target.
            if (intent != null) {
                if (intent.hasExtra("qr_goto")) {
                    qrGotoValue = intent.getStringExtra("qr_goto");
                    reload(qrGotoValue);
                } else {
                    reload();
                }
            }
        }

        // Looked up on the activity rather than on rootView, so these exist for child profiles
        // too; modifyHeader, switchTab and onResume use them.
        mTablayout = mQuickReadsActivity.findViewById(R.id.tab_layout);
        mBottomBarLayout = mQuickReadsActivity.findViewById(R.id.bottom_bar);
        MessageLifecycleBroadcastReceiver.build(this, getContext(), mBottomBarLayout);
        mPlayerView = rootView.findViewById(R.id.podcast_player_view);
        mProgressBar = rootView.findViewById(R.id.progress);
        return rootView;
    }

    /**
     * Runs before onCreateView, so mIsSerialReads comes from the arguments before the first
     * reload; setHasOptionsMenu makes onPrepareOptionsMenu run for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle b = getArguments();
        if (b != null) {
            mIsSerialReads = b.getBoolean("is_serial_reads");
        }
    }

    /**
     * Runs on each invalidateOptionsMenu, which bridge callbacks, onResume and onRefresh trigger
     * after changing share data or flags.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Cleared first so repeated builds do not stack copies of the inflated items; child
        // profiles end with an empty menu.
        menu.clear();
        if (!Profile.getCurrentProfileInfo(getActivity().getContentResolver()).isChild()) {
            getActivity().getMenuInflater().inflate(R.menu.menu_quick_reads, menu);

            showOtherMenuItems(menu);
            MenuItem item = menu.findItem(R.id.action_remove_qr_articles);
            // The remove-articles item stays visible only when getDirSize reports more than 0 for
            // the download directory.
            if (QRDownloadManager.getDirSize(getActivity()) <= 0 && item != null) {
                item.setVisible(false);
            }
            // Kept for the sync animation; it stays null for child profiles.
            mRefreshItem = menu.findItem(R.id.action_refresh);
        }
    }

    /**
     * Handles up, share, text settings, remove-articles and refresh; only the up case returns
     * true, the others fall through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // With a podcast open the up button asks first; the dialog's positive button (isLeaveQR
        // true) saves the position, stops the podcast and then takes the same back step as the
        // else branch.
        if (id == android.R.id.home) {
            if (mPlayer != null) {//Showing alert if audio is playing , when back is pressed
                showAlertDialog(getString(R.string.pause_podcast_title), getString(R.string.pause_podcast_msg), getString(R.string.pause_podcast_pos_button),
                        getString(R.string.pause_podcast_neg_button), false, true);
            } else {
                mJSI.setShareData(null); // remove the context menu items to avoid accidentally sharing the last article the user viewed
                mJSI.onBackButtonPressed();
            }

            return true;
        } else if (id == R.id.action_share) {
            try {
                mJSI.launchShare();
            } catch (JSONException e) {
                Toast.makeText(getActivity(), R.string.qr_share_error_str, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.action_text_settings) {

            // Any dialog still tagged "Dialog" is removed in the same transaction so only one
            // text-settings dialog exists, and the transaction goes on the back stack so back pops
            // the dialog.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment dialogFragment = getActivity().getSupportFragmentManager().findFragmentByTag("Dialog");
            if (dialogFragment != null) {
                ft.remove(dialogFragment);
            }
            ft.addToBackStack(null);
            TextSettingsDialogFragment newFragment = new TextSettingsDialogFragment();
            // The new dialog gets this fragment as its font-size target, the bridge and the latest
            // text options JSON.
            newFragment.setParentActivity((AppCompatActivity) getActivity(), this);
            newFragment.setJSIHandle(mJSI);
            newFragment.setTextOptionsJson(textOptionsJson);
            newFragment.show(ft, "Dialog");

        } else if (id == R.id.action_remove_qr_articles) {
            QRDownloadManager mQrDownloadManager = QRDownloadManager.getInstance();
            mQrDownloadManager.showWarningDialog(getActivity());
        } else if (id == R.id.action_refresh) {
            // Same confirmation as for up, but with isLeaveQR false so the positive button
            // refreshes instead of leaving.
            if (mPlayer != null) {//Showing alert if audio is playing , when refresh is pressed
                showAlertDialog(getString(R.string.pause_podcast_title), getString(R.string.pause_podcast_msg), getString(R.string.pause_podcast_pos_button),
                        getString(R.string.pause_podcast_neg_button), false, false);
            } else {
                // The icon animation starts here; onRefresh stops it at its end, as do
                // onPageFinished and onReceivedError.
                startSyncAnimation();
                onRefresh();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The bridge is torn down before the web view it is attached to.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mJSI != null) {
            mJSI.onDestroy();
            mJSI = null;
        }

        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }

        //Podcast
        EpdUtils.storePodcastLRP(getActivity(), mPodcastID, getCurrentPosition());
        // Runs after the position is stored above, because getCurrentPosition returns 0 once
        // mPlayer is released.
        resetPlayer();

        if (mAudioNoisyReceiver != null) {
            getActivity().unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiver = null;
        }

        if (mHomeButtonPressedReceiver != null) {
            getActivity().unregisterReceiver(mHomeButtonPressedReceiver);
            mHomeButtonPressedReceiver = null;
        }

        if (mConnectivityWatcher != null) {
            mConnectivityWatcher.unregister();
        }

        // Hands the fragment to the application's leak watcher after teardown.
        NookApplication.watchMemoryLeaks(this);

    }

    /**
     * Resumes the web view and the timers onPause paused, and reloads when the page was blanked.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mWebView != null) {
            mWebView.onResume();
            mWebView.resumeTimers();

            // about:blank is loaded by onTrimMemory and by onReceivedError, so returning to the
            // screen after either one loads the root page again.
            if ("about:blank".equals(mWebView.getUrl())) {
                // the page was cleared, load it again
                reload();
            }

            // The title is set here and cleared in onPause.
            mJSI.setQRParentActivityTitle("NOOK Reads");
            getActivity().invalidateOptionsMenu();
        }
        // Runs for child profiles too, since it does not depend on the web view.
        TargetConfiguration.saveCurrentTarget(TargetConfiguration.Target.QUICKREADS);
        mBottomBarLayout.setSelected(TargetConfiguration.Target.QUICKREADS);
    }

    /**
     * Clears the title and pauses the web view; pauseTimers acts on every WebView in the process,
     * and onResume undoes it.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mWebView != null) {
            mJSI.setQRParentActivityTitle(null);
            mWebView.onPause();
            mWebView.pauseTimers();
        }
    }

    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory: " + level);
        CrashTracker.leaveBreadcrumb("QuickReadsFragment.onTrimMemory: " + level);
        if (mWebView != null) {

            // TRIM_MEMORY_UI_HIDDEN and every higher level mean the UI is no longer visible; the
            // page is dropped and history cleared so back cannot return to it, and onResume then
            // sees about:blank and reloads.
            if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                // The Quick Reads app is in the background
                mWebView.stopLoading();
                mWebView.clearHistory();
                mWebView.loadUrl("about:blank");
            }
        }
    }

    /**
     * Swaps in the animated icon and starts it when it is an AnimationDrawable; stopSyncAnimation
     * replaces it with the static icon, which ends the animation.
     */
    private void startSyncAnimation() {
        if (mRefreshItem != null) {
            mRefreshItem.setIcon(R.drawable.bn_ic_ab_sync_anim);
            Drawable drawable = mRefreshItem.getIcon();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).start();
            }
        }
    }

    private void stopSyncAnimation() {
        if (mRefreshItem != null) {
            mRefreshItem.setIcon(R.drawable.bn_ic_ab_sync);
        }
    }

    /**
     * Ends the pull-to-refresh spinner; a no-op for child profiles.
     */
    private void stopPullToRefresh() {
        if (mPullToRefresh != null) {
            mPullToRefresh.setRefreshing(false);
        }
    }

    /**
     * A null target makes Auth.buildQrUrl give the root page.
     */
    private void reload() {
        reload(null);
    }

    public NookWebView getWebView() {
        return mWebView;
    }

    /** Opens the page that a later "qr_goto" names; the retry of showError opens it again. */
    public void handleGoto(String target) {
        // Stored before loading so refresh and the error retry reach the same page; without a web
        // view only the value is kept.
        qrGotoValue = target;
        if (mWebView != null) {
            reload(target);
        }
    }

    /** Loads the page again when the web content is due for a refresh. */
    public void refresh() {
        if (mWebView != null) {
            reload(qrGotoValue);
        }
    }

    /**
     * Same as refresh.
     */
    public void refreshOnResume() {
        refresh();
    }

    /**
     * Builds the URL from the target and the tab flag and compares it with the URL on screen.
     */
    protected void reload(String targetUrl) {
        Log.d(TAG, "reload");
        String url = Auth.buildQrUrl(mWebView.getContext(),targetUrl,mIsSerialReads);

        String currentWebAddress = mWebView.getUrl();
        Log.d(TAG, "Loading URL " + url + " Current URL: " + currentWebAddress);
        // When the built URL equals the one on screen exactly, WebView.reload fetches it again and
        // the bridge's root URL stays as it is; any other URL is loaded and also recorded as the
        // new root.
        if (currentWebAddress != null && currentWebAddress.equals(url)) {
            // Just reload if it's the same URL.

            mWebView.reload();
        } else {

            mWebView.loadUrl(url);
            mJSI.setRootUrl(url);
        }
    }

    /**
     * Opens the get-connected screen only when the watcher reports the internet as unreachable;
     * without a watcher it does nothing. The web view's context must be an Activity for the cast.
     */
    private void showGetConnectedIfNecessary() {
        Log.d(TAG, "showGetConnectedIfNecessary");
        if (mConnectivityWatcher != null) {
            boolean connected = !mConnectivityWatcher.isInternetUnreachable();
            Log.d(TAG, "showGetConnectedIfNecessary: connected = " + connected);
            if (!connected) {
                // Prompt the user to get connected
                CommonLaunchUtils.launchGetConnected((Activity) mWebView.getContext(), getString(R.string.app_label_nook_reader));
            }
        }
    }

    // EpdPageKeyEventInterface
    @Override
    public void onNextPageKeyEvent(KeyEvent event) {
        // Only key-down acts, so one press does one step. While a podcast session is open this key
        // lowers the volume; otherwise it clicks the page's page-down control through a
        // javascript: URL.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        //Podcast playback
        if (mPlayer != null) {
            updateVolume(false);
        } else {
            if (mWebView != null) {
                mWebView.loadUrl("javascript:document.querySelector('.epd-controls .page-down').click()");
            }
        }
    }

    @Override
    public void onPreviousPageKeyEvent(KeyEvent event) {
        // Mirror of the next-page key: raises the volume with a player open, otherwise clicks the
        // page-up control.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        //Podcast playback
        if (mPlayer != null) {
            updateVolume(true);
        } else {
            if (mWebView != null) {
                mWebView.loadUrl("javascript:document.querySelector('.epd-controls .page-up').click()");
            }
        }
    }

    // EpdVolumeKeyEventInterface
    @Override
    public void onVolumeUpKeyEvent(KeyEvent event) {
        // Volume keys act only on key-down and only while mPlayer exists; otherwise nothing
        // happens here.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        if (mPlayer != null) {
            updateVolume(true);
        }
    }

    @Override
    public void onVolumeDownKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        if (mPlayer != null) {
            updateVolume(false);
        }
    }

    /**
     * Called by the text-settings dialog; the JSON is kept so the next dialog opens with these
     * options.
     */
    public void setCurrentFontSize(String textOptionsJson) {
        this.textOptionsJson = textOptionsJson;
    }

    /**
     * Bridge callbacks this screen does not act on.
     */
    @Override
    public void showMenuAsync(String typeStr, int creatorKey, int cfiKey, int selKey, int x, String title, String tag, String types) {
        // no-op
    }

    @Override
    public void showContextualMenu(String menuStr, int selKey, int offset) {
        // no-op
    }

    /**
     * Posted to mUiHandler so the view changes run on the main thread whoever calls. The retry
     * button hides the state and reloads qrGotoValue, so a page opened through qr_goto or
     * handleGoto is retried rather than the root.
     */
    @Override
    public void showError() {
        mUiHandler.post(() -> {
            mEmptyState.setCategory(EmptyStateView.EmptyStateCategory.GENERAL_ERROR);
            mEmptyState.setVisibility(View.VISIBLE);
            mEmptyState.findViewById(R.id.button_browse).setOnClickListener(v -> {
                mEmptyState.setVisibility(View.GONE);
                reload(qrGotoValue);
            });

        });
    }

    /**
     * Attaches AppBarLayout.ScrollingViewBehavior to the content container when enabled, so it
     * scrolls with the app bar, or removes the behavior; setLayoutParams applies the change. The
     * container must sit in a CoordinatorLayout, as the cast requires.
     */
    private void enableCoordinatorLayoutForTab(boolean isEnable) {
        View fragmentContainer = mQuickReadsActivity.findViewById(R.id.content);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fragmentContainer.getLayoutParams();
        if (isEnable) {
            layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        } else {
            layoutParams.setBehavior(null);
        }
        fragmentContainer.setLayoutParams(layoutParams);
    }

    // JSI interface - from JS
    @Override
    public void showGetConnected() {
        // Called from page script; the prompt appears only when offline.
        showGetConnectedIfNecessary();
    }

    /**
     * Runs the activity's back handling on the main thread.
     */
    @Override
    public void goBack() {
        mUiHandler.post(() -> getActivity().onBackPressed());
    }

    /**
     * Back key from the activity: while modifyHeader has the up button on, the page goes back
     * inside itself; otherwise the activity finishes. Without an action bar nothing happens.
     */
    public void handleBackKey() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
                mJSI.setShareData(null); // remove the context menu items to avoid accidentally sharing the last article the user viewed
                mJSI.onBackButtonPressed();
            } else {
                getActivity().finish();
            }
        }
    }

    @Override
    public void invalidateWebview(final int x, final int y) {
        // If user click at a location, generate a fake touch event to invalidate
        // the webview so that the layout diff will be refreshed.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted task, since the fragment can be destroyed between
                // posting and running.
                if (mWebView == null) {
                    return;
                }
                // Only a down event at (x, y) is sent, with down time and event time both set to
                // now and no meta state.
                MotionEvent motionEventDown = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
                mWebView.dispatchTouchEvent(motionEventDown);
                mWebView.invalidate();
            }
        });
    }

    /**
     * Both values are written on the main thread before invalidateOptionsMenu, so the rebuilt menu
     * sees the new flag and JSON together.
     */
    @Override
    public void showTextOptionsButton(final boolean showFlag, final String json) {

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                showTextOptionsFlag = showFlag;
                textOptionsJson = json;
                getActivity().invalidateOptionsMenu();

            }
        });
    }

    public JSI getJSI() {
        return mJSI;
    }

    @Override
    public void modifyHeader(final boolean enabled, final String title, final String backgroundColor, final boolean hideTools, final boolean hideBackButton) {
        Log.d(TAG, "modifyHeader : enabled: " + enabled + " Title: " + title + " BackgroundColor: " + backgroundColor +
                " HideTools: " + hideTools + " HideBottomBar: " + hideBackButton);
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skipped once the fragment is detached, since getActivity would return null then.
                if (!isAdded()) {
                    return;
                }
                if (enabled) {
                    // Enabling the header also asks the page for product info, which feeds the
                    // share item.
                    getProductInfo();
                }
                // Update the action bar title and up button
                if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                    // Example: enabled with an empty title keeps the current title, disabled with
                    // an empty title shows the default app label, and any non-empty title is shown
                    // as given.
                    if (!TextUtils.isEmpty(title)) {
                        NookStyle.setTitle(((AppCompatActivity) getActivity()), title);
                    } else {
                        if (!enabled) {
                            NookStyle.setTitle(((AppCompatActivity) getActivity()), getString(R.string.app_label_readouts));
                        }
                    }

                    // The up button follows enabled; handleBackKey reads this option to choose
                    // between page back and finishing.
                    NookStyle.setDisplayHomeAsUpEnabled(((AppCompatActivity) getActivity()), enabled);
                }

                // If the header is enabled, we should hide the bottom nav
                if (enabled) {
                    // The tabs and bottom bar hide while the header is on, and the web view gets
                    // the app bar offset.
                    mTablayout.setVisibility(View.GONE);
                    mBottomBarLayout.setVisibility(View.GONE);
                    mWebView.setOffset(mQuickReadsActivity.getAppBarOffset());
                    // Detach the scrolling behavior while the header is shown
                    if (DeviceUtils.isPhone(getActivity())) {
                        enableCoordinatorLayoutForTab(false);
                    }
                } else {
                    mTablayout.setVisibility(View.VISIBLE);
                    mBottomBarLayout.setVisibility(View.VISIBLE);
                    // Turning the header off also hides the text-settings item on the next menu
                    // build.
                    showTextOptionsFlag = false;
                    if (DeviceUtils.isPhone(getActivity())) {
                        enableCoordinatorLayoutForTab(true);
                    }
                }
                // Stored before invalidating the menu so showOtherMenuItems sees it.
                mHideToolsButton = hideTools;
                ((AppCompatActivity) getActivity()).invalidateOptionsMenu();
            }
        });
    }

    /**
     * Runs on the main thread and selects each tab whose label, with spaces removed, equals
     * tabName ignoring case; a tab labelled "My Tab" matches "mytab". With no match the selection
     * stays.
     */
    @Override
    public void switchTab(String tabName) {
        mUiHandler.post(() -> {
            for (int i = 0; i < mTablayout.getTabCount(); i++) {
                if (mTablayout.getTabAt(i).getText().toString().replace(" ", "").equalsIgnoreCase(tabName))
                    mTablayout.getTabAt(i).select();
            }
        });

    }

    /**
     * Sends page console output to the log; returning true marks each message as handled.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // You'll see debug messages in your logcat
            Log.d(TAG, "onConsoleMessage(): message: " + consoleMessage.message() + ", line: " + consoleMessage.lineNumber() + " sourceID: " + consoleMessage.sourceId());
            return true;
        }
    }

    /**
     * Stops the refresh indicators, tracks load state and serves local resources for the web view.
     */
    private class MyWebViewClient extends NookWebView.NookWebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if(mWebView != null) {
                final boolean blank = "about:blank".equalsIgnoreCase(url);
                // -1 is opaque white and 0 fully transparent as ARGB colour ints, so a blank page
                // shows white and other pages draw over a transparent view.
                mWebView.setBackgroundColor(blank ? -1 : 0);
            }
        }

        /**
         * Each finished load stops both refresh indicators and asks the page for its readouts
         * version.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            stopPullToRefresh();
            stopSyncAnimation();
            mPageLoaded = true;
            getReadoutsHtmlVersion();
        }

        /**
         * A failed load stops the indicators and blanks the page, then shows the connect prompt
         * when offline or the retryable error state otherwise; the blank page also makes onResume
         * reload later.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            stopPullToRefresh();
            stopSyncAnimation();
            mPageLoaded = false;
            if(mWebView != null) {
                mWebView.loadUrl("about:blank");
            }

            if (mConnectivityWatcher.isInternetUnreachable()) {
                showGetConnectedIfNecessary();

            } else {
                showError();

            }
        }

        /**
         * Checks ResourceManager for a local copy of each requested URL first; a null reply lets
         * the default handling fetch it over the network.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Log.d(TAG, "shouldInterceptRequest: " + url);
            // if our resource manager has a matching resource, we'll inject that, otherwise, we'll
            // let the webview load from the remote url as usual
            WebResourceResponse response = ResourceManager.createLocalResourceResponse(url);
            if (response != null) {
                return response;
            }

            return super.shouldInterceptRequest(view, url);
        }


    }

    /**
     * Runs getProductInfo() in the page. The callback gets the result as JSON text, so a missing
     * value arrives as the string "null" and clears the share data; anything else is unescaped and
     * stored, and the menu is rebuilt so the share item can appear.
     */
    private void getProductInfo() {
        Log.d(TAG, "getProductInfo()");

        ValueCallback callback = (ValueCallback<String>) jsonInfo -> {
            Log.d(TAG, "onReceiveValue: " + jsonInfo);
            if ("null".equals(jsonInfo)) {
                mJSI.setShareData(null);
            } else {
                mJSI.setShareData(FormatUtils.unEscapeString(jsonInfo));
            }
            getActivity().invalidateOptionsMenu();
        };

        mJSI.evaluateJavaScript("getProductInfo()", callback);
    }

    /**
     * Asks the page for its readouts version after each load and passes it unescaped to the
     * bridge; a null or "null" result leaves the stored version as it was. Returns early once the
     * bridge is destroyed.
     */
    private void getReadoutsHtmlVersion() {
        Log.d(TAG, "getReadoutsHtmlVersion");
        if (mJSI == null) {
            return;
        }

        // Create the callback to get the WebView's response
        ValueCallback callback = (ValueCallback<String>) version -> {
            Log.d(TAG, "Readout Version: " + version);

            if (version != null && !"null".equals(version)) {
                mJSI.setHtmlReadoutsVersion(FormatUtils.unEscapeString(version));


            }
        };

        mJSI.evaluateJavaScript("getHtmlReadoutsVersion()", callback);

    }

    /**
     * Share starts hidden on each build. It is shown only when the bridge holds non-empty share
     * data, isSerialReads is false, mHideToolsButton is false and isShareable returns true; a JSON
     * parse error keeps it hidden. The text-settings item just follows showTextOptionsFlag.
     */
    private void showOtherMenuItems(Menu menu) {
        MenuItem shareMenu = menu.findItem(R.id.action_share);
        MenuItem textOptionsMenu = menu.findItem(R.id.action_text_settings);

        shareMenu.setVisible(false);
        textOptionsMenu.setVisible(showTextOptionsFlag);
        if (mJSI == null || mJSI.getShareData() == null || mJSI.getShareData().isEmpty() || mJSI.isSerialReads()) {
            // Do nothing, no product info to display
        } else {
            boolean isShareable = false;
            try {
                if (!mHideToolsButton) {
                    isShareable = mJSI.isShareable();
                    shareMenu.setVisible(isShareable);
                }
            } catch (JSONException ex) {
                Log.d(TAG, "Encountered Problem while parsing article");
            }
        }
    }

    //REFRESH
    @Override
    public void onRefresh() {

        // When reachable, share data is cleared, the tab flag is read again, the root page reloads
        // and any open podcast is saved, stopped and hidden; when unreachable a dialog offers the
        // Wi-Fi settings. Both paths end by stopping the refresh indicators.
        Log.d(TAG, "onRefresh");
        if (!mConnectivityWatcher.isInternetUnreachable()) {

            mJSI.setShareData(null); // remove the context menu items to avoid accidentally sharing the last article the user viewed
            // Example: selected tab 0 gives false, tab 1 or any other index gives true.
            mIsSerialReads = mQuickReadsActivity.getSelectedTab() == 0 ? false : true;
            // reload() passes a null target, so a refresh returns to the root page even after a
            // qr_goto.
            reload();
            mQuickReadsActivity.invalidateOptionsMenu();

            // The position is stored before resetPlayer, since getCurrentPosition falls to 0 once
            // the player is released.
            if (mPlayer != null) {
                EpdUtils.storePodcastLRP(getActivity(), mPodcastID, getCurrentPosition());
                resetPlayer();
                hidePlayerView();
            }
        } else {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mQuickReadsActivity);
            alertDialog.setTitle(R.string.dialog_error_connect_title);
            alertDialog.setPositiveButton(R.string.dialog_error_connect_button, (dialog, which) -> {
                CommonLaunchUtils.openWifiSettings(mQuickReadsActivity, !(mQuickReadsActivity instanceof Activity));
                dialog.dismiss();
            });
            alertDialog.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                dialog.dismiss();
            });
            alertDialog.setMessage(mQuickReadsActivity.getString(R.string.dialog_error_connect_msg));
            AlertDialog alert = alertDialog.create();
            alert.show();
        }
        stopPullToRefresh();
        stopSyncAnimation();
    }

    // CONNECTIVITY LISTENER
    @Override
    public void onStateChanged(boolean connected) {
        // Only a loss of connection acts here; regaining it does nothing. A podcast playing from a
        // local file keeps the screen as it is, otherwise onRefresh runs and takes its reachable
        // or unreachable path.
        if (!connected) {
            if (mPlayer != null && mIsDownloaded) {
                Log.d(TAG, "Do not refresh as a downloaded podcast is playing");
                return;
            }
            onRefresh();
        }
    }


    // PODCAST PLAYBACK

    //JS triggered methods

    //Checking if the currently playing podcast id matches play function call when a new podcast id is generated
    @Override
    public boolean isPodcastPlaying(String id) {
        // When the id is the open podcast, the player view is refreshed on the UI thread and the
        // real playing state is returned; any other id returns false.
        if (mPlayer != null && mPodcastID.equals(id)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatePlayerView();
                }
            });

            return isPlaying();
        }
        return false;
    }

    //Play/Pause call
    @Override
    public void playPodcast(String podcastID, String podcastAuthor, String podcastUrl, boolean isYa, boolean playFlag, final boolean downLoadedFlag) {

        // Checked first: without an audio output the page's play button for this id is switched
        // back off and nothing else happens.
        if (!isAudioOutputConnected()) {
            //Turns off play button in the current podcast playing
            mJSI.callbackWebView("playbackStatus", "'" + podcastID + "' , " + false);
            return;
        }

        // The open podcast only toggles play or pause and syncs the view; a different podcast
        // starts from scratch only when playFlag is true, so a pause for a podcast that is not
        // loaded is ignored.
        if (mPlayer != null && mPodcastID != null && mPodcastID.equals(podcastID)) {
            setPlaybackStatus(playFlag);
            setPlaybackState(isPlaying());
        } else {
            if (playFlag) {
                // Show progress bar
                showProgressBar();

                //Start up a new podcast
                launchPodcastPlayback(podcastID, podcastAuthor, podcastUrl, isYa, downLoadedFlag);

            }
        }

    }

    /**
     * Switches the podcast fields to the new podcast but keeps the old values in locals so each
     * failing path can roll them back.
     */
    private void launchPodcastPlayback(String podcastID, String podcastAuthor, String podcastUrl, boolean isYa, final boolean downLoadedFlag) {
        final String previousID = mPodcastID;
        final String previousAuthor = mPodcastAuthor;
        final String previousUrl = mPodcastUrl;
        final String previousTitle = mPodcastTitle;
        final boolean previousDownloaded = mIsDownloaded;
        mPodcastID = podcastID;
        mPodcastAuthor = podcastAuthor;
        mPodcastUrl = podcastUrl;
        mIsDownloaded = downLoadedFlag;

        if (isYa) {
            mPodcastTitle = getString(R.string.podcast_ya_title);
        } else {
            mPodcastTitle = getString(R.string.podcast_title);
        }
        // Example: a downloaded podcast with id "abc" looks for abc.mp3 in qr-articles; when that
        // file is missing the stream URL is put back and the podcast is treated as streamed.
        if (!TextUtils.isEmpty(mPodcastUrl) && !TextUtils.isEmpty(mPodcastID)) {
            if (mIsDownloaded) {
                mPodcastUrl = getDownloadUri();

                if (mPodcastUrl == null) {
                    mPodcastUrl = podcastUrl;
                    mIsDownloaded = false;
                }
            }
            // A streamed podcast cannot start offline: the spinner hides, an error dialog with
            // only a dismiss button appears, the page's play button turns off and all fields
            // revert to the previous podcast.
            if (!mIsDownloaded && mConnectivityWatcher.isInternetUnreachable()) {
                hideProgressBar();
                showAlertDialog(getString(R.string.podcast_generic_error_title), getString(R.string.no_internet_error), null,
                        getString(R.string.podcast_generic_error_button), false, false);
                //Turns off play button in the current podcast playing
                mJSI.callbackWebView("playbackStatus", "'" + mPodcastID + "' , " + false);
                mPodcastID = previousID;
                mPodcastAuthor = previousAuthor;
                mPodcastUrl = previousUrl;
                mPodcastTitle = previousTitle;
                mIsDownloaded = previousDownloaded;
            } else {
                // A previous player is saved under the previous id and released first, and the
                // page is told that podcast stopped, so one player and one set of receivers exist
                // at a time.
                if (mPlayer != null) {
                    EpdUtils.storePodcastLRP(getActivity(), previousID, getCurrentPosition());
                    resetPlayer();
                    mJSI.callbackWebView("playbackStatus", "'" + previousID + "' , " + false);
                }
                // initMediaPlayer must run before setUpPlayback, which resets and prepares the new
                // player; playback starts later in onPrepared.
                initMediaPlayer();
                setUpPlayback();
            }
        } else {
            // A missing URL or id leaves everything as it was: the previous values are put back.
            Log.e(TAG, "Podcast Url or Id null");
            mPodcastID = previousID;
            mPodcastAuthor = previousAuthor;
            mPodcastUrl = previousUrl;
            mPodcastTitle = previousTitle;
            mIsDownloaded = previousDownloaded;
        }
    }

    /**
     * Counts only Bluetooth A2DP or a wired headset as output; without either it shows an error
     * dialog whose button also resets the player, hides the spinner and returns false.
     */
    @Override
    public boolean isAudioOutputConnected() {

        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (!audioManager.isBluetoothA2dpOn() && !audioManager.isWiredHeadsetOn()) {

            showAlertDialog(getString(R.string.podcast_generic_error_title), getString(R.string.no_audio_output_connected_error), null,
                    getString(R.string.podcast_generic_error_button), true, false);
            hideProgressBar();
            return false;
        }
        return true;
    }


    /**
     * Creates the player and each resource resetPlayer releases: a partial wake lock through
     * setWakeMode, a Wi-Fi lock and the two receivers. The listeners route preparation, completion
     * and errors back to this fragment.
     */
    public void initMediaPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setWakeMode(getActivity(), PowerManager.PARTIAL_WAKE_LOCK);
        // Uses the application context for the Wi-Fi service and acquires the lock at once;
        // resetPlayer releases it.
        mWifiLock = ((WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Playback_Lock");
        mWifiLock.acquire();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);

        //Register dynamic receivers for pause/started of audio
        IntentFilter mAudioIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Media buttons reach the same receiver as the becoming-noisy event, such as when
        // headphones are unplugged.
        mAudioIntentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        mAudioNoisyReceiver = new AudioNoisyReceiver();
        getActivity().registerReceiver(mAudioNoisyReceiver, mAudioIntentFilter);

        //Home button pressed
        IntentFilter filter = new IntentFilter("com.lorvoro.action.HOME_KEY_PRESSED");
        // Listens for a custom home-key action; while the screen is not locked, a home press stops
        // the podcast.
        mHomeButtonPressedReceiver = new HomeButtonPressedReceiver();
        getActivity().registerReceiver(mHomeButtonPressedReceiver, filter);
    }

    /**
     * Returns the absolute path of the id plus ".mp3" in the private qr-articles directory, or
     * null when no such file exists.
     */
    private String getDownloadUri() {
        File qrDir = getActivity().getDir("qr-articles", Context.MODE_PRIVATE);
        String id = mPodcastID + ".mp3";

        File file = new File(qrDir, id);
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * The player is reset before the data source is set; a local file goes through a parsed Uri
     * with the activity context, a stream through its URL string. Any failure shows an error
     * dialog that resets the player on dismissal.
     */
    private void setUpPlayback() {
        mPlayer.reset();
        try {
            if (mIsDownloaded) {
                mPlayer.setDataSource(getActivity(), Uri.parse(mPodcastUrl));
            } else {
                mPlayer.setDataSource(mPodcastUrl);
            }
            // Returns at once; onPrepared or onError follows.
            mPlayer.prepareAsync();          //Asynchronous preparation
        } catch (Exception e) {
            Log.e(TAG, "Error setting data source" + e);
            showAlertDialog(getString(R.string.podcast_generic_error_title), getString(R.string.podcast_generic_error_msg), null,
                    getString(R.string.podcast_generic_error_button), true, false);
        }
    }

    /**
     * Synchronized on the fragment; each resource is released only if held and then nulled, so a
     * second call does nothing.
     */
    final synchronized void resetPlayer() {
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        if (mAudioNoisyReceiver != null) {
            getActivity().unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiver = null;
        }

        if (mHomeButtonPressedReceiver != null) {
            getActivity().unregisterReceiver(mHomeButtonPressedReceiver);
            mHomeButtonPressedReceiver = null;
        }
        if (mWifiLock != null) {
            mWifiLock.release();
            mWifiLock = null;
        }
    }

    /**
     * Resumes from the stored position only when it is above 0, applies the saved volume and
     * starts playback, then on the UI thread hooks up the player view, fills it and hides the
     * spinner.
     */
    @Override
    public void onPrepared(final MediaPlayer mp) {
        int currentPos = EpdUtils.getPodcastLrp(getActivity(), mPodcastID);
        //checking last reading position and seek to the position and start playing the podcast else
        // start from initial position
        if (currentPos > 0) {
            mp.seekTo(currentPos);
        }
        int volume = LaunchUtils.getPodcastVolume(getActivity());
        setPlayerVolume(volume);
        mp.start();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mPlayerView.setPlayerCallback(QuickReadsFragment.this);
                updatePlayerView();
                mProgressBar.setVisibility(View.GONE);

            }
        });

    }

    /**
     * Releases everything, then stores 0 so the next play of this podcast starts from the
     * beginning, and on the UI thread hides the player and turns the page's play button off.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        resetPlayer();
        EpdUtils.storePodcastLRP(getActivity(), mPodcastID, 0);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePlayerView();
                //Turns off play button in the current podcast playing
                mJSI.callbackWebView("playbackStatus", "'" + mPodcastID + "' , " + false);

            }
        });


    }

    /**
     * Hides the spinner and shows the generic error dialog, whose dismiss resets the player.
     * Returning false makes MediaPlayer call onCompletion afterwards.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer callback - onError " + what + " Extra " + extra);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
            }
        });
        showAlertDialog(getString(R.string.podcast_generic_error_title), getString(R.string.podcast_generic_error_msg), null,
                getString(R.string.podcast_generic_error_button), true, false);
        return false;
    }

    /**
     * Spinner changes go through runOnUiThread because callers include bridge callbacks.
     */
    private void showProgressBar() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgressBar() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Plays or pauses the open player; a no-op without one.
     */
    private void setPlaybackStatus(boolean play) {
        if (mPlayer != null) {
            if (play) {
                mPlayer.start();
            } else {
                mPlayer.pause();
            }
        }
    }


    /**
     * Builds the confirmation and error dialogs used around playback. A null positiveButton gives
     * a dialog with only the negative button. Positive saves the position, stops the podcast, then
     * goes back in the page when isLeaveQR is true or refreshes otherwise. Negative dismisses and,
     * when resetPlayer is true, also stops the podcast and turns off the page's play button;
     * otherwise playback goes on.
     */
    private void showAlertDialog(String title, String message, String positiveButton, String negativeButton, final boolean resetPlayer, final boolean isLeaveQR) {
        AlertDialog.Builder builder = new
                AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);

        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, (dialog, which) -> {

                EpdUtils.storePodcastLRP(getActivity(), mPodcastID, getCurrentPosition());
                resetPlayer();
                hidePlayerView();
                dialog.dismiss();
                if (isLeaveQR) {
                    mJSI.setShareData(null); // remove the context menu items to avoid accidentally sharing the last article the user viewed
                    mJSI.onBackButtonPressed();
                } else {
                    startSyncAnimation();
                    onRefresh();
                }
            });
        }
        builder.setNegativeButton(negativeButton, (dialog, which) -> {
                    dialog.dismiss();
                    if (resetPlayer) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetPlayer();
                                hidePlayerView();
                                //Turns off play button in the current podcast playing
                                mJSI.callbackWebView("playbackStatus", "'" + mPodcastID + "' , " + false);

                            }
                        });
                    }
                }
        );
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Fills the player view from the open player and starts a once-per-second update of time and
     * progress; with no player it does nothing.
     */
    private void updatePlayerView() {
        if (mPlayer != null) {
            mPlayerView.setVisibility(View.VISIBLE);
            mPlayerView.setPodcastTitle(mPodcastTitle);
            mPlayerView.setPodcastAuthor(mPodcastAuthor);
            mPlayerView.setProgressBarMax(getDuration());
            mPlayerView.setPlaybackState(isPlaying());

            int initialVolume = LaunchUtils.getPodcastVolume(getActivity());
            mPlayerView.setInitialVolume(initialVolume);

            mPlayerView.updateTimeAndProgressView(getDuration(), getCurrentPosition());
            // The runnable runs on the UI thread and then reposts itself through mHandler every
            // 1000 ms; the loop ends on the first run after resetPlayer clears mPlayer.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPlayer != null) {
                        mPlayerView.updateTimeAndProgressView(getDuration(), getCurrentPosition());
                        mHandler.postDelayed(this, 1000);
                    }
                }
            });

        }
    }

    /**
     * Only hides the view; the player itself is left as it is.
     */
    final void hidePlayerView() {
        mPlayerView.setVisibility(View.GONE);

    }

    //pause button
    @Override
    public void pause() {
        // Called from the player view and from mHandler; the page is told the podcast stopped even
        // when no player exists.
        if (mPlayer != null) {
            mPlayer.pause();
        }
        //Turns off play button in the current podcast playing
        mJSI.callbackWebView("playbackStatus", "'" + mPodcastID + "' , " + false);
    }

    //play button
    @Override
    public void play() {
        // Mirror of pause: starts the player if one exists and tells the page the podcast is
        // playing.
        if (mPlayer != null) {
            mPlayer.start();
        }
        //Turns on play button in the current podcast playing
        mJSI.callbackWebView("playbackStatus", "'" + mPodcastID + "' , " + true);
    }

    @Override
    public void replay() {
        // Jumps 15000 ms back from the current position; forward jumps the same amount ahead.
        if (mPlayer != null) {
            seekTo(getCurrentPosition() - 15000);
        }
    }

    @Override
    public void forward() {
        if (mPlayer != null) {
            seekTo(getCurrentPosition() + 15000);
        }
    }

    @Override
    public void seekTo(int position) {

        // No-op without a player; positions are in milliseconds.
        if (mPlayer != null) {
            mPlayer.seekTo(position);
        }
    }

    @Override
    public void setPlayerVolume(int volume) {
        // Maps the linear level to a logarithmic gain: volume 0 gives 0, volume 90 gives 1 - ln 10
        // / ln 100 = 0.5, volume 99 gives 1. The level is saved only when a player exists, so
        // onPrepared and updatePlayerView read back the last level actually applied.
        float logVolume = (float) (1 - (Math.log(100 - volume) / Math.log(100.0)));

        if (mPlayer != null) {
            mPlayer.setVolume(logVolume, logVolume);
            LaunchUtils.savePodcastVolume(getActivity(), volume);
        }

    }

    // Message 1 plays, message 2 pauses
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so media-button presses from AudioNoisyReceiver reach play,
        // pause and the view on the UI thread; updatePlayerView also uses this handler for its
        // progress loop.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    play();
                    setPlaybackState(true);
                    break;
                case 2:
                    pause();
                    setPlaybackState(false);
                    break;

            }

        }

    };

    /**
     * Reports false without a player.
     */
    private boolean isPlaying() {
        if (mPlayer != null) {
            return mPlayer.isPlaying();
        } else {
            return false;
        }
    }

    /**
     * Duration and position are in milliseconds and fall back to 0 without a player; code that
     * saves a position must read it before resetPlayer.
     */
    private int getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    private int getCurrentPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }


    /**
     * Posts the play or pause state to the player view on the UI thread.
     */
    private void setPlaybackState(final boolean play) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayerView.setPlaybackState(play);
            }
        });
    }

    /**
     * The view steps its own volume level and returns it; that level is then applied to the player
     * and saved.
     */
    private void updateVolume(boolean up) {
        int volume = mPlayerView.setVolume(up);
        setPlayerVolume(volume);

    }

    //AUDIO BECOMING NOISY RECEIVER
    private class AudioNoisyReceiver extends BroadcastReceiver {
        /**
         * A becoming-noisy event pauses a playing podcast and updates the view and the page.
         * Media-button events act only on key-down: play/pause toggles from the current state,
         * while play and pause send fixed messages to mHandler.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (isPlaying()) {
                    mPlayer.pause();
                    setPlaybackState(isPlaying());
                    //Turns off play button in the current podcast playing
                    mJSI.callbackWebView("playbackStatus", "'" + mPodcastID + "' , " + false);
                }
            } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {

                KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return;
                }
                int keyCode = keyEvent.getKeyCode();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if (isPlaying()) {
                            mHandler.sendEmptyMessage(2);
                        } else {
                            mHandler.sendEmptyMessage(1);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        mHandler.sendEmptyMessage(1);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        mHandler.sendEmptyMessage(2);
                        break;

                }

            }
        }
    }


    //Home PRESS RECEIVER
    private class HomeButtonPressedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lorvoro.action.HOME_KEY_PRESSED".equals(intent.getAction())) {
                // While the lock screen is not locked, the position is saved, the player released,
                // and on the UI thread the view is hidden and the page's play button turned off.
                if (!EpdUtils.isLockScreenLocked()) {
                    EpdUtils.storePodcastLRP(getActivity(), mPodcastID, getCurrentPosition());
                    resetPlayer();
                    getActivity().runOnUiThread(() -> {
                        hidePlayerView();
                        //Turns off play button in the current podcast playing
                        mJSI.callbackWebView("playbackStatus", "'" + mPodcastID + "' , " + false);
                    });
                }
            }
        }
    }

}
