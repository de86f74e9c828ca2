/*
 * Connects the reader activity's scrubber and footer views to the add-on message stream and keeps
 * them in step with the book. Message 2 fetches both views and installs a scrubber listener. Later
 * messages reset the scrubber for a new book, move both views to a page, rebuild thumbnails for
 * PDF and Drp books, and reapply theme or orientation layout. Each handler checks the views for
 * null, so messages that arrive before the create step skip those views. AddOnJump reads the two
 * views through getFooter and getScrubber.
 */
package com.bn.nook.reader.addons.scrub;

import android.os.Message;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.addons.AddOnInterface;
import com.bn.nook.reader.addons.AddOnManager;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.IThumbPage;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.model.ThumbPage;
import com.bn.nook.reader.lib.ui.FooterView;
import com.bn.nook.util.ThumbnailUtils;

import java.util.ArrayList;
import java.util.List;

import reader.state.BookState;

public class AddOnScrub implements AddOnInterface {
    private static final String TAG = AddOnScrub.class.getSimpleName();

    // Manager
    private AddOnManager mManager;

    // Scrubber
    private AddOnScrubber mScrubber;

    // Footer view
    private FooterView mFooterView;

    /**
     * Reused buffer refilled by getPages; refreshScrubberPages passes the footer a copy, so a
     * later refill does not change a list the footer already holds.
     */
    private List<ThumbPage> mThumbPages;

