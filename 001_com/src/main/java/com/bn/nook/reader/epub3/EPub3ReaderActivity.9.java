package com.bn.nook.reader.epub3;
import android.graphics.Point;
import android.webkit.JavascriptInterface;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.Callbacks;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.usage.AnalyticsManager;

import reader.ui.JsAudioPlayer;

import jsbridge.PageNavigationCallback;
import jsbridge.ReaderCallbacks;

import java.util.List;

import app.lrp.LastReadingPointManager;

import navigation.PageNavigator;

import org.json.JSONException;
import org.readium.nook.sdk.android.SpineItem;
import org.readium.nook.sdk.android.launcher.model.Page;
import org.readium.nook.sdk.android.launcher.model.PaginationInfo;

/**
 * Reader screen that receives page navigation and reader callbacks, including those from the page
 * script through the nested bridge class.
 */
public class EPub3ReaderActivity extends BaseAppCompatActivity implements PageNavigator, PageNavigationCallback, Callbacks {

    private List itemList;
    private Point viewportSize;
    private LastReadingPointManager lastReadingPointManager;
    public EPub3ReaderReceiver readerReceiver = new EPub3ReaderReceiver(this);
    private float scaleFactor = -1.0F;
    private String currentLocation;
    private boolean pageZoomed;
    private boolean contentShown;

    // JavaScript interface for callbacks
    public class EPub3ReaderJsInterface extends ReaderCallbacks {

        public final String TAG = "Epub3ReaderJsInterface";

        @Override
        @JavascriptInterface
        public void onReaderInitialized() {
            Log.d(TAG, "onReaderInitialized");
            // While recording, reader initialization is not forwarded to the UI thread at all.
            if (isRecording(EPub3ReaderActivity.this)) {
                return;
            }
            // JavascriptInterface methods are called on a WebView background thread, so work that
            // touches views is posted with runOnUiThread.
            runOnUiThread(() -> onReaderInitialized2());
        }

        @Override
        @JavascriptInterface
        public void onContentLoaded() {
            Log.d(TAG, "onContentLoaded");
            // With auto-turn enabled the page is not marked ready here and the first-load step is
            // skipped; refreshPages runs either way.
            if (! isAutoTurnEnabled(EPub3ReaderActivity.this)) {
                setPageReady(EPub3ReaderActivity.this, true);
                onContentFirstLoaded();
            }
            refreshPages(EPub3ReaderActivity.this);
        }

        @Override
        @JavascriptInterface
        public void onMediaOverlayCompleteCurrentPage() {
            Log.d(TAG, "onMediaOverlayCompleteCurrentPage");
            runOnUiThread(() -> onReaderReady());
        }

        @Override
        @JavascriptInterface
        public void onIsMediaOverlayAvailable(String animation) {
            Log.d(TAG, "onIsMediaOverlayAvailable:" + animation);
            runOnUiThread(() -> invalidateOptionsMenu());
        }

        @Override
        @JavascriptInterface
        public void onMediaOverlayStatusChanged(String value) {
            Log.d(TAG, "onMediaOverlayStatusChanged:" + value);
            // The menu refresh is posted before parsing, so it happens even when the status JSON
            // is invalid.
            runOnUiThread(() -> invalidateOptionsMenu());
            try {
                org.json.JSONObject json = new org.json.JSONObject(value);
                // Keep-awake follows isPlaying; without that key it is left as it was.
                if (json.has("isPlaying")) {
                    setKeepAwake(EPub3ReaderActivity.this, json.getBoolean("isPlaying"));
                }
            } catch (Exception e) {
                Log.e(TAG, "onMediaOverlayStatusChanged parse JSON error: " + e.getMessage());
            }
        }

        @Override
        @JavascriptInterface
        public void onViewportDidResize() {
            Log.d(TAG, "onViewportDidResize");
            runOnUiThread(() -> updateTurnEffect());
        }

