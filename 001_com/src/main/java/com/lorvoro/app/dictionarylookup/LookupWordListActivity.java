package com.lorvoro.app.dictionarylookup;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.bn.nook.util.ThemeHelper;
import com.lorvoro.app.lib.R;
import com.lorvoro.styleutils.NookStyle;

/**
 * The lookup history of all books: the words that the current profile looked up (the reader's
 * "show all", action com.bn.nook.reader.action.lookuphistory), in the sort order of
 * SystemBarMenuHelper, with the picked word's details and definition (LookupWordDetailFragment)
 * beside them.
 */
public class LookupWordListActivity extends AppCompatActivity {

    private LookupWordsCursorAdapter mCursorAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dl_activity_lookupword_list);
        SystemBarMenuHelper.getInstance().setActivity(this);
        SystemBarMenuHelper.getInstance().setupPopOverMenus();

        mCursorAdapter = new LookupWordsCursorAdapter(this, LookupWordsCursorAdapter.queryDictionaryLookupWordsDB(this));
        ListView list = findViewById(R.id.dl_lookupword_list);
        list.setAdapter(mCursorAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Cursor word = (Cursor) mCursorAdapter.getItem(position);
            showDetail("item_id", word.getString(word.getColumnIndex("lookupword")));
        });
        if (mCursorAdapter.getCount() == 0) {
            showDetail("no_items", null);
        }
    }

    @Override
    protected void onDestroy() {
        if (mCursorAdapter != null) {
            mCursorAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    public LookupWordsCursorAdapter getCursorAdapter() {
        return mCursorAdapter;
    }

    /**
     * The reader adds each lookup to the history as it is made, so the highlights hold no lookup
     * that the history lacks: the list is read again.
     */
    public void importFromHighlights() {
        mCursorAdapter.changeCursor(LookupWordsCursorAdapter.queryDictionaryLookupWordsDB(this));
    }

    /** The history is empty: the list is read again and the detail pane says there are no words. */
    public void onDeleteAllSelected() {
        mCursorAdapter.changeCursor(LookupWordsCursorAdapter.queryDictionaryLookupWordsDB(this));
        showDetail("no_items", null);
    }

    private void showDetail(String key, String word) {
        Bundle arguments = new Bundle();
        arguments.putString(key, word);
        LookupWordDetailFragment fragment = new LookupWordDetailFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.dl_lookupword_detail_container, fragment).commit();
    }
}
