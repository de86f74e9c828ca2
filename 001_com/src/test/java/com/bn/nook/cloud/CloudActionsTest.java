package com.bn.nook.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import cloudapi.CloudApiServer;

import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.downloads.SignedInCloud;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.oobe.SignInTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The reading position that the reader reports and the device's heartbeat go to the cloud at once. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.ShadowSleepingSystemClock.class)
public class CloudActionsTest {
    private static CloudApiServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudApiServer().start(0);
    }

    @AfterClass
    public static void stopCloud() {
        server.stop();
    }

    @Test
    public void positionThatTheReaderReportsAndTheHeartbeatReachTheCloud() throws Exception {
        SignedInCloud cloud = new SignedInCloud(server);
        cloud.signIn("reader@example.com", "ReadMore1");
        long profileId = Profile.getCurrentProfileInfo(cloud.app.getContentResolver()).getId();

        CloudHandler.updateReadingPosition(cloud.app, "9780000000011", profileId, "/6/4!/4/2:42", 3, 0, false,
                System.currentTimeMillis(), 0);
        assertTrue("the position reached the cloud", cloud.await(() -> !server.readPositions("reader@example.com").isEmpty()));
        assertEquals(List.of(profileId + "/9780000000011 /6/4!/4/2:42"), server.readPositions("reader@example.com"));

        // and the heartbeat that the app sends
        CloudUtils.doHeartBeat(cloud.app);
        assertTrue("the heartbeat reached the cloud", cloud.await(() -> server.lastHeartBeat("reader@example.com") != null));

    }
}
