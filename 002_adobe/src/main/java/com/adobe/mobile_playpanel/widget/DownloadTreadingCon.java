/*
 * A compound view, inflated from download_trecontrol, pairs a button with a label that shows
 * whether a trending game is installed, and acts on that state. setGameFeedItem or setLiveFeedItem
 * stores the data and picks the open or download state through setCurrentStatu, which changes the
 * label text and the button background together. A click either opens the game's Android URL with
 * a view intent, or launches the installed package and reports the play on a background thread.
 * Both paths send a TrackingUtil event under the fixed source "TrendingGames".
 */
package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.app.AppManager;
import com.adobe.core.entity.GameFeedItem;
import com.adobe.core.entity.LiveFeedItem;
import com.adobe.core.webapis.GamesService;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.util.GameStatuUti;
import com.adobe.mobile_playpanel.util.TrackingUtil;

public class DownloadTreadingCon extends LinearLayout {
    private int currentStatu = 0;
    /**
     * When gameData (the live item) is non-null, it takes precedence over gameFeedData in every
     * click branch.
     */
    LiveFeedItem gameData;
    GameFeedItem gameFeedData;

    /**
     * INSTALL_STATU has a label and an icon, but the setters here only choose open or download,
     * and the click switch has no install branch.
     */
    public static final int DOWNLOAD_STATU = 1;
    public static final int INSTALL_STATU = 2;
    public static final int OPEN_STATU = 3;

    Context mContext;
    private Button download_button;
    private TextView download_text;

    public DownloadTreadingCon(Context context) {
        this(context, null);
    }

    public DownloadTreadingCon(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // Attaches the inflated layout to this view, so the two children can be found right after.
        LayoutInflater.from(context).inflate(R.layout.download_trecontrol, this, true);
        download_button = (Button)findViewById(R.id.con_download_trebtn);
        download_text = (TextView)findViewById(R.id.con_download_tretxt);
    }

    public int getCurrentStatu() {
        return currentStatu;
    }

    /**
     * Status 0, or any unknown value, leaves the text and background unchanged.
     */
    public void setCurrentStatu(int currentStatu) {
        this.currentStatu = currentStatu;
        switch (this.currentStatu) {
            case DOWNLOAD_STATU:
                download_text.setText(getResources().getString(R.string.playpanel_download));
                download_button.setBackgroundResource(R.drawable.download);
                break;
            case INSTALL_STATU:
                download_text.setText(R.string.playpanel_install);
                download_button.setBackgroundResource(R.drawable.install);
                break;
            case OPEN_STATU:
                download_text.setText(R.string.playpanel_open);
                download_button.setBackgroundResource(R.drawable.open);
                break;
        }
    }

    public void setGameFeedItem(GameFeedItem gameFeedData) {
        this.gameFeedData = gameFeedData;
        if (GameStatuUti.checkAppInstalled(mContext, gameFeedData.getPackageName())) {
            setCurrentStatu(OPEN_STATU);
        } else {
            setCurrentStatu(DOWNLOAD_STATU);
        }
        // For a game feed item the listener goes on the whole layout, whereas setLiveFeedItem puts
        // it on the inner button.
        this.setOnClickListener(new DownloadButtonListner());
    }

    public void setLiveFeedItem(LiveFeedItem gameData) {
        this.gameData = gameData;
        // The package name comes from the game nested inside the live item.
        if (GameStatuUti.checkAppInstalled(mContext, gameData.getGame().getPackageName())) {
            setCurrentStatu(OPEN_STATU);
        } else {
            setCurrentStatu(DOWNLOAD_STATU);
        }
        download_button.setOnClickListener(new DownloadButtonListner());
    }

    class DownloadButtonListner implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            switch (getCurrentStatu()) {
                case DOWNLOAD_STATU:
                    TrackingUtil.track("TrendingGames", "InstallBtn");
                    String androidUrl = null;
                    // The live item's URL wins; the game feed item is used only when no live item
                    // was set.
                    if (gameData != null) {
                        androidUrl = gameData.getGame().getAndroidURL();
                    } else {
                        if (gameFeedData != null) {
                            androidUrl = gameFeedData.getAndroidURL();
                        }
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(androidUrl));
                    mContext.startActivity(i);
                    break;
                case OPEN_STATU:
                    TrackingUtil.track("TrendingGames", "PlayBtn");
                    // Same precedence as the download branch: the live item's package first, then
                    // the game feed item's.
                    String pkgName = gameData == null ? gameFeedData.getPackageName() : gameData.getGame().getPackageName();
                    GameStatuUti.openInstalledGame(mContext, pkgName);
                    // Reporting runs on its own thread, and a failure only logs an error.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                GamesService.setGamePlayedFromPlaypanel((gameData == null ? gameFeedData.getId() : gameData.getGame().getId()));
                            } catch (Exception ex) {
                                Log.e("DonwloadTreadingCon", "Error in setGamePlayed");
                            }
                        }
                    }).start();
                    break;
            }

        }
    }
}
