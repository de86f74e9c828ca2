/*
 * A settings screen listing the accounts reported active by the native DRM interface, with entries
 * to add an account and to open a help page. onCreate loads the preference XML, wires the two
 * click entries, then sets up the native platform with the device serial and data directory. Each
 * onResume runs LoaderTask, which queries accounts off the main thread and then rebuilds the
 * category rows on it.
 */
package com.bn.nook.reader.lib.adeactivation;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.lib.R;
import com.bn.nook.util.ReaderUtils;
import com.draverel.util.AdobeNativeInterface;
import com.lorvoro.lib.hub.NookPreferenceActivity;
import com.lorvoro.lib.nookinterfaces.NookCoreContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdeAccountsPreferenceActivity extends NookPreferenceActivity
        implements Preference.OnPreferenceClickListener {
    private static final String TAG = AdeAccountsPreferenceActivity.class.getSimpleName();

    private PreferenceCategory mCategory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ade_accounts_settings);
        mCategory = (PreferenceCategory) findPreference("ade_accounts_category");
        initPreference();

        NookCoreContext coreContext = ((NookCoreContext.Getter) getApplication()).getNookCoreContext();
        String deviceSerial = coreContext.getDevicePolicy().getDeviceSerial();

        // The fingerprint, data directory and chapter level are set around doInitRmsdkPlatform,
        // after the preference wiring.
        AdobeNativeInterface.setRawFingerprint(deviceSerial);
        AdobeNativeInterface.setDataDirectory(NookApplication.getAdobeDigitalPath());
        AdobeNativeInterface.doInitRmsdkPlatform();
        AdobeNativeInterface.setMaxChapterLevel(3);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Accounts reload on every resume, so the list is current after returning from another
        // screen.
        new LoaderTask().execute();
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if ("add_ade_user".equals(key)) {
            ReaderUtils.showAdeActivationDialog(this);
        } else if ("learn_more_information".equals(key)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The help address comes from a string resource and opens through ACTION_VIEW.
            intent.setData(Uri.parse(getString(R.string.ade_accounts_help_link_text)));
            startActivity(intent);
            return true;
        }
        return false;
    }

    private void initPreference() {
        Preference addUser = findPreference("add_ade_user");
        addUser.setOnPreferenceClickListener(this);
        Preference information = findPreference("learn_more_information");
        information.setOnPreferenceClickListener(this);
    }

    private class LoaderTask extends AsyncTask<Void, Void, Map<String, String>> {

        @Override
        protected Map<String, String> doInBackground(Void... params) {
            // LinkedHashMap keeps the native order. A repeated name overwrites the earlier entry,
            // keeping the last id.
            Map<String, String> map = new LinkedHashMap<String, String>();
            // Ten slots are passed in, and the native call returns how many it filled.
            String[] activeUserNames = new String[10];
            String[] activeUserIds = new String[10];
            int num = AdobeNativeInterface.getActiveAdobeUsers( activeUserNames, activeUserIds );

            for( int i = 0; i < num; i++ )
            {
                String trimUserId = null;
                final String uuidPrefix = "urn:uuid:";
                // Strips the prefix, e.g. "urn:uuid:abc-1" becomes "abc-1". A null id stays null,
                // so that row has no summary.
                if (activeUserIds[i] != null) {
                    if (activeUserIds[i].startsWith(uuidPrefix)) {
                        trimUserId = activeUserIds[i].substring(uuidPrefix.length());
                    } else {
                        trimUserId = activeUserIds[i];
                    }
                }
                map.put(activeUserNames[i], trimUserId);
            }
            return map;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            // Old rows are cleared first so repeated resumes don't stack duplicates.
            mCategory.removeAll();
            // An empty result adds a single summary-only row saying no user is active.
            if (result.size() == 0) {
                Preference preference = new Preference(AdeAccountsPreferenceActivity.this);
                preference.setSummary(R.string.ade_error_msg_no_active_user);
                mCategory.addPreference(preference);
            }
            for (String name : result.keySet()) {
                String userId = result.get(name);
                Preference preference = new Preference(AdeAccountsPreferenceActivity.this);
                preference.setTitle(name);
                preference.setSummary(userId);
                mCategory.addPreference(preference);
            }
        }

    }
}
