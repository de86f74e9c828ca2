/*
 * Base class for settings screens built on the AndroidX preference list. When the view is created
 * it styles the list for appliance mode or normal mode. It keeps the attached context for
 * subclasses and sets the activity title from getFragmentTitle on each resume unless
 * updateActionBarTitle says no. On destroy it passes itself to the application's leak watcher.
 */
package com.bn.nook.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;

public abstract class BaseSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Assigned in onAttach, so it stays null until the fragment is attached.
     */
    protected Context mContext;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView listView = getListView();
        // Appliance mode uses a white list with no padding and the library's divider drawable at
        // height 2. Otherwise a vertical RecyclerView divider is added, and the preference divider
        // is cleared so only one divider is drawn.
        if (EpdUtils.isApplianceMode()) {
            listView.setBackgroundResource(R.color.solid_white);
            listView.setPadding(0, 0, 0, 0);

            // add preference divider
            Drawable drawable = view.getResources().getDrawable(R.drawable.epd_preference_divider);
            setDivider(drawable);
            setDividerHeight(2);
        } else {
            listView.addItemDecoration(new DividerItemDecoration(getActivity(),
                    DividerItemDecoration.VERTICAL));
            setDivider(null);
            setDividerHeight(0);
        }

        view.setBackground(getResources().getDrawable(R.drawable.bn_bg_gradient_main));
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (updateActionBarTitle()) {
            getActivity().setTitle(getFragmentTitle());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NookApplication.watchMemoryLeaks(this);
    }

    public abstract String getFragmentTitle();

    /**
     * Returns true unless the settings_dual_panel boolean resource is true, in which case onResume
     * leaves the title alone. Subclasses may override it.
     */
    public boolean updateActionBarTitle() {
        return !getResources().getBoolean(R.bool.settings_dual_panel);
    }
}
