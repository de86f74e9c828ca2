/*
 * Shows looked-up words either as a plain vertical RecyclerView or, on EPD devices, as a
 * three-column paged EpdRecyclerView linked to a footer page indicator. The EPD setup happens
 * once, at inflate time. setWords builds or refreshes the matching adapter and recomputes the
 * footer's page count. The adapters' click and delete callbacks go back out through the two
 * listener interfaces, and page keys sent to this view are passed on to the footer, which pages
 * the EPD list.
 */
package com.bn.nook.reader.lib.cnp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.widget.EpdGridLayoutManager;
import com.bn.nook.widget.EpdRecyclerView;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;

import paging.PageKeyListener;

import java.util.ArrayList;
import java.util.Comparator;

import com.lorvoro.app.lib.R;

import app.contents.LookupWordsAdapter;
import app.contents.WordsListAdapter;

import model.LookupWordItem;

public class CNPLookupWordsTabView extends FrameLayout implements PageKeyListener {

    /**
     * Handed to the plain-list adapter only when that adapter is first created, so setting it
     * after the first setWords call does not reach the adapter.
     */
    String productId;
    public WordsListAdapter wordsListAdapter;
    private RecyclerView lookupWordsListView;
    private EpdRecyclerView lookupWordsEpdRecyclerView;
    private LookupWordsAdapter wordsEpdListAdapter;
    private EpdListFooterView footerView;

    private WordSelectedListener selectedListener;
    private WordDeleteListener deleteListener;

    public interface WordSelectedListener {
        void onWordSelected(LookupWordItem word);
    }

    public interface WordDeleteListener {
        void onWordDeleted(LookupWordItem lookupWordItem);
    }

    public CNPLookupWordsTabView(Context context) {
        super(context);
        initViews(context);
    }

