/*
 * Drives a screen for picking library titles in bulk. It loads a page of products, and the items
 * of one opened stack, through ManageContentRepository tasks, and publishes lists, tri-state check
 * boxes, counts and header text through LiveData. The first product result seeds the selection
 * maps initialSelected, selectedKeys and removedKeys. Later adds, removes and select-all edits
 * change selectedKeys, while pendingKeys holds keys reserved against the source's item limit.
 * Loads are debounced on a Handler, and an unchanged sort and search replays the cached result
 * through a fresh Promise. confirmAndStart sends the snapshot and the live selection to
 * executeAsync, then ends loading at once, on a timer or on a broadcast.
 */
package com.lorvoro.lib.library.manage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.model.ProfileHelper;

import async.Promise;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.KeyedProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.widget.TriBox;
import com.bn.nook.widget.TriBox.CheckState;
import com.lorvoro.bnaudiobooksdk.AudiobookSdkConfig;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.lib.library.LibraryPreferences;
import com.lorvoro.lib.library.LibrarySection;
import com.lorvoro.lib.library.LibrarySortType;
import com.lorvoro.lib.library.LibraryViewType;
import com.lorvoro.lib.library.ManageContentRepository;
import com.lorvoro.library.common.dao.LibraryDao;
import com.peldavex.entity.ProductDTOKey;

import library.LibraryDataSource;
import app.library.base.TitlesResult;

import media.MediaType;

import com.lorvoro.app.lib.R;

