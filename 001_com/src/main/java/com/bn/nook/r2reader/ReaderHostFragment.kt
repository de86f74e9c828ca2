/*
 * Hosts an EPUB navigator as a child fragment and connects it to the reader view model. onCreate
 * reads the stored reading mode to set spread and column-count preferences, then installs a
 * fragment factory that builds the navigator from the book session. onCreateView adds the
 * navigator under the tag "navigator", or finds it again after a restore. Later lifecycle hooks
 * bind preferences, draw page-number decorations and start the cloud fetch. The observers in
 * observeReaderState move the navigator to each new locator and turn migration or device notices
 * into dialogs.
 */
package com.bn.nook.r2reader

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.app.safeLaunch
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bn.nook.cloud.iface.Log
import reader.preferences.PreferencesController as UserPreferencesViewModel
import com.bn.nook.reader.commonui.ReaderCommonConfView
import com.lorvoro.app.CustomDialogFragment
import com.lorvoro.view.DialogBuilder
import org.readium.r2.navigator.DecorableNavigator as a_2
import org.readium.r2.navigator.epub.FontStyle as k_2
import org.readium.r2.navigator.epub.FontFaceBuilder as q_2
import org.readium.r2.navigator.epub.FontFamilyDeclarationBuilder as r_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import fonts.FontManager
import epub.Spread as x_2
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import epub.EpubPreferences
import org.readium.r2.navigator.epub.EpubSettings
import app.model.ProfileHelper
import app.reader.BookSession
import app.reader.DecorationStyleAnnotationMark
import reader.Product
import app.reader.literataFamily
import com.lorvoro.app.lib.R as R_reader
import com.lorvoro.app.lib.R as R_rd
import app.reader.ui.DisplayPrefs
import app.reader.EpubPageFragment as ManageListFragment
import publication.Locator as i_2

class ReaderHostFragment : VisualReaderFragment() {
    /**
     * Only collapsed when the home item is selected, and only if it has been initialized; nothing
     * in this class assigns it, so the home handler checks isInitialized before touching it.
     */
    private lateinit var menuSearch: MenuItem
    /**
     * Saved in onSaveInstanceState under KEY_IS_SEARCH_VIEW_ICONIFIED and read back in onCreate,
     * so its value survives recreation of the fragment.
     */
    private var searchViewIconified = true

    /**
     * Assigned in onCreateView from the child fragment manager, so any use before the view exists
     * throws UninitializedPropertyAccessException.
     */
    override lateinit var navigator: EpubNavigatorFragment

