package com.lorvoro.lib.highlightsnotes;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bn.nook.cloud.CloudHandler;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.lorvoro.lib.nookinterfaces.AnnotationsProviderAPI;

import java.util.ArrayList;

/**
 * The highlights and notes screen (com.bn.nook.reader.action.showallannotations): the books of the
 * profile that have highlights, or with an "ean" extra the highlights and notes of that book. Product
 * tiles shown on it keep their status icon.
 */
public class HighlightsAndNotesActivity extends AppCompatActivity implements HighlightsSummaryFragment.Callbacks {

    private static final String SUMMARY = "summary";
    Constants.SortOrder mSortOrder = Constants.SortOrder.SORT_BY_AZ_ASC;
    private ArrayList<BookHighlightInfo> mBookHighlightInfo = new ArrayList<>();
    private Product mCurrentProduct;
    private boolean mNeedsSync;
    private HighlightsContentObserver mObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mObserver = new HighlightsContentObserver(new Handler(Looper.getMainLooper()));
        mObserver.setActivity(this);
        getContentResolver().registerContentObserver(AnnotationsProviderAPI.CONTENT_URI_CLIENT, true, mObserver);
        if (savedInstanceState != null) {
            return;
        }
        String ean = getIntent().getStringExtra("ean");
        String path = getIntent().getStringExtra("uri");
        if (TextUtils.isEmpty(ean) && TextUtils.isEmpty(path)) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new HighlightsSummaryFragment(), SUMMARY).commit();
            return;
        }
        boolean byEan = TextUtils.isEmpty(path) || Products.isValidEan(ean);
        Product product = byEan ? Products.newParcelableLockerProduct(this, ean)
                : Products.newParcelableProductFromUri(this, path);
        showBook(product, byEan ? ean : DBUtils.convertLocalFilePathToFileUri(path), false);
    }

    /** Opens the highlights and notes of a book picked in the list by book. */
    public void onItemSelected(Product product) {
        String ean = product.getEan();
        showBook(product, Products.isValidEan(ean) ? ean
                : DBUtils.convertLocalFilePathToFileUri(product.getLocalFilePath()), true);
    }

    private void showBook(Product product, String ean, boolean fromList) {
        mCurrentProduct = product;
        Bundle args = new Bundle();
        args.putString("ean", ean);
        args.putParcelable("product", Products.getParcelableProduct(product));
        Fragment fragment = new HighlightsPerBookFragment();
        fragment.setArguments(args);
        Fragment summary = getSupportFragmentManager().findFragmentByTag(SUMMARY);
        if (fromList && summary != null) {
            // the list keeps its view and adapter under the book's, for Back
            getSupportFragmentManager().beginTransaction().hide(summary).add(android.R.id.content, fragment)
                    .addToBackStack(null).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    public Product getCurrentProduct() {
        return mCurrentProduct;
    }

    public ArrayList<BookHighlightInfo> getBookHighlightInfo() {
        return mBookHighlightInfo;
    }

    @Override
    public void setBookHighlightInfo(ArrayList<BookHighlightInfo> bookHlInfo) {
        mBookHighlightInfo = bookHlInfo != null ? bookHlInfo : new ArrayList<>();
    }

    /** A change of a book in the locker goes to the cloud when the screen closes. */
    public void setNeedsSync(boolean needsSync) {
        mNeedsSync = needsSync;
    }

    /** The annotations changed: the list by book loads its books again. */
    public void refreshSummaryView(boolean changed) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SUMMARY);
        if (changed && fragment instanceof HighlightsSummaryFragment) {
            ((HighlightsSummaryFragment) fragment).refresh();
        }
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(mObserver);
        if (mNeedsSync) {
            CloudHandler.requestSync(this, -2);
        }
        if (isFinishing()) {
            DBUtils.cleanup();
        }
        super.onDestroy();
    }
}
