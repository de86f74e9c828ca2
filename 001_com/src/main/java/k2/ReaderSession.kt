package k2

import android.content.Context

/**
 * The reading session whose settings the reader loads: the app's context and the profile reading.
 */
class ReaderSession(val context: Context, val profileId: Long)
