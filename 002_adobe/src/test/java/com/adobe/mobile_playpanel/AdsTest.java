package com.adobe.mobile_playpanel;

import com.adobe.app.AppManager;
import com.adobe.core.model.Game;

import gamesapi.GamesApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 5: sponsored games carry their ad client; a click and the impressions reach the ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void sponsoredGameClickAndImpressionsAreRecorded() throws Exception {
        MainActivity main = GamesApi.openHome().get();
        GamesApiServer server = GamesApi.startAndPointAppAtIt();
        Game sponsored = AppManager.getGameByPackageName("com.playpanel.demo.deepsea");
        assertNotNull(sponsored.getGame().getAdClient());
        int clicks = server.adClicks("g1003");

        sponsored.getGame().installRequested(main);
        assertTrue(GamesApi.await(() -> server.adClicks("g1003") == clicks + 1));

        // A fresh client of the same ad, which has not been seen yet.
        sponsored.getGame().updateAdClient(sponsored.getGame().getAdClient());
        int beacons = server.adImpressions("g1003");
        int batched = server.adImpressions("inmobi");
        sponsored.getGame().gameViewedEvent();
        assertTrue(GamesApi.await(() -> server.adImpressions("g1003") == beacons + 1));
        // The recorder sends its batch of impressions a few seconds later.
        assertTrue(GamesApi.await(() -> server.adImpressions("inmobi") == batched + 1));
    }
}
