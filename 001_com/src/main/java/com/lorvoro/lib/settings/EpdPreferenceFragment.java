/*
 * Shows the app's settings list as two pages that are turned with page buttons. onResume shows or
 * hides entries according to device features and account state, and attaches click listeners. It
 * also measures where page two starts, recording that position in PAGE_START. onNextPage and
 * onPrevPage scroll to those positions and trigger a full e-paper refresh. onPreferenceClick opens
 * the profile, a brightness dialog or the FAQ, and onViewCreated clicks a preference named in the
 * arguments once.
 */
package com.lorvoro.lib.settings;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.util.CommonLaunchUtils;
import app.model.ProfileHelper;

import com.bn.nook.app.NookApplication;
import com.bn.nook.app.PagedFragment;
import com.bn.nook.util.LegalTerms;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.settings.EpdErasePreference;
import com.lorvoro.lib.epdcommon.view.PageFooter;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;
import com.lorvoro.view.DialogBuilder;

import network.UrlFactory;

import com.lorvoro.app.lib.R;

/**
 * Shows the list of available preferences of the app.
 */
public class EpdPreferenceFragment extends PagedFragment implements Preference.OnPreferenceClickListener,
        PageFooter.IPageContent {
    /**
     * With a threshold of 0, every page turn triggers a full refresh.
     */
    private static final int REFRESH_THRESHOLD = 0;
    public static final String KEY_SEND_FEEDBACK = "send_feedback";
    public static final String KEY_ABOUT = "settings_about";
    public static final String KEY_PROFILE = "profile_information";
    public static final String KEY_GLOW_LIGHT = "settings_glowlight";
    public static final String KEY_ERASE = "settings_erase";
    public static final String KEY_LEGAL = "legal_information";
    public static final String KEY_DOWNLOAD = "download_storage";
    public static final String KEY_FAQ = "faq";
    public static final String KEY_BLUETOOTH = "settings_bluetooth";
    public static final String KEY_SHOP = "shop";
    public static final String KEY_READER = "reader";
    public static final String KEY_LIBRARY = "library_settings";

    /**
     * Page indexes run from 0 to 1; getCurrentPage reports them starting at 1.
     */
    private final int PAGE_TOTAL = 2;
    private final int[] PAGE_START = new int[PAGE_TOTAL];

    private int mCurPage = 0;
    private int mPendingRefreshCounter = 0;

    private void refreshIfNecessary() {
        // Pre-increment: the counter becomes 1, which exceeds 0, so the refresh runs and the
        // counter resets.
        if (++mPendingRefreshCounter > REFRESH_THRESHOLD) {
            EpdUtils.fullRefresh(getActivity().getWindow().getDecorView());
            mPendingRefreshCounter = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both pages start at position 0 until onResume measures page two, so an earlier page turn
        // scrolls to the top.
        PAGE_START[0] = 0;
        PAGE_START[1] = 0;
    }

    @Override
    public void onNextPage() {
        // Does nothing on the last page, so the index never passes PAGE_TOTAL - 1.
        if (mCurPage < (PAGE_TOTAL - 1)) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getListView().getLayoutManager();
            if (layoutManager != null) {
                // The index is incremented first, then used to choose the scroll position.
                layoutManager.scrollToPositionWithOffset(PAGE_START[++mCurPage], 0);
            }
            refreshIfNecessary();
        }
    }

    @Override
    public void onPrevPage() {
        if (mCurPage > 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getListView().getLayoutManager();
            if (layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(PAGE_START[--mCurPage], 0);
            }
            refreshIfNecessary();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        switch (key) {
            case KEY_PROFILE: {
                CommonLaunchUtils.openProfilesDefault(getActivity());
                return true;
            }
            case KEY_GLOW_LIGHT: {
                // The dialog is built only when feature 51 is absent; otherwise the case breaks
                // and the method returns false.
                if (!NookApplication.hasFeature(51)) {
                    DialogBuilder.Builder builder = new DialogBuilder.Builder(getActivity());
                    EpdGlowLightView glowLightView = new EpdGlowLightView(getActivity());
                    builder.setView(glowLightView).setCancelable(true);
                    builder.setPositiveButton(android.R.string.ok, (dlg, i) -> {
                                dlg.dismiss();
                            });
                    // Closing the view on dismiss unregisters its receiver whether the user
                    // presses OK or cancels.
                    builder.setOnDismissListener(dlg -> {
                                glowLightView.close();
                            });
                    builder.setTitle(getResources().getString(R.string.preferences_adjustBrightness_title))
                            .show();
                    return true;
                }
                break;
            }
            case KEY_FAQ: {
                LegalTerms.launchLegalTerms(getActivity(), LegalTerms.FAQ);
                return true;
            }
        }

        // Keys not handled here return false.
        return false;
    }

    @Override
    public int getCurrentPage() {
        return mCurPage + 1;
    }

    @Override
    public int getTotalPage() {
        return PAGE_TOTAL;
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.app_settings);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.app_settings);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().resume(getActivity(), AnalyticsTypes.ScreenType.PROFILE_SETTINGS);
        if (getActivity() instanceof AppCompatActivity) {
            getActivity().setTitle(R.string.app_settings);
        }
        // Posted so it runs once the list and its adapter exist. Page two starts one row after
        // "epd_dummy_preference"; for example, a dummy at position 7 gives 8, and a missing dummy
        // (-1) gives 0.
        getView().post(() -> {
            RecyclerView list = getListView();
            RecyclerView.Adapter<?> adapter = list != null ? list.getAdapter() : null;
            if (adapter instanceof PreferenceGroup.PreferencePositionCallback) {
                PAGE_START[1] = ((PreferenceGroup.PreferencePositionCallback) adapter)
                        .getPreferenceAdapterPosition("epd_dummy_preference") + 1;
            }
        });

        // disable Bluetooth preference if hardware is not supported
        Preference btPref = findPreference(KEY_BLUETOOTH);
        if (btPref != null) {
            // Only hides the preference here; nothing in this method shows it again.
            if (!NookApplication.hasFeature(77) || (BluetoothAdapter.getDefaultAdapter() == null)) {
                btPref.setVisible(false);
            }
        }

        Preference shopPref = findPreference(KEY_SHOP);
        if (shopPref != null) {
            shopPref.setVisible(NookApplication.hasFeature(58));
        }

        Preference hasReaderPref = findPreference(getString(R.string.key_rmsdk_reader));
        // The preference is removed from "application_category" rather than hidden.
        if (!NookApplication.hasFeature(50) && hasReaderPref != null) {
            // Don't show the preference for non BN Reader devices
            PreferenceCategory category = (PreferenceCategory) findPreference("application_category");
            category.removePreference(hasReaderPref);
        }

        Preference profilePreference = findPreference(KEY_PROFILE);
        if (profilePreference != null) {
            ProfileHelper.AccountState info = ProfileHelper.getAccountState(getActivity().getContentResolver());
            profilePreference.setSummary(info.getDisplayName());
            profilePreference.setOnPreferenceClickListener(this);
        }

        Preference glowPref = findPreference(KEY_GLOW_LIGHT);
        if (glowPref != null) {
            glowPref.setOnPreferenceClickListener(this);
        }

        Preference faqPref = findPreference(KEY_FAQ);
        if (faqPref != null) {
            faqPref.setOnPreferenceClickListener(this);
        }
        ProfileHelper.AccountState accountState = ProfileHelper.getAccountState(getActivity().getContentResolver());
        // The erase entry is hidden when the user is restricted or the account is a guest.
        final boolean isGuest = (UrlFactory.isRestricted(getActivity())
                || (accountState != null && accountState.isGuest()));
        EpdErasePreference erase =
                (EpdErasePreference) findPreference(KEY_ERASE);
        if (erase != null) {
            erase.setVisible(!isGuest);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        String args_pref = args != null ? args.getString("selected_preference") : null;
        // Clearing the arguments keeps a recreated fragment from clicking the same preference
        // again.
        setArguments(null); // the selected preference is clicked only once
        // Posted so the preference list is built before the lookup happens.
        view.post(() -> clickPreference(args_pref));
    }

    @SuppressLint("RestrictedApi")
    public void clickPreference(@Nullable String key) {
        // A null or unknown key does nothing.
        Preference preference = key == null ? null : findPreference(key);
        if (preference != null) {
            preference.performClick();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
