/*
 * Runs queued messages on a dedicated background thread started at construction. Messages from
 * obtainMessage target the internal handler. When one is sent with post, its obj is run on that
 * thread if it is a MessageTask; any other obj is ignored.
 */
package app.display

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message

class BackgroundHandler @JvmOverloads constructor(

    name: String = "BackgroundHandler",

    priority: Int = 6

) {

    private val thread = HandlerThread(name, priority)

    private val handler: MessageHandler

    init {

        thread.name = name

        thread.priority = priority

        // The thread must be started before its looper can be read in the next step.
        thread.start()

        val looper: Looper = thread.looper

        handler = MessageHandler(looper)
    }

    fun obtainMessage(): Message {

        return handler.obtainMessage()
    }

    fun obtainMessage(what: Int, obj: Any): Message {

        return handler.obtainMessage(what, obj)
    }

    fun post(msg: Message) {

        handler.sendMessage(msg)
    }

    protected fun finalize() {

        thread.quit()
    }

    interface MessageTask {

        fun run()
    }

    private class MessageHandler(looper: Looper) :
        Handler(looper) {

        override fun handleMessage(msg: Message) {

            super.handleMessage(msg)

            val task = msg.obj

            if (task is MessageTask) {
                task.run()
            }
        }
    }
}
