package com.bn.nook.util

import android.content.Context
import app.model.ProfileHelper
import app.model.RangeState

/**
 * The reading statistics of the profiles: the time read and the words read, added up per profile.
 */
object ProfileStats {
    private const val PREFS = "profile_stats"

    /** Adds a reading session ([state]: the time read as its minimum, the words as its maximum). */
    @JvmStatic
    fun submit(context: Context, state: RangeState) {
        val profileId = ProfileHelper.getCurrentProfileId(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong("time_$profileId", prefs.getLong("time_$profileId", 0) + state.minValue.toLong())
            .putLong("words_$profileId", prefs.getLong("words_$profileId", 0) + state.maxValue.toLong())
            .apply()
    }
}
