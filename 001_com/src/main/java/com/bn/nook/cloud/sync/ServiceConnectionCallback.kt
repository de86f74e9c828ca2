/*
 * Bridges the cloud-request service listener to a coroutine: a connection resumes the waiting
 * caller with the service, and disconnection is ignored.
 */
package com.bn.nook.cloud.sync

import com.bn.cloud.CloudRequestService
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ServiceConnectionCallback(private val continuation: Continuation<CloudRequestService?>) :
    CloudRequestService.ServiceListener {
    override fun onServiceConnectedBnCloudRequestSvc(cloudRequestService: CloudRequestService) {
        continuation.resume(cloudRequestService)
    }

    override fun onServiceDisconnectedBnCloudRequestSvc() {
        // NO - OP
    }
}
