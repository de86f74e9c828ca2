/*
 * Holds the state of the tabbed library for its fragments. The constructor reads every setting
 * from LibraryPreferences into a LiveData and builds the all titles, archived and shelves modules
 * over them, plus mediators that make the all titles tab follow either the library's module or the
 * archive's. Getters that take a TitlesType return the mediator for ALL, the module for ARCHIVED
 * and SHELVES, and the open stack's LiveData for every other type. The open stack is mStackProduct
 * with an optional inner stack mDeepStackProduct, and loadStack fills it with one
 * QueryProductAsyncTask at a time. Setting setters go through change, which stores the new value
 * and marks the affected modules for reloading.
 */
package com.lorvoro.lib.library.v4;

import androidx.core.util.Consumer;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.LibraryConstants.MediaType;
import com.lorvoro.lib.library.LibraryConstants.SortType;
import com.lorvoro.lib.library.LibraryConstants.ViewType;
import com.lorvoro.lib.library.LibraryPreferences;
import com.lorvoro.lib.library.model.GetMediaTypeAsyncTask;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.lib.library.model.TitlesResult;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;

import java.util.ArrayList;

/**
 * The state of the tabbed library, shared by its tabs through the activity: the all titles,
 * archived and shelves tabs (each a {@link ViewModelSubModule} that loads while its tab shows),
 * the open stack or shelf, and the library settings that filter the lists. A changed setting is
 * stored and reloads the lists it filters.
 */
public class LibraryViewModel extends LibraryBaseViewModel {

    /**
     * Told when a tab's list was loaded again, so that an open stack of that list follows it.
     */
    public interface StackProductListener {
        /**
         * The view model's own listener ignores these values and only reloads the open stack, when
         * one is open.
         */
        void resetBaseStackProduct(LibraryItemCursor cursor, MediaType mediaType, SortType sortType);
    }

    private final LibraryPreferences mPreferences;
    private final LibraryDao mLibraryDao;

    /**
     * Library settings; the all titles and shelves modules share these same LiveData objects, so
     * one change reaches both.
     */
    private final MutableLiveData<Boolean> mShowDownloadedItemsOnly;
    private final MutableLiveData<Boolean> mShowUnreadItemsOnly;
    private final MutableLiveData<Boolean> mShowSamples;
    private final MutableLiveData<Boolean> mShowItemsInShelves;
    private final MutableLiveData<Boolean> mAnnotatedOnly;
    private final MutableLiveData<Boolean> mShowPreorderedItems;
    private final MutableLiveData<Boolean> mShowUnsupported;
    private final MutableLiveData<Boolean> mLibraryStackMode;
    private final MutableLiveData<Boolean> mShelfStackMode;
    private final MutableLiveData<Boolean> mLibraryStackByAuthor;
    /**
     * The archive's own settings, read by the archived module and by loadStack in the archive
     * view.
     */
    private final MutableLiveData<Boolean> mArchiveShowUnreadItemsOnly;
    private final MutableLiveData<Boolean> mArchiveAnnotatedOnly;
    private final MutableLiveData<Boolean> mArchiveShowSamples;
    private final MutableLiveData<Boolean> mArchiveShowUnsupported;
    private final MutableLiveData<Boolean> mArchiveShowItemsInShelves;
    /**
     * These two start false rather than being read from the preferences; their setters still store
     * the value.
     */
    private final MutableLiveData<Boolean> mArchiveStackMode = value(false);
    private final MutableLiveData<Boolean> mArchiveStackByAuthor = value(false);

    /**
     * Drives the mediators, module and every choice between the library and the archive.
     */
    private final MutableLiveData<Boolean> mIsArchiveView = value(false);
    private final MutableLiveData<Boolean> mIsSyncing = value(false);
    private final MutableLiveData<Boolean> mIsFilterView = value(false);
    private final MutableLiveData<Boolean> mSidePanelEnable = value(false);
    /**
     * Goes up by one on each reloadProducts, so observers hear of a reload even when the lists
     * come back the same.
     */
    private final MutableLiveData<Integer> mUpdateTriggerFlag = new MutableLiveData<>(0);
    private final MutableLiveData<Profile.ProfileInfo> mProfileInfo = new MutableLiveData<>();
    /**
     * Null until the first GetMediaTypeAsyncTask result arrives.
     */
    private final MutableLiveData<ArrayList<MediaType>> mMediaTypeList = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<MediaType>> mArchivedMediaTypeList = new MutableLiveData<>();

