/*
 * Shows the full dictionary definition of a word in a WebView, using the word and book details
 * from the launching intent. onCreate applies fonts and theme and sets up the action bar, which
 * also configures the WebView. It then registers a receiver that closes the screen on a
 * reader-finish broadcast and runs the first lookup. On EPD devices, an injected pagination script
 * reports page counts through the PageState JavaScript bridge, which builds and refreshes the page
 * footer. On other devices, the WebView handles custom dictaction links instead. A search bar in
 * the action bar lets the user look up new terms through the same loadDefinition path.
 */
package com.bn.nook.dictionary

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import com.lorvoro.lib.nookinterfaces.DictionaryLookup
import com.bn.nook.cloud.iface.Log
import com.bn.nook.reader.lib.util.ReaderApplication
import com.bn.nook.util.ActivityHelper
import com.bn.nook.util.ThemeHelper
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.epdcommon.view.PageFooter
import app.util.SystemBarUtils
import fonts.FontLoader
import com.lorvoro.app.lib.R.color as ColorRes
import com.lorvoro.app.lib.R.dimen as DimenRes
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutIds
import com.lorvoro.app.lib.R.menu as MenuIds
import com.lorvoro.app.lib.R.string as StringIds
import com.lorvoro.app.lib.R.string as StringRes
import reader.state.BookState

class LookupFullDefinitionActivity : AppCompatActivity() {
    private lateinit var lookupWebView: WebView
    private var pageFooter: PageFooter? = null
    /**
     * Exposed to JavaScript as "Android" only on EPD devices; it holds the page count and index
     * that the footer reads.
     */
    private var pageState = PageState()
    private var clearButton: ImageView? = null
    private var searchField: EditText? = null
    /**
     * True while the search view replaces the title; it controls which menu items show and what
     * the home button does.
     */
    private var customActionBarShown = false
    /**
     * The last term looked up; the Google and Wikipedia lookups use it, and it prefills the search
     * field.
     */
    private var lookupWord: String? = null

    /**
     * Registered in onCreate and unregistered in onDestroy, so the screen closes whenever the
     * reader-finish broadcast arrives while it exists.
     */
    private val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onCreate(saveInstanceState: Bundle?) {
        FontLoader.load(this)
        // Theme calls come before super.onCreate and setContentView so the inflated views pick up
        // the applied theme.
        ThemeHelper.applyTheme(this)
        super.onCreate(saveInstanceState)
        setContentView(LayoutIds.lookup_full_layout)
        // Must run before lookupFromIntent, onResume and onPause, because it assigns the lateinit
        // lookupWebView through setupWebView.
        setupActionBar()
        ThemeHelper.refreshTheme(this)
        registerFinishReceiver()
        lookupFromIntent()
    }

