package com.bn.nook.dictionary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.nookinterfaces.DictionaryLookup;

/**
 * A word's full definition inside another screen (the lookup word list's detail pane): its main
 * layout (lookup_layout_main) is the dictionary view that the reader shows over the page, the
 * definition from the default dictionary or the reason there is none with the web lookups.
 */
public class LookupFullDefinitionView extends RelativeLayout {
    private final MiniLookupView mMain;

    public LookupFullDefinitionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMain = new MiniLookupView(context, null, 0);
        mMain.setId(R.id.lookup_layout_main);
        addView(mMain, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setupFullDefinitionView(DictionaryLookup lookup) {
        mMain.performLookup(lookup);
    }

    public void onResume() {
        mMain.onResume();
    }

    public void onPause() {
        mMain.onPause();
    }
}
