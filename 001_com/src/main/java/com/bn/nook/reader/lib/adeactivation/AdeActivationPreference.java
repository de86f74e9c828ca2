/*
 * A preference that opens the activation account list when clicked. All three constructors install
 * the same listener, so instances inflated from XML and ones built in code behave alike.
 */
package com.bn.nook.reader.lib.adeactivation;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.bn.nook.util.ReaderUtils;

public class AdeActivationPreference extends Preference {
    private static String TAG = AdeActivationPreference.class.getSimpleName();

    public AdeActivationPreference(Context c) {
        super(c);
        registerListener();
    }

    public AdeActivationPreference(Context c, AttributeSet attrs) {
        super(c, attrs);
        registerListener();
    }

    public AdeActivationPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        registerListener();
    }

    public void registerListener() {
        // Replaces any listener set earlier. Returning true marks the click as handled.
        this.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ReaderUtils.showAdeActivationList(getContext());
                return true;
            }
        });
    }
}
