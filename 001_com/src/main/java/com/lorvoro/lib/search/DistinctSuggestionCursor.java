/*
 * A list cursor that keeps only the first added item for each key from
 * SuggestionUtils.getSuggestionKey; later items with the same key are logged and refused.
 */
package com.lorvoro.lib.search;

import com.bn.nook.cloud.iface.Log;

import java.util.HashSet;

import ud.SuggestionUtils;

public class DistinctSuggestionCursor extends ListSuggestionCursor {
    private final HashSet seenKeys = new HashSet();

    public DistinctSuggestionCursor(String query) {
        super(query);
    }

    @Override
    public boolean addResult(SearchItem result) {
        String key = SuggestionUtils.getSuggestionKey(result);
        // HashSet.add returns false for a key seen before, so one call both tests and records it.
        if (this.seenKeys.add(key)) {
            return super.addResult(result);
        }
        Log.d("QSB.ListSuggestionCursorNoDuplicates", "Rejecting duplicate " + key);
        return false;
    }
}
