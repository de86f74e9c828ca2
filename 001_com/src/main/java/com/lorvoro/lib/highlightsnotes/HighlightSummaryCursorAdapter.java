/*
 * Binds rows of the library items cursor to list items that show a product cover module, title,
 * author and a highlight and note summary. newView inflates each item and adds a ProductView2 as
 * the only child of the cover container. bindView tags the view with the row's product, binds the
 * module and fills the text from the activity's BookHighlightInfo list. A click reads the tagged
 * product back and passes it to the activity's onItemSelected. If a bound book has no highlights,
 * the adapter swaps in a freshly queried cursor.
 */
package com.lorvoro.lib.highlightsnotes;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.lorvoro.app.lib.R;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;

import java.util.HashMap;

public class HighlightSummaryCursorAdapter extends CursorAdapter implements
        View.OnClickListener {

    private HighlightsAndNotesActivity mHighlightsAndNotesActivity;
    /**
     * Filled in bindView with each product's title, keyed by EAN or, for side-loaded items, by
     * file URI.
     */
    private HashMap<String, String> mEanToTitleMap = new HashMap<String, String>();

    public HighlightSummaryCursorAdapter(HighlightsAndNotesActivity activity, Cursor c) {
        // autoRequery is true, so the adapter requeries when the cursor's content changes.
        super(activity, c, true);
        mHighlightsAndNotesActivity = activity;
    }

    private BookHighlightInfo getHighlightInfoForEan(String ean, String fileUri) {
        BookHighlightInfo bhi = null;
        // The activity's list keys side-loaded books by file URI, so the local path is converted
        // first. Both comparisons ignore case, the first match wins, and null comes back if none
        // matches.
        fileUri = DBUtils.convertLocalFilePathToFileUri(fileUri);
        for (BookHighlightInfo b : mHighlightsAndNotesActivity.getBookHighlightInfo()) {
            if (b.getEan().equalsIgnoreCase(ean) || b.getEan().equalsIgnoreCase(fileUri)) {
                bhi = b;
                break;
            }
        }
        return bhi;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String ean = cursor.getString(cursor.getColumnIndex("ean"));
        ParcelableProduct product = Products.newCachedLockerProductFromCursorAtPosition(cursor,
                cursor.getPosition());
        // A row with no product is only logged, and the recycled view keeps whatever it showed
        // before.
        if (product == null) {
            Log.v("HighlightsNotes",
                    "Product is NULL! " + cursor.getCount());
        }else{

        ean = product.getEan();
        String title = product.getTitle();
        if (Products.isValidEan(ean)) {
            mEanToTitleMap.put(ean, title);
        } else {
            String fileUri = DBUtils.convertLocalFilePathToFileUri(product.getLocalFilePath());
            mEanToTitleMap.put(fileUri, title);
        }
        // The click listener reads the product back from this tag.
        view.setTag(R.id.hl_book_cover_view, product);

        // Get the product module and update information
        // The module is the only child of the view returned by findViewById
        ViewGroup parent = (ViewGroup) view.findViewById(R.id.hl_book_cover_view);
        // Child 0 is the ProductView2 that newView added.
        ProductView2 mod = (ProductView2) parent.getChildAt(0);
        BadgeInfo.Builder builder = new BadgeInfo.Builder();
        builder.showTitleAuthorIfImageIsUnavailable();
        builder.showDownloadProgress();
        builder.showPurchaseDownloadInstallButton(true);
        BadgeInfo badgeInfo = builder.create(product);
        mod.bind(badgeInfo);

        view.setOnClickListener(new OnItemClickListener(cursor.getPosition()));
        updateUINumHighlightsAndNotes((ViewGroup)view, product);
        }

    }

    public void release() {
        // changeCursor(null) closes the current cursor before the activity reference is dropped.
        changeCursor(null);
        if (mHighlightsAndNotesActivity != null) {
            mHighlightsAndNotesActivity = null;
        }
    }

    /*
     * Sets title, author and the highlight/note counts on a list item.
     */
    private void updateUINumHighlightsAndNotes(ViewGroup listItemView, Product product) {
        if (listItemView == null)
            return;
        // Any exception, such as a missing view, is only logged, which leaves the item partly
        // filled.
        try {
            String ean = product.getEan();
            TextView titleTv = (TextView) listItemView.findViewById(R.id.hl_text_hn_primary);
            titleTv.setText(product.getTitle());
            titleTv = (TextView) listItemView.findViewById(R.id.hl_text_hn_secondary);
            titleTv.setText(product.getAuthor());

            updateUINumHighlightsAndNotes(listItemView, ean, product.getLocalFilePath());
        } catch (Exception ex) {
            Log.w("HighlightsNotes", "updateUINumHighlightsAndNotes() unexpected exception:  " + ex.getMessage());
        }

    }

    private void updateUINumHighlightsAndNotes(ViewGroup listItemView, String ean, String fileUri) {
        if (listItemView == null)
            return;

        TextView summaryTv = (TextView) listItemView
                .findViewById(R.id.hl_text_highlights_and_notes);

        StringBuilder sb = new StringBuilder(64);
        BookHighlightInfo bhi = getHighlightInfoForEan(ean, fileUri);
        int highlights = 0;
        int notes = 0;
        if (bhi != null) {
            highlights = bhi.getNumHighlights();
        }
        boolean showText = false;
        // No matching info, or zero highlights, runs a new library query through changeCursor,
        // which closes the current cursor. The summary is then hidden unless there are notes.
        if (highlights == 0) {
            // If something unexpected happened (book without highlights went into the list) then we need to refresh
            changeCursor(DBUtils.getLibraryItemsCursorForHighlights(mHighlightsAndNotesActivity, mHighlightsAndNotesActivity.mSortOrder));
        } else {
            showText = true;
            // One highlight and two notes give "1 " plus the singular highlight label, then " | 2
            // " plus the plural notes label.
            sb.append(highlights);
            sb.append(' ');
            if (highlights == 1) {
                sb.append(mHighlightsAndNotesActivity.getResources().getString(
                        R.string.hl_highlights_label_singular));
            } else {
                sb.append(mHighlightsAndNotesActivity.getResources().getString(
                        R.string.hl_highlights_label));
            }
        }
        if (bhi != null) {
            notes = bhi.getNumNotes();
        }

        if (notes > 0) {
            // The separator is added only when a highlight part was written first.
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(notes);
            sb.append(' ');
            if (notes == 1) {
                sb.append(mHighlightsAndNotesActivity.getResources().getString(
                        R.string.hl_notes_label_singular));
            } else {
                sb.append(mHighlightsAndNotesActivity.getResources().getString(
                        R.string.hl_notes_label));
            }
            showText = true;
        }

        if (showText) {
            summaryTv.setText(sb.toString());
            summaryTv.setVisibility(View.VISIBLE);
        } else {
            summaryTv.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.hl_highlights_summary_listitem, parent, false);

        ViewGroup mediaContainer = (ViewGroup) itemView.findViewById(R.id.hl_book_cover_view);
        // The module is created once per item view and reused when the view is recycled; bindView
        // only binds it again.
        final ProductView2 moduleToInflate = new ProductView2(context, (ViewGroup)itemView,
                ProductView2.ProductMix.MIXED, 10 /* ncols */, ProductView2.CoverSizeMode.LARGE);
        mediaContainer.addView(moduleToInflate);

        return itemView;
    }

    // Opens the highlights of the product bound to the clicked list item
    private class OnItemClickListener implements View.OnClickListener {
        /**
         * Used only in the log line.
         */
        private int mPosition;

        OnItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View listItemView) {
            Product product = (Product) listItemView
                    .getTag(R.id.hl_book_cover_view);
            String id = product.getEan();
            // Side-loaded items have no valid EAN, so the local file path is logged instead.
            if (!Products.isValidEan(id)) {
                id = product.getLocalFilePath();
            }
            Log.v("HighlightsNotes", "---->onItemClick at position "
                    + mPosition
                    + " EAN: " + id);

            // The activity handles the selection using the tagged product.
            mHighlightsAndNotesActivity.onItemSelected(product);

        }
    }

    @Override
    public void onClick(View v) {
    }


}
