/*
 * One Robolectric test: the local games server is set to a minimum API level of 2.0 and the home
 * screen is opened. The upgrade layout must then be showing, and its button must start a view
 * intent whose address is the app store's web page.
 */
package com.adobe.mobile_playpanel;

import android.content.Intent;

import gamesapi.GamesApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 410 answer: the app shows the upgrade screen, whose button opens the store. */
@RunWith(RobolectricTestRunner.class)
public class OutdatedApiTest {

    @Test
    public void goneApiLeadsToTheUpgradeScreen() throws Exception {
        GamesApiServer server = GamesApi.startAndPointAppAtIt();
        server.setMinApiLevel(2.0);
        MainActivity main = GamesApi.openHomeAsIs().get();
        assertTrue(main.findViewById(R.id.outdated_api_layout).isShown());
        GamesApi.tap(main.findViewById(R.id.upgrade_button));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().contains("play.google.com"));
    }
}
