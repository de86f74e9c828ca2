/*
 * Builds a CurlView over a PageProvider that gives a page count, no bitmaps and a fixed 0.75
 * aspect, and records every index the observer reports in turns. The static spreadOf and
 * firstPageOf mappings are checked directly. The turning tests call goNextPage and goPrevPage past
 * both ends and compare the recorded indices.
 */
package com.bn.nook.drpcommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.bn.nook.drpcommon.modes.CurlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Page and spread mapping of the DRP reader's page view: spread n holds pages 2n - 1 and 2n, with
 * the cover alone.
 */
@RunWith(RobolectricTestRunner.class)
public class CurlViewSpreadTest {
    /**
     * Indices passed to onPageChanged, in order. A turn that cannot move adds nothing.
     */
    private final List<Integer> turns = new ArrayList<>();

    private CurlView viewOf(int pageCount, int viewMode) {
        CurlView view = new CurlView(RuntimeEnvironment.getApplication());
        view.setPageProvider(new CurlView.PageProvider() {
            @Override
            public int getPageCount() {
                return pageCount;
            }

            @Override
            public Bitmap getPageBitmap(int index) {
                // No bitmaps are supplied, since the tests check only indices.
                return null;
            }

            @Override
            public float getPageAspect() {
                return 0.75f;
            }
        });
        view.setViewMode(viewMode);
        view.setObserver(new CurlView.Observer() {
            @Override
            public void onPageChanged(int index) {
                turns.add(index);
            }

            @Override
            public void onCenterTap() {
            }

            @Override
            public void onArticleRequested(int index) {
            }
        });
        return view;
    }

    @Test
    public void pagesPairIntoSpreadsWithTheCoverAlone() {
        // Page 0 is spread 0, pages 1 and 2 are spread 1, and page 3 starts spread 2, so
        // firstPageOf(2) is 2 * 2 - 1 = 3.
        assertEquals(0, CurlView.spreadOf(0));
        assertEquals(1, CurlView.spreadOf(1));
        assertEquals(1, CurlView.spreadOf(2));
        assertEquals(2, CurlView.spreadOf(3));
        assertEquals(0, CurlView.firstPageOf(0));
        assertEquals(3, CurlView.firstPageOf(2));
    }

    @Test
    public void twoPageViewTurnsBySpreadsAndStopsAtTheEnds() {
        // Five pages form spreads 0, {1, 2} and {3, 4}, so three forward turns report 1, then 3,
        // then nothing.
        CurlView view = viewOf(5, CurlView.SHOW_TWO_PAGES);
        for (int i = 0; i < 3; i++) {
            view.goNextPage();
        }
        view.goPrevPage();
        view.goPrevPage();
        view.goPrevPage();
        // 0 -> 1 -> 3, no spread after 3 and 4; back 1 -> 0, nothing before the cover.
        assertArrayEquals(new Object[] {1, 3, 1, 0}, turns.toArray());
    }

    @Test
    public void onePageViewTurnsByPagesAndAJumpLandsOnThePage() {
        CurlView view = viewOf(3, CurlView.SHOW_ONE_PAGE);
        view.goNextPage();
        view.goNextPage();
        view.goNextPage();
        // The third turn, past page 2, reports nothing.
        assertArrayEquals(new Object[] {1, 2}, turns.toArray());
        // A jump to 7, past the last page, lands on page 2.
        view.setCurrentIndex(7);
        assertEquals(2, view.getCurrentIndex());
    }
}
