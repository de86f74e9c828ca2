/*
 * A popup menu for a game item, with items inflated from activity_menu. setGameFeedItem stores the
 * item, checks whether its package is installed and passes the result to setCurrentInstallStatus,
 * which records the state and retitles the first two items in white. onMenuItemClick routes by id.
 * pop_install acts on the recorded state: it reports to Analytics and TrackingUtil, then sends the
 * user to install or launches the game. pop_moreinfo opens the detail screen. The handlers read
 * the item, the fragment tag and the track source, so set these before a click.
 */
package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.adobe.app.AppManager;
import com.adobe.core.entity.GameFeedItem;
import com.adobe.core.model.Game;
import com.adobe.core.webapis.AppLiftInstallWebView;
import com.adobe.core.webapis.GamesService;
import com.adobe.mobile.Analytics;
import com.adobe.mobile_playpanel.GameDetailsActivity;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.sc.AnalyticsConstants;
import com.adobe.mobile_playpanel.util.GameStatuUti;
import com.adobe.mobile_playpanel.util.ThreadPool;
import com.adobe.mobile_playpanel.util.TrackingUtil;

import java.util.HashMap;

public class GamePopupMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {
    /**
     * Install states; the initial value 0 matches neither, so onInstallMenuItemClicked then takes
     * the default branch and does nothing further.
     */
    public static final int NOT_INSTALLED = 1;
    public static final int INSTALLED = 2;
    GameFeedItem gameFeedItem;
    private int gameInstallStatus = 0;

    /**
     * Passed to TrackingUtil for both install and play events.
     */
    String trackSource;
    Context mContext;

    private AnalyticsConstants.FragmentTag mFragmentTag;
    public GamePopupMenu(Context context, View anchor) {
        super(context, anchor);
        mContext = context;

        // The menu handles its own item clicks, and dismissing it resets the anchor's icon.
        this.setOnMenuItemClickListener(this);
        this.setOnDismissListener(new PopMenuDismissLister(anchor));
        MenuInflater menuinflater = getMenuInflater();
        Menu menu = getMenu();
        // The items are inflated in the constructor, so setCurrentInstallStatus can retitle items
        // 0 and 1 as soon as the menu exists.
        menuinflater.inflate(R.menu.activity_menu, menu);
    }

