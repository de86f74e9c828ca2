/*
 * Collects tags for a device, as key/value pairs and as standalone strings, plus an optional
 * alias. getTags joins each pair as key + "_" + value and combines these with the standalone tags
 * into one insertion-ordered set.
 */
package com.lorvoro.app.ua;

import com.bn.nook.cloud.iface.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

class UaTagsAndAlias {

    private static final String TAG_UA = "UA";

    /**
     * Putting an existing key again replaces its value but keeps its original position.
     */
    private LinkedHashMap<String, String> tagsKeyValue;
    private List<String> tagsStandalone;
    private String alias;

    public UaTagsAndAlias() {
        tagsKeyValue = new LinkedHashMap<>();
        tagsStandalone = new ArrayList<>();
    }

    public LinkedHashSet<String> getTags() {
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        for (String key : tagsKeyValue.keySet()) {
            // For key "genre" and value "scifi" the tag is "genre_scifi". A null value gives
            // "genre_null".
            String tag = key + "_" + tagsKeyValue.get(key);
            tags.add(tag);
        }
        // Duplicate standalone tags, or ones equal to a joined pair, appear only once in the set.
        for (String tag : tagsStandalone) {
            tags.add(tag);
        }
        return tags;
    }

    /**
     * @return Returns {@code null} if alias not set
     */
    public String getAlias() {
        return alias;
    }

    public void setTagFromKeyValuePair(String key, String value) {
        tagsKeyValue.put(key, value);
    }

    public void setTagStandalone(String tagValue) {
        tagsStandalone.add(tagValue);
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void logAliasAndTags() {
        // The set is rebuilt on each call.
        Iterator<String> iterator = getTags().iterator();
        while (iterator.hasNext()) {
            Log.d(TAG_UA, "tag: " + iterator.next());
        }

        if (alias != null) {
            Log.d(TAG_UA, "alias: " + getAlias());
        }
    }

}
