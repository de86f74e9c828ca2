/*
 * A button that reflects whether a feed game is installed and acts on that state when tapped.
 * setGameFeedItem stores the item and asks GameStatuUti whether the package is installed. It then
 * picks the open or install state through setCurrentStatu, which also sets the label, and attaches
 * the click listener. On click, the listener first swaps in the game AppManager holds for that
 * package, if there is one. It then either records the install and sends the user to an AppLift or
 * Android URL, or launches the game and reports the play on a background thread. The click reads
 * the values given to setFragmentTag and setTrackingFrom, so set them before the button can be
 * tapped.
 */
package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.adobe.app.AppManager;
import com.adobe.core.entity.GameFeedItem;
import com.adobe.core.model.Game;
import com.adobe.core.webapis.AppLiftInstallWebView;
import com.adobe.core.webapis.GamesService;
import com.adobe.mobile.Analytics;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.sc.AnalyticsConstants;
import com.adobe.mobile_playpanel.util.GameStatuUti;
import com.adobe.mobile_playpanel.util.PanelLog;
import com.adobe.mobile_playpanel.util.TrackingUtil;

import java.util.HashMap;

public class DownloadControl extends Button {

    /**
     * Starts at 0, which matches none of the state constants; setGameFeedItem replaces it before
     * it attaches the click listener.
     */
    private int currentStatu = 0;


    /**
     * The item the button acts on; a click may replace it with AppManager's copy for the same
     * package, and that replacement is kept.
     */
    GameFeedItem gameData;
    private String trackingFrom;

    /**
     * States compared against currentStatu, both in the label switch and in the click switch.
     */
    public static final int DOWNLOAD_STATU = 1;
    public static final int INSTALL_STATU = 2;
    public static final int OPEN_STATU = 3;
    /**
     * Screen tag used to build the analytics action names for install and open.
     */
    private AnalyticsConstants.FragmentTag mFragmentTag;
    Context mContext;

    public DownloadControl(Context context) {
        this(context, null);
    }

    public DownloadControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    /**
     * Get install status of the app.
     * Status list:
     *          download: not handled on click.
     *          install: opens the install link.
     *          open: launches the installed game.
     */
    public int getCurrentStatu() {
        return currentStatu;
    }

    /**
     * Set install statu and the matching button text.
     */
    public void setCurrentStatu(int currentStatu, String price) {
        this.currentStatu = currentStatu;
        // A value outside 1 to 3 is stored, but the current text stays unchanged.
        switch (this.currentStatu) {
            case OPEN_STATU:
                // Open and install labels are padded with two spaces on each side; the download
                // label below is set straight from the resource, without padding.
                this.setText("  " + getResources().getString(R.string.playpanel_open) + "  ");
                break;
            case INSTALL_STATU:
                // A null price shows the plain install label; otherwise "free" in any case shows
                // the free label, and any other text, for example "$1.99", shows the paid label.
                if (price == null) {
                    this.setText("  " + getResources().getString(R.string.playpanel_install) + "  ");
                    break;
                }

                if (price.equalsIgnoreCase("free")) {
                    this.setText("  " + getResources().getString(R.string.playpanel_free) + "  ");
                } else {
                    this.setText("  " + getResources().getString(R.string.playpanel_paid) + "  ");
                }
                break;
            case DOWNLOAD_STATU:
                this.setText(R.string.playpanel_install);
                break;
        }
    }

    public void setFragmentTag(AnalyticsConstants.FragmentTag fragmentTag){
        mFragmentTag = fragmentTag;
    }
    public void setGameFeedItem(GameFeedItem gameFeedData) {
        gameData = gameFeedData;
        // A game that is not installed is put in INSTALL_STATU, never DOWNLOAD_STATU, so its
        // clicks take the install branch.
        if (GameStatuUti.checkAppInstalled(mContext, gameFeedData.getPackageName())) {
            setCurrentStatu(OPEN_STATU, null);
        } else {
            setCurrentStatu(INSTALL_STATU, gameFeedData.getPrice());
        }
        // Each call attaches a new listener, replacing the previous one.
        this.setOnClickListener(new DownloadButtonListner());
    }

    class DownloadButtonListner implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Prefers AppManager's copy for this package, so the id and URLs used below come from
            // it when it exists.
            Game tempGame = AppManager.getGameByPackageName(gameData.getPackageName());
            if (tempGame != null && tempGame.getGame() != null) {
                gameData = tempGame.getGame();
            }

            // The "GameName" entry carries the package name, not a display name.
            HashMap<String, Object> contextData = new HashMap<String, Object>();
            contextData.put("GameName", gameData.getPackageName());

            switch (getCurrentStatu()) {
                case DOWNLOAD_STATU:
                    break;
                case INSTALL_STATU:
                    // TrackingUtil is called only when a non-empty source was set.
                    if (trackingFrom != null && !"".equals(trackingFrom)) {
                        TrackingUtil.track(trackingFrom, "InstallBtn");
                    }

                    Analytics.trackState(AnalyticsConstants.getDownlowdControlAction(mFragmentTag, AnalyticsConstants.GameControlTag.Install), contextData);
                    GamesService.trackInstall(gameData.getId(), gameData.getPackageName());
                    // An AppLift click URL takes priority and is loaded in an
                    // AppLiftInstallWebView; otherwise the Android URL is opened with an
                    // ACTION_VIEW intent.
                    String applift = gameData.getAppLiftObject().getAppLiftClickUrl();
                    if (applift != null) {
                        AppLiftInstallWebView iWebView = new AppLiftInstallWebView(mContext);
                        iWebView.loadUrl(applift);
                    } else {
                        String androidUrl = gameData.getAndroidURL();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(androidUrl));
                        mContext.startActivity(i);
                    }
                    break;
                case OPEN_STATU:
                    // Open is reported to Analytics twice: once under a fixed detail-screen action
                    // and once under the name derived from the fragment tag.
                    Analytics.trackState("mobile_playpanel_Action_fragmentDetail_ClickOpen", contextData);
                    if (trackingFrom != null && !"".equals(trackingFrom)) {
                        TrackingUtil.track(trackingFrom, "PlayBtn");
                        PanelLog.Debug(trackingFrom, "Title:" + gameData.getPackageName());
                    }
                    Analytics.trackState(AnalyticsConstants.getDownlowdControlAction(mFragmentTag, AnalyticsConstants.GameControlTag.Open), contextData);
                    GameStatuUti.openInstalledGame(mContext, gameData.getPackageName());
                    // Keeps the GamesService call off the UI thread; any exception from it is
                    // caught and ignored.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Looks up the cached game again inside the thread and falls back
                                // to gameData's id when none is cached.
                                Game tempGame = AppManager.getGameByPackageName(gameData.getPackageName());
                                GamesService.setGamePlayedFromPlaypanel((tempGame == null || tempGame.getGame() == null ? gameData.getId() : tempGame.getGame().getId()));
                            } catch (Exception ex) {
                            }
                        }
                    }).start();
                    break;
            }

        }
    }

    public void setTrackingFrom(String trackingFrom) {
        this.trackingFrom = trackingFrom;
    }
}