    public void onInstallMenuItemClicked() {
        HashMap<String, Object>contextData = new HashMap<String, Object>();
        contextData.put("GameName", gameFeedItem.getPackageName());

        switch (gameInstallStatus) {
            case NOT_INSTALLED:
                Analytics.trackState(AnalyticsConstants.getGamePopupMenuAction(mFragmentTag, AnalyticsConstants.GamePopMenuItemTag.Install), contextData);
                TrackingUtil.track(trackSource, "InstallBtn");
                // An AppLift click URL comes first, else the Android URL opens through a view
                // intent; the install is reported to GamesService after either path.
                String appLiftClickUrl = gameFeedItem.getAppLiftObject().getAppLiftClickUrl();
                if (appLiftClickUrl != null) {
                    AppLiftInstallWebView iWebView = new AppLiftInstallWebView(mContext);
                    iWebView.loadUrl(appLiftClickUrl);
                } else {
                    String androidUrl = gameFeedItem.getAndroidURL();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(androidUrl));
                    mContext.startActivity(i);
                }
                GamesService.trackInstall(gameFeedItem.getId(), gameFeedItem.getPackageName());
                break;
            case INSTALLED:
                // Open sends no context data to Analytics, unlike install.
                Analytics.trackState(AnalyticsConstants.getGamePopupMenuAction(mFragmentTag, AnalyticsConstants.GamePopMenuItemTag.Open), null);
                TrackingUtil.track(trackSource, "PlayBtn");
                String pkgName = gameFeedItem.getPackageName();
                GameStatuUti.openInstalledGame(mContext, pkgName);
                // Play reporting goes through ThreadPool, prefers the cached game's id, and only
                // logs on failure.
                ThreadPool.submitTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Game cachedGame = AppManager.getGameByPackageName(gameFeedItem.getPackageName());
                            GamesService.setGamePlayedFromPlaypanel((cachedGame == null || cachedGame.getGame() == null ? gameFeedItem.getId() : cachedGame.getGame().getId()));
                        } catch (Exception ex) {
                            Log.e("GamePopupMenu", "Error in setGamePlayed");
                        }
                    }
                });

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onMenuItemClick( MenuItem menuitem ) {
        // Returns true for the two known ids, which consumes the click, and false for any other
        // item.
        boolean handle = true;
        int itemId = menuitem.getItemId();
        if (itemId == R.id.pop_install) {
            onInstallMenuItemClicked();
        } else if (itemId == R.id.pop_moreinfo) {
            Analytics.trackState(AnalyticsConstants.getGamePopupMenuAction(mFragmentTag, AnalyticsConstants.GamePopMenuItemTag.Info), null);
            // The detail screen is reached through an implicit intent with a custom action string,
            // carrying only the package name.
            Intent i = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString(GameDetailsActivity.GAMEDETAIL_PACKAGENAME, gameFeedItem.getPackageName());
            i.putExtras(bundle);
            i.setAction("COM.ADOBE.GAME_DETAIL.ACTION");
            mContext.startActivity(i);
        } else {
            handle = false;
        }

        return handle;
    }

    class PopMenuDismissLister implements PopupMenu.OnDismissListener{

        View anchorView;
        public PopMenuDismissLister(View anchor){
            this.anchorView = anchor;
        }

        @Override
        public void onDismiss(PopupMenu popupMenu) {
            // Only an ImageView anchor gets its icon reset to more_icon.
            if( anchorView instanceof ImageView ) {
                ((ImageView) anchorView).setImageResource ( R.drawable.more_icon);
            }
        }
    }

    public void setCurrentInstallStatus(int status, boolean showPrice) {
        this.gameInstallStatus = status;

        String title = "";
        switch (gameInstallStatus) {
            case NOT_INSTALLED:
                if (showPrice) {
                    // With showPrice, the format gets the free label when the price is null or
                    // "Free" in any case, otherwise the paid label; for example "FREE" gives free
                    // and "0.99" gives paid.
                    title = String.format(mContext.getString(R.string.playpanel_pop_install), (gameFeedItem.getPrice() == null || gameFeedItem.getPrice().equalsIgnoreCase("Free") ? mContext.getResources().getString(R.string.playpanel_free) : mContext.getResources().getString(R.string.playpanel_paid) ));
                } else {
                    title = mContext.getString(R.string.playpanel_pop_install_without);
                }

                SpannableString installTitle = new SpannableString(title);
                // The title is coloured white over its full length, 0 to title.length().
                installTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.getMenu().getItem(0).setTitle(installTitle);

                break;
            case INSTALLED:
                title = mContext.getString(R.string.playpanel_open);
                SpannableString openTitle = new SpannableString(title);
                openTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.getMenu().getItem(0).setTitle(openTitle);
                break;
        }


        // The second item is retitled whatever the state.
        title = mContext.getString(R.string.playpanel_pop_moreinfo);
        SpannableString moreInfoTitle = new SpannableString(title);
        moreInfoTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.getMenu().getItem(1).setTitle(moreInfoTitle);
    }

    public void setFragmentTag(AnalyticsConstants.FragmentTag fragmentTag) {
        mFragmentTag = fragmentTag;
    }
    public void setGameFeedItem(GameFeedItem gameFeedItem) {
        // showPrice is true only for a non-null price, so a null price gives the install title
        // without a price label.
        setGameFeedItem(gameFeedItem, gameFeedItem.getPrice() == null ? false : true);
    }

    public void setGameFeedItem(GameFeedItem gameFeedItem, boolean showPrice) {
        this.gameFeedItem = gameFeedItem;
        // The install state is read once, when the item is set.
        if (GameStatuUti.checkAppInstalled(mContext, gameFeedItem.getPackageName())) {
            setCurrentInstallStatus(INSTALLED, showPrice);
        } else {
            setCurrentInstallStatus(NOT_INSTALLED, showPrice);
        }
    }

    public void setTrackSource(String source) {
        trackSource = source;
    }
}