        @Override
        @JavascriptInterface
        public void onUserDidTap() {
            Log.d(TAG, "onUserDidTap " + getViewportSize(EPub3ReaderActivity.this));
            onPageStateChanged(EPub3ReaderActivity.this);
        }

        @Override
        @JavascriptInterface
        public void onProcessInternalLink(String idref) {
            Log.d(TAG, "onProcessInternalLink: idref = " + idref);
            // On a match the loop passes i + 1, so the first spine item is requested as 1; with no
            // match nothing is navigated.
            int i = 0;
            for (; i < getSpineItems2(EPub3ReaderActivity.this).size(); i++) {
                if (((SpineItem) getSpineItems2(EPub3ReaderActivity.this).get(i)).getIdRef().equals(idref)) {
                    navigateToSpineIndex(i + 1, null);
                    return;
                }
            }
        }

        @Override
        @JavascriptInterface
        public void onPaginationChanged(String json) {
            Log.d(TAG, "onPaginationChanged: " + json);
            hideIndicatorFor(EPub3ReaderActivity.this);

            // determine which that idref we should read from
            try {
                // A malformed payload is only logged; the navigation, analytics and page-change
                // steps below still run for this callback.
                PaginationInfo paginationInfo = PaginationInfo.fromJson(json);
                List<Page> openPages = paginationInfo.getOpenPages();
                // Only the first open page sets the current idref and spine index; with an empty
                // list both keep their previous values.
                if (!openPages.isEmpty()) {
                    final Page page = openPages.get(0);
                    setCurrentIdref(EPub3ReaderActivity.this, page.getIdref());
                    setCurrentSpineIndex(EPub3ReaderActivity.this, page.getSpineItemIndex());
                    // Zoom is applied on the UI thread, while the idref and spine index above are
                    // set directly on the bridge thread.
                    runOnUiThread(() -> applyPageZoom(page));
                }
            } catch (JSONException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
            if (getNavigationHelper(EPub3ReaderActivity.this) == null) {
                AnalyticsManager.getInstance().contentConsumedData.stopOpenTimer();
                AnalyticsManager.getInstance().contentConsumedData.stopProductOpenTimer();
                refreshLayout(EPub3ReaderActivity.this);
            } else {
                refreshProgressUi(EPub3ReaderActivity.this);
            }
            if (getNavigationHelper(EPub3ReaderActivity.this).isLrpUpdateNeeded()) {
                getLastReadingPointManager().kickOffLrp();
            }
            refreshNavigation(EPub3ReaderActivity.this);
            if (getAuxWebView(EPub3ReaderActivity.this) != null) {
                Log.d(TAG, "onPaginationChanged: Call generate thumbnail. Remain size " + getCclHashes(EPub3ReaderActivity.this).size() + " with delay 5000 ms ");
                // Removing any pending 1001 message before posting a new one means a burst of page
                // changes yields one thumbnail run, 5000 ms after the last change rather than one
                // per change.
                getUiHandler2(EPub3ReaderActivity.this).removeMessages(1001);
                getUiHandler2(EPub3ReaderActivity.this).sendEmptyMessageDelayed(1001, 5000);
            }
            // These counters advance on every pagination change, so a relayout is counted the same
            // as a turn.
            AnalyticsManager.getInstance().contentConsumedData.mPageTurns++;
            AnalyticsManager.getInstance().contentConsumedData.incrementZoomViewCount();
            if (isContentReady(EPub3ReaderActivity.this)) {
                AnalyticsManager.getInstance().contentConsumedData.incrementZoomPageCount();
                setKeepScreenOn(EPub3ReaderActivity.this, false);
            }
            EPub3ReaderActivity.this.onPageChangeCompleted();
        }

        @JavascriptInterface
        public void onAudioPlayerLoad(String json) {
            Log.d(this.TAG, "onAudioPlayerLoad: " + json);
            try {
                org.json.JSONObject options = new org.json.JSONObject(json);
                String src = options.optString("src");
                // org.json gives NaN for a missing seekBegin and 0 for a missing playId; these go
                // to the player unchanged.
                double seekBegin = options.optDouble("seekBegin");
                int playId = options.optInt("playId");
                Log.d(this.TAG, "onAudioPlayerLoad: url = " + src + ", seekBegin = " + seekBegin + ", playId = " + playId);
                // A player already holding a different src is stopped if playing, then reset
                // before the new load; the same src is reloaded without a reset.
                if ((getReaderSettings(EPub3ReaderActivity.this) != null) &&
                        (! src.equals(getReaderSettings(EPub3ReaderActivity.this).getAudioUrl()))) {
                    if (getReaderSettings(EPub3ReaderActivity.this).isPlaying()) getReaderSettings(EPub3ReaderActivity.this).stop();
                    getReaderSettings(EPub3ReaderActivity.this).reset();
                }
                // With no player yet, one is created here, so the load below always has a target.
                if (getReaderSettings(EPub3ReaderActivity.this) == null) {
                    setAudioPlayer(EPub3ReaderActivity.this,
                            new JsAudioPlayer(EPub3ReaderActivity.this));
                }
                getReaderSettings(EPub3ReaderActivity.this).loadFromUrl(src, seekBegin, playId);
            } catch (org.json.JSONException e) {
                Log.e(this.TAG, "onAudioPlayerLoad: " + e.toString());
            }
        }
        @JavascriptInterface
        public void onAudioPlayerPlay() {
            Log.d(this.TAG, "onAudioPlayerPlay");
            if (getReaderSettings(EPub3ReaderActivity.this) == null) {
                Log.e(this.TAG, "onAudioPlayerPlay: null AudioPlayer!");
                return;
            }
            Log.d(this.TAG, "onAudioPlayerPlay: isPlaying? " + getReaderSettings(EPub3ReaderActivity.this).isPlaying());
            if (    (getReaderSettings(EPub3ReaderActivity.this) != null) &&
                    (! getReaderSettings(EPub3ReaderActivity.this).isPlaying())) {
                getReaderSettings(EPub3ReaderActivity.this).start();
            }
        }
        @JavascriptInterface
        public void onAudioPlayerPause() {
            Log.d(this.TAG, "onAudioPlayerPause");
            if (getReaderSettings(EPub3ReaderActivity.this) == null) {
                Log.e(this.TAG, "onAudioPlayerPause: null AudioPlayer!");
                return;
            }
            Log.d(this.TAG, "onAudioPlayerPause: isPlaying? " + getReaderSettings(EPub3ReaderActivity.this).isPlaying());
            if (    (getReaderSettings(EPub3ReaderActivity.this) != null) &&
                    (getReaderSettings(EPub3ReaderActivity.this).isPlaying())) {
                getReaderSettings(EPub3ReaderActivity.this).pause();
            }
        }
        @JavascriptInterface
        public void onAudioPlayerReset() {
            Log.d(this.TAG, "onAudioPlayerReset");
            if (getReaderSettings(EPub3ReaderActivity.this) == null) {
                Log.e(this.TAG, "onAudioPlayerReset: null AudioPlayer!");
                return;
            }
            Log.d(this.TAG, "onAudioPlayerReset: isPlaying? " + getReaderSettings(EPub3ReaderActivity.this).isPlaying());
            if (getReaderSettings(EPub3ReaderActivity.this) != null) {
                if (getReaderSettings(EPub3ReaderActivity.this).isPlaying()) getReaderSettings(EPub3ReaderActivity.this).stop();
                getReaderSettings(EPub3ReaderActivity.this).reset();
            }
        }
        @JavascriptInterface
        public void onAudioPlayerSeekTo(String json) {
            Log.d(this.TAG, "onAudioPlayerSeekTo: " + json);
            if (getReaderSettings(EPub3ReaderActivity.this) == null) {
                Log.e(this.TAG, "onAudioPlayerSeekTo: null AudioPlayer!");
                throw new IllegalStateException("null AudioPlayer");
            }
            Log.d(this.TAG, "onAudioPlayerSeekTo: isPlaying? " + getReaderSettings(EPub3ReaderActivity.this).isPlaying());
            try {
                org.json.JSONObject options = new org.json.JSONObject(json);
                double newCurrentTime = options.optDouble("newCurrentTime");
                int playId = options.optInt("playId");
                boolean isNewSrc = options.optBoolean("isNewSrc");
                Log.d(this.TAG, "onAudioPlayerLoad: newCurrentTime = " + newCurrentTime + ", playId = " + playId + ", isNewSrc = " + isNewSrc);
                getReaderSettings(EPub3ReaderActivity.this).seekToTime(newCurrentTime, playId);
            } catch (org.json.JSONException e) {
                Log.e(this.TAG, "onAudioPlayerLoad: " + e.toString());
            }
        }
        @JavascriptInterface
        public void onAudioPlayerSetVolume(String volume) {
            Log.d(this.TAG, "onAudioPlayerSetVolume: " + volume);
            if (getReaderSettings(EPub3ReaderActivity.this) == null) {
                Log.w(this.TAG, "onAudioPlyerSetVolume: null AudioPlayer!");
                return;
            }
            Log.d(this.TAG, "onAudioPlayerSetVolume: isPlaying? " + getReaderSettings(EPub3ReaderActivity.this).isPlaying());
            if (getReaderSettings(EPub3ReaderActivity.this) != null) {
                try {
                    // One parsed value sets both channels; text that is not a float is logged and
                    // the volume stays unchanged.
                    float leftVolume = Float.parseFloat(volume);
                    getReaderSettings(EPub3ReaderActivity.this).setVolume(leftVolume, leftVolume /* rightVolume */);
                } catch (NumberFormatException e) {
                    Log.e(this.TAG, "onAudioPlayerSetVolume: " + e.toString());
                }
            }
        }
        @JavascriptInterface
        public double onAudioPlayerGetCurrentTime() {
            // Unlike play, pause, reset and volume, which log and return, this throws when no
            // player exists; seek does the same.
            if (getReaderSettings(EPub3ReaderActivity.this) == null) {
                Log.e(this.TAG, "onAudioPlayerGetCurrentTime: null AudioPlayer!");
                throw new IllegalStateException("null AudioPlayer");
            }
            double currentPosInSeconds = 0.0;
            if (getReaderSettings(EPub3ReaderActivity.this) != null) {
                // The position is divided by 1000.0, e.g. 2500 becomes 2.5; zero or negative
                // values are reported as 0.0.
                int currentPos = getReaderSettings(EPub3ReaderActivity.this).getCurrentPosition();
                if (currentPos > 0) {
                    currentPosInSeconds = currentPos / 1000.0;
                }
            }
            return currentPosInSeconds;
        }
        @Override
        @JavascriptInterface
        public void onTurnToLeftPage() {
            Log.d(TAG, "onTurnToLeftPage");
            turnToLeftPage();
        }
        @Override
        @JavascriptInterface
        public void onTurnToRightPage() {
            Log.d(TAG, "onTurnToRightPage");
            turnToRightPage();
        }
        @JavascriptInterface
        public void onPlayIBooksAudio() {
            Log.d(TAG, "onPlayIBooksAudio");
            // Forwards the request back into the page script; no result callback is passed.
            evaluateScriptFor(EPub3ReaderActivity.this, "ReadiumSDK.reader.playIBooksAudio()", null);
        }
        @JavascriptInterface
        public void onPauseIBooksAudio() {
            Log.d(TAG, "onPauseIBooksAudio");
            evaluateScriptFor(EPub3ReaderActivity.this, "ReadiumSDK.reader.pauseIBooksAudio()", null);
        }
    }
}
