/*
 * A button that either starts installing a game or opens it, labelled and styled by its status.
 * setGameFeedData checks whether the game's package is installed, sets the open or download status
 * through setCurrentStatu and attaches a fresh click listener. On click the listener drops clicks
 * within a second of the last accepted one. It then either requests an install, or shows a
 * no-connection dialog, or opens the game and reports the play on a ThreadPool thread. Analytics
 * state names are built from trackString; when it is null, the install and open paths track
 * nothing and skip the search-play call.
 */
package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.adobe.app.AppManager;
import com.adobe.core.entity.GameFeedItem;
import com.adobe.core.model.Game;
import com.adobe.core.webapis.GamesService;
import com.adobe.mobile.Analytics;
import com.adobe.mobile_playpanel.MainActivity;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.adclients.BaseAdClient;
import com.adobe.mobile_playpanel.services.BootCompletedReceiver;
import com.adobe.mobile_playpanel.util.DialogManager;
import com.adobe.mobile_playpanel.util.FontManager;
import com.adobe.mobile_playpanel.util.GameStatuUti;
import com.adobe.mobile_playpanel.util.MainHelper;
import com.adobe.mobile_playpanel.util.PanelLog;
import com.adobe.mobile_playpanel.util.SingletonHash;
import com.adobe.mobile_playpanel.util.ThreadPool;

import java.util.HashMap;

/**
 * Button for intall and open game
 *
 */
public class DownloadButton extends Button {
    /**
     * install status
     */
    public static final int DOWNLOAD_STATU = 1;
    /**
     * Open status
     */
    public static final int OPEN_STATU = 3;

    /**
     * Context
     */
    Context mContext;

    /**
     * Track string
     */
    String trackString;

    /**
     * Game feed data
     */
    GameFeedItem gameFeedData;

    /**
     * Current status
     */
    private int currentStatu = 0;

