/*
 * Lists the devices authorized for video and lets the user authorize this device or deauthorize
 * any listed one. The launching intent supplies parallel arrays of client names and serial
 * numbers, and initializePreferences turns them into NookVideoPreference rows, always with this
 * device's row first. Authorization is requested by broadcast and deauthorization by starting a
 * service. Both report back through broadcasts handled by mAuthorizedReceiver, which updates the
 * rows and mAuthorizedNum. The affected row stays disabled from the request until its done
 * broadcast arrives.
 */
package com.lorvoro.video;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.lib.R;

public class NookVideoManageDevicesActivity extends PreferenceActivity implements
        Preference.OnPreferenceClickListener, NookVideoPreference.Listener {

    private static final String TAG = NookVideoManageDevicesActivity.class.getSimpleName();

    private Context mContext;
    /**
     * Client names from the launching intent; index i pairs with mListOfSerials[i].
     */
    private CharSequence[] mListOfClients;
    private CharSequence[] mListOfSerials;
    private String mDeviceId;
    /**
     * Count of authorized devices, kept in step with the done broadcasts; when it reaches 5 and
     * this device is not among them, the local row is disabled.
     */
    private int mAuthorizedNum;
    /**
     * Row for this device, keyed by mDeviceId; updateLocalPreference rewrites it in place rather
     * than replacing it.
     */
    private NookVideoPreference mLocalPreference;
    /**
     * Kept in a field so the OK button's listener can dismiss the same dialog.
     */
    private Dialog mNookVideoAuthorizeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.nookvideo_manage_device_list);
        mContext = this;

        Intent intent = getIntent();
        mListOfClients = intent.getCharSequenceArrayExtra("com.bn.nook.video.string.list");
        mListOfSerials = intent.getCharSequenceArrayExtra("com.bn.nook.video.serial.list");
        // The count comes from the client array alone, so the serial array must be at least as
        // long; a missing client array means zero.
        mAuthorizedNum = mListOfClients != null ? mListOfClients.length : 0;
        
        // Must be non-null, because initializePreferences and the receiver both call
        // mDeviceId.equals.
        mDeviceId = DeviceUtils.getSerialNumber(this);
        initializePreferences();
        
        // Initialize broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bn.nook.intent.action.video.authorize.done");
        filter.addAction("com.bn.nook.intent.action.video.deauthorize.done");
        // Registered here and unregistered in onDestroy, so done broadcasts are handled for the
        // whole life of the activity, including while it is paused.
        registerReceiver(mAuthorizedReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.nook_video_manage_activity_title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove broadcast receiver
        unregisterReceiver(mAuthorizedReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            // The Up button behaves exactly like back.
            onBackPressed();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Remote rows are always created authorized, so only the local row can reach this branch
        // and start authorization.
        if (preference instanceof NookVideoPreference
                && !((NookVideoPreference)preference).isAuthorized()) {
            if (!isNetworkAvailable()) {
                showNetworkUnavailableDialog();
            } else {
                // Kick off authorize process
                Intent intent = new Intent("com.bn.nook.intent.action.video.authorize");
                mContext.sendBroadcast(intent);
                
                // The row stays disabled under the authorizing title until the authorize.done
                // broadcast resets it through updateLocalPreference.
                preference.setTitle(R.string.nook_video_authorizing);
                preference.setEnabled(false);
            }
        }
        
        // Returning false lets the default click handling run, but NookVideoPreference.onClick
        // opens its dialog only when authorized, so an unauthorized row shows none.
        return false;
    }
    
    /**
     * Called by each row's dialog with that row's key, which is a serial number, or mDeviceId for
     * the local row.
     */
    public void onDialogClosed(boolean okClicked, String key) {
        if (okClicked) {
            // Kick off deauth process
            deauthDevice(key);
        }
    }
    
    public void initializePreferences() {

        // The local row starts unauthorized and is added first; the loop then flips it to
        // authorized if this device's serial appears in the list.
        mLocalPreference = new NookVideoPreference(this);
        updateLocalPreference(mLocalPreference, false);
        mLocalPreference.setOnPreferenceClickListener(this);
        mLocalPreference.setListener(this);
        getPreferenceScreen().addPreference(mLocalPreference);

        // Example: clients {A, B}, serials {S1, S2} and mDeviceId S2 leave the local row
        // authorized and add one remote row titled A, keyed and summarised S1.
        for (int i=0; i<mAuthorizedNum; i++) {
            if (mDeviceId.equals(mListOfSerials[i])) {
                updateLocalPreference(mLocalPreference, true);
            } else {
                NookVideoPreference preference = new NookVideoPreference(this);
                preference.setKey(String.valueOf(mListOfSerials[i]));
                preference.setTitle(mListOfClients[i]);
                preference.setSummary(mListOfSerials[i]);
                preference.setAuthorized(true);
                preference.setListener(this);
                getPreferenceScreen().addPreference(preference);
            }
        }
    }

    private void deauthDevice(final String key) {
        // findPreference must find the key; the row stays disabled until deauthorize.done
        // re-enables or removes it.
        findPreference(key).setEnabled(false); // disable the entry
        Intent deAuthIntent = new Intent("com.bn.nook.intent.action.video_deauthorize");
        deAuthIntent.putExtra("com.bn.intent.extra.deauthorize.deviceid", key);
        startService(deAuthIntent);
    }
    
    /**
     * Picks one of three states: authorized and enabled; unauthorized with 5 devices already
     * authorized, disabled under the limit title; or unauthorized with room, enabled.
     */
    private void updateLocalPreference(NookVideoPreference preference, boolean authorized) {
        preference.setKey(mDeviceId);
        preference.setAuthorized(authorized);
        preference.setSummary(mDeviceId);

        if (authorized) {
            preference.setTitle(R.string.nook_video_authorized_title);
            preference.setEnabled(true);
        } else if (mAuthorizedNum == 5) {
            preference.setTitle(R.string.nook_video_authorize_limit);
            preference.setEnabled(false);
        } else {
            preference.setTitle(R.string.nook_video_authorize);
            preference.setEnabled(true);
        }
    }

    private BroadcastReceiver mAuthorizedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            
            if ("com.bn.nook.intent.action.video.deauthorize.done".equals(action)) {

                String id = intent.getStringExtra("com.bn.intent.extra.deauthorize.deviceid");

                // A broadcast for a device id that has no row here is ignored.
                Preference preference = findPreference(id);
                if (preference == null) {
                    return;
                }
                
                boolean deauthFailed = intent.getBooleanExtra("com.bn.intent.extra.deauthorize.failed", false);
                if (deauthFailed) { // Re-enable the preference
                    preference.setEnabled(true);
                } else {
                    // Only a successful deauthorization lowers the count; the local row is reset
                    // in place, while a remote row is removed.
                    mAuthorizedNum--;
                    if (mDeviceId.equals(id)) {
                        updateLocalPreference((NookVideoPreference)preference, false);
                    } else {
                        // Remove this item from the list
                        getPreferenceScreen().removePreference(preference);
                    }
                }
            } else if ("com.bn.nook.intent.action.video.authorize.done".equals(action)) {
                boolean authFailed = intent.getBooleanExtra("com.bn.intent.extra.authorize.failed", false);
                if (authFailed) {
                    String authFailedCode = intent.getStringExtra("com.bn.intent.extra.authorize.failed.code");
                    Resources r = mContext.getResources();
                    // A null code, or the one excluded value, fails without showing the error
                    // dialog.
                    if (authFailedCode != null && !authFailedCode.equals("AD3101")) {
                        CharSequence message = r.getText(R.string.nook_video_authorization_failed_error);
                        mNookVideoAuthorizeDialog = new AlertDialog.Builder(mContext)
                                .setMessage(message)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        mNookVideoAuthorizeDialog.dismiss();
                                    }
                                }).create();
                        mNookVideoAuthorizeDialog.show();
                    }

                    // On any failure the local row's state is recomputed, which re-enables it, or
                    // leaves it disabled at the limit.
                    updateLocalPreference(mLocalPreference, false);
                } else {
                    // Update the preferences, this device is authorized
                    mAuthorizedNum++;
                    updateLocalPreference(mLocalPreference, true);
                    
                    // Send broadcast to request the VOD token
                    Intent GetToken = new Intent("nook.intent.action.ACTION_DM_REQUEST_VOD_TOKEN");
                    // The token request carries a partner id read through
                    // NookVideoUtils.getCustomProperty.
                    GetToken.putExtra("nook.intent.extra.partner.id",
                            NookVideoUtils.getCustomProperty(NookVideoManageDevicesActivity.this.mContext, "persist.nook.cust.DELUXE"));
                    NookVideoManageDevicesActivity.this.mContext.sendBroadcast(GetToken);
                }
            }

        }
    };

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
              = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void showNetworkUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Not cancelable, so the user must choose Cancel or the Wi-Fi button.
        builder.setCancelable(false);
        builder.setTitle(R.string.wifi_dialog_title);
        builder.setMessage(R.string.wifi_dialog_message);
        builder.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.go_to_wifi, new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                // The network picker opens in a new task without a transition animation.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