    private final LibraryAllTitlesModule mAllTitles;
    private final LibraryArchivedModule mArchived;
    private final LibraryShelvesModule mShelves;
    /**
     * The all titles tab's values, switched by allOrArchived between the library module and the
     * archive module.
     */
    private final LiveData<MediaType> mAllMediaType;
    private final LiveData<SortType> mAllSortType;
    private final LiveData<ViewType> mAllViewType;
    private final LiveData<TitlesResult> mAllProducts;

    /**
     * The open stack or shelf, or null when none is open.
     */
    private Product mStackProduct;
    /**
     * A stack opened inside an open shelf; it is only set while mStackProduct is a shelf.
     */
    private Product mDeepStackProduct;
    /**
     * Values for the stack types, returned for any TitlesType other than ALL, ARCHIVED or SHELVES.
     */
    private final MutableLiveData<MediaType> mStackMediaType = new MutableLiveData<>();
    private final MutableLiveData<SortType> mStackSortType = new MutableLiveData<>();
    private final MutableLiveData<ViewType> mStackViewType = new MutableLiveData<>();
    private final MutableLiveData<TitlesResult> mStackProducts = new MutableLiveData<>();
    /**
     * The running stack query; every new load and every close cancels it first, so a stale result
     * does not replace a newer one.
     */
    private QueryProductAsyncTask mStackTask;

    public LibraryViewModel(LibraryPreferences preferences, LibraryDao libraryDao) {
        mPreferences = preferences;
        mLibraryDao = libraryDao;
        mShowDownloadedItemsOnly = value(preferences.isDownloadedOnly());
        mShowUnreadItemsOnly = value(preferences.isUnreadOnly());
        mShowSamples = value(preferences.isShowSample());
        mShowItemsInShelves = value(preferences.isShowShelvesItem());
        mAnnotatedOnly = value(preferences.isAnnotatedOnly());
        mShowPreorderedItems = value(preferences.isShowPreordered());
        mShowUnsupported = value(preferences.isShowUnsupported());
        mLibraryStackMode = value(preferences.isEnableStack());
        mShelfStackMode = value(preferences.isEnableShelvesStack());
        mLibraryStackByAuthor = value(preferences.isEnableAuthorSorting());
        mArchiveShowUnreadItemsOnly = value(preferences.isUnreadOnlyInArchive());
        mArchiveAnnotatedOnly = value(preferences.isAnnotatedOnlyInArchive());
        mArchiveShowSamples = value(preferences.isShowSampleInArchiveFlag());
        mArchiveShowUnsupported = value(preferences.isShowUnsupportedInArchive());
        mArchiveShowItemsInShelves = value(preferences.isShowShelvesItemInArchive());

        // One listener serves all three modules; a reload of any list refreshes the open stack
        // too.
        StackProductListener stackListener = (cursor, mediaType, sortType) -> {
            if (mStackProduct != null) {
                loadStack();
            }
        };
        mAllTitles = new LibraryAllTitlesModule(mShowDownloadedItemsOnly, mShowUnreadItemsOnly, mShowSamples,
                mShowItemsInShelves, stackListener);
        // The archive gets its own false downloaded-only value, so the library's downloaded-only
        // setting never filters the archive.
        mArchived = new LibraryArchivedModule(value(false), mArchiveShowUnreadItemsOnly, mArchiveShowSamples,
                mArchiveShowItemsInShelves, stackListener);
        mShelves = new LibraryShelvesModule(mShowDownloadedItemsOnly, mShowUnreadItemsOnly, mShowSamples,
                mShowItemsInShelves, stackListener);
        mAllMediaType = allOrArchived(mAllTitles.getMediaType(), mArchived.getMediaType());
        mAllSortType = allOrArchived(mAllTitles.getSortType(), mArchived.getSortType());
        mAllViewType = allOrArchived(mAllTitles.getViewType(), mArchived.getViewType());
        mAllProducts = allOrArchived(mAllTitles.getProducts(), mArchived.getProducts());
        // The profile is read once here; the media type load just below uses it.
        mProfileInfo.setValue(Profile.getCurrentProfileInfo(NookApplication.getContext().getContentResolver()));
        loadMediaTypes();
    }

