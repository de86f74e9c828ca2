/*
 * Adapts a list of bookmark items into list rows, each showing a chapter title, a page label, a
 * time, an optional thumbnail and a version marker. getView inflates one of two row layouts,
 * depending on whether the item has a thumbnail path, and caches the child views in a
 * BookmarkHolder tag. On EPD devices the row count is padded to a multiple of six, and positions
 * past the list are bound as invisible, disabled placeholders. findPositionOfPage records the page
 * to highlight, returns the matching row and refreshes the rows. Rows only get a menu click
 * handler if setMenuListener was called before they were bound.
 */
package app.contents;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.display.ReaderCommonUIUtils;

import com.bn.nook.util.ViewUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;

import app.pageinfo.PageInfo;

import com.lorvoro.app.lib.R;

import items.BookmarkItem;

import listeners.ItemActionListener;

import reader.state.BookState;

import java.util.ArrayList;

public class BookmarksListAdapter extends BaseAdapter {

    /**
     * The caller's list is kept as passed in and holds BookmarkItem objects; every lookup reads it
     * by index and size.
     */
    private final ArrayList bookmarks;
    private final LayoutInflater inflater;
    /**
     * getView compares this with 1, 2 and 3 to decide whether version markers are shown; any other
     * value hides them.
     */
    private final int filterMode;
    /**
     * This is compared against each item's version and updated version, not against its page
     * index.
     */
    private final int currentPage;

    private ItemActionListener menuListener;

    /**
     * Holds a page index, not a row position: findPositionOfPage sets it and getView compares it
     * with each item's page index. It stays -1 until findPositionOfPage runs.
     */
    private int selectedPosition = -1;

    /**
     * thumbnail stays null for rows inflated from the layout without a thumbnail, and getView uses
     * that to detect a layout mismatch.
     */
    static class BookmarkHolder {

        ImageView thumbnail;
        TextView pageView;
        TextView timeView;
        TextView chapterView;
        ImageView versionIcon;
        ImageView menuButton;
    }

    public BookmarksListAdapter(Context context, ArrayList<BookmarkItem> items, int pageIndex, int filter) {
        bookmarks = items;
        inflater = LayoutInflater.from(context);
        this.currentPage = pageIndex;
        this.filterMode = filter;
    }

    /**
     * Returns the trimmed chapter title for the page, or null when the page index is negative or
     * no title is found for its chapter position.
     */
    private String getChapterTitle(int pageIndex) {

        String chapterTitle = null;

        if (pageIndex >= 0) {
            int chapterPos = BookState.getInstance().getChapterPositionForPage(pageIndex);
            chapterTitle = BookState.getInstance().getChapterTitle(chapterPos);
            if (chapterTitle != null) chapterTitle = chapterTitle.trim();
        }

        return chapterTitle;
    }

    /**
     * Shows the migration error for the item's book key; the view argument is not used.
     */
    private static void openBookmarkPage(final Context context,  BookmarkItem item, View v) {
        ReaderCommonUIUtils.showBookmarkMigrationError(context, item.getBookKey());
    }

    /**
     * Shows a version error only when the item's updated version equals currentPage, and always
     * with the bookmark flag set to true. A version below currentPage gives the lower-version
     * error and a version above it gives the higher-version error. With currentPage 3, version 2
     * and updated version 3, the lower-version error appears; with updated version 4, nothing is
     * shown.
     */
    private void toggleBookmark(BookmarkItem item, Context context, View v) {

        if (item.getVersion() < currentPage) {
            if (item.getUpdatedVersion() == currentPage) {
                ReaderCommonUIUtils.showLowerVersionError(context, item.getBookKey(), true);
            }
        } else if (item.getVersion() > currentPage) {
            if (item.getUpdatedVersion() == currentPage) {
                ReaderCommonUIUtils.showHigherVersionError(context, item.getBookKey(), true);
            }
        }
    }

