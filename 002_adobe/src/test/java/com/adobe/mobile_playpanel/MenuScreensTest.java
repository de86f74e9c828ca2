/*
 * Robolectric tests that drive the home screen's menu and the feedback form, each starting from
 * GamesApi.openHome(). The choose helper clicks a menu row by position, and the test then reads
 * the About, Settings or Feedback result through view ids. The second test submits feedback and
 * removes the form at once, then expects a toast to appear anyway.
 */
package com.adobe.mobile_playpanel;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the menu opens About, Settings and Feedback. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * Passes the position as both the position and the id. getChildAt only returns rows the list
     * has laid out, so the positions used here (1 to 3) must be on screen.
     */
    private static void choose(MainActivity main, int position) throws Exception {
        ListView menu = main.findViewById(R.id.menu_lv_choices);
        menu.performItemClick(menu.getChildAt(position), position, position);
        GamesApi.await(() -> true);
    }

    @Test
    public void menuOpensAboutSettingsAndFeedback() throws Exception {
        MainActivity main = GamesApi.openHome().get();
        choose(main, 1);
        TextView version = main.findViewById(R.id.about_game_version);
        assertTrue(version.getText().toString().startsWith("Version "));
        // A positive height shows the About screen was laid out, not just inflated with its text.
        assertTrue(version.getHeight() > 0);
        assertTrue(((TextView) main.findViewById(R.id.about_tv_whatnewtitle)).getHeight() > 0);

        choose(main, 2);
        CheckBox allowAccess = main.findViewById(R.id.settings_checkbox);
        CheckBox reminders = main.findViewById(R.id.settings_checkbox_shownotifications);
        assertEquals(main.getString(R.string.playpanel_setting_find_games), allowAccess.getText().toString());
        assertEquals(main.getString(R.string.playpanel_setting_show_reminders), reminders.getText().toString());
        // The checks below compare against the starting state, so they pass whichever default the
        // preference has.
        boolean wasOn = reminders.isChecked();
        GamesApi.tap(reminders);
        assertEquals(!wasOn, reminders.isChecked());
        // Kept for the next start: the preference that AppManager reads its settings from.
        assertEquals(!wasOn, PreferenceManager.getDefaultSharedPreferences(main)
                .getBoolean(NewSettingFragment.ALLOW_RECEIVE_NOTIFICATIONS, wasOn));

        choose(main, 3);
        // The feedback item starts a chooser, and the mail intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void feedbackSentWhileTheFormIsLeftStillShowsItsResult() throws Exception {
        MainActivity main = GamesApi.openHome().get();
        ContactFragment contact = new ContactFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_rl, contact).commitNow();
        ((EditText) main.findViewById(R.id.contact_et_content)).setText("More puzzle games");
        main.findViewById(R.id.contact_bt_submit).performClick();
        // The form is removed right after submit, before any answer could arrive. The result toast
        // must still show even though its fragment is gone.
        main.getSupportFragmentManager().beginTransaction().remove(contact).commitNow();
        assertTrue(GamesApi.await(() -> ShadowToast.getLatestToast() != null));
    }
}
