package com.adobe.mobile_playpanel.widget;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.adobe.mobile_playpanel.imp.OnLoadingDataInterface;

/**
 * Abstract base class for panel fragments
 */
public abstract class AbsFragment extends Fragment implements OnLoadingDataInterface {
    /**
     * Fragment Id.
     */
    int fragmentId = -1;

    public boolean mIsFetchingInProgress = false;

    @Override
    public Boolean LoadingData() {
        return false;
    }

    /**
     * Set Fragment Id
     *
     * @param id Fragment id.
     */
    public void setFragmentId(int id) {
        this.fragmentId = id;
    }

    /**
     * @return the Fragment Id.
     */
    public int getFragmentId() {
        return this.fragmentId;
    }

    /**
     * Subclasses may override this; default returns true
     *
     * @return whether the data is ready
     */
    public boolean isDataReady() {
        return true;
    }

    /**
     * Stores true under the given key in default preferences; commit writes synchronously on the
     * calling thread. The fragment must be attached, since getActivity() is used.
     */
    protected void setIntroducingWidgetDlgShown(final String KEY_DLG_SHOWN) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_DLG_SHOWN, true);
        editor.commit();
    }

    /**
     * Reads the flag written by setIntroducingWidgetDlgShown; a key never written gives false.
     * Also needs an attached fragment.
     */
    protected boolean getIntroducingWidgetDlgShowStatus(final String KEY_DLG_SHOWN) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        return prefs.getBoolean(KEY_DLG_SHOWN, false);
    }

}
