/*
 * Drives shelf content selection for both a new shelf and an existing one, chosen by whether the
 * launch extras carry a SHELF_ID. queryShelfItems first loads the shelf's current EANs once into
 * shelfEans and then returns a filtered product cursor with stacks. isInShelf and
 * getRemainingCount read that cached set. For a new shelf, onAddClicked opens a name dialog. A
 * non-empty name goes through an asynchronous NameCheckTask; a free name is stored and the confirm
 * listener is invoked, while a used name reopens the dialog. saveShelfContent then creates the
 * shelf if needed, removes deselected titles, adds new ones, reports analytics and sends a
 * shelf-changed notice. Many interface methods return fixed values such as null, false or the
 * limit 1000.
 */
package com.lorvoro.lib.library.manage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.google.android.material.textfield.TextInputEditText;
import com.lorvoro.app.CustomDialogFragment;
import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.lib.library.LibrarySection;
import com.lorvoro.lib.library.LibrarySortType;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.WrappedCursorHolder;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.view.NookDialog;
import com.lorvoro.view.SafeToast;
import com.peldavex.entity.ProductDTOKey;

import app.library.base.LibraryDataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.model.KidsMode;
import app.model.ProfileHelper;

import com.lorvoro.app.lib.R;

import tasks.NameCheckTask;

/**
 * This implementation implements the content selection for shelf view
 */
public class ShelfSelectContent implements ContentSelectInterface {
  private static final String TAG = "SelectShelfContentInterface";
  /**
   * Fixed at construction: true when the extras have no SHELF_ID key.
   */
  private final boolean isNewShelf;
  /**
   * Null for a new shelf; in that case loadShelfEans returns an empty set.
   */
  private final String shelfId;
  private final LibrarySection[] contentTypes = new LibrarySection[]{
      LibrarySection.ALL,
      LibrarySection.AUDIOBOOKS,
      LibrarySection.BOOKS,
      LibrarySection.CATALOGS,
      LibrarySection.COMICS,
      LibrarySection.KIDS,
      LibrarySection.MAGAZINES,
      LibrarySection.DOCS,
      LibrarySection.NEWSPAPERS,
      LibrarySection.UNSUPPORTED
  }; // Possible content types for current view

  private final LibrarySortType[] sortTypes = new LibrarySortType[]{
      LibrarySortType.MOST_RECENT,
      LibrarySortType.TITLE,
      LibrarySortType.AUTHOR,
  };
  /**
   * Starts from the SHELF_NAME extra and is replaced by a name that passed the duplicate check.
   */
  private String shelfName;
  /**
   * Stays null until the first queryShelfItems call, so isInShelf returns false and
   * getRemainingCount counts 0 before then.
   */
  private HashSet shelfEans;

  public ShelfSelectContent(Bundle intentExtras) {
    isNewShelf = !intentExtras.containsKey("SHELF_ID");
    shelfId = isNewShelf ? null : intentExtras.getString("SHELF_ID");
    shelfName = intentExtras.getString("SHELF_NAME");
  }

  @Override
  public IntentFilter getIntentFilter() {
    return null;
  }

  @Override
  public LibrarySortType getDefaultSort() {
    return null;
  }

  @Override
  public LibrarySortType[] getSortTypes() {
    return sortTypes;
  }

  @Override
  public LibrarySection[] getContentTypes() {
    return contentTypes;
  }

  @Override
  public boolean supportsSelection() {
    return true;
  }

  @Override
  public LibraryDataSource.TitlesType getTitlesType() {
    return LibraryDataSource.TitlesType.MANAGE_SHELF_CONTENT;
  }

  @Override
  public String getAddButtonLabel(int marked) {
    // A new shelf shows the add label with the marked count, while an existing shelf always shows
    // the update label.
    return isNewShelf
        ? NookApplication.getContext().getString(R.string.ab_add_btn, marked)
        : NookApplication.getContext().getString(R.string.update);
  }

  @Override
  public void showItemLimitToast(boolean isMax, int count) {
    Context context = NookApplication.getContext();
    String labelText;
    // With a positive count the limit message includes both the 1000 cap and the count. With zero
    // or less it shows only the cap. Both cases show the minimum message when isMax is false.
    if (count > 0) {
      labelText = isMax
          ? context.getString(R.string.bulk_manage_shelf_count_limit_mark,
              1000, count)
          : context.getString(R.string.bulk_manage_shelf_min_limit);
    } else {
      labelText = isMax
          ? context.getString(R.string.bulk_manage_shelf_count_limit,
              1000)
          : context.getString(R.string.bulk_manage_shelf_min_limit);
    }
    SafeToast.createFromText(context, labelText, Toast.LENGTH_LONG).show();
  }

