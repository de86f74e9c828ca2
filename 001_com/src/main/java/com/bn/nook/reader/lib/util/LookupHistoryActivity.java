/*
 * Lists the dictionary lookups saved for one product and lets the user open a word's full
 * definition or erase them all. onCreate takes the product id from the intent and loads that
 * product's entries from the core context's lookup history store. toLookupWordsList turns the
 * entries into display items, and updateLookupWords feeds them to the tab view and switches
 * between the hint text and the lists. initViews first shows any item list the intent carries, and
 * onCreate then replaces it with the stored entries. Later resumes reload from the store, and back
 * or up relaunches the product encoded in the intent and closes.
 */
package com.bn.nook.reader.lib.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.display.DebugFlags;
import app.lrp.AnnotationSet;
import app.provider.LookupEntry;
import reader.state.BookState;
import lookup.LookupWordItem;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.dictionary.LookupFullDefinitionActivity;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.reader.lib.cnp.ui.CNPLookupWordsTabView;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.widget.EpdRecyclerView;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.view.DialogBuilder;

import fonts.FontLoader;

import java.util.ArrayList;
import java.util.Vector;

import com.lorvoro.app.lib.R;

public class LookupHistoryActivity extends BaseAppCompatActivity {
    private final static String TAG = "LookupHistoryActivity";

    private CNPLookupWordsTabView lookupWordsTab;
    private RecyclerView lookupWordsList;
    private EpdRecyclerView lookupWordsEpdList;
    /**
     * The last list given to updateLookupWords, which may be null; onPrepareOptionsMenu reads it
     * to enable or disable clear all.
     */
    private ArrayList<LookupWordItem> lookupWords;
    private TextView hintText;
    /**
     * Created lazily by updateLookupWords, which initViews always reaches, so it exists before the
     * menu can open the confirmation.
     */
    private DialogBuilder dialog;
    /**
     * True only between onCreate and the first onResume, so that resume does not reload what
     * onCreate has just loaded.
     */
    private boolean skipResume = false;
    private Vector<LookupEntry> lookupWordsCache;
    /**
     * Kept so that the divider is added to the list only once across repeated updates.
     */
    private DividerItemDecoration dividerItemDecoration;
    /**
     * The product whose lookups are shown; onCreate takes it from the intent and onResume uses it
     * for reloads.
     */
    String productId;