    /**
     * Builds one decoration per page-list entry and applies them on the main thread under the
     * group "pageNumbers". It is called from an IO context, so only the final apply switches back
     * to Main.
     */
    private suspend fun loadPages(navigator: a_2) {
        // Entries with a null title or no resolvable locator are dropped, but ids keep the
        // original index. For example, if entry 1 of three has no title, the ids are page-0 and
        // page-2.
        val decorations = getReaderState().pageList
            .mapIndexedNotNull { index, link ->
                val pageNumber = link.title ?: return@mapIndexedNotNull null
                val target = getReaderState().locatorFromLink(link) ?: return@mapIndexedNotNull null

                org.readium.r2.navigator.Decoration(
                    "page-$index",
                    target,
                    Product(pageNumber)
                )
            }

        // This is a new coroutine in the view lifecycle scope, so loadPages returns without
        // waiting for the decorations to be applied.
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                navigator.applyDecorations(decorations, "pageNumbers")
            }
        }
    }

    /**
     * Passed as the setup lambda of EpubNavigatorFragment.Configuration in onCreate, so it runs
     * before the navigator is built.
     */
    private fun configureNavigator(configuration: EpubNavigatorFragment.Configuration) {
        configuration.disableSelectionWhenProtected = loadingFlag
        // Adds the bundled font files (any path under fonts/) and the note indicator image to the
        // served assets, so the font faces declared below can load their sources.
        configuration.servedAssets += listOf("fonts/.*", "bn_ic_note_indicator_normal.png")
        // Maps the DecorationStyleAnnotationMark style to the template that AnnotationMarkStyles
        // builds, so annotation decorations of that style can be drawn.
        configuration.decorationTemplates.set(
            DecorationStyleAnnotationMark::class,
            AnnotationMarkStyles.createAnnotationStyle()
        )
        configuration.addFontFamilyDeclaration(
            FontManager.Family.literataFamily()
        ) { createFontFamily() }
        // Runs after the local setup, so anything applyConfiguration sets on the same fields takes
        // effect over the values above.
        ManageListFragment.applyConfiguration(configuration)
    }

    // Font families
    private fun r_2.createFontFamily() {
        // Declares two faces in the same family: an upright face and an italic face, each from its
        // own variable font file.
        addFontFace { configureNormalFontFace() }
        addFontFace { configureItalicFontFace() }
    }

    private fun q_2.configureNormalFontFace() {
        addSource("fonts/Literata-VariableFont_opsz,wght.ttf")
        setFontStyle(k_2.NORMAL)
        // The weight range 200..900 spans the variable weight axis, so one file serves every
        // weight from 200 through 900 in place of one file per weight.
        setFontWeight(200..900)
    }


    private fun q_2.configureItalicFontFace() {
        addSource("fonts/Literata-Italic-VariableFont_opsz,wght.ttf")
        setFontStyle(k_2.ITALIC)
        setFontWeight(200..900)
    }

    /**
     * Does nothing if the fragment has no context. Otherwise it shows the dialog through
     * CustomDialogFragment, and the lambda builds it on demand.
     */
    private fun showAnnotationHigherVersionDialog() {
        val c = context ?: return
        CustomDialogFragment.showFunctionDialog(parentFragmentManager, VisualReaderFragment.tag()) {
            createAnnotationHigherVersionDialog(c, it)
        }
    }

    /**
     * Builds a yes/no confirmation view and routes both button clicks to
     * onAnnotationHigherVersionClick, passing this dialog so the handler can dismiss it.
     */
    private fun createAnnotationHigherVersionDialog(c: Context, customDialogFragment: CustomDialogFragment): Dialog {
        val dialog: DialogBuilder = DialogBuilder.Builder(c).create()
        val view = ReaderCommonConfView(c, "", "")
        view.getGoButton().setText(c.resources.getString(R_reader.string.yes))
        view.getCancelButton().setText(c.resources.getString(R_reader.string.no))
        view.setButtonOnclickListener {
            onAnnotationHigherVersionClick(dialog, it)
        }
        val msg =
            c.resources.getString(R_reader.string.msg_annotation_migration_failed_from_higher_version)
        view.setBodyText(msg)
        dialog.setTitle(c.resources.getString(R_reader.string.title_lrp_from_higher_version))
        dialog.setView(view)
        return dialog
    }

    /**
     * Yes reports a successful migration and confirms at the activity level; No reports false. A
     * click from any other view id changes nothing, but the dialog is dismissed in every case.
     */
    private fun onAnnotationHigherVersionClick(dialog: DialogBuilder, v: View) {
        if (v.id == R_reader.id.common_conf_button_go) {
            readerViewModel.reportAnnotationsMigration(true)
            (activity as ReaderActivity).onHigherVersionConfirmed()
        } else if (v.id == R_reader.id.common_conf_button_cancel) {
            readerViewModel.reportAnnotationsMigration(false)
        }
        dialog.dismiss()
    }

    private fun showAnnotationLowerVersionDialog() {
        val c = context ?: return
        CustomDialogFragment.showFunctionDialog(parentFragmentManager, VisualReaderFragment.tag()) {
            createAnnotationLowerVersionDialog(c, it)
        }
    }

    /**
     * Builds a simple message dialog: its single OK button has no listener, so it only closes the
     * dialog, and the dialog can also be cancelled with back.
     */
    private fun createAnnotationLowerVersionDialog(
        c: Context,
        customDialogFragment: CustomDialogFragment
    ): DialogBuilder {
        val builder: DialogBuilder.Builder = DialogBuilder.Builder(c)

        val title = resources.getString(R_rd.string.title_annotation_migration_failed)
        val msg = c.resources.getString(R_reader.string.msg_annotation_migration_failed_from_lower_version)
        builder.setTitle(title).setMessage(msg)
            .setPositiveButton(c.resources.getString(R_reader.string.ok), null)
            .setCancelable(true)

        return builder.create()
    }


    private fun showBookmarkHigherVersionDialog() {
        val c = context ?: return
        CustomDialogFragment.showFunctionDialog(parentFragmentManager, VisualReaderFragment.tag()) {
            createBookmarkHigherVersionDialog(c, it)
        }
    }

    /**
     * Builds the same yes/no layout as the annotation dialog, but with bookmark text, and routes
     * clicks to onBookmarkHigherVersionClick.
     */
    private fun createBookmarkHigherVersionDialog(c: Context, customDialogFragment: CustomDialogFragment): Dialog {
        val dialog: DialogBuilder = DialogBuilder.Builder(c).create()
        val view = ReaderCommonConfView(c, "", "")
        view.getGoButton().setText(c.resources.getString(R_reader.string.yes))
        view.getCancelButton().setText(c.resources.getString(R_reader.string.no))
        view.setButtonOnclickListener {
            onBookmarkHigherVersionClick(dialog, it)
        }
        val msg =
            c.resources.getString(R_reader.string.msg_bookmark_migration_failed_from_higher_version)
        view.setBodyText(msg)
        dialog.setTitle(c.resources.getString(R_reader.string.title_lrp_from_higher_version))
        dialog.setView(view)
        return dialog
    }

    /**
     * Same flow as the annotation handler, but it reports through markBookmarksMigrated.
     */
    private fun onBookmarkHigherVersionClick(dialog: DialogBuilder, v: View) {
        if (v.id == R_reader.id.common_conf_button_go) {
            readerViewModel.markBookmarksMigrated(true)
            (activity as ReaderActivity).onHigherVersionConfirmed()
        } else if (v.id == R_reader.id.common_conf_button_cancel) {
            readerViewModel.markBookmarksMigrated(false)
        }
        dialog.dismiss()
    }

    private fun showBookmarkLowerVersionDialog() {
        val c = context ?: return
        CustomDialogFragment.showFunctionDialog(parentFragmentManager, VisualReaderFragment.tag()) {
            createBookmarkLowerVersionDialog(c, it)
        }
    }

    /**
     * Builds an informational dialog with one OK button and no listener. It is cancelable and
     * takes no action on the result.
     */
    private fun createBookmarkLowerVersionDialog(
        c: Context,
        customDialogFragment: CustomDialogFragment
    ): DialogBuilder {
        val builder: DialogBuilder.Builder = DialogBuilder.Builder(c)

        val title = resources.getString(R_rd.string.title_bookmark_migration_failed)
        val msg = c.resources.getString(R_reader.string.msg_bookmark_migration_failed_from_lower_version)

        builder.setTitle(title).setMessage(msg)
            .setPositiveButton(c.resources.getString(R_reader.string.ok), null)
            .setCancelable(true)

        return builder.create()
    }

    /**
     * The device string is passed on as a format argument for the dialog message.
     */
    private fun showLrpHigherVersionDialog(device: String) {
        val c = context ?: return
        CustomDialogFragment.showFunctionDialog(parentFragmentManager, VisualReaderFragment.tag()) {
            createLrpHigherVersionDialog(c, device, it)
        }
    }

    private fun createLrpHigherVersionDialog(
        c: Context,
        device: String,
        dialogFragment: CustomDialogFragment
    ): Dialog {
        val dialog: DialogBuilder = DialogBuilder.Builder(c).create()
        val view = ReaderCommonConfView(c, "", "")
        view.getGoButton().setText(c.resources.getString(R_reader.string.yes))
        view.getCancelButton().setText(c.resources.getString(R_reader.string.no))
        view.setButtonOnclickListener {
            onLrpHigherVersionClick(dialog, it)
        }
        val msg =
            c.resources.getString(R_reader.string.msg_lrp_from_higher_version, device)
        view.setBodyText(msg)
        dialog.setTitle(c.resources.getString(R_reader.string.title_lrp_from_higher_version))
        dialog.setView(view)
        return dialog
    }

    /**
     * Only the go button has an effect here (it confirms at the activity level); No just
     * dismisses, with nothing reported to the view model.
     */
    private fun onLrpHigherVersionClick(dialog: DialogBuilder, v: View) {
        if (v.id == R_reader.id.common_conf_button_go) {
            (activity as ReaderActivity).onHigherVersionConfirmed()
        }
        dialog.dismiss()
    }

    private fun showLrpLowerVersionDialog(device: String) {
        val c = context ?: return
        CustomDialogFragment.showFunctionDialog(parentFragmentManager, VisualReaderFragment.tag()) {
            createLrpLowerVersionDialog(c, device, it)
        }
    }

    /**
     * Builds a message-only dialog with no title. The device name is formatted into the text, and
     * OK just closes it.
     */
    private fun createLrpLowerVersionDialog(
        c: Context,
        device: String,
        dialogFragment: CustomDialogFragment
    ): DialogBuilder {
        val builder: DialogBuilder.Builder = DialogBuilder.Builder(c)

        val msg = c.resources.getString(R_reader.string.msg_lrp_from_lower_version, device)

        builder.setMessage(msg)
            .setPositiveButton(c.resources.getString(R_reader.string.ok), null)
            .setCancelable(true)

        return builder.create()
    }

    /**
     * Calls the superclass observers first, then adds two LiveData observers tied to
     * viewLifecycleOwner, so they stop when the view is destroyed.
     */
    override fun observeReaderState() {
        super.observeReaderState()
        viewLifecycleOwner.lifecycleScope.launch {
            safeLaunch {
                readerViewModel.locatorLiveData.observe(viewLifecycleOwner) { locator ->
                    applyLocator(locator)
                }
            }
            safeLaunch {
                readerViewModel.tocEvents.observe(viewLifecycleOwner) {
                    // Each notice type maps to exactly one dialog; any other event is only logged
                    // at error level, and nothing is shown.
                    when (it) {
                        is ReaderViewModel.AnnotationNotice.UnsupportedDeviceNotice -> showLrpHigherVersionDialog(it.deviceModel)
                        is ReaderViewModel.AnnotationNotice.UnsupportedModelNotice -> showLrpLowerVersionDialog(it.deviceModel)
                        is ReaderViewModel.AnnotationNotice.ShowBookmarkFromHigherVersion -> showBookmarkHigherVersionDialog()
                        is ReaderViewModel.AnnotationNotice.ShowBookmarkFromLowerVersionFailed -> showBookmarkLowerVersionDialog()
                        is ReaderViewModel.AnnotationNotice.ShowAnnotationFromHigherVersion -> showAnnotationHigherVersionDialog()
                        is ReaderViewModel.AnnotationNotice.ShowAnnotationFromLowerVersionFailed -> showAnnotationLowerVersionDialog()
                        else -> Log.e(VisualReaderFragment.tag(), " Event $it received")
                    }
                }
            }
        }
    }

    /**
     * Stores the locator as the navigator's target, then calls restoreLocator with null. Both
     * casts assume the navigator is the subclass built by the factory from onCreate; any other
     * navigator type throws ClassCastException.
     */
    private fun applyLocator(locator: i_2) {
        (navigator as NookEpubNavigatorFragment).targetLocator = locator
        (navigator as NookEpubNavigatorFragment).restoreLocator(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Restores the search view state only on recreation; on a first launch the default of true
        // stays.
        if (savedInstanceState != null) {
            searchViewIconified = savedInstanceState.getBoolean(KEY_IS_SEARCH_VIEW_ICONIFIED)
        }

        (readerViewModel.readerInput as? BookSession)?.let { bookSession ->
            val profile = ProfileHelper.getCurrentProfile(activity?.contentResolver)
            // The reading mode picks the spread and column count together. Mode 1 gives ALWAYS and
            // TWO, mode 2 gives NEVER and ONE, and any other value gives null and AUTO.
            val readingMode = DisplayPrefs.prefs.getReadingMode(activity, profile.id)
            val si = when (readingMode) {
                1 -> x_2.ALWAYS
                2 -> x_2.NEVER
                else -> null
            }
            bookSession.apply {
                (preferencesManager.preferences.value as EpubPreferences).spread = si
            }

            val defaultPageSpread = when (readingMode) {
                1 -> epub.ColumnCount.TWO
                2 -> epub.ColumnCount.ONE
                else -> epub.ColumnCount.AUTO

            }

            bookSession.apply {
                (preferencesManager.preferences.value as EpubPreferences).columnCount = (
                    defaultPageSpread)
            }
            // Passes the same column count to the view model callbacks, so they match the
            // preference written into the session above.
            readerViewModel.callbacks.setPageSpread(defaultPageSpread)

            // The factory must be set before super.onCreate, because the child fragment manager
            // may recreate the navigator during that call and needs this factory to build it.
            childFragmentManager.fragmentFactory =
                NookEpubNavigatorFragment.create2(
                    getReaderState(),
                    initialLocator = bookSession.initialLocation,
                    cloudLocator = bookSession.cloudLocation,
                    initialPreferences = bookSession.preferencesManager.preferences.value,
                    openables = readerViewModel.openables,
                    listener = readerViewModel,
                    configuration = EpubNavigatorFragment.Configuration(
                        ::configureNavigator
                    )
                )
        }

            ?: run {
                // no book session: set a fallback factory and close the reader
                childFragmentManager.fragmentFactory = EpubNavigatorFragment.createDummyFactory()
                // Calls super.onCreate exactly once on this path too, before finishing the
                // activity. The early return keeps the super call at the end from running a second
                // time.
                super.onCreate(savedInstanceState)
                requireActivity().finish()
                return
            }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // With no saved state the navigator is added and committed at once, so the lookup below
        // can find it. After a restore, the child fragment manager has already recreated it under
        // the same tag.
        if (savedInstanceState == null) {
            val childTransaction = childFragmentManager.beginTransaction()
            childTransaction.add(R_reader.id.fragment_reader_container, NookEpubNavigatorFragment::class.java, Bundle(), "navigator")
            childTransaction.commitNow()
        }
        navigator = childFragmentManager.findFragmentByTag("navigator") as EpubNavigatorFragment

        return view
    }

    override fun onResume() {
        super.onResume()
        // Uses the number of pages in the resource pager adapter, or 0 if it has no adapter yet,
        // as the count passed to the cloud fetch.
        val i = navigator.resourcePager.adapter?.count ?: 0
        readerViewModel.refreshProductPages()
        readerViewModel.kickoffCloudLrpFetch(requireActivity(), i)
    }

    /**
     * Pairs with the read in onCreate: the key written here is the one checked there.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_IS_SEARCH_VIEW_ICONIFIED, searchViewIconified)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (readerViewModel.adapter as UserPreferencesViewModel<EpubSettings, EpubPreferences>).bindConfigurable(navigator, viewLifecycleOwner )


        viewLifecycleOwner.lifecycleScope.launch {
            // Reloads the page decorations each time the view reaches STARTED, on the IO
            // dispatcher; loadPages itself switches to Main for the apply step.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                withContext(Dispatchers.IO) {
                    loadPages(navigator)
                }
            }
        }

        val menuHost: MenuHost = requireActivity()
        // Registering with viewLifecycleOwner ties this provider to the view, so it is removed
        // when the view is destroyed.
        menuHost.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // this fragment adds no menu items
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    // Consumes the home action by returning true, after collapsing the search
                    // action view if it exists; other items return false so that other handlers
                    // can take them.
                    android.R.id.home -> {
                        if (this@ReaderHostFragment::menuSearch.isInitialized) menuSearch.collapseActionView()

                        return true
                    }
                    else -> return false
                }
            }
        }, viewLifecycleOwner)

    }

    companion object {
        /**
         * Bundle key for searchViewIconified, used by both onSaveInstanceState and onCreate.
         */
        private const val KEY_IS_SEARCH_VIEW_ICONIFIED = "isSearchViewIconified"
    }
}
