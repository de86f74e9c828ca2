/*
 * Shows the words looked up in a book, which arrive as a parcelable list under "lookup_words_list"
 * in the launching intent, and switches between a hint text and the word lists depending on
 * whether that list is null, empty or filled. Picking a word in the tab view opens a
 * full-definition screen for that word. The clear-all menu item asks for confirmation in a
 * reusable dialog, then removes the stored history for the product id carried in the intent and
 * redraws the screen as empty. Back and up both relaunch the product from marshalled bytes in the
 * intent and finish this screen. A new intent replaces the current one, so the product id, the
 * product bytes and the list are always read from the latest launch.
 */
package com.bn.nook.reader.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.reader.lib.cnp.ui.CNPLookupWordsTabView;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ThemeHelper;
import com.bn.nook.widget.EpdRecyclerView;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.view.NookDialog;

import com.lorvoro.app.lib.R;

import model.LookupWordItem;

import java.util.ArrayList;

import app.display.DebugFlags;
import com.lorvoro.styleutils.NookStyle;

public class LookupHistoryActivity extends AppCompatActivity {
    private static final String TAG = "LookupHistoryActivity";
    private CNPLookupWordsTabView lookupWordsTabView;
    private TextView hintView;
    private RecyclerView lookupWordsListView;
    private EpdRecyclerView epdRecyclerView;
    /**
     * Created lazily by updateLookupWords, which initViews always calls from onCreate, so it
     * exists before any menu item can open the confirmation.
     */
    private NookDialog dialog;
    /**
     * Last list handed to updateLookupWords; onPrepareOptionsMenu reads it to enable or gray out
     * clear-all, and it is null after a confirmed clear.
     */
    private ArrayList lookupWords;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Style and theme are applied before super.onCreate and setContentView so the window and
        // the inflated views are built with them.
        NookStyle.apply(this);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        if(DebugFlags.DEBUG) Log.d(TAG, "onCreate()");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.cnp_lookupwords_tab);
        }

        NookStyle.setDisplayHomeAsUpEnabled(this, true);
        // On non-EPD displays the action bar gets the primary color background; on EPD screens its
        // default background is kept.
        if (!EpdUtils.isEpd() && actionBar != null) {
            getSupportActionBar().setBackgroundDrawable(
                    AppCompatResources.getDrawable(this, R.color.nook_v5_primary_color));
        }
        this.setContentView(R.layout.lookup_history_activity);
        ThemeHelper.refreshTheme(this);
        // Must run after setContentView, because initViews looks up the tab view by id in the
        // inflated layout.
        initViews();
    }

    /**
     * Static accessors used by the word listener in initViews.
     */
    static CNPLookupWordsTabView getLookupWordsTabView(LookupHistoryActivity activity) {
        return activity.lookupWordsTabView;
    }

    /**
     * Called from the word-selected listener set in initViews.
     */
    static void openFullDefinition(LookupHistoryActivity activity, String lookupWord) {
        activity.startFullDefinitionActivity(lookupWord);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.reader_lookup_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The same dialog is reused each time; both buttons are set again on every call, replacing the
     * previous handlers.
     */
    private void showClearAllConfirmation() {
        dialog.setTitle(R.string.remove_all_lookups_conf_title);
        dialog.setMessage(this.getResources().getString(R.string.remove_all_lookups_conf_text));
        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                this.getResources().getString(R.string.cancel_label),
                (dialog, whichButton) -> {
                    cancelClearAll(dialog, whichButton);
                });
        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                this.getResources().getString(R.string.remove_all_button_lable),
                (dialog, whichButton) -> {
                    confirmClearAll(dialog, whichButton);
                });
        dialog.show();
    }

    /**
     * For a non-null list, hands it to the tab view and shows only the hint when it has 0 items,
     * or only the lists otherwise, e.g. 3 items hide the hint. A null list shows the hint and
     * hides both lists without calling setWords.
     */
    private void updateLookupWords(ArrayList<LookupWordItem> lookupWords) {
        this.lookupWords = lookupWords;
        if (lookupWordsTabView != null && lookupWords != null) {
            hintView.setText(R.string.cnp_lookupwords_hint);
            lookupWordsTabView.setWords(lookupWords);
            if (lookupWords.size() == 0) {
                hintView.setVisibility(View.VISIBLE);
                if (lookupWordsListView != null) {
                    lookupWordsListView.setVisibility(View.GONE);
                }
                if (epdRecyclerView != null) {
                    epdRecyclerView.setVisibility(View.GONE);
                }
            } else {
                hintView.setVisibility(View.GONE);
                if (lookupWordsListView != null) {
                    lookupWordsListView.setVisibility(View.VISIBLE);
                }
                if (epdRecyclerView != null) {
                    epdRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        }
        // Null comes from a missing intent extra or from confirmClearAll.
        if (lookupWords == null) {
            hintView.setText(R.string.cnp_lookupwords_hint);
            hintView.setVisibility(View.VISIBLE);
            if (lookupWordsListView != null) {
                lookupWordsListView.setVisibility(View.GONE);
            }
            if (epdRecyclerView != null) {
                epdRecyclerView.setVisibility(View.GONE);
            }
        }
        if (dialog == null) {
            dialog = (new NookDialog.Builder(this)).create();
        }
    }

    /**
     * The tab view's own clear-all button, divider and bottom bar are hidden; on this screen
     * clearing goes through the action-bar menu instead.
     */
    private void initViews() {
        this.lookupWordsTabView = this.findViewById(R.id.cnp_lookupwords);
        this.hintView = this.lookupWordsTabView.findViewById(R.id.cnp_lookupwords_hint);
        this.lookupWordsListView = this.lookupWordsTabView.getLookupWordsListView();
        this.epdRecyclerView = lookupWordsTabView.getLookupWordsEpdRecyclerView();
        View clearAllButton = this.lookupWordsTabView.findViewById(R.id.lookupwords_tab_button_clearall);
        View clearAllDivider = this.lookupWordsTabView.findViewById(R.id.clear_all_divider);
        View bottomBar = this.lookupWordsTabView.findViewById(R.id.bottom_bar);
        if (clearAllButton != null) {
            clearAllButton.setVisibility(View.GONE);
        }
        if (clearAllDivider != null) {
            clearAllDivider.setVisibility(View.GONE);
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
        // The tab view hands the picked word, from the plain list or the EPD grid alike.
        this.lookupWordsTabView.setOnLookupWordSelectedListener(lookupWord -> openFullDefinition(LookupHistoryActivity.this, lookupWord.getWord()));
        Intent intent = this.getIntent();
        // Null when the extra is absent, which updateLookupWords handles by showing only the hint.
        ArrayList<LookupWordItem> lookupWords = intent.getParcelableArrayListExtra("lookup_words_list");
        updateLookupWords(lookupWords);
    }

    private void cancelClearAll(DialogInterface dialog, int whichButton) {
        // Uses the field, not the dialog passed in by the click handler.
        this.dialog.cancel();
    }

    private void confirmClearAll(DialogInterface dialog, int whichButton) {
        Intent intent = this.getIntent();
        String productId = intent.getStringExtra("current_lookup_words_product_id");
        // The product id is read from the current intent, which onNewIntent keeps up to date.
        ReaderApplication.getCoreContext().getDictionaryHistoryStorage().remove(productId, null);
        // Setting the list to null also makes onPrepareOptionsMenu disable clear-all the next time
        // the menu is prepared.
        updateLookupWords(null);
        this.dialog.dismiss();
    }

    private void startFullDefinitionActivity(String lookupWord) {
        // The target is named by a class-name string in this app's package, so it is resolved only
        // when the activity starts.
        Intent intent = new Intent().setClassName(this, "com.bn.nook.dictionary.LookupFullDefinitionActivity");
        intent.putExtra("extra_lookup_word", lookupWord);
        this.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Any failure, such as missing extras or bytes that cannot be turned into a product, is
        // only logged, and finish still runs.
        try {
            final Bundle b = getIntent().getExtras();
            final byte[] data = b.getByteArray("marshalledParcelableProduct");
            LaunchUtils.launchProduct2(LookupHistoryActivity.this, ParcelableProduct.fromBytes(data));
        } catch (Exception e) {
            Log.d(TAG, "onBackPressed: "+e.getMessage());
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up is routed through onBackPressed, so it relaunches the product just as back does.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_lookup_clear_all) {
            showClearAllConfirmation();
            return true;
        } else if (id == R.id.action_lookup_show_all) {
            // An implicit intent with the default category, resolved by whichever activity handles
            // this action.
            Intent intent = new Intent("com.bn.nook.reader.action.lookuphistory");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem clearAllItem = menu.findItem(R.id.action_lookup_clear_all);
        // With no words, the item is disabled and its title is wrapped in a gray span over the
        // whole text, from 0 to its length.
        if (this.lookupWords == null || this.lookupWords.isEmpty()) {
            clearAllItem.setEnabled(false);
            SpannableString styledActionBarItem = new SpannableString(clearAllItem.getTitle());
            styledActionBarItem.setSpan(new ForegroundColorSpan(Color.GRAY), 0, styledActionBarItem.length(), 0);
            clearAllItem.setTitle(styledActionBarItem);
        } else {
            clearAllItem.setEnabled(true);
            // toString drops any gray span left from an earlier empty state, restoring the plain
            // title.
            clearAllItem.setTitle(clearAllItem.getTitle().toString());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // super.onNewIntent does not replace getIntent(); it is replaced here, so confirmClearAll
        // and onBackPressed read the product id and product bytes of the new intent.
        setIntent(intent);
        // The list from the new intent replaces the shown one through the same null, empty and
        // filled handling as at creation.
        ArrayList lookupWords = intent.getParcelableArrayListExtra("lookup_words_list");
        this.updateLookupWords(lookupWords);
    }
}
