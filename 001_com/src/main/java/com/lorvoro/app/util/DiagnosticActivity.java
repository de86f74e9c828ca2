/*
 * Builds a diagnostics screen of device information, feature toggles, test controls and crash
 * triggers; most controls read a stored setting into a view and write it back from that view's
 * listener. onCreate may switch on the global development-settings flag and then calls initViews,
 * which fills two information lists from the DiagnosticInfoItem enums, adds the DiagnosticButton
 * entries whose shouldShow allows them, and wires each settings section. The environment, purchase
 * and sync sections are set up only when AppConfig.isDebug or a debug build holds. initViews runs
 * again three seconds after an environment change, a refigure request or a test label choice, so
 * each step that adds views first clears its container or checks for a tag. The reader-format
 * checkboxes keep an All box and a None box in step with a group of six, and the network report
 * and file listing run in AsyncTasks that hold their views through weak references.
 */
package com.lorvoro.app.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.bn.cloud.CloudRecording;
import com.bn.nook.afdrm.EPUBContentLoader;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.essentials.RemoteConfigurationShopController;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.sync.AutoSyncWorker;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.NetworkDiagnosticRunner;
import com.bn.nook.util.ReaderFormatPrefs;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.ServerSettings;
import com.bn.nook.util.ShellCommand;
import com.bn.nook.util.UsersHelper;
import com.draverel.util.AdobeReaderEngine;
import com.lorvoro.app.AccountHelper;
import com.lorvoro.app.DeviceManagerInterface;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.app.compose.UsageTracker;
import com.lorvoro.cloudcall.GetAllCategoryRequestExecutor;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;
import com.lorvoro.lib.epdcommon.view.EpdPageInterface;
import com.lorvoro.productview.CoverLoader;
import com.lorvoro.productview.CoverRenderer;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.app.AlertDialog;
import com.lorvoro.view.SafeToast;
import com.lorvoro.web.Auth;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.readium.nook.sdk.android.EPub3;

import app.protocol.CloudLicenseValidator;
import app.protocol.CloudLogStore;
import config.AppConfig;
import dialogs.DialogHelper;
import com.lorvoro.app.lib.R;
import rewards.MembershipRewards;
import app.settings.SettingsHelper;

public class DiagnosticActivity extends Activity {

    /**
     * Vertical offset that the EPD footer pages from. initViews resets it to 0, and it is read
     * back from the ScrollView after each page turn, so it holds the clamped position rather than
     * the requested one.
     */
    private int scrollPosition;
    /**
     * The remember-my-choice box read by onSetEnvironmentClick; it stays null until
     * setUpEnvironmentArea shows the endpoint editor.
     */
    private CheckBox rememberChoiceBox;

    /**
     * Checking All checks each of the six format boxes. Each setChecked call fires that box's own
     * listener, which stores its format and runs syncGroupCheckBoxes, and None is cleared
     * afterwards. Unchecking All leaves the group boxes as they are and only stores the flag.
     * syncGroupCheckBoxes also unchecks All whenever one group box is turned off, and clearing the
     * whole group here would then wipe the user's other format choices.
     */
    private void onAllCheckChanged(List<CheckBox> groupCheckBoxes, CheckBox checkBoxNone,
            CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            for (CheckBox checkBox : groupCheckBoxes) {
                checkBox.setChecked(true);
            }
            checkBoxNone.setChecked(false);
        }

