/*
 * Turns add-on manager messages into showing or hiding a search bar that is created lazily. Codes
 * 7, 9, 14, 19, 20, 21 and 25 hide the bar on the main dispatcher, and code 17 shows it. Each time
 * the bar is shown or a search starts, it is removed from any old parent and added to the bookmark
 * manager's view. A window-insets listener then runs once to set the bar's margins and make it
 * visible.
 */
package com.bn.nook.reader.addons.search

import app.reader.addon.AddOnManager
import app.reader.addon.MessageHandler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import androidx.core.app.safeLaunch
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.bn.nook.cloud.iface.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SearchAddOn(private val manager: AddOnManager) : MessageHandler {

    /**
     * Being lazy lets clearResults use isInitialized, so it does not build the bar just to clear
     * it. Every other read of panel.value creates the bar.
     */
    private val panel: Lazy<AddOnSearchBar> = lazy { createPanel() }

    override fun isEnabled(): Boolean {
        Log.d("AddOnSearch", "isShown : ${panel.value.isShown()}")
        return panel.value.isShown()
    }

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            // messages on which the search panel is hidden
            7, 9, 14, 19, 20, 21, 25 -> {
                val activity = manager.activity
                // The hide steps change views, so they are posted through the activity's lifecycle
                // scope onto the main dispatcher.
                activity.lifecycleScope.safeLaunch {
                    withContext(Dispatchers.Main) {
                        doOnHide(msg.what)
                    }
                }
            }

            17 -> {
                showSearch(true)
            }
        }
    }

    private fun doOnHide(msgwhat: Int) {
        Log.d("AddOnSearch", "doOnHide : isShown : ${panel.value.isShown()}")
        // For code 25 with results on screen, only the keyboard is hidden, after 300 ms, and the
        // bar stays visible. For any other hide code, the bar is torn down only if it is shown.
        if (shouldDelayHide(msgwhat)) {
            panel.value.postDelayed({
                panel.value.setKeyBoardVisible(false)
            }, 300)
        } else if (panel.value.isShown()) {
            panel.value.clearSearch()
            panel.value.cancelSearch()
            panel.value.hideSearchButtons()
            panel.value.setKeyBoardVisible(false)
            panel.value.visibility = View.GONE
            manager.activity.hideActionBar2()
            manager.activity.setPureReadingMode()
        }
    }

    private fun shouldDelayHide(msgwhat: Int): Boolean {
        return 25 == msgwhat && panel.value.hasResults()
    }

    private fun createPanel(): AddOnSearchBar {
        return AddOnSearchBar(manager.activity)
    }

    private fun attachPanel() {
        manager.activity.enterSearchMode()
        val parent = panel.value.parent
        // A view can have only one parent, so addView below would throw if the bar were still
        // attached elsewhere.
        if (parent != null) {
            (parent as ViewGroup).removeView(panel.value)
        }
        manager.activity.getBookmarkManager().addView(panel.value)
        // The bar becomes visible only when this listener first gets insets.
        ViewCompat.setOnApplyWindowInsetsListener(
            panel.value
        ) { view, windowInsets -> applyInsets(view, windowInsets) }
    }

    private fun applyInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val lp = panel.value.layoutParams
        val layoutParams = lp as ViewGroup.MarginLayoutParams
        val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Margins match the system bars except at the top, which stays flush.
        layoutParams.topMargin = 0
        layoutParams.leftMargin = statusBarInsets.left
        layoutParams.rightMargin = statusBarInsets.right
        layoutParams.bottomMargin = statusBarInsets.bottom
        panel.value.layoutParams = layoutParams
        panel.value.visibility = View.VISIBLE
        // Removing the listener makes it run once per attach, and returning CONSUMED keeps these
        // insets from the bar's children.
        ViewCompat.setOnApplyWindowInsetsListener(panel.value, null)
        return WindowInsetsCompat.CONSUMED
    }

    val searchPanel: AddOnSearchBar
        get() = panel.value

    val isSearchActive: Boolean
        get() = panel.value.hasResults()

    /** Forgets the last search's query and results (a new book is opened). */
    fun clearResults() {
        if (panel.isInitialized()) {
            panel.value.clearSearch()
        }
    }

    fun showSearch(byclick: Boolean) {
        Log.d("AddOnSearch", "onClick : isShown : ${panel.value.isShown()}")
        attachPanel()
        // Unlike startSearch, this path also hides the support action bar.
        val supportActionBar = manager.activity.supportActionBar
        supportActionBar?.hide()
        manager.sendMessage(15)
        panel.value.showZeroState()
    }

    fun startSearch(searchPhrase: String?) {
        Log.d("AddOnSearch", "startSearch : $searchPhrase")
        attachPanel()
        manager.sendMessage(15)
        panel.value.showZeroState()
        // The search buttons show only if the search box holds non-whitespace text.
        if (panel.value.searchBox.text.toString().trim().length > 0) {
            panel.value.showSearchButtons()
        }
        // A null phrase skips the search; otherwise the phrase is trimmed before it is passed.
        searchPhrase?.let {
            panel.value.searchBook(it.trim())
        }
    }


}
