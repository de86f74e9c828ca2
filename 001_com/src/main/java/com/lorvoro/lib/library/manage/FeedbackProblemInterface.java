/*
 * Configures a single-selection product picker for reporting a problem with a title. It offers
 * seven media sections and three sort orders, and it queries products one by one, without stacks,
 * under the account's content filter. When the selection is applied, applyChanges looks up each
 * chosen key's Product by EAN and joins one info line per product into a text block. It also
 * records the first EAN it resolves on the shared analytics feedback data. The text is stored
 * under "BookData" in a new Intent, so getResultIntent only has a value after applyChanges has
 * run.
 */
package com.lorvoro.lib.library.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;

import datasource.LibraryDataSource;
import model.NavigatorSettings;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.util.ProductInfoUtils;
import com.lorvoro.lib.library.LibrarySection;
import com.lorvoro.lib.library.LibrarySortType;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryDao.MediaFilter;
import com.lorvoro.library.common.dao.LibraryDao.QueryExtra;
import com.lorvoro.library.common.dao.LibraryDao.ResultShape;
import com.lorvoro.library.common.dao.LibraryDao.SortFilter;
import com.lorvoro.library.common.dao.LibraryDao.StackFilter;
import com.lorvoro.library.common.dao.LibraryDao.StackMode;
import com.lorvoro.usage.AnalyticsManager;
import com.peldavex.entity.ProductDTOKey;

import com.lorvoro.app.lib.R;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FeedbackProblemInterface implements ContentSelectInterface {
   private final LibrarySection[] feedbackMediaTypes;
   private final LibrarySortType[] feedbackSortTypes;
   /**
    * Null until the first applyChanges call. Each later call replaces it with a new Intent rather
    * than adding to the old one.
    */
   private Intent resultIntent;

   public FeedbackProblemInterface() {
      this.feedbackMediaTypes = new LibrarySection[]{LibrarySection.AUDIOBOOKS, LibrarySection.BOOKS, LibrarySection.CATALOGS, LibrarySection.COMICS, LibrarySection.KIDS, LibrarySection.MAGAZINES, LibrarySection.NEWSPAPERS};
      this.feedbackSortTypes = new LibrarySortType[]{LibrarySortType.MOST_RECENT, LibrarySortType.TITLE, LibrarySortType.AUTHOR};
   }

   private void storeBookData(String data) {
      this.resultIntent = new Intent();
      this.resultIntent.putExtra("BookData", data);
   }

   @Override
   public LibrarySection[] getSections() {
      return this.feedbackMediaTypes;
   }

   @Override
   public LibrarySortType[] getSortTypes() {
      return this.feedbackSortTypes;
   }

   @Override
   public LibrarySortType getDefaultSortType() {
      return null;
   }

   @Override
   public boolean allowsMultiSelect() {
      return false;
   }

   @Override
   public boolean supportsSelectAll() {
      return false;
   }

   @Override
   public void onItemAction(Context context, Product product, DialogInterface.OnClickListener listener) {
   }

   @Override
   public boolean isSelectionLocked(ProductDTOKey product) {
      return false;
   }

   @Override
   public void onSelectionCleared() {
   }

   @Override
   public Intent getResultIntent() {
      return this.resultIntent;
   }

   @Override
   public LibraryDataSource.TitlesType getTitlesType() {
      return LibraryDataSource.TitlesType.ALL;
   }

   @Override
   public boolean isSelectable() {
      return true;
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
      return -1;
   }

   @Override
   public void showLimitMessage(boolean shelf, int contentType) {
   }

   /**
    * The label is the OK string whatever itemCount is.
    */
   @Override
   public String getButtonLabel(int itemCount) {
      Context ctx = NookApplication.getContext();
      String label = ctx.getString(R.string.button_ok);
      return label;
   }

   @Override
   public IntentFilter getIntentFilter() {
      return null;
   }

   @Override
   public boolean isInitiallySelected(ProductDTOKey product) {
      boolean inShelf = false;
      return inShelf;
   }

   @Override
   public String getSummary(Map<String, ProductDTOKey> shelvesToRemove) {
      return null;
   }

   @Override
   public Cursor queryCursor(LibraryDao dao, NavigatorSettings.AccountState info, LibrarySection productsShowing, LibrarySortType sortType) {
      MediaFilter mediaFilter = productsShowing.getDaoMediaType();
      SortFilter sortFilter = sortType.getDaoSortType();
      // Products are listed one by one rather than grouped into stacks, while the account's
      // content filter still narrows the rows.
      StackMode stackMode = StackMode.WITHOUT_STACKS;
      StackFilter stackFilter = new StackFilter(info.getContentFilter());
      // Adds a stackTitle column: rows with isSubscription=1 take their subscriptionTitle and all
      // other rows take their title.
      QueryExtra extra = new QueryExtra(null, "(CASE WHEN isSubscription=1 THEN subscriptionTitle ELSE title END) AS stackTitle");
      // Only the DTO key shape is requested here; applyChanges later loads the full Product by
      // EAN.
      return dao.queryProducts(mediaFilter, sortFilter, stackMode, stackFilter, ResultShape.DTO_KEY_ONLY, extra);
   }

   @Override
   public Object readRowTag(Cursor cursor, LibrarySection productsShowing, LibrarySortType sortType) {
      return null;
   }

   /**
    * An id adds a line only if it is in shelvesToCheck, also has an entry in keysToAdd, and its
    * EAN resolves through ProductHelper. For example, with shelvesToCheck {a, b, c}, keysToAdd
    * holding a and b, and only a resolving, the text is one info line ending in a newline. Returns
    * 0 in every case.
    */
   @Override
   public int applyChanges(Context ctx, LibraryDao dao, NavigatorSettings.AccountState info, Map<String, ProductDTOKey> originalKeysById, Map<String, ProductDTOKey> keysToAdd, Set<String> shelvesToCheck, Set<String> removeFromShelfProduct) {
      StringBuilder sb = new StringBuilder();
      String bn = null;
      Iterator<String> keyIterator = shelvesToCheck.iterator();

      while(keyIterator.hasNext()) {
         String key = keyIterator.next();
         ProductDTOKey product = keysToAdd.get(key);
         Product p = null;
         if (product != null) {
            p = ProductHelper.getProduct(ctx, product.getEan());
         }

         if (p != null) {
            Context appContext = NookApplication.getContext();
            String productInfo = ProductInfoUtils.getProductInfo(appContext, p, null);
            sb.append(productInfo).append("\n");
            // Keeps the first resolved EAN in the set's iteration order; later products only add
            // text.
            if (TextUtils.isEmpty(bn)) {
               bn = product.getEan();
            }
         }
      }

      // When no product resolved, the analytics EAN is left at whatever value it held before.
      if (!TextUtils.isEmpty(bn)) {
         AnalyticsManager.getSendFeedbackData().mEAN = bn;
      }

      // Runs even when no product resolved, storing an empty string, so the result intent is
      // non-null after any call.
      this.storeBookData(sb.toString());
      return 0;
   }
}