    private static MutableLiveData<Boolean> value(boolean value) {
        return new MutableLiveData<>(value);
    }

    /**
     * What the all titles tab shows of the library's module or, in the archive view, the archive's.
     * A value is handed on once: a list handed twice would be released by its own successor.
     */
    private <T> LiveData<T> allOrArchived(LiveData<T> all, LiveData<T> archived) {
        MediatorLiveData<T> shown = new MediatorLiveData<>();
        // a value from the start: the tab's list reads the types as soon as its list comes
        shown.setValue(all.getValue());
        Runnable follow = () -> {
            T value = (isArchive() ? archived : all).getValue();
            // The same object is not set twice, so observers do not hear of it again when an
            // unrelated source fires. When the archive flag turns true before the archive has
            // loaded, its null value is handed on and the tab shows no list.
            if (value != shown.getValue()) {
                shown.setValue(value);
            }
        };
        // LiveData only passes on source values while the mediator has an active observer; until
        // then it keeps the value set above.
        shown.addSource(all, value -> follow.run());
        shown.addSource(archived, value -> follow.run());
        shown.addSource(mIsArchiveView, archive -> follow.run());
        return shown;
    }

    private boolean isArchive() {
        return Boolean.TRUE.equals(mIsArchiveView.getValue());
    }

    /** The all titles tab shows the archive's module while the archive is viewed. */
    private ViewModelSubModule module(TitlesType type) {
        // Stack types have no module and return null, and callers then use the stack's own
        // LiveData.
        switch (type) {
            case ALL:
                return isArchive() ? mArchived : mAllTitles;
            case ARCHIVED:
                return mArchived;
            case SHELVES:
                return mShelves;
            default:
                return null;
        }
    }

    /** The tab that shows: only its list loads, the others wait until they show. */
    public void setActiveTab(TitlesType type) {
        // At most one module is active. Example: SHELVES activates only the shelves module; ALL
        // activates the library's module, or the archive's while the archive flag is set.
        mAllTitles.setActive(type == TitlesType.ALL && !isArchive());
        mArchived.setActive(type == TitlesType.ALL && isArchive());
        mShelves.setActive(type == TitlesType.SHELVES);
    }

    /** The all titles tab lists the archive instead of the library, or the library again. */
    public void setArchiveView(boolean archiveView) {
        // Read before the flag changes, so the all titles tab's visibility carries over to
        // whichever module now backs it.
        boolean allTitlesShown = mAllTitles.getActive() || mArchived.getActive();
        mIsArchiveView.setValue(archiveView);
        mAllTitles.setActive(allTitlesShown && !archiveView);
        mArchived.setActive(allTitlesShown && archiveView);
        // the list shown before was released with its view: the one shown now loads anew
        (archiveView ? mArchived : mAllTitles).needUpdate();
    }

    /** Loads each list again (after a sync or a change to the library) and the media types. */
    public void reloadProducts() {
        // Every module is marked, including those not showing, so each has fresh data when its tab
        // next shows.
        mAllTitles.needUpdate();
        mArchived.needUpdate();
        mShelves.needUpdate();
        if (mStackProduct != null) {
            loadStack();
        }
        // Never null, as the counter starts at 0.
        mUpdateTriggerFlag.setValue(mUpdateTriggerFlag.getValue() + 1);
        loadMediaTypes();
    }

    public void setSyncing(boolean syncing) {
        mIsSyncing.setValue(syncing);
    }

