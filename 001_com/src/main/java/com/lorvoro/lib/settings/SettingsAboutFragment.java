package com.lorvoro.lib.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.bn.gpb.account.GpbAccount;
import com.bn.nook.afdrm.EPUBContentLoader;
import com.bn.nook.app.NookApplication;
import com.bn.nook.app.BaseSettingsFragment;
import com.bn.nook.cloud.CloudHandler;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.draverel.util.AdobeNativeInterface;
import com.lorvoro.app.AccountHelper;
import com.lorvoro.app.CustomDialogFragment;
import com.lorvoro.app.util.DiagnosticActivity;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;
import com.lorvoro.view.SafeToast;
import com.lorvoro.view.DialogBuilder;

import java.util.Date;
import java.util.Locale;

import com.lorvoro.viewutils.MultiClickListener;

import com.lorvoro.cloudcall.CloudRequestError;

import tasks.ReaderViewModel;

import com.lorvoro.app.lib.R;

import config.AppConfig;

import app.settings.SettingsHelper;

public class SettingsAboutFragment extends BaseSettingsFragment {
    private final static String TAG = "SettingsAboutFragment";
    /**
     * Package and activity used to launch the hub directly when it is installed, instead of going
     * through the download receiver.
     */
    private static final String NOOKHUB_PACKAGE_NAME = "com.bn.nook.hub";
    private static final String NOOKHUB_CLASS_NAME = "com.bn.nook.hub.MainActivity";
    /**
     * Created lazily by piperOtaButtonClicked; onStop unregisters it from the activity and nulls
     * it, so the next click after a stop builds a new one.
     */
    private EpdDownloadRequestReceiver mEpdDownloadRequestReceiver;
    private TextView copyrightTextView;
    /**
     * One instance, constructed with 3, serves both the icon tap and the app version row, and each
     * acts only when its onClick returns true.
     */
    private final MultiClickListener mMultiClickListener = new MultiClickListener(3);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState,
                                    String rootKey) {
        // The keys looked up in loadPreferencesAsync ("model", "serial_number", "app_version" and
        // the rest) come from this resource.
        addPreferencesFromResource(R.xml.about_settings);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View systemContent = inflater.inflate(R.layout.preferences_about, container, false);

        copyrightTextView = (TextView) systemContent.findViewById(R.id.nook_icon);
        getCurrentDate();
        Drawable drawable;
        // Avatar or LCD hardware picks between two launcher icons by device id; any other hardware
        // gets bnereader_icon.
        if (DeviceUtils.isHardwareAvatar() || DeviceUtils.isHardwareLCD()) {
            if (DeviceUtils.getCurrentDevice().getNookDeviceId() == 4194401) {
                drawable = getResources().getDrawable(R.drawable.bnereader_lenovo_icon);
            } else {
                drawable = getResources().getDrawable(R.drawable.bn_ic_launcher_nook);
            }
        } else {
            drawable = getResources().getDrawable(R.drawable.bnereader_icon);
        }
        // setCompoundDrawables draws using the drawable's own bounds, unlike the
        // WithIntrinsicBounds variant, so without setBounds the icon would not size correctly.
        int iconSize = getResources().getDimensionPixelSize(R.dimen.settings_about_icon);
        drawable.setBounds(0, 0, iconSize, iconSize);
        copyrightTextView.setCompoundDrawables(null, drawable, null, null);
        copyrightTextView.setCompoundDrawablePadding(6);
        copyrightTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mMultiClickListener.onClick()) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(getActivity(), DiagnosticActivity.class));
                    startActivity(intent);
                }
            }
        });

        TextView googlePlayRating = (TextView) systemContent.findViewById(R.id.nook_googlePlay_rating);
        googlePlayRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonLaunchUtils.openAppStore(getActivity());
            }
        });

        // When feature 31 is present, the OTA button replaces the Play rating link.
        if (NookApplication.hasFeature(31)) {
            Button piperOtaButton = systemContent.findViewById(R.id.piperOtaButton);
            piperOtaButton.setVisibility(View.VISIBLE);
            piperOtaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    piperOtaButtonClicked();
                }
            });
            googlePlayRating.setVisibility(View.GONE);
        }

        // These devices hide the rating link whether or not the OTA feature is on.
        if (DeviceUtils.isHardwareM9OrK9()) {
            googlePlayRating.setVisibility(View.GONE);
        }

        final ViewGroup layout = (ViewGroup) systemContent.findViewById(R.id.main_frame);
        // The base fragment's preference view is built with main_frame as its parent and then
        // added to it, so the list sits inside this custom layout. When it returns null, the frame
        // stays empty.
        final View content = super.onCreateView(inflater, layout, savedInstanceState);

        if (content != null) {
            layout.addView(content);
            Preference preferenceFake = new Preference(getContext());
            preferenceFake.setLayoutResource(R.layout.preference_custom);
        }

        return systemContent;
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.preferences_software_about);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().tagScreen(getActivity(), AnalyticsTypes.ScreenType.SETTINGS_ABOUT);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A null field means the OTA button was never used since the last stop, so there is
        // nothing to unregister.
        if (mEpdDownloadRequestReceiver != null) {
            getActivity().unregisterReceiver(mEpdDownloadRequestReceiver);
            mEpdDownloadRequestReceiver = null;
        }
    }

    private void piperOtaButtonClicked() {
        // When offline, a toast is shown and the hub check and download both stay untouched.
        if (AppSettingsUtils.isNetworkConnectedSafe()) {
            Context context = getContext();
            // getContext is null once the fragment is detached, so the click is ignored.
            if (context == null) {
                return;
            }
            PackageManager pm = context.getPackageManager();
            try {
                // try to find hub
                if (pm.getPackageInfo(NOOKHUB_PACKAGE_NAME, PackageManager.GET_ACTIVITIES) != null) {
                    // hub is found, no need to download the epd
                    Intent hub = new Intent();
                    hub.setClassName(NOOKHUB_PACKAGE_NAME, NOOKHUB_CLASS_NAME);
                    // The hub starts in a fresh task that replaces any existing one.
                    hub.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(hub);
                    return;
                }
            } catch (Exception ex) {
                // Not found
            }
            // Within one start/stop cycle, repeated clicks reuse the same receiver.
            if(mEpdDownloadRequestReceiver==null) {
                mEpdDownloadRequestReceiver = new EpdDownloadRequestReceiver(getActivity());
            }
            mEpdDownloadRequestReceiver.onClicked(getActivity());
        } else {
            SafeToast.createFromResource(getActivity(), R.string.error_conn_message,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from onViewCreated, after super has bound the preference screen, so findPreference
     * can resolve the keys. It bails out when the activity is gone or finishing.
     */
    private void loadPreferencesAsync() {
        Log.d(TAG,"loadPreferencesAsync");
        if (getActivity()== null || getActivity().isFinishing()) {
            Log.d(TAG,"loadPreferencesAsync, getActivity() == null || getActivity().isFinishing() return");
            return;
        }
        //Model
        Preference model = findPreference("model");
        if (model != null) {
            String modelName = DeviceUtils.getCurrentDevice().getNookModel();
            String marketingName = DeviceUtils.getCurrentDevice().getMarketingName();
            // Both variants share the "BNRV700" model label and differ only by size text. For
            // example, "BNRV700A" becomes "BNRV700 " plus quill_size_32, and the summary becomes
            // "marketing name (BNRV700 …)".
            if (modelName.equals("BNRV700")) {
                modelName = "BNRV700 " + getString(R.string.quill_size_8);
            } else if (modelName.equals("BNRV700A")) {
                modelName = "BNRV700 " + getString(R.string.quill_size_32);
            }
            model.setSummary(marketingName + " (" + modelName + ")");
        }

        //Serial Number
        Preference serialNum = findPreference("serial_number");
        if (serialNum != null) {
            serialNum.setSummary(AccountHelper.getSerialNumber(getActivity()));
        }

        //System Version
        Preference systemPref = findPreference("platform_version");
        Preference appVersionPref = findPreference("app_version");
        if (EpdUtils.isEpdDevice() && systemPref != null) {
            systemPref.setSummary(EpdUtils.getPlatformVersion());
        }
        if (appVersionPref != null) {
            String appVersion = DeviceUtils.getVersionNameFromManifest(getActivity(),getActivity().getPackageName());
            // On EPD devices with AppConfig.enabled, the summary becomes "appVersion / rmsdk /
            // afdrm".
            if (EpdUtils.isEpdDevice() && AppConfig.enabled) {
                appVersion += " / " + AdobeNativeInterface.getRmsdkVersion()+ " / " + EPUBContentLoader.getAfdrmVersion();
            }
            appVersionPref.setSummary(appVersion);
            appVersionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Returning false while the listener has not fired leaves the click
                    // unconsumed; the dialog opens only when onClick reports true.
                    if (mMultiClickListener.onClick()) {
                        showRedoSyncDialog();
                        return true;
                    }
                    return false;
                }
            });
        }

        //Language
        Preference languagePref = findPreference("language");
        if (languagePref != null) {
            languagePref.setSummary(DeviceUtils.getCurrentLocaleAsString(getActivity()));
        }

        //Country
        Preference countryPref = findPreference("country");
        if (countryPref != null) {
            countryPref.setSummary(DeviceUtils.getCountryOfResidence(getActivity()));
        }

        //Last Synced Date
        Preference syncedDate = findPreference("last_synced_date");
        // A stored 0 (also the default when the key is missing) is treated as never synced and
        // shown as "N/A"; any other value is formatted by getDateStringOrNull.
        long longDate = SettingsHelper.getLong(getActivity(), "lastSyncDate", 0L);
        String date;
        date = longDate == 0 ? "N/A" : DeviceUtils.getDateStringOrNull(longDate);
        syncedDate.setSummary(date);

        //NOOK Shop Version
        Preference shopVersion = findPreference("shop_version");
        shopVersion.setSummary(((NookApplication) NookApplication.getApplication()).getCurrentVersion());

        //Native libraries
        Preference veRMSDK = findPreference("native_libraries_version");
        //Signed in As
        Preference signedAs = findPreference("signed_in_as");

        // The Readium2 row stays only on debug builds with a non-null version; otherwise it is
        // removed from the screen.
        Preference pref = findPreference("readium2_version");
        if (pref != null) {
            String ver = DeviceUtils.getReadium2Version();
            Log.d(TAG,"Readium2 version: " + ver);
            if (ver != null && DeviceUtils.isDebugBuild(getActivity())) {
                pref.setSummary(ver);
            } else {
                getPreferenceScreen().removePreference(pref);
            }
        }

        if (veRMSDK != null) {
            if (DeviceUtils.isDebugBuild(getActivity())) {
                // The native libraries are loaded before their version getters are called, and
                // only on debug builds; release builds drop the row instead.
                AdobeNativeInterface.loadLibrary();
                EPUBContentLoader.loadLibrary();
                veRMSDK.setSummary(AdobeNativeInterface.getRmsdkVersion() +" / "+EPUBContentLoader.getAfdrmVersion());
            } else {
                getPreferenceScreen().removePreference(veRMSDK);
            }
        }

        if (signedAs != null) {
            boolean isDeviceProvisioned = AppSettingsUtils.isDeviceProvisioned(getActivity());
            String email = null;

            // The account email is read only on a provisioned device; otherwise the row shows
            // "N/A".
            if(isDeviceProvisioned) {
                email = AccountHelper.getAccountData(getActivity(), "com.bn.authentication.acctmgr.user.email");
            } else {
                email = "N/A";
            }

            signedAs.setSummary(email);
        }
    }

    /**
     * Clears the initial-sync completed flag and sets both SyncManagerPrefs counters to 1. Each
     * edit is written with commit, synchronously, so the values are stored before the caller
     * triggers a sync.
     */
    private void resetLibraryInitialSync() {
        AppSettingsUtils.setInitialSyncCompleted2(getContext(), false);
        SharedPreferences preferences2 = NookApplication.getContext().
                getSharedPreferences("SyncManagerPrefs",
                        Context.MODE_PRIVATE);
        preferences2.edit().putInt("key_initialCloudSync",
                1).commit();
        preferences2.edit().putInt("initialLOCloudSync",
                1).commit();
    }

    private void showRedoSyncDialog()
    {
        // The dialog is built by a factory lambda under the tag "RedoSyncDialog". A "yes" resets
        // the initial-sync state first and then triggers a user-initiated sync, so that sync sees
        // the reset flags.
        CustomDialogFragment.showFunctionDialog(getParentFragmentManager(),"RedoSyncDialog",dialog -> {
            return new DialogBuilder.Builder(getContext())
                    .setMessage(getContext().getResources().getString(R.string.msg_redo_full_sync))
                    .setPositiveButton(getContext().getResources().getString(R.string.yes),(dialog1, which) -> {
                        resetLibraryInitialSync();
                        CloudHandler.triggerUserInitiatedSync(getContext());
                    })
                    .setNegativeButton(getContext().getResources().getString(R.string.no),null)
                    .setCancelable(true)
                    .create();
        });
    }

    public void getCurrentDate() {
            try {
                requireActivity()
                        .runOnUiThread(
                                () -> new ReaderViewModel(((SettingsActivity)getActivity()).getCloudService()) {
                                    @Override
                                    protected void processError(CloudRequestError error) {
                                        Log.d(TAG, "main_processError");
                                    }

                                    protected void processResponse(GpbAccount.GetUTCTimeResponseV1 response) {
                                        Log.d(TAG, "main_processResponse");
                                        try {
                                            Date now = new SimpleDateFormat("yyyy-MM-dd",
                                                    Locale.US).parse(response
                                                    .getStrUtcTime());
                                            String currentYear = new SimpleDateFormat("yyyy",
                                                    Locale.US).format(now);

                                            copyrightTextView.setText(SettingsAboutFragment.this.getResources().getString(R.string.copyright, currentYear));
                                        } catch (Exception ex) {
                                        }
                                    }
                                }.execute());
            } catch (Exception ex) {
            }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The summaries are filled only after super.onViewCreated, so the preference screen is in
        // place when loadPreferencesAsync runs.
        loadPreferencesAsync();
    }
}
