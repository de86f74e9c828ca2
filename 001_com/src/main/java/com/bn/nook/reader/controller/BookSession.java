package com.bn.nook.reader.controller;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.curlOGL.CurlManager;

import java.util.ArrayList;
import java.util.List;

import app.display.DebugFlags;
import app.pageinfo.PageInfo;
import content.Chapter2;
import pages.Page2;
import reader.control.ReaderController;

/**
 * The open book's session of the main reader (the screen's getCurrentSearch()): its pages, the page
 * moves and the screen state that the screen hands it, run through the screen and its book thread.
 * The search hits on the pages (getChapters) are the places of the current search's matches.
 */
public class BookSession extends ReaderController {

    private final ReaderActivity activity;
    private final List<Chapter2> searchHits = new ArrayList<>();
    private final List<Page2> pages = new ArrayList<>();
    private boolean fullscreen = true;
    private boolean tocOpen;
    private boolean started;

    public BookSession(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override public ReaderActivity getActivity() { return activity; }

    @Override public List<Chapter2> getChapters() { return searchHits; }

    @Override public int getPageCount() { return activity.getPageCount(); }

    /** The current page counted from 0, or -1 (no page, as getPageAt has) before the first page. */
    @Override public int getCurrentPageIndex() {
        Integer index = activity.getCurrentPageIndex();
        return index == null ? -1 : index;
    }

    /** The book's pages, made once the book has its page count, each at the engine's location. */
    @Override public List<Page2> getPages() {
        int count = started ? getPageCount() : 0;
        if (pages.size() != count) {
            pages.clear();
            for (int i = 0; i < count; i++) {
                pages.add(new Page2(i, ReaderActivity.getReaderEngine().getPageLocation(i),
                        ReaderActivity.getReaderEngine().getPageLabel(i)));
            }
        }
        return pages;
    }

    @Override public Page2 getPageAt(int pageIndex) {
        List<Page2> all = getPages();
        return pageIndex >= 0 && pageIndex < all.size() ? all.get(pageIndex) : null;
    }

    @Override public Page2 getCurrentPage() { return getPageAt(getCurrentPageIndex()); }

    @Override public Page2 getNextPage() { return getPageAt(getCurrentPageIndex() + 1); }

    @Override public Page2 getPreviousPage() { return getPageAt(getCurrentPageIndex() - 1); }

    /** Turns to the next page through the book thread; a session that is not started (or is released) turns none. */
    @Override public void goToNextPage() {
        if (started) {
            activity.sendReaderMessage(8, 0, 0, null);
        }
    }

    @Override public void goToPage(int pageIndex) { activity.goToPageNumber(pageIndex + 1, null); }

    @Override public void seekToPosition(int position) {
        for (Page2 page : getPages()) {
            page.setVisible(page.getIndex() == position);
        }
    }

    @Override public void setPosition(int position) { seekToPosition(position); }

    @Override public DebugFlags.HighlightState getHighlightState() {
        // the page turn of the screen's navigation manager
        return activity.getNavigationManager() instanceof CurlManager ? DebugFlags.HighlightState.NAVIGATION_CURL_MODE
                : DebugFlags.HighlightState.NAVIGATION_TAP_MODE;
    }

    @Override public PageInfo getPageLayout() { return null; }

    @Override public boolean dispatchTouchDown(MotionEvent motionEvent) { return activity.getNavigationManager().onTouchEvent(motionEvent); }

    @Override public boolean dispatchTouchUp(MotionEvent motionEvent) { return false; }

    @Override public float measureTouchOffset(PointF point) { return point.y; }

    @Override public void cancelSelection() { activity.getReaderMainView().clearAllHighlightSelection(); }

    @Override public boolean isSelectionActive() { return activity.getReaderMainView().isHighlightMode(); }

    @Override public void clearTouchState() { }

    @Override public void closeDrp() { }

    @Override public void openTableOfContents() { tocOpen = true; }

    @Override public void closeTableOfContents() { tocOpen = false; }

    @Override public boolean isTocOpen() { return tocOpen; }

    @Override public void showBookmarks() { }

    @Override public void hideBookmarks() { }

    /** No add-on of the session covers the page (fullscreen is the screen's hidden bars), so the volume keys may page. */
    @Override public boolean isFullscreen() { return false; }

    @Override public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (fullscreen) {
            activity.hideSystemUI();
        }
    }

    @Override public void toggleToolbar() { setFullscreen(!fullscreen); }

    @Override public void setMenuVisible(boolean visible) { setFullscreen(!visible); }

    /** The screen starts in full screen, with the system bars hidden. */
    @Override public void restoreReaderState() { setFullscreen(fullscreen); }

    @Override public void onStartReader() { started = true; }

    @Override public void onPauseReader() { }

    @Override public void onResumeReader() { }

    @Override public void onDestroyReader() {
        started = false;
        pages.clear();
        searchHits.clear();
    }

    @Override public void release() { onDestroyReader(); }

    @Override public void onPageRendered() { }

    @Override public void refreshPage() { activity.sendReaderMessage(9, 1, 0, activity.getCurrentPageLocation()); }

    @Override public void resetZoom() { }

    @Override public void setBrightness(int brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = brightness / 255f;
        activity.getWindow().setAttributes(params);
    }

    @Override public void setFontSize(int fontSizeIndex) { }

    @Override public void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override public void setLayoutFlags(boolean param1, boolean param2, boolean param3, boolean param4) { }

    @Override public void setRenderFlags(boolean param1, boolean param2, boolean param3, boolean param4) { }

    @Override public void setLoading(boolean loading) { activity.getNavigationManager().setLoading(loading); }

    @Override public void setNightMode(boolean nightMode) { }

    @Override public void showPageTurnAnimation() { }

    @Override public void updateProgress() { }
}
