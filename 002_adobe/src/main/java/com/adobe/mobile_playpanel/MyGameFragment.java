/*
 * Shows the user's installed games in a list or grid and keeps that view in step with one shared,
 * synchronized game list. onActivityCreated looks up the views, binds the adapter to
 * shownGamesList in initMyGames, fills the list from the local game store, picks which of three
 * layouts to show, and only then registers on the app bus. Bus events and the allow-access button
 * lead into the notify methods, which change shownGamesList and then call updateUI so the adapter
 * refresh and layout switch run on the UI thread. The list object is changed in place and never
 * reassigned, so the adapter always sees the current contents.
 */
package com.adobe.mobile_playpanel;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.adobe.app.AppManager;
import com.adobe.core.entity.ApkInfo;
import com.adobe.core.entity.UserSettingItem;
import com.adobe.core.model.Game;
import com.adobe.mobile.Analytics;
import com.adobe.mobile_playpanel.adapter.GamesAdapter;
import com.adobe.mobile_playpanel.appwidget.MyGamesWidgetProvider;
import com.adobe.mobile_playpanel.services.BootCompletedReceiver;
import com.adobe.mobile_playpanel.util.GameStatuUti;
import com.adobe.mobile_playpanel.util.LocalGameHelper;
import com.adobe.mobile_playpanel.util.PanelLog;
import com.adobe.mobile_playpanel.widget.AbsFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyGameFragment extends AbsFragment {
    private static final String TAG = "MyGameFragment";
    
    /**
     * Holds either a ListView or a GridView depending on the inflated layout; it is set in
     * initMyGames, and adjustLayoutsVisible dereferences it, so layout switching only works after
     * onActivityCreated.
     */
    AbsListView mListView;

    /**
     * Kind of change carried by a GamesUpdateEvent; onGamesUpdatedEvent maps each value to one
     * notify method.
     */
    public enum GamesUpdateType {
        GAMES_ADDED, 
        GAMES_REMOVED, 
        GAMES_LIST_UPDATED;
    }
                        
    /**
     * Message posted on the app bus to this fragment; the array may be null, as for
     * GAMES_LIST_UPDATED, which rescans instead of reading entries.
     */
    public static class GamesUpdateEvent {
        public ApkInfo[] mApkInfoArray;
        public GamesUpdateType mGamesUpdateType;
        
        public GamesUpdateEvent(ApkInfo[] apkInfoArray, GamesUpdateType gamesUpdateType) {
            mApkInfoArray = apkInfoArray;
            mGamesUpdateType = gamesUpdateType;
        }
    }
    
    public static final String MYGAMES_TIME_TAG = "MyGamesTimeTag";
    public static final String INTRODUCING_WIDGET_MYGAMES_KEY = "IntroducingWidgetMyGames";
    
    /**
     * Backing list shared with the adapter; the wrapper makes single add, remove and contains
     * calls thread-safe, while the synchronized notify methods keep their check-then-add sequences
     * from interleaving with each other.
     */
    List<Game> shownGamesList = Collections.synchronizedList(new ArrayList<Game>());
    GamesAdapter gameAdapter;
    
    private boolean isDataReady = false;
    
    // Flag parameters
    boolean isItemClick = false;
    
    public static Handler sNotificationHandler; 

    private Timer widgetDlgTimer;
    
    private View mGameDisabledLayout = null; 
    private View mEmptyContainer = null;
    
    /**
     * Set at the start of onActivityCreated; until then the layout views are null and
     * adjustLayoutsVisible returns without touching them.
     */
    private boolean mIsInitialized = false;
    
    public MyGameFragment() {
        
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_games, container, false);
        return view;
    }
    
    /**
     * Broadcasts ALLOW_ACCESS to MyGamesWidgetProvider with the ids of every placed widget so they
     * can redraw for the new setting; any failure, such as a null activity, is ignored.
     */
    private void updateMyGamesWidget() {
        try
        {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity().getApplication());
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(getActivity().getApplication(), MyGamesWidgetProvider.class));
            Intent gameUpdateIntent = new Intent(getActivity(), MyGamesWidgetProvider.class);
            gameUpdateIntent.setAction(MyGamesWidgetProvider.ALLOW_ACCESS);
            gameUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);        
            getActivity().sendBroadcast(gameUpdateIntent);
        }catch(Exception e)
        {
        }
    }    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        PanelLog.Debug(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        mIsInitialized = true;
        // Looked up through the activity, whose view hierarchy contains this fragment's inflated
        // layout by this point.
        mEmptyContainer = getActivity().findViewById(R.id.layout_empty_mygame);
        mGameDisabledLayout = getActivity().findViewById(R.id.games_disabled_layout);
        View mAllowAccessButton = mGameDisabledLayout.findViewById(R.id.allow_access_button);
        mAllowAccessButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Enables game access, tells the widgets, stores the setting, asks the
                // package-update receiver to scan, then rescans here so the list and layouts leave
                // the disabled state.
                UserSettingItem userSettingItem = AppManager.getUserSettingItem();
                userSettingItem.setAllowNotification(true);
                updateMyGamesWidget();
                AppManager.setUserSettingItem(userSettingItem);
                
                try
                {
                    // Launching package update receiver so as to scan during game activation.
                    Intent gameUpdateIntent = new Intent();
                    gameUpdateIntent.setAction(BootCompletedReceiver.PACKAGE_UPDATE_INTENT);
                    getActivity().sendBroadcast(gameUpdateIntent);
                }catch (Exception e)
                {
                               
                }
        
                notifyUIAboutGamesListUpdated();
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("Mobile_AllowAutoAdd", true);
                Analytics.trackState("mobile_playpanel_Action_fragmentMyGame_ClickAllowInstall", data);       
            }
        });
        // Order matters: initMyGames sets mListView and the adapter before findInstalledGames
        // fills the list and adjustLayoutsVisible reads both, and registering on the bus last
        // keeps events from arriving before the views exist.
        initMyGames();
        findInstalledGames();
        adjustLayoutsVisible();
        AppManager.sBus.register(this); 
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Otto's unregister throws when this object is not registered, for example if
            // onActivityCreated stopped before registering; that case is ignored.
            AppManager.sBus.unregister(this);
        } catch (Exception e) {
            // Already un-registered 
        }
    }
    
    /**
     * Returns true only when all hold: the "widgetShown" preference is false, the dialog was not
     * shown before under INTRODUCING_WIDGET_MYGAMES_KEY, at least one game is listed, game access
     * is allowed and the API level is Honeycomb or later; any exception gives false.
     */
    private boolean shouldShowIntroducingWidgetDlg()
    {
        try{
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            boolean widgetUsed =  sharedPreferences.getBoolean("widgetShown", false);
            if(!widgetUsed && !getIntroducingWidgetDlgShowStatus(INTRODUCING_WIDGET_MYGAMES_KEY) && shownGamesList.size() > 0 && AppManager.getUserSettingItem().isAllowNotification() && (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) ){
                return true;
            }
            else
            {
                return false;
            }
        }catch(Exception e)
        {
            return false;
        }
    }
    
    /**
     * Rechecks the conditions at display time, since the list or setting may have changed during
     * the delay, and shows only while mCurrentHomeScreenTab equals 2.
     */
    private void launchIntroducingWidgetDlg()
    {
        try
        {
            MainActivity mainActivity = (MainActivity)getActivity();
            if (mainActivity.mCurrentHomeScreenTab == 2 &&  this.shouldShowIntroducingWidgetDlg()) {
                // Marked as shown before the dialog is built, so later checks return false even if
                // showing fails.
                this.setIntroducingWidgetDlgShown(INTRODUCING_WIDGET_MYGAMES_KEY);
                final String dlgTitle = getString(R.string.playpanel_appwidget_introducing_widgets);
                final String dlgBodytxt = getString(R.string.playpanel_appwidget_mygames_widgets);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(dlgTitle);
                builder.setMessage(dlgBodytxt).setCancelable(false);
                builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }catch(Exception e)
        {
        }
    }
    
    /**
     * Schedules a one-shot check 3000 ms later on a Timer thread; the task switches to the UI
     * thread to show the dialog and cancels its own timer in finally so the timer thread ends.
     */
    public void showDialogForWidget() {
        if (this.shouldShowIntroducingWidgetDlg()) {
            try {
                final Timer timer = new Timer();
                widgetDlgTimer = timer;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // getActivity may be null by the time the task runs; the resulting
                            // exception is swallowed and the timer is still cancelled.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    launchIntroducingWidgetDlg();
                                }
                            });
                        } catch (Exception e) {
                        } finally {
                            timer.cancel();
                        }
                    }
                }, 3000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows exactly one of three views: the disabled panel when access is off, the list when games
     * exist, otherwise the empty placeholder.
     */
    private void adjustLayoutsVisible() {
        if (!mIsInitialized)
            return;

        if (!AppManager.getUserSettingItem().isAllowNotification()) {
            mGameDisabledLayout.setVisibility(View.VISIBLE);
            mEmptyContainer.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
        } else if (shownGamesList.size() > 0) {
            mGameDisabledLayout.setVisibility(View.GONE);
            mEmptyContainer.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            mGameDisabledLayout.setVisibility(View.GONE);
            mEmptyContainer.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Binds a MY_GAMES adapter over shownGamesList itself, so later changes to the list appear
     * after notifyDataSetChanged without rebinding.
     */
    private void initMyGames() {
        PanelLog.Debug(TAG, "[initMyGames]My Game Count:" + shownGamesList.size());
        mListView = (AbsListView) getActivity().findViewById(R.id.list_downloaded);     
        gameAdapter = new GamesAdapter(getActivity(), shownGamesList, GamesAdapter.ADAPTER_TYPE.MY_GAMES);            
        // The layout may supply either a ListView or a GridView; only the list variant has a
        // divider to remove.
        if (mListView instanceof ListView)
        {
            ((ListView)mListView).setAdapter(gameAdapter);
            ((ListView)mListView).setDivider(null);
        }
        else
            ((GridView)mListView).setAdapter(gameAdapter);
    }

    /**
     * Decide if data are need to be refreshed according to previous fetch time
     * @return boolean
     */
    private boolean isDataRefreshRequired() {
        // Example: a last update 30 seconds ago gives a passed time of 30000, below 60000, so no
        // refresh; a stored time of -1 forces one whatever the difference.
        boolean isRefreshRequired = false;
        long currentTime = System.currentTimeMillis(); 
        long mgLastUpdateTime = AppManager.getLastUpdateTime(MYGAMES_TIME_TAG);
        long mgPassedTime = currentTime - mgLastUpdateTime;
        // Refresh on first load or when the last update is at least one minute old
       if(-1==mgLastUpdateTime)
           isRefreshRequired = true;
     
       if(!isRefreshRequired && mgPassedTime >= 60000L)
           isRefreshRequired = true;       
        
        return isRefreshRequired;
    }
    
    @Override
    public Boolean LoadingData() {
             
        Boolean result = null;
        // Check flag first
        if (mIsFetchingInProgress) {
            result = null;
        } else {
            mIsFetchingInProgress = true;
            isDataReady = findInstalledGames();
                      
            // The fetch time is recorded whatever the scan found, so isDataRefreshRequired waits
            // another minute either way.
            AppManager.setLastUpdateTime(MYGAMES_TIME_TAG);
            mIsFetchingInProgress = false;
            result = isDataReady;
        }
        return result;
    }

    @Override
    public boolean isDataReady() {
        // True only when a refresh is due and the shown list has as many entries as the local
        // store; 5 stored games against 4 shown gives false, and a refresh not yet due also gives
        // false.
        boolean result = false;
        PanelLog.Debug(TAG, "isDataReady");
        if (isDataRefreshRequired()) {
            LocalGameHelper localGameHelper = LocalGameHelper.getInstance(getActivity());
            List<ApkInfo> localGamesList = localGameHelper.getLocalGames();
            if (localGamesList != null) {
                result = (localGamesList.size() == shownGamesList.size());
            }
        }       
        return result;
    }
    /**
     * Rebuilds shownGamesList from the local store, keeping only packages that are installed and
     * skipping repeats by equals; when access is disabled the list is left untouched. Every path
     * returns true.
     */
    private boolean findInstalledGames()
    {
        PanelLog.Debug(TAG, "findInstalledGames Start");
        if (AppManager.getUserSettingItem().isAllowNotification())
        {
            shownGamesList.clear();
            LocalGameHelper localGameHelper = LocalGameHelper.getInstance(getActivity());
            List<ApkInfo> localGamesList = localGameHelper.getLocalGames();
                
            if (localGamesList != null) {
                for (ApkInfo localGame : localGamesList) {
                    Game tempGame = localGameHelper.getLocalGameObject(localGame.getPackageName());                   
                    boolean isInstalled = GameStatuUti.checkAppInstalled(AppManager.getInstance(), localGame.getPackageName());
                    
                    // The installed check and the contains test keep uninstalled packages and
                    // duplicate entries out of the shown list.
                    if(isInstalled && !shownGamesList.contains(tempGame))
                        shownGamesList.add(tempGame);                   
                }
                PanelLog.Debug(TAG, "findInstalledGames Finished successfully");
                return true;
            } 
        }
        PanelLog.Debug(TAG, "findInstalledGames failed");
        return true;    
    }

    
    /**
     * Full rescan then UI refresh, used when the setting changes rather than a single game.
     */
    public synchronized void notifyUIAboutGamesListUpdated()
    {
        findInstalledGames();       
        updateUI();
    }

    /**
     * Adds each game not already listed, skipping null entries and entries without a game; a null
     * array leaves both the list and the UI untouched.
     */
    public synchronized void notifyUIAboutNewGameAdded(ApkInfo[] apkInfoArray)
    {
        if (apkInfoArray != null)
        {
            for (ApkInfo apkInfo : apkInfoArray)
            {
                if (apkInfo != null)
                {
                    Game game = apkInfo.getGame();
                    if (game != null)
                    {
                        if (!shownGamesList.contains(game))
                            shownGamesList.add(game);
                    }
                }
            }
                
            updateUI();
        }
    }

    /**
     * Removes the game of each entry; remove relies on equals, so a game that is not listed is a
     * no-op, and a null array skips the UI refresh.
     */
    public synchronized void notifyUIAboutGameRemoved(ApkInfo[] apkInfoArray)
    {
        if (apkInfoArray != null)
        {
            for (ApkInfo apkInfo : apkInfoArray)
            {
                if (apkInfo != null)
                {
                    Game game = apkInfo.getGame();
                    if (game != null)
                        shownGamesList.remove(apkInfo.getGame());    
                }
            }
                    
            updateUI();
        }
    }

    /**
     * Posts the layout switch and adapter refresh to the UI thread, since views may only be
     * touched there; with no activity attached the call throws and the refresh is dropped.
     */
    private void updateUI()
    {
        try
        {
            getActivity().runOnUiThread(new Runnable() {    
                @Override
                public void run() {
                    adjustLayoutsVisible();
                    if (gameAdapter != null)
                    {
                        gameAdapter.notifyDataSetChanged();
                    }
                }
            });
        }catch (Exception e)
        {
            
        }
        
    }

     
    /**
     * Otto calls this for each posted GamesUpdateEvent while the fragment is registered, between
     * onActivityCreated and onDestroyView; a null type matches no branch and does nothing.
     */
    @Subscribe 
    public void onGamesUpdatedEvent(GamesUpdateEvent gamesUpdateEvent)
    {
       if (gamesUpdateEvent.mGamesUpdateType == GamesUpdateType.GAMES_ADDED)    
       {
           notifyUIAboutNewGameAdded(gamesUpdateEvent.mApkInfoArray);
       }else if (gamesUpdateEvent.mGamesUpdateType == GamesUpdateType.GAMES_REMOVED)
       {
           notifyUIAboutGameRemoved(gamesUpdateEvent.mApkInfoArray);
       }else if (gamesUpdateEvent.mGamesUpdateType == GamesUpdateType.GAMES_LIST_UPDATED)
       {
           notifyUIAboutGamesListUpdated();
       }
    }   
}
