/*
 * Robolectric tests of the launch sequence. LeadingPageActivity registers the client with the
 * local games server and then starts MainActivity. The test builds MainActivity from that started
 * intent and waits for a featured game on screen. Without a server the splash shows an error and a
 * retry button. A splash stopped straight after setup must start nothing until it is restarted and
 * resumed. The first test prints both screens' texts to standard out.
 */
package com.adobe.mobile_playpanel;

import android.content.Intent;

import com.adobe.app.AppManager;

import gamesapi.GamesApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: the launcher's splash registers the client with the games web API, then opens the home
 * screen. The README's start command runs the first test, which prints both screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashRegistersAndOpensHome() throws Exception {
        GamesApiServer server = GamesApi.startAndPointAppAtIt();
        System.out.println("Application: " + AppManager.getInstance().getClass().getName());
        ActivityController<LeadingPageActivity> splash = Robolectric.buildActivity(LeadingPageActivity.class).setup();
        System.out.println("First screen (LeadingPageActivity): " + GamesApi.shownTexts(splash.get().getWindow().getDecorView()));

        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it found. getNextStartedActivity
        // removes that intent, so a second call would not return it.
        assertTrue(GamesApi.await(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null));
        assertTrue(server.registeredClients() >= 1);
        assertNotNull(AppManager.getClientToken());
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        // Building from the splash's own intent keeps any extras the splash passed along.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        assertTrue(GamesApi.await(() -> GamesApi.shownTexts(home.getWindow().getDecorView()).contains("Sky Racer")));
        System.out.println("Then (MainActivity): " + GamesApi.shownTexts(home.getWindow().getDecorView()));
    }

    @Test
    public void withoutServerSplashOffersRetry() throws Exception {
        GamesApi.pointAppAt("http://127.0.0.1:9/");
        ActivityController<LeadingPageActivity> splash = Robolectric.buildActivity(LeadingPageActivity.class).setup();
        assertTrue(GamesApi.await(() -> splash.get().findViewById(R.id.server_connection_error).isShown()));
        assertTrue(splash.get().findViewById(R.id.retry_button).isShown());
    }

    @Test
    public void aSplashLeftAtOnceOpensHomeOnlyOnceItIsBack() throws Exception {
        GamesApi.startAndPointAppAtIt();
        ActivityController<LeadingPageActivity> splash = Robolectric.buildActivity(LeadingPageActivity.class).setup();
        splash.pause().stop();
        // peekNextStartedActivity looks without removing, and this wait must run out with nothing
        // started while the splash is stopped.
        assertFalse(GamesApi.await(() -> shadowOf(splash.get()).peekNextStartedActivity() != null));
        // Once the splash is back in front, it must start the next screen on its own.
        splash.restart().resume();
        assertTrue(GamesApi.await(() -> shadowOf(splash.get()).getNextStartedActivity() != null));
    }
}
