/*
 * Shows the saved details of one dictionary lookup: the word, a full definition view, and a header
 * with book title, page, date added, surrounding text and cover. onCreate reads the fragment
 * arguments and, for an "item_id", loads that word's row from the lookup history provider into
 * string fields. onCreateView then hands those fields to setupLookupHeader and the definition
 * view. When the stored identifier resolves to an openable product, the context text and an
 * appended link launch the reader at the saved location. Resume and pause are forwarded to the
 * definition view.
 */
package com.lorvoro.app.dictionarylookup;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.dictionary.LookupEpub;
import com.bn.nook.dictionary.LookupFullDefinitionView;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.app.dictionarylookup.dummy.DummyContent;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * A fragment representing a single LookupWord detail screen.
 */
public class LookupWordDetailFragment extends Fragment {

    private static final String TAG = LookupWordDetailFragment.class.getSimpleName();

    /**
     * The dummy content this fragment is presenting.
     */
    DummyContent.DummyItem mItem;
    /**
     * Word whose details are shown. It is null when the arguments carry no "item_id", and
     * onCreateView also clears it when an import on launch is requested.
     */
    private String mLookupWord;
    private LookupFullDefinitionView mLookupFullDefinitionView;

    private String mBookTitle;
    private String mBookEan;
    private String mPagenum;
    private String mRmsdkStartLoc;
    private String mRmsdkEndLoc;
    private String mLastUpdated;
    private String mWordContext;
    /**
     * Set only by the "start_import" argument. When true, onCreateView clears mLookupWord so no
     * word details are drawn.
     */
    private boolean mStartImportOnLaunch;
    private ProductView2 mProductView;
    /**
     * Locale date format, created on first use in getTimeStringFromDB and reused afterwards.
     */
    private DateFormat mDateFormatter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with arguments, because getArguments() is dereferenced here
        // without a check.
        if (getArguments().containsKey("item_id")) {
            mLookupWord = getArguments().getString("item_id");
            mStartImportOnLaunch=false;
        }
        else {
            mLookupWord=null;

            // If neither "no_items" nor "start_import" is present, mStartImportOnLaunch keeps its
            // default false.
            if  (getArguments().containsKey("no_items")) {
                Log.v(TAG, "NO ITEMS IN DB....---->");
                mStartImportOnLaunch=false;
            }
            else if (getArguments().containsKey("start_import")) {
                Log.v(TAG, "STARTING IMPORT ON LAUNCH...");
                mStartImportOnLaunch=true;
            }
        }
        if (mLookupWord != null) {
            Cursor cursor = LookupWordsCursorAdapter.queryDictionaryLookupWordDetails(getActivity(), mLookupWord); //query word details in database

            if (cursor != null) {
                // Only the first matching row is read. With no rows, every header field keeps its
                // default null.
                if (cursor.moveToFirst()) {
                    mBookTitle = cursor.getString(cursor.getColumnIndex("book_title"));
                    String pagenumber = cursor.getString(cursor.getColumnIndex("pagenumber"));
                    // For example, pagenumber "12" becomes "page: 12". A null column leaves
                    // mPagenum null, and setupLookupHeader then hides the page view.
                    mPagenum = pagenumber != null ? "page: " + pagenumber : null;
                    // A stored time of 0 makes getTimeStringFromDB return null, so no "added on:"
                    // text is built.
                    String lastUpdated = getTimeStringFromDB(cursor.getLong(cursor.getColumnIndex("lastupdated")));
                    mLastUpdated = lastUpdated != null ? "added on: " + lastUpdated : null;
                    mWordContext = cursor.getString(cursor.getColumnIndex("lookup_context"));
                    if (mWordContext != null) {
                        // Newlines become spaces, the result is trimmed, then wrapped in ellipses:
                        // "the\nquick fox" becomes "...the quick fox...".
                        mWordContext = "..." + mWordContext.replaceAll("\n"," ").trim() + "...";
                    }
                    mBookEan = cursor.getString(cursor.getColumnIndex("ean"));
                    mRmsdkStartLoc = cursor.getString(cursor.getColumnIndex("rmsdk_start_loc"));
                    mRmsdkEndLoc = cursor.getString(cursor.getColumnIndex("rmsdk_end_loc"));

                }
                // The cursor is closed once its values are copied into fields, because nothing
                // reads from it later.
                cursor.close();
            }
        }
        else {
            mBookTitle = null;
            mPagenum = null;
            mLastUpdated = null;
            mWordContext = null;
            mBookEan = null;
            mRmsdkStartLoc = null;
            mRmsdkEndLoc = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dl_fragment_lookupword_detail, container, false);

