package com.bn.nook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A reader setting changed on the settings screen reaches the open book: the screen closes the
 * reader (its finish broadcast), and the book opens again with the new setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest extends MainReaderTestBase {

    @Test
    public void orientationChosenInTheSettingsAppliesToTheBook() throws Exception {
        Intent open = sendToReader(book("settings.epub"));
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, open).setup();
        ReaderActivity reader = controller.get();
        waitFor("the book to open", reader::isBookOpen);
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, reader.getRequestedOrientation());
        assertFalse(reader.isFinishing());

        CommonLaunchUtils.openReaderSettings(reader);
        Intent settingsIntent = shadowOf(reader).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat shown = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.for_fragment);
        ListPreference orientation = shown.findPreference("pref_orientation");
        // the list's choice of "Portrait"
        orientation.callChangeListener(orientation.getEntryValues()[1].toString());
        assertEquals("Portrait", orientation.getSummary().toString());
        waitFor("the reader to close", reader::isFinishing);

        ReaderActivity again = openBook(open);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, again.getRequestedOrientation());
    }
}