    private void loadMediaTypes() {
        // Both the library's and the archive's media type lists come from one task, for the
        // current profile.
        new GetMediaTypeAsyncTask(mLibraryDao, mProfileInfo.getValue(), MediaType.values(), true, true,
                (all, archived) -> {
                    mMediaTypeList.setValue(all);
                    mArchivedMediaTypeList.setValue(archived);
                }).execute();
    }

    // ---- the open stack or shelf ----

    /**
     * Opens a stack or a shelf of the shown list; a stack picked inside an open shelf opens within
     * it.
     */
    public void selectStack(Product product) {
        // Example: with a shelf open, picking an author's stack opens it inside the shelf, and the
        // shelf stays open; picking another shelf replaces the open one.
        if (mStackProduct != null && mStackProduct.isShelfStack() && !product.isShelfStack()) {
            mDeepStackProduct = product;
        } else {
            mStackProduct = product;
            mDeepStackProduct = null;
            // The archive view takes its media type from the archive module; a shelf always lists
            // SHELF_ITEM_SET; any other stack takes the library module's current media type.
            ViewModelSubModule base = module(isArchive() ? TitlesType.ARCHIVED
                    : product.isShelfStack() ? TitlesType.SHELVES : TitlesType.ALL);
            mStackMediaType.setValue(product.isShelfStack() ? MediaType.SHELF_ITEM_SET : base.getMediaType().getValue());
        }
        // getStackTitlesType is read after the product fields change, so the stored sort and view
        // types match the new stack.
        mStackSortType.setValue(mPreferences.getSortType(getStackTitlesType()));
        mStackViewType.setValue(mPreferences.getViewType(getStackTitlesType()));
        loadStack();
    }

    /** Closes the stack within a shelf, else the open stack; false when none is open. */
    public boolean closeStack() {
        // Closing the inner stack turns the type from STACK back to SHELVES_STACK, so the shelf's
        // own stored sort and view types are read again.
        if (mDeepStackProduct != null) {
            mDeepStackProduct = null;
            mStackSortType.setValue(mPreferences.getSortType(getStackTitlesType()));
            mStackViewType.setValue(mPreferences.getViewType(getStackTitlesType()));
            loadStack();
            return true;
        }
        if (mStackProduct != null) {
            mStackProduct = null;
            if (mStackTask != null) {
                mStackTask.cancel(true);
            }
            // The list becomes null; media, sort and view types stay until the next selectStack.
            mStackProducts.setValue(null);
            return true;
        }
        return false;
    }

    /**
     * Filters come from the archive settings in the archive view and from the library settings
     * otherwise. Downloaded-only is off in the archive. The base module's sort type is passed next
     * to the stack's own. A null cursor publishes a null list.
     */
    private void loadStack() {
        if (mStackTask != null) {
            mStackTask.cancel(true);
        }
        boolean archive = isArchive();
        ViewModelSubModule base = archive ? mArchived : mAllTitles;
        mStackTask = new QueryProductAsyncTask(mLibraryDao, mStackMediaType.getValue(), mStackSortType.getValue(),
                base.getSortType().getValue(), !archive && Boolean.TRUE.equals(mShowDownloadedItemsOnly.getValue()),
                (archive ? mArchiveShowUnreadItemsOnly : mShowUnreadItemsOnly).getValue(),
                (archive ? mArchiveShowSamples : mShowSamples).getValue(),
                (archive ? mArchiveShowItemsInShelves : mShowItemsInShelves).getValue(), false,
                (cursor, mediaType, sortType, map) -> mStackProducts.setValue(
                        cursor == null ? null : new TitlesResult(cursor, mediaType, sortType, map)));
        if (mDeepStackProduct != null) {
            // An inner stack is queried together with the shelf that holds it.
            mStackTask.execute(mStackProduct, mDeepStackProduct);
        } else {
            mStackTask.execute(mStackProduct);
        }
    }

    public Product getStackProduct() {
        return mStackProduct;
    }

    public Product getShelfProduct() {
        return mStackProduct != null && mStackProduct.isShelfStack() ? mStackProduct : null;
    }

