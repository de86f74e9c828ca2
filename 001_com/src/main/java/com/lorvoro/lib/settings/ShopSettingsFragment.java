/*
 * Builds the shop settings screen from the shop_settings preference XML: purchase password
 * protection, a sideload suggestion toggle, card and payment entries, and two clear-history
 * actions. onCreate wires the preferences and keeps either the three card entries (US residence)
 * or the single payment-methods entry (elsewhere). On each resume it syncs the password checkbox
 * and starts two background checks that record whether search and browse history are already
 * empty. It then enables or disables purchase entries for demo mode and restricted profiles.
 * Tapping a clear action uses the recorded flags to show either an empty-history toast or a
 * confirmation dialog.
 */
package com.lorvoro.lib.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.bn.nook.app.BaseSettingsFragment;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.LoadingDialog;
import com.lorvoro.lib.search.QueryExecutor;
import com.lorvoro.lib.search.SearchManager;
import com.lorvoro.lib.shop.PasswordPurchaseActivity;
import com.lorvoro.lib.shop.common.util.ShopPreferences;
import com.lorvoro.view.SafeToast;
import com.lorvoro.view.NookDialog;

import app.model.ProfileHelper;

import com.lorvoro.app.lib.R;

public class ShopSettingsFragment extends BaseSettingsFragment implements Preference.OnPreferenceClickListener {

    /**
     * Dialog ids for showDialog; onPreferenceClick passes the matching literal values 0 and 2.
     */
    private static final int CLEAR_RECENTLY_VIEWED_CONFIRM_DIALOG = 2;
    private static final int CLEAR_SHORTCUTS_CONFIRM_DIALOG = 0;
    private static final String CLEAR_SHOP_RECENTLY_VIEWED_PREF = "clear_shop_recently_viewed";
    private static final String KEY_PREF__CLEAR_SHOP_SEARCH = "clear_shop_search";
    private static final String KEY_PREF__CREDIT_CARD = "credit_card";
    private static final String KEY_PREF__GIFT_CARD = "gift_card";
    private static final String KEY_PREF__PASSWORD = "pref_password";
    private static final String KEY_PREF__PAYMENT_METHODS = "payment_methods";
    private static final String KEY_PREF__REDEEM_ACCESS_CODE = "redeem_access_code";
    private static final String KEY_PREF__SIDELOAD_SUGGESTION = "pref_sideload_suggestion";
    public static final String KEY_cards_category = "cards_category";
    /**
     * Request code for PasswordPurchaseActivity; onActivityResult compares against the literal 1.
     */
    private static final int REQUEST_PASSWORD_DIALOG = 1;
    private static final String TAG = "ShopSettingsFragment";
    private Activity mActivity;
    /**
     * True when the last browse check found no history or a clear has just run; it makes a tap
     * show the toast instead of the confirmation.
     */
    private boolean mBrowserHistoryCleared;
    /**
     * Kept so that a newer check or onDestroy can cancel the one in flight.
     */
    private SearchHistoryCheckTask mCheckSearchHistoryTask;
    private BrowseHistoryCheckTask mCheckBrowseHistoryTask;
    private Preference mClearRecenlyViewedPreference;
    private Preference mClearShopSearchPreference;
    private Preference mCreditCardPreference;
    /**
     * Progress dialog shared by both history checks. Whichever task starts first creates it, and
     * whichever finishes first dismisses it and sets it to null.
     */
    private LoadingDialog mDialog;
    private Preference mGiftCardPreference;
    private CheckBoxPreference mPasswordProtect;
    private Preference mPaymentMethodsPreference;
    private Preference mRedeemAccessPreference;
    /**
     * Same role as mBrowserHistoryCleared for search history; false until the first check
     * finishes.
     */
    private boolean mSearchHistoryCleared = false;
    private CheckBoxPreference mSideloadSuggestion;

    /**
     * Checks the current shop profile's browse history in the background and stores the result
     * inverted, so no history means mBrowserHistoryCleared is true.
     */
    private class BrowseHistoryCheckTask extends AsyncTask<Void, Void, Boolean> {
        private BrowseHistoryCheckTask() {
        }