    public AddOnScrub(AddOnManager manager) {
        mManager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            doUpdateTheme();
            break;
        case 2:
            doOnCreate();
            break;
        case 24:
            doOnDestroy();
            break;
        case 11:
            doOnRefresh(msg.arg1);
            break;
        case 13:
            doOnResume();
            break;
        case 10:
            doOnPage(msg.arg1);
            break;
        case 9:
            doOnNewBook();
            break;
        case 16:
        case 18:
            doOnShow();
            break;
        case 22:
            doOnUpdate();
            break;
        case 25:
            doOnUpdate();
            break;
        case 0:
            doOnClose();
            break;
        }
    }

    public void doOnCreate() {
        if (Constants.DBG) Log.d(TAG, " [READER]                      [ON CREATE] ");
        
        // Scrubber
        mScrubber = (AddOnScrubber) mManager.getReaderActivity().getScrubber();
        // The activity may return no scrubber, in which case no listener is set and every later
        // scrubber call is skipped.
        if (mScrubber != null) {
            mScrubber.setOnPageChangedListener(new AddOnScrubber.OnPageChangedListener() {
                public void onPageChanged(int page) {
                    mManager.getReaderActivity().onDisable();
                    // The scrubber reports 1-based pages while message 14 carries a 0-based index,
                    // so dragging to page 5 sends arg1 4; onDisable runs before the message is
                    // sent.
                    mManager.getReaderActivity().sendMessage(14, page - 1, 0, null);
                }
            });
        }

        // Footer view
        mFooterView = mManager.getReaderActivity().getFooter();
    }

    public void doOnNewBook() {
        if (mScrubber != null) {
            // Old scrubber state is cleared before the seek bar direction is set from the new
            // book's right-to-left flag.
            mScrubber.deInitScrubber();
            mScrubber.setSeekBarType((Book.getInstance().isRtl()));
        }
    }

    public void doOnPage(int index) {
        // The index is passed to both views unchanged, unlike the listener above, which subtracts
        // one.
        if (mScrubber != null) {
            mScrubber.setCurrentPage(index);
        }
        if (mFooterView != null) {
            mFooterView.onPage(index);
        }
    }

    public void doOnRefresh(final int type) {
        // runOnUiThread runs the work at once when already on the UI thread and posts it
        // otherwise, so this handler may return before the refresh has happened.
        mManager.getReaderActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only refresh type 3 rebuilds the scrubber from the chapter titles and current
                // page; other types only refresh thumbnails and hide the buy button.
                if (type == 3 && mScrubber != null) {
                    mScrubber.initScrubber(mManager.getReaderActivity(), BookState.getInstance().getChapterTitles(), Book.getInstance().getCurrentPage());
                }

                // PDF and Drp
                if (Book.getInstance().isPDF() || Book.getInstance().isDrp()) {
                    refreshScrubberPages();
                }

                if (mScrubber != null) {
                    mScrubber.setBuyButtonVisibility(false);
                }
            }
        });
    }

    public void doOnResume() {
        if (mScrubber != null) {
            mScrubber.updateViewsOnOrientationChange();
        }
        if (mFooterView != null) {
            mFooterView.updateViewsOnOrientationChange(mFooterView.getResources().getConfiguration().orientation);
        }
    }

    public void doOnShow() {
        // Messages 16 and 18 apply the theme through the UI thread, while message 1 calls
        // doUpdateTheme directly on the calling thread.
        mManager.getReaderActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mScrubber != null) {
                    mScrubber.updateTheme();
                }
            }
        });
    }

    public void doUpdateTheme() {
        if (mScrubber != null) {
            mScrubber.updateTheme();
        }
    }

    public void doOnUpdate() {
        if (mScrubber != null) {
            mScrubber.updateViewsOnOrientationChange();
        }
        if (mFooterView != null) {
            mFooterView.updateViewsOnOrientationChange(mFooterView.getResources().getConfiguration().orientation);
        }
    }

    public void doOnDestroy() {
        if (mScrubber != null) {
            // Clearing the listener stops the scrubber from sending page messages through this
            // add-on after destroy.
            mScrubber.setOnPageChangedListener(null);
        }
    }

    public void doOnClose() {

    }

    public FooterView getFooter() {
        return mFooterView;
    }

    public AddOnScrubber getScrubber() {
        return mScrubber;
    }

    public void refreshScrubberPages() {
        // The format check is repeated because this method is public. The footer null check also
        // guards getPages, which reads the footer's context.
        if (Book.getInstance().isPDF() || Book.getInstance().isDrp()) {
            if (mFooterView != null) {
                // new ArrayList copies the reused mThumbPages buffer, so the footer keeps its own
                // list when getPages refills the buffer later.
                mFooterView.loadPages(new ArrayList(getPages(Book.getInstance().getTotalPageCount())));
                mFooterView.initPage(Book.getInstance().getCurrentPage());
            }
        }
    }

    private List<? extends IThumbPage> getPages(int total) {
        // Drp books outside article mode take their page list from the Drp engine, and no
        // thumbnail names are built.
        if (Book.getInstance().isDrp() && !ReaderActivity.getDrpReaderEngine().isInArticleMode()) {
            return ReaderActivity.getDrpReaderEngine().getPages();
        }

        String dirName = ThumbnailUtils.generateThumbnailPrefix(mFooterView.getContext(),Book.getInstance().getFile());
        if (Constants.DBG) Log.d(TAG, " [READER] **** dir name is  = " + dirName);

        if (mThumbPages == null) {
            mThumbPages = new ArrayList<ThumbPage>();
        }
        mThumbPages.clear();
        // One entry per page index from 0 to total minus 1: with prefix P and total 3 the names
        // are P_0.png, P_1.png and P_2.png; a total of 0 or less gives an empty list.
        for (int i = 0; i < total; i++) {
            mThumbPages.add(new ThumbPage(dirName + "_" + i + ".png"));
        }
        if (Constants.DBG) Log.d(TAG, " [READER] getPages with count = " + mThumbPages.size());
        return mThumbPages;
    }

    public void addHistory(String location) {
        // A PDF book with a footer records the engine's current location in the footer only; other
        // books, and a PDF with no footer, fall through to the scrubber.
        if (Book.getInstance().isPDF()) {
            if (mFooterView != null) {
                mFooterView.addHistory(mManager.getReaderActivity().getReaderEngine().getCurrentLocation());
                return;
            }
        }
        if (mScrubber != null) {
            mScrubber.addHistory(mManager.getReaderActivity().getReaderEngine().getCurrentLocation());
        }
    }
}
