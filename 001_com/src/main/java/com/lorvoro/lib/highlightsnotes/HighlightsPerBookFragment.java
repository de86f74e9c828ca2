/*
 * Shows every highlight and note for a single book in a list, with that book's cover above it. The
 * EAN and Product come from the fragment arguments; onCreate queries all highlights for the EAN
 * and builds the cursor adapter, onCreateView attaches it to the list, and onViewCreated places a
 * cover view that starts a download when clicked. onDestroy detaches the adapter and drops its
 * cursor.
 */
package com.lorvoro.lib.highlightsnotes;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;

import java.io.File;

public class HighlightsPerBookFragment extends ListFragment {

    protected static final String TAG = HighlightsPerBookFragment.class.getSimpleName();
    private HighlightsPerBookCursorAdapter mHighlightsPerBookCursorAdapter;
    private ListView mListView;
    private Product mProduct;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set with "ean" and "product" entries; with no arguments bundle the
        // next line throws.
        Bundle arguments = getArguments();
        String ean = arguments.getString("ean");
        // The cursor is fetched before any view exists and handed to the adapter, which keeps it
        // until onDestroy.
        Cursor cursor = DBUtils.getAllHighlightsForEan(getActivity(),ean);
        mHighlightsPerBookCursorAdapter = new HighlightsPerBookCursorAdapter(getActivity(), cursor, true);
        mProduct = arguments.getParcelable("product");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hl_fragment_highlights_single_book, container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        // The adapter was built in onCreate, so the list is populated as soon as the view is made.
        mListView.setAdapter(mHighlightsPerBookCursorAdapter);
        return view;
        
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
       ProductView2 productView = new ProductView2(
               getActivity(),
               (ViewGroup)view,
               ProductView2.ProductMix.MIXED,
               6,
               ProductView2.CoverSizeMode.SMALL);

       // The cover holder may be absent from a layout; then no cover or click handling is set up
       // and only a warning is logged.
       ViewGroup bookCoverHolder = (ViewGroup)view.findViewById(R.id.hl_book_cover_view);
       if (bookCoverHolder != null) {
           bookCoverHolder.addView(productView);

           // setup badge info
           BadgeInfo.Builder builder = new BadgeInfo.Builder();
           builder.showTitleAuthorIfImageIsUnavailable();
           builder.showDownloadProgress();
           builder.showPurchaseDownloadInstallButton(true);
           BadgeInfo info = builder.create(mProduct);

           // bind the badge info onto the book cover view (productView)
           productView.bind(info);

           // Kick start the download when book cover is clicked
           bookCoverHolder.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   final Product product = mProduct;
                   // A book counts as downloaded only when it has a local path and a file exists
                   // there.
                   String localPath = product != null ? product.getLocalFilePath() : null;
                   boolean downloaded = false;
                   if (localPath != null) {
                       downloaded = new File(localPath).exists();
                   }
                   // A download starts only for a product not yet on disk that the user may
                   // download; if cellular use is not allowed now, a dialog is shown instead, and
                   // any exception is logged rather than thrown.
                   if (product != null && !downloaded && product.isUserDownloadable(getActivity())) {
                       try {
                           if (SystemUtils.isNotAllowCellularNow(getActivity())) {
                               SystemUtils.launchNotAllowCellularDialog(getActivity());
                           } else {
                               Products.triggerDownload(getActivity(), product.getEan(), product);
                           }
                       } catch (Exception e) {
                           Log.w(TAG, e);
                       }
                   }
               }
           });
       } else {
           // Likely the layout used for landscape does not have the view used for the book cover
           Log.w(TAG, "Failed to findViewByID - book_cover_view; Landscape?");
       }
   }

    @Override
    public void onDestroy() {
        // Detaching the adapter first and then passing null to changeCursor lets CursorAdapter
        // close the cursor taken in onCreate.
        if (null != mListView) {
            mListView.setAdapter(null);
        }
        if (null != mHighlightsPerBookCursorAdapter) {
            mHighlightsPerBookCursorAdapter.changeCursor(null);
        }
        super.onDestroy();
    }
}