    override fun onDestroy() {
        unregisterFinishReceiver()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(MenuIds.reader_lookup_full_actions, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up first hides the keyboard. If the search bar is open, Up only collapses it back to
            // the title and keeps the activity open; otherwise it acts as Back.
            android.R.id.home -> {
                searchField?.let {
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(it.windowToken, 0)
                }
                if (customActionBarShown) {
                    supportActionBar?.setDisplayShowCustomEnabled(false)
                    customActionBarShown = false
                    // Rebuilding the menu calls onPrepareOptionsMenu again, which shows the items
                    // that were hidden during search.
                    invalidateOptionsMenu()
                } else {
                    onBackPressed()
                }
                true
            }
            IdRes2.action_lookup -> {
                showSearchActionBar()
                // Invalidating here makes onPrepareOptionsMenu hide all three action items while
                // the search view is showing.
                invalidateOptionsMenu()
                true
            }
            IdRes2.action_google -> {
                ExternalLookupUtils.googleLookup(this, lookupWord)
                true
            }
            IdRes2.action_wiki -> {
                ExternalLookupUtils.wikipediaLookup(this, lookupWord)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Page keys go to the footer first, and default key handling still runs; pageFooter stays
        // null until the pagination script reports a page count.
        EpdUtils.handlePageKey(event, pageFooter)
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        lookupWebView.onPause()
        // pauseTimers affects JavaScript timers of every WebView in the process, not only this
        // one; onResume undoes it.
        lookupWebView.pauseTimers()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val lookupItem = menu.findItem(IdRes2.action_lookup)
        val googleItem = menu.findItem(IdRes2.action_google)
        val wikiItem = menu.findItem(IdRes2.action_wiki)
        
        if (customActionBarShown) {
            googleItem.isVisible = false
            wikiItem.isVisible = false
            lookupItem.isVisible = false
        } else {
            // On EPD devices Google and Wikipedia are never made visible here, so once a search
            // pass has hidden them they stay hidden.
            if (!EpdUtils.isEpdDevice()) {
                googleItem.isVisible = true
                wikiItem.isVisible = true
            }
            lookupItem.isVisible = true
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        lookupWebView.onResume()
        lookupWebView.resumeTimers()
    }

    private fun lookupFromIntent() {
        val word = intent.getStringExtra("extra_lookup_word")
        val startLoc = intent.getStringExtra("extra_start_loc")
        val endLoc = intent.getStringExtra("extra_end_loc")
        // Int.MIN_VALUE marks a missing extra. For example, an intent with no page extra falls
        // back to BookState's current page number, while a passed 12 is used as is.
        val currentPage = intent.getIntExtra("extra_current_page", Int.MIN_VALUE).let {
            if (it == Int.MIN_VALUE) {
                BookState.getInstance().currentPageNumber
            } else {
                it
            }
        }
        val contextString = intent.getStringExtra("extra_context_string")

        // Without a word extra no lookup runs and the WebView stays empty.
        if (word != null && currentPage != null) {
            Log.d(TAG, "word = $word, currentPage = $currentPage")
            loadDefinition(LookupEpub(
                BookState.getInstance().ean,
                BookState.getInstance().title,
                startLoc,
                endLoc,
                word,
                contextString,
                currentPage,
                BookState.getInstance().bookDna.ordinal,
                System.currentTimeMillis()
            ))
        }
    }

    /**
     * lookupWord is set before the lookup, so external searches use the new term even if rendering
     * fails. Any exception from storage, HTML building or loading is only logged, and the previous
     * page stays on screen.
     */
    private fun loadDefinition(entry: DictionaryLookup) {
        lookupWord = entry.term
        runCatching {
            val context = ReaderApplication.getCoreContext()
            val lookup = context.dictionaryLookupStorage.defaultDictionary
            val html = LookupHtmlFactory.performLookup(this, context, lookup, entry)
            // The HTML is loaded with no base URL and about:blank as the history URL.
            lookupWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "about:blank")
        }.onFailure { e -> Log.w(TAG, "setupFullDefinitionView e : $e") }
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setIcon(android.R.color.transparent)
            setTitle(StringIds.dictionary_lookup_title)
            if (!EpdUtils.isEpdDevice()) {
                setBackgroundDrawable(AppCompatResources.getDrawable(this@LookupFullDefinitionActivity, ColorRes.nook_v5_primary_color))
                // The status bar color is set only up to API level VANILLA_ICE_CREAM; newer
                // versions keep their default.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    window.statusBarColor = resources.getColor(ColorRes.status_bar_color, null)
                }
            } else {
                setBackgroundDrawable(AppCompatResources.getDrawable(this@LookupFullDefinitionActivity, ColorRes.solid_white))
            }
        }
        setupWebView()
    }

