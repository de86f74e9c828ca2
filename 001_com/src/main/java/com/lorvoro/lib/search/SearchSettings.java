/*
 * Decides whether a search source is enabled. While no allowed name is set (null or empty, as at
 * start), the answer comes from a per-source boolean in private shared preferences, which defaults
 * to true. Once a name is set, isAllowedSource decides and the preferences are ignored.
 */
package com.lorvoro.lib.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;

import ud.SuggestionUtils;

public class SearchSettings {
    private final Context context;
    private boolean allowAllSources;
    private String allowedSourceName;

    public SearchSettings(Context context) {
        this.context = context;
        this.allowAllSources = false;
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences("SearchSettings", 0);
    }

    /**
     * A source named "books" gets the key "enable_corpus_books".
     */
    public static String getSourcePreferenceKey(SearchSource source) {
        return "enable_corpus_" + source.getName();
    }

    /**
     * True if all known sources are allowed and this one is known, if the allowed name is a fixed
     * catch-all value, or if the source's name equals the allowed name. It is only reached with a
     * non-empty allowed name, so the equals call has a receiver.
     */
    private boolean isAllowedSource(SearchSource source) {
        if ((this.allowAllSources && SuggestionUtils.isKnownSource(source.getName()))
                || (this.allowedSourceName.equals("nook"))
                || (source.getName().equals(this.allowedSourceName))) {
            Log.d("QSB.SearchSettingsImpl", "isSourceEnabled: Source name = " + source.getName());
            return true;
        }

        return false;
    }

    protected Context getContext() {
        return this.context;
    }

    public String getAllowedSourceName() {
        return this.allowedSourceName;
    }

    public boolean isSourceEnabled(SearchSource source) {
        Log.d("QSB.SearchSettingsImpl", "isSourceEnabled: mAllowedSourceName = " + this.allowedSourceName);
        if (TextUtils.isEmpty(this.allowedSourceName)) {
            String key = getSourcePreferenceKey(source);
            return getPreferences().getBoolean(key, true);
        }

        return isAllowedSource(source);
    }

    public void setAllowedSourceName(String name) {
        allowedSourceName = name;
    }

    public void setAllowAllSources(boolean allowAllSources) {
        this.allowAllSources = allowAllSources;
    }
}
