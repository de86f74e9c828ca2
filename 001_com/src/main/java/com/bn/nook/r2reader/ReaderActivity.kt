package com.bn.nook.r2reader

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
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

    /** The reading screen. */
    val readerFragment: ReaderFragment
        get() = supportFragmentManager.findFragmentByTag(READER_TAG) as ReaderFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader)
        val profileId = app.model.ProfileHelper.getCurrentProfile(contentResolver)?.id ?: 0L
        viewModel.themeProfile.value = reader.preferences.UserPreferences(k2.ReaderSession(this, profileId)).apply { loadSettings() }
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = viewModel.publication.metadata.title
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.activity_container, ReaderHostFragment(), READER_TAG)
                .commitNow()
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
    }
}