        // This runs after the cascade above, so the nested handlers store their formats first and
        // the All flag is stored last.
        ReaderFormatPrefs.setAllEnabled(this, isChecked);
    }

    /**
     * initViews attaches this to the back button only on EPD devices.
     */
    private void onBackClick(View v) {
        finish();
    }

    private void onCloudLicenseChanged(CompoundButton buttonView, boolean isChecked) {
        CloudLicenseValidator.setEnabled(isChecked);
    }

    /**
     * The box starts from CloudLogStore.isRecording in setUpAutoSyncArea, so it shows the store's
     * state rather than a separate preference.
     */
    private void onCloudLogChanged(CompoundButton buttonView, boolean isChecked) {
        CloudLogStore.setRecording(this, isChecked);
    }

    /**
     * setUpAutoSyncArea hides the export and delete buttons, together with the recording box,
     * while CloudRecording is in dummy-data mode.
     */
    private void onCopyCloudLogClick(View view) {
        CloudLogStore.exportDataBases(this);
    }

    private void onCustomSortSingleSelectChanged(CompoundButton buttonView, boolean isChecked) {
        SettingsHelper.putBoolean(this, "epdCustomSortSingleSelectMode", isChecked);
    }

    private void onDeleteCloudLogClick(View v) {
        CloudLogStore.deleteLogs(this);
    }

    /**
     * Leaves dummy-data mode and closes the screen. The next time setUpAutoSyncArea runs it no
     * longer sees ENABLE_DUMMY_DATA, so the cloud log controls are no longer hidden.
     */
    private void onDisableGpbClick(View view) {
        CloudRecording.setMode(this, CloudRecording.Mode.DISABLED);
        finish();
    }

    /**
     * Uses commit, which writes synchronously on the calling thread and returns a result that is
     * ignored here; the other preference handlers in this class use apply.
     */
    private static void onDownloadInterfaceChanged(SharedPreferences pref,
            CompoundButton buttonView, boolean isChecked) {
        pref.edit().putBoolean("pref_enable_download_interface", isChecked).commit();
        Log.d("DiagnosticActivity", "Enable Download interface = " + isChecked);
    }

    /**
     * Like the other five format handlers, this updates All and None from the group's state first
     * and then stores its own format flag. syncGroupCheckBoxes sees this box already in its new
     * state because the listener runs after the change.
     */
    private void onDrpChanged(List<CheckBox> groupCheckBoxes, CheckBox checkBoxAll,
            CheckBox checkBoxNone, CompoundButton buttonView, boolean isChecked) {
        syncGroupCheckBoxes(isChecked, groupCheckBoxes, checkBoxAll, checkBoxNone);
        ReaderFormatPrefs.setDrpEnabled(this, isChecked);
    }


    /**
     * The stored flag and the two numbered features are set from the same isChecked value, so all
     * three always follow the checkbox together.
     */
    private void onEpdAudiobooksChanged(CompoundButton buttonView, boolean isChecked) {
        SettingsHelper.putBoolean(this, "epdAudiobooksEnabled", isChecked);
        NookApplication.setFeatureEnabled(65, isChecked);
        NookApplication.setFeatureEnabled(77, isChecked);
    }

    private void onFixedChanged(List<CheckBox> groupCheckBoxes, CheckBox checkBoxAll,
            CheckBox checkBoxNone, CompoundButton buttonView, boolean isChecked) {
        syncGroupCheckBoxes(isChecked, groupCheckBoxes, checkBoxAll, checkBoxNone);
        ReaderFormatPrefs.setEpub3FixedEnabled(this, isChecked);
    }

    private void onFixedNookChanged(List<CheckBox> groupCheckBoxes, CheckBox checkBoxAll,
            CheckBox checkBoxNone, CompoundButton buttonView, boolean isChecked) {
        syncGroupCheckBoxes(isChecked, groupCheckBoxes, checkBoxAll, checkBoxNone);
        ReaderFormatPrefs.setEpub3FixedNookEnabled(this, isChecked);
    }

    /**
     * Stores the flag, has ReaderUtils pick up the new value, and only then clears CoverRenderer's
     * cache, so the cache is dropped after the refresh has run.
     */
    private void onForceColorChanged(CompoundButton buttonView, boolean isChecked) {
        SettingsHelper.putBoolean(this, "forceColorEpd", isChecked);
        ReaderUtils.refreshForceColorSetting();
        CoverRenderer.clearAllCache(this);
    }

    /**
     * setUpMembershipRewardsArea defaults this box to on. Turning it off also calls
     * MembershipRewards.clear, while turning it on only stores the flag.
     */
    private void onMembershipRewardsChanged(SharedPreferences pref, CompoundButton buttonView,
            boolean isChecked) {
        pref.edit().putBoolean("pref_enable_cloud_membership_rewards", isChecked).apply();
        Log.d("DiagnosticActivity", "Enable Membership rewards fetch from cloud = " + isChecked);
        if (!isChecked) {
            MembershipRewards.clear(this);
        }
    }

    /**
     * Checking None clears all six format boxes and All, and each box that changes runs its own
     * handler, which stores that format as off. Unchecking None is refused while no format box and
     * not All is checked: the box is checked again, which re-enters this method with true.
     * Example: with nothing selected, tapping None off turns it straight back on, while checking
     * PDF clears None through syncGroupCheckBoxes instead.
     */
    private void onNoneCheckChanged(List<CheckBox> groupCheckBoxes,
            CheckBox checkBoxAll, CheckBox checkBoxNone,
            CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            for (CheckBox checkBox : groupCheckBoxes) {
                checkBox.setChecked(false);
            }
            checkBoxAll.setChecked(false);
        }
        else {
            if (noneChecked(groupCheckBoxes)) {
                if (!checkBoxAll.isChecked()) {
                    checkBoxNone.setChecked(true);
                }
            }
        }
        ReaderFormatPrefs.setNoneEnabled(this, isChecked);
    }

    private void onPdfChanged(List<CheckBox> groupCheckBoxes, CheckBox checkBoxAll,
            CheckBox checkBoxNone, CompoundButton buttonView, boolean isChecked) {
        syncGroupCheckBoxes(isChecked, groupCheckBoxes, checkBoxAll, checkBoxNone);
        ReaderFormatPrefs.setPdfEnabled(this, isChecked);
    }

    /**
     * Hides the footer's page numbers when the layout has a footer. On EPD devices this screen
     * pages by scroll offset, and the footer's page-count callbacks are left empty in initViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostic);
        View footer = findViewById(R.id.footer);
        if (footer != null) {
            footer.findViewById(R.id.pageNumbers).setVisibility(View.INVISIBLE);
        }
        // When EpdUtils asks for it, this forces the global development-settings flag to 1 if it
        // reads any other value, including the default 0 when the setting is unset. Writing
        // Settings.Global needs the WRITE_SECURE_SETTINGS permission, and without it putInt throws
        // SecurityException.
        if (EpdUtils.shouldEnableDevSettings()) {
            int enabled = Settings.Global.getInt(getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
            Log.i("DiagnosticActivity", "DevelopmentSettingEnabled = " + enabled);
            if (enabled != 1) {
                Log.i("DiagnosticActivity", "Default Enable Development Settings!");
                Settings.Global.putInt(getContentResolver(),
                        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
            }
        }
        // All view wiring lives in initViews so that it can run again later without recreating the
        // activity.
        initViews();
    }

    private void onReaderInfiniteScrollChanged(CompoundButton buttonView, boolean isChecked) {
        SettingsHelper.putBoolean(this, "readerInfiniteScroll", isChecked);
    }

    private void onReflowableChanged(List<CheckBox> groupCheckBoxes, CheckBox checkBoxAll,
            CheckBox checkBoxNone, CompoundButton buttonView, boolean isChecked) {
        syncGroupCheckBoxes(isChecked, groupCheckBoxes, checkBoxAll, checkBoxNone);
        ReaderFormatPrefs.setEpubReflowableEnabled(this, isChecked);
    }

    private void onReflowableNookChanged(List<CheckBox> groupCheckBoxes, CheckBox checkBoxAll,
            CheckBox checkBoxNone, CompoundButton buttonView, boolean isChecked) {
        syncGroupCheckBoxes(isChecked, groupCheckBoxes, checkBoxAll, checkBoxNone);
        ReaderFormatPrefs.setEpubReflowableNookEnabled(this, isChecked);
    }

    /**
     * Dispatches on the clicked view's id, and each match passes true to its ShellCommand reset. A
     * button in the reset area with any other id does nothing.
     */
    private static void onResetTipsClick(View v) {
        if (v.getId() == R.id.reset_library_tips)
            ShellCommand.resetLibraryTips(true);
        else if (v.getId() == R.id.reset_shop_tips)
            ShellCommand.resetShopTips(true);
        else if (v.getId() == R.id.reset_reader_tips)
            ShellCommand.resetReaderTips(true);
        else if (v.getId() == R.id.reset_settings_tips)
            ShellCommand.resetSettingsTips(true);
        else if (v.getId() == R.id.reset_upgrade_tips)
            ShellCommand.resetUpgradeTips(true);
    }

    private static void onUsageStatsChanged(SharedPreferences pref, CompoundButton buttonView,
            boolean isChecked) {
        pref.edit().putBoolean("pref_usage_stats", isChecked).apply();
    }

    private static void onSeeAllTrendsChanged(SharedPreferences pref, CompoundButton buttonView,
            boolean isChecked) {
        pref.edit().putBoolean("pref_see_all_trends", isChecked).apply();
    }

    /**
     * The flag is stored before the WebView call, so the box state is kept even when enabling
     * debugging throws; the exception is only logged.
     */
    private static void onWebViewDebuggingChanged(
            SharedPreferences pref, CompoundButton buttonView, boolean isChecked) {
        pref.edit().putBoolean("pref_enable_webview_debugging", isChecked).apply();
        try {
            WebView.setWebContentsDebuggingEnabled(isChecked);
        } catch (Exception e) {
            Log.d("DiagnosticActivity", "Enable WebView debugging: " + e);
        }
    }

    /**
     * Accepts only the exact text formed by the literal prefix and the current device's model from
     * getNookModel(), compared case-sensitively and with no trimming. On a match it either
     * broadcasts the allow-debugging action or opens the system development settings in a new
     * task, depending on which button opened the dialog, and then dismisses. On a mismatch it
     * shows a toast and does not dismiss the dialog itself.
     */
    private void onPasswordConfirmed(EditText text, boolean allowDebugging, DialogInterface dialog, int which) {
        if (text.getText().toString().equals("NOOK-" + DeviceUtils.getCurrentDevice().getNookModel())) {
            if (allowDebugging) {
                Log.d("DiagnosticActivity", "allow_debugging!");
                ActivityHelper.sendBroadcast(this, new Intent("com.lorvoro.action.allow_debugging"));
            } else {
                Log.d("DiagnosticActivity", "star Android Developement Settings");
                Intent intentStartBn = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                intentStartBn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentStartBn);
            }
            dialog.dismiss();
        } else {
            Toast.makeText(this, "Incorrect password", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the dialog without acting, whatever the text field holds.
     */
    private static void onPasswordCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Both boxes default to off when no value is stored, and both listeners capture the same
     * default SharedPreferences instance.
     */
    private void setUpUsageStats() {
        CheckBox usageStats = (CheckBox) findViewById(R.id.check_show_usage_stats);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        usageStats.setChecked(prefs.getBoolean("pref_usage_stats", false));
        usageStats.setOnCheckedChangeListener((buttonView, isChecked) -> onUsageStatsChanged(prefs, buttonView, isChecked));
        final CheckBox seeAllTrends = (CheckBox) findViewById(R.id.check_show_see_all_trends);
        seeAllTrends.setChecked(prefs.getBoolean("pref_see_all_trends", false));
        seeAllTrends.setOnCheckedChangeListener((buttonView, isChecked) -> onSeeAllTrendsChanged(prefs, buttonView, isChecked));
    }

    private void setUpWebViewDebugging() {
        final CheckBox enableWebViewDebugging = (CheckBox) findViewById(R.id.check_enable_webview_debugging);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        enableWebViewDebugging.setChecked(prefs.getBoolean("pref_enable_webview_debugging", false));
        enableWebViewDebugging.setOnCheckedChangeListener((buttonView, isChecked) -> onWebViewDebuggingChanged(prefs, buttonView, isChecked));
    }

    /**
     * Only direct children of the reset area are wired. CheckBox is itself a Button subclass, so a
     * checkbox placed there would get the same listener, which ignores ids it does not list.
     */
    private void setUpTutorialResetButtons() {
        LinearLayout resetArea = (LinearLayout)findViewById(R.id.tutorial_reset_area);
        View.OnClickListener listener = (v) -> onResetTipsClick(v);
        for (int i=0;i<resetArea.getChildCount();++i) {
            View child = resetArea.getChildAt(i);
            if (child instanceof Button) {
                child.setOnClickListener(listener);
            }
        }
    }

    private void setUpMembershipRewardsArea() {
        final CheckBox enableCloudCall = (CheckBox) findViewById(R.id.check_enable_cloud_membership_rewards);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        enableCloudCall.setChecked(prefs.getBoolean("pref_enable_cloud_membership_rewards", true));
        enableCloudCall.setOnCheckedChangeListener((buttonView, isChecked) -> onMembershipRewardsChanged(prefs, buttonView, isChecked));
    }

    /**
     * Returns early on debug builds, leaving the checkbox with its layout state and no listener,
     * so toggling it there stores nothing.
     */
    private void setUpDownloadInterfaceArea() {
        if (DeviceUtils.isDebugBuild(this)) {
            Log.d("DiagnosticActivity", "setUpDownloadInterfaceArea only in Release build");
            return;
        }
        final CheckBox enableDownloadInterface = (CheckBox) findViewById(R.id.check_enable_download_interface);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        enableDownloadInterface.setChecked(prefs.getBoolean("pref_enable_download_interface", false));
        enableDownloadInterface.setOnCheckedChangeListener((buttonView, isChecked) -> onDownloadInterfaceChanged(prefs, buttonView, isChecked));
    }

    /**
     * Besides the sync spinner, this also wires the cloud license validator and the cloud log
     * controls, which share this section.
     */
    private void setUpAutoSyncArea() {
        View autoSyncArea = findViewById(R.id.diagnostic_auto_sync_time_holder);
        autoSyncArea.setVisibility(View.VISIBLE);
        final Spinner spinner = (Spinner) findViewById(R.id.auto_sync_time_spinner);
        // Minutes from now. 0 is the first entry, so the selection a Spinner reports when it is
        // first laid out schedules nothing.
        Integer[] items = new Integer[]{0, 10, 30, 60, 90};
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Example: choosing 30 gives 1,800,000 ms. The same delay goes to the remote
                // configuration worker, the next auto sync and the daily category fetch before the
                // labels are refreshed.
                Integer minutes = (Integer)spinner.getAdapter().getItem(pos);
                if (minutes.intValue() != 0) {
                    long syncTimeFromNowMillis = TimeUnit.MINUTES.toMillis(minutes.intValue());
                    Log.d("DiagnosticActivity",
                            String.format(Locale.US, "applying sync time %d millis (%s) from now",
                                    syncTimeFromNowMillis,
                                    ActivityHelper.formatDuration(syncTimeFromNowMillis)));
                    SafeToast.createFromText(getApplicationContext(), "Next Auto sync Time: " +
                            ActivityHelper.formatDuration(syncTimeFromNowMillis), Toast.LENGTH_LONG).show();
                    RemoteConfigurationShopController.RemoteConfigurationWorker.scheduleDelayed(DiagnosticActivity.this, syncTimeFromNowMillis);
                    AutoSyncWorker.enqueueNextSync(DiagnosticActivity.this, syncTimeFromNowMillis);
                    GetAllCategoryRequestExecutor.GetAllCategoryWorker.scheduleDaily(DiagnosticActivity.this, syncTimeFromNowMillis);
                    refreshSyncTimes();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Shows the stored times as soon as the section opens, before any selection is made.
        refreshSyncTimes();

        CheckBox enableCLV = (CheckBox) findViewById(R.id.check_enable_cloud_license_validator);
        // The validator box is hidden unless AppConfig.isDebug is set or this is a debug build.
        // Otherwise it starts from CloudLicenseValidator.getEnabled.
        if ((!AppConfig.isDebug && !DeviceUtils.isDebugBuild(this))) {
            enableCLV.setVisibility(View.GONE);
        } else {
            enableCLV.setChecked(CloudLicenseValidator.getEnabled());
            enableCLV.setOnCheckedChangeListener((buttonView, isChecked) -> onCloudLicenseChanged(buttonView, isChecked));
        }

        CheckBox enableCloudLog = (CheckBox) findViewById(R.id.check_enable_cloudlog);
        enableCloudLog.setChecked(CloudLogStore.isRecording(this));
        enableCloudLog.setOnCheckedChangeListener((buttonView, isChecked) -> onCloudLogChanged(buttonView, isChecked));

        Button button = (Button) findViewById(R.id.button_copy_all_cloudlog);
        button.setOnClickListener((v) -> onCopyCloudLogClick(v));
        button = (Button) findViewById(R.id.button_delete_all_cloudlog);
        button.setOnClickListener((v) -> onDeleteCloudLogClick(v));

        // In dummy-data mode the disable button replaces the recording box and both log buttons.
        // In any other mode the button keeps its layout visibility and gets no listener.
        button = (Button) findViewById(R.id.button_disable_gpb);
        if (CloudRecording.Mode.ENABLE_DUMMY_DATA == CloudRecording.getMode(this)) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener((v) -> onDisableGpbClick(v));
            enableCloudLog.setVisibility(View.GONE);
            button = (Button) findViewById(R.id.button_copy_all_cloudlog);
            button.setVisibility(View.GONE);
            button = (Button) findViewById(R.id.button_delete_all_cloudlog);
            button.setVisibility(View.GONE);
        }
    }

    /**
     * A null argument means the stored type is read, and a stored id that matches no entry maps to
     * the blank entry with id -1. The label text changes only for ids of 0 or more, so after the
     * blank entry is chosen the label keeps its previous text. The color and size are set on every
     * call.
     */
    private void updateCurrentPurchaseType(PurchaseType selectedType) {
        TextView current = (TextView) findViewById(R.id.current_purchase_allow_type);
        if (selectedType == null) {
            selectedType = findPurchaseTypeById(DeviceUtils.getPurchaseAllowType());
        }
        if (selectedType.getId() >= 0) {
            current.setText("Current Purchase Type: " + selectedType.toString());
        }
        current.setTextColor(Color.BLACK);
        current.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
    }

    /**
     * Forwards to the instance method so that the anonymous listener passes the activity
     * explicitly.
     */
    private static void updatePurchaseTypeFrom(DiagnosticActivity arg0, PurchaseType arg1) {
        arg0.updateCurrentPurchaseType(arg1);
    }

    private void setUpPurchaseArea() {
        View purchaseArea = findViewById(R.id.diagnostic_purchase_area_holder);
        purchaseArea.setVisibility(View.VISIBLE);

        final Spinner spinner = (Spinner) findViewById(R.id.purchase_allow_type_spinner);
        ArrayList<PurchaseType> purchases = createPurchaseTypes();
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, purchases);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Selects the blank first entry, without animation, before the listener is attached.
        spinner.setSelection(0, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                PurchaseType selectedType = (PurchaseType) spinner.getAdapter().getItem(pos);
                Log.d("DiagnosticActivity", "PurchaseType: " + selectedType);

                // The blank entry removes the stored key instead of writing -1. Any real entry
                // stores its id and updates the label from the chosen entry directly.
                if (selectedType.getId() >= 0) {
                    SafeToast.createFromText(getApplicationContext(), "Purchase Type Selected: " + selectedType.toString(), Toast.LENGTH_LONG).show();
                    DeviceUtils.setPurchaseAllowType(DiagnosticActivity.this, selectedType.getId());
                    updatePurchaseTypeFrom(DiagnosticActivity.this, selectedType);
                } else {
                    DeviceUtils.removePurchaseAllowTypePrefKey(DiagnosticActivity.this);
                    updatePurchaseTypeFrom(DiagnosticActivity.this, null);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        updateCurrentPurchaseType(null);
    }

    /**
     * Builds 100 labels. Index 0 is Production, and index i is Test followed by i as two digits,
     * made by adding 100 and dropping the leading 1. Example: i = 7 gives 107, then 07, so Test07,
     * and i = 99 gives Test99. selectedIndex[0] is set to the index whose label equals
     * currentTestId and is left as it was when none matches, including when currentTestId is null.
     */
    private static CharSequence[] buildTestLabelOptions(String currentTestId, int[] selectedIndex) {
        int numOptions = (int) Math.pow(10, 2);
        ArrayList<CharSequence> options = new ArrayList<>();
        for (int i = 0; i < numOptions; i++) {
            String labelText;
            if (i == 0) {
                labelText = "Production";
            } else {
                String testNum = String.valueOf(i + numOptions);
                labelText = "Test" + testNum.substring(1);
            }
            options.add(labelText);
            if (labelText.equals(currentTestId)) {
                selectedIndex[0] = i;
            }
        }
        return options.toArray(new CharSequence[0]);
    }

    /**
     * Clears the container first so that a repeat run of initViews does not add the controls
     * twice. It then adds each DiagnosticButton in declaration order when its shouldShow allows,
     * with 14-pixel top and bottom margins.
     */
    private void populateDiagnosticButtons() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.diagnostic_buttons);
        layout.removeAllViews();

        for (DiagnosticButton diagnosticButton : DiagnosticButton.values()) {
            if (diagnosticButton.shouldShow(this)) {
                View view = diagnosticButton.createView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 14, 0, 14);
                view.setLayoutParams(lp);
                layout.addView(view);
            }
        }
    }

    /**
     * Returns a new list on each call. The first entry is blank with id -1, which stands for no
     * stored type, and choosing it removes the preference.
     */
    private ArrayList<PurchaseType> createPurchaseTypes() {
        ArrayList<PurchaseType> purchasetypes = new ArrayList();
        purchasetypes.add(new PurchaseType("", -1));
        purchasetypes.add(new PurchaseType("Disable", PurchaseType.DISABLE));
        purchasetypes.add(new PurchaseType("Enable via In-App", PurchaseType.IN_APP));
        purchasetypes.add(new PurchaseType("Enable via Web", PurchaseType.WEB));
        return purchasetypes;
    }

    /**
     * True when every box is checked, and also for an empty list.
     */
    private boolean allChecked(List<CheckBox> groupCheckBoxes) {
        for (CheckBox checkBox : groupCheckBoxes) {
            if (!checkBox.isChecked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no box is checked, and also for an empty list.
     */
    private boolean noneChecked(List<CheckBox> groupCheckBoxes) {
        for (CheckBox checkBox : groupCheckBoxes) {
            if (checkBox.isChecked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each box gets its stored state before its own listener is attached, and setChecked notifies
     * only that box's listener. Restoring the state therefore writes nothing back and starts no
     * All or None cascade. On a repeat run of initViews the old listeners are still attached at
     * that point, but setChecked with an unchanged state notifies no one.
     */
    private void setUpContentTypeCheckboxes() {
        final CheckBox checkBoxReflowable;
        final CheckBox checkBoxReflowableNook;
        final CheckBox checkBoxFixed;
        final CheckBox checkBoxFixedNook;
        final CheckBox checkBoxPdf;
        final CheckBox checkBoxDrp;
        final List<CheckBox> groupCheckBoxes;
        final CheckBox checkBoxNone;
        final CheckBox checkBoxAll;

        checkBoxReflowable = (CheckBox) findViewById(R.id.chekbox_reflowable);
        checkBoxReflowableNook = (CheckBox) findViewById(R.id.chekbox_reflowable_nook);
        checkBoxFixed = (CheckBox) findViewById(R.id.checkbox_fixed);
        checkBoxFixedNook = (CheckBox) findViewById(R.id.checkbox_fixed_nook);
        checkBoxPdf = (CheckBox) findViewById(R.id.checkbox_pdf);
        checkBoxDrp = (CheckBox) findViewById(R.id.checkbox_drp);
        // Only the six format boxes belong to the group. All and None stay outside it, so
        // allChecked and noneChecked look at the formats alone.
        groupCheckBoxes = Arrays.asList(checkBoxReflowable, checkBoxReflowableNook,
                checkBoxFixed, checkBoxFixedNook, checkBoxPdf, checkBoxDrp);
        checkBoxNone = (CheckBox) findViewById(R.id.checkbox_none);
        checkBoxAll = (CheckBox) findViewById(R.id.checkbox_all);

        checkBoxReflowable.setChecked(ReaderFormatPrefs.isEpubReflowableEnabled(this));
        checkBoxReflowable.setOnCheckedChangeListener((buttonView, isChecked) -> onReflowableChanged(groupCheckBoxes, checkBoxAll, checkBoxNone, buttonView, isChecked));

        checkBoxReflowableNook.setChecked(ReaderFormatPrefs.isEpubReflowableNookEnabled(this));
        checkBoxReflowableNook.setOnCheckedChangeListener((buttonView, isChecked) -> onReflowableNookChanged(groupCheckBoxes, checkBoxAll, checkBoxNone, buttonView, isChecked));

        checkBoxFixed.setChecked(ReaderFormatPrefs.isEpub3FixedEnabled(this));
        checkBoxFixed.setOnCheckedChangeListener((buttonView, isChecked) -> onFixedChanged(groupCheckBoxes, checkBoxAll, checkBoxNone, buttonView, isChecked));

        checkBoxFixedNook.setChecked(ReaderFormatPrefs.isEpub3FixedNookEnabled(this));
        checkBoxFixedNook.setOnCheckedChangeListener((buttonView, isChecked) -> onFixedNookChanged(groupCheckBoxes, checkBoxAll, checkBoxNone, buttonView, isChecked));

        checkBoxPdf.setChecked(ReaderFormatPrefs.isPdfEnabled(this));
        checkBoxPdf.setOnCheckedChangeListener((buttonView, isChecked) -> onPdfChanged(groupCheckBoxes, checkBoxAll, checkBoxNone, buttonView, isChecked));

        checkBoxDrp.setChecked(ReaderFormatPrefs.isDrpEnabled(this));
        checkBoxDrp.setOnCheckedChangeListener((buttonView, isChecked) -> onDrpChanged(groupCheckBoxes, checkBoxAll, checkBoxNone, buttonView, isChecked));

        checkBoxNone.setChecked(ReaderFormatPrefs.isNoneEnabled(this));
        checkBoxNone.setOnCheckedChangeListener((buttonView, isChecked) -> onNoneCheckChanged(groupCheckBoxes, checkBoxAll, checkBoxNone, buttonView, isChecked));

        checkBoxAll.setChecked(ReaderFormatPrefs.isAllEnabled(this));
        checkBoxAll.setOnCheckedChangeListener((buttonView, isChecked) -> onAllCheckChanged(groupCheckBoxes, checkBoxNone, buttonView, isChecked));
    }

    private void setUpReaderCheckboxes() {
        final CheckBox infiniteScrollCheckBox = (CheckBox) findViewById(R.id.check_reader_infinite_scroll);
        infiniteScrollCheckBox.setChecked(SettingsHelper.getBoolean(this, "readerInfiniteScroll", false));
        infiniteScrollCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onReaderInfiniteScrollChanged(buttonView, isChecked));
        final CheckBox forceColorEpdCheckbox = (CheckBox) findViewById(R.id.check_force_color_epd);
        forceColorEpdCheckbox.setChecked(SettingsHelper.getBoolean(this, "forceColorEpd", false));
        forceColorEpdCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onForceColorChanged(buttonView, isChecked));
    }

    private void setUpEpdAudiobooks() {
        final CheckBox checkBox = (CheckBox) findViewById(R.id.check_enable_epd_audiobooks);
        checkBox.setChecked(SettingsHelper.getBoolean(this, "epdAudiobooksEnabled", false));
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onEpdAudiobooksChanged(buttonView, isChecked));
    }

    private void setUpCustomSortMode() {
        final CheckBox checkBox = (CheckBox) findViewById(R.id.enable_custom_sort_single_select_mode);
        checkBox.setChecked(SettingsHelper.getBoolean(this, "epdCustomSortSingleSelectMode", false));
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCustomSortSingleSelectChanged(buttonView, isChecked));

    }

    /**
     * Called after one group box has changed to isChecked. A check sets All only when the whole
     * group is now checked, and it clears None. An uncheck sets None only when the group is now
     * empty, and it clears All. Each of these setChecked calls fires the All or None handler when
     * it changes that box. Example: with five formats on, checking the sixth checks All;
     * unchecking any one then clears All, and unchecking the last one checks None.
     */
    private void syncGroupCheckBoxes(boolean isChecked,
            List<CheckBox> groupCheckBoxes, CheckBox checkBoxAll,
            CheckBox checkBoxNone) {
        if (isChecked) {
            if (allChecked(groupCheckBoxes)) {
                checkBoxAll.setChecked(true);
            }
            checkBoxNone.setChecked(false);
        }
        else {
            if (noneChecked(groupCheckBoxes)) {
                checkBoxNone.setChecked(true);
            }
            checkBoxAll.setChecked(false);
        }
    }

    /**
     * Can run more than once: at creation and again after an environment change, a refigure or a
     * test label choice. The back button, footer paging, audiobooks and custom sort appear only on
     * EPD devices. The environment, purchase and sync sections appear only on debug
     * configurations. The information lists are filled first.
     */
    private void initViews() {
        if (EpdUtils.isEpdDevice()) {
            View backButton = findViewById(R.id.back_button);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener((v) -> onBackClick(v));

            final EpdListFooterView footer = (EpdListFooterView)findViewById(R.id.footer);
            footer.setVisibility(View.VISIBLE);
            footer.setIgnorePageCounting(true);
            final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
            // Reset on every run, so after a repeat run paging counts again from the top offset.
            scrollPosition = 0;
            footer.setPageInterface(new EpdPageInterface() {

                // The fast-flip and page-count callbacks are empty, because paging here moves only
                // by scroll offset.
                @Override
                public void enterFastFlipMode() {
                }

                @Override
                public void goNextPage() {
                    // ScrollView clamps scrollTo to its scroll range, and reading getScrollY back
                    // keeps scrollPosition in range. Example: with an 800-pixel viewport over
                    // 2,300 pixels of content, pages go 0, 800, then 1,500 at the end instead of
                    // 1,600.
                    scrollView.scrollTo(0, scrollPosition + scrollView.getMeasuredHeight());
                    scrollPosition = scrollView.getScrollY();
                }

                @Override
                public void goPreviousPage() {
                    // Going back from 500 with an 800-pixel viewport asks for -300, which is
                    // clamped to 0.
                    scrollView.scrollTo(0, scrollPosition - scrollView.getMeasuredHeight());
                    scrollPosition = scrollView.getScrollY();
                }

                @Override
                public void leaveFastFlipMode() {
                }

                @Override
                public void setCurrentPage(int index) {
                }

                @Override
                public void setTotalPages(int totalCount) {
                }

            });
        }
        setUpTutorialInfo();
        populateDiagnosticButtons();
        setUpTutorialResetButtons();
        setUpUsageStats();
        setUpWebViewDebugging();
        setUpMembershipRewardsArea();
        setUpDownloadInterfaceArea();
        // The audiobooks section appears only when the EPD device supports audio, while custom
        // sort appears on every EPD device.
        if (EpdUtils.isEpdDevice()) {
            View epdAudiobooksLayout = findViewById(R.id.epd_audiobooks_layout);
            if (!EpdUtils.isAudioUnsupported()) {
                epdAudiobooksLayout.setVisibility(View.VISIBLE);
                setUpEpdAudiobooks();
            }
            View epdSettingItemsLayout = findViewById(R.id.epd_custom_sort_layout);
            epdSettingItemsLayout.setVisibility(View.VISIBLE);
            setUpCustomSortMode();
        }
        setUpReaderCheckboxes();
        setUpCrashButtons();
        if (AppConfig.isDebug || DeviceUtils.isDebugBuild(this)) {
            setUpEnvironmentArea();
            setUpPurchaseArea();
            setUpAutoSyncArea();
        }
        setUpContentTypeCheckboxes();
        addNetworkDiagnosticSection();
    }

    /**
     * Wires six buttons that crash the app on purpose. Three throw Java exceptions from their
     * click handlers, and three call native crash tests, each after leaving a CrashTracker
     * breadcrumb.
     */
    private void setUpCrashButtons() {
        View button = findViewById(R.id.button_arithmetic_exception);
        button.setOnClickListener((v) -> throwArithmeticCrash(v));
        button = findViewById(R.id.button_array_index_out_of_bounds_exception);
        button.setOnClickListener((v) -> throwArrayIndexCrash(v));
        button = findViewById(R.id.button_null_pointer_exception);
        button.setOnClickListener((v) -> throwNullPointerCrash(v));
        button = findViewById(R.id.button_native_crash_afdrm);
        button.setOnClickListener((v) -> onAfdrmCrashClick(v));
        button = findViewById(R.id.button_native_crash_readium);
        button.setOnClickListener((v) -> onReadiumCrashClick(v));
        button = findViewById(R.id.button_native_crash_rmsdk);
        button.setOnClickListener((v) -> onRmsdkCrashClick(v));
    }

    private void setUpEnvironmentArea() {
        // The fake_not_endpoint_registered extra forces the editor to show even on a provisioned
        // device.
        boolean fakeNotRegistered = getIntent().getBooleanExtra("fake_not_endpoint_registered", false);
        findViewById(R.id.env_config_holder).setVisibility(View.VISIBLE);
        TextView endpointUrl = (TextView) findViewById(R.id.endpoint_url);
        endpointUrl.setText("Current: " + AccountHelper.getGpbServerUrl(this));
        // On a provisioned device the endpoint cannot be edited here, so only the
        // already-handshook notice is shown.
        if (!fakeNotRegistered && AppSettingsUtils.isDeviceProvisioned(this)) {
            findViewById(R.id.endpoint_already_handshook).setVisibility(View.VISIBLE);
            findViewById(R.id.env_config_editor_holder).setVisibility(View.GONE);
        } else {
            findViewById(R.id.endpoint_already_handshook).setVisibility(View.GONE);
            findViewById(R.id.env_config_editor_holder).setVisibility(View.VISIBLE);
            rememberChoiceBox = (CheckBox) findViewById(R.id.env_config_remember_my_choice);
            rememberChoiceBox.setVisibility(View.VISIBLE);
            final Spinner envSpinner = (Spinner) findViewById(R.id.env_config_spinner);
            // A blank entry is inserted at index 0 of the list that getCannedListForUI returns.
            // Selecting it clears the text field, and onSetEnvironmentClick ignores an empty
            // field.
            List cannedList = AccountHelper.Environments.getCannedListForUI();
            cannedList.add(0, "");
            ArrayAdapter envAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, cannedList);
            envAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            envSpinner.setAdapter(envAdapter);
            envSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Selecting an entry only fills the text field, so the value can still be
                    // edited by hand; nothing is sent until the set-environment button is pressed.
                    String selected = (String) envSpinner.getAdapter().getItem(pos);
                    ((EditText) findViewById(R.id.env_config_edittext)).setText(selected);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            findViewById(R.id.set_environment).setOnClickListener((v) -> onSetEnvironmentClick(v));
        }

        final Spinner htmlSpinner = (Spinner) findViewById(R.id.env_html_spinner);
        // The blank first entry fails the isEmpty check below, so the first reported selection
        // changes nothing. Choosing prod or staging stores it and fetches the latest shop version.
        String[] htmlEnvironments = new String[]{"", "prod", "staging"};
        ArrayAdapter htmlAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, htmlEnvironments);
        htmlAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        htmlSpinner.setAdapter(htmlAdapter);
        htmlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String selected = (String) htmlSpinner.getAdapter().getItem(pos);
                if (!TextUtils.isEmpty(selected)) {
                    ServerSettings.setEnvironment(DiagnosticActivity.this, selected);
                    SafeToast.createFromText(getApplicationContext(), "Sent Shop set-environment to : " + selected, Toast.LENGTH_LONG).show();
                    RemoteConfigurationShopController.fetchLatestShopVersion(DiagnosticActivity.this);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ((TextView) findViewById(R.id.shop_for_you_url)).setText("Shop: For You: " + Auth.buildShopUrl(this, null, false));
        ((TextView) findViewById(R.id.shop_category_url)).setText("Shop: Categories: " + Auth.buildShopUrl(this, null, true));
        ((TextView) findViewById(R.id.nook_today_url)).setText("Nook Today: " + Auth.buildHomeUrl(this));
    }

    /**
     * An empty field does nothing. For a non-empty value, the OOBE run is reset before the
     * environment is set. Then "bncs" turns the custom environment off, and any other value is
     * stored as the custom environment. rememberChoiceBox is assigned only in the branch of
     * setUpEnvironmentArea that attaches this click handler.
     */
    private void onSetEnvironmentClick(View v) {
        String environment = ((EditText) findViewById(R.id.env_config_edittext)).getText().toString();
        if (TextUtils.isEmpty(environment)) {
            environment = null;
        }
        if (environment != null) {
            boolean rememberChoice = rememberChoiceBox.isChecked();
            SafeToast.createFromText(getApplicationContext(), "Sent set-environment request.", Toast.LENGTH_LONG).show();
            OobeApplication.getInstance().reset();
            AccountHelper.setEnvironment(this, environment, rememberChoice);
            if (environment.equals("bncs")) {
                ServerSettings.setQaServer(this, false);
            } else {
                ServerSettings.setQaServer(this, true);
                ServerSettings.setQaServerName(this, environment);
            }
            // The no-argument Handler uses the looper of the clicking thread. After three seconds
            // it re-runs initViews, which rebuilds the information lists and sections from
            // whatever the environment change has stored by then.
            new Handler().postDelayed(() -> initViews(), 3000L);
        }
    }

    /**
     * Separate subclasses let crash reports from these buttons be told apart by type name from
     * real exceptions of the same kind.
     */
    static class NookQACrashTestArithmeticException extends ArithmeticException {}

    /**
     * Divides by zero to get a real ArithmeticException, then throws the test subclass in its
     * place; the original exception is not attached as a cause.
     */
    private static void throwArithmeticCrash(View v) {
        try {
            int i = 1 / 0;
        }
        catch (ArithmeticException e) {
            throw new NookQACrashTestArithmeticException();
        }
    }

    static class NookQACrashTestArrayIndexOutOfBoundsException extends ArrayIndexOutOfBoundsException {}

    /**
     * Reading index 1 of an empty array raises the exception that is then replaced by the test
     * subclass.
     */
    private static void throwArrayIndexCrash(View v) {
        try {
            int[] ints = {};
            int i = ints[1];
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new NookQACrashTestArrayIndexOutOfBoundsException();
        }
    }

    static class NookQACrashTestNullPointerException extends NullPointerException {}

    /**
     * Calling getClass on null raises the exception that is then replaced by the test subclass.
     */
    private static void throwNullPointerCrash(View v) {
        try {
            Object object = null;
            object.getClass();
        }
        catch (NullPointerException e) {
            throw new NookQACrashTestNullPointerException();
        }
    }

    /**
     * The breadcrumb is recorded before the native call, so it is already in place when that call
     * crashes.
     */
    private static void onAfdrmCrashClick(View v) {
        CrashTracker.leaveBreadcrumb("QATest AFDRM crash");
        EPUBContentLoader.nookQACrashTest();
    }

    private static void onReadiumCrashClick(View v) {
        CrashTracker.leaveBreadcrumb("QATest Readium crash");
        EPub3.nookQACrashTest();
    }

    private static void onRmsdkCrashClick(View v) {
        CrashTracker.leaveBreadcrumb("QATest RMSDK crash");
        AdobeReaderEngine.getInstance().nookQaCrashTest();
    }

    private void setUpTutorialInfo() {
        addInfoItems((LinearLayout) findViewById(R.id.diagnostic_ll_system), SystemInfoItem.values());
        addInfoItems((LinearLayout) findViewById(R.id.diagnostic_ll_nook), NookInfoItem.values());
    }

    /**
     * Clears the container so that a repeat run replaces the rows, and skips entries whose
     * isRelevantForThisHardware is false. When computeValue fails, the row shows the message of
     * the exception's direct cause if there is one, otherwise the exception's own message; a null
     * message prints as the text null through string concatenation. Each row is a selectable line
     * in 14 dip black text with the name in bold and 14-pixel vertical margins.
     */
    private void addInfoItems(LinearLayout container, DiagnosticInfoItem[] values) {
        container.removeAllViews();
        for (DiagnosticInfoItem value : values)  {
            if (!value.isRelevantForThisHardware()) {
                continue;
            }
            String viewName = value.getViewName();
            String viewValue;
            try {
                viewValue = value.computeValue(this);
            } catch (Exception e) {
                Throwable exp = e;
                if( exp.getCause()!=null){
                    exp = exp.getCause();
                }
                viewValue = exp.getMessage();
            }
            TextView text = new TextView(this);
            text.setText(
                    Html.fromHtml(
                            "<b><big>" + viewName + ":</b></big> " + viewValue));
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
            text.setTextIsSelectable(true);
            text.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 14, 0, 14);
            text.setLayoutParams(lp);
            container.addView(text);
        }
    }

    /**
     * Example: id 2 finds Enable via Web. An id other than -1, 0, 1 or 2 gets a new blank entry
     * with id -1, which updateCurrentPurchaseType treats as nothing to show.
     */
    private PurchaseType findPurchaseTypeById(int id) {
        for (PurchaseType purchaseType : createPurchaseTypes()) {
            if (purchaseType.getId() == id) {
                return purchaseType;
            }
        }
        return new PurchaseType("", -1);
    }

    /**
     * System entries. os_version and getUAChannelID are hidden on EPD hardware. computeValue
     * declares the exceptions that the UsersHelper calls can throw, and addInfoItems catches
     * them.
     */
    private enum SystemInfoItem implements  DiagnosticInfoItem {
        os_version {
            @Override
            public String computeValue(Activity activity) {
                return DeviceUtils.getAndroidVersionString();
            }
            @Override
            public boolean isRelevantForThisHardware() {
                return !DeviceUtils.isHardwareEpd();
            }
        },
        ro_product {
            @Override
            public String computeValue(Activity activity) {
                return String.format(" .model: %s,   .name: %s,   .device: %s",
                        DeviceUtils.getAndroidSp_ro_product_model(),
                        DeviceUtils.getAndroidSp_ro_product_name(),
                        DeviceUtils.getAndroidSp_ro_product_device());
            }
            // Overrides the label so that it reads with a dot, which an enum constant name cannot
            // contain.
            @Override
            public String getViewName() {
                return "ro.product";
            };
        },
        isCurrentUser0 {
            @Override
            public String computeValue(Activity activity) {
                return String.valueOf(UsersHelper.isCurrentUser0(activity));
            }
            // This override and the matching ones below append () to the constant name, so these
            // rows read like method calls; for example, isCurrentUser0 shows as isCurrentUser0().
            @Override
            public String getViewName() {
                return super.getViewName() + "()";
            };
        },
        isCurrentUserPrimary {
            @Override
            public String computeValue(Activity activity) throws Exception {
                return String.valueOf(UsersHelper.isCurrentUserPrimary(activity));
            }
            @Override
            public String getViewName() {
                return super.getViewName() + "()";
            };
        },
        isCurrentUserRestricted {
            @Override
            public String computeValue(Activity activity) throws Exception {
                return String.valueOf(UsersHelper.isCurrentUserRestricted(activity));
            }
            @Override
            public String getViewName() {
                return super.getViewName() + "()";
            };
        },
        getCurrentUserId {
            @Override
            public String computeValue(Activity activity) throws Exception {
                return String.valueOf(UsersHelper.getCurrentUserId(activity));
            }
            @Override
            public String getViewName() {
                return super.getViewName() + "()";
            };
        },
        supportsMultipleUsers {
            @Override
            public String computeValue(Activity activity) throws Exception {
                return String.valueOf(UsersHelper.supportsMultipleUsers(activity));
            }
            @Override
            public String getViewName() {
                return super.getViewName() + "()";
            };
        },
        isGooglePlayServicesPresent {
            @Override
            public String computeValue(Activity activity) {
                return String.valueOf(DeviceUtils.isGooglePlayServicesPresent(activity));
            }
            @Override
            public String getViewName() {
                return super.getViewName() + "()";
            };
        },
        isDebugBuild {
            @Override
            public String computeValue(Activity activity) {
                return String.valueOf(DeviceUtils.isDebugBuild(activity));
            }
            @Override
            public String getViewName() {
                return super.getViewName() + "()";
            };
        },
        isUAInProduction {
            @Override
            public String computeValue(Activity activity) {
                return String.valueOf(UsersHelper.isUAInProduction(activity));
            }
            @Override
            public String getViewName() {
                return super.getViewName() + "()";
            };
        },
        getUAChannelID {
            @Override
            public String computeValue(Activity activity) {
                return UsageTracker.getChannelId();
            }
            @Override
            public String getViewName() {
                return super.getViewName() + "()";
            };
            @Override
            public boolean isRelevantForThisHardware() {
                return !DeviceUtils.isHardwareEpd();
            }
        },
        isDebugLoggingOn {
            @Override
            public String computeValue(Activity activity) {
                return String.valueOf(AppConfig.isDebug);
            }
            @Override
            public String getViewName() {
                return super.getViewName() + "()";
            };
        },
        isShopUsingProductionURL {
            @Override
            public String computeValue(Activity activity) {
                // Compares the stored shop environment with prod. If getEnvironment throws or
                // returns null, the resulting exception becomes the row value through
                // addInfoItems.
                return String.valueOf(ServerSettings.getEnvironment(activity).equals("prod"));
            }
            @Override
            public String getViewName() {
                return super.getViewName() + "()";
            };
        },
        getShopABCTest {
            @Override
            public String computeValue(Activity activity) {
                // With feature 48 on, the account id is bucketed by its remainder mod 3: 0 gives
                // A, 1 gives B and 2 gives C. Example: id 7 leaves 1, so B. Java's remainder keeps
                // the sign, so a negative id leaves -1 or -2 and falls through to disable, as it
                // also does when the feature is off.
                if (NookApplication.hasFeature(48)) {
                    long uid = DeviceManagerInterface.getAccountIdOrDeferredSigninAccountId(activity, null);
                    long bucketNo = uid  % 3;

                    if (bucketNo == 0) {
                        return "A";
                    } else if(bucketNo == 1) {
                        return "B";
                    } else if (bucketNo == 2) {
                        return "C";
                    }
                }
                return "disable";
            }

            @Override
            public String getViewName() {
                return super.getViewName() + "()";
            };
        },
        lastShopFetchTime {
            @Override
            public String computeValue(Activity activity) {
                // Uses the same key as getHtmlFetchLastRequestedText: a stored time of 0, the
                // default when unset, or less shows NA.
                long lastRequested = SettingsHelper.getLong(activity, "htmlFetchLastRequestedTime", 0);
                if (lastRequested > 0) {
                    return DateFormat.getDateTimeInstance().format(new Date(lastRequested));
                } else {
                    return "NA";
                }
            }
            @Override
            public String getViewName() {
                return super.getViewName() + "()";
            };
        },
        ;

        @Override
        public abstract String computeValue(Activity activity) throws Exception;

        /**
         * By default the label is the constant's own name, and the row is shown on all hardware.
         */
        @Override
        public String getViewName() {
            return name();
        }

        @Override
        public boolean isRelevantForThisHardware() {
            return true;
        }
    }

    /**
     * Device identity rows. Here computeValue declares no checked exceptions, which narrows the
     * interface method, but addInfoItems still catches runtime failures. platform_version shows
     * only on EPD hardware, the sales code and country code rows only on other hardware, and the
     * rest everywhere.
     */
    private enum NookInfoItem implements  DiagnosticInfoItem {
        platform_version {
            @Override
            public String computeValue(Activity activity) {
                // Build.TYPE, for example user or userdebug, is appended to the platform version
                // after an underscore.
                return String.format("Platform: %s,  Partner: %s,  Touch: %s",
                        EpdUtils.getPlatformVersion() + "_" + Build.TYPE,
                        DeviceUtils.getVersionNameFromManifest(activity, "com.lorvoro.partner"),
                        DeviceUtils.getTouchFirmwareVersion());
            }

            @Override
            public boolean isRelevantForThisHardware() {
                return DeviceUtils.isHardwareEpd();
            }
        },
        build {
            @Override
            public String computeValue(Activity activity) {
                return DeviceUtils.getBuildTagCompositeFromManifest(activity, null);
            }
        },
        serial_number {
            @Override
            public String computeValue(Activity activity) {
                return AccountHelper.getSerialNumber(activity);
            }
        },
        product_source_id {
            @Override
            public String computeValue(Activity activity) {
                return DeviceUtils.getProductSourceId(activity);
            }
        },
        nook_model {
            @Override
            public String computeValue(Activity activity) {
                return AccountHelper.getModel(activity);
            }
        },
        ro_csc_sales_code {
            @Override
            public String computeValue(Activity activity) {
                return DeviceUtils.getAndroidSp_ro_csc_sales_code();
            }
            @Override
            public boolean isRelevantForThisHardware() {
                return !DeviceUtils.isHardwareEpd();
            }
        },
        ro_product_countrycode {
            @Override
            public String computeValue(Activity activity) {
                return DeviceUtils.getAndroidSp_ro_product_countrycode();
            }
            @Override
            public boolean isRelevantForThisHardware() {
                return !DeviceUtils.isHardwareEpd();
            }
        },

        android_id_used_for_serial {
            @Override
            public String computeValue(Activity activity) {
                // This row and the two after it read through NookApplication's context instead of
                // the activity that is passed in.
                return DeviceUtils.loadAndroidIdFromDb(NookApplication.getContext());
            }
        },
        android_id_from_secure_settings {
            @Override
            public String computeValue(Activity activity) {
                return PlatformIface.getANDROID_ID(NookApplication.getContext());
            }
        },
        uuid_serial {
            @Override
            public String computeValue(Activity activity) {
                return DeviceUtils.loadUuidFromDb(NookApplication.getContext());
            }
        },
        ;

        @Override
        public abstract String computeValue(Activity activity);

        @Override
        public String getViewName() {
            return name();
        }

        @Override
        public boolean isRelevantForThisHardware() {
            return true;
        }
    }

    /**
     * The contract for one information row: a label, a value that may throw, and whether the row
     * applies to this hardware. addInfoItems checks isRelevantForThisHardware before it reads the
     * label and the value.
     */
    private interface DiagnosticInfoItem {
        String computeValue(Activity activity) throws Exception;

        String getViewName();

        boolean isRelevantForThisHardware();
    }

    /**
     * Each constant builds one control for the diagnostic_buttons container. shouldShow defaults
     * to true, and populateDiagnosticButtons adds the constants in declaration order. The activity
     * arrives as an argument because enum bodies have no enclosing instance.
     */
    private enum DiagnosticButton {

        demo_mode_piper() {
            @Override
            boolean shouldShow(DiagnosticActivity activity) {
                return EpdUtils.isEpdDevice();
            }

            @Override
            View createView(DiagnosticActivity activity) {
                Button button = new Button(activity);
                button.setText("Demo Mode");
                button.setOnClickListener((v) -> {
                    // The toast is shown before the intent starts. On AwB300 hardware an explicit
                    // component replaces the system dream settings action.
                    SafeToast.createFromText(activity, "To enable Demo Mode, turn on Daydream", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent("android.settings.DREAM_SETTINGS");
                    if (DeviceUtils.isHardwareSolutionAwB300()) {
                        intent = new Intent();
                        ComponentName cn = new ComponentName("com.ntx.nookdemo", "com.ntx.daydream.DaydreamMain");
                        intent.setComponent(cn);
                    }

                    activity.startActivity(intent);
                });
                // An unset value reads as -1, so on Emperor hardware the button is hidden unless
                // the setting is exactly 1. INVISIBLE keeps the button's space in the list.
                int isDreamingEnabled = Settings.System.getInt(activity.getContentResolver(), "screen_daydream_enable", -1);
                if (isDreamingEnabled != 1 && DeviceUtils.isHardwareEmperor()) {
                    button.setVisibility(View.INVISIBLE);
                }
                return button;
            }
        },

        demo_mode_avatar_or_lcd() {
            @Override
            boolean shouldShow(DiagnosticActivity activity) {
                return DeviceUtils.isHardwareAvatar() || DeviceUtils.isHardwareLCD();
            }

            @Override
            View createView(DiagnosticActivity activity) {
                CheckBox checkBox = new CheckBox(activity);
                checkBox.setText("Demo Mode");
                // Starts from PlatformIface.isDemoMode and writes each toggle through
                // setDemoModeAvatarOrLcd, so the box reflects the platform state rather than a
                // preference of this class.
                checkBox.setChecked(PlatformIface.isDemoMode(activity));
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> PlatformIface.setDemoModeAvatarOrLcd(activity, isChecked));
                return checkBox;
            }
        },

        development_settings() {
            @Override
            boolean shouldShow(DiagnosticActivity activity) {
                return EpdUtils.isEpdDevice();
            }

            @Override
            View createView(DiagnosticActivity activity) {
                Button button = new Button(activity);
                button.setText("Android Development Settings");
                // false means a correct password opens the development settings, while the Allow
                // Debugging button passes true to send the debugging broadcast instead.
                button.setOnClickListener((v) -> invokeShowPasswordDialog(activity, false));
                return button;
            }
        },

        ums_settings() {
            @Override
            boolean shouldShow(DiagnosticActivity activity) {
                return EpdUtils.isEpdDevice();
            }

            @Override
            View createView(DiagnosticActivity activity) {
                Button button = new Button(activity);
                button.setText("Disable Mass Storage");
                // Only sends the broadcast; the screen shows no result.
                button.setOnClickListener((v) -> ActivityHelper.sendBroadcast(activity, new Intent("com.lorvoro.partner.DISABLE_UMS")));
                return button;
            }
        },

        allow_debugging() {
            @Override
            boolean shouldShow(DiagnosticActivity activity) {
                return EpdUtils.isEpdDevice();
            }

            @Override
            View createView(DiagnosticActivity activity) {
                Button button = new Button(activity);
                button.setText("Allow Debugging");
                button.setOnClickListener((v) -> invokeShowPasswordDialog(activity, true));
                return button;
            }
        },

        refigure_serial() {
            @Override
            public boolean shouldShow(DiagnosticActivity activity) {
                return !AppSettingsUtils.isDeviceProvisioned(activity);
            }

            @Override
            View createView(DiagnosticActivity activity) {
                Button button = new Button(activity);
                button.setText("Refigure Serial");
                // Both refigure buttons appear only before provisioning. Each sends a refigure for
                // one system key and re-runs initViews three seconds later, so the identity rows
                // are rebuilt.
                button.setOnClickListener((v) -> {
                    SafeToast.createFromText(activity.getApplicationContext(),
                        "Sent refigure request.", Toast.LENGTH_LONG).show();
                    AccountHelper.refigure(activity, "com.bn.device.system.serial_number");
                    new Handler().postDelayed(() -> activity.initViews(), 3000);
                });
                return button;
            }
        },

        refigure_model() {
            @Override
            public boolean shouldShow(DiagnosticActivity activity) {
                return !AppSettingsUtils.isDeviceProvisioned(activity);
            }

            @Override
            View createView(DiagnosticActivity activity) {
                Button button = new Button(activity);
                button.setText("Refigure Model");
                button.setOnClickListener((v) -> {
                    SafeToast.createFromText(activity.getApplicationContext(),
                        "Sent refigure request.", Toast.LENGTH_LONG).show();
                    AccountHelper.refigure(activity, "com.bn.device.system.model");
                    new Handler().postDelayed(() -> activity.initViews(), 3000);
                });
                return button;
            }
        },

        list_files() {
            @Override
            boolean shouldShow(DiagnosticActivity activity) {
                return false;
            }

            @Override
            View createView(DiagnosticActivity activity) {
                Button button = new Button(activity);
                button.setText("List Files");
                // The button is passed to the task so that it stays disabled while the listing is
                // built.
                button.setOnClickListener((v) -> new FileListTask(activity, button).execute());
                return button;
            }
        },

        test_label() {
            @Override
            boolean shouldShow(DiagnosticActivity activity) {
                return false;
            }

            @Override
            View createView(DiagnosticActivity activity) {
                // The options and the index are computed once, when the button is created, so the
                // dialog preselects the label stored at that time. Choosing an entry persists it
                // and re-runs initViews, which rebuilds this button with the new label in its
                // text.
                final int[] which = new int[] { -1 };
                String currentTestId = LocalyticsUtils.readTestLabelFromPreferences(activity);
                CharSequence[] options = buildTestLabelOptions(currentTestId, which);

                Button button = new Button(activity);
                button.setText("Test Label (" + currentTestId + ")");
                button.setOnClickListener((v) -> new AlertDialog.Builder(activity).setTitle("Choose one").setSingleChoiceItems(options, which[0], (dialog, listPosition) -> {
                    AnalyticsManager.setPropertyTestIdAndPersist(activity, (String) options[listPosition]);
                    dialog.dismiss();
                    activity.initViews();
                }).create().show());
                return button;
            }
        },
        kill_process() {
            @Override
            View createView(DiagnosticActivity activity) {
                Button button = new Button(activity);
                button.setText("Kill Process");
                button.setOnClickListener((v) -> {
                    AppSettingsUtils.killProcess(null);
                });
                return button;
            }
        },
        clear_glide_cache() {
            @Override
            View createView(DiagnosticActivity activity) {
                Button button = new Button(activity);
                button.setText("Clear Glide Cache");
                button.setOnClickListener((v) -> {
                    CoverLoader.clearCache(v.getContext());
                    // CoverLoader's cache is cleared first, then Glide's memory cache on the main
                    // thread. The disk cache is cleared on a dedicated HandlerThread, because
                    // Glide requires that call off the main thread, and the thread quits itself
                    // once that single task has run.
                    final HandlerThread thread = new HandlerThread("GlideCache");
                    NookApplication.getGlide().clearMemory();
                    thread.start();
                    new Handler(thread.getLooper()).post(() -> {
                        NookApplication.getGlide().clearDiskCache();
                        thread.quit();
                    });
                });
                return button;
            }

        },
        enable_full_refresh() {
            @Override
            View createView(DiagnosticActivity activity) {
                Button button = new Button(activity);
                button.setText("Enable Full Refresh");
                button.setOnClickListener((v) -> {
                    // Flips the current state. The button label stays Enable Full Refresh either
                    // way, and only the toast reports the new state.
                    boolean fullRefresh = EpdUtils.isFullRefreshEnabled();
                    EpdUtils.setFullRefreshEnabled(!fullRefresh);
                    SafeToast.createFromText(activity.getApplicationContext(), "Set full refresh to " + (!fullRefresh ? "enabled" : "disabled"), Toast.LENGTH_LONG).show();
                });
                return button;
            }

        },

        power_consumer() {
            @Override
            boolean shouldShow(DiagnosticActivity activity) {
                return EpdUtils.isEpdDevice();
            }
            @Override
            View createView(DiagnosticActivity activity) {
                Button button = new Button(activity);
                button.setText(R.string.power_consumer);
                button.setOnClickListener((v) -> {
                    Log.d("DiagnosticActivity", "start PowerConsumerActivity");
                    Intent intentStartBn = new Intent(activity, PowerConsumerActivity.class);
                    intentStartBn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intentStartBn);
                });
                return button;
            }
        };

        boolean shouldShow(DiagnosticActivity activity) {
            return true;
        }

        abstract View createView(DiagnosticActivity activity);
    }

    /**
     * A static bridge that lets the enum bodies reach the instance method.
     */
    private static void invokeShowPasswordDialog(DiagnosticActivity activity, boolean allowDebugging) {
        activity.showPasswordDialog(allowDebugging);
    }

    /**
     * A new EditText is created for each dialog. The OK listener reads it and also carries which
     * button opened the dialog.
     */
    private void showPasswordDialog(boolean allowDebugging) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter Password");
        EditText passwordEditText = new EditText(this);
        builder.setView(passwordEditText);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> onPasswordConfirmed(passwordEditText, allowDebugging, dialog, which));
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel_button), (dialog, which) -> onPasswordCancelled(dialog, which));
        builder.show();
    }

    /**
     * All six getters below follow the same rule: a stored time of 0, the default when unset, or
     * less shows NA. Any other value is formatted in the default locale's date and time style.
     */
    private String getLastSyncDateText() {
        long LastSyncDate = SettingsHelper.getLong(this, "lastSyncDate", 0);
        if (LastSyncDate > 0) {
            return DateFormat.getDateTimeInstance().format(new Date(LastSyncDate));
        } else {
            return "NA";
        }
    }

    private String getNextSyncDateText() {
        long NextSyncDate = SettingsHelper.getLong(this, "NextSyncDate", 0);
        if (NextSyncDate > 0) {
            return DateFormat.getDateTimeInstance().format(new Date(NextSyncDate));
        } else {
            return "NA";
        }
    }

    private String getHtmlFetchLastRequestedText() {
        long lastRequested = SettingsHelper.getLong(this, "htmlFetchLastRequestedTime", 0);
        if (lastRequested > 0) {
            return DateFormat.getDateTimeInstance().format(new Date(lastRequested));
        } else {
            return "NA";
        }
    }

    private String getHtmlFetchNextRequestedText() {
        long nextRequested = SettingsHelper.getLong(this, "htmlFetchNextRequestedTime", 0);
        if (nextRequested > 0) {
            return DateFormat.getDateTimeInstance().format(new Date(nextRequested));
        } else {
            return "NA";
        }
    }

    private String getAllCategoryLastRequestedText() {
        long lastRequested = SettingsHelper.getLong(this, "getAllCategoryLastRequestedTime", 0);
        if (lastRequested > 0) {
            return DateFormat.getDateTimeInstance().format(new Date(lastRequested));
        } else {
            return "NA";
        }
    }

    private String getAllCategoryNextRequestedText() {
        long nextRequested = SettingsHelper.getLong(this, "getAllCategoryNextRequestedTime", 0);
        if (nextRequested > 0) {
            return DateFormat.getDateTimeInstance().format(new Date(nextRequested));
        } else {
            return "NA";
        }
    }

    /**
     * Rewrites all six sync labels from stored times. It is called when the section opens and
     * again after each delay is applied.
     */
    private void refreshSyncTimes() {
        TextView last = (TextView) findViewById(R.id.last_auto_sync_time);
        last.setText(Html.fromHtml("<b><big>Last Synced Time : </b></big> " + getLastSyncDateText()));
        TextView next = (TextView) findViewById(R.id.next_auto_sync_time);
        next.setText(Html.fromHtml("<b><big>Next Sync Time : </b></big> " + getNextSyncDateText()));
        TextView lastShopSync = (TextView) findViewById(R.id.last_shop_sync_time);
        lastShopSync.setText(Html.fromHtml("<b><big>Last Shop Synced Time: </b></big> " + getHtmlFetchLastRequestedText()));
        TextView nextShopSyncTime= (TextView) findViewById(R.id.next_shop_sync_time);
        nextShopSyncTime.setText(Html.fromHtml("<b><big>Next Shop Sync Time: </b></big> " + getHtmlFetchNextRequestedText()));
        TextView lastGetAllCategoryTime= (TextView) findViewById(R.id.last_get_all_categories_sync_time);
        lastGetAllCategoryTime.setText(Html.fromHtml("<b><big>Last Get All Category Synced Time: </b></big> " + getAllCategoryLastRequestedText()));
        TextView nextGetAllCategoryTime= (TextView) findViewById(R.id.next_get_all_categories_sync_time);
        nextGetAllCategoryTime.setText(Html.fromHtml("<b><big>Next Get All Category Sync Time: </b></big> " + getAllCategoryNextRequestedText()));
}

    /**
     * Appends a section to the ScrollView's first child, which must be a LinearLayout for the cast
     * to succeed. The tag check returns early when the section already exists, so repeat runs of
     * initViews add it only once.
     */
    private void addNetworkDiagnosticSection() {
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
        LinearLayout contentLayout = (LinearLayout) scrollView.getChildAt(0);
        if (contentLayout.findViewWithTag("network_diagnostic_section") != null) {
            return;
        }

        LinearLayout container = new LinearLayout(this);
        container.setTag("network_diagnostic_section");
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.parseColor("#B2DFDB"));
        // Converts dip values to pixels with the display density; for example, 16 dip at density
        // 2.0 is 32 pixels, with fractions dropped by the int cast.
        int dp16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        container.setPadding(dp16, dp16, dp16, dp16);
        LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int dp20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        containerLp.topMargin = dp20;
        container.setLayoutParams(containerLp);

        TextView title = new TextView(this);
        title.setText("Network Diagnostic");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setTextColor(Color.BLACK);
        title.setTypeface(null, Typeface.BOLD);
        container.addView(title);

        Button button = new Button(this);
        button.setText("Run Network Diagnostic");
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int dp8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        buttonLp.topMargin = dp8;
        button.setLayoutParams(buttonLp);
        container.addView(button);

        TextView resultText = new TextView(this);
        resultText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        resultText.setTypeface(Typeface.MONOSPACE);
        resultText.setTextColor(Color.BLACK);
        resultText.setTextIsSelectable(true);
        // The result stays hidden until the first run completes.
        resultText.setVisibility(View.GONE);
        LinearLayout.LayoutParams resultLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        resultLp.topMargin = dp8;
        resultText.setLayoutParams(resultLp);
        container.addView(resultText);

        // The listener captures this button and this result view, and each click starts a new
        // task.
        button.setOnClickListener((v) -> runNetworkDiagnostic(button, resultText, v));

        contentLayout.addView(container);
    }

    private void runNetworkDiagnostic(Button button, TextView resultText, View v) {
        new NetworkDiagnosticTask(this, button, resultText).execute();
    }

    /**
     * Runs NetworkDiagnosticRunner.generateReport off the main thread. The context, button and
     * text view are held weakly, so a task still running after the screen closes does not keep
     * them alive, and each callback skips any that were collected.
     */
    private static class NetworkDiagnosticTask extends AsyncTask<Void, Void, String> {
        private WeakReference contextRef;
        private WeakReference buttonRef;
        private WeakReference viewRef;

        NetworkDiagnosticTask(Context context, Button button, TextView textView) {
            contextRef = new WeakReference<>(context);
            buttonRef = new WeakReference<>(button);
            viewRef = new WeakReference<>(textView);
        }

        protected String doInBackground(Void... voids) {
            Context context = (Context) contextRef.get();
            // A collected context gives an empty report, which onPostExecute still shows.
            return context == null ? "" : NetworkDiagnosticRunner.generateReport(context);
        }

        /**
         * While disabled, the button cannot start another run; onPostExecute re-enables it and
         * restores its label.
         */
        protected void onPreExecute() {
            Button button = (Button) buttonRef.get();
            if (button != null) {
                button.setEnabled(false);
                button.setText("Running...");
            }
        }

        protected void onPostExecute(String result) {
            Button button = (Button) buttonRef.get();
            TextView textView = (TextView) viewRef.get();
            if (button != null) {
                button.setEnabled(true);
                button.setText("Run Network Diagnostic");
            }
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(result);
            }
        }
    }

    /**
     * Collects FileSizeReportReceiver's report in the background and shows it in a dialog with
     * scrolling, selectable monospaced text.
     */
    private static class FileListTask extends AsyncTask<Object, Object, String> {
        private WeakReference contextRef;
        private WeakReference buttonRef;


        public FileListTask(Context context, Button button) {
            contextRef = new WeakReference(context);
            buttonRef = new WeakReference(button);
        }

        protected String doInBackground(Object... params) {
            Context context = (Context) contextRef.get();
            if (context == null) {
                return "";
            }

            // Example: entries a and b give a, a newline, b, a newline, and one more newline at
            // the end.
            List<String> fileList = FileSizeReportReceiver.getFileSizeReport(context);

            StringBuilder buffer = new StringBuilder();
            for (String file : fileList) {
                buffer.append(file);
                buffer.append('\n');
            }
            buffer.append('\n');

            return buffer.toString();

        }

        protected void onPostExecute(String result) {
            Context context = (Context) contextRef.get();
            Button button = (Button) buttonRef.get();
            // When either reference has been collected, no dialog is shown and the button is not
            // re-enabled.
            if ((context != null) && (button != null)) {
                TextView textView = new TextView(context);
                ScrollView scrollView = new ScrollView(context);
                AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(scrollView);
                android.app.AlertDialog alertDialog = builder.create();
                textView.setTextSize(9.0f);
                textView.setTypeface(Typeface.MONOSPACE);
                textView.setText(result);
                textView.setTextIsSelectable(true);
                scrollView.addView(textView);
                alertDialog.show();
                DialogHelper.onDialogShown(alertDialog);
                button.setEnabled(true);
            }
        }

        protected void onPreExecute() {
            Button button = (Button) buttonRef.get();
            if (button != null) {
                button.setEnabled(false);
            }
        }
    }

    /**
     * An id and a label for the purchase spinner. ArrayAdapter shows each row through toString,
     * which returns the label. As an inner class each instance holds the activity, and the three
     * int constants are compile-time constants, which Java allows as static members of an inner
     * class.
     */
    public class PurchaseType {
        private int id;
        private String name;

        /**
         * The ids that setPurchaseAllowType stores; the blank spinner entry uses -1 to mean no
         * stored type.
         */
        static final int DISABLE = 0;
        static final int IN_APP = 1;
        static final int WEB = 2;

        public PurchaseType(String type, int id){
            this.name = type;
            this.id = id;
        }

        public int getId(){
            return this.id;
        }

        @Override
        public String toString() {
            return this.name;
        }

    }

}
