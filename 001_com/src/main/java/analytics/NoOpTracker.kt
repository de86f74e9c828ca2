/*
 * Overrides each of these Tracker callbacks with an empty body, so scan, open, event, start,
 * error, state and stop notifications are accepted and dropped with no effect.
 */
package analytics

import android.content.Context
import java.lang.ref.WeakReference

class NoOpTracker(context: Context): Tracker() {

    /**
     * Held weakly so this tracker does not keep the context from being collected.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context)

    override fun onCode(ean: String) {
    }

    override fun onOpen(context: Context?, source: String?) {
    }

    override fun onEvent(event: String?, value: Long, index: Int, flag: Boolean, otherFlag: Boolean, detail: String?, extraFlag: Boolean) {
    }

    override fun onStart() {
    }

    override fun onError(code: Int, message: String?, detail: String?) {
    }

    override fun onState(state: Int, message: String?) {
    }

    override fun onStop() {
    }



}
