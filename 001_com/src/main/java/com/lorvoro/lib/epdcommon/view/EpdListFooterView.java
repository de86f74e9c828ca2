/*
 * Lays out a row of a previous button, a page label and a next button, and keeps a 1-based page
 * number and a page count that set the label and which buttons are enabled. Clicks and page keys
 * go through the same two handlers, which tell the attached EpdPageInterface to turn a page and
 * then step the number. Without setPageInterface, turns do nothing. The Listener hears of each
 * count and number set, even when the value does not change.
 */
package com.lorvoro.lib.epdcommon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoro.lib.epdcommon.EpdPageKeyEventInterface;

/**
 * The page footer under a paged list on e-paper: previous and next buttons around "page of
 * pages". The buttons and the page keys turn the list's pages.
 */
public class EpdListFooterView extends LinearLayout implements EpdPageKeyEventInterface {

    private final TextView mPageText;
    private final Button mPrevious;
    private final Button mNext;
    private EpdPageInterface mPageInterface;
    private int mTotalPages = 1;
    /**
     * Kept within 1..mTotalPages by setPageNumber.
     */
    private int mPageNumber = 1;
    private boolean mIgnorePageCounting;
    /**
     * Null until set; only DISABLE changes what update does.
     */
    private ButtonMode mButtonMode;
    private Listener mListener;

    /** Told when the footer's page count or current page changes. */
    public interface Listener {
        default void onPageCountChanged(int count) {
        }

        default void onPageNumberChanged(int currentPage) {
        }
    }

    /** DISABLE turns both page buttons off, whatever the page. */
    public enum ButtonMode { DISABLE }

    public EpdListFooterView(Context context) {
        this(context, null);
    }

    public EpdListFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EpdListFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mPrevious = new Button(context);
        mPrevious.setText("<");
        mPageText = new TextView(context);
        mPageText.setGravity(Gravity.CENTER);
        mNext = new Button(context);
        mNext.setText(">");
        addView(mPrevious, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mPageText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mNext, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mPrevious.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null key event sends a click down the same path as the page key.
                onPreviousPageKeyEvent(null);
            }
        });
        mNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextPageKeyEvent(null);
            }
        });
        // Shows "1 / 1" with both buttons off before any count is set.
        update();
    }

    public void setPageInterface(EpdPageInterface pageInterface) {
        mPageInterface = pageInterface;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setTotalPages(int totalPages) {
        // Clamped to at least 1, so an empty list still reads as one page. The current number is
        // not clamped again here: setPageNumber(5) then setTotalPages(3) reads "5 / 3" until the
        // next setPageNumber.
        mTotalPages = Math.max(1, totalPages);
        update();
        if (mListener != null) {
            mListener.onPageCountChanged(mTotalPages);
        }
    }

    public void setPageNumber(int pageNumber) {
        // Example: with 3 pages, setPageNumber(0) gives 1 and setPageNumber(7) gives 3.
        mPageNumber = Math.max(1, Math.min(pageNumber, mTotalPages));
        update();
        if (mListener != null) {
            mListener.onPageNumberChanged(mPageNumber);
        }
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    /**
     * With page counting ignored, the footer turns pages of a view that has no page count: both
     * buttons stay enabled and no page number shows.
     */
    public void setIgnorePageCounting(boolean ignorePageCounting) {
        mIgnorePageCounting = ignorePageCounting;
        update();
    }

    public void setButtonMode(ButtonMode buttonMode) {
        mButtonMode = buttonMode;
        update();
    }

    private void update() {
        // DISABLE comes before every other rule, and it returns before the label is written, so
        // the label keeps its last text.
        if (mButtonMode == ButtonMode.DISABLE) {
            mPrevious.setEnabled(false);
            mNext.setEnabled(false);
            return;
        }
        if (mIgnorePageCounting) {
            mPageText.setText("");
            mPrevious.setEnabled(true);
            mNext.setEnabled(true);
            return;
        }
        mPageText.setText(mPageNumber + " / " + mTotalPages);
        // On page 1 of 1, both buttons are off.
        mPrevious.setEnabled(mPageNumber > 1);
        mNext.setEnabled(mPageNumber < mTotalPages);
    }

    @Override
    public void onNextPageKeyEvent(KeyEvent keyEvent) {
        // With page counting ignored, the number still steps, but setPageNumber holds it at
        // mTotalPages, and it is not shown.
        if (mPageInterface != null && (mIgnorePageCounting || mPageNumber < mTotalPages)) {
            mPageInterface.goNextPage();
            // The list turns first and the number follows. The list's own position is never read
            // back, so the number counts only the turns made through this footer.
            setPageNumber(mPageNumber + 1);
        }
    }

    @Override
    public void onPreviousPageKeyEvent(KeyEvent keyEvent) {
        if (mPageInterface != null && (mIgnorePageCounting || mPageNumber > 1)) {
            mPageInterface.goPreviousPage();
            setPageNumber(mPageNumber - 1);
        }
    }
}
