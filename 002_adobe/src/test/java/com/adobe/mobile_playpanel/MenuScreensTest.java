package com.adobe.mobile_playpanel;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the menu opens About, Settings and Feedback. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    private static void choose(MainActivity main, int position) throws Exception {
        ListView menu = main.findViewById(R.id.menu_lv_choices);
        menu.performItemClick(menu.getChildAt(position), position, position);
        GamesApi.await(() -> true);
    }

    @Test
    public void menuOpensAboutSettingsAndFeedback() throws Exception {
        MainActivity main = GamesApi.openHome().get();
        choose(main, 1);
        assertTrue(((TextView) main.findViewById(R.id.about_game_version)).getText().toString().startsWith("Version "));

        choose(main, 2);
        CheckBox allowAccess = main.findViewById(R.id.settings_checkbox);
        assertTrue(allowAccess.isShown());

        choose(main, 3);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }
}
