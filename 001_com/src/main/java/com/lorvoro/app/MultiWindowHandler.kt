package com.lorvoro.app

import android.os.Handler
import android.os.Message
import com.bn.nook.cloud.iface.Log
import java.lang.ref.WeakReference

/**
 * The weak reference keeps queued messages from holding the host alive. Handler() binds to the
 * creating thread's looper.
 */
class MultiWindowHandler(private val sInterface: WeakReference<MultiWindowHost>) : Handler() {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        Log.x("SMultiWindowHandler", "handleMessage: ${msg.what}")
        // Message 1 passes its argument on to the host while it is still referenced.
        if (msg.what == 1) {
            sInterface.get()?.onOrientationChanged(msg.arg1)
        }
    }
}
