/*
 * Shows one profile's usage statistics in a fragment: reading and listening streaks, average time
 * per entry, words per minute, a time-of-day reader type and a format ranking. onCreateView
 * inflates the layout, caches the text views and reads the profile from the "profile_info"
 * argument. onActivityCreated then picks the title bar by checking whether a sibling details pane
 * is visible. On every onStart, loadStats queries the statistics through the activity's content
 * resolver and fills each view, or does nothing when no profile argument was given.
 */
package com.lorvoro.app.profiles

import android.app.Activity
import android.content.ContentResolver
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.lorvoro.app.lib.R
import app.model.ProfileHelper
import app.ui.setActionBarTitle
import com.bn.nook.util.ProfileStats
import com.lorvoro.view.SubActionBar
import java.util.concurrent.TimeUnit

class UsageStatisticsFragment : Fragment() {
    private var lastDaysReading: TextView? = null
    private var lastDaysListening: TextView? = null
    private var timeSpentReading: TextView? = null
    private var timeSpentListening: TextView? = null
    private var wordsReadPerMinute: TextView? = null
    private var readerType: TextView? = null
    private var formatRanking: TextView? = null
    /**
     * Set in onActivityCreated to whether the parent's details_container is visible; true selects
     * the in-layout sub action bar instead of the activity's action bar.
     */
    private var detailsVisible = false
    /**
     * Read from the fragment arguments in onCreateView; while it is null, loadStats binds nothing
     * and the views keep their layout text.
     */
    private var profileInfo: ProfileHelper.AccountState? = null

    /**
     * Each field becomes null when the view or its id is missing, and every later text assignment
     * uses a safe call, so that statistic is then silently skipped.
     */
    private fun bindViews(view: View?) {
        lastDaysReading = view?.findViewById(R.id.last_days_reading)
        lastDaysListening = view?.findViewById(R.id.last_days_listening)
        timeSpentReading = view?.findViewById(R.id.time_spent_reading)
        timeSpentListening = view?.findViewById(R.id.time_spent_listening)
        wordsReadPerMinute = view?.findViewById(R.id.words_read_per_minute)
        readerType = view?.findViewById(R.id.reader_type)
        formatRanking = view?.findViewById(R.id.format_ranking)
    }