    public boolean isInShelfView() {
        return getShelfProduct() != null;
    }

    public boolean isInDeepStackView() {
        return mDeepStackProduct != null;
    }

    /**
     * The inner stack, when open, decides; the same choice is made by the next two checks and
     * getHeaderTitle.
     */
    public boolean isPeriodicalStacks() {
        Product stack = mDeepStackProduct != null ? mDeepStackProduct : mStackProduct;
        return stack != null && (stack.isPeriodical() || stack.isPeriodicalParent());
    }

    /** An author's stack sorts by author and series. */
    public boolean isAuthorSortOptionSupported() {
        Product stack = mDeepStackProduct != null ? mDeepStackProduct : mStackProduct;
        return stack != null && stack.isAuthorStack();
    }

    /** A stack of a series sorts by its order in the series. */
    public boolean isSeriesSortOptionSupported() {
        Product stack = mDeepStackProduct != null ? mDeepStackProduct : mStackProduct;
        // Example: an author's stack fails the author check, and a periodical fails the periodical
        // check; only another kind of stack passes.
        return stack != null && stack.isStack() && !stack.isAuthorStack() && !isPeriodicalStacks();
    }

    /**
     * The order matters: a shelf is checked first, so anything inside a shelf is STACK or
     * SHELVES_STACK; a periodical stack in the archive gets PERIODICAL_STACK, because periodicals
     * are checked before the archive.
     */
    public TitlesType getStackTitlesType() {
        if (isInShelfView()) {
            return isInDeepStackView() ? TitlesType.STACK : TitlesType.SHELVES_STACK;
        } else if (isPeriodicalStacks()) {
            return TitlesType.PERIODICAL_STACK;
        } else if (isArchive()) {
            return TitlesType.ARCHIVED_STACK;
        } else if (isAuthorSortOptionSupported()) {
            return TitlesType.AUTHOR_VIEW;
        }
        return TitlesType.STACK;
    }

    /** The author's titles beside the list: off, as the library's layouts have no side panel. */
    public LiveData<Boolean> getSidePanelEnable() {
        return mSidePanelEnable;
    }

    public Product getSideProduct() {
        // Nothing is shown beside the list, so there is no side product.
        return null;
    }

    // ---- LibraryBaseViewModel ----

    @Override
    public LiveData<MediaType> getMediaType(TitlesType type) {
        // For ALL the mediator is returned, since the module for ALL changes with the archive
        // flag.
        ViewModelSubModule module = module(type);
        return type == TitlesType.ALL ? mAllMediaType : module != null ? module.getMediaType() : mStackMediaType;
    }

    @Override
    public void setMediaType(MediaType mediaType, TitlesType type) {
        ViewModelSubModule module = module(type);
        // The media type of an open stack is not changed here; a stack type has no module, so the
        // call does nothing.
        if (module != null) {
            module.setMediaType(mediaType);
        }
    }

    @Override
    public LiveData<SortType> getSortType(TitlesType type) {
        ViewModelSubModule module = module(type);
        return type == TitlesType.ALL ? mAllSortType : module != null ? module.getSortType() : mStackSortType;
    }

    @Override
    public void setSortType(SortType sortType, TitlesType type) {
        ViewModelSubModule module = module(type);
        if (module != null) {
            module.setSortType(sortType);
        } else if (sortType != mStackSortType.getValue()) {
            mStackSortType.setValue(sortType);
            mPreferences.setSortType(type.name(), sortType);
            loadStack();
        }
    }

    @Override
    public LiveData<ViewType> getViewType(TitlesType type) {
        ViewModelSubModule module = module(type);
        return type == TitlesType.ALL ? mAllViewType : module != null ? module.getViewType() : mStackViewType;
    }

    @Override
    public void setViewType(ViewType viewType, TitlesType type) {
        ViewModelSubModule module = module(type);
        if (module != null) {
            module.setViewType(viewType);
        } else if (viewType != mStackViewType.getValue()) {
            mStackViewType.setValue(viewType);
            mPreferences.setViewType(type.name(), viewType);
        }
    }

