/*
 * Robolectric tests of how installed packages reach the My Games list and widget. A package-update
 * broadcast makes the receiver schedule an alarm. The test fires that alarm, takes the service
 * intent it started and runs GamesPlayedService by hand, because Robolectric only records started
 * services. The service's work then shows up in the list, or as a broadcast to the widget
 * provider. Two further tests check that only packages the server knows become games, and that
 * ACTION_PACKAGE_ADDED schedules an alarm that is already due.
 */
package com.adobe.mobile_playpanel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.adobe.core.entity.ApkInfo;
import com.adobe.core.webapis.GamesService;
import com.adobe.mobile_playpanel.appwidget.MyGamesWidgetProvider;
import com.adobe.mobile_playpanel.services.BootCompletedReceiver;
import com.adobe.mobile_playpanel.services.GamesPlayedService;
import com.adobe.mobile_playpanel.util.LocalGameHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: installed games are found through the package alarm and the played-games service. */
@RunWith(RobolectricTestRunner.class)
public class MyGamesTest {

    @Test
    public void installedGameAppearsInMyGames() throws Exception {
        MainActivity main = GamesApi.openHome().get();
        // Installs one package that is expected to be a game and one that is not, so the list can
        // be checked both ways.
        GamesApi.install("com.playpanel.demo.chessmaster", "Chess Master");
        GamesApi.install("org.example.notes", "Notes");

        main.sendBroadcast(new Intent(BootCompletedReceiver.PACKAGE_UPDATE_INTENT));
        GamesApi.await(() -> true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm removes the alarm from the shadow's list, so a later call sees the
        // next one.
        PendingIntent alarm = alarms.getNextScheduledAlarm().operation;
        alarm.send();
        GamesApi.await(() -> true);
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(GamesPlayedService.class.getName(), service.getComponent().getClassName());
        // The service is built from the recorded intent and given startCommand with flags 0 and
        // start id 1. Without this step nothing would process the installed packages.
        Robolectric.buildService(GamesPlayedService.class, service).create().startCommand(0, 1);

        // The list is looked up on each check because the My Games view may not exist yet; null
        // counts as not ready.
        assertTrue(GamesApi.await(() -> {
            ListView myGames = main.findViewById(R.id.list_downloaded);
            return myGames != null && GamesApi.shownTexts(myGames).contains("Chess Master");
        }));
        // This is checked only after the game is listed, so a missing Notes row means it was
        // filtered out, not that the list was still empty.
        assertFalse(GamesApi.shownTexts(main.findViewById(R.id.list_downloaded)).contains("Notes"));
    }

    @Test
    public void uninstallingTheOnlyGameRefreshesTheMyGamesWidget() throws Exception {
        MainActivity main = GamesApi.openHome().get();
        GamesApi.install("com.playpanel.demo.chessmaster", "Chess Master");
        packagesChanged(main);
        assertTrue(GamesApi.await(() -> myGamesWidgetUpdated(main)));

        // Clears the broadcasts from the install round, so the next wait sees only an update
        // caused by the removal.
        shadowOf(main.getApplication()).clearBroadcastIntents();
        // Removing the only game leaves an empty list, and the widget must still be told about it.
        shadowOf(main.getPackageManager()).removePackage("com.playpanel.demo.chessmaster");
        packagesChanged(main);
        assertTrue(GamesApi.await(() -> myGamesWidgetUpdated(main)));
    }

    /** What follows a package change: the receiver's alarm starts the played-games service. */
    private static void packagesChanged(MainActivity main) throws Exception {
        main.sendBroadcast(new Intent(BootCompletedReceiver.PACKAGE_UPDATE_INTENT));
        GamesApi.await(() -> true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        alarms.getNextScheduledAlarm().operation.send();
        GamesApi.await(() -> true);
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        Robolectric.buildService(GamesPlayedService.class, service).create().startCommand(0, 1);
    }

    /**
     * True when any broadcast sent so far names MyGamesWidgetProvider as its explicit component.
     * Broadcasts without a component are skipped.
     */
    private static boolean myGamesWidgetUpdated(MainActivity main) {
        for (Intent sent : shadowOf(main.getApplication()).getBroadcastIntents()) {
            if (sent.getComponent() != null && sent.getComponent().getClassName().equals(MyGamesWidgetProvider.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void onlyPackagesTheServerKnowsAsGamesAreGames() throws Exception {
        GamesApi.openHome();
        // The null name is dropped from the answer: three names go in, two results come out, in
        // the order given.
        ApkInfo[] matched = GamesService.addMany(new String[] {"com.playpanel.demo.solitaire", null, "org.example.notes"});
        assertEquals(2, matched.length);
        assertTrue(matched[0].isGame());
        assertEquals("g1009", matched[0].getGameId());
        assertFalse(matched[1].isGame());
        assertEquals("org.example.notes", matched[1].getPackageName());
    }

    @Test
    public void anAddedPackageIsCheckedAtOnceAsAPackageChange() throws Exception {
        MainActivity main = GamesApi.openHome().get();
        GamesApi.install("com.playpanel.demo.chessmaster", "Chess Master");
        main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.playpanel.demo.chessmaster")));
        GamesApi.await(() -> true);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // A trigger time no later than now means the alarm fires at once rather than after a
        // delay.
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis());
        alarm.operation.send();
        GamesApi.await(() -> true);
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        // The service run must be flagged as following a package change, or it would not be
        // treated as one.
        assertTrue(service.getBooleanExtra(BootCompletedReceiver.PACKAGE_UPDATED, false));
    }
}
