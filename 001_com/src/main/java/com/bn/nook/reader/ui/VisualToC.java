package com.bn.nook.reader.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.bn.nook.drpcommon.views.SpreadGridView;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.adapters.SpreadAdapter;
import com.bn.nook.reader.model.DrpPage;

import java.util.List;

/**
 * The DRP reader's visual contents: a grid of the book's pages, a spread a cell, laid over the
 * page. A tapped page opens (message 950 with its page number) and the grid closes (messages 943
 * and 944, as after the page-zoom of the other readers' grids).
 */
public class VisualToC extends SpreadGridView {
    private Handler mHandler;
    private List<DrpPage> mPages;
    private boolean mOpen;
    /** Where the last touch fell, which tells the two pages of a spread apart. */
    private int mTouchX;

    public VisualToC(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(List<DrpPage> pages, Handler handler, int orientation) {
        mPages = pages;
        mHandler = handler;
        setNumColumns(orientation == 1 ? 2 : 3);
        setOnTouchListener((v, event) -> {
            mTouchX = (int) event.getX();
            return false;
        });
        setOnItemClickListener((parent, view, position, id) -> openPage(view, position));
    }

    private void openPage(View view, int position) {
        SpreadAdapter adapter = (SpreadAdapter) getAdapter();
        int index = adapter.positionToPage(position);
        if (adapter.showsSpread() && mTouchX > view.getLeft() + view.getWidth() / 2) {
            index++;
        }
        int page = mPages.get(index).getPageNumber();
        // A blank that pads the spreads has no page.
        if (page < 0) {
            return;
        }
        closeSpreadView();
        mHandler.obtainMessage(950, page).sendToTarget();
        mHandler.sendEmptyMessage(943);
        mHandler.sendEmptyMessage(944);
    }

    /** Shows the grid (portrait two cells a row, landscape three) on the spread of the page read. */
    public void openSpreadView(int orientation) {
        setNumColumns(orientation == 1 ? 2 : 3);
        SpreadAdapter adapter = (SpreadAdapter) getAdapter();
        int current = ReaderActivity.getDrpReaderEngine().getCurrentPageIndex();
        for (int i = 0; i < mPages.size(); i++) {
            if (mPages.get(i).getPageNumber() == current) {
                int position = adapter.showsSpread() ? i / 2 : i;
                adapter.setSelection(position, null);
                setSelection(position);
                break;
            }
        }
        setVisibility(VISIBLE);
        mOpen = true;
    }

    public void closeSpreadView() {
        setVisibility(INVISIBLE);
        mOpen = false;
    }

    public boolean isOpen() {
        return mOpen;
    }
}
