/*
 * Drives the reader's contents popup. The popup is a PopupWindow holding a navbar whose view pager
 * shows a contents page, a notes page, a bookmarks page and, when its button exists, a
 * lookup-words page; the class also owns a per-item menu and three "remove all" confirmation
 * dialogs. The add-on manager talks to it through handleMessage: message 2 reaches showPopup,
 * which builds the window once, registers this object as a broadcast receiver and starts tab
 * setup, and onClick (also reached from onReceive) sizes and shows the window. Tab setup and
 * reloads run as coroutines on the activity's lifecycle scope, creating and binding views on Main
 * and loading data on IO, and setupViewPager joins the setup jobs before it builds the pager. The
 * lateinit views, the shared dialog and the popup window are the state these steps share, so
 * showPopup must run before onClick or hidePopup reach the navbar.
 */
package com.bn.nook.reader.addons.contentviewer

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.app.safeLaunch
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import app.display.DebugFlags
import app.display.OrientationMonitor
import com.lorvoro.app.lib.R
import app.reader.addon.AddOnManager
import app.reader.addon.MessageHandler

import com.bn.nook.cloud.iface.Log
import com.bn.nook.reader.activities.ReaderActivity
import com.bn.nook.reader.addons.scrub.ScrubManager
import com.bn.nook.reader.lib.cnp.ui.CNPBookmarksTabView
import com.bn.nook.reader.lib.cnp.ui.CNPContentsTabView
import com.bn.nook.reader.lib.cnp.ui.CNPLookupWordsTabView
import com.bn.nook.reader.lib.cnp.ui.CNPNavbarView
import com.bn.nook.reader.lib.cnp.ui.CNPNotesTabView
import com.bn.nook.reader.util.ReaderHelper
import com.bn.nook.util.ActivityHelper
import com.bn.nook.util.DeviceUtils
import com.bn.nook.widget.BackAwareLayout
import com.bn.nook.widget.EpdRecyclerView
import com.bn.nook.widget.MenuPopupWindow
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.usage.AnalyticsManager
import com.lorvoro.usage.AnalyticsTypes
import com.lorvoro.view.CustomViewPager
import com.lorvoro.view.DialogBuilder

import readerres.KeyHandler

import com.lorvoro.viewutils.ViewUtils as ActionBarUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.withContext

import reader.state.BookState as Book

import java.util.Arrays

/**
 * Serves as both the manager's MessageHandler and a BroadcastReceiver. The receiver is registered
 * in showPopup and unregistered in doOnRemove, and every broadcast it gets is handed to onClick,
 * whatever its content.
 */
