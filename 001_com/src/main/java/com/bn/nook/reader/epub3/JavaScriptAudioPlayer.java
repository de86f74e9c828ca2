/*
 * Wraps MediaPlayer so a Readium page shown in the activity's WebView can play audio and hear back
 * about it. load() registers this object as its own prepared, completion, seek and error listener,
 * then prepares the URL asynchronously. The prepared, completion and seek callbacks post to the UI
 * thread and call a ReadiumSDK.reader.onAudioPlayer function, filling it with the values that
 * load() and seekTo() stored. The playId from load() is echoed in the prepared and seeked reports.
 * When the activity has no WebView, the report is dropped.
 */
package com.bn.nook.reader.epub3;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.webkit.WebView;

import com.bn.nook.cloud.iface.Log;

import java.io.IOException;

/**
 * Player and reporter of events to be used with Readium JS
 * Calls ReadiumSDK.reader.onAudioPlayer<*> JavaScript methods hook
 */
public class JavaScriptAudioPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = JavaScriptAudioPlayer.class.getSimpleName();

    EPub3ReaderActivity mActivity;
    String mUrl;
    /**
     * Start offset in seconds given to load(). It is passed back unchanged in the prepared report;
     * this class never seeks to it itself.
     */
    double mSeekBegin;
    /**
     * Id of the current load. seekTo() only logs a mismatch and still performs the seek.
     */
    int mPlayId;
    /**
     * Seconds last requested through seekTo(double, int). It is reported as newCurrentTime beside
     * the real position once the seek completes, and is 0 until the first seek.
     */
    double mNewCurrentTime;

    public JavaScriptAudioPlayer(EPub3ReaderActivity activity) {
        mActivity = activity;
        mUrl = null;
        mSeekBegin = 0;
        mPlayId = 0;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * setDataSource is legal only while MediaPlayer is idle, so calling load() again on a player
     * that already has a source throws IllegalStateException, which is not caught here. An
     * IOException is only logged, so the page then gets no prepared report.
     */
    public void load(String url, double seekBegin, int playId) {
        mUrl = url;
        mSeekBegin = seekBegin;
        mPlayId = playId;

        try {
            setOnPreparedListener(this);
            setOnCompletionListener(this);
            setOnSeekCompleteListener(this);
            setOnErrorListener(this);

            setAudioStreamType(AudioManager.STREAM_MUSIC);
            setDataSource(mUrl);
            prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "loadFromUrl: " + e.toString());
        }
    }

    public void seekTo(double seekTime, int playId) {
        if (playId != mPlayId) {
            Log.w(TAG, "playId Mismatch! mPlayId = " + mPlayId + ", playId = " + playId);
        }

        // Readium JS uses fp seconds, android wants ints milliseconds.
        int seekToMs = (int)Math.round(seekTime * 1000);
        Log.d(TAG, "seekTo: mNewCurrentTime = " + mNewCurrentTime + ", seekToMs = " + seekToMs);

        // Hold seek time to post-back to OnSeekComplete event
        mNewCurrentTime = seekTime;
        // This calls MediaPlayer's int seekTo overload, not this method. For example, 12.3456 s
        // becomes Math.round(12345.6) = 12346 ms.
        seekTo(seekToMs);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        Log.d(TAG, "onCompletion");
        // WebView must be used on the UI thread, and MediaPlayer callbacks may arrive on another
        // thread, so the script call is posted with runOnUiThread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = mActivity.getWebView();
                if (webView != null) {
                    String func = "ReadiumSDK.reader.onAudioPlayerEnded()";
                    webView.evaluateJavascript(func, null);
                }
            }
        });
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        String msg = "onError: what = " + what + ", extra = " + extra;
        Log.d(TAG, msg);
        // Returning false lets MediaPlayer also call onCompletion, so the page receives
        // onAudioPlayerEnded for a failed track.
        return false;  // False means onCompletion is still called.
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        Log.d(TAG, "onPrepared");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = mActivity.getWebView();
                if (webView != null) {
                    String func = "ReadiumSDK.reader.onAudioPlayerPrepared({ seekBegin: " + mSeekBegin + ", playId: " + mPlayId + " })";
                    webView.evaluateJavascript(func, null);
                }
            }
        });
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d(TAG, "onSeekComplete: position = " + mp.getCurrentPosition());
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The position is read again inside the runnable, so it reflects the player when
                // the UI thread runs and may differ from the value logged above.
                int currentPostion = mp.getCurrentPosition();

                // Java MediaPlayer wants milliseconds, Readium wants fp seconds.
                WebView webView = mActivity.getWebView();
                Log.d(TAG, "onSeekComplete: position = " + currentPostion);
                if (webView != null) {
                    // Milliseconds become seconds here: 12346 ms is reported as currentTime
                    // 12.346.
                    double js_ms = (double)currentPostion / 1000.0;
                    String func = "ReadiumSDK.reader.onAudioPlayerSeeked({ currentTime: " + js_ms + ", newCurrentTime: " + mNewCurrentTime + ", playId: " + mPlayId + " })";
                    webView.evaluateJavascript(func, null);
                }
            }
        });
    }

    @Override
    public void release() {
        // stop() is issued only while playing; release() alone frees the player from any other
        // state.
        if (isPlaying()) {
            stop();
        }
        super.release();
    }
}
