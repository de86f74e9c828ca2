/*
 * Shows a StackResultsView for one product that is handed over through the static pendingProduct
 * field. onCreate reads that field once and clears it, so it must be set before the activity
 * starts. CloudRequestService is bound in onCreate, and the listener stores the service and passes
 * it to the view. A disconnect or onDestroy unbinds the service and clears both references. While
 * the activity is resumed, an "action_refresh_status" receiver is registered, and each broadcast
 * refreshes the view 2000 ms later on the main thread. Key events reach the view before normal
 * dispatch.
 */
package com.lorvoro.lib.shop.V2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MenuItem
import com.bn.cloud.CloudRequestService
import com.bn.cloud.CloudRequestService.ServiceListener
import com.bn.nook.model.product.Product
import com.bn.nook.util.ActivityHelper
import com.lorvoro.app.BaseAppCompatActivity
import com.lorvoro.lib.shop.widget.StackResultsView
import com.lorvoro.styleutils.NookStyle
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutRes2

class StackResultsActivity : BaseAppCompatActivity() {
    companion object {
        @JvmField
        var pendingProduct: Product? = null
    }

    private var bnCloudRequestSvc: CloudRequestService? = null
    /**
     * The lookup is lazy so it runs after setContentView. Kotlin's lazy also caches a null result,
     * so a first access before the layout is set would return null for good.
     */
    private val stackResultsView: Lazy<StackResultsView?> = lazy { findStackResultsView(this) }
    private val serviceConnection = object : ServiceListener {
        override fun onServiceConnectedBnCloudRequestSvc(service: CloudRequestService) {
            setBnCloudService(service)
        }

        override fun onServiceDisconnectedBnCloudRequestSvc() {
            releaseBnCloudService()
        }
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val mRefreshStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each broadcast posts its own delayed refresh on the main looper, so three broadcasts
            // lead to three refreshes.
            mainHandler.postDelayed({ refreshStackView() }, 2000)
        }
    }

    private fun findStackResultsView(activity: StackResultsActivity): StackResultsView? {
        return activity.findViewById(IdRes2.results_stack)
    }

    private fun refreshStackView() {
        getStackResultsView()?.notifyDataChanged()
    }

    private fun setBnCloudService(service: CloudRequestService?) {
        bnCloudRequestSvc = service
        getStackResultsView()?.bnCloudRequestSvcManager = service
    }

    private fun releaseBnCloudService() {
        val service = bnCloudRequestSvc
        // Any unbind exception is swallowed. The finally block clears the field and the view's
        // reference either way, so a later release sees null and does nothing.
        try {
            service?.unbind()
        } catch (_: Exception) {
        } finally {
            setBnCloudService(null)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        getStackResultsView()?.onPageKeyEvent(event)
        return super.dispatchKeyEvent(event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home is sent through the back dispatcher and still falls through to super, whose result
        // is returned.
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    protected override fun onPause() {
        // This is paired with the registration in onResume. Unregistering a receiver that is not
        // registered would throw IllegalArgumentException.
        unregisterReceiver(mRefreshStatusReceiver)
        super.onPause()
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        // Styling is applied before super.onCreate and before the content view is set.
        NookStyle.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes2.results_stack)
        NookStyle.applyCenterActionBar(this)
        NookStyle.setDisplayHomeAsUpEnabled(this, true)
        NookStyle.setTitle(this, "")
        // The static handoff is consumed and cleared, so an activity recreated later gets a null
        // product.
        getStackResultsView()?.setStackProduct(pendingProduct)
        pendingProduct = null
        try {
            // Bind failures are ignored. The view then has no service unless a connect callback
            // arrives.
            CloudRequestService.bind(this, serviceConnection)
        } catch (_: Exception) {
        }
    }

    private fun getStackResultsView(): StackResultsView? {
        return stackResultsView.value
    }

    protected override fun onResume() {
        super.onResume()
        refreshStackView()
        val intentFilter = IntentFilter("action_refresh_status")
        ActivityHelper.registerReceiverCompat(this, mRefreshStatusReceiver, intentFilter)
    }

    protected override fun onDestroy() {
        releaseBnCloudService()
        super.onDestroy()
    }
}
