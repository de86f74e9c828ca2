/*
 * Switches one content container between two shop fragment instances. storeMode 1 makes the web
 * instance primary, and any other value selects the shop instance. Each show method creates its
 * fragment once, reuses it afterwards, and swaps it in under the shared "FRAG_SHOP" tag, setting
 * epdMode on EPD devices. While the matching field is still null, getFragment returns a new
 * instance that it does not store. onStop notifies ProductStateUpdater, and the
 * clear-browse-history menu item is always removed.
 */
package com.lorvoro.lib.shop

import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import com.lorvoro.lib.shop.view.ShopFragment as WaitingDialogFactory
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.AppSettingsUtils
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.styleutils.NookStyle
import sideload.ProductStateUpdater
import com.lorvoro.app.lib.R.id as IdRes2

class WebStorefrontActivity : ShopUICommonActivity() {
    private var shopFragment: WaitingDialogFactory? = null
    private var webFragment: WaitingDialogFactory? = null

    override fun getFragment(): WaitingDialogFactory = when {
        // The fallback instance is not saved, so each call made before the show method runs
        // returns a different, unattached fragment.
        storeMode == 1 -> (webFragment ?: WaitingDialogFactory.newInstance())!!
        else -> (shopFragment ?: WaitingDialogFactory.newInstance())!!
    }

    override fun isPrimaryMode(): Boolean = storeMode == 1

    override fun showWebFragment() {
        webFragment = webFragment ?: WaitingDialogFactory.newInstance()
        val fragment = webFragment
        if (fragment != null) {
            supportFragmentManager.beginTransaction().replace(
                IdRes2.content,
                fragment,
                "FRAG_SHOP"
            ).commit()
            if (EpdUtils.isEpdDevice()) {
                // commit only schedules the transaction, so this flag is set before the fragment
                // is attached.
                webFragment?.epdMode = true
            }
        }
    }

    override fun showShopFragment() {
        shopFragment = shopFragment ?: WaitingDialogFactory.newInstance()
        val fragment = shopFragment
        if (fragment != null) {
            supportFragmentManager.beginTransaction().replace(
                IdRes2.content,
                fragment,
                "FRAG_SHOP"
            ).commit()
            if (EpdUtils.isEpdDevice()) {
                shopFragment?.epdMode = true
            }
        }
    }

    override fun onStop() {
        ProductStateUpdater.onActivityStopped(this)
        super.onStop()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(bundle: Bundle?) {
        Log.d("WebStorefrontActivity", "onCreate")
        // As in the audiobook activity, the provision and tutorial check and the up arrow are set
        // up before super.onCreate.
        AppSettingsUtils.checkProvisionAndTutorial(this, "SHOP")
        NookStyle.setDisplayHomeAsUpEnabled(this, true)
        super.onCreate(bundle)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.removeItem(IdRes2.clear_browse_history)
        return super.onPrepareOptionsMenu(menu)
    }
}
