package com.lorvoro.lib.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloudapi.CloudApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The library home after sign-in shows the books of the account that signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibrarySession.ShadowSleepingSystemClock.class)
public class LibraryHomeTest {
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
    public void libraryHomeListsTheAccountsBooks() throws Exception {
        LibrarySession session = new LibrarySession(server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitFor(() -> LibrarySession.shownTexts(home).contains("Notes on Rivers")));
        List<String> shown = LibrarySession.shownTexts(home);
        assertTrue(shown.toString(), shown.contains("The Quiet Harbour"));
        assertFalse(shown.contains("A Field Guide to Clouds"));
    }

    @Test
    public void anotherAccountListsItsOwnBooks() throws Exception {
        LibrarySession session = new LibrarySession(server);
        LibraryV2Activity home = session.signIn("kids@example.com", "Picture22");
        assertTrue(session.waitFor(() -> LibrarySession.shownTexts(home).contains("A Field Guide to Clouds")));
        assertFalse(LibrarySession.shownTexts(home).contains("Notes on Rivers"));
    }
}