        // An import request overrides any word, so the block below is skipped and only the
        // inflated layout is returned.
        if (mStartImportOnLaunch) {
            mLookupWord=null;
        }

        // Show the dummy content as text in a TextView.
        if (mItem != null) {
            ((TextView) rootView.findViewById(R.id.dl_lookupword_detail)).setText(mItem.content);
        }

        if (mLookupWord != null) {

            ((TextView) rootView.findViewById(R.id.dl_lookupword_detail)).setText(mLookupWord);
            rootView.findViewById(R.id.dl_lookupword_detail).setVisibility(View.VISIBLE);
            mLookupFullDefinitionView = (LookupFullDefinitionView)rootView.findViewById(R.id.dl_lookup_full_defn_view);
            // The definition view's main layout is forced to fill its parent. Existing params are
            // reused when present, and new ones are created only if none are set.
            View main = mLookupFullDefinitionView.findViewById(R.id.lookup_layout_main);
            RelativeLayout.LayoutParams mainLayoutParams = (RelativeLayout.LayoutParams)main.getLayoutParams();

            if (mainLayoutParams == null) {
                mainLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            } else {
                mainLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                mainLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

            }
            main.setLayoutParams(mainLayoutParams);
            // The header is filled from the fields loaded in onCreate before the definition view
            // is built for the term.
            setupLookupHeader(rootView, mBookEan, mBookTitle, mPagenum, mLastUpdated, mWordContext, mRmsdkStartLoc, mRmsdkEndLoc);
            mLookupFullDefinitionView.setupFullDefinitionView(LookupEpub.createTermOnly(mLookupWord));
            mLookupFullDefinitionView.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This view is null unless onCreateView found a word to show, hence the check here and in
        // onPause.
        if (mLookupFullDefinitionView != null) {
            mLookupFullDefinitionView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLookupFullDefinitionView != null) {
            mLookupFullDefinitionView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        NookApplication.watchMemoryLeaks(this);
    }

    /**
     * Resolves a stored identifier to a product. An all-digit string such as "12345" is looked up
     * as a locker product; anything with another character, such as "a1", is treated as
     * sideloaded. Returns null for empty input, or when the lookup gives no product or an invalid
     * one.
     */
    private Product getProductObject(final String eanOrCNS) {
        if (TextUtils.isEmpty(eanOrCNS))
            return null;

        boolean isSideload = !eanOrCNS.matches("^[0-9]+$");

        Log.d(TAG, "getProductObject " + eanOrCNS + ", is sideload: " + isSideload);

        Product product =  isSideload
                ? Products.getSideloadedProduct(getActivity(), eanOrCNS)
                : Products.newParcelableLockerProduct(getActivity(), eanOrCNS);

        return (product != null && product.isValid()) ? product : null;
    }

    /**
     * Fills the header views from the passed values. A null bookTitle hides the title, page and
     * context views and skips the cover entirely. The product resolved from ean decides whether
     * the context view and an "open book" link can launch the reader.
     */
    public void setupLookupHeader(View rootView, final String ean, String bookTitle, String pagenum, String lastUpdated, String wordContext, final String rmsdkStartLoc, final String rmsdkEndLoc) {
        final TextView bookTitleView = (TextView)rootView.findViewById(R.id.dl_book_title);
        if (bookTitle != null) {
            bookTitleView.setText(bookTitle);
            bookTitleView.setVisibility(View.VISIBLE);
        } else {
            bookTitleView.setVisibility(View.GONE);
        }

        final TextView pagenumView = (TextView)rootView.findViewById(R.id.dl_pagenum);
        // The page text is set only together with a book title. Only setText is called on this
        // branch, so the view's visibility comes from the layout.
        if (bookTitle != null && pagenum != null) {
            pagenumView.setText(pagenum);
        } else {
            pagenumView.setVisibility(View.GONE);
        }

        final TextView lastUpdatedView = (TextView)rootView.findViewById(R.id.dl_lastupdated);
        // With a null value the view keeps whatever text the layout gives it.
        if (lastUpdated != null) {
            lastUpdatedView.setText(lastUpdated);
        }

        final Product product = getProductObject(ean);
        // Openability is computed once here and captured by both click handlers. launchReader
        // checks it again when the user taps.
        final boolean isOpenable = product != null && product.isUserOpenable(getActivity());

        final TextView contextView = (TextView)rootView.findViewById(R.id.dl_lookup_context);

        if (bookTitle != null) {
            if (wordContext == null) {
                // Missing context becomes an empty string, so the "open book" link can still
                // appear on its own.
                wordContext = "";
            }
            SpannableStringBuilder contextString = new SpannableStringBuilder(wordContext);

            // bold the search term, won't be seen if wordContext is null
            StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);
            // Case-insensitive search for the first occurrence. For the word "Fox" in "...the
            // quick fox...", foundAt is 13 and the bold span covers characters 13 to 16.
            int foundAt = wordContext.toLowerCase().indexOf(mLookupWord.toLowerCase()); // the search term might not be the same case as the found term
            if (foundAt >= 0) {
                contextString.setSpan(bold, foundAt, foundAt + mLookupWord.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            // Tapping anywhere in the context view also opens the book, but only when it is
            // openable.
            contextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOpenable) {
                        launchReader(product , rmsdkStartLoc, rmsdkEndLoc);
                    }
                }
            });

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (isOpenable) {
                        launchReader(product , rmsdkStartLoc, rmsdkEndLoc);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // The link uses the dictionary link colour, and is underlined only in
                    // appliance mode.
                    ds.setColor(getResources().getColor(R.color.dictionary_link));
                    if(EpdUtils.isApplianceMode()) {
                        ds.setUnderlineText(true);
                    }
                }
            };

            if (isOpenable) {
                String openBookString = getResources().getString(R.string.dl_open_book);

                // A newline separates the link from non-empty context. With empty context, the
                // view holds only the link text.
                if (wordContext.length() > 0) {
                    contextString.append("\n");
                }

                // The clickable span starts where the builder ended, so it covers exactly the
                // appended link text.
                int begin = contextString.length();
                contextString.append(openBookString);
                contextString.setSpan(clickableSpan, begin, begin + openBookString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            contextView.setText(contextString);
        } else {
            contextView.setVisibility(View.GONE);
        }

        if (bookTitle != null) {

            final ViewGroup productContainer = (ViewGroup) rootView.findViewById(R.id.dl_book_cover_view);

            // draw the cover
            ProductView2.ProductMix mix = ProductView2.ProductMix.INTERESTS_ONLY;
            // The cover view is created once per container and reused on later calls.
            if (mProductView == null || mProductView.getParent() != productContainer) {
                // The cover view is built for this container, then added to it, so later calls can
                // find it as the container's child.
                mProductView = new ProductView2(getActivity(), productContainer, mix, 4, ProductView2.CoverSizeMode.MEDIUM);
                productContainer.addView(mProductView);
            }

            if (product != null) {
                // The view bound here is the container's first child, which is expected to be a
                // ProductView2.
                final ProductView2 productViewAtLaunch = (ProductView2) productContainer.getChildAt(0);

                final BadgeInfo.Builder builder = new BadgeInfo.Builder();
                builder.showTitleAuthorIfImageIsUnavailable();
                final BadgeInfo info = builder.create(product);

                // The badge shows title and author in place of the cover when no image is
                // available.
                productViewAtLaunch.bind(Boolean.TRUE, info);
                productContainer.setVisibility(View.VISIBLE);
            } else {
                // Without a resolved product, the cover area is hidden.
                productContainer.setVisibility(View.GONE);
            }
        }
        // The header section is made visible whether or not a book title was found.
        rootView.findViewById(R.id.dl_lookuphistory_header).setVisibility(View.VISIBLE);
    }

    /**
     * Launches the reader at the stored location only if the product is still openable at the
     * moment of the tap.
     */
    private void launchReader(Product product , String rmsdkStartLoc, String rmsdkEndLoc) {
        if (product.isUserOpenable(getActivity())) {
            ReaderUtils.launchReaderAtLocation(getActivity(), product , rmsdkStartLoc, rmsdkStartLoc, rmsdkEndLoc);
        }
    }

    /**
     * Formats a millisecond timestamp as the locale date, then one space, then the text DateUtils
     * produces with FORMAT_SHOW_TIME. It returns null for 0, which callers treat as "no date".
     */
    private String getTimeStringFromDB (long millis) {

        if (0 == millis) {
            Log.v(TAG, "INVALID - got zero for time in millis - returning");
            return null;
        }

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);

        // The formatter is created on first use and kept for later rows.
        if (mDateFormatter == null) {
            mDateFormatter = android.text.format.DateFormat.getDateFormat(LookupWordDetailFragment.this.getActivity());
        }
        String dateFormat = DateUtils.formatDateTime(getActivity(), millis, DateUtils.FORMAT_SHOW_TIME);
        return mDateFormatter.format(c.getTime()) + " " + dateFormat;
    }
}