    @Override
    public LiveData getProducts(TitlesType type) {
        ViewModelSubModule module = module(type);
        return type == TitlesType.ALL ? mAllProducts : module != null ? module.getProducts() : mStackProducts;
    }

    @Override
    public LiveData<Boolean> getIsSyncingStatus() {
        return mIsSyncing;
    }

    @Override
    public LiveData<Boolean> getIsFilterView() {
        return mIsFilterView;
    }

    @Override
    public void setShowFilterView(boolean isShow) {
        mIsFilterView.setValue(isShow);
    }

    @Override
    public LiveData<ArrayList<MediaType>> getMediaTypeList() {
        return mMediaTypeList;
    }

    @Override
    public LiveData<ArrayList<MediaType>> getArchivedMediaTypeList() {
        return mArchivedMediaTypeList;
    }

    /** The open stack's or shelf's name over its titles. */
    @Override
    public String getHeaderTitle() {
        Product stack = mDeepStackProduct != null ? mDeepStackProduct : mStackProduct;
        return stack != null ? stack.getTitle() : "";
    }

    /** Which items the library settings hide, under the list. */
    @Override
    public String getFooterTitle() {
        // Only the library's settings are described here, never the archive's.
        return getFilterOptionsMessage(Boolean.TRUE.equals(mShowDownloadedItemsOnly.getValue()),
                Boolean.FALSE.equals(mShowSamples.getValue()), false,
                Boolean.FALSE.equals(mShowItemsInShelves.getValue()));
    }

    @Override
    protected void onCleared() {
        // The modules are cleared and any stack query still running is cancelled when the view
        // model goes away.
        mAllTitles.onCleared();
        mArchived.onCleared();
        mShelves.onCleared();
        if (mStackTask != null) {
            mStackTask.cancel(true);
        }
    }

    // ---- the library settings ----

    private void change(MutableLiveData<Boolean> setting, boolean value, Consumer<Boolean> store,
                        ViewModelSubModule... modules) {
        // An unchanged value neither stores nor reloads. When the setting holds null, any value
        // counts as a change.
        if (Boolean.valueOf(value).equals(setting.getValue())) {
            return;
        }
        setting.setValue(value);
        store.accept(value);
        for (ViewModelSubModule module : modules) {
            module.needUpdate();
        }
        // The open stack reloads only when the setting filters some list; settings passed with no
        // modules are only published and stored.
        if (mStackProduct != null && modules.length > 0) {
            loadStack();
        }
    }

    public LiveData<Profile.ProfileInfo> getProfileInfo() {
        return mProfileInfo;
    }

    public LiveData<Integer> getUpdateTriggerFlag() {
        return mUpdateTriggerFlag;
    }

    public LiveData<Boolean> getIsArchiveView() {
        return mIsArchiveView;
    }

    /**
     * The same LiveData as getIsArchiveView.
     */
    public LiveData<Boolean> getArchiveMode() {
        return mIsArchiveView;
    }

    public LiveData<Boolean> getShowDownloadedItemsOnly() {
        return mShowDownloadedItemsOnly;
    }

    public void setShowDownloadedItemsOnly(boolean value) {
        // The archive has its own fixed false value for this filter, so only the library and
        // shelves lists reload.
        change(mShowDownloadedItemsOnly, value, mPreferences::setDownloadedOnly, mAllTitles, mShelves);
    }

    public LiveData<Boolean> getShowUnreadItemsOnly() {
        return mShowUnreadItemsOnly;
    }

    public void setShowUnreadItemsOnly(boolean value) {
        change(mShowUnreadItemsOnly, value, mPreferences::setLibraryUnreadOnly, mAllTitles, mShelves);
    }

    public LiveData<Boolean> getShowSamples() {
        return mShowSamples;
    }

    public void setShowSamples(boolean value) {
        change(mShowSamples, value, mPreferences::setShowSample, mAllTitles, mShelves);
    }

