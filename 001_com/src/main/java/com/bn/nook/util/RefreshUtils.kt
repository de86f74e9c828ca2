/*
 * Sends the "action_refresh_status" intent through ActivityHelper so that listeners can refresh. A
 * null context makes the call do nothing.
 */
package com.bn.nook.util

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
abstract class RefreshUtils {
    companion object {
        @JvmStatic
        fun sendRefreshBroadcast(context: Context?) {
            context?.apply {
                Log.d("RefreshUtils", "sendRefreshBroadcast")
                val intent = Intent("action_refresh_status")
                ActivityHelper.sendBroadcast(this, intent)
            }
        }
    }
}