    /**
     * Returns null in this class, so loadThumbnail loads from the path through ViewUtils unless a
     * subclass supplies a bitmap.
     */
    protected Bitmap loadCachedThumbnail(String path, int width, int height) {
            return null;
    }

    /**
     * Loads the image at the configured width, passing a height of 0 through to ViewUtils. Any
     * exception hides the image view.
     */
    private void loadThumbnail(ImageView thumbnail, BookmarkItem item) {

        thumbnail.setVisibility(View.VISIBLE);

        try {
            int width = thumbnail.getContext().getResources().getDimensionPixelSize(R.dimen.cnp_thumbnail_width);
            int height = 0;
            String p = item.getThumbnailPath();
            Bitmap bitmap = loadCachedThumbnail(p, width, height);
            if (bitmap == null) {
                ViewUtils.loadImageInto(thumbnail, p, width, height);
            } else {
                ViewUtils.loadBitmapInto(thumbnail, bitmap, width, height);
            }
        } catch (Exception e) {
            thumbnail.setVisibility(View.GONE);
        }
    }

    @Override
    public BookmarkItem getItem(int position) {
        // Positions past the list are EPD padding rows and yield null.
        return (position < bookmarks.size()) ? (BookmarkItem) bookmarks.get(position) : null;
    }

    @Override
    public int getCount() {
        if (EpdUtils.isEpd()) {
            // Pads the count to a full multiple of six rows: 7 bookmarks give ceil(7/6)=2, so 12
            // rows, 5 of them placeholders. 0 bookmarks give 0 rows.
            return (int) Math.ceil(bookmarks.size() / 6.0f) * 6;
        } else {
            return bookmarks.size();
        }
    }