        protected Boolean doInBackground(Void... voids) {
            return ShopProviderHelper.hasBrowseHistory(ShopSettingsFragment.this.getActivity());
        }

        /**
         * Runs on the main thread; it reuses the shared dialog if the other check created it
         * already, and calls show only when the dialog is not showing.
         */
        protected void onPreExecute() {
            if (ShopSettingsFragment.getFragmentDialog(ShopSettingsFragment.this) == null) {
                ShopSettingsFragment.setFragmentDialog(ShopSettingsFragment.this, LoadingDialog.show(ShopSettingsFragment.getFragmentActivity(ShopSettingsFragment.this), "", ShopSettingsFragment.getFragmentActivity(ShopSettingsFragment.this).getString(R.string.updating_progress_dialog_msg), true, false));
            }
            if (!ShopSettingsFragment.getFragmentDialog(ShopSettingsFragment.this).isShowing()) {
                ShopSettingsFragment.getFragmentDialog(ShopSettingsFragment.this).show();
            }
        }

        protected void onPostExecute(Boolean hasHistory) {
            Log.d(ShopSettingsFragment.TAG, "hasBrowseHistory =" + hasHistory);
            // The result is applied only if the task was not cancelled, the activity is not
            // finishing and the fragment is not being removed; otherwise nothing is changed.
            if (!isCancelled() && !ShopSettingsFragment.getFragmentActivity(ShopSettingsFragment.this).isFinishing() && !ShopSettingsFragment.this.isRemoving()) {
                if (ShopSettingsFragment.getFragmentDialog(ShopSettingsFragment.this) != null) {
                    ShopSettingsFragment.getFragmentDialog(ShopSettingsFragment.this).dismiss();
                    ShopSettingsFragment.setFragmentDialog(ShopSettingsFragment.this, null);
                }
                // A null result leaves the previous flag as it was.
                if (hasHistory != null) {
                    ShopSettingsFragment.setBrowserHistoryCleared(ShopSettingsFragment.this, !hasHistory);
                }
            }
        }
    }

    /**
     * Deletes the current profile's browse history in the background under its own progress
     * dialog, apart from the shared mDialog; it is started from the recently viewed confirmation
     * in showDialog.
     */
    private class ClearSearchHistoryTask extends AsyncTask<Void, Void, Void> {
        private LoadingDialog progressDialog;

        private ClearSearchHistoryTask() {
        }

        protected Void doInBackground(Void... params) {
            ShopProviderHelper.deleteBrowseHistoryForCurrentProfile(ShopSettingsFragment.this.getActivity());
            return null;
        }

        protected void onPreExecute() {
            this.progressDialog = LoadingDialog.show(ShopSettingsFragment.getFragmentActivity(ShopSettingsFragment.this), "", "Processing. Please wait...", true, false);
        }

        protected void onPostExecute(Void result) {
            // The dialog is dismissed only while the activity is alive, but the cleared flag is
            // set either way, so the next tap shows the empty-history toast.
            if (!ShopSettingsFragment.getFragmentActivity(ShopSettingsFragment.this).isDestroyed()) {
                this.progressDialog.dismiss();
            }
            ShopSettingsFragment.setBrowserHistoryCleared(ShopSettingsFragment.this, true);
        }
    }

    /**
     * Asks the search QueryExecutor whether search history exists; the executor is fetched on the
     * main thread in onPreExecute, before doInBackground runs.
     */
    private class SearchHistoryCheckTask extends AsyncTask<Void, Void, Boolean> {
        QueryExecutor repository;

        private SearchHistoryCheckTask() {
        }

        protected Boolean doInBackground(Void... params) {
            Boolean bool = Boolean.valueOf(false);
            // Any failure yields false, including a repository left null by onPreExecute, whose
            // call throws and is caught. onPostExecute then stores false as cleared, so
            // mSearchHistoryCleared becomes true.
            try {
                return this.repository.hasHistory();
            } catch (Exception e) {
                Log.e(ShopSettingsFragment.TAG, "Check History from ShortcutRepository failed. " + e);
                return bool;
            }
        }

