/*
 * Backs a single-select library picker that chooses a product as a shortcut target and writes no
 * library changes. Picking a product goes through getConfirmDialog, which stores the chosen EAN
 * and a subscription flag in resultIntent; the caller reads them back through getResultIntent.
 * Products with a subscription EAN get a two-option dialog (latest issue or this issue). All
 * others are resolved and confirmed at once.
 */
package com.lorvoro.lib.library.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile.ProfileInfo;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.LibraryConstants.MediaType;
import com.lorvoro.lib.library.LibraryConstants.SortType;
import com.lorvoro.lib.library.model.LibraryBaseViewModel.TitlesType;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryDao.DaoQueryType;
import com.lorvoro.library.common.dao.LibraryDao.ExtraFilter;
import com.lorvoro.library.common.dao.LibraryDao.IsInShelfExtraFilter;
import com.lorvoro.view.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SelectShortcutInterface implements ManageContentInterface {
    private Intent resultIntent;
    /**
     * Same tabs as the shelf picker except UNSUPPORTED, which is left out here.
     */
    private final LibraryConstants.MediaType []  desiredMediaType = {
            LibraryConstants.MediaType.ALL, 
            LibraryConstants.MediaType.BOOKS, 
            LibraryConstants.MediaType.MAGAZINES, 
            LibraryConstants.MediaType.NEWSPAPERS, 
            LibraryConstants.MediaType.KIDS, 
            LibraryConstants.MediaType.COMICS,
            LibraryConstants.MediaType.CATALOGS,
            LibraryConstants.MediaType.VIDEOS,
            LibraryConstants.MediaType.APPS,
            LibraryConstants.MediaType.DOCS
    };
    private final LibraryConstants.SortType []  desiredSortType = {
            LibraryConstants.SortType.MOST_RECENT, 
            LibraryConstants.SortType.TITLE, 
            LibraryConstants.SortType.AUTHOR,
    };

    @Override
    public boolean supportSelectAll() {
        return false;
    }

    @Override
    public boolean supportMultiSelect() {
        return false;
    }

    @Override
    public boolean supportShowDownloadItemOnlyFilter() {
        return true;
    }

    @Override
    public boolean supportShowSampleFilter() {
        return true;
    }

    @Override
    public boolean supportShowInShelfFilter() {
        return true;
    }

    @Override
    public boolean isProfileBased() {
        return true;
    }

    @Override
    public TitlesType getInitialType() {
        return TitlesType.ALL;
    }

    @Override
    public LibraryConstants.MediaType[] getDesiredMediaType() {
        return desiredMediaType;
    }

    @Override
    public LibraryConstants.SortType getDefaultSortType() {
        return null;
    }

    @Override
    public LibraryConstants.SortType[] getDesiredSortType() {
        return desiredSortType;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return null;
    }

    @Override
    public boolean isShowingProductTitle() {
        return false;
    }
    
    @Override
    public boolean isContentInitSelected(Product product) {
        return false;
    }

    @Override
    public boolean isContentSuggested(Product product) {
        return false;
    }

    @Override
    public String getExtraInfo(HashMap<String, Object> editProduct) {
        return null;
    }

    @Override
    public Object getProductInfo(Product product, MediaType card_filter,
            SortType sort_filter) {
        return null;
    }

    /**
     * Both limits are -1 here, unlike the shelf picker's 1 and 1000.
     */
    @Override
    public int getMaxLimitCount() {
        return -1;
    }

    @Override
    public int getMinLimitCount() {
        return -1;
    }

    @Override
    public int getUnQueriedSelectedCount(int queriedSelectedCount) {
        return 0;
    }

    @Override
    public String getActionString(int inShelfCount) {
        // do nothing
        return null;
    }

    @Override
    public boolean hasConfirmDialog() {
        return true;
    }

    @Override
    public void getConfirmDialog(Context context, Product product,
            OnClickListener listener) {
        if (product != null) {
            if (product.getSubscriptionEan() != null) {
                // Preset before the dialog opens because option 0 starts checked and the choice
                // listener fires only on a click. Pressing OK without touching the list still
                // yields the subscription target.
                setSelectShortcut(0, product);
                DialogInterface.OnClickListener shortcutListener = (dialog, which) -> {
                    // Index 0 selects the subscription; any other index selects the product
                    // itself.
                    int choiceIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    setSelectShortcut(choiceIndex, product);
                };
                ArrayList<CharSequence> options = new ArrayList<CharSequence>();
                options.add(context.getString(R.string.select_shortcut_latest_issue, product.getSubscriptionTitle()));
                options.add(context.getString(R.string.select_shortcut_current_issue));
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setSingleChoiceItems(options.toArray(new CharSequence[options.size()]),
                        0, shortcutListener);
                // OK and Cancel share the caller's listener, which tells them apart by the button
                // value.
                builder.setPositiveButton(R.string.button_ok, listener);
                builder.setNegativeButton(R.string.button_cancel, listener);
                // Dismissing by back or outside tap is reported as BUTTON2, the legacy alias of
                // the negative button, so the caller treats it like Cancel.
                builder.setOnCancelListener((dialog) -> listener.onClick(dialog, DialogInterface.BUTTON2));
                builder.show();
            }
            else
            {
                // Without a subscription, the product's own EAN is stored with the flag false. The
                // caller is then notified with a null dialog and BUTTON1, the positive-button
                // alias.
                setResultIntent(product.getEan(), false);
                if (listener != null) {
                    listener.onClick(null, DialogInterface.BUTTON1);
                }
            }
        }
    }

    @Override
    public void showLimitMessage(boolean isLeCount) {
        return;
    }

    @Override
    public Cursor queryContentInBackground(LibraryDao dao, ProfileInfo currentProfile, MediaType mediaType, SortType sortType) {
        // Unlike the shelf picker, no profile is set on the DAO and there is no NOT_DELETED
        // filter; only the in-shelf filter is applied.
        final Cursor cursor = dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(),
                DaoQueryType.WITHOUT_STACKS, new ExtraFilter[] {
                        new IsInShelfExtraFilter(currentProfile.getId()) });
        return cursor;
    }

    @Override
    public int executeEditInBackground(Context context, LibraryDao dao, ProfileInfo profile,
            HashMap<String, Object> editProducts, HashMap<String,Object> unQueryedItems, Set<String> addProducts, Set<String> removeProducts) {
        return 0;
    }

    private void setSelectShortcut(int which, Product product) {
        if (which == 0)
        {
            setResultIntent(product.getSubscriptionEan(), true);
        }
        else
        {
            setResultIntent(product.getEan(), false);
        }
    }
    
    private void setResultIntent(String ean, boolean isSubscription)
    {
        // Each call builds a new Intent, so the last choice made before confirming wins.
        resultIntent = new Intent();
        resultIntent.putExtra("product_details_ean", ean);
        resultIntent.putExtra("shortcut_is_subscription", isSubscription);
    }

    @Override
    public Intent getResultIntent() {
        return resultIntent;
    }

    @Override
    public void done() {
    }
}
