package com.bn.nook.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.bn.nook.cloud.iface.Log
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Crash tracker helper, which forwards breadcrumbs and wtf records to
 * CrashTrackerService. Calls made while the service is not connected are
 * queued and sent once it connects.
 * 
 * The use of this class is simple.
 * 
 * <pre>
 * {@code
 * 
 * // in onCreate() of some appropriate Application
 * init(getApplicationContext());
 * }
 * </pre>
 * <pre>
 * {@code
 * 
 * leaveBreadcrumb("0xAD1");
 * }
 * </pre>
 * 
 */
object CrashTrackerManager {
    /**
     * Binder proxy is cleared on any failed call and set again only in onServiceConnected; while
     * it is null, new calls are queued.
     */
    private const val TAG = "CrashTrackerManager"

    /**
     * Binder proxy of the bound service (or null)
     */
    private var service: ICrashTrackerService? = null

    /**
     * Added to and drained only on eventExecutor, so its single thread keeps breadcrumbs in call
     * order and the list needs no lock.
     */
    private val pendingBreadcrumbs = mutableListOf<String>()
    private val eventExecutor: Executor = Executors.newSingleThreadExecutor()

    /**
     * The same rule applies to wtf records on wtfExecutor. Breadcrumbs and wtf records are not
     * ordered against each other.
     */
    private val pendingWtf = mutableListOf<Pair<String?, String?>>()
    private val wtfExecutor: Executor = Executors.newSingleThreadExecutor()

    /**
     * The connection just evaluated once, and never detached.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Log.i(TAG, "Service connected")
            try {
                // Properly interpret the binder interface
                this@CrashTrackerManager.setService(ICrashTrackerService.Stub.asInterface(service))
                // The flushes are scheduled after the service is set, so queued items go straight
                // to it. Items queued later run on the same thread after the flush.
                scheduleBreadcrumbFlush()
                scheduleWtfFlush()
                this@CrashTrackerManager.trackerStub
            } catch (thr: Throwable) {
                Log.e(TAG, "CrashTrackerService connect failed! (" + thr + ")")
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            Log.w(TAG, "Service has unexpectedly disconnected")
            // From here on, new calls queue until the service connects again.
            this@CrashTrackerManager.setService(null)
            this@CrashTrackerManager.trackerStub
        }
    }

    private fun scheduleBreadcrumbFlush() {
        eventExecutor.execute { drainBreadcrumbs() }
    }

    private fun drainBreadcrumbs() {
        // Replayed items use enqueueIfFailed false. If the service fails again during a flush, the
        // rest are dropped rather than re-queued, so a flush can never refill its own list.
        for (event in pendingBreadcrumbs) {
            sendBreadcrumb(false, event)
        }
        pendingBreadcrumbs.clear()
    }

    private val trackerStub: ThemeEditorDialog?
        get() = null

    private fun setService(service: ICrashTrackerService?) {
        this.service = service
    }

    @JvmStatic
    fun isFlagEnabled(flag: Int): Boolean {
        // Read once into a local, so a concurrent setService(null) cannot null it between the
        // check and the call.
        val service = this.service
        if (service != null) {
            try {
                return service.isFlagEnabled(flag)
            } catch (thr: Throwable) {
                Log.w(TAG, "$thr caught. Service seems be disconnected!")
                setService(null)
            }
        }
        // False both when not connected and when the call threw. Flag checks are never queued.
        return false
    }

    /**
     * Binds CrashTrackerService.
     *
     * @param context
     * The context
     */
    @JvmStatic
    fun init(context: Context) {
        android.util.Log.d(TAG, "init : $context")
        val serviceIntent = Intent().apply {
            // Explicit component in the caller's own package.
            component = ComponentName(
                context.applicationContext.packageName,
                "com.bn.nook.util.CrashTrackerService"
            )
        }
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Leave breadcrumb with given event in service log. Note that it may not
     * be written immediately: it is queued while the service is not connected.
     *
     * @param event
     * the event to leave
     */
    @JvmStatic
    fun leaveBreadcrumb(event: String) {
        android.util.Log.d(TAG, "leaveBreadcrumb: $event / $service")
        sendBreadcrumb(true, event)
    }

    /**
     * enqueueIfFailed is true for new calls from callers and false for replays of queued items.
     */
    private fun sendBreadcrumb(enqueueIfFailed: Boolean, message: String) {
        val service = this.service
        if (service != null) {
            try {
                service.leaveBreadcrumb(message)
            } catch (thr: Throwable) {
                Log.w(TAG, "$thr caught. Service seems be disconnected!")
                // Any throwable from the binder call is taken as a lost connection.
                setService(null)
                if (enqueueIfFailed) {
                    queueBreadcrumb(message)
                } else {
                    Log.w(TAG, "skip log event")
                }
            }
        } else {
            if (enqueueIfFailed) {
                queueBreadcrumb(message)
            } else {
                Log.w(TAG, "skip log event")
            }
        }
    }

    private fun queueBreadcrumb(message: String) {
        eventExecutor.execute { addBreadcrumb(message) }
    }

    private fun addBreadcrumb(message: String) {
        pendingBreadcrumbs.add(message)
    }

    private fun scheduleWtfFlush() {
        wtfExecutor.execute { drainWtf() }
    }

    private fun drainWtf() {
        for (pair in pendingWtf) {
            recordWtf(false, pair.first, pair.second)
        }
        pendingWtf.clear()
    }

    private fun queueWtf(tag: String?, errorMsg: String?) {
        wtfExecutor.execute { addWtf(tag, errorMsg) }
    }

    private fun addWtf(tag: String?, errorMsg: String?) {
        pendingWtf.add(tag to errorMsg)
    }

    /**
     * Same queue-or-drop rules as sendBreadcrumb, applied to the wtf queue.
     */
    private fun recordWtf(enqueueIfFailed: Boolean, tag: String?, errorMsg: String?) {
        val service = this.service
        if (service != null) {
            try {
                service.recordWtf(tag, errorMsg)
            } catch (thr: Throwable) {
                Log.w(TAG, "$thr caught. Service seems be disconnected!")
                setService(null)
                if (enqueueIfFailed) {
                    queueWtf(tag, errorMsg)
                } else {
                    Log.w(TAG, "skip record wtf")
                }
            }
        } else {
            if (enqueueIfFailed) {
                queueWtf(tag, errorMsg)
            } else {
                Log.w(TAG, "skip record wtf")
            }
        }
    }
}