        /**
         * Handles the shared dialog the same way as BrowseHistoryCheckTask, then fetches the
         * executor; a failure there is only logged.
         */
        protected void onPreExecute() {
            if (ShopSettingsFragment.getFragmentDialog(ShopSettingsFragment.this) == null) {
                ShopSettingsFragment.setFragmentDialog(ShopSettingsFragment.this, LoadingDialog.show(ShopSettingsFragment.getFragmentActivity(ShopSettingsFragment.this), "", ShopSettingsFragment.getFragmentActivity(ShopSettingsFragment.this).getString(R.string.updating_progress_dialog_msg), true, false));
            }
            if (!ShopSettingsFragment.getFragmentDialog(ShopSettingsFragment.this).isShowing()) {
                ShopSettingsFragment.getFragmentDialog(ShopSettingsFragment.this).show();
            }
            try {
                this.repository = SearchManager.getInstance(ShopSettingsFragment.this.getActivity()).getQueryExecutor();
            } catch (Exception e) {
                Log.e(ShopSettingsFragment.TAG, "Get ShortcutRepository failed. " + e);
            }
        }

        protected void onPostExecute(Boolean hasHistory) {
            Log.d(ShopSettingsFragment.TAG, "hasSearchHistory =" + hasHistory);
            if (!isCancelled() && !ShopSettingsFragment.getFragmentActivity(ShopSettingsFragment.this).isFinishing() && !ShopSettingsFragment.this.isRemoving()) {
                if (ShopSettingsFragment.getFragmentDialog(ShopSettingsFragment.this) != null) {
                    ShopSettingsFragment.getFragmentDialog(ShopSettingsFragment.this).dismiss();
                    ShopSettingsFragment.setFragmentDialog(ShopSettingsFragment.this, null);
                }
                // hasHistory true gives mSearchHistoryCleared false, so the next tap asks for
                // confirmation.
                if (hasHistory != null) {
                    ShopSettingsFragment.setSearchHistoryCleared(ShopSettingsFragment.this, !hasHistory.booleanValue());
                }
            }
        }
    }

    /**
     * Search history is cleared by broadcasting ACTION_SEARCH_HISTORY_CLEARED, and the flag is set
     * at once without waiting on any receiver.
     */
    private void deleteSearchHistory() {
        Intent intent = new Intent("com.lorvoro.action.ACTION_SEARCH_HISTORY_CLEARED");
        ActivityHelper.sendBroadcast(this.mActivity, intent);
        this.mSearchHistoryCleared = true;
    }

    /**
     * Static accessors through which the inner tasks read and write this fragment's fields.
     */
    static Activity getFragmentActivity(ShopSettingsFragment fragment) {
        return fragment.mActivity;
    }

    static LoadingDialog getFragmentDialog(ShopSettingsFragment fragment) {
        return fragment.mDialog;
    }

    /**
     * Called after reactToDemoMode in onResume and can only disable, so a restricted profile turns
     * off the card, redeem and password entries even when demo mode left them on.
     */
    private void reactToCurrentProfile() {
        if (ProfileHelper.getCurrentProfile(getActivity().getContentResolver()).isRestricted()) {
            this.mCreditCardPreference.setEnabled(false);
            this.mGiftCardPreference.setEnabled(false);
            this.mRedeemAccessPreference.setEnabled(false);
            this.mPasswordProtect.setEnabled(false);
        }
    }

    /**
     * Enables the password, credit card, gift card and redeem entries exactly when the device is
     * not in demo mode.
     */
    private void reactToDemoMode() {
        boolean isDemo = PlatformIface.isDemoMode(getActivity());
        this.mPasswordProtect.setEnabled(!isDemo);
        this.mCreditCardPreference.setEnabled(!isDemo);
        this.mGiftCardPreference.setEnabled(!isDemo);
        this.mRedeemAccessPreference.setEnabled(!isDemo);
    }

    /**
     * Outside US residence the credit card, gift card and redeem entries are removed and payment
     * methods stays; for US residence only payment methods is removed. Removed preferences stay in
     * their fields, and later setEnabled calls change them without showing them.
     */
    private void reactToInternationalMode() {
        PreferenceCategory cardsCategory = (PreferenceCategory) findPreference("cards_category");
        if (!DeviceUtils.isCountryOfResidenceUS(getActivity())) {
            cardsCategory.removePreference(this.mCreditCardPreference);
            cardsCategory.removePreference(this.mGiftCardPreference);
            cardsCategory.removePreference(this.mRedeemAccessPreference);
            return;
        }
        cardsCategory.removePreference(this.mPaymentMethodsPreference);
    }

