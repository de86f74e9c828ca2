/*
 * Supplies the items of the currently-reading collection widget. loadItems queries recently read
 * products, but only after the initial sync has finished. onItemSet then writes each product's
 * title, author and reading progress into the view slot that matches its index. The title, author
 * and progress-bar id arrays are all sized by one resource display count, so they always have the
 * same length. Each item's fill-in intent is tagged with the currently-reading widget type.
 */
package com.lorvoro.home.widget.currently;

import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.home.widget.FlipperRemoteViewsFactory;
import com.lorvoro.home.widget.ResultRemoteViewsFactory;

import java.util.ArrayList;
import java.util.List;

class CurrentlyReadingRemoteViewsFactory extends FlipperRemoteViewsFactory {

    // Child widget ids in collection widget. They shall be the same order as UI. 
    protected int[] getTitleIds() {
        // The display count is read from resources on every call. A count of 1, 2 or 3 gives that
        // many ids in on-screen order, and any other value falls back to the first slot only.
        if (getNumberOfBookDisplay() == 1 ) {
            return new int[] {R.id.title0};
        }
        else if (getNumberOfBookDisplay() == 2 ) {
            return new int[] {R.id.title0, R.id.title1};
        }
        else if (getNumberOfBookDisplay() == 3 ) {
            return new int[] {R.id.title0, R.id.title1, R.id.title2};
        }
        return new int[] {R.id.title0};
    }

    /**
     * Uses the same count-to-slot mapping as the title ids, here for the author text views.
     */
    protected int[] getAuthorIds() {
        if (getNumberOfBookDisplay() == 1 ) {
            return new int[] {R.id.author0};
        }
        else if (getNumberOfBookDisplay() == 2 ) {
            return new int[] {R.id.author0, R.id.author1};
        }
        else if (getNumberOfBookDisplay() == 3 ) {
            return new int[] {R.id.author0, R.id.author1, R.id.author2};
        }
        return new int[] {R.id.author0};
    }

    /**
     * Uses the same mapping, but returns progress-bar view ids, not progress values.
     */
    protected int[] getReadingProgress() {
        if (getNumberOfBookDisplay() == 1 ) {
            return new int[] {R.id.currently_reading_widget_progress_bar0};
        }
        else if (getNumberOfBookDisplay() == 2 ) {
            return new int[] {R.id.currently_reading_widget_progress_bar0, R.id.currently_reading_widget_progress_bar1};
        }
        else if (getNumberOfBookDisplay() == 3 ) {
            return new int[] {R.id.currently_reading_widget_progress_bar0, R.id.currently_reading_widget_progress_bar1, R.id.currently_reading_widget_progress_bar2};
        }
        return new int[] {R.id.currently_reading_widget_progress_bar0};
    }
    
    /**
     * Constructor
     * @param intent    Intent
     */
    public CurrentlyReadingRemoteViewsFactory(Intent intent) {
        super(intent);
    }

    @Override
    protected int getNumberOfBookDisplay() {
        // A resource integer, so the resource system can resolve a different value for each device
        // configuration.
        return NookApplication.getContext().getResources().getInteger(R.integer.current_read_widget_display_count);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.currently_reading_item;
    }

    @Override
    protected Intent onSetFillIntent(Intent fillInIntent) {
        // Adds the extra to the intent passed in and returns that same object, so the caller keeps
        // its other extras.
        fillInIntent.putExtra("extra_widget_type",
                "type_currently_reading");
        return fillInIntent;
    }

    @Override
    protected RemoteViews onItemSet(Product item, int index, RemoteViews rv) {
        // The base class fills its views first; the code below then sets only the views for this
        // slot.
        super.onItemSet(item, index, rv);

        // Slot index must be below the id array length, which follows the display count.
        rv.setTextViewText(getTitleIds()[index], item.getTitle());
        rv.setTextViewText(getAuthorIds()[index], item.getAuthor());
        int readingProgress;

        // Samples never show a progress bar. A stack shows the aggregate progress of its items,
        // and a single book shows its own progress.
        if(!item.isSample()) {
            if(item.isStack()) {
                readingProgress = item.getStackItemsAggregateReadingProgress();
            } else {
                readingProgress = item.getReadingProgress();
            }

            // The bar shows only partial progress on a 0–100 scale. For example, 42 shows as 42 of
            // 100, while 0 (unstarted) and 100 (finished) hide it. INVISIBLE keeps the bar's
            // layout space.
            if((readingProgress != 100) && (readingProgress != 0)) {
                rv.setProgressBar(getReadingProgress()[index], 100, readingProgress, false);
                rv.setViewVisibility(getReadingProgress()[index], View.VISIBLE);
            } else {
                rv.setViewVisibility(getReadingProgress()[index], View.INVISIBLE);
            }
        } else {
            rv.setViewVisibility(getReadingProgress()[index], View.INVISIBLE);
        }
        return rv;
    }

    @Override
    protected List<Product> loadItems() {
        // Returns an empty list when the initial sync has not finished or the query throws. Any
        // exception is logged and not rethrown.
        List<Product> ret = new ArrayList<Product>();
        try {
            // Only load it when we actually sync it after OOBE
            if (SystemUtils.isInitialSyncCompleted(NookApplication.getContext())) {
            	ret = getManager().queryRecentRead(getMaxItem());
            }
        } catch (Exception e) {
            Log.e(ResultRemoteViewsFactory.TAG, "load recent fail. Db may not be created");
        }
        return ret;
    }

    @Override
    protected int getMaxItem() {
        // This caps how many products are queried, which is separate from the number of slots
        // shown per item.
        return NookApplication.getContext().getResources().getInteger(R.integer.currently_reading_widget_max);
    }
    
}
