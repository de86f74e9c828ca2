/*
 * Shows a product synopsis full screen, split into pages that a footer can step through. onCreate
 * puts the synopsis text from the intent into the pageable layout. It refreshes the footer on
 * every page change and points the footer's page count and navigation at that layout. The activity
 * finishes when closed, when the user leaves it, and through normal back handling; EpdUtils is
 * told of its creation and destruction.
 */
package com.lorvoro.lib.shop.productdetails

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.lorvoro.app.BaseAppCompatActivity
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.epdcommon.view.PageFooter
import com.lorvoro.lib.epdcommon.view.PageableFrameLayout
import com.lorvoro.app.lib.R.layout as LayoutIds
import com.lorvoro.app.lib.R.id as ViewIds
import startup.ActivityInitializer

class EpdProductDetailsSynopsisActivity : BaseAppCompatActivity() {

    /**
     * Each lazy view lookup caches its first result, null included, so it must not be read before
     * setContentView.
     */
    private val closeButton: View? by lazy {
        findViewById<View>(ViewIds.button_close)
    }

    private val pageableLayout: PageableFrameLayout? by lazy {
        findViewById<PageableFrameLayout>(ViewIds.layout_pageable)
    }

    private val synopsisView: TextView? by lazy {
        findViewById<TextView?>(ViewIds.text_synopsis)
    }

    private val footer by lazy {
        findViewById(ViewIds.footer_main) as PageFooter?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        ActivityInitializer.initialize(this)
        super.onCreate(savedInstanceState)
        EpdUtils.onActivityCreated()
        setContentView(LayoutIds.epd_pdp_synopsis_activity)

        closeButton?.setOnClickListener { view ->
            finish()
        }

        // A missing synopsis extra shows an empty text instead of failing.
        val synopsis = intent?.extras?.getString("extra_synopsis") ?: ""
        synopsisView?.text = synopsis

        // Page changes refresh the footer so its page numbers follow the layout.
        pageableLayout?.pageChanges()?.observe {
            footer?.refresh()
        }
        footer?.setContent(object : PageFooter.Content {
            override fun getCurrentPage(): Int {
                // Converts the layout's zero-based page into the footer's one-based number, so
                // page 0 displays as 1.
                return (pageableLayout?.currentPage ?: 0) + 1
            }

            override fun getTotalPage(): Int {
                return pageableLayout?.pageCount ?: 1
            }

            override fun onPrevPage() {
                pageableLayout?.run {
                    currentPage -= 1
                }
            }

            override fun onNextPage() {
                pageableLayout?.run {
                    currentPage += 1
                }
            }
        })
    }

    override fun onDestroy() {
        EpdUtils.onActivityDestroyed()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The footer sees the key first, and the event still goes on to the normal dispatch.
        EpdUtils.handleKeyEvent(event, footer)
        return super.dispatchKeyEvent(event)
    }

    override fun onUserLeaveHint() {
        // Leaving by user action, such as pressing Home, ends the activity instead of keeping it
        // in the back stack.
        finish()
        super.onUserLeaveHint()
    }

    companion object
}