    static void setBrowserHistoryCleared(ShopSettingsFragment fragment, boolean cleared) {
        fragment.mBrowserHistoryCleared = cleared;
    }

    static void setFragmentDialog(ShopSettingsFragment fragment, LoadingDialog dialog) {
        fragment.mDialog = dialog;
    }

    /**
     * Flips stored purchase password protection and mirrors the new value on the checkbox: on
     * becomes off and the box is unchecked, off becomes on and it is checked.
     */
    private void togglePreference() {
        if (ShopPreferences.isPasswordProtectionEnabled()) {
            ShopPreferences.setPurchasePasswordProtection(false);
            this.mPasswordProtect.setChecked(false);
            return;
        }
        ShopPreferences.setPurchasePasswordProtection(true);
        this.mPasswordProtect.setChecked(true);
    }

    static void setSearchHistoryCleared(ShopSettingsFragment fragment, boolean cleared) {
        fragment.mSearchHistoryCleared = cleared;
    }

    /**
     * Cancels any earlier browse check before starting a new one, so only the newest check applies
     * its result.
     */
    private void updateClearRecentlyViewedPreferences() {
        if (this.mCheckBrowseHistoryTask != null) {
            this.mCheckBrowseHistoryTask.cancel(true);
        }
        this.mCheckBrowseHistoryTask = new BrowseHistoryCheckTask();
        this.mCheckBrowseHistoryTask.execute(new Void[0]);
    }

    /**
     * Same cancel-then-restart pattern for the search-history check.
     */
    private void updateClearShortcutsPreference() {
        if (this.mCheckSearchHistoryTask != null) {
            this.mCheckSearchHistoryTask.cancel(true);
        }
        this.mCheckSearchHistoryTask = new SearchHistoryCheckTask();
        this.mCheckSearchHistoryTask.execute(new Void[0]);
    }

    public String getFragmentTitle() {
        return getString(R.string.shop_settings_title_name);
    }