    /**
     * Reuses the one dialog and resets its title, message and both buttons each time; cancel
     * closes it, and the positive button erases the history.
     */
    private void showClearAllConfirmDialog() {
        dialog.setTitle(R.string.remove_all_lookups_conf_title);
        dialog.setMessage(getResources().getString(R.string.remove_all_lookups_conf_text));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getResources().getString(R.string.cancel_label),
                (dlg, which) -> onCancelClearAll(dlg, which));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.remove_all_button_lable),
                (dlg, which) -> onConfirmClearAll(dlg, which));
        dialog.show();
    }

    /**
     * Converts stored entries into list items in the same order, numbering them from 0; a null or
     * empty input gives an empty list.
     */
    public static ArrayList<LookupWordItem> toLookupWordsList(Vector<LookupEntry> words) {
        if (DebugFlags.ENABLED) {
            Log.d(TAG, "getLookupWordsList");
        }

        ArrayList<LookupWordItem> lookupWords = new ArrayList<>();
        if (null == words) {
            return lookupWords;
        }

        if (words.size() > 0) {
            String word;
            Log.d(TAG, "performLookup: getLookupWordsList synchronized start");

            int n = 0;
            for (LookupEntry lookupWord : words) {
                String word_tmp, txtWord, timeStamp = "";

                // An entry without a positive timestamp gets an empty time string.
                if (lookupWord.getTimestamp() > 0) {
                    timeStamp = AnnotationSet.formatTime(lookupWord.getTimestamp());
                }

                word = lookupWord.getWord();

                if (word == null) {
                    word = "";
                }

                // Long words are cut to 500 characters before whitespace is collapsed, and "..."
                // is then added to any non-empty result, so "  big\n  dog " becomes "big dog...".
                if (word.length() > 500) {
                    word = word.substring(0, 500);
                }

                word = word.trim().replaceAll("\\s+", " ");

                if (word.length() > 0) {
                    word = word + "...";
                }

                // For PDF books the label is the font name that the reader provider gives for
                // index partOfSpeech - 1; otherwise the label is the number itself as text. Either
                // way, the numeric field gets the same number, parsed back from its text.
                if (BookState.getInstance().isPdfBook()) {
                    txtWord = ReaderApplication.getReaderProvider().getFontName(lookupWord.getPartOfSpeech() - 1);
                    word_tmp = lookupWord.getPartOfSpeech() + "";
                } else {
                    txtWord = lookupWord.getPartOfSpeech() + "";
                    word_tmp = lookupWord.getPartOfSpeech() + "";
                }

                LookupWordItem item = new LookupWordItem(n, lookupWord.getLanguage(), txtWord, Integer.parseInt(word_tmp), timeStamp, word);
                lookupWords.add(item);

                n += 1;
            }

            Log.d(TAG, "performLookup: getLookupWordsList synchronized end");
        } else {
            lookupWords.clear();
        }

        return lookupWords;
    }

    /**
     * Also stores the list for the menu. A non-null list goes to the tab with the product id: an
     * empty one shows the hint and hides both lists, and a non-empty one hides the hint and shows
     * them. A null list only shows the hint and hides the lists.
     */
    private void updateLookupWords(ArrayList<LookupWordItem> words) {
        lookupWords = words;
        if (lookupWordsTab != null && words != null) {
            hintText.setText(R.string.cnp_lookupwords_hint);
            lookupWordsTab.setProductId(productId);
            lookupWordsTab.setWords(words);
            if (words.size() == 0) {
                hintText.setVisibility(View.VISIBLE);
                if (lookupWordsList != null) {
                    lookupWordsList.setVisibility(View.GONE);
                }
                if (lookupWordsEpdList != null) {
                    lookupWordsEpdList.setVisibility(View.GONE);
                }
            } else {
                hintText.setVisibility(View.GONE);
                if (lookupWordsList != null) {
                    // Every non-empty update sets a fresh layout manager.
                    lookupWordsList.setLayoutManager(new LinearLayoutManager(this));
                    if (dividerItemDecoration == null) {
                        // Orientation 1 is DividerItemDecoration.VERTICAL, which draws a line
                        // between stacked rows.
                        dividerItemDecoration = new DividerItemDecoration(lookupWordsList.getContext(), 1);
                        lookupWordsList.addItemDecoration(dividerItemDecoration);
                    }
                    lookupWordsList.setVisibility(View.VISIBLE);
                }
                if (lookupWordsEpdList != null) {
                    lookupWordsEpdList.setVisibility(View.VISIBLE);
                }
            }
        }
        if (words == null) {
            hintText.setText(R.string.cnp_lookupwords_hint);
            hintText.setVisibility(View.VISIBLE);
            if (lookupWordsList != null) {
                lookupWordsList.setVisibility(View.GONE);
            }
            if (lookupWordsEpdList != null) {
                lookupWordsEpdList.setVisibility(View.GONE);
            }
        }
        if (dialog == null) {
            dialog = new DialogBuilder.Builder(this).create();
        }
    }

    /**
     * Must run after setContentView, since every lookup here starts from the tab view in that
     * layout.
     */
    private void initViews() {
        lookupWordsTab = findViewById(R.id.cnp_lookupwords);
        hintText = lookupWordsTab.findViewById(
                R.id.cnp_lookupwords_hint);
        lookupWordsList = lookupWordsTab.getLookupWordsListView();
        lookupWordsEpdList = lookupWordsTab.getLookupWordsEpdRecyclerView();

        View clearAllButton = lookupWordsTab.findViewById(R.id.lookupwords_tab_button_clearall);
        View clearAllDivider = lookupWordsTab.findViewById(R.id.clear_all_divider);
        View bottomBar = lookupWordsTab.findViewById(R.id.bottom_bar);
        // The tab's own clear-all button, its divider and its bottom bar are hidden, because this
        // screen offers clear all through its options menu.
        if (clearAllButton != null) {
            clearAllButton.setVisibility(View.GONE);
        }
        if (clearAllDivider != null) {
            clearAllDivider.setVisibility(View.GONE);
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
        lookupWordsTab.setOnLookupWordSelectedListener(item -> onLookupWordSelected(item));

        Intent intent = getIntent();

        // Null when the intent carries no list, in which case updateLookupWords shows the hint.
        ArrayList<LookupWordItem> lookupWords = intent.getParcelableArrayListExtra("lookup_words_list");
        updateLookupWords(lookupWords);
    }

    private void onCancelClearAll(DialogInterface dialog, int which) {
        this.dialog.cancel();
    }

    /**
     * Erases the stored lookups for the intent's product by setting them to null, then shows the
     * empty state.
     */
    private void onConfirmClearAll(DialogInterface dialog, int which) {

        Intent intent = getIntent();

        // The same extra that onCreate read into productId.
        String productId = intent.getStringExtra("current_lookup_words_product_id");

        ReaderApplication.getCoreContext().getLookupHistoryStore().setLookupWords(productId, null);
        updateLookupWords(null);

        this.dialog.dismiss();
    }

    private void onLookupWordSelected(LookupWordItem item) {
        openFullDefinition(item.getWord());
    }

    private void openFullDefinition(String word) {
        Intent intent = new Intent(this, LookupFullDefinitionActivity.class);
        intent.putExtra("extra_lookup_word", word);
        startActivity(intent);
    }

    /**
     * Rebuilds the product from bytes in the intent extras and relaunches it. A missing extra or
     * unreadable bytes land in the catch and are only logged. The activity finishes either way.
     */
    @Override
    public void onBackPressed() {
        try {
            ParcelableProduct target = null;

            Bundle bundle = getIntent().getExtras();
            target = ParcelableProduct.fromBytes(bundle.getByteArray("marshalledParcelableProduct"));

            LaunchUtils.launchProduct2(this, target);
        } catch (Exception ea) {
            Log.d(TAG, "onBackPressed: " + ea.getMessage());
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These run before super.onCreate, so whatever they set is in place when the base activity
        // starts.
        FontLoader.prepare(this);
        com.bn.nook.util.ActivitySetup.apply(this);
        super.onCreate(savedInstanceState);

        if (DebugFlags.ENABLED) {
            Log.d(TAG, "onCreate()");
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow without the icon; a tap on it arrives as android.R.id.home in
            // onOptionsItemSelected.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        actionBar.setTitle(R.string.cnp_lookupwords_tab);

        FontLoader.configure(this, true);

        // Only devices that are not EPD devices get the colored bar background.
        if (!EpdUtils.isEpdDevice()) {
            Drawable dw = AppCompatResources.getDrawable(this, R.color.nook_v5_primary_color);
            getSupportActionBar().setBackgroundDrawable(dw);
        }

        setContentView(R.layout.lookup_history_activity);

        // Tells the first onResume not to reload right after this load.
        skipResume = true;

        lookupWordsCache = null;
        lookupWordsCache = new Vector<LookupEntry>();

        Intent i = getIntent();
        productId = i.getStringExtra("current_lookup_words_product_id");
        // These entries come from the store, keyed by the intent's product id, and override any
        // list that initViews showed from the intent.
        lookupWordsCache = ReaderApplication.getCoreContext().getLookupHistoryStore().getLookupWords(productId);

        initViews();

        updateLookupWords(toLookupWordsList(lookupWordsCache));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.reader_lookup_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the word list comes from the new intent; productId keeps the value set in onCreate.
        ArrayList<LookupWordItem> lookupWords = intent.getParcelableArrayListExtra("lookup_words_list");
        updateLookupWords(lookupWords);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) { // app icon in action bar clicked
            // Up behaves like back: it relaunches the product and finishes.
            onBackPressed();
            return true;
        } else if (itemId == R.id.action_lookup_clear_all) {
            showClearAllConfirmDialog();
            return true;
        } else if (itemId == R.id.action_lookup_show_all) {
            // Start lookup history activity
            Intent intentLookup = new Intent("com.bn.nook.reader.action.lookuphistory");
            // An implicit intent resolved by its action string with the default category, so any
            // activity registered for that action can answer.
            intentLookup.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intentLookup);
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Assumes the inflated menu contains this item.
        MenuItem clearAllAction = menu.findItem(R.id.action_lookup_clear_all);

        if (lookupWords == null || lookupWords.isEmpty()) {
            clearAllAction.setEnabled(false);

            // A gray span marks the disabled item; the else branch resets the title to plain text,
            // which drops the span.
            SpannableString s = new SpannableString(clearAllAction.getTitle());
            s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0);
            clearAllAction.setTitle(s);
        } else {
            clearAllAction.setEnabled(true);
            clearAllAction.setTitle(clearAllAction.getTitle().toString());
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads when the user returns from other screens, such as the full definition, so
        // changed lookups show up. skipResume is cleared on every resume, so only the first one is
        // skipped.
        if (!skipResume && productId != null) {
            lookupWordsCache = null;
            lookupWordsCache = new Vector<LookupEntry>();
            lookupWordsCache = ReaderApplication.getCoreContext().getLookupHistoryStore().getLookupWords(productId);
            updateLookupWords(toLookupWordsList(lookupWordsCache));
        }
        skipResume = false;
    }

}
