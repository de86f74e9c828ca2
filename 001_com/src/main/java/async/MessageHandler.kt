/*
 * Relays every message this Handler receives, on its Looper's thread, to the single Callback given
 * at construction.
 */
package async

import android.os.Handler
import android.os.Message

class MessageHandler(private val mCallback: Callback) : Handler() {
    interface Callback {
        fun handleMessage(msg: Message)
    }

    override fun handleMessage(msg: Message) {
        mCallback.handleMessage(msg)
    }
}
