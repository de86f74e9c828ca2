/*
 * Serves as the base for reader screens: it builds the toolbar options menu and turns menu choices
 * into actions on a ReaderViewModel shared across the activity. Subclasses supply the navigator
 * through getNavigator(), and openLocator, the bookmark toggle and onPrepareMenu all read its
 * currentLocator. The menu provider is added in onViewCreated and tied to viewLifecycleOwner, so
 * it lives only as long as the fragment's view. Most menu choices send an effect through
 * readerViewModel.events or navigationChannel, and several first start a lifecycleScope coroutine
 * that sets the page-turn flag and makes the UI visible. The bookmark toggle takes a separate path
 * for reflowable books, fixed-layout two-page portrait, and other fixed layouts.
 */
package com.bn.nook.r2reader

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.core.app.safeLaunch
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.usage.AnalyticsManager

import app.reader.BookSession
import com.lorvoro.app.lib.R

import reader.state.DeviceHelper

import app.reader.ui.ActionMenuUtils

@Suppress("DEPRECATION")
abstract class ReaderFragment : Fragment() {

    /**
     * activityViewModels() gives every fragment of the same activity one shared ReaderViewModel
     * instance, so menu actions here reach whatever else observes it.
     */
    val readerViewModel: ReaderViewModel by activityViewModels()

    /**
     * Called again each time it is needed rather than stored, so each use sees the navigator that
     * is current at that moment.
     */
    abstract fun getNavigator() : org.readium.r2.navigator.Navigator

    protected fun getReaderState(): publication.Book {
        return readerViewModel.publication
    }

