/*
 * Extends the purchase confirm dialog so that, after the parent's onPause runs, each pause
 * broadcasts the mini PDP sticky-changed action with its sticky extra set to true.
 */
package com.lorvoro.lib.shop.common;

import android.content.Intent;

import com.bn.nook.util.ActivityHelper;

public class MiniPDPPurchaseConfirmDialogActivity extends PurchaseConfirmDialogActivity {
    @Override
    protected void onPause() {
        super.onPause();
        Intent stickyDialogChanged = new Intent("com.lorvoro.lib.shop.action.mini_pdp_sticky_changed");
        stickyDialogChanged.putExtra("com.lorvoro.lib.shop.action.mini_pdp_sticky", true);
        ActivityHelper.sendBroadcast(MiniPDPPurchaseConfirmDialogActivity.this,stickyDialogChanged);
    }
}
