/*
 * Declares five callbacks through which an operation reports success, completion, cancellation,
 * retry or dismissal.
 */
package com.bn.nook.util

interface Callbacks {
    fun onResult(success: Boolean)
    fun onFinished()
    fun onCancel()
    fun onRetry()
    fun onDismiss()
}
