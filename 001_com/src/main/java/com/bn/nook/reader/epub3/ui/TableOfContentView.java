/*
 * Shows a book's table of contents and its bookmarks as the two pages of a ViewPager, switched by
 * swiping or by two tab buttons. initialize must run before the other public methods. It stores
 * the reader activity, creates both tab views, builds the pager with contents at index 0 and
 * bookmarks at index 1, and wires the close button. setContents and setBookmarks then install
 * adapters whose item clicks send the reader to that location and hide this panel. A bookmark's
 * menu callback opens a delete popup. The close button is visible only while touch exploration is
 * on, which is tracked by a listener that exists only while the view is attached.
 */
package com.bn.nook.reader.epub3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.epub3.EPub3ReaderActivity;
import com.bn.nook.reader.lib.cnp.ui.CNPBookmarksTabView;
import com.bn.nook.reader.lib.cnp.ui.CNPContentsTabView;
import com.bn.nook.widget.MenuPopupWindow;
import com.lorvoro.usage.AnalyticsManager;

import com.lorvoro.app.lib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.contents.ContentsListAdapterBase;

import items.BookmarkItem;
import app.toc.TocEntry;

import pager.PageAdapter;


public class TableOfContentView extends LinearLayout {

    /**
     * Listener to inform that the close button was clicked.
     */
    public static interface CloseButtonListener {
        /**
         * When the close button is selected, this method will invoke
         */
        public void onCloseRequested();
    }

    private ViewPager viewPager;
    private CNPBookmarksTabView bookmarksTab;
    private CNPContentsTabView contentsTab;
    private Button bookmarksTabButton;
    private Button contentsTabButton;
    private View clearAllButton;
    /**
     * Holds the bookmark popup that is showing. showBookmarkMenu dismisses any popup still showing
     * before it builds a new one.
     */
    private MenuPopupWindow popupMenu;
    /**
     * Set by initialize. showBookmarkMenu does nothing while this is null.
     */
    private EPub3ReaderActivity readerActivity;

    private Button closeButton;
    private CloseButtonListener closeButtonListener;
    /**
     * Created on attach and cleared on detach, so the instance that is removed is the same one
     * that was added.
     */
    private AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener;

