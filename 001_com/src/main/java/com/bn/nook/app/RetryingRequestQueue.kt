/*
 * Overrides add so that every request added to the queue gets a new retry policy: a 10000 ms
 * initial timeout, 3 retries (four attempts at most) and a backoff multiplier of 1.0. This
 * replaces any policy the caller set before adding the request.
 */
package com.bn.nook.app

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache

class RetryingRequestQueue(cache: DiskBasedCache, network: BasicNetwork) : RequestQueue(cache, network) {

    override fun <T> add(request: Request<T>): Request<T> {
        val retryPolicy: DefaultRetryPolicy = DefaultRetryPolicy(10000,  3, 1.0f)
        request.setRetryPolicy(retryPolicy)
        return super.add(request)
    }

}
