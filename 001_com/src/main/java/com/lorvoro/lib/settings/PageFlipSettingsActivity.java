/*
 * Lets the user choose between two page-turn modes, 0 and 1, which are stored through
 * ReaderActivity. onCreate prepares the activity and its action bar, inflates the layout, binds
 * the two clickable row groups and their radio buttons, and checks the button that matches the
 * stored mode. Clicking a row checks its button, clears the other and saves that row's mode at
 * once. The action bar's up button goes back the same way as the back key.
 */
package com.lorvoro.lib.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import com.bn.nook.reader.activities.ReaderActivity;
import com.lorvoro.lib.epdcommon.EpdSettings;

import com.lorvoro.app.lib.R;

import pd.ActivityInitializer;

public class PageFlipSettingsActivity extends Activity implements View.OnClickListener
{

    private View firstGroup;
    private View secondGroup;
    private RadioButton firstRadioButton;
    private RadioButton secondRadioButton;

    private void updateRadioButtons()
    {
        // Mode 0 checks the first button, and any other stored value checks the second.
        int mode = ReaderActivity.getPageTurnMode(this);
        switch (mode)
        {
            case 0:
                firstRadioButton.setChecked(true);
                secondRadioButton.setChecked(false);
                break;
            default:
                firstRadioButton.setChecked(false);
                secondRadioButton.setChecked(true);
                break;
        }
    }

    private void bindViews()
    {
        firstGroup = findViewById(R.id.group_0);
        firstGroup.setOnClickListener(this);
        secondGroup = findViewById(R.id.group_1);
        secondGroup.setOnClickListener(this);

        firstRadioButton = (RadioButton) findViewById(R.id.radio_button_0);
        secondRadioButton = (RadioButton) findViewById(R.id.radio_button_1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view)
    {
        // Only the row groups have this listener, so both buttons are set by hand to keep exactly
        // one checked.
        if (view == firstGroup)
        {
            firstRadioButton.setChecked(true);
            secondRadioButton.setChecked(false);
            ReaderActivity.setPageTurnMode(this, 0);
        } else if (view == secondGroup)
        {
            firstRadioButton.setChecked(false);
            secondRadioButton.setChecked(true);
            ReaderActivity.setPageTurnMode(this, 1);
        }
    }

    protected void onCreate(Bundle bundle)
    {
        ActivityInitializer.initialize(this);
        super.onCreate(bundle);
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(R.string.settings_page_key);
            // EPD mode is applied only inside this branch, that is, only when an action bar is
            // present.
            if (EpdSettings.isEpdMode())
            {
                ActivityInitializer.applyEpdMode(this, true);
            }
        }
        // The layout must be set before bindViews, whose findViewById calls would otherwise return
        // null, and binding must come before updateRadioButtons.
        setContentView(R.layout.page_flip_settings);
        bindViews();
        updateRadioButtons();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            default:
                return super.onOptionsItemSelected(item);
            // The up arrow takes the same path as the back key, which finishes the activity.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
    }
}
