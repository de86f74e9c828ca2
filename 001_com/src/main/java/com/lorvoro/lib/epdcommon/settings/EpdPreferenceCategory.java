/*
 * A preference category that, in each of its three constructors, switches to the
 * epd_preference_category layout when EpdUtils.isApplianceMode() is true and otherwise keeps the
 * default category layout.
 */
package com.lorvoro.lib.epdcommon.settings;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.app.lib.R;

public class EpdPreferenceCategory extends PreferenceCategory {

    public EpdPreferenceCategory(Context context) {
        super(context);
        // The mode is read only here, so a category keeps the layout chosen when it was created.
        if(EpdUtils.isApplianceMode()) {
            setLayoutResource(R.layout.epd_preference_category);
        }
    }

    public EpdPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(EpdUtils.isApplianceMode()) {
            setLayoutResource(R.layout.epd_preference_category);
        }
    }

    public EpdPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(EpdUtils.isApplianceMode()) {
            setLayoutResource(R.layout.epd_preference_category);
        }
    }

}
