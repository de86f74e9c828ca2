package com.lorvoro.lib.settings;

import androidx.fragment.app.Fragment;

import res.StringRes2;

public class EpdZonePickerFragment extends SettingsEpdFragment {
    @Override
    protected int getTitleResourceId() {
        return StringRes2.settings_time_zone;
    }

    @Override
    protected Fragment getContentFragment() {
        if (mFragment == null)
            mFragment = new EpdZonePicker();
        return mFragment;
    }
}