class AddOnContentViewer(
    internal val manager: AddOnManager,
    internal val scrubManager: ScrubManager
) : BroadcastReceiver(), MessageHandler {

    /**
     * One dialog is shared by all three "remove all" confirmations and is built lazily by
     * whichever runs first, or by showPopup. Each show call overwrites its title, message and both
     * buttons, so it only ever reflects the most recent request.
     */
    private var dialog: DialogBuilder? = null
    /**
     * Assigned only in showPopup. Calling onClick before showPopup reads this property
     * uninitialized and throws; hidePopup is protected because it only touches the navbar while
     * the popup is showing.
     */
    internal lateinit var cnpNavbar: CNPNavbarView
    internal lateinit var notesTabBt: Button
    internal lateinit var bookmarksTabBt: Button
    internal lateinit var contentsTabBt: Button
    /**
     * Nullable because the lookup-words tab may be absent. When it is null, setupViewPager leaves
     * the lookup page out and every selection update skips it through a safe call.
     */
    internal var lookupWordsTabButton: Button? = null
    internal lateinit var notesTab: CNPNotesTabView
    private var headerLayout: LinearLayout? = null
    private var notesHintText: TextView? = null
    private var notesCountView: TextView? = null
    private var statusText: TextView? = null
    private var emptyHintText: TextView? = null
    internal lateinit var notesShowToggleCB: CheckBox
    internal lateinit var bookmarksTab: CNPBookmarksTabView
    private var tabsLayout: LinearLayout? = null
    private var bookmarkHintText: TextView? = null
    private var bookmarksCountView: TextView? = null
    private var closeHintText: TextView? = null
    internal lateinit var contentsTab: CNPContentsTabView
    internal lateinit var lookupWordsTab: CNPLookupWordsTabView
    private var lookupCountView: TextView? = null
    private var contentsRecyclerView: RecyclerView? = null
    private var epdRecyclerView: EpdRecyclerView? = null
    private var contentsHintText: TextView? = null
    private var contentsCountView: TextView? = null
    /**
     * Created once in showPopup; whether it is showing is exactly what isEnabled reports.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Holds at most one item menu: showMenuPopup dismisses and clears the previous one before it
     * creates another, and resetAndHide dismisses it.
     */
    private var menuWindow: MenuPopupWindow? = null
    internal lateinit var viewPager: CustomViewPager
    private lateinit var closeBt: Button
    /**
     * Kept so that doOnRemove can remove the same listener instance that bindCloseButton
     * registered with the AccessibilityManager.
     */
    private var touchListener: AccessibilityManager.TouchExplorationStateChangeListener? = null
    private var shouldRefresh: Boolean = true
    /**
     * One shared listener that routes any clicked view to onTabButtonClick by view id; views with
     * other ids do nothing.
     */
    internal val tabClickListener = View.OnClickListener { onTabButtonClick(it) }
    // The tabs' views and state that the tab setup and refresh steps set and read.
    internal lateinit var bookmarksHintLayout: View
    internal lateinit var bookmarksHintTitleTv: TextView
    internal lateinit var bookmarksHintMsgTv: TextView
    internal lateinit var bookmarksClearAllTv: TextView
    internal lateinit var notesHintLayout: View
    internal lateinit var notesHintTitleTv: TextView
    internal lateinit var notesHintMsgTv: TextView
    internal lateinit var notesClearAllTv: TextView
    internal lateinit var notesShowAllTv: TextView
    internal lateinit var lookupWordsHintTv: TextView
    internal lateinit var lookupWordsClearAllTv: TextView
    internal lateinit var lookupWordsShowAllTv: TextView
    internal var lookupWordsListLayout: View? = null
    internal var lookupWordsFooterLayout: View? = null
    internal var lookupWordsEpdRecyclerView: View? = null
    internal var showNotesChecked: Boolean = false

    /**
     * Fills the shared dialog for deleting all highlights. The negative button cancels it, and the
     * positive button deletes every highlight of the current book and then dismisses it.
     */
    internal fun showDeleteAllHighlightsDialog() {
        if (dialog == null) {
            dialog = DialogBuilder.Builder(manager.readerActivity).build()
        }
        dialog?.apply {
            setTitle(R.string.delete_all_hl_conf_title)
            setMessage(manager.readerActivity.resources.getString(R.string.delete_all_hl_conf_text))
            setButton(DialogInterface.BUTTON_NEGATIVE, manager.readerActivity.resources.getString(R.string.cancel_label)) { dialogInterface, which ->
                onDeleteHighlightsCancel(this, dialogInterface, which)
            }
            setButton(DialogInterface.BUTTON_POSITIVE, manager.readerActivity.resources.getString(R.string.delete_all_button_lable)) { dialogInterface, which ->
                onDeleteHighlightsConfirm(this, dialogInterface, which)
            }
            // On e-paper displays, cancelling this dialog redraws the notes tab through
            // EpdUtils.refreshView. Because each show call replaces the listener, the redraw
            // always targets the tab of the latest dialog.
            if (EpdUtils.isEpd()) {
                setOnCancelListener { dialog -> onDeleteHighlightsDismissed(dialog) }
            }
        }
        dialog?.show()
    }

    private fun onDeleteHighlightsCancel(dialog: DialogBuilder, dialogInterface: DialogInterface, which: Int) {
        dialog.cancel()
    }

    private fun onDeleteHighlightsConfirm(dialog: DialogBuilder, dialogInterface: DialogInterface, which: Int) {
        val book = Book.getInstance()
        // Book.getInstance() is read when the button is pressed, so highlights are deleted for
        // whichever book is current at that moment.
        manager.readerActivity.bookmarkStore.deleteAllHighlights(book)
        dialog.dismiss()
    }

    private fun onDeleteHighlightsDismissed(dialog: DialogInterface) {
        EpdUtils.refreshView(notesTab, true, KeyHandler.getInstance())
    }

    /**
     * Same flow as the highlights dialog, but for clearing every saved lookup word. On e-paper
     * displays a cancel redraws the lookup-words tab.
     */
    internal fun showRemoveAllLookupsDialog() {
        if (dialog == null) {
            dialog = DialogBuilder.Builder(manager.readerActivity).build()
        }
        dialog?.apply {
            setTitle(R.string.remove_all_lookups_conf_title)
            setMessage(manager.readerActivity.resources.getString(R.string.remove_all_lookups_conf_text))
            setButton(DialogInterface.BUTTON_NEGATIVE, manager.readerActivity.resources.getString(R.string.cancel_label)) { dialogInterface, which ->
                onRemoveLookupsCancel(this, dialogInterface, which)
            }
            setButton(DialogInterface.BUTTON_POSITIVE, manager.readerActivity.resources.getString(R.string.remove_all_button_lable)) { dialogInterface, which ->
                onRemoveLookupsConfirm(this, dialogInterface, which)
            }
            if (EpdUtils.isEpd()) {
                setOnCancelListener { dialog -> onRemoveLookupsDismissed(dialog) }
            }
        }
        dialog?.show()
    }

    private fun onRemoveLookupsCancel(dialog: DialogBuilder, dialogInterface: DialogInterface, which: Int) {
        dialog.cancel()
    }

    private fun onRemoveLookupsConfirm(dialog: DialogBuilder, dialogInterface: DialogInterface, which: Int) {
        manager.readerActivity.bookmarkStore.removeAllLookups()
        // Message id 11 is the one that handleMessage routes to refreshBookmarks, which here
        // receives 7 as its page argument.
        manager.sendMessageWithArg(11, 7)
        dialog.dismiss()
    }

    private fun onRemoveLookupsDismissed(dialog: DialogInterface) {
        EpdUtils.refreshView(lookupWordsTab, true, KeyHandler.getInstance())
    }

    /**
     * Same flow as the other two dialogs, for removing every bookmark of the current book. On
     * e-paper displays a cancel redraws the bookmarks tab.
     */
    internal fun showRemoveAllBookmarksDialog() {
        if (dialog == null) {
            dialog = DialogBuilder.Builder(manager.readerActivity).build()
        }
        dialog?.apply {
            setTitle(R.string.remove_all_bookmarks_conf_title)
            setMessage(manager.readerActivity.resources.getString(R.string.remove_all_bookmarks_conf_text))
            setButton(DialogInterface.BUTTON_NEGATIVE, manager.readerActivity.resources.getString(R.string.cancel_label)) { dialogInterface, which ->
                onRemoveBookmarksCancel(this, dialogInterface, which)
            }
            setButton(DialogInterface.BUTTON_POSITIVE, manager.readerActivity.resources.getString(R.string.remove_all_button_lable)) { dialogInterface, which ->
                onRemoveBookmarksConfirm(this, dialogInterface, which)
            }
            if (EpdUtils.isEpd()) {
                setOnCancelListener { dialog -> onRemoveBookmarksDismissed(dialog) }
            }
        }
        dialog?.show()
    }

    private fun onRemoveBookmarksCancel(dialog: DialogBuilder, dialogInterface: DialogInterface, which: Int) {
        dialog.cancel()
    }

    private fun onRemoveBookmarksConfirm(dialog: DialogBuilder, dialogInterface: DialogInterface, which: Int) {
        // Bookmarks are removed by the current book's EAN, which is read at confirm time.
        manager.readerActivity.bookmarkStore.removeAllBookmarks(Book.getInstance().ean)
        dialog.dismiss()
    }

    private fun onRemoveBookmarksDismissed(dialog: DialogInterface) {
        EpdUtils.refreshView(bookmarksTab, true, KeyHandler.getInstance())
    }

    private fun dismissDialog() {
        dialog?.dismiss()
    }

    private fun dismissPopupWindow() {
        popupWindow?.dismiss()
    }

    /**
     * Does nothing unless the popup is showing. Clearing the navbar animation before dismissing
     * stops any running animation from continuing on the detached view.
     */
    fun hidePopup() {
        if (isEnabled()) {
            cnpNavbar.clearAnimation()
            dismissPopupWindow()
        }
    }

    /**
     * True only when all three conditions hold together: the current book is sideloaded, the
     * display is e-paper, and the book is DRP. Each condition is read fresh from
     * Book.getInstance().
     */
    private fun isSideloadedDrpOnEpd(): Boolean {
        Log.d(
            "AddOnContentViewer",
            "isSideloaded = " + (Book.getInstance().bookDNA == DebugFlags.BookType.SIDELOADED_BOOK) + ", EpdUtils.isEpd() = " + EpdUtils.isEpd() +
                ", Book.getInstance().isDrp = " + Book.getInstance().isDrp
        )
        return (Book.getInstance().bookDNA == DebugFlags.BookType.SIDELOADED_BOOK) && EpdUtils.isEpd() && Book.getInstance().isDrp
    }

    /**
     * Runs in order: the bookmarks tab views are created and bound on Main, the bookmarks are
     * loaded on IO, and then the tab is refreshed on Main with that result. Each withContext
     * suspends until it finishes, so the refresh never runs before the load. The returned Job lets
     * setupViewPager wait for the whole sequence.
     */
    internal fun launchBookmarksTabSetup(): Job {
        return manager.readerActivity.lifecycleScope.safeLaunch {
            withContext(Dispatchers.Main) {
                BookmarksTabCreator()
                BookmarksTabBinder()
            }
            val bookmarks = withContext(Dispatchers.IO) {
                bookmarksLoadCoroutine()
            }
            withContext(Dispatchers.Main) {
                bookmarksRefreshCoroutine(bookmarks)
            }
        }
    }

    /**
     * Reloads notes into an existing notes tab without recreating its views. It relies on
     * launchNotesTabSetup having created that tab first.
     */
    internal fun loadNotes() {
        manager.readerActivity.lifecycleScope.safeLaunch {
            val notes = withContext(Dispatchers.IO) {
                NotesLoader()
            }
            withContext(Dispatchers.Main) {
                NotesTabBinder(notes)
            }
        }
    }

    /**
     * Reloads bookmarks into the existing tab without rerunning its creation and binding steps;
     * refreshBookmarks reaches the same reload through RefreshLauncher.
     */
    internal fun loadBookmarks() {
        manager.readerActivity.lifecycleScope.safeLaunch {
            val bookmarks = withContext(Dispatchers.IO) {
                bookmarksLoadCoroutine()
            }
            withContext(Dispatchers.Main) {
                bookmarksRefreshCoroutine(bookmarks)
            }
        }
    }

    /**
     * Loads the chapter list for the current book on IO and hands it to the contents tab on Main.
     */
    internal fun initCNPChapterViews() {
        Log.d("AddOnContentViewer", " [READER]       initCNPChapterViews")
        manager.readerActivity.lifecycleScope.safeLaunch {
            // The book instance is captured once, before switching dispatchers, so the IO load
            // works on that same object.
            val book = Book.getInstance()
            val chapters = withContext(Dispatchers.IO) {
                contentsLoadCoroutine(book)
            }
            withContext(Dispatchers.Main) {
                contentsRefreshCoroutine(chapters)
            }
        }
    }

    internal fun loadLookupWords() {
        // When lookup words are disabled, no coroutine is launched and the lookup tab keeps
        // whatever it already shows.
        if (manager.readerActivity.isLookupWordsDisabled()) {
            return
        }
        manager.readerActivity.lifecycleScope.safeLaunch {
            val lookups = withContext(Dispatchers.IO) {
                lookupWordsLoadCoroutine()
            }
            withContext(Dispatchers.Main) {
                lookupWordsRefreshCoroutine(lookups)
            }
        }
    }

    /**
     * The page comes from msg.arg1 of message 11. When the manager has no activity, nothing is
     * launched.
     */
    private fun refreshBookmarks(page: Int) {
        val activity = manager.readerActivity ?: return
        activity.lifecycleScope.safeLaunch {
            RefreshLauncher(activity, page)
        }
    }

    /**
     * Detaches what the popup registered. The touch-exploration listener is removed first, outside
     * runCatching, so it is always dropped and cleared.
     */
    private fun doOnRemove() {
        val accessibilityManager =
            manager.readerActivity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        touchListener?.let(accessibilityManager::removeTouchExplorationStateChangeListener)
        touchListener = null
        // Both steps share one runCatching, so an exception from unregisterReceiver, for example
        // when the receiver was never registered, skips clearing the page listener and is only
        // logged.
        runCatching {
            manager.readerActivity.unregisterReceiver(this)
            viewPager.setOnPageChangeListener(null)
        }.onFailure {
            Log.w("AddOnContentViewer", "doOnRemove : $it")
        }
    }

    /**
     * Binds the close button, whose visibility follows touch exploration (for example TalkBack):
     * it is visible only while touch exploration is on. The listener is created once and reused
     * across calls.
     */
    private fun bindCloseButton(view: View) {
        val accessibilityManager =
            manager.readerActivity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

        closeBt = view.findViewById(R.id.close_button)
        closeBt.setOnClickListener { onCloseClick(it) }

        if (touchListener == null) {
            touchListener = AccessibilityManager.TouchExplorationStateChangeListener { enabled -> onTouchExplorationChanged(enabled) }
        }

        touchListener?.let(accessibilityManager::addTouchExplorationStateChangeListener)

        // The listener only reports later changes, so the current state is applied once here to
        // set the initial visibility.
        updateCloseButtonVisibility(accessibilityManager.isTouchExplorationEnabled)
    }

    private fun updateCloseButtonVisibility(isTalkBackEnabled: Boolean) {
        Log.d("AddOnContentViewer", "isTalkBackEnabled : $isTalkBackEnabled")
        closeBt.visibility = if (isTalkBackEnabled) View.VISIBLE else View.GONE
    }

    private fun onCloseClick(view: View) {
        hidePopup()
    }

    private fun onTouchExplorationChanged(enabled: Boolean) {
        updateCloseButtonVisibility(enabled)
    }

    /**
     * Page indices match the order that setupViewPager adds pages: 0 is contents, 1 is notes, 2 is
     * bookmarks and 3 is lookup words. Exactly one button is marked selected. Smooth scrolling is
     * turned off on e-paper displays, and ids outside these four are ignored.
     */
    private fun onTabButtonClick(view: View) {
        when (view.id) {
            R.id.cnp_bookmarks_tab_button -> {
                viewPager.setCurrentItem(2, !EpdUtils.isEpd())
                bookmarksTabBt.isSelected = true
                contentsTabBt.isSelected = false
                lookupWordsTabButton?.isSelected = false
                notesTabBt.isSelected = false
            }
            R.id.cnp_contents_tab_button -> {
                viewPager.setCurrentItem(0, !EpdUtils.isEpd())
                bookmarksTabBt.isSelected = false
                contentsTabBt.isSelected = true
                lookupWordsTabButton?.isSelected = false
                notesTabBt.isSelected = false
            }
            R.id.cnp_lookupwords_tab_button -> {
                viewPager.setCurrentItem(3, !EpdUtils.isEpd())
                bookmarksTabBt.isSelected = false
                contentsTabBt.isSelected = false
                lookupWordsTabButton?.isSelected = true
                notesTabBt.isSelected = false
            }
            R.id.cnp_notes_tab_button -> {
                viewPager.setCurrentItem(1, !EpdUtils.isEpd())
                bookmarksTabBt.isSelected = false
                contentsTabBt.isSelected = false
                lookupWordsTabButton?.isSelected = false
                notesTabBt.isSelected = true
            }
        }
    }

    /**
     * Sets up the contents tab on Main and then calls initCNPChapterViews, which loads chapters in
     * its own launch on the lifecycle scope.
     */
    internal fun launchContentsTabSetup(): Job {
        return manager.readerActivity.lifecycleScope.safeLaunch {
            withContext(Dispatchers.Main) {
                contentsTabSetupCoroutine()
                initCNPChapterViews()
            }
        }
    }

    /**
     * Sets up the lookup-words tab and then requests its data through loadLookupWords. That call
     * returns early when lookup words are disabled and otherwise starts its own IO load.
     */
    internal fun launchLookupWordsTabSetup(): Job {
        return manager.readerActivity.lifecycleScope.safeLaunch {
            withContext(Dispatchers.Main) {
                lookupWordsTabSetupCoroutine()
                LookupWordsTabSetup(this@AddOnContentViewer).setup()
            }
            withContext(Dispatchers.IO) {
                loadLookupWords()
            }
        }
    }

    /**
     * Runs in order: create and set up the notes tab on Main, load the notes on IO, then bind them
     * and sync the show-all toggle on Main. The sync runs last, so it sees the bound notes.
     */
    internal fun launchNotesTabSetup(): Job {
        return manager.readerActivity.lifecycleScope.safeLaunch {
            withContext(Dispatchers.Main) {
                NotesTabCreator(this@AddOnContentViewer).create()
                NotesTabSetup(this@AddOnContentViewer).setup()
            }
            val notes = withContext(Dispatchers.IO) {
                NotesLoader()
            }
            withContext(Dispatchers.Main) {
                NotesTabBinder(notes)
                NotesToggleSync(this@AddOnContentViewer).sync()
            }
        }
    }

    /**
     * Runs setupTabs with the IO dispatcher as context; the tab setup functions above switch to
     * Main themselves for view work.
     */
    private fun launchSetupTabs() {
        manager.readerActivity.lifecycleScope.safeLaunch {
            withContext(Dispatchers.IO) {
                setupTabs()
            }
        }
    }

    /**
     * Joins every tab setup job first, so each tab view exists before it is added as a page. The
     * order of this list fixes the page indices (0 contents, 1 notes, 2 bookmarks, 3 lookup words)
     * that onTabButtonClick and onPageSelected depend on. The lookup page is appended only when
     * its button exists, which leaves three pages otherwise.
     */
    internal suspend fun setupViewPager(jobs: List<Job>) {
        jobs.joinAll()
        val judgeOrder = ArrayList<View>()
        judgeOrder.add(contentsTab)
        judgeOrder.add(notesTab)
        judgeOrder.add(bookmarksTab)
        if (lookupWordsTabButton != null) {
            judgeOrder.add(lookupWordsTab)
        }
        withContext(Dispatchers.Main) {
            initViewPager(judgeOrder)
        }
        // On e-paper displays paging is turned off with setPagingEnabled(false); the tab buttons
        // still change pages through setCurrentItem.
        if (EpdUtils.isEpd()) {
            viewPager.setPagingEnabled(false)
        }
        viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Keeps the tab buttons in step with a page change made through the pager itself,
            // using the same index-to-button mapping as onTabButtonClick. Positions outside 0 to 3
            // change nothing.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        bookmarksTabBt.isSelected = false
                        contentsTabBt.isSelected = true
                        lookupWordsTabButton?.isSelected = false
                        notesTabBt.isSelected = false
                    }
                    1 -> {
                        bookmarksTabBt.isSelected = false
                        contentsTabBt.isSelected = false
                        lookupWordsTabButton?.isSelected = false
                        notesTabBt.isSelected = true
                    }
                    2 -> {
                        bookmarksTabBt.isSelected = true
                        contentsTabBt.isSelected = false
                        lookupWordsTabButton?.isSelected = false
                        notesTabBt.isSelected = false
                    }
                    3 -> {
                        bookmarksTabBt.isSelected = false
                        contentsTabBt.isSelected = false
                        lookupWordsTabButton?.isSelected = true
                        notesTabBt.isSelected = false
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * When the popup is showing, it is hidden at once, and LoadingResetAction runs on Main after
     * an 800 ms delay. The item menu is dismissed in every case, even when the popup was not
     * showing.
     */
    private fun resetAndHide() {
        if (isEnabled()) {
            hidePopup()
            manager.readerActivity?.lifecycleScope?.safeLaunch {
                // Give the popup time to close before the follow-up work
                delay(800L)
                withContext(Dispatchers.Main) {
                    LoadingResetAction()
                }
            }
        }
        menuWindow?.dismiss()
    }

    /**
     * Only the first call builds the popup; once a window exists, each later call goes to
     * resetAndHide instead. The first call registers the receiver for the contents action, wraps
     * the inflated layout in a BackAwareLayout whose back callback hides the popup, and creates an
     * outside-touchable window that showCNPNavBar sizes later.
     */
    private fun showPopup() {
        if (popupWindow != null) {
            resetAndHide()
            return
        }
        ActivityHelper.registerReceiver(manager.readerActivity, this, IntentFilter("com.bn.nook.reader.action.contents"))
        val inflater: LayoutInflater = manager.readerActivity.layoutInflater
        val viewLayout = inflater.inflate(R.layout.content_viewer_popup, null)
        val backAwareLayout: ViewGroup = BackAwareLayout(manager.readerActivity) { hidePopup() }
        backAwareLayout.addView(viewLayout, FrameLayout.LayoutParams(-1, -1))
        popupWindow = PopupWindow(backAwareLayout, -2, -2, true).apply {
            isOutsideTouchable = true
        }
        cnpNavbar = viewLayout.findViewById(R.id.cnp_navbar_layout)
        cnpNavbar.measure(0, 0)
        // Tab setup starts before the close button is bound, and it runs asynchronously, so the
        // tabs may still be loading when showPopup returns.
        launchSetupTabs()
        bindCloseButton(viewLayout)
        // Making sure the shared dialog exists here means the later confirmation requests reuse it
        // rather than build one.
        if (dialog == null) {
            dialog = DialogBuilder.Builder(manager.readerActivity).build()
        }
    }

    /**
     * Replaces any open item menu with a new one anchored to anchorView. The position argument
     * indexes either the annotation store or the bookmarks list, which onMenuItemSelected later
     * decides by pageMode. When MenuPopupWindow.create returns null, menuWindow stays null and
     * nothing is shown.
     */
    internal fun showMenuPopup(
        anchorView: View,
        position: Int,
        pageMode: Boolean,
        isRightToLeftDrp: Boolean
    ) {
        menuWindow?.dismiss()
        menuWindow = null
        val activity = manager.readerActivity ?: return
        val menu = MenuPopupWindow.create(activity, MenuPopupWindow.Style.MAIN_V)
        menuWindow = menu
        if (menu == null) {
            return
        }
        menu.run {
            // The listener captures this call's position and pageMode, so a selection acts on the
            // item that opened the menu.
            setOnItemClickListener { parent, view, itemPosition, itemId -> onMenuItemSelected(activity, position, menu, pageMode, parent, view, itemPosition, itemId) }

            when {
                // The item set follows the mode: DEFAULT outside page mode, PAGE_RTL for a
                // right-to-left DRP book in page mode, and PAGE otherwise.
                !pageMode -> setMenuItems(DebugFlags.DEFAULT)
                isRightToLeftDrp -> setMenuItems(DebugFlags.PAGE_RTL)
                else -> setMenuItems(DebugFlags.PAGE)
            }

            val anchorLocation = IntArray(2)
            // The content is measured with unspecified sizes so that measuredHeight is available
            // for the top-or-bottom placement test below.
            contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

            runCatching {
                var decorView: View = activity.window.decorView
                val hasNavBar = DeviceUtils.hasNavBar(activity)
                val screenWidth = DeviceUtils.getWidth(activity)
                Log.d(
                    "AddOnContentViewer",
                    "$hasNavBar has Navigation & Orientation : " + activity.orientationMonitor.getScreenOrientation().name
                )

                val x: Int
                // The decor view is used only with a navigation bar in LANDSCAPE; in every other
                // case the menu is shown on readerMainView. Every branch reduces x to
                // anchorLocation[0] + anchorView.width / 2. For example, an anchor at x = 300 with
                // width 80 gives x = 340.
                if (hasNavBar && activity.orientationMonitor.getScreenOrientation() == OrientationMonitor.ScreenOrientation.REVERSED_LANDSCAPE) {
                    decorView = activity.readerMainView
                    anchorView.getLocationOnScreen(anchorLocation)
                    x = (screenWidth - (screenWidth - anchorLocation[0])) + (anchorView.width / 2)
                } else if (hasNavBar && activity.orientationMonitor.getScreenOrientation() == OrientationMonitor.ScreenOrientation.LANDSCAPE) {
                    anchorView.getLocationOnScreen(anchorLocation)
                    x = (screenWidth - (screenWidth - anchorLocation[0])) + (anchorView.width / 2)
                } else {
                    decorView = activity.readerMainView
                    anchorView.getLocationOnScreen(anchorLocation)
                    x = (screenWidth - (screenWidth - anchorLocation[0])) + (anchorView.width / 2)
                }

                // Switches the menu to TOP placement when 3.5 times its measured height, added to
                // the anchor's y, exceeds the screen height. For example, anchor y = 1500, menu
                // height 200 and screen height 2000 give 2200 > 2000, so TOP is used. Both
                // branches show the menu at the anchor's vertical center.
                if (anchorLocation[1] + (contentView.measuredHeight * 3.5) > DeviceUtils.getHeight(activity)) {
                    setPosition(MenuPopupWindow.Position.TOP)
                    showAt(decorView, x, anchorLocation[1] + (anchorView.height / 2))
                } else {
                    showAt(decorView, x, anchorLocation[1] + (anchorView.height / 2))
                }
            }.onFailure {
                dismiss()
            }
        }
    }

    /**
     * Item ids 1 and 3 open the note editor for the annotation at position in the current book,
     * and id 2 removes the item. An unknown id is only logged and leaves the menu open.
     */
    private fun onMenuItemSelected(
        activity: ReaderActivity,
        position: Int,
        menu: MenuPopupWindow,
        pageMode: Boolean,
        parent: AdapterView<*>?,
        view: View?,
        itemPosition: Int,
        itemId: Long
    ) {
        val id = itemId.toInt()
        when (id) {
            1, 3 -> {
                val items = activity.bookmarkStore
                ReaderHelper.startEditNoteActivity(activity, Book.getInstance().ean, Book.getInstance().bookDna.ordinal, items.getAnnotation(position), false, false)
                menu.dismiss()
            }
            2 -> {
                // In page mode, position indexes the annotation store. Otherwise it indexes the
                // bookmarks tab's list, and the bookmark is removed by its location and page number.
                if (pageMode) {
                    val items = activity.bookmarkStore
                    val item = items.getAnnotation(position)
                    activity.bookmarkStore.removeAnnotation(item)
                } else {
                    val bookmark = bookmarksTab.bookmarksListAdapter.getItem(position)
                    activity.bookmarkStore.removeBookmark(bookmark.position, bookmark.pageIndex)
                }
                menu.dismiss()
            }
            else -> {
                Log.v("AddOnContentViewer", "Got unknown id : $itemId")
            }
        }
    }

    /**
     * Toggles the popup: when it is showing, message 16 is sent and the popup is hidden. Otherwise
     * the navbar is attached to the reader view if it has no parent, highlight selection is
     * cleared, the contents tab selects the current page, and the popup is shown. The
     * fromTheFirstTab argument is only logged.
     */
    fun onClick(fromTheFirstTab: Boolean) {
        Log.d("AddOnContentViewer", "onClick : $fromTheFirstTab")
        if (isEnabled()) {
            manager.sendMessage(16)
            cnpNavbar.clearAnimation()
            dismissPopupWindow()
            return
        }
        if (cnpNavbar.parent == null) {
            manager.readerActivity.readerMainView.layout.addView(cnpNavbar)
        }
        manager.readerActivity.readerMainView.clearAllHighlightSelection()
        cnpNavbar.clearAnimation()
        // A null current page is treated as 0. For a right-to-left DRP book the page is mirrored,
        // so a total of 120 with current 20 gives 100. On an e-paper display with a left-to-right
        // DRP book the page is advanced by one, so 20 becomes 21.
        var pageNumber = Book.getInstance().currentPageNumber ?: 0
        if (Book.getInstance().isRightToLeftDrp) {
            pageNumber = Book.getInstance().totalPageCount - pageNumber
        } else if (EpdUtils.isEpd() && Book.getInstance().isDrp && !Book.getInstance().isRightToLeft) {
            pageNumber++
        }
        Log.d("AddOnContentViewer", "pageNumber = $pageNumber")
        contentsTab.setSelectionByPage(pageNumber)
        // The checkbox is written only when it differs from the purchase helper's show-all state,
        // so a matching state leaves it untouched.
        if (notesShowToggleCB.isChecked != manager.readerActivity.purchaseHelper.isShowAll()) {
            notesShowToggleCB.isChecked = manager.readerActivity.purchaseHelper.isShowAll()
        }
        showCNPNavBar(false)
    }

    /**
     * Sizes the popup and shows it below the action view, or at yOffset. yOffset is the sum of the
     * action bar, status bar and navigation bar heights; for example 56 + 24 + 48 gives 128. The
     * popup is shown only while the activity is neither finishing nor destroyed.
     */
    @SuppressLint("InternalInsetResource", "DiscouragedApi")
    private fun showCNPNavBar(updateLocation: Boolean) {
        val activity = manager.readerActivity
        val resources = activity.resources
        val actionBarHeight = ActionBarUtils.getActionBarHeight(activity)
        // These system dimens are looked up by name, and a missing identifier counts as height 0.
        val statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (statusBarId > 0) resources.getDimensionPixelSize(statusBarId) else 0
        val navigationBarId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val navigationBarHeight = if (navigationBarId > 0) resources.getDimensionPixelSize(navigationBarId) else 0
        val yOffset = actionBarHeight + statusBarHeight + navigationBarHeight
        val preservedHeight = resources.getDimensionPixelSize(R.dimen.preserved_bottom_space_for_wrong_popup_position)
        // On e-paper displays the available height is the display height minus the action bar;
        // otherwise it is the decor view height minus yOffset.
        val availableHeight = if (EpdUtils.isEpd()) {
            resources.displayMetrics.heightPixels - actionBarHeight
        } else {
            activity.window.decorView.height - yOffset
        }
        // When no multi-window width is returned, the full display width is used.
        val availableWidth: Int = DeviceUtils.getMultiWindowWidth(activity, false) ?: resources.displayMetrics.widthPixels
        Log.d("AddOnContentViewer", "yOffset = " + yOffset + ", actionBarHeight = " + actionBarHeight + ", statusBarHeight = " + statusBarHeight + ", navigationBarHeight = " + navigationBarHeight + ", availableHeight = " + availableHeight + ", res.getDisplayMetrics().heightPixels = " + resources.displayMetrics.heightPixels + ", preservedHeight = " + preservedHeight)
        val actionView = activity.actionView
        // The value -1 marks a width that could not be read, so the clamp below replaces it with
        // availableWidth.
        var width = -1
        runCatching {
            width = resources.getDimensionPixelSize(R.dimen.cnp_layout_width)
        }.onFailure {
            Log.w("AddOnContentViewer", "showCNPNavBar: Cannot get width")
        }
        var height = availableHeight
        runCatching {
            val orientation = activity.resources.configuration.orientation
            // In Android multi-window on a non-phone device in "PT " orientation, a screen size of
            // "<50%" or "50%" uses the resized height, and everything else uses availableHeight.
            // Outside both multi-window modes the fixed layout height is used. In the other
            // multi-window mode, an orientation value of 1 with a width of at least the width_600
            // integer uses the resized height, and everything else uses availableHeight. Any
            // exception keeps availableHeight.
            height = if (DeviceUtils.isInAndroidMultiWindow(activity)) {
                val orientationAndScreenSize = DeviceUtils.getOrientationAndScreenSize(activity, orientation)
                if (orientationAndScreenSize != null) {
                    val screenSize = orientationAndScreenSize[1]
                    val screenOrientation = orientationAndScreenSize[0]
                    if (!DeviceUtils.isPhone() && screenOrientation == "PT ") {
                        if (screenSize != "<33%" && screenSize == "<50%") {
                            resources.getDimensionPixelSize(R.dimen.cnp_resized_layout_height)
                        } else if (screenSize == "50%") {
                            resources.getDimensionPixelSize(R.dimen.cnp_resized_layout_height)
                        } else {
                            availableHeight
                        }
                    } else {
                        availableHeight
                    }
                } else {
                    availableHeight
                }
            } else if (!DeviceUtils.isInSMultiWindow(activity)) {
                resources.getDimensionPixelSize(R.dimen.cnp_layout_height)
            } else if (orientation == 1 && DeviceUtils.getMultiWindowWidth(activity, true) >= activity.resources.getInteger(R.integer.width_600)) {
                resources.getDimensionPixelSize(R.dimen.cnp_resized_layout_height)
            } else {
                availableHeight
            }
        }.onFailure {
            Log.w("AddOnContentViewer", "showCNPNavBar: Cannot get height")
        }
        // Both dimensions are clamped to the available space. For example, a defined width of 900
        // with availableWidth 800 becomes 800.
        if (-1 == width || width > availableWidth) {
            Log.d("AddOnContentViewer", "showCNPNavBar: defined width = $width, availableWidth = $availableWidth")
            width = availableWidth
        }
        if (height > availableHeight) {
            Log.d("AddOnContentViewer", "showCNPNavBar: defined height = $height, availableHeight = $availableHeight")
            height = availableHeight
        }
        Log.d("AddOnContentViewer", "final width = $width, height = $height")
        popupWindow?.run {
            setWidth(width)
            setHeight(height)
            AnalyticsManager.getInstance().tagScreen(activity, AnalyticsTypes.ScreenType.EPUB_READER_TOC)
            Log.d("AddOnContentViewer", "actionView == null ? " + (actionView == null))
            if (actionView != null) {
                Log.d("AddOnContentViewer", "actionView.getX() = " + actionView.x + ", actionView.getY() = " + actionView.y + ", actionView.getWidth() = " + actionView.width + ", actionView.getHeight() = " + actionView.height)
            }
            Log.d("AddOnContentViewer", "updateLocation = $updateLocation")
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                // With an action view and updateLocation false, the popup's top sits at the action
                // view's window y plus its height; otherwise it sits at yOffset.
                if (actionView != null && !updateLocation) {
                    val actionViewLocation = IntArray(2)
                    actionView.getLocationInWindow(actionViewLocation)
                    Log.d("AddOnContentViewer", "actionViewLocation = " + Arrays.toString(actionViewLocation))
                    showAtLocation(activity.window.decorView, 8388661, 0, actionViewLocation[1] + actionView.height)
                } else {
                    showAtLocation(activity.window.decorView, 8388661, 0, yOffset)
                }
            }
        }
    }

    private fun requestDelayedRefresh() {
        if (!manager.readerActivity.needsDelayedRefresh()) {
            return
        }
        manager.readerActivity.readerMainView.postDelayed({ manager.sendMessage(18) }, 500L)
    }

    /**
     * Reports true only while the popup window exists and is showing, and false before showPopup
     * has run.
     */
    override fun isEnabled(): Boolean {
        return popupWindow?.isShowing ?: false
    }

    /**
     * Each message id maps to one action, and ids not listed are ignored. Id 2 always goes through
     * showPopup, which builds the popup on the first call and hides it on later ones.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            0, 7 -> hidePopup()
            2 -> showPopup()
            9 -> dismissDialog()
            11 -> refreshBookmarks(msg.arg1)
            24 -> doOnRemove()
            25 -> resetAndHide()
        }
    }

    /**
     * The context and intent are ignored: any broadcast delivered here toggles the popup through
     * onClick.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        onClick(true)
    }

}
