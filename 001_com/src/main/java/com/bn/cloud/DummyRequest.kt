/*
 * Stands in for a network request by replaying a recorded response. run looks up the recorded
 * message in DummyGpbServer by the request's derived key. It delivers the serialized bytes with
 * status 0, or status -401 with null bytes when nothing was recorded.
 */
package com.bn.cloud

import android.content.Context
import android.util.Log
import security.TrustManagers

class DummyRequest(
    ctx: Context,
    request: ServiceRequest?,
    callback: CustomColorDialog.Callback?,
    networkStat: NavigatorSettings?,
    trustManagers: TrustManagers?,
) : CustomColorDialog(ctx, request, callback, networkStat, trustManagers) {

    private val context = ctx
    private val tag = "DummyRequest"
    /**
     * Set to false when the object is created, so the init block logs nothing unless this value is
     * changed.
     */
    private var debugLogging = false

    init {
        if (debugLogging) {
            Log.d(tag, " ${request!!.command()}V${request.version()} / $callback / $networkStat / $trustManagers")
            val msg = request.message()
            Log.d(tag, "request-msg = ${DummyGpbServer.toHex(msg)}")
        }
    }

    override fun run() {
        Log.d(tag, "run cmd:${apiRequest().command()}V${apiRequest().version()}")
        val msg = DummyGpbServer.getCachedResponse(context, apiRequest())
        Log.d(tag, "Dummy GPB fetched!! $msg")
        deliverResult(
            if (msg != null) 0 else -401,
            msg?.toByteArray(),
            null,
            null
        )
    }
}
