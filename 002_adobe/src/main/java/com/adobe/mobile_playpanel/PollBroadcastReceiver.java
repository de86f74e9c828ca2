/*
 * Schedules the repeating reminder alarm that fires NotificationBroadcastReceiver.
 * startNotificationTimer picks a random time of day and repeats at an interval of a stored number
 * of days, defaulting to 20 when none is stored.
 */
package com.adobe.mobile_playpanel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.adobe.app.AppManager;

import java.util.Calendar;
import java.util.Random;

public class PollBroadcastReceiver extends BroadcastReceiver
{  

    /**
     * Days between reminders when the preference is unset.
     */
    private static final int DEFAULT_NOTIFICATION_FREQUENCY = 20;
    private static final String NOTIFICATION_FREQUENCY = "notificationFrequency";
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        startNotificationTimer(context);
    }

    public static void startNotificationTimer(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, NotificationBroadcastReceiver.class);
        // Request code 0 and an equal intent each time, so rescheduling replaces the earlier alarm
        // instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);    

        // Will alert between 5:00pm to 9:00pm
        Random r = new Random();
        // 0 to 240 minutes after 17:00; 135 gives hour 19, minute 15, and 240 gives 21:00.
        int rNum = r.nextInt(241);
        
        int hour = 17 + (rNum / 60);
        int minute = rNum % 60;
        
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Days to milliseconds; the default 20 gives 1,728,000,000 ms. The first alarm is today's
        // chosen time plus one interval, so it never fires on the day of scheduling.
        long interval = getNotificationFrequency() * 24L * 60 * 60 * 1000;
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + interval, interval, pi);
    }
        
    /**
     * Reads the frequency, storing and returning the default when the preference holds -1, the
     * value used here for unset.
     */
    private static int getNotificationFrequency() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                AppManager.getInstance());
        int notificationFrequency = preferences.getInt(PollBroadcastReceiver.NOTIFICATION_FREQUENCY, -1);
        if (notificationFrequency == -1) {
            notificationFrequency = DEFAULT_NOTIFICATION_FREQUENCY;
            setNotificationFrequency(DEFAULT_NOTIFICATION_FREQUENCY);
        }
        return notificationFrequency;
    }
    
    public static void setNotificationFrequency(int frequencyInDays) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                AppManager.getInstance());
        
        int notificationFrequency= preferences.getInt(PollBroadcastReceiver.NOTIFICATION_FREQUENCY, -1);
        // Writes only when the value changes, avoiding needless preference writes.
        if (notificationFrequency != frequencyInDays) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(NOTIFICATION_FREQUENCY, frequencyInDays);
            editor.apply();
        }
    }    
}
