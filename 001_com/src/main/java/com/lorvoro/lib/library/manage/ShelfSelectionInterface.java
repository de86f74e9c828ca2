/*
 * Runs a shelf picker that assigns one product, given by EAN at construction, to the user's
 * shelves. queryCursor lists shelves with an isInShelf column computed from that product's shelf
 * items, and readRowTag turns each row into a ShelfEntry. isInitiallySelected and applyChanges
 * read that entry back from each key's tag. applyChanges inserts the product into checked shelves,
 * deletes it from reset ones, marks each touched shelf modified, reports analytics per change and
 * notifies shelf listeners. Toasts are posted through a Handler on the main looper, so they can be
 * raised from whatever thread applies the changes.
 */
package com.lorvoro.lib.library.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import datasource.LibraryDataSource;
import model.NavigatorSettings;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.lorvoro.lib.library.LibrarySection;
import com.lorvoro.lib.library.LibrarySortType;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryDao.MediaFilter;
import com.lorvoro.library.common.dao.LibraryDao.QueryExtra;
import com.lorvoro.library.common.dao.LibraryDao.ResultShape;
import com.lorvoro.library.common.dao.LibraryDao.SortFilter;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.view.SafeToast;
import com.peldavex.entity.ProductDTOKey;

import com.lorvoro.app.lib.R;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ShelfSelectionInterface implements ContentSelectInterface {
   private final String productEan;
   private final LibrarySection[] shelfTypes;
   private final LibrarySortType[] shelfSortTypes;
   private final android.os.Handler mainHandler;

   public ShelfSelectionInterface(String bn) {
      this.shelfTypes = new LibrarySection[]{LibrarySection.MY_SHELVES};
      this.shelfSortTypes = new LibrarySortType[]{LibrarySortType.MOST_RECENT, LibrarySortType.SHELF_NAME, LibrarySortType.SHELF_NAME_Z_A, LibrarySortType.CUSTOM};
      this.mainHandler = new Handler(Looper.getMainLooper());
      this.productEan = bn;
   }

   /**
    * Used only for debug log text; the int shelf id passed in comes from parsing
    * ShelfEntry.shelfId.
    */
   private int countItemsInShelf(LibraryDao dao, long accountId, int shelfId) {
      int count = dao.getShelfItemCount(shelfId, accountId);
      return count;
   }

   @Override
   public LibrarySection[] getSections() {
      return this.shelfTypes;
   }

   @Override
   public LibrarySortType[] getSortTypes() {
      return this.shelfSortTypes;
   }

   @Override
   public LibrarySortType getDefaultSortType() {
      return LibrarySortType.MOST_RECENT;
   }

   @Override
   public boolean supportsSelectAll() {
      return true;
   }

   @Override
   public void onSelectionCleared() {
   }

   @Override
   public void onItemAction(Context context, Product product, DialogInterface.OnClickListener listener) {
   }

   @Override
   public Intent getResultIntent() {
      return null;
   }

   @Override
   public LibraryDataSource.TitlesType getTitlesType() {
      return LibraryDataSource.TitlesType.SHELVES;
   }

   @Override
   public boolean isSelectable() {
      return true;
   }

   @Override
   public boolean allowsMultiSelect() {
      return false;
   }

   @Override
   public boolean isReadOnly() {
      return false;
   }

   @Override
   public int getSortOrder(int listType) {
      return 0;
   }

   @Override
   public int getMaxSelectionCount() {
      // Matches the 1000 figure quoted in the count-limit strings of showLimitMessage.
      return 1000;
   }

   /**
    * With contentType above zero and shelf set, the message quotes both the 1000 limit and
    * contentType. With shelf unset, the minimum-limit message is shown whatever contentType is.
    * With contentType zero or less and shelf set, only the 1000 limit is quoted.
    */
   @Override
   public void showLimitMessage(boolean shelf, int contentType) {
      String message = "";
      Context ctx = NookApplication.getContext();
      if (contentType > 0) {
         if (shelf) {
            message = ctx.getString(R.string.bulk_manage_shelf_count_limit_mark, 1000, contentType);
         } else {
            message = ctx.getString(R.string.bulk_manage_shelf_min_limit);
         }
      } else if (shelf) {
         message = ctx.getString(R.string.bulk_manage_shelf_count_limit, 1000);
      } else {
         message = ctx.getString(R.string.bulk_manage_shelf_min_limit);
      }

      SafeToast.createFromText(ctx, message, 1).show();
   }

   @Override
   public boolean isInitiallySelected(ProductDTOKey product) {
      // The tag must be a ShelfEntry or null, since any other tag type throws ClassCastException
      // on this cast. A null tag means not selected.
      ShelfSelectionInterface.ShelfEntry entry = (ShelfSelectionInterface.ShelfEntry)product.getTag();
      boolean selected = false;
      if (entry != null) {
         selected = entry.inShelf;
      }

      return selected;
   }

   @Override
   public String getSummary(Map<String, ProductDTOKey> shelvesToRemove) {
      return null;
   }

   @Override
   public Cursor queryCursor(LibraryDao dao, NavigatorSettings.AccountState info, LibrarySection productsShowing, LibrarySortType type) {
      MediaFilter mediaFilter = productsShowing.getDaoMediaType();
      SortFilter sortFilter = type.getDaoSortType();
      String where = "";
      // Extra column telling whether the product is already on each shelf
      String escapedEan = String.valueOf(this.productEan).replace("'", "''");
      // The EAN goes into the literal with single quotes doubled, so ab'c appears as 'ab''c', and
      // a null EAN appears as the text null. Shelf items whose sync_status is 3 or 6 are ignored,
      // so a shelf holding only such rows for this EAN gets isInShelf 0.
      String extraSelection = "CASE WHEN shelf_id IN (SELECT shelf_id FROM SHELF_ITEM WHERE library_item_id IS '" + escapedEan + "' AND sync_status NOT IN (3,6)) THEN 1 ELSE 0 END AS isInShelf";
      QueryExtra queryExtra = new QueryExtra(where, extraSelection);
      return dao.queryShelves(mediaFilter, sortFilter, queryExtra, ResultShape.DTO_KEY_ONLY);
   }

   @Override
   public Object readRowTag(Cursor cursor, LibrarySection productsShowing, LibrarySortType sortType) {
      // Both columns are read by name, so they must be in the projection; isInShelf comes from the
      // extra selection in queryCursor. Any positive value counts as being on the shelf.
      int shelfcolId = cursor.getColumnIndex("shelf_id");
      String shelfId = cursor.getString(shelfcolId);
      int shelfcolMapId = cursor.getColumnIndex("isInShelf");
      boolean isInShelf = cursor.getInt(shelfcolMapId) > 0;
      return new ShelfSelectionInterface.ShelfEntry(shelfId, isInShelf);
   }

   @Override
   public boolean isSelectionLocked(ProductDTOKey product) {
      boolean selected = false;
      return selected;
   }

   /**
    * Ids in shelvesToCheck are looked up in itemsToAdd, and ids in shelvesToReset in
    * shelvesToRemove. An id missing from its map, or whose key has no ShelfEntry tag, is skipped
    * without counting as a failure. Any caught exception clears success, which suppresses the
    * success toast. The return value is 0 in every case.
    */
   @Override
   public int applyChanges(Context ctx, LibraryDao dao, NavigatorSettings.AccountState info, Map<String, ProductDTOKey> shelvesToRemove, Map<String, ProductDTOKey> itemsToAdd, Set<String> shelvesToCheck, Set<String> shelvesToReset) {
      boolean success = true;
      Iterator<String> shelfId = shelvesToCheck.iterator();

      String bn;
      ShelfSelectionInterface.ShelfEntry key;
      while(shelfId.hasNext()) {
         bn = shelfId.next();
         ProductDTOKey product = itemsToAdd.get(bn);
         if (product == null) {
            key = null;
         } else {
            key = (ShelfSelectionInterface.ShelfEntry)product.getTag();
         }

         if (key != null) {
            // Precondition: key.shelfId must parse as an int, because this log line parses it
            // before the try block.
            Log.d("SelectAssignedShelfInterface", "Before inserting shelf item: " + this.productEan + ", ShelfName = " + dao.getShelfName(key.shelfId) + ", ItemCountInShelf = " + this.countItemsInShelf(dao, info.accountId, Integer.parseInt(key.shelfId)));

            try {
               // When the insert reports false, the existing row is updated instead. That shelf
               // still gets markShelfModified and an add analytics report.
               if (!dao.insertShelfItem(key.shelfId, this.productEan, false)) {
                  dao.updateShelfItem(key.shelfId, this.productEan, false);
               } else {
                  Log.d("SelectAssignedShelfInterface", "Inserted shelf item: " + this.productEan + ", ShelfName = " + dao.getShelfName(key.shelfId) + ", ItemCountInShelf = " + this.countItemsInShelf(dao, info.accountId, Integer.parseInt(key.shelfId)));
               }

               dao.markShelfModified(key.shelfId);
            } catch (Exception addError) {
               String shelfName = dao.getShelfName(key.shelfId);
               if (!TextUtils.isEmpty(shelfName)) {
                  this.postToastOnMainThread(ctx, ctx.getString(R.string.add_to_shelf_failure, new Object[]{shelfName}));
               }

               success = false;
               Log.d("SelectAssignedShelfInterface", "Failed to add item " + bn + " from shelf " + key.shelfId, addError);
               // Skips the analytics report for a shelf whose add threw; the remaining shelves are
               // still processed.
               continue;
            }

            AnalyticsManager.reportLibraryModified("SMANAGE", this.productEan, "NA", key.shelfId, 1, 0, "NA");
         }
      }

      boolean deleted = false;
      Iterator<String> resetIterator = shelvesToReset.iterator();

      while(resetIterator.hasNext()) {
         bn = resetIterator.next();
         ProductDTOKey removeKey = shelvesToRemove.get(bn);
         if (removeKey == null) {
            key = null;
         } else {
            key = (ShelfSelectionInterface.ShelfEntry)removeKey.getTag();
         }

         if (key != null) {
            try {
               // deleted is reassigned for every shelf. A false result is logged but, unlike an
               // exception, leaves success set; it only skips the analytics report below.
               deleted = dao.deleteShelfItem(key.shelfId, this.productEan, false);
               dao.markShelfModified(key.shelfId);
               Log.d("SelectAssignedShelfInterface", (deleted ? "Deleted" : "Failed to delete") + " shelf item: " + bn + " in shelf " + key.shelfId);
            } catch (Exception removeError) {
               String removeShelfName = dao.getShelfName(key.shelfId);
               if (!TextUtils.isEmpty(removeShelfName)) {
                  this.postToastOnMainThread(ctx, ctx.getString(R.string.remove_from_shelf_failure, new Object[]{removeShelfName}));
               }

               success = false;
               Log.d("SelectAssignedShelfInterface", "Failed to remove item " + bn + " from shelf " + key.shelfId, removeError);
               continue;
            }

            if (!deleted) {
               continue;
            }

            AnalyticsManager.reportLibraryModified("SMANAGE", this.productEan, "NA", key.shelfId, 0, 1, "NA");
         }
      }

      // The success toast appears only when no insert, update or delete threw. The
      // notifyShelfChanges call after this block runs whether or not anything failed.
      if (success) {
         dao.notifyShelfChanges();
         this.postToastOnMainThread(ctx, ctx.getString(R.string.assigned_to_shelf_success));
      }

      dao.notifyShelfChanges();
      return 0;
   }

   private void postToastOnMainThread(final Context ctx, final String message) {
      this.mainHandler.post(new Runnable() {
         public void run() {
            SafeToast.createFromText(ctx, message, 1).show();
         }
      });
   }

   @Override
   public String getButtonLabel(int itemCount) {
      Context ctx = NookApplication.getContext();
      String label = ctx.getString(R.string.btn_save);
      return label;
   }

   @Override
   public IntentFilter getIntentFilter() {
      return null;
   }

   /**
    * Per-row tag snapshot: the shelf id as read from the cursor string, and whether the product
    * was on that shelf when the query ran.
    */
   private static class ShelfEntry {
      final String shelfId;
      final boolean inShelf;

      ShelfEntry(String id, boolean selected) {
         this.shelfId = id;
         this.inShelf = selected;
      }
   }
}
