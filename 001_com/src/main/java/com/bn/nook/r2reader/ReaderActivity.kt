package com.bn.nook.r2reader

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bn.nook.r2reader.search.AddOnSearchBar
import kotlinx.coroutines.launch
import listeners.SearchListener
import publication.Locator
import com.bn.nook.app.NookApplication
import com.lorvoro.app.lib.R

/**
 * The Readium EPUB reader: the book that ReaderLauncherActivity opened (named by the "bookId" extra),
 * shown by ReaderHostFragment under the reader's tool bar. The screens share the book's
 * ReaderViewModel; its events open the text settings, the search and the contents.
 */
class ReaderActivity : AppCompatActivity() {

    val viewModel: ReaderViewModel by viewModels {
        ReaderViewModelFactory(application as NookApplication, BookReaderContract.fromActivity(this))
    }

    /** The reader's menu panel, while it is open. */
    var readerMenu: android.widget.PopupWindow? = null

    /** The search bar, shown by the menu's search. */
    lateinit var searchView: AddOnSearchBar
        private set

    private val searchListener = object : SearchListener {
        override fun search(query: String) = viewModel.search(query)

        override fun goToLocator(locator: Locator) {
            viewModel.searchIndex = viewModel.bookmarks.value.indexOf(locator)
            readerFragment.openLocator(locator, false)
        }

        override fun next() {
            viewModel.bookmarks.value.getOrNull(viewModel.searchIndex + 1)?.let { goToLocator(it) }
        }

        override fun previous() {
            viewModel.bookmarks.value.getOrNull(viewModel.searchIndex - 1)?.let { goToLocator(it) }
        }

        override fun isFirst(): Boolean = viewModel.searchIndex <= 0

        override fun isLast(): Boolean = viewModel.searchIndex >= viewModel.bookmarks.value.size - 1

        /** The bar's close button closes it. */
        override fun onSearchToggled(visible: Boolean) {
            if (visible) searchView.visibility = View.GONE
        }
    }

    /** The reading screen. */
    val readerFragment: ReaderFragment
        get() = supportFragmentManager.findFragmentByTag(READER_TAG) as ReaderFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader)
        val profileId = app.model.ProfileHelper.getCurrentProfile(contentResolver)?.id ?: 0L
        viewModel.themeProfile.value = reader.preferences.UserPreferences(k2.ReaderSession(this, profileId)).apply { loadSettings() }
        viewModel.fontSizeState.value = viewModel.themeProfile.value?.fontSize
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = viewModel.publication.metadata.title
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.activity_container, ReaderHostFragment(), READER_TAG)
                .commitNow()
        }
        searchView = AddOnSearchBar(this).also { bar ->
            bar.visibility = View.GONE
            bar.listener = searchListener
            (findViewById<View>(R.id.activity_container).parent as ViewGroup).addView(bar)
        }
        viewModel.events.receive(this) { effect -> onEffect(effect) }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { collectSearchResults() }
                launch { collectHasMore() }
            }
        }
    }

    private fun onEffect(effect: ReaderViewModel.ReaderEffect) {
        when (effect) {
            is ReaderViewModel.ReaderEffect.ShowText -> {
                // The search bar opens; a text (a word looked up) is searched at once.
                searchView.visibility = View.VISIBLE
                if (effect.text.isNotEmpty()) searchView.searchBox.setText(effect.text)
            }
            ReaderViewModel.ReaderEffect.ClosePanel -> searchView.visibility = View.GONE
            ReaderViewModel.ReaderEffect.ShowSettings -> TextSettingsDialogFragment().show(supportFragmentManager, SETTINGS_TAG)
            else -> Unit
        }
    }

    /** The reader agreed to go to the position synced from a newer app: it opens there. */
    fun onHigherVersionConfirmed() {
        viewModel.locatorLiveData.value?.let { readerFragment.openLocator(it, false) }
    }

    /** Hides the tool bar, which the reader shows again with a tap. */
    fun hideChrome() {
        supportActionBar?.hide()
    }

    companion object {
        const val READER_TAG = "reader"
        const val SETTINGS_TAG = "text_settings"
    }
}
