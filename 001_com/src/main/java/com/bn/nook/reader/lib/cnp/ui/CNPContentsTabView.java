/*
 * Shows a table of contents either in a ListView with a ContentsListAdapterBase or, on EPD
 * devices, in an EpdRecyclerView with a paged ChapterListAdapter and a page footer. setContents
 * builds the adapter for whichever view exists, using the list whenever it is found, and then
 * updates the footer's page count at ten entries per page. The item-click listener is stored so it
 * can be passed to the paged adapter when that adapter is created, so setOnItemClickListener has
 * to come first in recycler mode. setSelectionByPage maps a book page to a row and, after a delay,
 * either centres the list on it or moves the recycler to that row's page.
 */
package com.bn.nook.reader.lib.cnp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.bn.nook.widget.EpdGridLayoutManager;
import com.bn.nook.widget.EpdRecyclerView;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;

import paging.PageKeyListener;

import java.util.concurrent.CopyOnWriteArrayList;

import com.lorvoro.app.lib.R;

import app.contents.ChapterListAdapter;
import app.contents.ContentsListAdapterBase;

import app.toc.TocEntry;

public class CNPContentsTabView extends FrameLayout implements PageKeyListener {
    private ListView listView;
    private ContentsListAdapterBase contentsAdapter;
    private EpdRecyclerView recyclerView;
    private EpdListFooterView footerView;
    private ChapterListAdapter pagedAdapter;
    /**
     * Stored so that setContents can hand it to a paged adapter created later.
     */
    private AdapterView.OnItemClickListener itemClickListener;
    
    public CNPContentsTabView(Context context) {
        super(context);
        initViews();
    }

    public CNPContentsTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    
    private void initViews() {
        // The context is cast to Activity to get its inflater, so an Activity context is required.
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        
        inflater.inflate(R.layout.cnp_contents_tab, this, true);
        listView = (ListView) this.findViewById(R.id.table_of_contents_list);

        if (EpdUtils.isEpdDevice()) {
            recyclerView = (EpdRecyclerView)this.findViewById(R.id.table_of_contents_recycler);
            // The recycler gets a grid layout manager built with 10 and 1 and is linked both ways
            // with the footer that pages it.
            recyclerView.setLayoutManager(new EpdGridLayoutManager(10, 1));
            footerView = (EpdListFooterView) this.findViewById(R.id.footer);
            recyclerView.setFooterView(footerView);
            footerView.setPageInterface(recyclerView);
        }
        
    }
    
    private void applySelectionPosition(int position) {
        setSelection(position);
    }
    
    /**
     * The list path centres the row at half the list height minus half the first row's height, or
     * uses plain setSelection before layout. The recycler path marks the row selected, scrolls to
     * the start of its page, sets the footer page (0 when there are no items), and then redraws
     * every row so the highlight updates.
     */
    @SuppressLint("NotifyDataSetChanged")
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
        } else if (recyclerView != null) {
            if (pagedAdapter == null || footerView == null) {
                return;
            }
            
            pagedAdapter.setSelectedPosition(position);
            recyclerView.scrollToPosition(pagedAdapter.pageStart(position));
            
            int pageNumber;
            int pageItem = pagedAdapter.getPaginationPosition(position);
            if (pagedAdapter.getItemCount() == 0) {
                pageNumber = 0;
            } else {
                pageNumber = pageItem;
            }
            
            footerView.setPageNumber(pageNumber);
            pagedAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Rounds up at ten per page: 25 entries give 2 with remainder 5, so 3 pages, and 0 entries
     * give 0 pages. Nothing happens without an EPD footer.
     */
    public void updateTotalPages(int count) {
        if (EpdUtils.isEpdDevice() && footerView != null) {
            int totalPages;
            int itemsPerPage = 10;
            if (count % itemsPerPage == 0) {
                totalPages = count / itemsPerPage;
            } else {
                totalPages = count / itemsPerPage + 1;
            }
            
            footerView.setTotalPages(totalPages);
        }
    }
    
    /**
     * A null list is ignored. The page count is updated in both modes, but it only has an effect
     * when a footer exists.
     */
    public void setContents(CopyOnWriteArrayList<TocEntry> contents) {
        if (contents != null) {
            if (listView != null) {
                contentsAdapter = new ContentsListAdapterBase(getContext(), contents);
                listView.setAdapter(contentsAdapter);
            } else if (recyclerView != null) {
                pagedAdapter = new ChapterListAdapter(getContext(), contents, 10);
                // Only a listener stored before this call reaches the paged adapter. A later
                // setOnItemClickListener updates only the ListView.
                pagedAdapter.setOnItemClickListener(itemClickListener);
                recyclerView.setAdapter(pagedAdapter);
            }
            
            // Update the total pages the contents contain
            updateTotalPages(contents.size());
        }
    }
    
    /**
     * Works only in list mode. The adapter is ignored when it is null or when there is no
     * ListView, and the paged adapter is left as it is.
     */
    public void setContentsAdapter(ContentsListAdapterBase adapter) {
        if (adapter != null && listView != null) {
            contentsAdapter = adapter;
            listView.setAdapter(contentsAdapter);
        }
    }
    
    /**
     * Returns only the list-mode adapter, so it stays null when only the recycler is used.
     */
    public ContentsListAdapterBase getContentListLcdAdapter() {
        return contentsAdapter;
    }
    
    public ListView getContentsListView() {
        return listView;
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
    
    /**
     * The listener is applied to the ListView at once and kept for any paged adapter that
     * setContents creates later.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        itemClickListener = l;
        if (listView != null) {
            listView.setOnItemClickListener(l);
        }
    }
    

    /**
     * The list adapter's selectPage is used first and the paged adapter's selectPosition second.
     * Either one returns the row to show, and -1 is used when neither adapter exists. The scroll
     * is posted 50 ms later on the UI thread.
     */
    public void setSelectionByPage(int pageNo) {
        int positionNo = -1;
        if (contentsAdapter != null) {
            positionNo = contentsAdapter.selectPage(pageNo);
        } else if (pagedAdapter != null) {
            // Eink recyclerview case
            positionNo = pagedAdapter.selectPosition(pageNo);
        }
        
        final int position = positionNo;
        this.postDelayed(() -> applySelectionPosition(position), 50);
    }
}
