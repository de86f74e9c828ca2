/*
 * Keeps the library screen's shared state: filter, stack and archive flags held as LiveData, the
 * selected product and the side panel. It routes each query or change to one of four sub-models by
 * TitlesType. The main filter LiveData instances are created here and passed into the sub-models,
 * so a setter here reaches every list that received them. Filter setters, preference changes,
 * lifecycle events and broadcasts all lead to scheduleRefresh, which merges pending refreshes into
 * one delayed Handler message; when that message fires, and only while resumed, the lists are
 * asked to reload. The class must be registered as a lifecycle observer so that its receivers,
 * listeners and sub-model activation follow the screen.
 */
package com.lorvoro.lib.library.alltitles

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Handler
import android.text.TextUtils
import android.os.Message
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.preference.PreferenceManager
import app.product.ProductCache
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.Product
import com.bn.nook.model.profile.Profile
import com.bn.nook.util.ActivityHelper
import com.bn.nook.util.AppSettingsUtils
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.library.LibraryPreferences
import com.lorvoro.lib.library.LibraryViewType
import com.lorvoro.lib.library.LibrarySortType
import com.lorvoro.lib.library.LibraryProductRepository.ShelfItemPosition
import com.lorvoro.lib.library.LibraryProductRepository.ShelfPosition
import com.lorvoro.lib.library.LibrarySection as MediaType
import com.lorvoro.lib.library.StorageLocation
import com.lorvoro.library.common.dao.LibraryDao
import com.peldavex.entity.ProductDTOKey
import config.AppConfig
import app.library.base.LibraryDataSource
import com.lorvoro.lib.library.model.LibraryBaseViewModel.TitlesType
import app.library.base.TitlesResult
import app.model.ProfileHelper
import com.lorvoro.app.lib.R
import app.ui.LibraryUtils
import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.concurrent.Executors

/**
 * Handles the internal state of the library.
 */
