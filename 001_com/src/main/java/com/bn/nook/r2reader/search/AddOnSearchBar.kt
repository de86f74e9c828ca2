/*
 * A search bar for a reader screen that sends typed queries to a SearchListener, lists the matches
 * it gets back in pages, and lets the user jump to a match or step between matches. Typing, or the
 * keyboard's search or done action, calls startSearch, which passes the trimmed query to the
 * listener. Results arrive through setResults or setSearchResults and are stored in
 * searchLocators. updateResultsPage rebuilds the adapter list from them, and tapping a row hands
 * its locator to the listener and hides the list. initViews runs from init and assigns every
 * lateinit view, so no other member may run before it.
 */
package com.bn.nook.r2reader.search

import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bn.nook.cloud.iface.Log
import com.lorvoro.lib.epdcommon.EpdUtils
import listeners.SearchListener
import publication.Locator
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutIds
import com.lorvoro.app.lib.R.string as StringIds

class AddOnSearchBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : RelativeLayout(context, attrs), View.OnClickListener {
    private var resultIndex = 0
    /**
     * Records the last keyboard state asked for through setKeyBoardVisible, not the state the
     * system reports.
     */
    private var keyboardVisible = false
    private var searchEnabled = false
    lateinit var searchBox: EditText
        private set
    private lateinit var clearQueryTextButton: ImageButton
    private lateinit var searchProgress: ProgressBar
    private lateinit var findResultsView: RecyclerView
    private lateinit var searchCloseView: View
    private lateinit var searchPrevView: View
    private lateinit var searchNextView: View
    private lateinit var findResultsAdapter: SearchResultsAdapter
    private var pageIndex = 0
    var listener: SearchListener? = null
    /**
     * -1 means no result is selected; initViews sets it back to -1.
     */
    private var selectedIndex = -1

    /**
     * Number of result rows added each time the "more" row is tapped.
     */
    private val pageSize = 15
    private var searchLocators: List<Locator> = emptyList()

    init {
        initViews()
    }

    private fun hideKeyboardIfVisible() {
        if (keyboardVisible) {
            setKeyBoardVisible(false)
        }
    }

    private fun initViews() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(LayoutIds.search_bar, this, true)
        resultIndex = 0
        selectedIndex = -1
        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        this.layoutParams = params
        searchBox = findViewById(IdRes2.search_field)
        clearQueryTextButton = findViewById(IdRes2.clear_btn)
        searchProgress = findViewById(IdRes2.search_progress)
        findResultsView = findViewById(IdRes2.find_result_recyclerview)
        // The list starts visible, but the find_result_view container is set to GONE at the end of
        // initViews.
        findResultsView.visibility = View.VISIBLE
        searchCloseView = findViewById(IdRes2.search_btn_close)
        searchPrevView = findViewById(IdRes2.search_btn_prev)
        searchNextView = findViewById(IdRes2.search_btn_next)
        setArrowKeysVisibility(false)
        searchNextView.setOnClickListener {

            // Check for last item
            if (listener?.isLast() == true) {
                val message = String.format(
                    context.resources.getString(StringIds.no_more_matches_found),
                    searchBox.text
                )
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                // Only this arrow is disabled and dimmed; setArrowKeysVisibility(true) enables
                // both arrows again and restores full opacity.
                searchNextView.isEnabled = false
                searchNextView.alpha = 0.4f
                return@setOnClickListener
            }
            listener?.next()
            setArrowKeysVisibility(true)
        }
        searchPrevView.setOnClickListener {

            // Check for first item
            if (listener?.isFirst() == true) {
                val message = String.format(
                    context.resources.getString(StringIds.no_more_matches_found),
                    searchBox.text
                )
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                // Same handling as the next arrow, but at the first match.
                searchPrevView.isEnabled = false
                searchPrevView.alpha = 0.4f
                return@setOnClickListener
            }

            listener?.previous()

            setArrowKeysVisibility(true)
        }
        findResultsAdapter = SearchResultsAdapter(
            { resultItem ->
                Log.d("AddOnSearch", "onResultClicked : ${resultItem.locator}")
                setKeyBoardVisible(false)
                setArrowKeysVisibility(true)
                // Hides the list after a jump so the page shows; touching the search box or
                // tapping clear makes it visible again.
                findResultsView.visibility = View.GONE
                listener?.goToLocator(resultItem.locator)
            },
            {
                Log.d("AddOnSearch", "onShowMoreClicked")
                // Each tap widens the list by one page, because updateResultsPage always lists
                // from index 0.
                pageIndex++
                updateResultsPage()
            }
        )
        findResultsView.adapter = findResultsAdapter
        findResultsView.layoutManager = LinearLayoutManager(context)

        // On e-paper devices the search box is drawn without a background.
        if (EpdUtils.isEpdDevice()) {
            searchBox.background = null
        }

