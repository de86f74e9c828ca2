/*
 * Shows a layout whose empty state view is set to the EMPTY_SEARCH category, with the action bar's
 * up arrow enabled.
 */
package com.lorvoro.lib.shop.V2

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bn.nook.views.EmptyStateView
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutRes2

class BarcodeEmptyResultActivity : AppCompatActivity() {
    private var emptyStateView: EmptyStateView? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(LayoutRes2.barcode_empty_result_activity)
        // The also block stores the lookup result before the safe call, so a missing view leaves
        // the field null and skips setCategory.
        findViewById<EmptyStateView?>(IdRes2.empty_state_view).also { this.emptyStateView = it }?.setCategory(
            EmptyStateView.EmptyStateCategory.EMPTY_SEARCH
        )
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
