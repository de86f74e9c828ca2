/*
 * Hosts the full-screen video player. The window drops its title, hides the status bar and keeps
 * the screen on. The inflated layout, the intent and the saved state then go to a MoviePlayer,
 * which does the playing. Every later lifecycle call, configuration change and key event is passed
 * to that player, so it must exist from onCreate before any of them arrive.
 */
package com.lorvoro.vodplayer.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lorvoro.app.lib.R;

/**
 * The video player's screen: it plays the video that its intent names (a file, or vod://streaming
 * for a rental) full screen through MoviePlayer, and hands the player its lifecycle and keys.
 */
public class MovieActivity extends Activity {
    private MoviePlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View rootView = getLayoutInflater().inflate(R.layout.vod_movie_view, null);
        setContentView(rootView);
        mPlayer = new MoviePlayer(rootView, this, getIntent(), savedInstanceState, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPlayer.onResume();
    }

    @Override
    protected void onPause() {
        // The player pauses before the activity's own onPause runs; onDestroy likewise lets the
        // player go first.
        mPlayer.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mPlayer.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        mPlayer.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mPlayer.onConfigurationChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A key the player handles stops here; otherwise the activity's default key handling runs.
        return mPlayer.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mPlayer.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }
}
