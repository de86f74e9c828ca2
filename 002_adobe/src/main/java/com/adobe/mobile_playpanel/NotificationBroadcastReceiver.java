/*
 * Shows one local reminder notification each time the broadcast arrives, if the user allows local
 * notifications. A random pick among five chooses the text and large icon, and that index travels
 * as MSG_ID to LeadingPageActivity when the notification is tapped. On Android 8 and later the
 * reminders channel is created before posting, and each reminder uses notification id 0, so a new
 * one replaces an earlier one still showing.
 */
package com.adobe.mobile_playpanel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.adobe.app.AppManager;
import com.adobe.mobile.Analytics;

import java.util.Random;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Extra key for the chosen index, sent as a string such as "3".
     */
    public static final String MSG_ID ="msgId";
    /** The channel of the reminders, which Android 8 and later need to show them. */
    public static final String CHANNEL_ID = "reminders";
    private String mTitle = "Adobe AIR";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppManager.getUserSettingItem().getReceiveLocalNotifications())
        {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the notification is built and
            // posted; it is released right after.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TAG");
            wl.acquire();

            generateNotification(context);
            wl.release();
        }
    }

    private void generateNotification(Context context) {
        int textId = 0;
        int iconId = 0;
             
        Random r = new Random();
        // nextInt(5) returns 0 to 4, so one of the five cases sets both ids.
        int rNum = r.nextInt(5);
        switch (rNum) {
            case 0:
                textId = R.string.playpanel_notification_text_01;
                iconId = R.drawable.playpanel_notification_icon_01;
                break;
            case 1:
                textId = R.string.playpanel_notification_text_02;
                iconId = R.drawable.playpanel_notification_icon_02;
                break;
            case 2:
                textId = R.string.playpanel_notification_text_03;
                iconId = R.drawable.playpanel_notification_icon_03;
                break;
            case 3:
                textId = R.string.playpanel_notification_text_04;
                iconId = R.drawable.playpanel_notification_icon_04;
                break;
            case 4:
                textId = R.string.playpanel_notification_text_05;
                iconId = R.drawable.playpanel_notification_icon_05;
                break;
            default:
                break;
        }
        
        Intent notificationIntent = new Intent(context, LeadingPageActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra(MSG_ID, String.valueOf(rNum));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and overwrites its
        // MSG_ID extra; FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.playpanel_notification_icon);
        mBuilder.setContentText(context.getResources().getString(textId));
        mBuilder.setContentTitle(mTitle);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                iconId);
        // decodeResource returns null when the drawable cannot be decoded as a bitmap, and the
        // large icon is then left out.
        if (bitmap != null) {
            mBuilder.setLargeIcon(bitmap);
        }
        
        NotificationManager notificationManager = 
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so doing it on every
            // reminder makes sure the channel exists before notify.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.playpanel_reminders_channel), NotificationManager.IMPORTANCE_DEFAULT));
            mBuilder.setChannelId(CHANNEL_ID);
        }
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);
        notificationManager.notify(0, mBuilder.build());
        Analytics.trackState("mobile_playpanel_Action_Notification_Generated", null);
    }
}
