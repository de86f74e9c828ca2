/*
 * Hands a looked-up term to outside apps: either a web-search activity, or a browser opened on a
 * Wikipedia search page in the device language. Both methods ignore empty terms, launch through
 * the application context, and show a short toast when no activity can handle the intent.
 */
package com.bn.nook.dictionary;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class ExternalLookupUtils {
    private static final String TAG = "ExternalLookupUtils";

    public static void googleLookup(Context context, String term) {
        if (TextUtils.isEmpty(term)) {
            Log.w(TAG, "googleLookup: Empty term!");
            return;
        }

        try {

            // The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required
            // for startActivity to succeed from it.
            Intent updateIntent = new Intent("android.intent.action.WEB_SEARCH")
                    .putExtra("query", term)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(updateIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.dictionary_activity_not_found_toast, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public static void wikipediaLookup(Context context, String term) {
        String wikipediaDomain;

        String languageCode = Locale.getDefault().getLanguage();
        wikipediaDomain = "http://" + (TextUtils.isEmpty(languageCode) ? "en" : languageCode);

        Uri wikipediaSearchUri = null;

        if (TextUtils.isEmpty(term)) {
            Log.w(TAG, "wikipediaLookup: Empty term!");
            return;
        }

        try {
            // URLEncoder uses form encoding, so "ice cream" becomes "ice+cream" in the search
            // parameter.
            wikipediaSearchUri =
                    Uri.parse(new String(wikipediaDomain + ".wikipedia.org/wiki/Special:Search?search="
                            + URLEncoder.encode(term, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "wikipediaLookup", e);
        }

        // The URI stays null only if encoding failed; in that case nothing is launched and no
        // toast appears.
        if (wikipediaSearchUri != null) {
            try {


                Intent updateIntent = new Intent("android.intent.action.VIEW")
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(wikipediaSearchUri)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(updateIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.dictionary_activity_not_found_toast, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

}