        setupListeners()
        findViewById<View>(IdRes2.find_result_view).visibility = View.GONE
    }

    private fun setupListeners() {
        clearQueryTextButton.setOnClickListener { view ->
            notifySearchToggled(false)
            searchBox.setText("")
            showResultsView()
            // On e-paper devices the clear button hides itself after use; elsewhere it stays
            // visible but disabled.
            view.visibility = if (EpdUtils.isEpdDevice()) View.GONE else View.VISIBLE
            view.isEnabled = EpdUtils.isEpdDevice()
            findResultsAdapter.submitList(emptyList())
            searchBox.requestFocus()
        }
        searchBox.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val text = s?.toString() ?: ""
                val hasText = text.isNotEmpty()

                // The clear button tracks whether the box has text only while searchEnabled is
                // false.
                if (!searchEnabled) {
                    clearQueryTextButton.visibility = if (hasText) View.VISIBLE else View.GONE
                    clearQueryTextButton.isEnabled = hasText
                }

                if (hasText) {
                    // On e-paper devices typing does not search; a search starts only from the
                    // keyboard action.
                    if (!EpdUtils.isEpdDevice()) startSearch()
                } else {
                    // An empty box empties the list and tells the listener with false.
                    findResultsAdapter.submitList(emptyList())
                    notifySearchToggled(false)
                }
            }
        })

        searchBox.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                startSearch()
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
            // Returning false lets the EditText's default editor-action handling run as well.
            false
        }
        searchBox.setOnTouchListener { v, event ->
            hideKeyboardIfVisible()
            showResultsView()
            // Returning false lets the EditText still handle the touch itself, such as focus and
            // cursor placement.
            false
        }

        searchCloseView.setOnClickListener(this)
    }

    private fun showResultsView() {
        findResultsView.visibility = View.VISIBLE
    }

    // Lists results up to the current page, followed by a "more" row or a summary row
    private fun updateResultsPage() {
        // With 40 locators and pageIndex 0, endIndex is 15 and a MoreItem follows. With pageIndex
        // 2, min(45, 40) gives 40, so all rows are shown followed by SummaryItem(40).
        val endIndex = minOf((pageIndex * pageSize) + pageSize, searchLocators.size)
        val items = searchLocators.subList(0, endIndex)
            .map { SearchItem.ResultItem(it) }.toMutableList<SearchItem>()

        if (endIndex < searchLocators.size) {
            items.add(SearchItem.MoreItem)
        } else {
            items.add(SearchItem.SummaryItem(searchLocators.size))
        }
        findResultsAdapter.submitList(items)
    }

    fun setSearchResults(locators: List<Locator>, hideBlack: Boolean) {
        // An empty list clears what is shown but leaves searchLocators and pageIndex as they were.
        if (locators.isEmpty()) {
            findResultsAdapter.submitList(emptyList())
            return
        }
        searchLocators = locators
        // A new set of results always starts again from the first page.
        pageIndex = 0
        updateResultsPage()
    }

    /** The bar's list of matches, as the reader hands them to it. */
    val adapter: AddOnSearchBar get() = this

    /** Shows the matches found; while [hasMore], the search goes on. */
    fun setResults(locators: List<Locator>, hasMore: Boolean) {
        // The spinner stays visible while hasMore is true.
        searchProgress.visibility = if (hasMore) View.VISIBLE else View.GONE
        setSearchResults(locators, hasMore)
    }

    fun notifySearchToggled(visible: Boolean) {
        listener?.onSearchToggled(visible)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Shows the keyboard 100 ms after the bar is attached, by posting the call to the search
        // box.
        searchBox.postDelayed({ setKeyBoardVisible(true) }, 100)
    }

    override fun onClick(v: View?) {
        if (v?.id == IdRes2.search_btn_close) {
            setKeyBoardVisible(false)
            // Clearing the text runs the TextWatcher, which empties the list and calls
            // notifySearchToggled(false) before the call with true below.
            searchBox.setText("")
            notifySearchToggled(true)
        }
    }

    fun setArrowKeysVisibility(visibility: Boolean) {
        // Showing the arrows always resets them to enabled and fully opaque. Hiding them only sets
        // them to GONE.
        if (visibility) {
            searchNextView.isEnabled = true
            searchNextView.visibility = View.VISIBLE
            searchNextView.alpha = 1f
            searchPrevView.isEnabled = true
            searchPrevView.visibility = View.VISIBLE
            searchPrevView.alpha = 1f
        } else {
            searchNextView.visibility = View.GONE
            searchPrevView.visibility = View.GONE
        }
    }

    fun setKeyBoardVisible(visible: Boolean) {
        keyboardVisible = visible
        val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (visible) {
            searchBox.isFocusableInTouchMode = true
            searchBox.requestFocus()
            // On Android 11 (API 30) and above the keyboard is shown through
            // WindowInsetsController; older versions use InputMethodManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                searchBox.windowInsetsController?.show(WindowInsets.Type.ime())
            } else {
                inputManager.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT)
            }
        } else {
            searchBox.clearFocus()
            // When hiding on API 30 and above, both the insets controller and InputMethodManager
            // are called.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                searchBox.windowInsetsController?.hide(WindowInsets.Type.ime())
            }
            inputManager.hideSoftInputFromWindow(searchBox.windowToken, 0)
        }
    }

    fun startSearch() {
        Log.d("AddOnSearch", "startSearch")
        // The query is trimmed, so a box holding only spaces sends no search.
        val query = searchBox.text.toString().trim()
        if (query.isNotEmpty()) {
            listener?.search(query)
        }
    }

    companion object
}