import app.ui.LibraryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class ManageContentViewModel extends LibraryDataSource {
   private static final String LOG_TAG = com.lorvoro.lib.library.manage.ManageContentViewModel.class.getSimpleName();
   /**
    * Per-mode strategy built from the launch bundle. Sections, titles, sort types, item limits,
    * user messages and the bulk action itself all come from it.
    */
   private final ContentSelectInterface source;
   /**
    * Read from the same bundle as source. When it is SelectArchiveProduct or
    * SelectUnarchiveProduct, filter, sort and view choices are restored from and saved to
    * preferences under its name.
    */
   private final ManageIntentHelper.ActionType pickMode;
   private final LibraryDao dao;
   private final LibraryPreferences preferences;
   /**
    * Account state read once in the constructor. Its profileId scopes the shelf item count used
    * for limit checks.
    */
   private final MutableLiveData shelfInfo;
   private final MutableLiveData filterType;
   private final MutableLiveData sortOption;
   private final MutableLiveData stackSortOption;
   private final MutableLiveData viewMode;
   private final MutableLiveData products;
   private final MutableLiveData stackProducts;
   /**
    * Selection snapshot from the first product load. It holds keys already in place before the
    * user edits anything, and they bypass the pending-limit check.
    */
   private final MutableLiveData initialSelected;
   /**
    * Live selection keyed by manage key. It stays null until the first product result arrives, and
    * several public methods do nothing while it is null.
    */
   private final MutableLiveData selectedKeys;
   /**
    * Keys the user has deselected. addProductToSelection and removeFromSelection read it without a
    * null check, so it must already be seeded by a product load.
    */
   private final MutableLiveData removedKeys;
   /**
    * Keys reserved by wouldExceedLimit and released on deselect. It is a ConcurrentHashMap because
    * the select-all thread and the download-cancel thread read or change it off the main thread.
    */
   private final Map pendingKeys = new ConcurrentHashMap();
   private final MutableLiveData selectState;
   private final MutableLiveData stackSelectState;
   private final MutableLiveData refreshing;
   private final MutableLiveData loading;
   private final MutableLiveData canPaginate;
   private final MutableLiveData finished;
   private final MutableLiveData titleText;
   private final MutableLiveData subtitleText;
   /**
    * Counter bumped whenever the selection or its check state changes, so observers can redraw
    * even when no list value changed.
    */
   private final MutableLiveData changeCount;
   private final MutableLiveData filters;
   private Handler handler;
   private BroadcastReceiver entitlementReceiver = null;
   /**
    * Result state pushed in through setResultState. The header and empty-message texts compare it
    * with 0.
    */
   private int listState;
   private String searchText;
   private Promise productLoadTask;
   private ManageContentRepository.SearchResult productResult;
   private String stackSearchText;
   private Promise stackLoadTask;
   private ManageContentRepository.LoadResult stackResult;
   private Promise bulkTask;
   /**
    * Last count result, kept for getPageState. It is package-private rather than private.
    */
   ManageContentRepository.CountResult pageState;
   private Product stackProduct;
   private Product selectedProduct;
   /**
    * Fallback timer action posted by onRefreshResult. RefreshReceiver cancels it when the awaited
    * broadcast arrives first.
    */
   private final Runnable completeRunnable = () -> {
      ManageContentViewModel.this.finishLoading();
   };
   /**
    * Debounced load action. scheduleLoad removes it and posts it again, so a burst of requests
    * produces one load.
    */
   private final Runnable loadRunnable = () -> {
      ManageContentViewModel.this.reloadProducts();
   };
   /**
    * Sections already asked for. tryAddFilter consults it to decide whether a load should also
    * collect selection keys.
    */
   private final HashSet requestedFilters = new HashSet();
   /**
    * Product and stack callbacks are reused for every task, so a cached replay and a fresh load
    * both end in the same handler.
    */
   private final Promise.ResultConsumer productCallback = result -> {
      ManageContentViewModel.this.onProductsLoaded((ManageContentRepository.SearchResult)result);
   };
   private final Promise.ResultConsumer stackCallback = result -> {
      ManageContentViewModel.this.onStackLoaded((ManageContentRepository.LoadResult)result);
   };

   /**
    * Order matters here: pickMode and source must be read from args before the filter, sort and
    * view values are derived from them.
    */
   public ManageContentViewModel(Bundle args) {
      this.shelfInfo = new MutableLiveData();
      this.filterType = new MutableLiveData();
      this.sortOption = new MutableLiveData();
      this.stackSortOption = new MutableLiveData();
      this.viewMode = new MutableLiveData();
      this.products = new MutableLiveData();
      this.stackProducts = new MutableLiveData();
      this.initialSelected = new MutableLiveData();
      this.selectedKeys = new MutableLiveData();
      this.selectState = new MutableLiveData();
      this.stackSelectState = new MutableLiveData();
      this.refreshing = new MutableLiveData();
      this.loading = new MutableLiveData();
      this.canPaginate = new MutableLiveData();
      this.finished = new MutableLiveData();
      this.titleText = new MutableLiveData();
      this.subtitleText = new MutableLiveData();
      this.changeCount = new MutableLiveData();
      this.removedKeys = new MutableLiveData();
      this.filters = new MutableLiveData();
      this.preferences = LibraryApplication.getPreferences();
      this.dao = LibraryApplication.getDao();
      this.handler = new Handler();
      this.shelfInfo.setValue(ProfileHelper.getAccountState(NookApplication.getContext().getContentResolver()));
      this.pickMode = ManageIntentHelper.getActionTypeFromBundle(args);
      this.source = ManageIntentHelper.createManageHandler(args);
      // In pick mode the saved per-action filter, sorts and view win. Otherwise the first section
      // and the titles-type defaults are used.
      if (this.isPickMode()) {
         this.filterType.setValue(this.getInitialFilter(this.pickMode));
         this.sortOption.setValue(this.getSortFor(this.pickMode));
         this.stackSortOption.setValue(this.getSortFor(this.pickMode));
         this.viewMode.setValue(this.getViewModeFor(this.pickMode));
      } else {
         this.filterType.setValue(this.source.getSections()[0]);
         this.sortOption.setValue(this.getDefaultSort());
         this.stackSortOption.setValue(this.getDefaultSort());
         // The view is resolved after sortOption is set, because resolveLayout reads the current
         // sort.
         this.viewMode.setValue(LibraryUtils.resolveLayout(this.preferences.getViewType(this.source.getTitlesType().name()), (LibrarySortType)this.sortOption.getValue(), this.source.getTitlesType()));
      }

      // LIST_WITHOUT_COVER is turned into LIST, so this screen always shows covers in list layout.
      if (this.viewMode.getValue() == LibraryViewType.LIST_WITHOUT_COVER) {
         this.viewMode.setValue(LibraryViewType.LIST);
      }

      this.loading.setValue(false);
      this.canPaginate.setValue(false);
      this.finished.setValue(false);
      this.changeCount.setValue(0);
      // The title starts with a count of 0 until the first reloadCounts result calls
      // applyPageState.
      this.titleText.setValue(this.source.getTitle(0));
      // searchText is still null here, so this queues the debounced reloadProducts rather than
      // running a search.
      this.scheduleLoad(NookApplication.getContext());
   }

   private boolean isUserSource() {
      return this.source instanceof ArchiveManageMode;
   }

   @Override
   public void setRefreshing(boolean doRefresh) {
      this.refreshing.setValue(doRefresh);
   }

   /**
    * Returns true only the first time a section is recorded. Once ALL is present, any section
    * other than ALL, ARCHIVED or UNSUPPORTED is refused. For example, the first loadProducts
    * passes ALL and gets true, so keys are collected; every later load gets false.
    */
   private boolean tryAddFilter(LibrarySection filter) {
      if (filter != LibrarySection.ALL && filter != LibrarySection.ARCHIVED && filter != LibrarySection.UNSUPPORTED) {
         if (this.requestedFilters.contains(LibrarySection.ALL)) {
            return false;
         }
      }

      return this.requestedFilters.add(filter);
   }

   private void onConfirmDialogClick(Context context, DialogInterface dialog, int which) {
      // -1 is DialogInterface.BUTTON_POSITIVE. A positive answer runs the bulk action and then
      // cancels downloads for pending keys. Any other button drops the product held for an
      // unavailable source and bumps the change count.
      if (which == -1) {
         this.startBulkOperation(context);
         this.cancelDownloadsAsync(context);
      } else {
         this.selectedProduct = null;
         this.bumpChangeCount();
      }

   }

   /**
    * A negative delay means reload the list. Zero, or a positive delay without an intent filter,
    * ends loading at once. A positive delay with a filter also listens for a broadcast, so
    * finishLoading can run again later.
    */
   private void onRefreshResult(Context context, ManageContentRepository.ActionResult result) {
      int delayMs = result.getDelay();
      if (delayMs < 0) {
         this.scheduleLoad(context);
      } else {
         if (delayMs > 0) {
            IntentFilter intentFilter = this.source.getIntentFilter();
            if (intentFilter != null) {
               // Any earlier receiver is unregistered before it is replaced, so at most one
               // RefreshReceiver is registered at a time.
               if (this.entitlementReceiver != null) {
                  NookApplication.getContext().unregisterReceiver(this.entitlementReceiver);
               }
               this.entitlementReceiver = new ManageContentViewModel.RefreshReceiver();
               ActivityHelper.registerReceiver(NookApplication.getContext(), this.entitlementReceiver, intentFilter);
               // When the filter waits for the entitlements-done action, no timer is posted and
               // only the broadcast calls finishLoading again. Otherwise the delayed runnable also
               // fires after delayMs.
               if (!intentFilter.hasAction("com.bn.nook.intent.action.add.entitlements.done")) {
                  this.handler.postDelayed(this.completeRunnable, (long)delayMs);
               }

               this.finishLoading();
               return;
            }
         }

         this.finishLoading();
      }
   }

   /**
    * Called from the debounced runnable with ignoreCache false, so an unchanged sort and search
    * replays the stored result.
    */
   private void reloadProducts() {
      this.loadProducts(NookApplication.getContext(), false);
   }

   public boolean isUnsupportedFilter() {
      return ((LibrarySection)this.getFilterType(this.source.getTitlesType()).getValue()).equals(LibrarySection.UNSUPPORTED);
   }

   /**
    * Stores the result for cache replay and publishes its filter list. The selection maps are
    * seeded only while selectedKeys is still null, which is normally the first delivery.
    */
   private void onProductsLoaded(ManageContentRepository.SearchResult result) {
      this.productResult = result;
      this.filters.setValue(result.getFilters());
      if (this.selectedKeys.getValue() == null) {
         Map<String, ProductDTOKey> extras = result.getKeys();
         if (extras != null) {
            // Primary keys go into all three maps. Secondary keys go only into the live selection,
            // so they count as selected but are not part of the snapshot sent as the previous
            // keys.
            this.mergeInto(this.initialSelected, extras);
            this.mergeInto(this.selectedKeys, extras);
            this.mergeInto(this.removedKeys, extras);
         }

         Map<String, ProductDTOKey> secExtras = result.getSecondaryKeys();

         if (secExtras != null) {
            this.mergeInto(this.selectedKeys, secExtras);
         }
      }

      // The page is cut for the current filter. The select state and counts are then recomputed
      // against it, and loading is cleared for both fresh and replayed results.
      TitlesResult langResults = result.toPage((LibrarySection)this.filterType.getValue());
      this.products.setValue(langResults);
      this.updateProductSelectState();
      this.reloadCounts();
      this.loading.setValue(false);
   }

   /**
    * Publishes the stack page, then sets the stack check box from the ALL keys of the result. For
    * example, 5 stored keys with 2 present in the selection give TriBox.stateOf(2, 5).
    */
   private void onStackLoaded(ManageContentRepository.LoadResult result) {
      this.stackResult = result;
      TitlesResult libData = result.toPage((LibrarySection)this.filterType.getValue());
      this.stackProducts.setValue(libData);
      Map selectedMap = (Map)this.selectedKeys.getValue();
      List<ProductDTOKey> storedKeys = result.getKeys(LibrarySection.ALL);
      if (storedKeys != null && selectedMap != null) {
         int visibleCount = 0;

         for (ProductDTOKey entry : storedKeys) {
            if (selectedMap.containsKey(entry.getManageKey())) {
               visibleCount++;
            }
         }

         CheckState checkState = TriBox.stateOf(visibleCount, storedKeys.size());
         this.stackSelectState.setValue(checkState);
      } else {
         this.stackSelectState.setValue(CheckState.UNCHECKED);
      }

      this.reloadCounts();
   }

   /**
    * Cancels an active download and pauses an idle one that still has a task.
    * ProductHelper.getProduct must return a product for the key, because its result is used
    * without a null check.
    */
   private static void cancelOrRemoveDownload(Context context, String key, ProductDTOKey dtoKey) {
      Product item = ProductHelper.getProduct(context, key);
      if (item.isDownloading()) {
         // Audiobooks also go through the audiobook SDK's cancelDownload before the regular task
         // is cancelled.
         if (MediaType.isAudiobook(item.getProductType())) {
            AudiobookSdkConfig.getInstance().cancelDownload();
         }

         if (item.hasDownloadTask()) {
            try {
               ProductHelper.cancelDownloadOf(context, item);
            } catch (IllegalStateException e) {
               Log.e(LOG_TAG, " Exception ( " + e + " ) attempting cancel download.");
            }
         }
      } else if (item.hasDownloadTask()) {
         ProductHelper.pauseDownload(context, item.getEan());
      }

   }

   /**
    * Walks every pending key. A ConcurrentHashMap forEach tolerates keys being added or removed by
    * other threads during the walk.
    */
   private void cancelAllDownloads(Context context) {
      this.pendingKeys.forEach((BiConsumer<String, ProductDTOKey>) (ean, dtoKey) -> {
         cancelOrRemoveDownload(context, ean, dtoKey);
      });
   }

   /**
    * Runs on the worker thread that selectAll starts, and edits the selectedKeys map directly. It
    * needs that map to be non-null, which selectAll checks first. Adding reserves each key through
    * wouldExceedLimit and stops on the item-limit message or on isOverLimit. Removing drops the
    * key from both the selection and pendingKeys.
    */
   private void updateSelectionInBackground(List collectedKeys, boolean isAdded, Activity activity, TitlesType listType) {
      if (collectedKeys != null) {
         Iterator iterator = collectedKeys.iterator();

         while(iterator.hasNext()) {
            ProductDTOKey dtoKey = (ProductDTOKey)iterator.next();
            ProductDTOKey innerKey;
            if (dtoKey.isStack()) {
               // a limit hit only stops the current stack; the remaining keys are still processed
               for(int index = 0; index < dtoKey.getStackItemCount(); ++index) {
                  innerKey = dtoKey.stackItemAt(index);
                  if (innerKey != null) {
                     if (isAdded) {
                        if (this.wouldExceedLimit(innerKey)) {
                           this.source.showItemLimitMessage(activity);
                           break;
                        }

                        // Shelf id 0 is used here, so the shelf-count lookup in
                        // countSelectedProducts runs for shelf 0.
                        if (this.isOverLimit(0)) {
                           activity.runOnUiThread(() -> {
                              this.notifySelection(collectedKeys);
                           });
                           break;
                        }

                        ((Map)this.selectedKeys.getValue()).put(innerKey.getManageKey(), innerKey);
                     } else {
                        ((Map)this.selectedKeys.getValue()).remove(innerKey.getManageKey());
                        this.pendingKeys.remove(innerKey.getManageKey());
                     }
                  }
               }
            } else if (isAdded) {
               if (this.wouldExceedLimit(dtoKey)) {
                  this.source.showItemLimitMessage(activity);
                  break;
               }

               if (this.isOverLimit(0)) {
                  activity.runOnUiThread(() -> {
                     this.notifyStackSelection(collectedKeys);
                  });
                  break;
               }

               ((Map)this.selectedKeys.getValue()).put(dtoKey.getManageKey(), dtoKey);
            } else {
               ((Map)this.selectedKeys.getValue()).remove(dtoKey.getManageKey());
               this.pendingKeys.remove(dtoKey.getManageKey());
            }
         }
      }

      // applySelection always runs on the UI thread, even when the list was null or a limit
      // stopped the loop. It restores ENABLED on the check box that selectAll disabled.
      activity.runOnUiThread(() -> {
         this.applySelection(collectedKeys, listType);
      });
   }

   /**
    * Counts how many of the given keys ended up selected and shows that number in the limit toast.
    */
   private void notifySelection(List products) {
      int entryCount = this.countSelected((Map)this.selectedKeys.getValue(), products);
      this.source.showItemLimitToast(true, entryCount);
   }

   /**
    * Does the same as notifySelection. The worker picks this one when a single title hits the
    * over-limit check.
    */
   private void notifyStackSelection(List products) {
      int entryCount = this.countSelected((Map)this.selectedKeys.getValue(), products);
      this.source.showItemLimitToast(true, entryCount);
   }

   /**
    * Runs on the UI thread after a select-all pass. It recomputes the tri-state for the touched
    * list, bumps the change count and requests fresh counts.
    */
   private void applySelection(List products, TitlesType listType) {
      Map rawMap = (Map)this.selectedKeys.getValue();
      this.applySelectState(rawMap, products, listType);
      this.bumpChangeCount();
      this.reloadCounts();
   }

   /**
    * Applies a count result. The title uses the update count, and pagination is enabled only when
    * that count is above zero, so 0 pending changes leaves it off.
    */
   private void applyPageState(ManageContentRepository.CountResult countState) {
      this.pageState = countState;
      this.titleText.setValue(this.source.getTitle(countState.getUpdateCount()));
      this.canPaginate.setValue(countState.getUpdateCount() > 0);
      this.subtitleText.setValue(countState.getExtraInfo());
   }

   /**
    * A non-empty search term is searched at once. Otherwise any queued load is dropped and a new
    * one is posted 150 ms out, so three quick filter changes cause one load.
    */
   private void scheduleLoad(Context context) {
      if (!TextUtils.isEmpty(this.searchText)) {
         this.search(context, this.source.getTitlesType(), this.searchText);
      } else {
         // onCleared nulls the handler, so it is rebuilt here if a load is scheduled afterwards.
         if (this.handler == null) {
            this.handler = new Handler();
         }

         this.handler.removeCallbacks(this.loadRunnable);
         this.handler.postDelayed(this.loadRunnable, 150L);
      }

   }

   /**
    * A null product just clears the stack. Otherwise the running stack task is cancelled before a
    * new one starts.
    */
   private void loadStackProduct(Context context, Product product) {
      if (product == null) {
         this.clearStackProduct();
      } else {
         if (this.stackLoadTask != null) {
            this.stackLoadTask.cancel();
         }

         // Replays the stored stack result when sort, stack label and stack search text all match
         // the last load. The search text is "" after setStackProduct, and it is compared with the
         // result's title.
         if (this.stackResult != null && this.stackSortOption.getValue() == this.stackResult.getSortType() && TextUtils.equals(product.getLabel(), this.stackResult.getLabel()) && TextUtils.equals(this.stackSearchText, this.stackResult.getTitle())) {
            this.stackLoadTask = new Promise();
            this.stackLoadTask.acceptWith(this.stackCallback);
            this.stackLoadTask.postResult(this.stackResult);
         } else {
            // The main sort orders the stack's place and the stack sort orders its items. Deleted
            // items are filtered for ArchiveManageMode sources, and only archived items are loaded
            // while selecting a shelf.
            ManageContentRepository.LoadParams params = new ManageContentRepository.LoadParams(this.dao, this.source);
            params.setSortType((LibrarySortType)this.sortOption.getValue());
            params.setSecondarySortType((LibrarySortType)this.stackSortOption.getValue());
            params.setProduct(product);
            params.setFilterDeleted(this.isUserSource());
            params.setArchivedOnly(this.isSelectingShelf());
            this.stackLoadTask = ManageContentRepository.INSTANCE.loadLibraryAsync(context, params);
            this.stackLoadTask.acceptWith(this.stackCallback);
         }
      }
   }

   /**
    * True only for an ArchiveManageMode source that reports archived-only.
    */
   public boolean isSelectingShelf() {
      return this.source instanceof ArchiveManageMode && ((ArchiveManageMode)this.source).isArchivedOnly();
   }

   /**
    * Search is offered only for ShelfSelectContent sources and never on EPD devices.
    */
   public boolean isSearchAllowed() {
      return !EpdUtils.isEpdDevice() && this.source instanceof ShelfSelectContent;
   }

   @Override
   public String getDefaultTitle() {
      return "";
   }

   public boolean isSpecialSource() {
      return this.source instanceof ProfileTransferInterface;
   }

   /**
    * Any exception from getSections is treated as a single section, so the filter control stays
    * hidden.
    */
   public boolean hasMultipleFilters() {
      try {
         LibrarySection[] sectionArray = this.source.getSections();
         if (sectionArray.length > 1) {
            return true;
         }
      } catch (Exception e) {
      }

      return false;
   }

   @Override
   public boolean isFilterable() {
      return !(this.source instanceof ProfileTransferInterface);
   }

   @Override
   public LiveData<Boolean> getLoading() {
      return this.loading;
   }

   /**
    * No per-type count LiveData is kept for this screen; callers receive null.
    */
   @Override
   public LiveData<Integer> getCount(TitlesType titlesType) {
      return null;
   }

   @Override
   public LiveData<LibrarySection> getFilterType(TitlesType listType) {
      return this.filterType;
   }

   @Override
   public LiveData<List<LibrarySection>> getFilterList() {
      return this.filters;
   }

   @Override
   public LiveData<List<LibrarySection>> getAvailableFilters() {
      return this.filters;
   }

   /**
    * The STACK type reads the opened stack's page. Every other type reads the main product page.
    */
   @Override
   public LiveData<TitlesResult> getProducts(TitlesType titlesType) {
      return titlesType == TitlesType.STACK ? this.stackProducts : this.products;
   }

   @Override
   public LiveData<LibraryViewType> getViewModes(TitlesType titlesType) {
      return this.viewMode;
   }

   @Override
   public LiveData<LibrarySortType> getSortOptions(TitlesType titlesType) {
      return titlesType == TitlesType.STACK ? this.stackSortOption : this.sortOption;
   }

   public LiveData<Boolean> getFinished() {
      return this.finished;
   }

   public LiveData<Boolean> getRefreshing() {
      return this.refreshing;
   }

   public LiveData<Boolean> getPaginable() {
      return this.canPaginate;
   }

   public LiveData<String> getTitleText() {
      return this.titleText;
   }

   public LiveData<String> getSubtitleText() {
      return this.subtitleText;
   }

   @Override
   public boolean isEnabled(TitlesType titlesType) {
      return true;
   }

   public boolean canSelect() {
      return this.source.allowsBulkAction();
   }

   public LiveData<Integer> getChangeCount() {
      return this.changeCount;
   }

   public LiveData<CheckState> getSelectState() {
      return this.selectState;
   }

   public LiveData<CheckState> getStackSelectState() {
      return this.stackSelectState;
   }

   /**
    * The stack search is reset first, so the cache check in loadStackProduct compares against an
    * empty search.
    */
   public void setStackProduct(Context context, Product product) {
      Log.d(LOG_TAG, "setStackProduct");
      this.stackSearchText = "";
      this.stackProduct = product;
      this.loadStackProduct(context, product);
   }

   /**
    * Clears the stack page and cancels its task. A late stack callback from the cancelled task is
    * therefore not expected to repopulate it.
    */
   public void clearStackProduct() {
      Log.d(LOG_TAG, "removeStackProduct");
      this.stackSearchText = "";
      this.stackProduct = null;
      this.stackProducts.setValue(null);
      if (this.stackLoadTask != null) {
         this.stackLoadTask.cancel();
      }

   }

   public Product getStackProduct() {
      return this.stackProduct;
   }

   /**
    * Does nothing before the first load seeds selectedKeys. Observers see the target state and
    * then DISABLED until applySelection re-enables the box on the UI thread.
    */
   public void selectAll(Activity activity, TitlesType listType, boolean isAdded) {
      if (this.selectedKeys.getValue() == null) {
         return;
      }

      List collectedKeys;
      if (listType == TitlesType.STACK) {
         // Keys come from the page currently shown, so only titles already loaded into the list
         // are affected.
         collectedKeys = this.stackProducts.getValue() != null ? ((TitlesResult)this.stackProducts.getValue()).getKeys() : null;
         this.stackSelectState.setValue(isAdded ? CheckState.CHECKED : CheckState.UNCHECKED);
         this.stackSelectState.setValue(CheckState.DISABLED);
      } else {
         collectedKeys = this.products.getValue() != null ? ((TitlesResult)this.products.getValue()).getKeys() : null;
         this.selectState.setValue(isAdded ? CheckState.CHECKED : CheckState.UNCHECKED);
         this.selectState.setValue(CheckState.DISABLED);
      }

      // A final copy is needed for the lambda. The key walk and limit checks may query the DAO, so
      // they run on a new thread.
      List finalKeys = collectedKeys;
      (new Thread(() -> {
         this.updateSelectionInBackground(finalKeys, isAdded, activity, listType);
      })).start();
   }

   public boolean isSortable() {
      return this.source.isSortable();
   }

   /**
    * Only ShelfSelectContent sources have a header. With list state 0 and a search term it shows
    * the no-result text; otherwise it shows the regular header.
    */
   @Override
   public String getHeaderText() {
      if (this.source instanceof ShelfSelectContent) {
         return this.listState == 0
            ? TextUtils.isEmpty(this.searchText)
               ? NookApplication.getContext().getResources().getString(R.string.manager_content_header)
               : NookApplication.getContext()
                  .getResources()
                  .getString(R.string.no_result_found, new Object[]{this.searchText})
            : NookApplication.getContext().getResources().getString(R.string.manager_content_header);
      } else {
         return null;
      }
   }

   /**
    * For shelf sources, state 0 without search asks the user to let sync finish. Any other state
    * shows the no-result text with the current term. Other sources get a generic empty message.
    */
   public String getEmptyMessage() {
      if (this.source instanceof ShelfSelectContent) {
         return this.listState == 0
            ? TextUtils.isEmpty(this.searchText)
               ? NookApplication.getContext().getResources().getString(R.string.sync_must_complete_message)
               : NookApplication.getContext()
                  .getResources()
                  .getString(R.string.no_result_found, new Object[]{this.searchText})
            : NookApplication.getContext()
               .getResources()
               .getString(R.string.no_result_found, new Object[]{this.searchText});
      } else {
         return NookApplication.getContext().getResources().getString(R.string.bulk_empty_view_message);
      }
   }

   @Override
   public void setResultState(int state) {
      this.listState = state;
   }

   @Override
   public boolean canSelectShelf(int shelfUid, TitlesType listType) {
      return false;
   }

   /**
    * Re-selecting the current filter returns false and triggers nothing. A change is saved per
    * action in pick mode and then reloads through the debounce.
    */
   @Override
   public boolean setFilterType(LibrarySection filter, TitlesType listType) {
      if (this.filterType.getValue() == filter) {
         return false;
      } else {
         this.filterType.setValue(filter);
         if (this.isPickMode()) {
            this.preferences.setMediaType(this.pickMode.name(), filter);
         }

         this.scheduleLoad(NookApplication.getContext());
         return true;
      }
   }

   @Override
   public boolean setSortOption(LibrarySortType sortBy, TitlesType listType) {
      // The stack sort reloads only the stack, through its cache check. The main sort goes through
      // scheduleLoad. Both return false when the value is unchanged.
      if (listType == TitlesType.STACK) {
         if (this.stackSortOption.getValue() == sortBy) {
            return false;
         } else {
            this.stackSortOption.setValue(sortBy);
            if (this.isPickMode()) {
               this.preferences.setSortType(this.pickMode.name(), sortBy);
            }

            this.loadStackProduct(NookApplication.getContext(), this.stackProduct);
            return true;
         }
      } else if (this.sortOption.getValue() == sortBy) {
         return false;
      } else {
         this.sortOption.setValue(sortBy);
         if (this.isPickMode()) {
            this.preferences.setSortType(this.pickMode.name(), sortBy);
         }

         this.scheduleLoad(NookApplication.getContext());
         return true;
      }
   }

   /**
    * One view mode is shared by both lists. The affected page is re-posted as a new TitlesResult
    * so observers rebind with the new layout even though the data is the same. It always returns
    * true.
    */
   @Override
   public boolean setViewMode(LibraryViewType viewMode, TitlesType listType) {
      this.viewMode.setValue(viewMode);
      if (listType == TitlesType.STACK) {
         TitlesResult stackPage = (TitlesResult)this.stackProducts.getValue();
         this.stackProducts.setValue(stackPage != null ? new TitlesResult(stackPage) : null);
      } else {
         TitlesResult productPage = (TitlesResult)this.products.getValue();
         this.products.setValue(productPage != null ? new TitlesResult(productPage) : null);
      }

      if (this.isPickMode()) {
         this.preferences.setViewType(this.pickMode.name(), viewMode);
      }

      return true;
   }

   /**
    * Cancels the running product task first. A result is replayed only when the source is not on
    * MY_SHELVES, the sort and search text match the stored result, and ignoreCache is false.
    */
   public void loadProducts(Context context, boolean ignoreCache) {
      if (this.productLoadTask != null) {
         this.productLoadTask.cancel();
      }

      boolean isMyShelves = this.source.getSections()[0] == LibrarySection.MY_SHELVES;
      if (!isMyShelves
         && this.productResult != null
         && this.sortOption.getValue() == this.productResult.getSortType()
         && TextUtils.equals(this.searchText, this.productResult.getSearchText())
         && !ignoreCache) {
         // The replay still goes through a Promise, so onProductsLoaded runs on the same path as a
         // real load.
         this.productLoadTask = new Promise();
         this.productLoadTask.acceptWith(this.productCallback);
         this.productLoadTask.postResult(this.productResult);
      } else {
         ManageContentRepository.SearchParams params = new ManageContentRepository.SearchParams(this.dao, this.source);
         params.setMediaType(!isMyShelves ? LibrarySection.ALL : LibrarySection.MY_SHELVES);
         params.setSortType((LibrarySortType)this.sortOption.getValue());
         // The current selection is passed as extras, and it is null on the very first load. Keys
         // are collected only on the first call, because tryAddFilter(ALL) is true just once.
         params.setExtras((Map<String, ProductDTOKey>)this.selectedKeys.getValue());
         params.setCollectKeys(this.tryAddFilter(LibrarySection.ALL));
         params.setSortedChars(LibraryUtils.isAlphaSortedList((LibraryViewType)this.viewMode.getValue(), (LibrarySortType)this.sortOption.getValue()));
         // loading is set only on a real load. onProductsLoaded clears it for both paths.
         this.loading.setValue(true);
         this.productLoadTask = ManageContentRepository.INSTANCE.browseAsync(context, params);
         this.productLoadTask.acceptWith(this.productCallback);
      }

   }

   /**
    * An empty term clears the search and falls back to the debounced browse. Only
    * ShelfSelectContent sources search; others just record the term. A search sends no extras and
    * does not collect keys.
    */
   private void searchProducts(Context context, String term) {
      this.searchText = term;
      if (TextUtils.isEmpty(this.searchText)) {
         this.scheduleLoad(context);
      } else if (this.source instanceof ShelfSelectContent) {
         ManageContentRepository.SearchParams params = new ManageContentRepository.SearchParams(this.dao, this.source);
         params.setMediaType(LibrarySection.ALL);
         params.setSortType((LibrarySortType)this.sortOption.getValue());
         this.loading.setValue(true);
         if (this.productLoadTask != null) {
            this.productLoadTask.cancel();
         }
         this.productLoadTask = ManageContentRepository.INSTANCE.searchAsync(context, params, term);
         this.productLoadTask.acceptWith(this.productCallback);
      }

   }

   /**
    * An empty term reloads the plain stack. A non-empty one queries within the current stack, for
    * ShelfSelectContent sources only.
    */
   private void searchStackProducts(Context context, String term) {
      this.stackSearchText = term;
      if (TextUtils.isEmpty(this.stackSearchText)) {
         this.loadStackProduct(context, this.stackProduct);
      } else if (this.source instanceof ShelfSelectContent) {
         ManageContentRepository.LoadParams params = new ManageContentRepository.LoadParams(this.dao, this.source);
         params.setSortType((LibrarySortType)this.sortOption.getValue());
         params.setSecondarySortType((LibrarySortType)this.stackSortOption.getValue());
         params.setQuery(this.stackSearchText);
         params.setProduct(this.stackProduct);
         this.stackLoadTask = ManageContentRepository.INSTANCE.loadLibraryAsync(context, params);
         this.stackLoadTask.acceptWith(this.stackCallback);
      }

   }

   private boolean isPickMode() {
      return ManageIntentHelper.ActionType.SelectArchiveProduct == this.pickMode || ManageIntentHelper.ActionType.SelectUnarchiveProduct == this.pickMode;
   }

   /**
    * Sources that need confirmation show a dialog whose answer goes to onConfirmDialogClick.
    * Others run the bulk action at once.
    */
   public void confirmAndStart(Context context) {
      if (this.source.requiresConfirmation()) {
         this.source.confirmAction(context, this.selectedProduct, (dialog, which) -> {
            this.onConfirmDialogClick(context, dialog, which);
         });
      } else {
         this.startBulkOperation(context);
      }

   }

   /**
    * The snapshot taken at the first load is passed as the previous keys, and the live selection as
    * the current keys.
    */
   private void startBulkOperation(Context context) {
      // The busy checks in add and remove look at loading and finished, and this marks the screen
      // busy while the action runs.
      this.loading.setValue(true);
      this.canPaginate.setValue(false);
      ManageContentRepository.ActionRequest action = new ManageContentRepository.ActionRequest(this.dao, this.source);
      action.setCurrentKeys((Map<String, ProductDTOKey>)this.selectedKeys.getValue());
      action.setPreviousKeys((Map<String, ProductDTOKey>)this.initialSelected.getValue());
      // The action result decides, in onRefreshResult, whether to reload or end loading now, on a
      // timer or on a broadcast.
      this.bulkTask = ManageContentRepository.INSTANCE.executeAsync(context, action);
      this.bulkTask.acceptWith(result -> {
         this.onRefreshResult(context, (ManageContentRepository.ActionResult)result);
      });
   }

   /**
    * Checks run in this order: missing key, item limit, busy, then source availability.
    * wouldExceedLimit has already put the key in pendingKeys by the time the busy check runs, so a
    * product turned away as busy or over the shelf limit has that reservation released.
    */
   public boolean addProductToSelection(Context context, Product product) {
      ProductDTOKey dtoKey = null;
      if (product instanceof KeyedProduct) {
         dtoKey = ((KeyedProduct)product).getDtoKey();
      }

      if (dtoKey == null) {
         return false;
      } else if (this.wouldExceedLimit(dtoKey)) {
         if (context instanceof Activity) {
            this.source.showItemLimitMessage((Activity)context);
         }

         return false;
      } else if (Boolean.TRUE.equals(this.getLoading().getValue()) && Boolean.FALSE.equals(this.getFinished().getValue())) {
         if (context instanceof Activity) {
            this.source.showBusyMessage((Activity)context, this.getTitleText().getValue());
         }

         this.releasePending(dtoKey);
         return false;
      } else {
         ((Map)this.removedKeys.getValue()).remove(dtoKey.getManageKey());
         // For an unavailable source the product is not added to the selection. It is kept as
         // selectedProduct and the action runs on it through confirmAndStart.
         if (!this.source.isAvailable()) {
            this.selectedProduct = product;
            this.confirmAndStart(context);
            return true;
         } else if (this.selectedKeys.getValue() == null) {
            return false;
         } else {
            int limitShelf = 0;
            // The shelf id is parsed as a decimal int, and a non-numeric id makes Integer.parseInt
            // throw. A null id falls back to shelf 0.
            if (dtoKey.getShelfId() != null) {
               limitShelf = Integer.parseInt(dtoKey.getShelfId());
            }

            if (this.isOverLimit(limitShelf)) {
               this.source.showItemLimitToast(true, 0);
               this.releasePending(dtoKey);
               return false;
            } else {
               ((Map)this.selectedKeys.getValue()).put(dtoKey.getManageKey(), dtoKey);
               this.updateProductSelectState();
               this.updateStackSelectState();
               this.reloadCounts();
               return true;
            }
         }
      }
   }

   /**
    * Drops the reservation only when the key is not already selected. A selected key keeps its
    * pending slot, so the limit accounting still sees it.
    */
   private void releasePending(ProductDTOKey dtoKey) {
      Map selectedMap = (Map)this.selectedKeys.getValue();
      if (selectedMap == null || !selectedMap.containsKey(dtoKey.getManageKey())) {
         this.pendingKeys.remove(dtoKey.getManageKey());
      }
   }

   /**
    * Download cancel and pause calls are made per pending key on a new thread, so they stay off
    * the UI thread.
    */
   public void cancelDownloadsAsync(Context context) {
      if (this.pendingKeys != null) {
         new Thread(() -> {
            this.cancelAllDownloads(context);
         }).start();
      }

   }

   /**
    * Uses the same busy rule as adding. The key is recorded in removedKeys before the
    * null-selection check, so it is recorded even when the method then returns false.
    */
   public boolean removeFromSelection(Context context, Product product) {
      ProductDTOKey productDTOKey = null;
      if (product instanceof KeyedProduct) {
         productDTOKey = ((KeyedProduct)product).getDtoKey();
      }

      if (productDTOKey == null) {
         return false;
      } else if (Boolean.TRUE.equals(this.getLoading().getValue()) && Boolean.FALSE.equals(this.getFinished().getValue())) {
         if (context instanceof Activity) {
            this.source.showBusyMessage((Activity)context, this.getTitleText().getValue());
         }

         return false;
      } else {
         ((Map)this.removedKeys.getValue()).put(productDTOKey.getManageKey(), productDTOKey);
         if (this.selectedKeys.getValue() == null) {
            return false;
         } else {
            ((Map)this.selectedKeys.getValue()).remove(productDTOKey.getManageKey());
            // The pending reservation is released together with the selection entry, so the freed
            // slot is available to the next add.
            this.pendingKeys.remove(productDTOKey.getManageKey());
            this.updateProductSelectState();
            this.updateStackSelectState();
            this.reloadCounts();
            return true;
         }
      }
   }

   /**
    * Routes to the stack search or the main search by list type.
    */
   public void search(Context context, TitlesType listType, String term) {
      if (listType == TitlesType.STACK) {
         this.searchStackProducts(context, term);
      } else {
         this.searchProducts(context, term);
      }

   }

   @Override
   protected boolean isMultiSelect() {
      return true;
   }

   /**
    * Returns the live key view of the selection map, so later selection changes show through it.
    */
   @Override
   protected Set<String> getSelectedKeys() {
      return this.selectedKeys.getValue() != null ? ((Map)this.selectedKeys.getValue()).keySet() : null;
   }

   /**
    * A filter saved for this action wins over the source's first section.
    */
   private LibrarySection getInitialFilter(ManageIntentHelper.ActionType actionType) {
      LibrarySection initialSection = this.source.getSections()[0];
      LibrarySection lastSection = this.preferences.getMediaType(actionType.name());
      return lastSection != null ? lastSection : initialSection;
   }

   private void updateProductSelectState() {
      this.updateTriState((TitlesResult)this.products.getValue(), this.selectState);
   }

   private void updateStackSelectState() {
      this.updateTriState((TitlesResult)this.stackProducts.getValue(), this.stackSelectState);
   }

   /**
    * Stack members count one by one. For example, a page with one 3-item stack and 2 single titles
    * has a total of 5. The state is published, and the change count bumped, only when it differs
    * from the current value.
    */
   private void updateTriState(TitlesResult result, MutableLiveData selectState) {
      Map selectedKeyMap = (Map)this.selectedKeys.getValue();
      CheckState triState = CheckState.UNCHECKED;
      if (result != null && selectedKeyMap != null) {
         int selectedCount = this.countSelected(selectedKeyMap, result.getKeys());
         int totalCount = this.countItems(result.getKeys());
         triState = TriBox.stateOf(selectedCount, totalCount);
      }

      if (triState != selectState.getValue()) {
         selectState.setValue(triState);
         this.bumpChangeCount();
      }

   }

   /**
    * The first merge copies into a new ConcurrentHashMap, so the three selection LiveData never
    * share one map, and changing one leaves the others intact.
    */
   private void mergeInto(MutableLiveData destData, Map sourceMap) {
      if (destData.getValue() == null) {
         destData.setValue(new ConcurrentHashMap(sourceMap));
      } else {
         ((Map)destData.getValue()).putAll(sourceMap);
      }

   }

   /**
    * Counts entries whose key has no stack type. For example, 7 entries with 2 stack-typed keys
    * give 5. A result below 1 is logged.
    */
   private int countNonStack(MutableLiveData rawMap) {
      int availableCount = 0;
      if (rawMap.getValue() != null) {
         int stackCount = 0;
         Iterator iterator = ((Map)rawMap.getValue()).entrySet().iterator();

         while(iterator.hasNext()) {
            Map.Entry<String, ProductDTOKey> entry = (Map.Entry<String, ProductDTOKey>)iterator.next();
            if (((ProductDTOKey)entry.getValue()).getStackType() != null) {
               ++stackCount;
            }
         }

         availableCount = ((Map)rawMap.getValue()).size() - stackCount;
         if (availableCount < 1) {
            Log.d(LOG_TAG, "calculateNonStackProductCount: products size=" + ((Map)rawMap.getValue()).size() + ", stack=" + stackCount);
         }
      }

      return availableCount;
   }

   /**
    * On a shelf-assign screen, the total is the selected titles plus the titles already on that
    * shelf for the current profile. For example, 4 selected plus 10 on the shelf gives 14. Other
    * screens add source.getRemainingCount of the snapshot count.
    */
   private int countSelectedProducts(int shelfId) {
      int editProductCount = this.countNonStack(this.selectedKeys);
      int initSelectedProductCount = this.countNonStack(this.initialSelected);
      boolean isInAssignToShelf = this.source.getTitlesType().equals(TitlesType.SHELVES);
      Log.d(LOG_TAG, "editProductCount = " + editProductCount + ", initSelectedProductCount = " + initSelectedProductCount + " isInAssignToShelf = " + isInAssignToShelf + " shelfId = " + shelfId);
      int shelfItemCount = 0;
      if (isInAssignToShelf) {
         shelfItemCount = this.dao.getShelfItemCount(shelfId, ((ProfileHelper.AccountState)this.shelfInfo.getValue()).profileId);
         Log.d(LOG_TAG, "shelfItemCount = " + shelfItemCount);
      }

      return editProductCount + (isInAssignToShelf ? shelfItemCount : this.source.getRemainingCount(initSelectedProductCount));
   }

   /**
    * A negative maximum turns the limit off. Reaching the maximum already counts as over, so a
    * count of 20 with a maximum of 20 returns true.
    */
   private boolean isOverLimit(int shelfId) {
      int maxAllowedItems = this.source.getMaxItems();
      return maxAllowedItems >= 0 && this.countSelectedProducts(shelfId) >= maxAllowedItems;
   }

   /**
    * Keys in the initial snapshot always pass and are never reserved. Other keys are checked
    * against pendingKeys through the source and reserved only when under the limit. The method
    * returns true only for a non-initial key over the limit.
    */
   private boolean wouldExceedLimit(ProductDTOKey productDTOKey) {
      boolean matchesInitial = false;
      if (this.initialSelected.getValue() != null) {
         matchesInitial = ((Map)this.initialSelected.getValue()).containsKey(productDTOKey.getManageKey());
      }

      boolean isOverHardLimit = !matchesInitial && this.source.isOverItemLimit(this.pendingKeys);
      if (!isOverHardLimit && !matchesInitial) {
         this.pendingKeys.put(productDTOKey.getManageKey(), productDTOKey);
      }

      return !matchesInitial && isOverHardLimit;
   }

   /**
    * Lets the source prepare, then marks loading finished. It can be called several times per
    * action, at once and again from the timer or the receiver.
    */
   private void finishLoading() {
      this.source.onPrepare();
      this.finished.setValue(true);
   }

   /**
    * An empty map or an empty list gives 0. Stack entries count each member that is in the
    * selection, and null members are skipped.
    */
   private int countSelected(Map selectedKeyMap, List keyList) {
      int selectedCount = 0;
      if (selectedKeyMap != null && selectedKeyMap.size() > 0 && keyList != null && keyList.size() > 0) {
         Iterator iterator = keyList.iterator();

         while(iterator.hasNext()) {
            ProductDTOKey key = (ProductDTOKey)iterator.next();
            if (key.isStack()) {
               for(int index = 0; index < key.getStackItemCount(); ++index) {
                  ProductDTOKey stackKey = key.stackItemAt(index);
                  if (stackKey != null && selectedKeyMap.containsKey(stackKey.getManageKey())) {
                     ++selectedCount;
                  }
               }
            } else if (selectedKeyMap.containsKey(key.getManageKey())) {
               ++selectedCount;
            }
         }
      }

      return selectedCount;
   }

   /**
    * Counts the same units as countSelected: each non-null stack member and each single title, so
    * the two values share a scale for TriBox.stateOf.
    */
   private int countItems(List keyList) {
      if (keyList == null) {
         return 0;
      } else {
         int count = 0;
         Iterator iterator = keyList.iterator();

         while(iterator.hasNext()) {
            ProductDTOKey key = (ProductDTOKey)iterator.next();
            if (key.isStack()) {
               for(int index = 0; index < key.getStackItemCount(); ++index) {
                  ProductDTOKey stackKey = key.stackItemAt(index);
                  if (stackKey != null) {
                     ++count;
                  }
               }
            } else {
               ++count;
            }
         }

         return count;
      }
   }

   /**
    * Publishes the computed state and then ENABLED, which pairs with the DISABLED that selectAll
    * set before the worker started.
    */
   private void applySelectState(Map selectedKeyMap, List keyList, TitlesType listType) {
      int selectedCount = this.countSelected(selectedKeyMap, keyList);
      int totalCount = this.countItems(keyList);
      CheckState triState = TriBox.stateOf(selectedCount, totalCount);
      if (listType == TitlesType.STACK) {
         this.stackSelectState.setValue(triState);
         this.stackSelectState.setValue(CheckState.ENABLED);
      } else {
         this.selectState.setValue(triState);
         this.selectState.setValue(CheckState.ENABLED);
      }

   }

   /**
    * A missing value is treated as 0, so the first bump gives 1.
    */
   private void bumpChangeCount() {
      Integer chCount = (Integer)this.changeCount.getValue();
      this.changeCount.setValue(chCount != null ? chCount + 1 : 1);
   }

   /**
    * Sends the snapshot keys, or null before the first load, and the live selection. The result is
    * applied through applyPageState.
    */
   private void reloadCounts() {
      Set initKeys = this.initialSelected.getValue() == null ? null : ((Map)this.initialSelected.getValue()).keySet();
      ManageContentRepository.INSTANCE.countAsync(this.source, initKeys, (Map)this.selectedKeys.getValue()).acceptWith(result -> {
         this.applyPageState((ManageContentRepository.CountResult)result);
      });
   }

   /**
    * Returns a new ArrayList, so callers can change the list without touching the source's array.
    */
   public List<LibrarySortType> getSortList() {
      return new ArrayList<>(Arrays.asList(this.source.getSortTypes()));
   }

   /**
    * The source's own default sort wins. The saved sort for the titles type is used only when the
    * source has none.
    */
   private LibrarySortType getDefaultSort() {
      LibrarySortType sortType = this.source.getDefaultSort();
      return sortType == null ? this.preferences.getSortType(this.source.getTitlesType().name()) : sortType;
   }

   /**
    * In pick mode the sort saved for the action wins over the default.
    */
   private LibrarySortType getSortFor(ManageIntentHelper.ActionType actionType) {
      LibrarySortType sortType = this.getDefaultSort();
      LibrarySortType savedSort = this.preferences.getSortType(actionType.name());
      return savedSort != null ? savedSort : sortType;
   }

   /**
    * Reads sortOption, so the constructor must set the sort before it calls this. A view saved for
    * the action wins over the resolved layout.
    */
   private LibraryViewType getViewModeFor(ManageIntentHelper.ActionType actionType) {
      LibraryViewType viewMode = LibraryUtils.resolveLayout(this.preferences.getViewType(this.source.getTitlesType().name()), (LibrarySortType)this.sortOption.getValue(), this.source.getTitlesType());
      LibraryViewType savedMode = this.preferences.getViewType(actionType.name());
      return savedMode != null ? savedMode : viewMode;
   }

   public Intent getIntent() {
      return this.source.createIntent();
   }

   public ContentSelectInterface getSource() {
      return this.source;
   }

   public ManageIntentHelper.ActionType getPickMode() {
      return this.pickMode;
   }

   public ManageContentRepository.CountResult getPageState() {
      return this.pageState;
   }

   /**
    * Cancels all three tasks, removes both pending runnables and unregisters the receiver. The
    * handler is nulled, and RefreshReceiver and scheduleLoad both check for that.
    */
   @Override
   protected void onCleared() {
      super.onCleared();
      if (this.productLoadTask != null) {
         this.productLoadTask.cancel();
         this.productLoadTask = null;
      }

      if (this.bulkTask != null) {
         this.bulkTask.cancel();
         this.bulkTask = null;
      }

      if (this.stackLoadTask != null) {
         this.stackLoadTask.cancel();
         this.stackLoadTask = null;
      }

      if (this.handler != null) {
         this.handler.removeCallbacks(this.loadRunnable);
         this.handler.removeCallbacks(this.completeRunnable);
         this.handler = null;
      }

      if (this.entitlementReceiver != null) {
         NookApplication.getContext().unregisterReceiver(this.entitlementReceiver);
         this.entitlementReceiver = null;
      }

   }

   /**
    * Ends loading on the awaited broadcast and cancels the fallback timeout. The receiver stays
    * registered until onCleared or until a later refresh replaces it.
    */
   private class RefreshReceiver extends BroadcastReceiver {
      private RefreshReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         ManageContentViewModel.this.finishLoading();
         // The handler may already be null after onCleared, so the timeout is removed only when it
         // still exists.
         if (ManageContentViewModel.this.handler != null) {
            ManageContentViewModel.this.handler.removeCallbacks(ManageContentViewModel.this.completeRunnable);
         }

      }
   }
}
