/*
 * Holds a bookmarks list with an empty-state hint and, on EPD devices, a footer that splits the
 * list into pages. Both constructors inflate the layout and hide the prompt, check and bottom-bar
 * views. setBookmarks and setBookmarksAdapter install an adapter, cache its item count, show
 * either the list or the hint, and then recompute pagination from that count. Page-key events go
 * to the footer. setSelectionByPage finds the row for a book page and scrolls to it after a short
 * delay.
 */
package com.bn.nook.reader.lib.cnp.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.app.NookApplication;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;
import com.lorvoro.lib.epdcommon.view.EpdListView;
import com.lorvoro.lib.epdcommon.view.EpdPageInterface;

import paging.PageKeyListener;

import java.util.ArrayList;

import com.lorvoro.app.lib.R;

import app.contents.BookmarksListAdapter;

import items.BookmarkItem;

public class CNPBookmarksTabView extends FrameLayout implements PageKeyListener {
    private ListView listView;
    private BookmarksListAdapter adapter;
    private LinearLayout emptyHint;
    private EpdListFooterView footerView;
    private TextView hintTitle;
    private TextView hintMessage;
    /**
     * Item count of the installed adapter, cached for updatePagination.
     */
    private int count;
    
    public CNPBookmarksTabView(Context context) {
        super(context);
        initViews();
    }

    public CNPBookmarksTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    
    private void initViews() {
        // The context is cast to Activity to get its inflater, so these views can only be built
        // with an Activity context.
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        
        inflater.inflate(R.layout.cnp_bookmarks_tab, this, true);
        listView = (ListView) findViewById(R.id.notes_list);
        emptyHint = (LinearLayout) findViewById(R.id.notes_hint);
        hintTitle = (TextView) findViewById(R.id.notes_hint_title);
        hintMessage = (TextView) findViewById(R.id.notes_hint_msg);
        
        // On EPD devices a 3-pixel spacer is shown, dividers are removed, and the list, which must
        // be an EpdListView, is linked both ways with the footer that pages it.
        if (EpdUtils.isEpdDevice()) {
            ImageView emptySpace = (ImageView) findViewById(R.id.empty_space);
            emptySpace.setVisibility(View.VISIBLE);
            emptySpace.setMinimumHeight(3);
            emptySpace.setMaxHeight(3);
            
            listView.setDividerHeight(0);
       
            footerView = (EpdListFooterView) this.findViewById(R.id.content_footer_view);
            ((EpdListView)listView).setNoScroll(NookApplication.hasFeature(22));
            ((EpdListView)listView).setFooterView(footerView);
            footerView.setPageInterface((EpdPageInterface) listView);
        }
        
        View backView = findViewById(R.id.notes_swicth_prompt);
        backView.setVisibility(View.GONE);
        
        View checkShow = findViewById(R.id.notes_tab_check_show);
        checkShow.setVisibility(View.GONE);
        
        View bottomMenu = findViewById(R.id.cnp_tab_bottom_bar);
        bottomMenu.setVisibility(View.GONE);
        
        // Makes this view fill its parent in both dimensions.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
    }
    
    private void applySelectionPosition(int position) {
        setSelection(position);
    }
    
    /**
     * Centres the chosen row: its top is set at half the list height minus half the first visible
     * row's height. For example, a list 800 tall and a row 100 tall put the row's top at 350. When
     * no row has been laid out yet, it falls back to a plain setSelection.
     */
    private void setSelection(int position) {
        if (listView != null) {
            int listHeight = listView.getHeight();
            View firstItem = listView.getChildAt(0);
            
            if (firstItem == null) {
                listView.setSelection(position);
            } else {
                int firstItemHeight = firstItem.getHeight();
                listView.setSelectionFromTop(position, (listHeight / 2) - (firstItemHeight / 2));
            }
        }
    }
    
    /**
     * Pages the bookmark list through the footer, six items per page.
     */
    public void updatePagination() {
        if (EpdUtils.isEpdDevice()) {
            if (adapter == null || footerView == null) {
                footerView.setVisibility(View.INVISIBLE);
                return;
            }
            
            // for empty case, footerView will be set invisible
            if (adapter != null && count > 0) {
                int totalPages;
                // Pagination is done only on EPD devices and, here, only when the count is
                // positive. An empty list hides the footer.
                footerView.setVisibility(View.VISIBLE);
                
                int itemsPerPage = 6;
                // Rounds up: 13 bookmarks give 13 / 6 = 2 with remainder 1, so 3 pages, while 12
                // give exactly 2. The list is told that its last real index is count - 1.
                if (count % itemsPerPage == 0) {
                    totalPages = count / itemsPerPage;
                } else {
                    totalPages = count / itemsPerPage + 1;
                }
                
                footerView.setTotalPages(totalPages);
                ((EpdListView)listView).setPerPageCount(itemsPerPage);
                ((EpdListView)listView).setRealLastIndex(count - 1);
            } else {
                footerView.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * A null list is ignored and leaves the previous adapter, count and visibility unchanged. An
     * empty list hides the list and shows the hint text.
     */
    public void setBookmarks(ArrayList<BookmarkItem> bookmarks, int currPage) {
        if (bookmarks != null) {
            adapter = new BookmarksListAdapter(getContext(), bookmarks, currPage, 1);
            listView.setAdapter(adapter);
            count = bookmarks.size();
            
            if (bookmarks.size() == 0) {
                listView.setVisibility(View.GONE);
                emptyHint.setVisibility(View.VISIBLE);
                hintTitle.setText(R.string.cnp_bookmarks_hint_title);
                hintMessage.setText(R.string.cnp_bookmarks_hint);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyHint.setVisibility(View.GONE);
            }
            
            updatePagination();
        }
    }
    
    /**
     * A null adapter clears the stored adapter but leaves the list, count and hint as they were.
     * Otherwise the count comes from the adapter's getCount.
     */
    public void setBookmarksAdapter(BookmarksListAdapter bookmarkAdapter) {
        adapter = bookmarkAdapter;
        
        if (bookmarkAdapter != null) {
            listView.setAdapter(bookmarkAdapter);
            count = bookmarkAdapter.getCount();
            
            if (bookmarkAdapter.getCount() == 0) {
                listView.setVisibility(View.GONE);
                emptyHint.setVisibility(View.VISIBLE);
                hintTitle.setText(R.string.cnp_bookmarks_hint_title);
                hintMessage.setText(R.string.cnp_bookmarks_hint);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyHint.setVisibility(View.GONE);
            }

            updatePagination();
        }
    }
    
    public BookmarksListAdapter getBookmarksListAdapter() {
        return adapter;
    }
    
    public ListView getBookmarksListView() {
        return listView;
    }
    
    /**
     * Page keys are forwarded only when a footer exists, which is only on EPD devices.
     */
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
    
    /**
     * Uses -1 when there is no adapter. The scroll is posted with a 50 ms delay, so it runs on the
     * UI thread after the current pass rather than straight away.
     */
    public void setSelectionByPage(int pageNo) {
        int positionNo = -1;
        if (adapter != null) {
            positionNo = adapter.findPositionOfPage(pageNo);
        }
        
        final int position = positionNo;
        this.postDelayed(() -> applySelectionPosition(position), 50);
    }

}
