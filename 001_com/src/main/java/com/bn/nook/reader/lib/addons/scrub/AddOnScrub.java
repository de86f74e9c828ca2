/*
 * Coordinates two page-navigation widgets supplied by the factory: a scrubber used for non-PDF
 * books and a footer view used for PDFs. handleMessage maps message codes to lifecycle handlers.
 * Code 2 creates both widgets, and every later handler null-checks them, so codes received before
 * creation do nothing. Book.isPDF decides which widget doOnShow makes visible, which one isShown
 * reports on, and which one receives history. For PDFs, the footer is loaded with a list of
 * thumbnail paths derived from the book file name. Show and refresh work is posted to the UI
 * thread with runOnUiThread.
 */
package com.bn.nook.reader.lib.addons.scrub;

import android.os.Message;
import android.view.View;

import com.bn.nook.app.NookApplication;
import com.bn.nook.reader.lib.addons.AddOnInterface;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.ThumbPage;
import com.bn.nook.reader.lib.ui.FooterView;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.ReaderApplication;

import java.util.ArrayList;

public class AddOnScrub implements AddOnInterface {
    private static final String TAG = AddOnScrub.class.getSimpleName();
    /**
     * Used for PDFs; it shows page thumbnails and page history.
     */
    private FooterView mFooterView;
    private AddOnScrubber mScrubber;
    /**
     * Reused by getPages on every call instead of being reallocated.
     */
    private ArrayList<ThumbPage> mThumbPages;

    public void doOnClose() {
        if (mScrubber != null) {
            mScrubber.hideChapterView();
        }
        if (mFooterView != null) {
            mFooterView.hideChapterView();
        }
    }

    public void doOnCreate() {
        // The factory's scrubber is cast to AddOnScrubber; it may be null, and every handler
        // tolerates that.
        mScrubber = (AddOnScrubber)ReaderApplication.getFactoryIface().getScrubber();

        if (mScrubber != null) {
            mScrubber.setOnPageChangedListener(new AddOnScrubber.OnPageChangedListener() {
                @Override
                public void onPageChanged(final int newPage) {
                    // The scrubber's page number is one-based, but the message carries a
                    // zero-based index: choosing page 5 sends code 18 with arg1 4, after the
                    // activity's onDisable has been called.
                    ReaderApplication.getActivity().onDisable();
                    ReaderApplication.getActivity().sendMessage(18, newPage - 1, 0 ,null);
                }
            });
        }
        // The footer is fetched even when the scrubber is null, so each widget can exist without
        // the other.
        mFooterView = ReaderApplication.getFactoryIface().getFooter();
    }

    public void doOnHide() {
        if (mFooterView != null) {
            mFooterView.hideChapterView();
        }
        if (mScrubber != null) {
            mScrubber.hideChapterView();
        }
    }

    public void doOnNewBook() {
        if (mScrubber != null) {
            // Only the scrubber is reset; it is initialised again only when doOnRefresh runs with
            // uiType 3.
            mScrubber.deInitScrubber();
        }
    }

    public void doOnPage(int pageNo) {
        if(mScrubber != null) {
            mScrubber.onPage(pageNo);
        }
        if (mFooterView != null) {
            mFooterView.onPage(pageNo);
        }
    }

