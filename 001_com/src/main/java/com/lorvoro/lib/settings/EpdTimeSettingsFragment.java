/*
 * A settings screen that shows the current time zone and a 12/24-hour switch, and keeps their
 * summaries up to date. onCreatePreferences inflates the preferences and looks up both entries, so
 * it must run before onResume. onResume syncs the switch with the system 24-hour setting,
 * registers for time tick, time change and time zone change broadcasts, and refreshes the
 * summaries, and onPause unregisters. Toggling the switch stores "12" or "24" under time_12_24 in
 * EpdSettings, refreshes the summaries and broadcasts a time-changed intent.
 */
package com.lorvoro.lib.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.bn.nook.util.NookUtils;
import com.bn.nook.app.NookPreferenceFragment;
import com.lorvoro.lib.epdcommon.EpdSettings;

import com.lorvoro.app.lib.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class EpdTimeSettingsFragment extends NookPreferenceFragment
{
    private static final String TAG = "EpdTimeSettingsFragment";
    private static final String HOURS_12 = "12";
    private static final String HOURS_24 = "24";

    private CustomSwitchPreference mTime24Pref;
    private Preference mTimeZone;
    private Calendar mDummyDate;

    /**
     * Each received broadcast redraws the summaries, and the null check skips the update once the
     * fragment is no longer attached to an activity.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            FragmentActivity activity = getActivity();
            if (activity != null)
            {
                updateTimeAndDateDisplay(activity);
            }
        }
    };

    private static String getTimeZoneText(TimeZone tz)
    {
        // Formats the zone's offset followed by its full name at the current instant, so the text
        // follows daylight saving changes.
        DateFormat f = new SimpleDateFormat("ZZZZ, zzzz");
        f.setTimeZone(tz);
        Date now = new Date();
        return f.format(now);
    }

    private boolean is24Hour()
    {
        // Reads the system 24-hour setting, not the value written by set24Hour.
        return android.text.format.DateFormat.is24HourFormat(getActivity());
    }

    private void set24Hour(boolean val)
    {
        EpdSettings.setString("time_12_24", val ? HOURS_24 : HOURS_12);
    }

    private void timeUpdated()
    {
        Intent timeChanged = new Intent("com.lorvoro.app.time_changed");
        NookUtils.sendBroadcast(getActivity(), timeChanged);
    }

    @Override
    public String getFragmentTitle()
    {
        return getString(R.string.settings_time);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey)
    {
        setPreferencesFromResource(R.xml.time_settings, rootKey);
        mDummyDate = Calendar.getInstance();

        mTime24Pref = (CustomSwitchPreference) findPreference("time_24hour");
        mTimeZone = findPreference("time_zone");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getActivity().unregisterReceiver(mIntentReceiver);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference)
    {
        if (preference == mTime24Pref)
        {
            // The switch's checked state is taken as the new choice, and then the stored value,
            // the summaries and the broadcast are updated in that order.
            set24Hour(mTime24Pref.isChecked());
            updateTimeAndDateDisplay(getActivity());
            timeUpdated();
        } else
        {
            return super.onPreferenceTreeClick(preference);
        }
        // Returns false even after handling the switch, and only other preferences are passed to
        // the superclass.
        return false;
    }

    @Override
    public void onResume()
    {
        mTime24Pref.setChecked(is24Hour());

        // Register for time ticks and other reasons for time change
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        NookUtils.registerReceiver(getActivity(), mIntentReceiver, filter);
        updateTimeAndDateDisplay(getActivity());
        super.onResume();
    }

    public void updateTimeAndDateDisplay(Context context)
    {
        final Calendar now = Calendar.getInstance();
        // The sample calendar takes the current zone before its fields are set, so 13:00 means
        // 13:00 local time.
        mDummyDate.setTimeZone(now.getTimeZone());
        // December 31st, 13:00, which shows the difference between 12 and 24 hour formats.
        mDummyDate.set(now.get(Calendar.YEAR), 11, 31, 13, 0, 0);
        java.util.Date date = mDummyDate.getTime();
        mTimeZone.setSummary(getTimeZoneText(now.getTimeZone()));
        // Formats the sample with the system time format, which gives for example 1:00 PM in
        // 12-hour mode and 13:00 in 24-hour mode.
        mTime24Pref.setSummary(android.text.format.DateFormat.getTimeFormat(getActivity()).format(date));
    }
}
