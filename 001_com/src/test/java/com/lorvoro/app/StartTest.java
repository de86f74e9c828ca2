package com.lorvoro.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bn.nook.app.NookApplication;
import com.lorvoro.lib.library.LibraryApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric creates the manifest's Application, whose onCreate builds its sub-apps.
 * The launcher's way to the sign-in screen is in SignInTest.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationStartsWithItsSubApps() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NookApplication);
        assertNotNull("the library sub-app ran", LibraryApplication.getPreferences());
        assertNotNull(LibraryApplication.getDao());
    }
}
