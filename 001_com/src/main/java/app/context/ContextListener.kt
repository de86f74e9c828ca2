package app.context

import android.content.Context
import java.lang.ref.WeakReference

/**
 * Listener that keeps only a weak reference to its context; every callback is a no-op.
 */
class ContextListener(context: Context) : product() {

    /**
     * Held weakly so this listener never keeps the context from being collected.
     */
    private val contextRef = WeakReference(context)

    override fun onStart() {
    }

    override fun onProgress(position: Long, label: String?, total: Long) {
    }

    override fun onError(message: String?) {
    }

    override fun onEvent(position: Long, code: Int) {
    }

}
