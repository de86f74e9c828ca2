/*
 * Offers the tutorial on a welcome screen: not now simply closes it, while let's go opens
 * EpdTutorialActivity. The buttons are wired in initViews, after setContentView in onCreate.
 */
package com.lorvoro.lib.library

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bn.nook.util.NookUtils

import com.lorvoro.app.lib.R.layout as LayoutIds
import com.lorvoro.app.lib.R.id as ViewIds

class EpdTutorialWelcomeActivity : AppCompatActivity() {
    private var notNowButton: TextView? = null
    private var letsGoButton: TextView? = null

    private fun initViews() {
        notNowButton = findViewById(ViewIds.button_not_now) as TextView?
        notNowButton?.setOnClickListener {
            finish()
        }

        letsGoButton = findViewById(ViewIds.button_lets_go) as TextView?
        letsGoButton?.setOnClickListener {
            // Finishing right after starting the tutorial means backing out of the tutorial does
            // not return to this screen.
            startActivity(Intent(this, EpdTutorialActivity::class.java))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        NookUtils.configureActivity(this, 5)
        setContentView(LayoutIds.activity_epd_tutorial_welcome)

        initViews()
    }
}