    public TableOfContentView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public TableOfContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The order of this list fixes the page indices used by onPageSelected and onTabClick: 0 is
     * contents and 1 is bookmarks. The method must run after initTabs, because initTabs creates
     * both tab views.
     */
    private void initViewPager() {
        List<View> views = new ArrayList<View>();
        views.add(contentsTab);
        views.add(bookmarksTab);

        viewPager = (ViewPager) findViewById(R.id.toc_view_pager);
        viewPager.setAdapter(new PageAdapter(views));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab buttons' selected states in step when the user changes pages by
                // swiping rather than by tapping a tab.
                switch (position) {
                case 0:
                    bookmarksTabButton.setSelected(false);
                    contentsTabButton.setSelected(true);
                    break;
                case 1:
                    bookmarksTabButton.setSelected(true);
                    contentsTabButton.setSelected(false);
                    break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Builds a popup with one delete entry and places it at a zero-size point at the anchor's
     * horizontal centre. The point is level with the anchor's vertical middle, or one popup height
     * above it when the menu opens upward.
     */
    private void showBookmarkMenu(final View anchor, final EPub3ReaderActivity controller, final BookmarkItem item) {
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        if (readerActivity == null) {
            return;
        }

        popupMenu = MenuPopupWindow.create(readerActivity, MenuPopupWindow.Style.MAIN_V5);
        AdapterView.OnItemClickListener listener = (AdapterView.OnItemClickListener) (parent, view, position, id) -> onMenuItemClicked(controller, item, parent, view, position, id);
        // Each row pairs a string resource with a value. Here there is a single delete entry.
        int[][] menuItems = {{R.string.hl_menu_item_delete, 1}};
        popupMenu.setOnItemClickListener(listener);
        popupMenu.setMenuItems(menuItems);

        int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);

        // Measured with unspecified specs, so the content's natural height is known before the
        // placement check below.
        popupMenu.getContentView().measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        try {
            int x = anchorLocation[0] + (anchor.getWidth() / 2);
            int y;
            // The menu opens upward when the anchor's top plus 3.5 times the measured menu height
            // would pass this view's height. Example: an anchor at 900, a menu measured at 100 and
            // a view 1200 tall give 900 + 350 = 1250, which is more than 1200, so TOP placement is
            // used.
            if ((anchorLocation[1] + popupMenu.getContentView().getMeasuredHeight() * 3.5) > getHeight()) {
                popupMenu.setPosition(MenuPopupWindow.Position.TOP);
                y = anchorLocation[1] + (anchor.getHeight() / 2) - popupMenu.getHeight();
            } else {
                y = anchorLocation[1] + (anchor.getHeight() / 2);
            }
            Rect anchorRect = new Rect(x, y, x, y);
            popupMenu.showAtAnchor(readerActivity.getCurrentFocus(), anchorRect);
        } catch (Exception e) {
            e.printStackTrace();
            if (popupMenu != null) {
                popupMenu.dismiss();
            }
        }

    }

    /**
     * The close button may be missing from the layout, so the click listener is attached only when
     * it is found.
     */
    private void initCloseButton() {
        closeButton = (Button) findViewById(R.id.close_button);
        if (closeButton != null) {
            closeButton.setOnClickListener((view) -> onCloseButtonClick(view));
        }
    }

    /**
     * The contents tab starts selected to match pager page 0. The clear-all button is looked up
     * inside the bookmarks tab's own inflated layout.
     */
    private void initTabs() {
        contentsTabButton = (Button) this.findViewById(R.id.cnp_contents_tab_button);
        bookmarksTabButton = (Button) this.findViewById(R.id.cnp_bookmarks_tab_button);

        OnClickListener clickListener = (v) -> onTabClick(v);

        contentsTabButton.setOnClickListener(clickListener);
        contentsTabButton.setSelected(true);
        bookmarksTabButton.setOnClickListener(clickListener);

        contentsTab = new CNPContentsTabView(getContext());
        bookmarksTab = new CNPBookmarksTabView(getContext());
        clearAllButton = bookmarksTab.findViewById(R.id.notes_tab_button_clearall);
    }

    /**
     * The clicked row is ignored because the menu has only the delete entry. The bookmark is
     * removed by its id and position through the controller, and then the popup is closed.
     */
    private void onMenuItemClicked(final EPub3ReaderActivity controller, final BookmarkItem item, AdapterView<?> parent, View view, int position, long id) {
        controller.deleteBookmark(item.getBookmarkId(), item.getPosition());
        popupMenu.dismiss();
    }


    private void onCloseButtonClick(View view) {
        if (closeButtonListener != null) {
            closeButtonListener.onCloseRequested();
        }
    }

    /**
     * A tab click moves the pager and sets the button states directly. The page listener may then
     * set the same states again.
     */
    private void onTabClick(View view) {
        int id = view.getId();
        if (id == R.id.cnp_contents_tab_button) {
            viewPager.setCurrentItem(0);
            contentsTabButton.setSelected(true);
            bookmarksTabButton.setSelected(false);
        } else if (id == R.id.cnp_bookmarks_tab_button) {
            viewPager.setCurrentItem(1);
            contentsTabButton.setSelected(false);
            bookmarksTabButton.setSelected(true);
        }
    }

    /**
     * Turns the list position into a BookmarkItem through the bookmarks list's adapter.
     * isLongPress is not used, so every call opens the same menu.
     */
    private void onBookmarkItemClick(final EPub3ReaderActivity controller, final View anchor, final int position, boolean isLongPress) {
        showBookmarkMenu(anchor, controller, ((app.contents.BookmarksListAdapter) bookmarksTab.getBookmarksListView().getAdapter()).getItem(position));
    }

    /**
     * Called on attach and on every touch-exploration change. GONE also removes the button from
     * the layout when exploration is off.
     */
    private void setCloseButtonVisibility(boolean isTalkBackEnabled) {
        Log.d("TableOfContentView", "isTalkBackEnabled: " + isTalkBackEnabled);
        if (isTalkBackEnabled) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * initTabs must come before initViewPager, because the pager is filled with the tab views that
     * initTabs creates.
     */
    public void initialize(EPub3ReaderActivity readerActivity) {
        this.readerActivity = readerActivity;
        initTabs();
        initViewPager();
        initCloseButton();
    }

    /**
     * Choosing an entry jumps to its location, hides the table of contents and counts one TOC use
     * in analytics. The listener is fetched from the list through its adapter, so it expects this
     * class's ContentsListAdapter.
     */
    public void setContents(CopyOnWriteArrayList<TocEntry> contents, final EPub3ReaderActivity readerController) {
        contentsTab.getContentsListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TocEntry contentsItem = ((ContentsListAdapter) parent.getAdapter()).getItem(position);
                readerController.goToLocation(contentsItem.getLocation(), null);
                readerController.setTocVisible(false);
                AnalyticsManager.getInstance().contentConsumedData.incrementTOCCount();
            }
        });
        contentsTab.setContentsAdapter(new ContentsListAdapter(getContext(), contents));
    }

    /**
     * Turns thumbnails off: suppressThumbnails returns true whatever it is passed, and chapter
     * thumbnails load as null.
     */
    private class ContentsListAdapter extends ContentsListAdapterBase {
        public ContentsListAdapter(Context context, CopyOnWriteArrayList<TocEntry> contents) {
            super(context, contents);
        }

        public boolean suppressThumbnails(final boolean showThumbnails) {
            return true;
        }

        protected Bitmap loadChapterThumbnail(final String coverImagePath, final int pageNumber, final int chapterIndex) {
            return null;
        }
    }

    /**
     * Applies the current touch-exploration state at once, so the close button is right when the
     * view is attached, and then follows later changes through the listener.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (touchExplorationListener == null) {
            touchExplorationListener = (isTalkBackEnabled) -> setCloseButtonVisibility(isTalkBackEnabled);
        }
        if (am != null) {
            am.addTouchExplorationStateChangeListener(touchExplorationListener);
            setCloseButtonVisibility(am.isTouchExplorationEnabled());
        }
    }

    /**
     * Removes the listener instance that was added on attach and drops it, so the next attach
     * creates a new one.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null) {
            am.removeTouchExplorationStateChangeListener(touchExplorationListener);
        }
        touchExplorationListener = null;
    }

    /**
     * Expects setContents and setBookmarks to have already put this class's own adapter types on
     * both lists, because both are cast before being refreshed.
     */
    public void refreshAdapters() {
        ((ContentsListAdapter) contentsTab.getContentsListView().getAdapter()).notifyDataSetChanged();
        ((BookmarksListAdapter) bookmarksTab.getBookmarksListView().getAdapter()).notifyDataSetChanged();

    }

    /**
     * Tapping a bookmark jumps to its position, hides the panel and counts one bookmark use. The
     * adapter starts from the reader's current index.
     */
    public void setBookmarks(ArrayList<BookmarkItem> bookmarks, final EPub3ReaderActivity readerController) {
        bookmarksTab.getBookmarksListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookmarkItem contentsItem = ((BookmarksListAdapter) parent.getAdapter()).getItem(position);

                readerController.goToLocation(contentsItem.getPosition(), null);
                readerController.setTocVisible(false);
                AnalyticsManager.getInstance().contentConsumedData.incrementBookmarksCount();
            }
        });
        bookmarksTab.setBookmarksAdapter(new BookmarksListAdapter(getContext(), bookmarks, readerController.getCurrentIndex()));

        // Clear-all is enabled with a listener only when there is at least one bookmark. For a
        // null or empty list it is disabled and its listener removed.
        if ((bookmarks != null) && (bookmarks.size() > 0)) {
            clearAllButton.setEnabled(true);
            clearAllButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    readerController.clearAllBookmarks();
                }
            });
        } else {
            clearAllButton.setEnabled(false);
            clearAllButton.setOnClickListener(null);
        }

        // The menu callback is set on the adapter that setBookmarksAdapter has just installed, so
        // it must come after that call.
        bookmarksTab.getBookmarksListAdapter().setMenuListener((view, position, isLongPress) -> onBookmarkItemClick(readerController, view, position, isLongPress));
    }

    /**
     * Passes pageIndex + 1 to selectPage, so an index of 4 selects page 5.
     */
    public void setCurrentPageIndex(int pageIndex) {
        ((ContentsListAdapter) contentsTab.getContentsListView().getAdapter()).selectPage(pageIndex + 1);
    }

    /**
     * Passes 3 as the last constructor argument, where CNPBookmarksTabView.setBookmarks passes 1,
     * and loads no cached thumbnails.
     */
    private class BookmarksListAdapter extends app.contents.BookmarksListAdapter {
        public BookmarksListAdapter(Context context, ArrayList<BookmarkItem> bookmarks, int currentIndex) {
            super(context, bookmarks, currentIndex, 3);
        }

        @Override
        protected Bitmap loadCachedThumbnail(final String coverImagePath, final int pageNumber, final int chapterNumber) {
            return null;
        }
    }

    /**
     * If it is set, the listener gets notified when the close button is clicked.
     */
    public void setOnCloseButtonClickListener(CloseButtonListener listener) {
        // Only one listener is kept. A later call replaces it, and null stops the notifications.
        this.closeButtonListener = listener;
    }
}