  @Override
  public int getMaxItems() {
    return 1000;
  }

  @Override
  public boolean isSearchable() {
    return false;
  }

  @Override
  public boolean isSortEnabled() {
    return false;
  }

  @Override
  public Object toItem(Cursor c, LibrarySection mediaType, LibrarySortType sortType) {
    return null;
  }

  @Override
  public void onContentReady() {
  }

  @Override
  public boolean isInShelf(ProductDTOKey dtoKey) {
    return shelfEans != null && shelfEans.contains(dtoKey.getEan());
  }

  @Override
  public boolean isItemLocked(ProductDTOKey dtoKey) {
    return false;
  }

  @Override
  public int saveShelfContent(Context context, LibraryDao dao,
      ProfileHelper.AccountState accountState,
      Map<String, ProductDTOKey> previousSelection,
      Map<String, ProductDTOKey> willSelection,
      Set<String> addedItemSet, Set<String> deletedItemSet) {

    // The local id starts as the stored one and is replaced by the id returned from createShelf
    // when the shelf is new.
    String shelfId = this.shelfId;

    if (isNewShelf) {
      AnalyticsManager.reportLibraryModified("SCREATE", "NA", shelfName);
      shelfId = dao.createShelf(shelfName, false);
    }
    Log.d(TAG, "Deleting item = " + deletedItemSet.toString()
        + " from shelf = " + shelfId);
    // A null id, for example when createShelf returned none, ends the save with 0 before any
    // removal or addition.
    if (shelfId == null) {
      return 0;
    }

    dao.removeFromShelf(this.shelfId, deletedItemSet, false);
    Log.d(TAG, "Adding item = " + addedItemSet.toString()
        + " to shelf = " + shelfId);
    Cursor cursor = dao.queryShelfContent(shelfId);
    // When the shelf already has rows, only the titles splitShelfItems returns are added. For an
    // empty shelf or a null cursor, the whole added set is added.
    if (cursor != null && cursor.getCount() > 0) {
      Set items = splitShelfItems(dao, addedItemSet, cursor, shelfId);
      if (items.size() > 0) {
        dao.addToShelf(shelfId, items, false);
      }
    } else {
      dao.addToShelf(shelfId, addedItemSet, false);
    }
    // The content cursor is closed on both branches before the analytics report.
    if (cursor != null) {
      cursor.close();
    }

    AnalyticsManager.reportLibraryModified("SMANAGE",
      "NA",
      "NA",
      shelfName,
      addedItemSet.size(),
      deletedItemSet.size(),
      "NA");

    // Only an existing shelf gets its timestamp updated. Every path through this method returns 0.
    if (!isNewShelf) {
      dao.updateShelfTimestamp(shelfId);
    }
    dao.notifyShelfChanged();
    return 0;
  }

  public HashSet<String> splitShelfItems(LibraryDao dao, Set<String> addedItemSet,
      Cursor cursor, String shelfId) {
    // Each added item is checked against every cursor row from the first, so the work grows as
    // items times rows. An item matches when the first column's string contains it. Example: added
    // {A, B}, with one row containing A, passes {A} to deleteShelfItems and returns {B}.
    HashSet<String> deletedItemSet = new HashSet<>();
    HashSet<String> insertedItemSet = new HashSet<>(addedItemSet);
    for (String item : addedItemSet) {
      if (cursor != null && cursor.moveToFirst()) {
        do {
          if (cursor.getString(0).contains(item)) {
            deletedItemSet.add(item);
            insertedItemSet.remove(item);
          }
        } while (cursor.moveToNext());
      }
    }
    Log.d(TAG, "UpdateDeletedShelfItem: " + deletedItemSet + " InsertShelfItems: "
        + insertedItemSet);
    if (deletedItemSet.size() > 0) {
      dao.deleteShelfItems(shelfId, deletedItemSet, false);
    }
    return insertedItemSet;
  }