    @Override
    public long getItemId(int position) {
        // Placeholder rows get Long.MIN_VALUE as their id.
        return (position < bookmarks.size()) ? position : Long.MIN_VALUE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        final BookmarkItem item = position < bookmarks.size() ? (BookmarkItem) bookmarks.get(position) : null;
        BookmarkHolder holder;

        // A recycled row that already has a thumbnail view is kept even for an item without a
        // thumbnail path; the thumbnail is then hidden further down.
        if (view == null || (item != null && item.getThumbnailPath() != null
                && ((BookmarkHolder) view.getTag()).thumbnail == null)) {
            holder = new BookmarkHolder();
            // The layout is chosen by the item being bound. A recycled view without a thumbnail
            // is inflated again for an item that has a thumbnail path.
            if (item != null && item.getThumbnailPath() != null) {
                view = inflater.inflate(R.layout.cnp_bookmarks_listitem_with_thumbnail, parent, false);
                holder.thumbnail = (ImageView) view.findViewById(R.id.cnp_item_thumbnail);
            } else {
                view = inflater.inflate(R.layout.cnp_bookmarks_listitem, parent, false);
            }
            holder.chapterView = (TextView) view.findViewById(R.id.cnp_bookmark_chapter_info);
            holder.pageView = (TextView) view.findViewById(R.id.cnp_bookmark_item_pageno);
            holder.timeView = (TextView) view.findViewById(R.id.cnp_bookmark_item_time);
            holder.versionIcon = (ImageView) view.findViewById(R.id.cnp_bookmark_item_version_info);
            holder.menuButton =  (ImageView)view.findViewById(R.id.cnp_bookmark_menu);

            view.setTag(holder);
        } else {
            holder = (BookmarkHolder) view.getTag();
        }

        // Placeholder rows keep their recycled contents but are hidden, and isEnabled also reports
        // them as disabled.
        if (item == null) {
            view.setVisibility(View.INVISIBLE);
            return view;
        }

        view.setVisibility(View.VISIBLE);

        // Get context
        Context context = view.getContext();

        // Chapter name
        if (getChapterTitle(item.getPageIndex()) != null && !TextUtils.isEmpty(getChapterTitle(item.getPageIndex()))) {
                holder.chapterView.setText(getChapterTitle(item.getPageIndex()));
        } else {
            holder.chapterView.setText("");
        }

        // Page no
        holder.pageView.setText(PageInfo.getPageInfo(context, item.getPageLabel(), item.getPageIndex()));

        // Time
        if (!TextUtils.isEmpty(item.getTimestamp())) {
            holder.timeView.setText(item.getTimeText(context));
        } else {
            holder.timeView.setText("");
        }

        // Display thumbnail if present and valid.
        if (holder.thumbnail != null) {
            // EPD devices never show thumbnails, even on rows inflated with one.
            if (item.getThumbnailPath() == null || EpdUtils.isEpd()) {
                holder.thumbnail.setVisibility(View.GONE);
            } else {
                loadThumbnail(holder.thumbnail, item);
            }
        }

        // Visual indication of selected state
        if (selectedPosition == item.getPageIndex()) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.reader_settings_select));
        } else {
            view.setBackgroundColor(0);
        }

        // Whether version markers are shown for the current filter mode
        boolean drpMarkers = filterMode == 1 && !BookState.getInstance().isDrp()
                            || filterMode == 2
                            || filterMode == 3;

        // Setup touch listener for bookmarks from another version
        // or to display the migration error message.
        if (holder.versionIcon != null) {
            if (!drpMarkers) {
                holder.versionIcon.setVisibility(View.GONE);
            } else if (item.hasMigrationError()) {
                holder.versionIcon.setVisibility(View.VISIBLE);
                holder.versionIcon.setOnClickListener( v-> {
                    openBookmarkPage(context, item, v);
                });
            } else if (item.getVersion() != currentPage) {
                    holder.versionIcon.setVisibility(View.VISIBLE);
                    holder.versionIcon.setOnClickListener(v-> {
                        toggleBookmark(item, context, v);
                    });
            } else {
                holder.versionIcon.setVisibility(View.GONE);
            }
        }

        // Rows bound while no menu listener is set get no new menu handler.
        if (menuListener != null && holder.menuButton != null) {
            holder.menuButton.setOnClickListener(v-> onMenuClick(position, holder, v));
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Placeholder rows cannot be clicked.
        return (position < bookmarks.size()) ? super.isEnabled(position) : false;

    }

    /**
     * Scans from the end and keeps the last bookmark whose page index is at or before pageIndex.
     * Unless the book is a sample, a bookmark on exactly that page replaces it, and because the
     * scan runs backwards, the lowest such index wins. For page indexes [3, 10, 20], pageIndex 15
     * gives 1 and pageIndex 2 gives -1. The page is stored for highlighting even when the list is
     * empty, but the rows are only refreshed when it is not.
     */
    public int findPositionOfPage(int pageIndex) {

        selectedPosition = pageIndex;

        int position = -1;

        if (!bookmarks.isEmpty()) {

            boolean useLogicalPageIndex = BookState.getInstance().isSampleBook();

            for (int i = bookmarks.size() - 1; i >= 0; --i) {

                BookmarkItem item = (BookmarkItem) bookmarks.get(i);

                // Remember the index of the first bookmark that's earlier (or equal) than our current page
                if (position < 0 && item.getPageIndex() <= pageIndex) {
                    position = bookmarks.indexOf(item);
                }

                if (!useLogicalPageIndex && item.getPageIndex() == pageIndex) {
                    position = bookmarks.indexOf(item);
                }
            }

            notifyDataSetChanged();
        }

        return position;
    }

    public void setMenuListener(ItemActionListener listener) {
        this.menuListener = listener;
    }

    private void onMenuClick(int position, BookmarkHolder holder, View v) {
        // The third argument is true when the row's version icon is visible.
        menuListener.onMenuAction(v, position, holder.versionIcon.getVisibility() == View.VISIBLE);
    }

}
