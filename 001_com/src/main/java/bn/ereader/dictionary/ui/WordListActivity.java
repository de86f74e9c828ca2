/*
 * Splits a search term into its words and lists them, one list item per word. Item clicks go to
 * WordItemClickListener and the back button to BackClickListener. Book context (positions, title,
 * path, EAN) arrives as intent extras and is kept in fields those listeners can read. The settings
 * button opens the dictionary list.
 */
package bn.ereader.dictionary.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.ui.BnBaseActivity;
import bn.ereader.myLibrary.ui.DictionaryListActivity;
import bn.ereader.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class WordListActivity extends BnBaseActivity implements View.OnClickListener {
    String bookPath;
    String bookTitle;
    String endPosition;
    String ean;
    private String query;
    private String searchTerm;
    String startPosition;
    private ListView wordListView;

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        Context ctx = getBaseContext();
        event.setClassName(getClass().getName());
        event.setPackageName(ctx.getPackageName());
        event.getText().clear();
        event.setContentDescription(getResources().getString(R.string.wordlistactivity_wordlist_cd));
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dictionary_settings:
                Intent i = new Intent(this, DictionaryListActivity.class);
                i.putExtra("EXTRA_FROM_READER", true);
                startActivityForResult(i, 0);
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchTerm = getIntent().getStringExtra("EXTRA_SEARCH_TERM");
        Bundle bundle = getIntent().getExtras();
        // getExtras is dereferenced directly, so the launching intent must carry extras.
        this.endPosition = bundle.getString("endPosition");
        this.query = bundle.getString("query");
        this.bookTitle = bundle.getString("bookTitle");
        this.bookPath = bundle.getString("bookPath");
        this.ean = bundle.getString("ean");
        this.startPosition = bundle.getString("startPosition");
        if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_SEARCH_TERM")) {
            searchTerm = savedInstanceState.getString("EXTRA_SEARCH_TERM");
        }
        if (DebugLog.enabled) {
            DebugLog.log("WordListActivity", "DictionaryActivity.onCreate(), term is " + searchTerm);
        }
        setContentView(R.layout.lookup_word_list);
        Button settingsButton = (Button) findViewById(R.id.dictionary_settings);
        Button backButton = (Button) findViewById(R.id.word_list_back);
        this.wordListView = (ListView) findViewById(R.id.lookup_word_list);
        ((TextView) findViewById(R.id.dictionary_header_title)).setTypeface(EReaderApp.defaultTypeface);
        backButton.setTypeface(EReaderApp.defaultTypeface);
        settingsButton.setContentDescription(getResources().getString(R.string.wordlist_cd_dictionary_settings));
        settingsButton.setOnClickListener(this);
        // A non-null query extra replaces the term from both the intent and saved state.
        if (!isQueryNull()) {
            searchTerm = query;
        }
        if (searchTerm != null) {
            // One list entry per word of the search term
            String[] words = searchTerm.split("[^\\d\\w]");
            List<String> valuesToreturn = new ArrayList<>();
            for (String word : words) {
                // Adjacent separators yield empty strings (for example "a  b" gives "a", "", "b"),
                // and these are dropped here.
                if (!word.trim().isEmpty()) {
                    valuesToreturn.add(word);
                }
            }
            if (words != null) {
                // The adapter gets only the filtered words, each shown with the lookup_list_item
                // layout.
                ListAdapter listAdapter = new ArrayAdapter<>(this, R.layout.lookup_list_item, (String[]) valuesToreturn.toArray(new String[valuesToreturn.size()]));
                this.wordListView.setAdapter(listAdapter);
            }
        }
        this.wordListView.setOnItemClickListener(new WordItemClickListener(this));
        backButton.setOnClickListener(new BackClickListener(this));
    }

    final boolean isQueryNull() {
        return this.query == null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // All extras are saved, but onCreate restores only the search term from this bundle; the
        // other fields are read again from the intent extras.
        savedInstanceState.putString("EXTRA_SEARCH_TERM", searchTerm);
        savedInstanceState.putString("query", this.query);
        savedInstanceState.putString("startPosition", this.startPosition);
        savedInstanceState.putString("endPosition", this.endPosition);
        savedInstanceState.putString("bookTitle", this.bookTitle);
        savedInstanceState.putString("bookPath", this.bookPath);
        savedInstanceState.putString("ean", this.ean);
    }
}
