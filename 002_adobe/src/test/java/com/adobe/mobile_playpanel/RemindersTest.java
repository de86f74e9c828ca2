package com.adobe.mobile_playpanel;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.adobe.app.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the reminder alarm posts a notification; the schedule follows the server's frequency. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private static ShadowAlarmManager.ScheduledAlarm reminder(Context context) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(NotificationBroadcastReceiver.class.getName())) {
                return alarm;
            }
        }
        throw new AssertionError("no reminder alarm");
    }

    @Test
    public void reminderAlarmPostsANotification() throws Exception {
        MainActivity main = GamesApi.openHome().get();
        // The setting that the upgrade screen turns off lives on in this JVM: the user allows reminders.
        AppManager.getUserSettingItem().setReceiveLocalNotifications(true);
        reminder(main).operation.send();
        GamesApi.await(() -> true);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        // Android 8 and later show a notification only on a channel that the app has made.
        assertNotNull(notifications.getNotificationChannel(posted.getChannelId()));
        assertEquals(LeadingPageActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void reminderComesEveryFrequencyDaysBetweenFiveAndNinePm() throws Exception {
        MainActivity main = GamesApi.openHome().get();
        // ads/fetch brings the stand-in's notification frequency of 7 days (games.json) and reschedules.
        assertTrue(GamesApi.await(() -> reminder(main).interval == 7 * AlarmManager.INTERVAL_DAY));
        ShadowAlarmManager.ScheduledAlarm alarm = reminder(main);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        int minutes = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
        assertTrue(minutes >= 17 * 60 && minutes <= 21 * 60);
        long days = (alarm.triggerAtTime - System.currentTimeMillis()) / AlarmManager.INTERVAL_DAY;
        assertTrue(days >= 6 && days <= 7);
    }
}