    /**
     * Every constructor keeps the context for install checks, dialogs and broadcasts and switches
     * the font to Roboto Bold.
     */
    public DownloadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        FontManager.changeViewFont(this, FontManager.ROBOTO_BOLD);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        FontManager.changeViewFont(this, FontManager.ROBOTO_BOLD);
    }

    public DownloadButton(Context context) {
        super(context);
        mContext = context;

        FontManager.changeViewFont(this, FontManager.ROBOTO_BOLD);
    }

    /**
     * Get current button status
     *
     * @return Button Status
     */
    public int getCurrentStatu() {
        return currentStatu;
    }

    public void setTrackString(String trackString) {
        this.trackString = trackString;
    }

    /**
     * Set current button status
     *
     * @param currentStatu Button Status
     * @param gameData game shown by the button
     */
    public void setCurrentStatu(int currentStatu, GameFeedItem gameData) {

        // The status is stored even when it matches no case, leaving the text and background
        // unchanged; onClick then reaches its default branch.
        this.currentStatu = currentStatu;
        switch (currentStatu) {
            case DOWNLOAD_STATU: {
                String downloadStr;

                // With null data or an empty price the label reads install; a price of "free" in
                // any letter case shows the free label, and any other price shows the paid label.
                // Every label is padded with two spaces on each side.
                if (gameData != null && gameData.getPrice().length() > 0) {
                    if (gameData.getPrice().equalsIgnoreCase("free")) {
                        downloadStr = "  " + getResources().getString(R.string.playpanel_free) + "  ";
                        setText(downloadStr);
                    } else {
                        downloadStr = "  " + getResources().getString(R.string.playpanel_paid) + "  ";
                        setText(downloadStr);
                    }
                } else {
                    downloadStr = "  " + getResources().getString(R.string.playpanel_install) + "  ";
                    setText(downloadStr);
                }

                setBackgroundResource(R.drawable.download_game_button);
                break;
            }
            case OPEN_STATU: {
                String openStr = "  " + getResources().getString(R.string.playpanel_open) + "  ";
                setText(openStr);
                setBackgroundResource(R.drawable.open_game_button);
                break;
            }
        }
    }

    public void setGameFeedData(GameFeedItem gameFeedData) {
        this.gameFeedData = gameFeedData;

        // The installed check decides the status, so a game already on the device shows the open
        // label and any other game shows the download label.
        boolean appinstalled = GameStatuUti.checkAppInstalled(mContext, gameFeedData.getPackageName());
        if (appinstalled) {
            setCurrentStatu(OPEN_STATU, gameFeedData);
        } else {
            setCurrentStatu(DOWNLOAD_STATU, gameFeedData);
        }

        // Each call attaches a new listener bound to this game, which also resets the one-second
        // click throttle.
        setOnClickListener(new DownloadButtonListner(gameFeedData));
    }

    public GameFeedItem getGameFeedData() {
        return gameFeedData;
    }

    class DownloadButtonListner implements OnClickListener {
        GameFeedItem gameData;

        public DownloadButtonListner(GameFeedItem gameFeedData) {
            this.gameData = gameFeedData;
            prevTime = System.currentTimeMillis();
            prevPackage = null;
        }

        public void onClick(final View v) {
            // Add state analytics api
            HashMap<String, Object> data = new HashMap<String, Object>();
            // The cache lookup runs before the throttle check; a cached Game holding a feed item
            // replaces gameData, so the ad client, id and package used below come from the cache.
            Game cachedGame = AppManager.getGameByPackageName(gameData.getPackageName());
            if (isFastMultipleClick(gameData.getPackageName())) {
                return;
            }
            if (cachedGame != null && cachedGame.getGame() != null) {
                gameData = cachedGame.getGame();
            }

            // The analytics payload carries the package of the button's gameFeedData under the
            // GameName key.
            data.put("GameName", gameFeedData.getPackageName());

            switch (getCurrentStatu()) {
                case DOWNLOAD_STATU: {

                    //check internet connection status then do the next step
                    if (MainHelper.getInstance().getInternetConnectionState() != 0) {
                        // Any nonzero connection state counts as offline: the dialog is shown and
                        // a without-internet state is tracked instead of installing.
                        DialogManager.showInternetConnectionDialog(mContext, DialogManager.NO_CONNECTION_DOWNLOAD);
                        Analytics.trackState("mobile_playpanel_Action_click_download_without_internet", data);
                    } else {
                        gameFeedData.installRequested(mContext);
                        if (trackString != null) {
                            // For example, trackString "Search" yields
                            // mobile_playpanel_Action_fragmentSearch_ClickInstall, and a
                            // third-party ad client with source S appends _For_S.
                            StringBuffer stateName = new StringBuffer("mobile_playpanel_Action_fragment$FRAGMENT_NAME$_ClickInstall".replace("$FRAGMENT_NAME$", trackString));
                            BaseAdClient adClient = gameData.getAdClient();
                            if (adClient != null && adClient.isThirdParty()) {
                                String thirdParty = adClient.getSource();
                                stateName.append("_For_$THIRD_PARTY_SOURCE$".replace("$THIRD_PARTY_SOURCE$", thirdParty));
                            }
                            Analytics.trackState(stateName.toString(), data);

                            // Only the Search fragment also reports the game id as played from
                            // search.
                            if (trackString.equals("Search")) {
                                GamesService.setPlayedFromSearched(gameFeedData.getId());
                            }
                        }
                        // When the my-games view is enabled, a package-update broadcast is sent
                        // right after the install request.
                        if (MainActivity.sShowMyGames) {
                            Intent intent = new Intent();
                            intent.setAction(BootCompletedReceiver.PACKAGE_UPDATE_INTENT);
                            mContext.sendBroadcast(intent);
                        }
                    }

                    break;
                }
                case OPEN_STATU: {
                    if (trackString != null) {
                        StringBuffer stateName = new StringBuffer("mobile_playpanel_Action_fragment$FRAGMENT_NAME$_ClickOpen".replace("$FRAGMENT_NAME$", trackString));
                        BaseAdClient adClient = gameData.getAdClient();
                        if (adClient != null && adClient.isThirdParty()) {
                            String thirdParty = adClient.getSource();
                            stateName.append("_For_$THIRD_PARTY_SOURCE$".replace("$THIRD_PARTY_SOURCE$", thirdParty));
                        }
                        Analytics.trackState(stateName.toString(), data);

                        if (trackString.equals("Search")) {
                            GamesService.setPlayedFromSearched(gameFeedData.getId());
                        }
                    }
                    final String packageName = gameData.getPackageName();
                    // The package is opened, then stored with 0 in the shared SingletonHash map,
                    // and the played report runs on a pool thread so the click does not wait on
                    // the network; its failures are only logged.
                    GameStatuUti.openInstalledGame(mContext, packageName);
                    HashMap<String, Integer> runningHashMap = SingletonHash.getInstance();
                    runningHashMap.put(packageName, 0);
                    Runnable runnable = new Runnable() {
                        public void run() {
                            try {
                                String gameId = gameData.getId();
                                GamesService.setGamePlayedFromPlaypanel(gameId);
                            } catch (Exception e) {
                                PanelLog.e("DownloadButton", "Error in setGamePlayed");
                            }
                        }
                    };
                    ThreadPool.submitTask(runnable);

                    break;
                }
                default:
                    // Reached for any stored status other than the two constants.
                    PanelLog.e("DonwloadButton", "Unknow button statu:" + getCurrentStatu());
                    break;
            }
        }

        /**
         * Time and package of the last accepted click; prevPackage stays null until the first
         * click, so the first click is always accepted.
         */
        private long prevTime;
        private String prevPackage;

        /**
         * Synchronized on the listener so the read and the update of the last-click fields happen
         * together.
         */
        private synchronized boolean isFastMultipleClick(String packageName) {
            long curTime = System.currentTimeMillis();
            boolean multiple;
            // Only elapsed time is compared, not the package: a click 800 ms after an accepted one
            // is dropped without moving prevTime, while one at 1000 ms or later is accepted and
            // becomes the new reference.
            if (prevPackage != null && curTime - prevTime < 1000) { // less than 1 second
                multiple = true;
            } else {
                prevTime = curTime;
                prevPackage = packageName;
                multiple = false;
            }
            return multiple;
        }
    }

}