    /**
     * Runs from onStart, so the statistics are queried again each time the fragment becomes
     * visible; all five binders use the same resolver and profile id.
     */
    private fun loadStats(activity: Activity) {
        val resolver = activity.contentResolver
        profileInfo?.let {
            val profileId = it.id
            bindStreaks(resolver, profileId)
            bindTimeSpent(resolver, profileId)
            bindWordsPerMinute(resolver, profileId)
            bindReaderType(resolver, profileId)
            bindFormatRanking(resolver, profileId)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflates through the activity's inflater with attachToRoot false, since the fragment
        // manager attaches the returned view; without an activity no view is created.
        val view = activity?.layoutInflater?.inflate(
            R.layout.profile_v5_usage_statistics, container, false
        )
        if (view == null) {
            return null
        }
        bindViews(view)
        profileInfo = arguments?.getParcelable("profile_info")
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Looks for the details container among the children of this fragment's parent view, which
        // tells a two-pane layout from a single-pane one.
        val v5_details_fragment_container = (view?.parent as ViewGroup)
            .findViewById<View?>(R.id.details_container)
        detailsVisible =
            v5_details_fragment_container?.visibility == View.VISIBLE
        val sub_actionbar = view?.findViewById<SubActionBar?>(R.id.sub_actionbar)
        // In single-pane mode the activity's action bar carries the title and the sub bar is
        // hidden; otherwise the sub bar shows the title and its back button pops the back stack.
        if (!detailsVisible) {
            (activity as AppCompatActivity).setActionBarTitle(
                getString(R.string.usage_statistics_title, profileInfo?.name()))
            sub_actionbar?.visibility = View.GONE
        } else {
            sub_actionbar?.setSubActionBarTitle(
                getString(R.string.usage_statistics_title, profileInfo?.name())
            )
            sub_actionbar?.setBackButtonAction { navigateBack(this@UsageStatisticsFragment, it) }
        }
    }

    override fun onStart() {
        super.onStart()
        activity?.let {
            loadStats(it)
        }
    }

    /**
     * Fetches format counts twice, with the flag false and then true, and lets formatStats combine
     * them. The six resulting totals are keyed by English labels and passed with the format string
     * to formatRankingText.
     */
    private fun bindFormatRanking(resolver: ContentResolver, profileId: Long) {
        val bookCounts = ProfileStats.accessor.formatCounts(
            resolver, profileId, false
        )
        val comicCounts = ProfileStats.accessor.formatCounts(
            resolver, profileId, true
        )
        val formatState = ProfileStats.accessor.formatStats(bookCounts, comicCounts)
        val totalFormats = hashMapOf<String, Int>(
            "Audiobooks" to formatState.audiobooks,
            "Books" to formatState.books,
            "Comics" to formatState.comics,
            "Kids" to formatState.kids,
            "Magazines" to formatState.magazines,
            "Newspapers" to formatState.newspapers,
        )
        formatRanking?.text = ProfileStats.accessor.formatRankingText(
            activity, totalFormats, R.string.stats_format_ranking_text,
        )
    }

    /**
     * Builds four time-of-day scores from two scroll-count queries. When all four are exactly 0.0,
     * for a profile with no recorded activity, the reader-type view keeps its existing text
     * instead of getting a ranking.
     */
    private fun bindReaderType(resolver: ContentResolver, profileId: Long) {
        val bookSlots = ProfileStats.accessor.scrollCounts(
            resolver, profileId, false
        )
        val comicSlots = ProfileStats.accessor.scrollCounts(
            resolver, profileId, true
        )
        val scrollState = ProfileStats.accessor.readerStats(bookSlots, comicSlots)
        val timesOfDay = hashMapOf<String, Double>(
            "Morning" to scrollState.sx,
            "Noon" to scrollState.sy,
            "Evening" to scrollState.ex,
            "Night" to scrollState.ey,
        )
        if (!(scrollState.sx == 0.0 && scrollState.sy == 0.0
                    && scrollState.ex == 0.0 && scrollState.ey == 0.0)) {
            readerType?.text = ProfileStats.accessor.readerTypeText(
                activity, timesOfDay, R.string.stats_reader_text,
            )
        }
    }

    /**
     * A null book result returns before either view is set, so the listening time stays unset too
     * even if comicTime has data.
     */
    private fun bindTimeSpent(resolver: ContentResolver, profileId: Long) {
        val bookTime = ProfileStats.accessor.elapsedStats(resolver, profileId, true, false)
        val comicTime = ProfileStats.accessor.elapsedStats(resolver, profileId, false, false)
        if (bookTime == null) {
            return
        }
        val bookCount = bookTime.count()
        // Average time per entry; zero when there are no entries
        var elapsedTime = if (bookCount == 0) 0L else (bookTime.elapsed / bookCount)
        timeSpentReading?.text = getString(R.string.stats_time_spent_text,
            ProfileStats.accessor.hoursOf(elapsedTime),
            ProfileStats.accessor.minutesOf(elapsedTime),
            ProfileStats.accessor.secondsOf(elapsedTime))
        if (comicTime == null) {
            return
        }
        val comicCount = comicTime.count()
        // The same variable is reused for the comic average with the same zero-count guard.
        elapsedTime = if (comicCount == 0) 0L else (comicTime.elapsed / comicCount)
        timeSpentListening?.text = getString(R.string.stats_time_spent_text,
            ProfileStats.accessor.hoursOf(elapsedTime),
            ProfileStats.accessor.minutesOf(elapsedTime),
            ProfileStats.accessor.secondsOf(elapsedTime))
    }

    private fun bindStreaks(resolver: ContentResolver, profileId: Long) {
        val bookStreaks = ProfileStats.accessor.streakStats(resolver, profileId, true, false)
        val comicStreaks = ProfileStats.accessor.streakStats(resolver, profileId, false, false)
        // When either query returns null, the safe call passes null as the format argument instead
        // of a day count.
        lastDaysReading?.text = getString(R.string.stats_current_streak_reading_text, bookStreaks?.days())
        lastDaysListening?.text = getString(R.string.stats_current_streak_listening_text, comicStreaks?.days())
    }

    /**
     * Sums the book and comic ranges; rangeValue with true gives a millisecond total and with
     * false a word total.
     */
    private fun bindWordsPerMinute(resolver: ContentResolver, profileId: Long) {
        val wordsReadBooks = ProfileStats.accessor.rangeStats(
            resolver, profileId, false
        )
        val wordsReadComics = ProfileStats.accessor.rangeStats(
            resolver, profileId, true
        )
        val totalMillis = ProfileStats.accessor.rangeValue(
            wordsReadBooks, wordsReadComics, true
        )
        if (totalMillis != 0L) {
            val totalWords = ProfileStats.accessor.rangeValue(
                wordsReadBooks, wordsReadComics, false
            )
            // toMinutes truncates, so 150,000 ms counts as 2 minutes and 500 words then shows 250
            // per minute; under 60,000 ms gives 0 minutes and no rate.
            val totalMinutes = TimeUnit.MILLISECONDS.toMinutes(totalMillis)
            // Less than a full minute of reading gives no rate
            if (totalMinutes != 0L) {
                val totalMillisPerMinute = (totalWords / totalMinutes)
                wordsReadPerMinute?.text = getString(
                    R.string.stats_words_read_per_minute_text, totalMillisPerMinute
                )
            }
        }
    }

    companion object {
        /**
         * Pops the top back stack entry to leave the statistics screen; the clicked view is passed
         * in but not read.
         */
        private fun navigateBack(fragment: UsageStatisticsFragment, v: View) {
            fragment.fragmentManager?.popBackStack()
        }
    }
}
