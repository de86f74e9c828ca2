/*
 * Checks that the profile-switch receiver finishes the reader activity registered with
 * ReaderApplication. That activity is held statically, so the test clears it afterwards.
 */
package com.bn.nook.reader.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.receivers.ReceiverForProfileSwitch;
import com.bn.nook.reader.lib.util.ReaderApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reader's manifest receivers of the lib generation, which reach the open reader screen. */
@RunWith(RobolectricTestRunner.class)
public class ReaderLibReceiversTest {
    /**
     * The registered reader is static and outlives the test. Clearing it keeps later tests from
     * finishing a stale activity.
     */
    @After
    public void forgetReader() {
        ReaderApplication.setReaderActivity(null);
    }

    @Test
    public void profileSwitchClosesTheOpenReader() {
        // The activity is only constructed, not created, so the receiver must reach it through
        // ReaderApplication.
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class).get();
        ReaderApplication.setReaderActivity(reader);
        assertFalse(reader.isFinishing());

        // An empty intent is enough to trigger the close.
        new ReceiverForProfileSwitch().onReceive(RuntimeEnvironment.getApplication(), new Intent());

        assertTrue(reader.isFinishing());
    }
}
