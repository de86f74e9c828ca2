/*
 * ShortcutManageMode is a single-select ContentSelectInterface for picking one title for a
 * shortcut; its result is an Intent holding the chosen EAN and whether it names a subscription.
 * queryItems lists the current profile's products with DTO keys only. showConfirmDialog builds
 * that Intent: a title without a subscription EAN sets it at once and reports a positive click,
 * while a subscription title opens a two-choice dialog whose checked row picks the subscription or
 * the single issue. Cancelling clears the Intent, and getResultIntent returns whatever is current.
 */
package com.lorvoro.lib.library.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import app.model.ProfileHelper;

import com.bn.nook.model.product.Product;
import com.lorvoro.lib.library.MediaType;
import com.lorvoro.lib.library.SortOrder;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.view.NookDialog;
import com.peldavex.entity.ProductDTOKey;

import app.library.base.LibraryDataSource;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import com.lorvoro.app.lib.R;

public class ShortcutManageMode implements ContentSelectInterface {
    private final MediaType[] mediaTypes = new MediaType[]{MediaType.ALL, MediaType.AUDIOBOOKS, MediaType.BOOKS, MediaType.CATALOGS, MediaType.COMICS, MediaType.KIDS, MediaType.MAGAZINES, MediaType.DOCS, MediaType.NEWSPAPERS};
    private final SortOrder[] sortTypes = new SortOrder[]{SortOrder.MOST_RECENT, SortOrder.TITLE, SortOrder.AUTHOR};
    /**
     * shortcutIntent should be null when the shortcut is NOT set
     */
    private Intent shortcutIntent;
    /**
     * Dialog row positions: 0 is the latest-issue (subscription) row and 1 the current-issue row;
     * defaultFlag preselects row 0.
     */
    private final int noneFlag = 0;
    private final int singleFlag = 1;
    private final int defaultFlag = noneFlag;

    @Override
    public boolean isItemPreselected(ProductDTOKey item) {
        return false;
    }

    @Override
    public Cursor queryItems(LibraryDao dao, ProfileHelper.AccountState profile, MediaType mediaType, SortOrder sortOrder) {
       // Unlike a null-guarded query, this dereferences mediaType, sortOrder and profile directly,
       // so all three must be non-null; results are limited to the profile's id.
       return dao.queryProducts(mediaType.getDaoMediaType(), sortOrder.getDaoSortType(),
                LibraryDao.StackMode.WITHOUT_STACKS, new LibraryDao.ProfileFilter(profile.getProfileId()), LibraryDao.QueryFlag.DTO_KEY_ONLY);
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public String sumTagSizes(Map<String, ProductDTOKey> itemsToTag) {
        return null;
    }

    @Override
    public int computeTagSpace(int sumTagSpace) {
        return 0;
    }

    @Override
    public void onSelectionChanged(boolean isSelected, int count) {

    }

    @Override
    public boolean showsSizes() {
        return false;
    }

    @Override
    public boolean hasActionLabel() {
        return false;
    }

    @Override
    public boolean showsMediaFilter() {
        return true;
    }

    @Override
    public String getActionLabel(int count) {
        return null;
    }

    @Override
    public void release() {

    }

    @Override
    public int applySelection(Context context, LibraryDao dao, ProfileHelper.AccountState profile, Map<String, ProductDTOKey> selectedDownload, Map<String, ProductDTOKey> selectedUnDownload, Set<String> selectedItems, Set<String> unselectedItems) {
        return 0;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return null;
    }

    @Override
    public Intent getResultIntent() {
        return shortcutIntent;
    }

    @Override
    public int getDefaultPosition() {
        return -1;
    }

    @Override
    public LibraryDataSource.TitlesType getDefaultTitlesType() {
        return LibraryDataSource.TitlesType.ALL;
    }

    @Override
    public void showConfirmDialog(Context context, Product selectedProduct, DialogInterface.OnClickListener callBackClickListener) {
        // A null product does nothing and never calls the listener.
        if (selectedProduct != null) {
            if (selectedProduct.getSubscriptionEan() != null) {
                // The Intent is preset for the default row before the dialog opens, so pressing OK
                // without touching the list yields the subscription shortcut.
                setShortcutFromChoice(defaultFlag, selectedProduct);

                DialogInterface.OnClickListener onClickHandler = (dialog, which) -> onShortcutItemClicked(selectedProduct, dialog, which);

                ArrayList<CharSequence> items=new ArrayList<CharSequence>();

                // The order of these two rows must match noneFlag and singleFlag; the first is
                // formatted with the subscription title.
                items.add(context.getString(R.string.select_shortcut_latest_issue, selectedProduct.getSubscriptionTitle()));
                items.add(context.getString(R.string.select_shortcut_current_issue));

                // The listener's positive button gets the Intent as last set by the row handler;
                // the negative button and a cancel both clear it to null before notifying the
                // caller.
                new NookDialog.Builder(context)
                        .setSingleChoiceItems(items.toArray(new CharSequence[items.size()]), defaultFlag, onClickHandler)
                        .setPositiveButton(R.string.button_ok, callBackClickListener)
                        .setNegativeButton(R.string.button_cancel, (dialog, which) -> {
                            shortcutIntent = null;
                            if (callBackClickListener != null) {
                                callBackClickListener.onClick(dialog, which);
                            }
                        })
                        .setOnCancelListener(dialog -> {
                            shortcutIntent = null;
                            cancelShortcutDialog(callBackClickListener, dialog);
                        })
                        .show();
            } else {
                // A title without a subscription EAN gets its own EAN with the subscription flag
                // false, and the caller is told BUTTON_POSITIVE with a null dialog.
                putShortcutExtras(selectedProduct.getEan(), false);

                if (callBackClickListener != null) {
                    callBackClickListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                }
            }
        }
    }

    private void onShortcutItemClicked(Product selectedProduct,
                                       DialogInterface dialog, int whichButton) {
        // Reads the checked row from the dialog's list instead of using whichButton.
        int index = ((NookDialog)dialog).getListView().getCheckedItemPosition();
        setShortcutFromChoice(index, selectedProduct);
    }

    private static void cancelShortcutDialog(DialogInterface.OnClickListener callBackClickListener, DialogInterface dialog) {
        callBackClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }

    private void putShortcutExtras(String ean, boolean isPeriodicalSubscription) {
        // Each call creates a new Intent, so extras from an earlier choice never carry over.
        shortcutIntent = new Intent();
        shortcutIntent.putExtra("product_details_ean", ean);
        shortcutIntent.putExtra("shortcut_is_subscription", isPeriodicalSubscription);
    }

    private void setShortcutFromChoice(int index, Product selectedProduct) {
        // Row 0 maps to the subscription EAN with true; row 1 or any other value maps to the
        // product's own EAN with false, so a checked position of -1 also gives the single-issue
        // shortcut.
        switch (index) {
            case noneFlag:
                putShortcutExtras(selectedProduct.getSubscriptionEan(), true);
                break;
            case singleFlag:
            default:
                putShortcutExtras(selectedProduct.getEan(), false);
                break;
        }
    }

    @Override
    public SortOrder getDefaultSortType() {
        return null;
    }

    @Override
    public boolean isItemExcluded(ProductDTOKey info) {
        return false;
    }

    @Override
    public MediaType[] getMediaTypes() {
        return mediaTypes;
    }

    @Override
    public SortOrder[] getSortTypes() {
        return sortTypes;
    }

    @Override
    public Object readItem(Cursor c, MediaType type, SortOrder sort) {
        return null;
    }
}