    public LiveData<Boolean> getShowItemsInShelves() {
        return mShowItemsInShelves;
    }

    public void setShowItemsInShelves(boolean value) {
        change(mShowItemsInShelves, value, mPreferences::setShowShelvesItem, mAllTitles, mShelves);
    }

    public LiveData<Boolean> getAnnotatedOnly() {
        return mAnnotatedOnly;
    }

    public void setAnnotatedOnly(boolean value) {
        // No module is passed, so the new value is only published and stored; no list reloads.
        change(mAnnotatedOnly, value, mPreferences::setAnnotatedOnly);
    }

    public LiveData<Boolean> getShowPreorderedItems() {
        return mShowPreorderedItems;
    }

    public void setShowPreorderedItems(boolean value) {
        change(mShowPreorderedItems, value, mPreferences::setShowPreordered);
    }

    public LiveData<Boolean> getShowUnsupported() {
        return mShowUnsupported;
    }

    public void setShowUnsupported(boolean value) {
        change(mShowUnsupported, value, mPreferences::setShowUnsupported);
    }

    public LiveData<Boolean> getLibraryStackMode() {
        return mLibraryStackMode;
    }

    public void setLibraryStackMode(boolean value) {
        // Stacking groups only the all titles list, so only that list reloads.
        change(mLibraryStackMode, value, mPreferences::setEnableStack, mAllTitles);
    }

    public LiveData<Boolean> getShelfStackMode() {
        return mShelfStackMode;
    }

    public void setShelfStackMode(boolean value) {
        // Only the shelves list reloads.
        change(mShelfStackMode, value, mPreferences::setEnableShelvesStack, mShelves);
    }

    public LiveData<Boolean> getLibraryStackByAuthor() {
        return mLibraryStackByAuthor;
    }

    public void setLibraryStackByAuthor(boolean value) {
        change(mLibraryStackByAuthor, value, mPreferences::setEnableAuthorSorting, mAllTitles);
    }

    public LiveData<Boolean> getArchiveShowUnreadItemsOnly() {
        return mArchiveShowUnreadItemsOnly;
    }

    public void setArchiveShowUnreadItemsOnly(boolean value) {
        // The archive's settings reload only the archived module.
        change(mArchiveShowUnreadItemsOnly, value, mPreferences::setUnreadOnlyInArchive, mArchived);
    }

    public LiveData<Boolean> getArchiveAnnotatedOnly() {
        return mArchiveAnnotatedOnly;
    }

    public void setArchiveAnnotatedOnly(boolean value) {
        change(mArchiveAnnotatedOnly, value, mPreferences::setAnnotatedOnlyInArchive);
    }

    public LiveData<Boolean> getArchiveShowSamples() {
        return mArchiveShowSamples;
    }

    public void setArchiveShowSamples(boolean value) {
        change(mArchiveShowSamples, value, mPreferences::setShowSampleInArchive, mArchived);
    }

    public LiveData<Boolean> getArchiveShowUnsupported() {
        return mArchiveShowUnsupported;
    }

    public void setArchiveShowUnsupported(boolean value) {
        change(mArchiveShowUnsupported, value, mPreferences::setShowUnsupportedInArchive);
    }

    public LiveData<Boolean> getArchiveShowItemsInShelves() {
        return mArchiveShowItemsInShelves;
    }

    public void setArchiveShowItemsInShelves(boolean value) {
        change(mArchiveShowItemsInShelves, value, mPreferences::setShowShelvesItemInArchive, mArchived);
    }

    public LiveData<Boolean> getArchiveStackMode() {
        return mArchiveStackMode;
    }

    public void setArchiveStackMode(boolean value) {
        change(mArchiveStackMode, value, mPreferences::setEnableArchiveStacksInArchive, mArchived);
    }

    public LiveData<Boolean> getArchiveStackByAuthor() {
        return mArchiveStackByAuthor;
    }

    public void setArchiveStackByAuthor(boolean value) {
        change(mArchiveStackByAuthor, value, mPreferences::setEnableAuthorSortingInArchive, mArchived);
    }
}