class LibraryViewModel(settings: LibraryPreferences?, dao: LibraryDao?) :
    LibraryDataSource(), LifecycleObserver {

    /**
     * Each source posts its own Message.what code, waits delay milliseconds before the refresh
     * fires, and says whether a product-only reload is enough. CLOUD waits 5 * 1000 = 5000 ms so
     * that bursts of sync broadcasts collapse into one refresh. PROFILE fires at once and, like
     * CLOUD, asks for the full path that restarts the item check task.
     */
    enum class RefreshSource(val messageWhat: Int, val delay: Long, val loadProductOnly: Boolean) {
        PROFILE(1001, 0, false),
        USER(1002, 200, true),
        CLOUD(1003, (5 * 1000).toLong(), false),
        LOCAL(1004, 200, true);
    }

    /**
     * Persisted filter flags, set to null in onCleared; after that, setters still update the
     * LiveData but nothing is saved. If it is null from the start, loadSettings leaves every main
     * filter LiveData null and those setters ignore all calls.
     */
    private var settings: LibraryPreferences? = settings
    private var dao: LibraryDao? = dao

    private var preferences: SharedPreferences? = null
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
     * listener passed inline could be collected and stop firing.
     */
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { values, key -> applyPreference(values!!, key) }

    /**
     * Read by loadProfileState; accountState decides whether profileDetails is loaded and, through
     * it, the value of sideloadedOnly.
     */
    private val accountState: MutableLiveData<ProfileHelper.AccountState?> =
        MutableLiveData()
    private val profileInfo: MutableLiveData<Any?> = MutableLiveData()
    /**
     * Index of the selected tab. Null reads as 0, and LibraryUtils.getShelfFilter turns the index
     * into a TitlesType.
     */
    private val titlesPosition: MutableLiveData<Int?> = MutableLiveData()
    private val profileDetails: MutableLiveData<ProfileHelper.FeatureFlags?> = MutableLiveData()
    /**
     * Main library filters. The same instances are handed to the sub-models in init, so each
     * change is seen by every list that received it.
     */
    private val annotatedOnly: MutableLiveData<Boolean?> = MutableLiveData()
    private val downloadedOnly: MutableLiveData<Boolean?> = MutableLiveData()
    private val unreadOnly: MutableLiveData<Boolean?> = MutableLiveData()
    private val preorderedOnly: MutableLiveData<Boolean?> = MutableLiveData()
    private val samplesOnly: MutableLiveData<Boolean?> = MutableLiveData()
    private val unsupportedOnly: MutableLiveData<Boolean?> = MutableLiveData()
    private val inShelves: MutableLiveData<Boolean?> = MutableLiveData()
    private val stacksEnabled: MutableLiveData<Boolean?> = MutableLiveData()
    private val shelfStacksEnabled: MutableLiveData<Boolean?> = MutableLiveData()
    private val authorStacksEnabled: MutableLiveData<Boolean?> = MutableLiveData()
    private val sideloadedOnly: MutableLiveData<Boolean?> = MutableLiveData()


    /**
     * Archive-only filter flags; of the sub-models, only archived receives these five.
     */
    private val archiveStacks: MutableLiveData<Boolean?> = MutableLiveData()
    private val archiveUnread: MutableLiveData<Boolean?> = MutableLiveData()
    private val archiveSamples: MutableLiveData<Boolean?> = MutableLiveData()
    private val archiveAnnotated: MutableLiveData<Boolean?> = MutableLiveData()
    private val archiveUnsupported: MutableLiveData<Boolean?> = MutableLiveData()

    /**
     * Archive stack toggles, loaded from AppSettingsUtils and written back to preferences and
     * settings by their setters; no sub-model receives them.
     */
    private val archiveStacksEnabled: MutableLiveData<Boolean?> = MutableLiveData()
    private val archiveAuthorStacks: MutableLiveData<Boolean?> = MutableLiveData()

    /**
     * Set from the status of each sync broadcast; it is true only while that status is 2.
     */
    private val syncing: MutableLiveData<Boolean?> = MutableLiveData()
    /**
     * Counts calls to refreshAll, reaching 1 on the first call.
     */
    private val refreshCount: MutableLiveData<Int?> = MutableLiveData()

    private val loading: MutableLiveData<Boolean?> = MutableLiveData()
    /**
     * Holds the boolean handed back through the item check task's callback.
     */
    private val refreshing: MutableLiveData<Boolean?> = MutableLiveData()

    /**
     * Holds at most one product EAN, because selectProduct clears the set before adding to it. It
     * is exposed through getSelectedIds only while the side panel is shown.
     */
    private val selectedIds = HashSet<String>()

    /**
     * Author stack last opened from All titles with the side panel on; setTitlesPosition opens it
     * again when the user returns to that tab.
     */
    private var selectedProduct: Product? = null

    /**
     * Stays null until the panel has an active observer, because only then do its sources feed
     * updateSidePanel. Every check here treats null as no side panel.
     */
    private val sidePanel = MediatorLiveData<Boolean?>()

    /**
     * The four sub-models, built once in init; TitlesType decides which of them a call reaches.
     */
    private val allTitles: AllItemsViewModel
    private val shelves: ShelvesViewModel
    private val archived: ArchivedItemsViewModel
    private val stacks: StackLibraryViewModel

    /**
     * Recomputed by hasActiveFilters after each change to the selection.
     */
    private val filterActive: MutableLiveData<Boolean?> = MutableLiveData()

    /**
     * True while the archive is shown; it makes getCurrentTitlesType report ARCHIVED whatever the
     * tab.
     */
    private val archivedMode: MutableLiveData<Boolean?> = MutableLiveData()

    /**
     * Created on the thread that builds this object, so refresh messages are delivered on that
     * thread even when scheduleRefresh runs on the executor.
     */
    private var messageHandler: WeakHandler = WeakHandler(this)
    /**
     * False between ON_PAUSE and ON_RESUME; refresh messages that fire in that window are dropped,
     * not kept.
     */
    private var resumed = true
    /**
     * One background thread, used only to post the LOCAL refresh on resume.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * True until the first sync event arrives; that first event may be a sticky replay from
     * registration and is not acted on.
     */
    private var syncPending = true
    /**
     * Flag carried by the pending refresh message; scheduleRefresh merges it across replaced
     * messages.
     */
    private var loadProductOnly = true

    /**
     * The running item check task. Only one is kept, because startRefreshTask cancels the previous
     * task before starting another.
     */
    private var refreshTask: LibraryItemCheckTask? = null

    /**
     * Callbacks the sub-models get from this class to open a stack, report a selection change or
     * ask for a refresh.
     */
    interface ActionListener {
        fun openProducts(products: List<ProductDTOKey>?, id: Long, type: MediaType, sortType: LibrarySortType?)
        fun onSelectionChanged()
        fun refresh()
    }

    /**
     * A single instance handed to all four sub-models. Its methods reach stacks only when called,
     * so building it before init assigns stacks causes no problem.
     */
    private val viewCallbacks = object : ActionListener {
        override fun openProducts(
            products: List<ProductDTOKey>?,
            id: Long,
            mediaType: MediaType,
            sort: LibrarySortType?
        ) {
            val context = NookApplication.getContext()
            // Fills the stack sub-model with the given products, using the application context.
            stacks.fillStack(context, products, id, mediaType, sort)
        }

        override fun onSelectionChanged() {
            refreshSelectedProduct()
        }

        override fun refresh() {
            // A user-triggered refresh waits 200 ms and may skip restarting the item check task.
            scheduleRefresh(RefreshSource.USER)
        }
    }

    // Create all our modules used in the library
    init {
        // allTitles, shelves and stacks share the main filter LiveData. archived gets the archive
        // flags in place of annotatedOnly, unreadOnly, samplesOnly, unsupportedOnly and inShelves,
        // but still shares downloadedOnly, sideloadedOnly and preorderedOnly.
        allTitles =
            AllItemsViewModel(
                downloadedOnly,
                annotatedOnly,
                unreadOnly,
                samplesOnly,
                unsupportedOnly,
                inShelves,
                sideloadedOnly,
                viewCallbacks,
                preorderedOnly
            )

        shelves = ShelvesViewModel(
            downloadedOnly,
            annotatedOnly,
            unreadOnly,
            samplesOnly,
            unsupportedOnly,
            inShelves,
            sideloadedOnly,
            viewCallbacks,
            preorderedOnly
        )

        archived = ArchivedItemsViewModel(
            downloadedOnly,
            archiveUnread,
            archiveStacks,
            archiveSamples,
            archiveAnnotated,
            archiveUnsupported,
            sideloadedOnly,
            viewCallbacks,
            preorderedOnly
        )

        stacks = StackLibraryViewModel(
            downloadedOnly,
            annotatedOnly,
            unreadOnly,
            samplesOnly,
            unsupportedOnly,
            inShelves,
            sideloadedOnly,
            viewCallbacks,
            preorderedOnly
        )

        // loadProfileState sets sideloadedOnly and loadSettings sets the filter flags. resetState
        // then clears selections and sets the mode flags to false before the first refresh task
        // starts.
        preferences = PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
        loadProfileState()
        loadSettings()
        resetState()

        startRefreshTask()

        // A change to either source recomputes whether the side panel fits the current sort and
        // view; see sidePanel for when this runs.
        sidePanel.addSource(allTitles.sortType) { updateSidePanel() }
        sidePanel.addSource(allTitles.viewType) { updateSidePanel() }
    }

    fun getUnreadOnly(): LiveData<Boolean?> {
        return unreadOnly
    }

    fun getArchiveStacksLive(): LiveData<Boolean?> {
        return archiveStacks
    }

    fun getArchiveAnnotated(): LiveData<Boolean?> {
        return archiveAnnotated
    }

    private fun isAllTitlesSelected(): Boolean {
        // True only for the All titles tab with the side panel on; a null side panel counts as
        // off.
        return TitlesType.ALL == getTitlesType() && sidePanel.getValue() == true
    }

    private fun startRefreshTask() {
        // Any earlier task is cancelled, with interruption allowed, before a new one replaces it.
        if (refreshTask != null) {
            refreshTask?.cancel(true)
        }

        // The task reports through onRefreshDone, which stores its result in refreshing.
        refreshTask = LibraryItemCheckTask { done -> onRefreshDone(done) }
        refreshTask?.execute()
    }

    private fun onRefreshDone(done: Boolean) {
        refreshing.value = done
    }

    private fun loadProfileState() {
        // Account state is read first because the feature flags need its profile id. With no
        // account state, profileDetails becomes null and sideloadedOnly becomes false.
        accountState.value = ProfileHelper.getAccountState(NookApplication.getContext().contentResolver)
        profileInfo.value = Profile.getCurrentProfileInfo(NookApplication.getContext().contentResolver)
        profileDetails.value = accountState.value?.let {
            ProfileHelper.getFeatureFlags(NookApplication.getContext(), it.getProfileId())
        }
        sideloadedOnly.value = shouldShowSideloaded()
    }

    private fun loadSettings() {
        // Copies the persisted filters. When settings is null each of these becomes null, and the
        // setters read that as not loaded.
        annotatedOnly.value = settings?.isAnnotatedOnly
        downloadedOnly.value = settings?.isDownloadedOnly
        unreadOnly.value = settings?.isUnreadOnly
        preorderedOnly.value = settings?.isShowPreordered
        samplesOnly.value = settings?.isShowSample
        unsupportedOnly.value = settings?.isShowUnsupported
        inShelves.value = settings?.isShowShelvesItem

        // Stack toggles come from app settings rather than from settings, so they load even when
        // settings is null.
        stacksEnabled.value = AppSettingsUtils.isLibraryStacksEnabled(NookApplication.getContext())
        shelfStacksEnabled.value = AppSettingsUtils.isShelfStacksEnabled(NookApplication.getContext())
        authorStacksEnabled.value = AppSettingsUtils.isAuthorStacksPrefEnabled(NookApplication.getContext())

        // Each archive LiveData loads from the settings property shown on its line; the setter of
        // the same LiveData writes to the matching place, so keep the two in step.
        archiveUnread.value = settings?.isAnnotatedOnlyInArchive
        archiveStacks.value = settings?.isUnreadOnlyInArchive
        archiveSamples.value = settings?.isShowSampleInArchiveFlag
        archiveAnnotated.value = settings?.isShowUnsupportedInArchive
        archiveUnsupported.value = settings?.isShowShelvesItemInArchive

        // setValue, like the value assignments above, must be called on the main thread.
        archiveStacksEnabled.setValue(AppSettingsUtils.isArchiveStacksEnabled(NookApplication.getContext()))
        archiveAuthorStacks.setValue(AppSettingsUtils.isAuthorStacksEnabled(NookApplication.getContext()))
    }

    /**
     * Routes a changed preference key to the setter it drives. Each setter ignores an unchanged
     * value, so when a setter writes its own key back to preferences, the listener calls it again
     * and it stops there. Keys not listed here, including a null key, are ignored.
     */
    private fun applyPreference(preferences: SharedPreferences, key: String?) {
        when (key) {
            "pref_lib_enable_stacks" -> {
                setStacksEnabled(preferences.getBoolean(key, true))
            }

            "pref_enable_author_stacks" -> {
                setAuthorStacksEnabled(preferences.getBoolean(key, true))
            }

            "pref_lib_classic_grid" -> {
                // The classic grid key changes no flag here; it only asks every list to reload
                // after 200 ms.
                scheduleRefresh(RefreshSource.USER)
            }

            "pref_shelf_enable_stacks" -> {
                setShelfStacksEnabled(preferences.getBoolean(key, false))
            }

            "key_show_preordered_only" -> {
                setPreorderedOnly(preferences.getBoolean(key, true))
            }

            "key_show_unsupported_only" -> {
                setUnsupportedOnly(preferences.getBoolean(key, true))
            }

            "key_show_unread_items_only" -> {
                setUnreadOnly(preferences.getBoolean(key, false))
            }

            "key_show_samples_only" -> {
                setSamplesOnly(preferences.getBoolean(key, true))
            }

            "key_show_annotated_items_only" -> {
                setAnnotatedOnly(preferences.getBoolean(key, false))
            }

            "key_show_items_in_shelves" -> {
                setInShelves(preferences.getBoolean(key, true))
            }

            "key_show_downloaded_items_only" -> {
                setDownloadedOnly(preferences.getBoolean(key, false))
            }
        }
    }

    /**
     * Returns false if the account state or profile details are null. Profile
     * details are null whenever the account state is.
     */
    private fun shouldShowSideloaded(): Boolean {
        // The last test uses != true, so missing profile details pass it. Example: signed in, with
        // viewSideloaded on and entitleBooks off, gives true; turning entitleBooks on gives false.
        return accountState.getValue()?.isSignedIn() == true && profileDetails.getValue()
            ?.isEnabled("viewSideloaded") == true && profileDetails.getValue()
            ?.isEnabled("entitleBooks") != true
    }

    /**
     * Synchronized because it is reached from the main thread and from the executor in
     * resumeProductLoading, and the removal and the posting must not interleave.
     */
    @Synchronized
    private fun scheduleRefresh(source: RefreshSource) {
        // When a refresh was pending, the merged refresh asks for a product-only load only if both
        // did. Example: USER is pending (true), then CLOUD (false) arrives, giving false, reposted
        // with CLOUD's 5000 ms delay. A later USER gives false && true = false with a 200 ms
        // delay. Each call restarts the wait, so events that arrive closer together than the delay
        // keep postponing the refresh.
        val replace = removeRefreshes()
        loadProductOnly = if (replace) loadProductOnly && source.loadProductOnly else source.loadProductOnly

        // msg.obj carries the merged flag, and WeakHandler reads it back as a Boolean.
        val msg = Message()
        msg.what = source.messageWhat
        msg.obj = loadProductOnly
        messageHandler.sendMessageDelayed(msg, source.delay)
    }

    // Drops any pending refresh; returns whether one was pending
    private fun removeRefreshes(): Boolean {
        // Checks every source code, not just the one being scheduled, so scheduleRefresh leaves at
        // most one refresh message queued.
        var replace = false
        for (each in RefreshSource.values()) {
            if (messageHandler.hasMessages(each.messageWhat)) {
                messageHandler.removeMessages(each.messageWhat)
                replace = true
            }
        }
        return replace
    }

    /**
     * Runs when a refresh message fires. A product-only refresh (delayed true) skips restarting
     * the item check task; both kinds reload the lists. While paused the message is dropped, and
     * ON_RESUME schedules a new refresh.
     */
    private fun onVisibilityChange(delayed: Boolean) {
        if (resumed) {
            if (!delayed) {
                startRefreshTask()
            }
            refreshAll()
        }
    }

    override fun onLoadingChanged(loading: Boolean) {
    }

    /**
     * Holds the view model weakly, so a queued delayed message does not keep a cleared view model
     * alive. The no-argument Handler constructor binds it to the Looper of the thread that creates
     * it.
     */
    private class WeakHandler(viewModel: LibraryViewModel) :
        Handler() {

        private val targetRef: WeakReference<LibraryViewModel> = WeakReference(viewModel)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // If the view model has been collected, the message is dropped.
            val viewModel = targetRef.get() ?: return
            // Every message comes from scheduleRefresh, which always sets obj to a Boolean.
            val delayed = msg.obj as Boolean
            viewModel.onVisibilityChange(delayed)
        }
    }

    fun getSidePanel(): LiveData<Boolean?> {
        return sidePanel
    }

    /**
     * Only the All titles branch refreshes its view type after a successful change; the other
     * branches return the sub-model's result directly. Every type not listed, including all stack
     * types, goes to stacks.
     */
    override fun setSortType(newSortType: LibrarySortType, type: TitlesType): Boolean {
        val context: Context = NookApplication.getContext()
        var status = false
        when (type) {
            TitlesType.ALL -> {
                if (allTitles.setSortType(context, newSortType)) {
                    allTitles.refreshViewType()
                    status = true
                }
            }

            TitlesType.SHELVES -> status = shelves.setSortType(context, newSortType)
            TitlesType.ARCHIVED -> {
                status = archived.setSortType(context, newSortType)
            }

            else -> {
                status = stacks.setSortType(context, newSortType)
            }
        }
        return status
    }

    /**
     * The requested view type first goes through LibraryUtils.resolveLayout together with the
     * current sort of the same type, so the stored layout can differ from newViewType. A missing
     * sort is passed as null.
     */
    override fun setViewType(newViewType: LibraryViewType, type: TitlesType): Boolean {
        val context: Context = NookApplication.getContext()
        return when (type) {
            TitlesType.ALL -> allTitles.setViewType(
                context,
                LibraryUtils.resolveLayout(newViewType, getSortType(type)?.value, type)
            )

            TitlesType.SHELVES -> shelves.setViewType(
                context,
                LibraryUtils.resolveLayout(newViewType, getSortType(type)?.value, type)
            )

            TitlesType.ARCHIVED -> archived.setViewType(
                context,
                LibraryUtils.resolveLayout(newViewType, getSortType(type)?.value, type)
            )

            else -> stacks.setViewType(
                context,
                LibraryUtils.resolveLayout(newViewType, getSortType(type)?.value, type)
            )
        }
    }

    override fun updateShelfItemPositions(shelfPositionList: List<ShelfItemPosition>) {
        stacks.updateShelfPositions(shelfPositionList)
    }

    override fun updateShelfPositions(shelfPositionList: List<ShelfPosition>) {
        shelves.reorderShelves(shelfPositionList)
    }

    fun getTitlesPosition(): Int {
        val value = titlesPosition.getValue()
        return if (value == null) 0 else value
    }

    fun getRefreshCount(): LiveData<Int?> {
        return refreshCount
    }

    /**
     * isStacksLoaded, isStacksActive and isStacksMode return stacks.isMultipleAuthorStack,
     * isLastFlagged and isShelfStack in that order; stackTitlesType and refreshSelectedProduct
     * branch on the last two.
     */
    fun isStacksLoaded(): Boolean {
        return stacks.isMultipleAuthorStack()
    }

    fun isStacksActive(): Boolean {
        return stacks.isLastFlagged()
    }

    fun isStacksMode(): Boolean {
        return stacks.isShelfStack()
    }

    val isPeriodicalMode: Boolean
        get() = stacks.isSeriesOrPeriodicalStack

    val isSeriesMode: Boolean
        get() = stacks.isSingleSeriesStack

    fun isProductSelectable(product: Product?): Boolean {
        if (product == null) return false

        // Any stack product is selectable in every view, but an author stack is selectable only
        // while All titles shows LIST_WITHOUT_COVER.
        return (product.isStack()) || (product.isAuthorStack() && allTitles.viewType.getValue() === LibraryViewType.LIST_WITHOUT_COVER)
    }

    val stacksType: TitlesType
        get() = stacks.category

    val stacksProduct: Product?
        get() = stacks.rootProduct

    fun getSelectedProduct(): Product? {
        return selectedProduct
    }

    val currentProduct: Product?
        get() = stacks.lastProduct

    /**
     * Bumps refreshCount, reading null as 0, before asking allTitles, shelves and archived to
     * reload; stacks is not asked here.
     */
    fun refreshAll() {
        val count = refreshCount.value ?: 0
        refreshCount.value = count + 1

        val context = NookApplication.getContext()
        allTitles.requestUpdate(context)
        shelves.requestUpdate(context)
        archived.requestUpdate(context)
    }

    fun refreshSelectedProduct() {
        val currentProduct = currentProduct
        // Kotlin's String?.equals treats two null EANs as equal, so this branch also runs when
        // there is no current stack product and no selection. It drops the selection when the
        // stack being left is the selected one.
        if (currentProduct?.getProductEan().equals(selectedProduct?.getProductEan(), ignoreCase = false)) {
            selectedProduct = null
            selectedIds.clear()
        }

        val ctx = NookApplication.getContext()
        // isStacksActive is evaluated before the pop, so it reflects the stack state while the top
        // product was still on it.
        if (isStacksActive()) {
            stacks.removeLastProduct()
            // Still in a stack after popping, so the stack list switches to the titles type of
            // whatever is now on top.
            stacks.setTitlesType(ctx, stackTitlesType)
        } else {
            stacks.removeLastProduct()
            // Leaving the stacks altogether; the side-panel selection goes too when it belonged to
            // All titles.
            stacks.setActive(ctx, false)

            if (isAllTitlesSelected()) {
                stacks.clearSelection()
            }
        }

        // filterActive depends on currentProduct, which has just changed.
        filterActive.setValue(hasActiveFilters())
    }

    fun setLoading(loading: Boolean) {
        this.loading.value = loading
    }

    private fun isSidePanelSupported(sort: LibrarySortType?, view: LibraryViewType?): Boolean {
        // All four must hold: isEpdDevice false, the resource flag on, AUTHOR sort and the
        // LIST_WITHOUT_COVER view. A null sort or view fails the check.
        return !EpdUtils.isEpdDevice() && NookApplication.getContext().resources
            .getBoolean(R.bool.library_side_panel_support) && sort == LibrarySortType.AUTHOR && view == LibraryViewType.LIST_WITHOUT_COVER
    }

    fun getLoading(): LiveData<Boolean?> {
        return loading
    }

    fun setAnnotatedOnly(annotatedOnly: Boolean) {
        // Setter pattern shared by the filters below. A null current value means settings were not
        // loaded, so the call is ignored, and an equal value is ignored as well. Otherwise the
        // LiveData, then settings, then a USER refresh (200 ms, product-only) follow in that
        // order.
        if (this.annotatedOnly.value != null && annotatedOnly != this.annotatedOnly.value) {
            this.annotatedOnly.value = annotatedOnly
            settings?.isAnnotatedOnly = annotatedOnly
            scheduleRefresh(RefreshSource.USER)
        }
    }

    // Titles type used for the stack view
    private val stackTitlesType: TitlesType
        get() {
            // Decision order: shelf stacks first, then the archive, then a single-product stack,
            // then periodical or series. Example: an active shelf stack with shelf stacks enabled
            // that is neither periodical nor series gives STACK; the same stack with shelf stacks
            // disabled in app settings gives SHELVES_STACK.
            if (isStacksMode()) {
                if (isStacksActive() && AppSettingsUtils.isShelfStacksEnabled(NookApplication.getContext())) {
                    if (isPeriodicalMode) {
                        return TitlesType.PERIODICAL_STACK
                    } else if (isSeriesMode) {
                        return TitlesType.SERIES_STACK
                    }
                    return TitlesType.STACK
                }
                return TitlesType.SHELVES_STACK
            }
            if (archivedMode.getValue() == true) {
                return TitlesType.ARCHIVED_STACK
            }
            if (stacks.isSingleProductStack) {
                return TitlesType.AUTHOR_VIEW
            }
            if (isPeriodicalMode) {
                return TitlesType.PERIODICAL_STACK
            }
            if (isSeriesMode) {
                return TitlesType.SERIES_STACK
            }
            return TitlesType.STACK
        }

    fun setArchiveUnread(archiveUnread: Boolean) {
        if (this.archiveUnread.value != null && archiveUnread != this.archiveUnread.value) {
            this.archiveUnread.value = archiveUnread
            settings?.isAnnotatedOnlyInArchive = archiveUnread
            scheduleRefresh(RefreshSource.USER)
        }
    }

    /**
     * Archived mode sits over the current tab. Leaving it reloads All titles when the side panel
     * is on there; entering it drops the selected product and the stack selection.
     */
    fun setArchivedMode(active: Boolean) {
        archivedMode.value = active

        val context: Context = NookApplication.getContext()
        archived.setActive(context, active)

        if (!active) {
            if (isAllTitlesSelected()) {
                // Reload last selection
                allTitles.requestUpdate(context)
            }
        } else {
            selectedProduct = null
            stacks.clearSelection()
        }
    }

    fun getTitlesType(): TitlesType {
        val position = if (titlesPosition.getValue() == null) 0 else titlesPosition.getValue()!!
        return LibraryUtils.getShelfFilter(position)
    }

    /**
     * Besides saving the value, it writes pref_enable_author_stacks. That write reaches
     * applyPreference, which calls this setter again, and the call stops at the equality check.
     * allTitles also re-resolves its view type.
     */
    fun setAuthorStacksEnabled(authorStacksIsEnabled: Boolean) {
        if (authorStacksEnabled.value != null && authorStacksIsEnabled != authorStacksEnabled.value) {
            authorStacksEnabled.value = authorStacksIsEnabled
            preferences?.edit()?.putBoolean("pref_enable_author_stacks", authorStacksIsEnabled)
                ?.apply()
            allTitles.refreshViewType()
            settings?.isEnableAuthorSorting = authorStacksIsEnabled
            scheduleRefresh(RefreshSource.USER)
        }
    }

    /**
     * No key in applyPreference handles pref_archive_enable_author_stacks, so this write does not
     * come back through the listener.
     */
    fun setArchiveAuthorStacks(authorStacksIsEnabled: Boolean) {
        if (archiveAuthorStacks.value != null && authorStacksIsEnabled != archiveAuthorStacks.value) {
            archiveAuthorStacks.value = authorStacksIsEnabled
            preferences?.edit()?.putBoolean("pref_archive_enable_author_stacks", authorStacksIsEnabled)
                ?.apply()
            settings?.setEnableAuthorSortingInArchive(authorStacksIsEnabled)

            archived.refreshViewType()
            scheduleRefresh(RefreshSource.USER)
        }
    }

    override fun getArchivedMediaTypeList(): LiveData<List<MediaType>> {
        return archived.mediaTypeList
    }

    override fun getMediaTypeList(): LiveData<List<MediaType>> {
        return allTitles.mediaTypeList
    }

    fun getAuthorStacksEnabled(): LiveData<Boolean?> {
        return authorStacksEnabled
    }

    fun setInShelves(inShelves: Boolean) {
        if (this.inShelves.value != null && inShelves != this.inShelves.value) {
            this.inShelves.value = inShelves
            settings?.isShowShelvesItem = inShelves
            scheduleRefresh(RefreshSource.USER)
        }
    }

    fun getArchiveAuthorStacks(): LiveData<Boolean?> {
        return archiveAuthorStacks
    }

    fun setArchiveUnsupported(archiveUnsupported: Boolean) {
        if (this.archiveUnsupported.value != null && archiveUnsupported != this.archiveUnsupported.value) {
            this.archiveUnsupported.value = archiveUnsupported
            settings?.isShowShelvesItemInArchive = archiveUnsupported
            scheduleRefresh(RefreshSource.USER)
        }
    }

    fun setPreorderedOnly(preorderedOnly: Boolean) {
        if (this.preorderedOnly.value != null && preorderedOnly != this.preorderedOnly.value) {
            this.preorderedOnly.value = preorderedOnly
            settings?.isShowPreordered = preorderedOnly
            scheduleRefresh(RefreshSource.USER)
        }
    }

    fun getRefreshing(): LiveData<Boolean?> {
        return refreshing
    }

    fun setSamplesOnly(samplesOnly: Boolean) {
        if (this.samplesOnly.value != null && samplesOnly != this.samplesOnly.value) {
            this.samplesOnly.value = samplesOnly
            settings?.isShowSample = samplesOnly
            scheduleRefresh(RefreshSource.USER)
        }
    }

    fun getArchivedMode(): LiveData<Boolean?> {
        return archivedMode
    }

    fun setArchiveSamples(archiveSamples: Boolean) {
        if (this.archiveSamples.value != null && archiveSamples != this.archiveSamples.value) {
            this.archiveSamples.value = archiveSamples
            settings?.setShowSampleInArchive(archiveSamples)
            scheduleRefresh(RefreshSource.USER)
        }
    }

    val unusedLive: LiveData<Boolean?>?
        get() = null

    /**
     * Also written to pref_lib_enable_stacks; that write comes back through applyPreference into
     * this setter and stops at the equality check.
     */
    fun setStacksEnabled(stacksEnabled: Boolean) {
        if (this.stacksEnabled.value != null && stacksEnabled != this.stacksEnabled.value) {
            this.stacksEnabled.value = stacksEnabled
            preferences?.edit()?.putBoolean("pref_lib_enable_stacks", stacksEnabled)?.apply()
            settings?.isEnableStack = stacksEnabled
            scheduleRefresh(RefreshSource.USER)
        }
    }

    fun getFilterActive(): LiveData<Boolean?> {
        return filterActive
    }

    /**
     * No key in applyPreference matches pref_archive_enable_stacks, so a change made elsewhere
     * reaches this LiveData only when loadSettings runs again.
     */
    fun setArchiveStacksEnabled(stacksEnabled: Boolean) {
        if (archiveStacksEnabled.value != null && stacksEnabled != archiveStacksEnabled.value) {
            archiveStacksEnabled.value = stacksEnabled
            preferences?.edit()?.putBoolean("pref_archive_enable_stacks", stacksEnabled)
                ?.apply()
            settings?.setEnableArchiveStacksInArchive(stacksEnabled)
            scheduleRefresh(RefreshSource.USER)
        }
    }

    fun getAccountState(): LiveData<ProfileHelper.AccountState?> {
        return accountState
    }

    fun setShelfStacksEnabled(stacksEnabled: Boolean) {
        if (shelfStacksEnabled.value != null && stacksEnabled != shelfStacksEnabled.value) {
            shelfStacksEnabled.value = stacksEnabled
            preferences?.edit()?.putBoolean("pref_shelf_enable_stacks", stacksEnabled)?.apply()
            settings?.isEnableShelvesStack = stacksEnabled
            scheduleRefresh(RefreshSource.USER)
        }
    }

    fun getStacksEnabled(): LiveData<Boolean?> {
        return stacksEnabled
    }

    fun setUnreadOnly(unreadOnly: Boolean) {
        if (this.unreadOnly.value != null && unreadOnly != this.unreadOnly.value) {
            this.unreadOnly.value = unreadOnly
            settings?.setLibraryUnreadOnly(unreadOnly)
            scheduleRefresh(RefreshSource.USER)
        }
    }

    fun getArchiveStacksEnabled(): LiveData<Boolean?> {
        return archiveStacksEnabled
    }

    fun setArchiveStacks(archiveStacks: Boolean) {
        if (this.archiveStacks.value != null && archiveStacks != this.archiveStacks.value) {
            this.archiveStacks.value = archiveStacks
            settings?.isUnreadOnlyInArchive = archiveStacks
            scheduleRefresh(RefreshSource.USER)
        }
    }

    fun getShelfStacksEnabled(): LiveData<Boolean?> {
        return shelfStacksEnabled
    }

    fun setUnsupportedOnly(unsupportedOnly: Boolean) {
        if (this.unsupportedOnly.value != null && unsupportedOnly != this.unsupportedOnly.value) {
            this.unsupportedOnly.value = unsupportedOnly
            settings?.isShowUnsupported = unsupportedOnly
            scheduleRefresh(RefreshSource.USER)
        }
    }

    fun setArchiveAnnotated(archiveAnnotated: Boolean) {
        if (this.archiveAnnotated.value != null && archiveAnnotated != this.archiveAnnotated.value) {
            this.archiveAnnotated.value = archiveAnnotated
            settings?.isShowUnsupportedInArchive = archiveAnnotated
            scheduleRefresh(RefreshSource.USER)
        }
    }

    fun getAnnotatedOnly(): LiveData<Boolean?> {
        return annotatedOnly
    }

    /**
     * Opens the product as a stack. The stack sub-model gets the media type and sort of the
     * current list, falling back to ALL and MOST_RECENT when either is unset; in archived mode the
     * media type is always ARCHIVED.
     */
    fun selectProduct(product: Product?) {
        if (product == null) {
            return
        }
        if (!isProductSelectable(product)) return

        val titlesType: TitlesType = getCurrentTitlesType()

        var type = if (archivedMode.getValue() == true) MediaType.ARCHIVED else getMediaType(titlesType)?.getValue()
        if (type == null) {
            type = MediaType.ALL
        }
        val sort = getSortType(titlesType)?.getValue() ?: LibrarySortType.MOST_RECENT
        stacks.setMediaAndSort(type, sort)
        val context = NookApplication.getContext()
        // setTitlesType comes after the push, so stackTitlesType sees the stack state with this
        // product on top.
        stacks.pushProduct(context, product)
        stacks.setTitlesType(context, stackTitlesType)

        filterActive.setValue(hasActiveFilters())

        // The getCurrentTitlesType check adds a condition to isAllTitlesSelected: archived mode
        // must be off. Only author stacks are remembered for the side panel.
        if (isAllTitlesSelected() && getCurrentTitlesType() == TitlesType.ALL && product.isAuthorStack()) {
            selectedProduct = product
            val productId = product.getProductEan()
            if (productId != null) {
                selectedIds.clear()
                selectedIds.add(productId)
            }
        }

        // Activation comes last, after the media type, sort, titles type and selection are all
        // set.
        stacks.setActive(context, true)
    }

    fun getArchiveUnread(): LiveData<Boolean?> {
        return archiveUnread
    }

    private fun hasActiveFilters(): Boolean {
        // Outside All titles and the archive, or with the side panel off, a filter counts as
        // active whenever a stack product is open. With the side panel on in those lists, it
        // follows isStacksActive instead.
        return if ((getCurrentTitlesType() != TitlesType.ALL && getCurrentTitlesType() != TitlesType.ARCHIVED) || !(sidePanel.getValue() == true)) currentProduct != null else isStacksActive()
    }

    private fun updateSidePanel() {
        val isSupported = isSidePanelSupported(allTitles.sortType.getValue(), allTitles.viewType.getValue())
        // Acts only on a change, so repeated source updates with the same outcome keep the
        // selection.
        if (sidePanel.getValue() != isSupported) {
            sidePanel.setValue(isSupported)

            if (!isSupported) {
                selectedProduct = null
                selectedIds.clear()
                stacks.clearSelection()
            }
        }
    }

    fun setTitlesPosition(position: Int) {
        // A repeated position returns early, so selecting the current tab does not run activation
        // again.
        if (titlesPosition.getValue() == position) {
            return
        }

        titlesPosition.setValue(position)

        val ctx: Context = NookApplication.getContext()

        val filter: TitlesType = getTitlesType()

        // allTitles is active only for ALL and shelves only for SHELVES; for any other filter both
        // are deactivated. archived and stacks are not touched here.
        allTitles.setActive(ctx, TitlesType.ALL == filter)
        shelves.setActive(ctx, TitlesType.SHELVES == filter)

        if (filter == TitlesType.ALL && isAllTitlesSelected()) {
            // Select the last All titles selected product again and refresh the side panel
            val product = selectedProduct
            if (product != null) {
                selectProduct(product)
            }
        }
    }

    private fun getCurrentTitlesType(): TitlesType {
        // Archived mode takes precedence over the tab position.
        return if (archivedMode.getValue() == true) TitlesType.ARCHIVED else getTitlesType()
    }

    /**
     * Clears the selection in each sub-model and in this class, and sets the filter, archive, sync
     * and loading flags to false. resumed is set to true so the next refresh message is handled.
     */
    private fun resetState() {
        allTitles.clearSelection()
        shelves.clearSelection()
        archived.clearSelection()
        stacks.clearSelection()

        filterActive.setValue(false)
        archivedMode.setValue(false)
        syncing.setValue(false)
        loading.setValue(false)

        selectedProduct = null
        selectedIds.clear()

        resumed = true
    }

    override fun setDownloadedOnly(downloadedOnly: Boolean) {
        if (this.downloadedOnly.value != null && downloadedOnly != this.downloadedOnly.value) {
            this.downloadedOnly.value = downloadedOnly
            settings?.isDownloadedOnly = downloadedOnly
            scheduleRefresh(RefreshSource.USER)
        }
    }

    /**
     * Returns null rather than an empty set when the side panel is off, so callers can tell the
     * panel is not in use.
     */
    override fun getSelectedIds(): Set<String>? {
        return if (sidePanel.getValue() == true) selectedIds else null
    }

    /**
     * The six stack types share the stacks sub-model's sort. Any other type yields null, which
     * selectProduct turns into MOST_RECENT.
     */
    override fun getSortType(type: TitlesType): LiveData<LibrarySortType>? {
        return when (type) {
            TitlesType.ALL -> allTitles.sortType
            TitlesType.SHELVES -> shelves.sortType
            TitlesType.ARCHIVED -> archived.sortType
            TitlesType.SHELVES_STACK,
            TitlesType.STACK,
            TitlesType.SERIES_STACK,
            TitlesType.PERIODICAL_STACK,
            TitlesType.ARCHIVED_STACK,
            TitlesType.AUTHOR_VIEW -> stacks.sortType
            else -> null
        }
    }

    /**
     * Same routing as getSortType; a type not listed yields null.
     */
    override fun getViewType(type: TitlesType): LiveData<LibraryViewType>? {
        return when (type) {
            TitlesType.ALL -> allTitles.viewType
            TitlesType.SHELVES -> shelves.viewType
            TitlesType.ARCHIVED -> archived.viewType
            TitlesType.SHELVES_STACK,
            TitlesType.ARCHIVED_STACK,
            TitlesType.AUTHOR_VIEW,
            TitlesType.STACK,
            TitlesType.PERIODICAL_STACK,
            TitlesType.SERIES_STACK -> stacks.viewType
            else -> null
        }
    }

    fun getArchiveUnsupported(): LiveData<Boolean?> {
        return archiveUnsupported
    }

    fun getPreorderedOnly(): LiveData<Boolean?> {
        return preorderedOnly
    }

    fun getSamplesOnly(): LiveData<Boolean?> {
        return samplesOnly
    }

    fun getArchiveSamples(): LiveData<Boolean?> {
        return archiveSamples
    }

    fun getUnsupportedOnly(): LiveData<Boolean?> {
        return unsupportedOnly
    }

    override val filterMessage: String
        get() {
            // In the archive, each flag feeds the parameter in its position. downloaded is always
            // false and preorderedShown keeps its default of true, so neither of those labels
            // appears.
            val currentType = getCurrentTitlesType()
            if (currentType == TitlesType.ARCHIVED || currentType == TitlesType.ARCHIVED_STACK) {
                val annotatedOnly = getArchiveUnread().getValue() == true
                val stacksOff = getArchiveStacksLive().getValue() == true
                val samplesOnly = getArchiveSamples().getValue() == false
                val unsupportedOnly = getArchiveUnsupported().getValue() == false
                val annotatedDisabled = getArchiveAnnotated().getValue() == false
                return getFilterOptionsMessage(
                    false,
                    annotatedOnly,
                    stacksOff,
                    samplesOnly,
                    unsupportedOnly,
                    annotatedDisabled
                )
            }

            val annotatedOnly = annotatedOnly.getValue() == true
            val downloadedOnly = downloadedOnly.getValue() == true
            val unreadOnly = unreadOnly.getValue() == true
            val preorderedOnly = preorderedOnly.getValue() == true
            // The samples, unsupported and shelf flags name what is shown, so false means hidden
            // and adds a label, while null adds none. preorderedOnly == true is passed as
            // preorderedShown, so a false or null value adds the no-preordered label. Example:
            // downloadedOnly true, samplesOnly false, preorderedOnly true and the rest neutral
            // give the downloaded label, then a comma and the samples label.
            val samplesOnly = samplesOnly.getValue() == false
            val unsupportedOnly = unsupportedOnly.getValue() == false
            val annotatedDisabled = inShelves.getValue() == false
            return getFilterOptionsMessage(
                downloadedOnly,
                annotatedOnly,
                unreadOnly,
                samplesOnly,
                annotatedDisabled,
                unsupportedOnly,
                preorderedOnly
            )
        }

    /**
     * The footer line naming the filters in force: downloaded, annotated or unread titles only,
     * and samples, shelved titles, unsupported titles or preorders hidden; empty when none is.
     */
    private fun getFilterOptionsMessage(
        downloadedOnly: Boolean,
        annotatedOnly: Boolean,
        unreadOnly: Boolean,
        samplesHidden: Boolean,
        shelvedHidden: Boolean,
        unsupportedHidden: Boolean,
        preorderedShown: Boolean = true
    ): String {
        // Labels are added in a fixed order and joined with a comma and a space; with no labels,
        // TextUtils.join returns an empty string.
        val context = NookApplication.getContext()
        val labels = ArrayList<String>()
        if (downloadedOnly) labels.add(context.getString(R.string.library_filter_downloaded_items_only))
        if (annotatedOnly) labels.add(context.getString(R.string.library_filter_annotated_only))
        if (unreadOnly) labels.add(context.getString(R.string.pref_show_unread_items_only))
        if (samplesHidden) labels.add(context.getString(R.string.pref_show_no_samples_only_summary))
        if (shelvedHidden) labels.add(context.getString(R.string.pref_show_no_items_in_shelves_summary))
        if (unsupportedHidden) labels.add(context.getString(R.string.pref_show_no_unsupported_summary))
        if (!preorderedShown) labels.add(context.getString(R.string.pref_show_no_preordered_only_summary))
        return TextUtils.join(", ", labels)
    }

    override val categoryName: String?
        get() {
            // Name of the product on top of the stack; null when no stack is open.
            val product = stacks.lastProduct
            return product?.getStackName(NookApplication.getContext())
        }

    override fun isSyncing(): LiveData<Boolean?> {
        return syncing
    }

    override fun getLastPosition(type: TitlesType): LiveData<Int?>? {
        // Only All titles keeps a last position, which it stores as the sub-model's item count.
        if (type == TitlesType.ALL) {
            Log.d(
                TAG,
                "LibraryViewModel getLastPosition allTitlesModule.position = " + allTitles.getItemCountLive().value
            )
            return allTitles.getItemCountLive()
        }
        return null
    }

    fun getDownloadedOnly(): LiveData<Boolean?> {
        return downloadedOnly
    }

    /**
     * Stack types have no media type of their own here; selectProduct gives the stack one through
     * setMediaAndSort.
     */
    override fun getMediaType(type: TitlesType): LiveData<MediaType>? {
        return when (type) {
            TitlesType.ALL -> allTitles.mediaType
            TitlesType.SHELVES -> shelves.mediaType
            TitlesType.ARCHIVED -> archived.mediaType
            else -> null
        }
    }

    /**
     * Same type routing as getSortType; unlisted types return null.
     */
    override fun getTitlesResult(type: TitlesType): LiveData<TitlesResult>? {
        if (type == TitlesType.ALL) {
            return allTitles.selectedItem
        }
        if (type == TitlesType.SHELVES) {
            return shelves.selectedItem
        }
        if (type == TitlesType.ARCHIVED) {
            return archived.selectedItem
        }
        if (type == TitlesType.STACK ||
            type == TitlesType.SHELVES_STACK ||
            type == TitlesType.PERIODICAL_STACK ||
            type == TitlesType.SERIES_STACK ||
            type == TitlesType.AUTHOR_VIEW ||
            type == TitlesType.ARCHIVED_STACK
        ) {
            return stacks.selectedItem
        }
        return null
    }

    override fun onTitlesPositionChanged(position: Int) {
    }

    /**
     * Section headers follow the author stacks toggle of the list in view; shelves and stacks
     * never show them.
     */
    override fun isSectionHeaderEnabled(type: TitlesType): Boolean {
        if (TitlesType.ALL == type) {
            return authorStacksEnabled.getValue() == true
        } else if (TitlesType.ARCHIVED == type) {
            return archiveAuthorStacks.getValue() == true
        }

        return false
    }

    override fun isSidePanelShown(type: TitlesType): Boolean {
        return TitlesType.ALL == type && sidePanel.getValue() == true
    }

    fun getInShelves(): LiveData<Boolean?> {
        return inShelves
    }

    /**
     * Only All titles stores a position; for any other type nothing is saved and false is
     * returned.
     */
    override fun setLastPosition(position: Int, type: TitlesType): Boolean {
        Log.d(TAG, "LibraryViewModel setLastPosition position = $position")
        return if (type == TitlesType.ALL) allTitles.saveItemCount(position) else false
    }

    /**
     * Only All titles and the archive take a media type; other types are refused with false.
     */
    override fun setMediaType(newMediaType: MediaType, type: TitlesType): Boolean {
        val app: Context = NookApplication.getContext()
        return when (type) {
            TitlesType.ALL -> allTitles.setMediaType(app, newMediaType)
            TitlesType.ARCHIVED -> archived.setMediaType(app, newMediaType)
            else -> false
        }
    }

    /**
     * Turns system and app broadcasts into refreshes. Sync results and installs use the 5 s CLOUD
     * delay, local storage and downloads the 200 ms LOCAL delay, and a profile switch uses PROFILE
     * with no delay.
     */
    private val syncReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if ("com.bn.nook.intent.action.sync.event" == action) {
                Log.d(TAG, "[SYNC] Got sync event")

                // Status 0 is handled as success and 2 as running; a missing extra reads as 0.
                val status: Int = intent.getIntExtra("com.bn.intent.extra.sync.event.status", 0)
                // The first sync event after construction only clears syncPending, because a
                // sticky broadcast delivered on registration would repeat an old status.
                if (syncPending) {
                    Log.d(TAG, "[SYNC] Got first possible sticky intent: " + status)
                    syncPending = false
                } else if (status == 0) {
                    val isInitSync: Boolean = intent.getBooleanExtra("com.bn.intent.extra.sync.event.initial", false)

                    val syncCategory: Int = intent.getIntExtra("com.bn.intent.extra.do.sync.category", 0)
                    Log.d(TAG, "[SYNC] Got sync succeeded $syncCategory")

                    // Syncs of category -3 trigger neither a refresh nor a profile reload.
                    if (syncCategory != -3) {
                        scheduleRefresh(RefreshSource.CLOUD)

                        // After the initial sync succeeds, the account and profile flags are
                        // reloaded, which also recomputes sideloadedOnly.
                        if (isInitSync) {
                            Log.d(TAG, "[SYNC] Initial sync succeeded. Load Profile")
                            loadProfileState()
                        }
                    }
                } else if (status == 2 && !AppSettingsUtils.isInitialSyncCompleted(context)) {
                    // While the initial sync is still running, each running status schedules a
                    // refresh; since each one replaces the last, the lists reload 5 s after the
                    // latest.
                    Log.d(TAG, "[SYNC] Sync running")
                    scheduleRefresh(RefreshSource.CLOUD)
                }

                // Runs for every sync event, including the first, so syncing reflects the last
                // status received.
                syncing.setValue(status == 2)
            } else if ("com.bn.nook.intent.action.synced.data" == action) {
                val isProductChanged =
                    intent.getBooleanExtra("com.bn.nook.intent.extra.synced.products", false)
                val isEntitlementChanged =
                    intent.getBooleanExtra("com.bn.nook.intent.extra.synced.entitlements", false)
                // Data broadcasts without product or entitlement changes do not refresh, but the
                // shelf is still touched below.
                if (!isProductChanged && !isEntitlementChanged) {
                    Log.d(TAG, "[SYNC] Got sync data, but product and entitlement is not ready. Ignore it")
                } else {
                    Log.d(TAG, "[SYNC] Got sync data, trigger refresh")
                    if (isProductChanged) {
                        // Shelf cleanup runs only when products changed, and before the refresh is
                        // queued.
                        dao?.removeDeletedProductsFromShelves()
                    }
                    scheduleRefresh(RefreshSource.CLOUD)
                }

                LibraryDao.touchShelf(context)
            } else if ("com.bn.nook.intent.ACTION_PROFILE_SWITCHED" == action) {
                // A profile switch reloads everything in order: account first, then settings, then
                // a cleared selection. The All titles state is restored before a PROFILE refresh
                // with no delay and no product-only shortcut.
                loadProfileState()
                loadSettings()
                resetState()
                allTitles.restoreState()
                scheduleRefresh(RefreshSource.PROFILE)
            } else if ("com.bn.nook.app_install_COMPLETED" == action ||
                "com.bn.nook.app_uninstall_COMPLETED" == action ||
                "com.bn.nook.POST_APP_INSTALLATION_COMPLETED" == action ||
                "com.bn.nook.POST_APP_UNINSTALLATION_COMPLETED" == action ||
                Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE == action ||
                Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE == action ||
                "com.bn.nook.intent.action.do.sync.upgrade.request.done" == action
            ) {
                scheduleRefresh(RefreshSource.CLOUD)
            } else if ("com.bn.nook.download.DOWNLOAD_COMPLETED" == action ||
                "com.lorvoro.bnaudiobooksdk.intent.audiobook.download.ready_to_play" == action
            ) {
                if (downloadedOnly.getValue() == true) {
                    // Ignore if downloaded only filter is not active
                    scheduleRefresh(RefreshSource.LOCAL)
                }
            } else if (Intent.ACTION_MEDIA_MOUNTED == action) {
                // A mounted volume always triggers a reload, whatever the filters.
                scheduleRefresh(RefreshSource.LOCAL)
            } else if (Intent.ACTION_MEDIA_REMOVED == action ||
                Intent.ACTION_MEDIA_BAD_REMOVAL == action ||
                Intent.ACTION_MEDIA_SCANNER_FINISHED == action ||
                "com.bn.nook.intent.SCAN_SIDELOAD_CONTENT_DONE" == action
            ) {
                if (AppConfig.isDebug) {
                    Log.d(
                        TAG,
                        "Storage Intent Data: " + intent.dataString + " Removable Storage Root: " + StorageLocation.REMOVABLE.root.absolutePath
                    )
                }

                // The docs cache is dropped before the reload, so titles on removed or rescanned
                // storage are read again.
                ProductCache.clearDocs()
                scheduleRefresh(RefreshSource.LOCAL)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    internal fun registerReceiver() {
        // Plain actions go in one filter and the storage actions in their own. Those intents carry
        // a file or content URI, and a filter with data schemes matches only intents whose data
        // uses one of them, so an intent with no data would fail it.
        val filter = IntentFilter()
        filter.addAction("com.bn.nook.intent.ACTION_PROFILE_SWITCHED")
        filter.addAction("com.bn.nook.intent.action.sync.event")
        filter.addAction("com.bn.nook.intent.action.synced.data")
        filter.addAction("com.bn.nook.intent.action.do.sync.upgrade.request.done")
        filter.addAction("com.bn.nook.app_install_COMPLETED")
        filter.addAction("com.bn.nook.app_uninstall_COMPLETED")
        filter.addAction("com.bn.nook.POST_APP_INSTALLATION_COMPLETED")
        filter.addAction("com.bn.nook.POST_APP_UNINSTALLATION_COMPLETED")
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)
        filter.addAction("com.bn.nook.download.DOWNLOAD_COMPLETED")
        filter.addAction("com.lorvoro.bnaudiobooksdk.intent.audiobook.download.ready_to_play")

        val mediaFilter = IntentFilter()
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED)
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED)
        mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
        mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED)
        mediaFilter.addAction("com.bn.nook.intent.SCAN_SIDELOAD_CONTENT_DONE")
        mediaFilter.addDataScheme("file")
        mediaFilter.addDataScheme("content")

        // Both filters use the same receiver, so the single unregisterReceiver call in
        // unRegisterReceiver removes both registrations.
        ActivityHelper.registerReceiver(NookApplication.getContext(), syncReceiver, filter, true)
        ActivityHelper.registerReceiver(NookApplication.getContext(), syncReceiver, mediaFilter)
    }

    /**
     * Registering on ON_CREATE and unregistering on ON_DESTROY keeps the preference listener
     * active only for the owner's lifetime.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    internal fun registerSharedPreferenceChanged() {
        preferences = PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
        preferences?.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    internal fun resumeProductLoading() {
        // resumed is set before anything else, so refresh messages that fire from this point on
        // are handled.
        resumed = true
        startRefreshTask()

        val titlesType = getTitlesType()
        val context = NookApplication.getContext()
        // Reactivates only the sub-models that match the current tab, the archive mode and the
        // open stack, reversing what pauseProductLoading switched off.
        allTitles.setActive(context, TitlesType.ALL == titlesType)
        shelves.setActive(context, TitlesType.SHELVES == titlesType)
        archived.setActive(context, archivedMode.getValue() == true)
        stacks.setActive(context, currentProduct != null)

        // The LOCAL refresh is posted from the executor thread; scheduleRefresh is synchronized
        // for that, and the Handler still delivers the message on its own thread.
        executor.execute(Runnable {
            scheduleRefresh(RefreshSource.LOCAL)
        })
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    internal fun pauseProductLoading() {
        Log.d(TAG, "pauseProductLoading")
        // With resumed false, messages that fire during the pause are dropped in
        // onVisibilityChange.
        resumed = false

        val context = NookApplication.getContext()
        allTitles.setActive(context, false)
        shelves.setActive(context, false)
        archived.setActive(context, false)
        stacks.setActive(context, false)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    internal fun unRegisterReceiver() {
        // Passing null removes every callback and message, so queued refreshes cannot fire after
        // destruction.
        NookApplication.getContext().unregisterReceiver(syncReceiver)
        messageHandler.removeCallbacksAndMessages(null)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    internal fun unregisterSharedPreferenceChanged() {
        preferences?.unregisterOnSharedPreferenceChangeListener(preferenceListener)
    }

    /**
     * Stops the background work, lets each sub-model cancel its own pending work, and drops the
     * references to settings, dao and preferences.
     */
    override fun onCleared() {
        super.onCleared()

        refreshTask?.cancel(true)
        refreshTask = null
        // shutdown lets an already queued LOCAL refresh run but accepts no new work.
        executor.shutdown()

        allTitles.cancelPending()
        shelves.cancelPending()
        archived.cancelPending()
        stacks.cancelPending()

        settings = null
        dao = null
        preferences = null
    }

    companion object {
        private const val TAG = "LibraryViewModel"

        /**
         * Fixed order of media sections, starting with ALL.
         */
        private val mediaTypes = arrayOf(
            MediaType.ALL,
            MediaType.AUDIOBOOKS,
            MediaType.BOOKS,
            MediaType.CATALOGS,
            MediaType.COMICS,
            MediaType.KIDS,
            MediaType.MAGAZINES,
            MediaType.DOCS,
            MediaType.NEWSPAPERS,
            MediaType.UNSUPPORTED
        )

        /**
         * Returns the same array instance on every call.
         */
        fun getMediaTypes(): Array<MediaType> {
            return mediaTypes
        }
    }
}
