/*
 * Settings screen titled with the time-zone string, whose content is an EpdZonePicker created on
 * first request and then reused from mFragment.
 */
package com.lorvoro.lib.settings;

import androidx.fragment.app.Fragment;

import com.lorvoro.app.lib.R;

public class EpdZonePickerFragment extends SettingsEpdFragment {
    @Override
    protected int getTitleResourceId() {
        return R.string.settings_time_zone;
    }

    @Override
    protected Fragment getContentFragment() {
        if (mFragment == null)
            mFragment = new EpdZonePicker();
        return mFragment;
    }
}