    /**
     * Left empty because the preferences are loaded in onCreate.
     */
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an Activity.RESULT_OK (-1) answer to request 1 flips the setting. After the flip,
        // the success message appears only when protection is now on.
        if (requestCode == 1 && resultCode == -1) {
            togglePreference();
            if (!this.mActivity.isFinishing() && this.mPasswordProtect.isChecked()) {
                new NookDialog.Builder(getActivity()).setMessage(R.string.settings_password_protect_message_success).setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).show();
            }
        }
    }

    /**
     * The stored activity is read by the tasks, showDialog and onActivityResult.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.shop_settings);
        this.mPasswordProtect = (CheckBoxPreference) findPreference("pref_password");
        // Returning false keeps the default click handling, which tries to toggle the box and so
        // reaches the change listener below.
        this.mPasswordProtect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });
        this.mPasswordProtect.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            // Returning false rejects the direct change, so the box keeps its state until
            // PasswordPurchaseActivity succeeds and onActivityResult toggles it.
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Intent intent = new Intent(ShopSettingsFragment.this.getActivity(), PasswordPurchaseActivity.class);
                intent.setAction("com.lorvoro.lib.shop.action.password");
                ShopSettingsFragment.this.startActivityForResult(intent, 1);
                return false;
            }
        });

        this.mSideloadSuggestion = (CheckBoxPreference)findPreference(KEY_PREF__SIDELOAD_SUGGESTION);
        // The sideload suggestion entry is removed from others_category unless NookApplication
        // reports feature 39.
        if (this.mSideloadSuggestion != null && !NookApplication.hasFeature(39)) {
            ((PreferenceCategory)findPreference("others_category")).removePreference(this.mSideloadSuggestion);
        }

        this.mClearShopSearchPreference = findPreference("clear_shop_search");
        this.mClearShopSearchPreference.setOnPreferenceClickListener(this);
        this.mClearRecenlyViewedPreference = findPreference(CLEAR_SHOP_RECENTLY_VIEWED_PREF);
        this.mClearRecenlyViewedPreference.setOnPreferenceClickListener(this);
        this.mCreditCardPreference = findPreference("credit_card");
        this.mGiftCardPreference = findPreference(KEY_PREF__GIFT_CARD);
        this.mPaymentMethodsPreference = findPreference(KEY_PREF__PAYMENT_METHODS);
        this.mRedeemAccessPreference = findPreference(KEY_PREF__REDEEM_ACCESS_CODE);
        // Must run after all card and payment fields are set, since it removes some of those
        // preferences from cards_category.
        reactToInternationalMode();
    }

    /**
     * Dismisses the shared dialog and cancels both checks before the fragment goes, so a pending
     * check applies no result afterwards.
     */
    public void onDestroy() {
        if (this.mDialog != null) {
            this.mDialog.dismiss();
            this.mDialog = null;
        }
        if (this.mCheckSearchHistoryTask != null) {
            this.mCheckSearchHistoryTask.cancel(true);
            this.mCheckSearchHistoryTask = null;
        }
        if (this.mCheckBrowseHistoryTask != null) {
            this.mCheckBrowseHistoryTask.cancel(true);
            this.mCheckBrowseHistoryTask = null;
        }
        super.onDestroy();
    }

    /**
     * Returns true only for the two clear-history entries, which it handles by calling showDialog
     * with their recorded cleared flag; any other preference gets false and keeps its default
     * handling.
     */
    public synchronized boolean onPreferenceClick(Preference preference) {
        boolean stopPropagation;
        stopPropagation = false;
        if (preference == this.mClearShopSearchPreference) {
            stopPropagation = true;
            showDialog(0, this.mSearchHistoryCleared);
        } else if (preference == this.mClearRecenlyViewedPreference) {
            stopPropagation = true;
            showDialog(2, this.mBrowserHistoryCleared);
        }
        return stopPropagation;
    }

    public void onResume() {
        super.onResume();
        // Resynced from ShopPreferences on every resume, which picks up a change made while the
        // screen was away.
        this.mPasswordProtect.setChecked(ShopPreferences.isPasswordProtectionEnabled());
        // Both checks restart on every resume, so the cleared flags reflect history changed
        // elsewhere.
        updateClearShortcutsPreference();
        updateClearRecentlyViewedPreferences();
        // Order matters: demo mode sets the enabled state first, then a restricted profile may
        // disable it again.
        reactToDemoMode();
        reactToCurrentProfile();
    }

    /**
     * Does nothing while the activity is finishing. When isCleared is true it only shows a toast
     * saying the history is empty. Otherwise it builds a confirmation for id 0 (search history,
     * cleared by broadcast) or id 2 (recently viewed, cleared by ClearSearchHistoryTask).
     */
    public void showDialog(int id, boolean isCleared) {
        if (!this.mActivity.isFinishing()) {
            if (isCleared) {
                SafeToast.createFromResource(getActivity(), R.string.settings_empty_history_message, 1).show();
                return;
            }
            NookDialog.Builder builder = new NookDialog.Builder(getActivity()).setNegativeButton(17039360, null);
            switch (id) {
                case 0:
                    // OK closes the dialog and clears search history; the negative button only
                    // closes it.
                    builder.setTitle(R.string.clear_shop_search_history).setMessage(R.string.clear_shop_search_dialog_msg).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        deleteSearchHistory();
                    }).setNegativeButton(17039360, (dialog, which) -> dialog.dismiss()).show();
                    return;
                case 2:
                    // OK starts the background delete of browse history, which marks it cleared
                    // once done.
                    builder.setTitle(R.string.clear_shop_recently_viewed).setMessage(R.string.clear_recently_viewed_dialog_msg).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        new ClearSearchHistoryTask().execute(new Void[0]);
                    }).setNegativeButton(17039360, (dialog, which) -> dialog.dismiss()).show();
                    return;
                default:
                    // Any other id is only logged, and no dialog is shown.
                    Log.d(TAG, "unknown dialog" + id);
                    return;
            }
        }
    }
}