    /**
     * The default implementation hands the locator and the animation flag to the navigator's go();
     * subclasses may override it.
     */
    open fun openLocator(locator: publication.Locator, animated: Boolean) {
        getNavigator().go(locator, animated)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The observer is bound to the fragment's own lifecycle, not to viewLifecycleOwner, so it
        // is registered once for each onCreate.
        readerViewModel.tocEvents.observe(this) { }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Turning off menu visibility while hidden keeps this fragment's items out of the toolbar,
        // and invalidating the options menu makes the host rebuild it with the new state.
        setMenuVisibility(!hidden)
        requireActivity().invalidateOptionsMenu()
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as MenuHost).addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Fixed-layout and reflowable books inflate different menu resources, so item ids
                // used later may exist in only one of them.
                if (readerViewModel.isFixedLayout) {
                    menuInflater.inflate(R.menu.readium2_reader_fxl_menus, menu)
                } else {
                    menuInflater.inflate(R.menu.readium2_reader_reflowable_menus, menu)
                }
                // The share item is hidden whenever the book is shown as a single spread.
                menu.findItem(R.id.action_share).isVisible = !readerViewModel.isSingleSpread
                if (readerViewModel.isFixedLayout) {
                    val isE3 = DeviceHelper.isE3(context)
                    // The visual table-of-contents button shows only on an E3 device that is not
                    // an EPD display.
                    menu.findItem(R.id.toolbar_button_vtoc).isVisible = isE3 && !EpdUtils.isEpdDevice() && readerViewModel.isFixedLayout
                }
            }

            // Returning true tells the menu system the item was consumed. The text-settings branch
            // returns false after sending its effect, so the selection is not treated as consumed.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Handle item selection
                return when (menuItem.itemId) {
                    R.id.toolbar_button_vtoc -> {
                        readerViewModel.events.send(ReaderViewModel.ReaderEffect.ShowToc)
                        true
                    }
                    R.id.action_toc -> {
                        // The page-turn flag and UI visibility are set inside a lifecycleScope
                        // coroutine, which is cancelled if the fragment's lifecycle ends.
                        lifecycleScope.safeLaunch {
                            readerViewModel.emitPageTurnFlag(true)
                            readerViewModel.setUiVisible(true)
                        }
                        readerViewModel.events.send(ReaderViewModel.ReaderEffect.ShowMenu)
                        true
                    }

                    R.id.action_text_settings -> {
                        readerViewModel.events.send(ReaderViewModel.ReaderEffect.ShowSettings)
                        false
                    }

                    R.id.action_adjust_brightness -> {
                        readerViewModel.events.send(ReaderViewModel.ReaderEffect.ClosePanel)
                        true
                    }

                    R.id.action_jump_to_page -> {
                        lifecycleScope.safeLaunch {
                            readerViewModel.emitPageTurnFlag(true)
                            readerViewModel.setUiVisible(true)
                        }
                        // The jump-to-page choice sends ReaderState.Empty on navigationChannel
                        // rather than an effect on events.
                        readerViewModel.navigationChannel.send(ReaderViewModel.ReaderState.Empty)
                        true
                    }

                    R.id.action_view_details ->{
                        val pdpData = AnalyticsManager.getInstance().pdpData
                        // The shop section is written onto the shared analytics pdpData before the
                        // book details open, so that screen's analytics see it.
                        pdpData.mShopSection = "EB"
                        lifecycleScope.safeLaunch {
                            readerViewModel.emitPageTurnFlag(true)
                            readerViewModel.setUiVisible(true)
                        }
                        ActionMenuUtils.openBook(readerViewModel, activity)
                        true
                    }
                    R.id.action_share ->
                    {
                       ActionMenuUtils.shareReaderContent(readerViewModel, activity)
                        true
                    }
                    R.id.action_search ->
                    {
                        lifecycleScope.safeLaunch {
                            readerViewModel.emitPageTurnFlag(true)
                            readerViewModel.setUiVisible(true)
                        }
                        readerViewModel.events.send(ReaderViewModel.ReaderEffect.ShowText(""))
                        true
                    }
                    R.id.action_settings ->
                    {
                        // If initData is not a BookSession, the safe cast yields null and a null
                        // product is passed on.
                        ActionMenuUtils.openReaderSettings(activity, (readerViewModel.initData as? BookSession)?.product)
                        true
                    }
                    R.id.action_lookup ->
                    {
                        ActionMenuUtils.showLookUp(activity, (readerViewModel.initData as? BookSession)?.product)
                        true
                    }

                    R.id.action_bookmark ->
                    {
                        // The bookmark item toggles: if an annotation already exists at the
                        // location, saveAnnotation is called, and otherwise saveHighlight is
                        // called.
                        lifecycleScope.safeLaunch {
                            // For reflowable books, the highlight stores the text visible in the
                            // current web view plus the current locator serialised to a JSON
                            // string. Both values are null when the navigator is not a
                            // NookEpubNavigatorFragment.
                            if (!readerViewModel.isFixedLayout) {
                                val containsAnnotation =
                                    readerViewModel.containsAnnotation(getNavigator().currentLocator.value, true)
                                if (!containsAnnotation) {
                                    val highlightString =
                                        (getNavigator() as? NookEpubNavigatorFragment)?.currentFragment
                                            ?.webView()?.visibleText()
                                    val locatorNew =
                                        (getNavigator() as? NookEpubNavigatorFragment)?.currentLocator?.value?.toJSON()
                                            ?.toString()

                                    readerViewModel.saveHighlight(
                                        getNavigator().currentLocator.value,
                                        false,
                                        highlightString,
                                        locatorNew
                                    )
                                } else {
                                    readerViewModel.saveAnnotation(
                                        getNavigator().currentLocator.value,
                                        false
                                    )
                                }
                            }
                            else
                            {
                                // The comparison with true turns a null chain (wrong navigator
                                // type or no view model) into false, so the single-page branch
                                // runs.
                                val isTwoPagePortrait = (getNavigator() as? NookEpubNavigatorFragment)?.navigatorViewModel?.shouldShowTwoPages(resources.configuration.orientation) == true
                                if (isTwoPagePortrait)
                                {
                                    var spineItem = readerViewModel.findSpineItemAt(getNavigator())
                                    var leftPageVisibleInFixedPortrait = true
                                    // If the spine item found does not match the current locator's
                                    // href, the visible page is taken to be the right-hand one.
                                    // The next page is then resolved and the left-page flag is
                                    // cleared. For example, a mismatch gives resolveNextPage(...)
                                    // and false.
                                    if (spineItem?.href != getNavigator().currentLocator.value.href) {
                                        spineItem = readerViewModel.resolveNextPage(getNavigator())
                                        leftPageVisibleInFixedPortrait = false
                                    }
                                    val containsAnnotation =
                                        readerViewModel.containsAnnotation(spineItem, leftPageVisibleInFixedPortrait)
                                    // The existing-annotation state is recorded per side:
                                    // setHighlightAdded holds the left page and setFlag holds the
                                    // right page.
                                    if (leftPageVisibleInFixedPortrait) {
                                        readerViewModel.setHighlightAdded(containsAnnotation)
                                    } else {
                                        readerViewModel.setFlag(containsAnnotation)
                                    }
                                    if (!containsAnnotation) {
                                        // toString() is called without a safe call, so if the
                                        // chain is null the stored item is the text "null".
                                        val item = (getNavigator() as? NookEpubNavigatorFragment)?.currentLocator?.value?.toJSON()
                                            .toString()

                                        readerViewModel.saveHighlight(getNavigator().currentLocator.value, leftPageVisibleInFixedPortrait, null, item)
                                    } else {
                                        readerViewModel.saveAnnotation(getNavigator().currentLocator.value, leftPageVisibleInFixedPortrait)
                                    }
                                }
                                else {
                                    // isLeftToRight is true whenever the progression is not LTR,
                                    // including when the chain is null. For example, RTL gives
                                    // true and updates setHighlightAdded, while LTR gives false
                                    // and updates setFlag.
                                    val isLeftToRight =
                                        (getNavigator() as? NookEpubNavigatorFragment)?.navigatorViewModel?.readingProgression != navigator.ReadingProgression.LTR

                                    val containsAnnotation =
                                        readerViewModel.containsAnnotation(getNavigator().currentLocator.value, isLeftToRight)

                                    if (isLeftToRight) {
                                        readerViewModel.setHighlightAdded(containsAnnotation)
                                    } else {
                                        readerViewModel.setFlag(containsAnnotation)
                                    }

                                    if (!containsAnnotation) {
                                        val item = (getNavigator() as? NookEpubNavigatorFragment)?.currentLocator?.value?.toJSON()
                                            .toString()

                                        readerViewModel.saveHighlight(getNavigator().currentLocator.value, isLeftToRight, null, item)
                                    } else {
                                        readerViewModel.saveAnnotation(getNavigator().currentLocator.value, isLeftToRight)
                                    }
                                }
                            }
                        }
                        true
                    }
                    else -> false
                }
            }

            override fun onPrepareMenu(menu: Menu) {
                lifecycleScope.safeLaunch {
                    // The bookmark title is chosen by checking for an annotation at the current
                    // locator with the side flag false. It reads "remove" when one exists and
                    // "add" otherwise.
                    if (readerViewModel.containsAnnotation(getNavigator().currentLocator.value, false)) {
                        menu.findItem(R.id.action_bookmark)
                            .setTitle(R.string.cnp_remove_bookmark)
                    } else {
                        menu.findItem(R.id.action_bookmark).setTitle(R.string.cnp_add_bookmark)
                    }
                    if (EpdUtils.isEpdDevice()) {
                        // The brightness item is removed on EPD devices.
                        menu.removeItem(R.id.action_adjust_brightness)
                        // share stays only for numeric product ids
                        if (!android.text.TextUtils.isDigitsOnly(readerViewModel.bookKey))
                        {
                            menu.removeItem(R.id.action_share)
                        }
                    }
                }
                // The superclass call runs right after the coroutine is launched; it does not wait
                // for the title and item changes above.
                super.onPrepareMenu(menu)
            }
        }, viewLifecycleOwner)
    }
}