  private void checkShelfNameAndSave(final Context context,
      final OnClickListener confirmListener, final String shelfName) {
    // The check runs asynchronously, and the task's callback delivers the name-used flag to
    // onNameChecked.
    new NameCheckTask(LibraryApplication.getDao(), shelfName,
        (result, strings) -> onNameChecked(context, confirmListener, shelfName, result, strings))
        .execute();
  }

  private void onNameChecked(
      Context context, OnClickListener confirmListener, String shelfName, boolean nameUsed,
      Object result) {
    // A used name reopens the dialog prefilled with it and with the duplicate message. A free name
    // is stored, and the listener is called with a null dialog and BUTTON_POSITIVE.
    if (nameUsed) {
      showNameDialog(context, confirmListener, shelfName, true, false);
    } else {
      this.shelfName = shelfName;
      confirmListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
    }
  }

  private void showNameDialog(
      Context context,
      OnClickListener onConfirm,
      String currentName,
      boolean isDuplicated,
      boolean isEmptyName) {
    ManageContentActivity activity =
        context instanceof ManageContentActivity
            ? (ManageContentActivity) context
            : null;
    // Nothing is shown unless the context is a live ManageContentActivity, so the dialog quietly
    // does not appear from any other context.
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      return;
    }
    // The dialog is built lazily by the fragment. Cancelling it sets the activity's soft input
    // mode to always hidden.
    CustomDialogFragment.showFunctionDialog(activity.getSupportFragmentManager(), null,
            dialog -> buildNameDialog(activity, isDuplicated, context, currentName, isEmptyName,
                onConfirm, dialog))
        .setOnCancelListener(dialog -> setShelfDialogInputMode(activity, dialog));
  }

  private static void setShelfDialogInputMode(ManageContentActivity activity,
      DialogInterface dialog) {
    activity.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  private Dialog buildNameDialog(ManageContentActivity activity, boolean isDuplicated,
      Context context, String currentName, boolean isEmptyName, OnClickListener onConfirm,
      CustomDialogFragment dialog) {

    View layout = LayoutInflater.from(activity).inflate(R.layout.cv_dialog_shelf_name, null);
    // The duplicate notice shows the rejected name, and the empty-name warning is shown on its own
    // flag. Both flags can be set at once.
    if (isDuplicated) {
      TextView textView = layout.findViewById(R.id.shelf_name_duplicated);
      if (textView != null) {
        textView.setText(context.getString(R.string.manage_shelf_duplicated_name, currentName));
        textView.setVisibility(View.VISIBLE);
      }
    }
    if (isEmptyName) {
      TextView warning = layout.findViewById(R.id.no_name_message);
      warning.setVisibility(View.VISIBLE);
    }
    final TextInputEditText shelfNameInput = layout.findViewById(R.id.shelf_name_input);
    shelfNameInput.setText(currentName);

    final Dialog dialog2 =
        new NookDialog.DialogBuilder(activity, R.style.Theme_Nook_V5_Dialog_WithMinSize)
            .setTitle(R.string.my_shelves_create_new_shelf)
            .setView(layout)
            .setNegativeButton(R.string.button_cancel, (dialog1, which) -> {
              onNameDialogCancel(shelfNameInput, dialog1, which);
            })
            .setPositiveButton(R.string.btn_save,
                (dialog1, which) -> {
                  onNameDialogSave(shelfNameInput, context, onConfirm, currentName, isDuplicated,
                      dialog1, which);
                })
            .setCancelable(true)
            .setOnDismissListener(dialog1 -> onNameDialogDismiss(shelfNameInput, dialog1))
            .create();

    // The keyboard is shown when the dialog appears and hidden on dismiss, cancel and a successful
    // save.
    dialog2.setOnShowListener(dialog1 -> onNameDialogShow(shelfNameInput, dialog1));
    dialog2.setCanceledOnTouchOutside(true);
    return dialog2;
  }

  private void onNameDialogShow(TextInputEditText shelfNameInput, DialogInterface dialog1) {
    showKeyboard(shelfNameInput);
  }

  private void onNameDialogDismiss(TextInputEditText shelfNameInput, DialogInterface dialog1) {
    hideKeyboard(shelfNameInput);
  }

  private void onNameDialogSave(TextInputEditText shelfNameInput, Context context,
      OnClickListener onConfirm, String currentName, boolean isDuplicated, DialogInterface dialog1,
      int which) {
    String name = shelfNameInput.getText().toString().trim();
    // The emptiness check runs on the trimmed text. An empty
    // entry reopens the dialog with the earlier name and keeps the duplicate flag.
    if (TextUtils.isEmpty(name)) {
      showNameDialog(context, onConfirm, currentName, isDuplicated, true);
    } else {
      // The keyboard is hidden right after the check starts, before the asynchronous result
      // arrives.
      checkShelfNameAndSave(context, onConfirm, name.trim());
      hideKeyboard(shelfNameInput);
    }
  }

  private void onNameDialogCancel(TextInputEditText shelfNameInput, DialogInterface dialog1,
      int which) {
    hideKeyboard(shelfNameInput);
  }

  private HashSet<String> loadShelfEans(LibraryDao dao) {
    // For a new shelf there is nothing to load, so an empty set comes back. The cursor is closed
    // in finally even when reading fails.
    if (TextUtils.isEmpty(shelfId)) {
      return new HashSet<>();
    }
    Cursor cursor = null;
    try {
      cursor = dao.getShelfEans(shelfId);
      int size = cursor != null ? cursor.getCount() : 0;
      HashSet<String> set = new HashSet<>(size);
      if (cursor != null && cursor.moveToFirst()) {
        do {
          set.add(cursor.getString(0));
        } while (cursor.moveToNext());
      }
      return set;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  @Override
  public Cursor queryShelfItems(LibraryDao dao, ProfileHelper.AccountState account,
      LibrarySection mediaType, LibrarySortType sortType) {
    // The account is set on the DAO before both the shelf EAN load and the product query, so both
    // use this account and profile.
    dao.setAccount(account.getAccountId(), account.getProfileId());
    if (shelfEans == null) {
      shelfEans = loadShelfEans(dao);
    }
    final List<LibraryDao.QueryFilter> filterList = new ArrayList<>();
    filterList.add(LibraryDao.ProductFilter.NOT_DELETED);
    filterList.add(LibraryDao.ProductFilter.SHOW_EVERYTHING_ELSE);
    filterList.add(new LibraryDao.ShelfFilter(account.getAccountId()));
    filterList.add(LibraryDao.ProductFilter.DTO_KEY_ONLY);
    // With a kids profile active, only sideloaded products are added to the filters.
    if (KidsMode.isKidsProfileActive(NookApplication.getContext(), account.getAccountId())) {
      filterList.add(LibraryDao.ProductFilter.ONLY_SIDELOADED);
    }
    LibraryDao.QueryFilter[] filters = new LibraryDao.QueryFilter[filterList.size()];
    filterList.toArray(filters);
    WrappedCursorHolder cursorHolder =
        dao.queryProducts(
            mediaType.getDaoMediaType(),
            sortType.getDaoSortType(),
            LibraryDao.StackOption.WITH_STACKS,
            filters);
    // finishQuery is called right after the query, and the returned holder is passed back as the
    // cursor.
    dao.finishQuery();
    return cursorHolder;
  }

  @Override
  public String buildTagSummary(Map<String, ProductDTOKey> selection) {
    return null;
  }

  @Override
  public boolean isAddMode() {
    return isNewShelf;
  }

  @Override
  public int getRemainingCount(int selectedCount) {
    // Counts shelf titles not covered by the current selection, floored at zero. For example, 10
    // shelf EANs with 3 selected give 7, and 12 selected give 0.
    int count = shelfEans == null ? 0 : shelfEans.size();
    int removeCount = count - selectedCount;
    return Math.max(removeCount, 0);
  }

  @Override
  public void onAddClicked(Context context, Product product, OnClickListener onConfirm) {
    // For an existing shelf nothing happens, and onConfirm is not called here.
    if (isNewShelf) {
      showNameDialog(context, onConfirm, "", false, false);
    }
  }

  private void showKeyboard(EditText editText) {
    if (editText == null) {
      return;
    }
    InputMethodManager manager = (InputMethodManager) editText.getContext()
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    if (manager != null) {
      // The flag 1 is InputMethodManager.SHOW_IMPLICIT.
      manager.showSoftInput(editText, 1);
    }
  }

  private void hideKeyboard(EditText editText) {
    if (editText == null) {
      return;
    }
    InputMethodManager manager = (InputMethodManager) editText.getContext()
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    if (manager != null) {
      manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
  }

  @Override
  public Intent getLaunchIntent() {
    return null;
  }
}