    public void doOnRefresh(final int uiType) {
        ReaderApplication.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only uiType 3 reinitialises the scrubber with chapter names and the current
                // page; every refresh still reloads PDF thumbnails and the buy button state.
                if (uiType == 3) {
                    if (mScrubber != null)
                        mScrubber.initScrubber(Book.getInstance().getChapterNames(), Book.getInstance().getCurrentPage());
                }

                if (Book.getInstance().isPDF()) {
                    refreshScrubberPages();
                }

                if (mScrubber != null) {
                    // The value returned by Helper.setBuyButton for the current book is passed on
                    // as the buy button's visibility.
                    mScrubber.setBuyButtonVisibility(Helper.getInstance().setBuyButton(Book.getInstance()));
                }
            }
        });
    }

    public void doOnRemove() {
        if (mScrubber != null) {
            // Only the scrubber is hidden; the footer's visibility is left unchanged.
            mScrubber.setVisibility(View.GONE);
        }
    }

    public void doOnResume() {
        if (mScrubber != null) {
            mScrubber.updateViewsOnOrientationChange();
        }

        if (mFooterView != null) {
            // The footer receives the orientation from the activity's current configuration;
            // doOnUpdate repeats this same work.
            mFooterView.updateViewsOnOrientationChange(ReaderApplication.getActivity().getResources().getConfiguration().orientation);
        }
    }

    public void doOnShow() {
        ReaderApplication.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The theme is refreshed on every show, before visibility is decided.
                if (mScrubber != null)
                    mScrubber.updateTheme();
                // Exactly one widget ends up visible and in front: the footer for PDFs, the
                // scrubber otherwise; the other is set to GONE.
                if (Book.getInstance().isPDF()) {
                    if (mFooterView != null) {
                        mFooterView.setVisibility(View.VISIBLE);
                        mFooterView.bringToFront();
                    }
                    if (mScrubber != null)
                        mScrubber.setVisibility(View.GONE);
                } else {
                    if (mScrubber != null) {
                        mScrubber.setVisibility(View.VISIBLE);
                        mScrubber.bringToFront();
                    }
                    if (mFooterView != null) {
                        mFooterView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public void doUpdateTheme() {
        if (mScrubber != null) {
            mScrubber.updateTheme();
        }
    }

    public void doOnStop() {
        if (mScrubber != null) {
            mScrubber.setVisibility(View.GONE);
        }

    }

    public void doOnUpdate() {
        if (mScrubber != null) {
            mScrubber.updateViewsOnOrientationChange();
        }

        if (mFooterView != null) {
            mFooterView.updateViewsOnOrientationChange(ReaderApplication.getActivity().getResources().getConfiguration().orientation);
        }
    }

    public FooterView getFooter() {
        return mFooterView;
    }
    public AddOnScrubber getScrubber() {
        return mScrubber;
    }

    @Override
    public void handleMessage(Message msg) {

        // Codes not listed here are ignored; codes 0, 7 and 15 all hide the chapter views of both
        // widgets.
        switch(msg.what) {
            case 0:
                doOnClose();
                break;
            case 1:
                doUpdateTheme();
                break;
            case 2:
                doOnCreate();
                break;
            case 7:
            case 15:
                doOnHide();
                break;
            case 9:
                doOnNewBook();
                break;
            case 10:
                // arg1 carries the page number, which is forwarded unchanged to both widgets.
                int pageNo = msg.arg1;
                doOnPage(pageNo);
                break;
            case 11:
                {
                    int uiType = msg.arg1;
                    doOnRefresh(uiType);
                } break;
            case 12:
                doOnRemove();
                break;
            case 13:
                doOnResume();
                break;
            case 16:
            case 18:
                doOnShow();
                break;
            case 19:
                doOnStop();
                break;
            case 22:
            case 25:
                doOnUpdate();
                break;
        }
    }

    @Override
    public boolean isShown() {
        // Checks only the widget that doOnShow would have made visible for the current book type.
        if (Book.getInstance().isPDF()) {
            return mFooterView != null && mFooterView.getVisibility() == View.VISIBLE;
        } else {
            return mScrubber != null && mScrubber.getVisibility() == View.VISIBLE;
        }
    }

    public void refreshScrubberPages() {
        // Does nothing for non-PDF books or before the footer exists; the total page count sets
        // how many thumbnails are listed.
        if (Book.getInstance().isPDF() && mFooterView != null) {
            mFooterView.loadPages(getPages(Book.getInstance().getTotalPageCount()));
            mFooterView.initPage(Book.getInstance().getCurrentPage());
        }
    }

    private ArrayList<ThumbPage> getPages(int count) {
        String uri = Book.getInstance().getFile();
        // The book path must contain a "." after its last "/", or substring throws; for
        // "/books/abc.pdf" the base name is "abc".
        String fname = uri.substring(uri.lastIndexOf("/") + 1, uri.lastIndexOf("."));
        String dirname = NookApplication.getMainFilePath() + "/thumbnails/" + fname + "/";

        if (mThumbPages == null) {
            mThumbPages = new ArrayList<ThumbPage>();
        }

        // Because the same list is cleared and refilled, a list returned earlier changes on the
        // next call.
        mThumbPages.clear();
        // Indices are zero-based, so "abc" with a count of 3 yields abc_0.png through abc_2.png
        // under thumbnails/abc/; a count of 0 gives an empty list.
        for (int i = 0; i < count; i++) {
            ThumbPage pg = new ThumbPage();
            pg.setThumbnail(dirname + fname + "_" + i + ".png");
            mThumbPages.add(pg);
        }
        return mThumbPages;
    }

    public void addHistory(String loc) {
        if (Book.getInstance().isPDF() && mFooterView != null) {
            // The history entry is the reader engine's current location, sent to the footer for
            // PDFs and to the scrubber otherwise.
            mFooterView.addHistory(ReaderApplication.getReaderEngineInterface().getCurrentLocation());
        } else if (mScrubber != null) {
            mScrubber.addHistory(ReaderApplication.getReaderEngineInterface().getCurrentLocation());
        }
    }
}
