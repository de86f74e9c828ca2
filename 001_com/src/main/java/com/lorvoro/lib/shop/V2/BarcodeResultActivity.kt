/*
 * Reuses ResultsV2Activity with a plainer header. The toolbar background is replaced, the clear
 * action is removed from the menu, and on every resume the title is emptied, the subtitle hidden
 * and toolbar taps swallowed by a no-op listener.
 */
package com.lorvoro.lib.shop.V2

import android.view.Menu
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.lorvoro.app.lib.R.drawable as DrawableRes2
import com.lorvoro.app.lib.R.id as IdRes2

class BarcodeResultActivity : ResultsV2Activity() {
    override fun styleToolbar() {
        super.styleToolbar()
        val toolbar: Toolbar? = findViewById(IdRes2.toolbar)
        if (toolbar != null) {
            toolbar.setBackgroundResource(DrawableRes2.bn_actionbar_bg)
        }
    }

    // Toolbar clicks are consumed and do nothing.
    private fun onTitleBarClick(view: View) {
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The item is removed before super runs, so the base class prepares a menu that no longer
        // has the clear action.
        menu.removeItem(IdRes2.action_clear)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        title = ""
        findViewById<View>(IdRes2.sub_title)?.visibility = View.GONE
        findViewById<View>(IdRes2.toolbar)?.setOnClickListener { view -> onTitleBarClick(view) }
    }
}
