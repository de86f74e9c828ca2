/*
 * Shows two settings checkboxes and writes their changes into the UserSettingItem stored through
 * AppManager. The game-access box also tells the home-screen widgets and posts a
 * GAMES_LIST_UPDATED event, which MyGameFragment handles by rescanning its list; the notification
 * box only stores the flag that NotificationBroadcastReceiver checks before showing a reminder.
 * Views, listeners and initial checked states are set up in onActivityCreated.
 */
package com.adobe.mobile_playpanel;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.adobe.app.AppManager;
import com.adobe.core.entity.UserSettingItem;
import com.adobe.mobile.Analytics;
import com.adobe.mobile_playpanel.appwidget.MyGamesWidgetProvider;
import com.adobe.mobile_playpanel.widget.AbsFragment;

import java.util.HashMap;

public class NewSettingFragment extends AbsFragment {

    public static String ALLOW_UPDATE_GAME = "AllowUpdateGame";
    public static String ALLOW_THIRD_PARTY_GAMES = "AllowThirdPartyGames";
    public static String ALLOW_POPULAR_GAMES = "AllowPopularGames";
    public static String ALLOW_RECEIVE_NOTIFICATIONS = "AllowReceiveNotifications";
    
    CheckBox settingsCheckbox;
    CheckBox showNotificationsCheckBox;
    TextView settingsTextView;
    /**
     * Settings object fetched in onActivityCreated; both listeners edit this one object and save
     * it whole, so each save also carries the other box's latest value.
     */
    UserSettingItem userSettingItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.fragment_new_settings, container, false);
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userSettingItem = AppManager.getUserSettingItem();      
        MainActivity mainActivity = (MainActivity)getActivity();    
        settingsCheckbox = (CheckBox)mainActivity.findViewById(R.id.settings_checkbox);
        settingsTextView = (TextView)mainActivity.findViewById(R.id.setting_ctv_allowupdate);
        settingsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Start from the stored value so the box reflects the current setting.
        settingsCheckbox.setChecked(userSettingItem.isAllowNotification());
        settingsCheckbox.setOnClickListener(new View.OnClickListener() {
          
            @Override
            public void onClick(View v) {
                HashMap<String, Object> data = new HashMap<String, Object>();              
                data.put("Mobile_AllowAutoAdd", settingsCheckbox.isChecked());     
                Analytics.trackState("mobile_playpanel_Action_fragmentSetting_ClickAllowInstall", data);               
                setUserNotificationSettings();                                     
                AppManager.setUserSettingItem(userSettingItem);     
                
                // The array is null because GAMES_LIST_UPDATED makes MyGameFragment rescan instead
                // of reading entries.
                MyGameFragment.GamesUpdateEvent gamesUpdateEvent = new MyGameFragment.GamesUpdateEvent(null, MyGameFragment.GamesUpdateType.GAMES_LIST_UPDATED);
                AppManager.sBus.post(gamesUpdateEvent);
            }
        });
        
        // When My Games is hidden, its checkbox, its text, the short info label and the separator
        // are removed from the layout; the notification box stays.
        if (!MainActivity.sShowMyGames)
        {
            settingsCheckbox.setVisibility(View.GONE);
            settingsTextView.setVisibility(View.GONE);
            mainActivity.findViewById(R.id.game_tv_shortinfo).setVisibility(View.GONE);
            mainActivity.findViewById(R.id.settings_game_separator).setVisibility(View.GONE);
        }
        
        showNotificationsCheckBox = (CheckBox)mainActivity.findViewById(R.id.settings_checkbox_shownotifications);
        showNotificationsCheckBox.setChecked(userSettingItem.getReceiveLocalNotifications());
        showNotificationsCheckBox.setOnClickListener(new View.OnClickListener() {
          
            @Override
            public void onClick(View v) {
                HashMap<String, Object> data = new HashMap<String, Object>();              
                data.put("Mobile_ReceiveNotification", showNotificationsCheckBox.isChecked());        
                Analytics.trackState("mobile_playpanel_Action_fragmentSetting_ClickReceiveNotification", data);        
                userSettingItem.setReceiveLocalNotifications(showNotificationsCheckBox.isChecked());  
                AppManager.setUserSettingItem(userSettingItem); 
            }
        });        
    }
    
    /**
     * Copies the box state into the settings object and refreshes the widgets; the caller saves
     * the object afterwards.
     */
    private void setUserNotificationSettings() {
        userSettingItem.setAllowNotification(settingsCheckbox.isChecked());
        updateMyGamesWidget();
    }
    
    private void updateMyGamesWidget() {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity()
                    .getApplication());
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(getActivity().getApplication(),
                    MyGamesWidgetProvider.class));
            Intent gameUpdateIntent = new Intent(getActivity(), MyGamesWidgetProvider.class);
            gameUpdateIntent.setAction(MyGamesWidgetProvider.ALLOW_ACCESS);
            gameUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            getActivity().sendBroadcast(gameUpdateIntent);
        } catch (Exception e) {
        }
    }
    
    /**
     * Tracks the settings screen state only when main_rl is visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        if (getActivity().findViewById(R.id.main_rl).getVisibility() == View.VISIBLE)
        {
            Analytics.trackState("mobile_playpanel_State_fragment_Settings", null);
        } 
    }
}