    @SuppressLint("ClickableViewAccessibility", "SetJavaScriptEnabled")
    private fun setupWebView() {
        lookupWebView = findViewById<WebView>(IdRes2.lookup_webview)
        lookupWebView.settings.javaScriptEnabled = true
        // LOAD_NO_CACHE makes each lookup render from the freshly built HTML.
        lookupWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        lookupWebView.setBackgroundColor(resources.getColor(ColorRes.lookup_webview_background_color, null))

        if (!EpdUtils.isEpdDevice()) {
            val params = lookupWebView.layoutParams as ViewGroup.MarginLayoutParams
            val borderWidth = SystemBarUtils.getStatusBarHeight(this)
            val margin = resources.getDimensionPixelSize(DimenRes.mini_lookup_webview_margin)
            
            // The top margin equals the status bar height; the other three sides use the mini
            // lookup margin.
            params.setMargins(margin, borderWidth, margin, margin)
            lookupWebView.layoutParams = params

            lookupWebView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    if (ActivityHelper.isNightMode(this@LookupFullDefinitionActivity)) {
                        // After each page load in night mode, the body text color is forced to
                        // white through JavaScript.
                        view.loadUrl("javascript:document.body.style.setProperty(\"color\", \"white\");")
                    }
                }

                // Every URL is consumed by returning true, so the WebView never navigates. Only
                // the three dictaction links trigger an action; any other link does nothing.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    when (url) {
                        "dictaction://download" -> {
                            openReaderSettings()
                            return true
                        }
                        "dictaction://wikipedia" -> {
                            ExternalLookupUtils.wikipediaLookup(this@LookupFullDefinitionActivity, lookupWord)
                            return true
                        }
                        "dictaction://google" -> {
                            ExternalLookupUtils.googleLookup(this@LookupFullDefinitionActivity, lookupWord)
                            return true
                        }
                    }
                    return true
                }
            }
        } else {
            // The pagination script reaches setPage and setCurrentPage through window.Android.
            lookupWebView.addJavascriptInterface(pageState, "Android")
            // Drag gestures are swallowed; pages are turned through the footer instead.
            lookupWebView.setOnTouchListener { _, event ->
                event.action == MotionEvent.ACTION_MOVE
            }
            // Consuming long clicks stops the WebView's default long-press handling.
            lookupWebView.setOnLongClickListener { true }
            lookupWebView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // The pagination script is read from a string resource and injected after
                    // every page load, so each new lookup is paginated again.
                    val js = ActivityHelper.loadString(this@LookupFullDefinitionActivity, StringRes.webview_dictionary_pagination)
                    lookupWebView.loadUrl("javascript:$js")
                }
            }
        }
    }

    private fun registerFinishReceiver() {
        val filter = IntentFilter("com.bn.intent.action.FINISH_READER")
        ActivityHelper.registerReceiver(this, finishReceiver, filter)
    }

    private fun unregisterFinishReceiver() {
        // Pairs with the registration in onCreate; onDestroy calls it before super.onDestroy.
        unregisterReceiver(finishReceiver)
    }

    /**
     * Runs each time setPage fires, so the footer content is reinstalled for every newly paginated
     * definition.
     */
    private fun setupFooter() {
        pageFooter = findViewById(IdRes2.footer)
        pageFooter?.apply {
            visibility = View.VISIBLE
            setContent(object : PageFooter.IPageContent {
                override fun getCurrentPage(): Int {
                    // The stored index is zero-based; for example, index 0 is shown as page 1 of
                    // the total.
                    return pageState.getCurrentPage2() + 1
                }

                override fun getTotalPage(): Int {
                    return pageState.getTotalPages()
                }

                override fun onNextPage() {
                    // Page turns call the global JavaScript functions nextPage and prevPage in the
                    // loaded page.
                    lookupWebView.loadUrl("javascript:nextPage();")
                }

                override fun onPrevPage() {
                    lookupWebView.loadUrl("javascript:prevPage();")
                }
            })
        }
    }

    private fun openReaderSettings() {
        startActivity(Intent("com.bn.nook.reader.intent.action.readersettings"))
        // The definition screen closes after launching reader settings, so Back does not return to
        // it.
        finish()
    }

    private fun showSearchActionBar() {
        // The view is inflated with no parent; its layout params come from setCustomView below.
        val view = LayoutInflater.from(this).inflate(LayoutIds.lookup_actionbar, null)
        customActionBarShown = true
        supportActionBar?.apply {
            setDisplayShowCustomEnabled(true)
            val layoutParams = ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT
            )
            setCustomView(view, layoutParams)
        }

        clearButton = view.findViewById<ImageView>(IdRes2.lookup_edit_field_clear)?.apply {
            setOnClickListener {
                // Emptying the field triggers afterTextChanged, which hides this button.
                searchField?.setText("")
            }
        }

        searchField = view.findViewById<EditText>(IdRes2.lookup_edit_field)?.apply {
            // The text is set before the watcher is added, so the prefill does not change the
            // clear button's initial visibility.
            setText(lookupWord)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    clearButton?.visibility = if (TextUtils.isEmpty(s.toString())) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
            })
            // Any editor action, whatever its action ID, looks up the typed text as a term-only
            // entry. Returning false lets the default editor handling continue.
            setOnEditorActionListener { v, _, _ ->
                lookupWord = v.text.toString()
                val lookup = LookupEpub.createTermOnly(lookupWord)
                loadDefinition(lookup)
                false
            }
            // The keyboard follows focus: it is shown when the field gains focus and hidden when
            // it loses it.
            onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
                } else {
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }
            // The focus listener is already set, so this request also opens the keyboard.
            requestFocus()
        }
    }

    inner class PageState {
        private var currentPage = 0
        private var totalPages = 0

        @JavascriptInterface
        fun setPage(pages: Int) {
            // Each report replaces the total and rebuilds the footer on the UI thread.
            totalPages = pages
            runOnUiThread {
                setupFooter()
            }
        }

        @JavascriptInterface
        fun setCurrentPage(index: Int) {
            // Only the footer number is refreshed here, and pageFooter may be null if setPage has
            // not run yet.
            currentPage = index
            runOnUiThread {
                pageFooter?.updatePageNum()
            }
        }

        fun getCurrentPage2(): Int = currentPage

        fun getTotalPages(): Int = totalPages
    }

    companion object {
        private const val TAG = "LookupFullDefinitionActivity"
    }
}
