/*
 * Hosts one shop fragment as the audiobook store screen within the ShopUICommonActivity flow.
 * showShopFragment makes a new fragment on every call and swaps it into the content container
 * under the "FRAG_AUDIOBOOKS" tag. getFragment returns that same instance. The web-fragment and
 * init-complete callbacks do nothing, and each configuration change passes the activity to
 * DorvaLia.scheduleReposition.
 */
package com.lorvoro.lib.shop

import android.content.res.Configuration
import android.os.Bundle
import com.lorvoro.lib.shop.view.ShopFragment as WaitingDialogFactory
import dorvalia.DorvaLia
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.AppSettingsUtils
import com.lorvoro.styleutils.NookStyle
import com.lorvoro.app.lib.R.id as IdRes2

class AudiobookStoreActivity : ShopUICommonActivity() {
    private var shopFragment: WaitingDialogFactory? = null

    /**
     * The !! throws NullPointerException if this is called before showShopFragment has run.
     */
    override fun getFragment(): WaitingDialogFactory = shopFragment!!

    override fun isPrimaryMode(): Boolean = true

    override fun showWebFragment() = Unit

    override fun showShopFragment() {
        shopFragment = WaitingDialogFactory.newInstance()
        val fragment = shopFragment
        if (fragment != null) {
            supportFragmentManager.beginTransaction().replace(
                IdRes2.content,
                fragment,
                "FRAG_AUDIOBOOKS"
            ).commit()
        }
    }

    override fun onInitComplete() = Unit

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        DorvaLia.scheduleReposition(this)
    }

    override fun onCreate(icicle: Bundle?) {
        Log.d("AudiobookStoreActivity", "onCreate")
        // The provision and tutorial check and the up arrow are set up before super.onCreate runs.
        AppSettingsUtils.checkProvisionAndTutorial(this, "SHOP")
        NookStyle.setDisplayHomeAsUpEnabled(this, true)
        super.onCreate(icicle)
    }
}
