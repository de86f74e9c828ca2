/*
 * Wraps the given views in a PageAdapter, attaches it to the navbar's view pager and keeps every
 * page alive offscreen.
 */
package com.bn.nook.reader.addons.contentviewer

import android.view.View
import pager.PageAdapter
import com.lorvoro.app.lib.R.id as IdIds

internal suspend fun AddOnContentViewer.initViewPager(list: ArrayList<View>) {
    val pageAdapter = PageAdapter(list)
    viewPager = cnpNavbar.findViewById(IdIds.viewpager)
    viewPager.adapter = pageAdapter
    viewPager.offscreenPageLimit = list.size
}
