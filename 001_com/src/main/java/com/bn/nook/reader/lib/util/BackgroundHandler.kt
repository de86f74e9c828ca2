/*
 * Runs Request callbacks on its own background thread. The constructor starts a HandlerThread and
 * binds a Handler to that thread's looper. Callers obtain a Message, set its obj to a Request and
 * send it, and run() then executes on that thread in the order the messages were sent.
 */
package com.bn.nook.reader.lib.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message

class BackgroundHandler @JvmOverloads constructor(name: String = "BackgroundHandler", priority: Int = 6) {
    private val mHandler: MyHandler

    init {
        val thread = HandlerThread(name, priority)
        thread.run {
            this.name = name
            this.priority = priority
        }
        thread.start()
        // The looper is read only after start(), because HandlerThread's getter waits until the
        // thread has prepared its Looper.
        val looper = thread.looper
        mHandler = MyHandler(looper)
    }

    fun sendMessage(msg: Message?) {
        mHandler.sendMessage(msg)
    }

    fun obtainMessage(): Message {
        return mHandler.obtainMessage()
    }

    private class MyHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            // Messages carrying anything other than a Request are ignored
            val request = msg?.obj as? Request
            request?.run()
        }
    }

    interface Request {
        fun run()
    }
}