    public CNPLookupWordsTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.cnp_lookupwords_tab, this, true);

        // The same layout id is looked up twice: here as a plain RecyclerView on every device, and
        // below as an EpdRecyclerView on EPD devices, so on EPD both fields refer to one view.
        lookupWordsListView = (RecyclerView) findViewById(R.id.lookupwords_recycler_view);
        lookupWordsListView.setLayoutManager(new LinearLayoutManager(context));

        if (EpdUtils.isEpdDevice()) {
            lookupWordsEpdRecyclerView = (EpdRecyclerView) findViewById(R.id.lookupwords_recycler_view);
            // The column count of 3 matches the adapter column count and the page arithmetic in
            // updateFooterPages. The list and the footer are wired both ways so that the footer
            // can drive paging.
            lookupWordsEpdRecyclerView.setLayoutManager(new EpdGridLayoutManager(3, LinearLayoutManager.VERTICAL));
            footerView = (EpdListFooterView)findViewById(R.id.lookup_footer_view);
            lookupWordsEpdRecyclerView.setFooterView(footerView);
            footerView.setPageInterface(lookupWordsEpdRecyclerView);

        } else {
            if (Build.VERSION.SDK_INT > 35) {
                // extra top padding for the list on newer platform versions
                lookupWordsListView.setPadding(0, 100, 0, 0);
            }
        }
    }

    /**
     * Word indexes arrive as strings and are parsed for a numeric sort, so "10" comes after "9"
     * rather than before "2". A non-numeric index throws NumberFormatException out of the sort.
     */
    private static int parseWordIndex(LookupWordItem n) {
        return Integer.parseInt(n.getWordIndex());
    }

    private void notifyWordSelected(LookupWordItem word) {
        if (selectedListener != null) {
            selectedListener.onWordSelected(word);
        }
    }
    private void notifyWordDeleted(LookupWordItem lookupWordItem) {
        if (deleteListener != null) {
            deleteListener.onWordDeleted(lookupWordItem);
        }
    }

    /**
     * The position from the EPD adapter's click callback is dropped; listeners receive only the
     * item.
     */
    private void notifyEpdWordSelected(LookupWordItem item,  int position) {
        if (selectedListener != null) {
            selectedListener.onWordSelected(item);
        }
    }

    /**
     * The plain branch only marks the position on the adapter. The EPD branch marks it, redraws,
     * scrolls to it and to its page, then refreshes the recycler's current page so the footer
     * agrees. Because lookupWordsListView is set on every device, the EPD branch runs only while
     * wordsListAdapter is null.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void setSelection(int position) {
        if (lookupWordsListView != null && wordsListAdapter != null) {
            wordsListAdapter.setSelectedPosition(position);
        } else if (lookupWordsEpdRecyclerView != null && wordsEpdListAdapter != null) {
            wordsEpdListAdapter.setSelectedPosition(position);
            wordsEpdListAdapter.notifyDataSetChanged();
            lookupWordsEpdRecyclerView.scrollToPosition(position);
            wordsEpdListAdapter.scrollToPage(lookupWordsEpdRecyclerView, position);
            lookupWordsEpdRecyclerView.updateCurrentPage();
        }
    }

    public void updateFooterPages(int lookupWordsCount) {
        if (EpdUtils.isEpdDevice()) {
            if (wordsEpdListAdapter != null && footerView != null && lookupWordsCount > 0) {
                footerView.setVisibility(View.VISIBLE);
                // This is the ceiling of count/3 for three items per page: 7 words give (7+2)/3 =
                // 3 pages, and 6 words give 2.
                int pageCount = (lookupWordsCount + 2) / 3;
                footerView.setTotalPages(pageCount);
            } else {
                if (footerView != null) {
                    footerView.setVisibility(View.GONE);
                }
            }
        }
    }

    public LookupWordsAdapter getLookupWordsEpdListAdapter() {
        return wordsEpdListAdapter;
    }

    public EpdRecyclerView getLookupWordsEpdRecyclerView() {
        return lookupWordsEpdRecyclerView;
    }

    public WordsListAdapter getLookupWordsListAdapter() {
        return wordsListAdapter;
    }

    public RecyclerView getLookupWordsListView() {
        return lookupWordsListView;
    }

    public void setWords(ArrayList<LookupWordItem> words) {
        if (words != null) {
            if (lookupWordsListView != null && !EpdUtils.isEpdDevice()) {
                // Sorts the caller's list in place, so the caller sees the new order too.
                words.sort(Comparator.comparingInt(CNPLookupWordsTabView::parseWordIndex));

                // The plain adapter is built only once. Later calls pass the list to updateWords
                // and keep the existing listeners and product id.
                if (wordsListAdapter == null) {
                    wordsListAdapter = new WordsListAdapter(getContext(), productId, words);
                    // These lambdas read selectedListener and deleteListener when they are called,
                    // so listeners set after this point still take effect.
                    wordsListAdapter.setOnWordSelectedListener((LookupWordItem item) -> notifyWordSelected(item));
                    wordsListAdapter.setOnWordDeleteListener((LookupWordItem lookupWordItem) -> notifyWordDeleted(lookupWordItem));
                    lookupWordsListView.setAdapter(wordsListAdapter);
                } else {
                    wordsListAdapter.updateWords(words);
                }
                updateFooterPages(words.size());

            } else if (lookupWordsEpdRecyclerView != null) {
                // This branch replaces the adapter on every call, does not sort, and resets the
                // selection to the first word.
                wordsEpdListAdapter = new LookupWordsAdapter(this.getContext(), words, 3/*COLUMN_COUNT*/);
                wordsEpdListAdapter.setItemClickListener((LookupWordItem item, int position) -> notifyEpdWordSelected(item, position));
                lookupWordsEpdRecyclerView.setAdapter(wordsEpdListAdapter);
                setSelection(0);
                updateFooterPages(words.size());
            }
        }
    }

    @Override
    public void onNextPageKeyEvent(KeyEvent event) {
        if (footerView != null) {
            footerView.onNextPageKeyEvent(event);
        }
    }

    @Override
    public void onPreviousPageKeyEvent(KeyEvent event) {
        if (footerView != null) {
            footerView.onPreviousPageKeyEvent(event);
        }
    }

    public void setOnLookupWordDeleteListener(WordDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setOnLookupWordSelectedListener(WordSelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
