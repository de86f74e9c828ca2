/*
 * Settings screen titled with the language string, whose content is an EpdLocalePicker created on
 * first request and then reused from mFragment.
 */
package com.lorvoro.lib.settings;

import androidx.fragment.app.Fragment;

import com.lorvoro.app.lib.R;

public class EpdLocalePickerFragment extends SettingsEpdFragment {
    @Override
    protected int getTitleResourceId() {
        return R.string.oobe_language_text;
    }

    @Override
    protected Fragment getContentFragment() {
        if (mFragment == null)
            mFragment = new EpdLocalePicker();
        return mFragment;
    }
}
