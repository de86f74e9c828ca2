/*
 * Adds no menu items, but hides the activity chrome one second after each menu preparation.
 */
package com.bn.nook.r2reader

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import app.reader.binding.ActivityReaderBinding

internal class ReaderMenuProvider(
    private val binding: ActivityReaderBinding,
    private val activity: ReaderActivity,
) : MenuProvider {

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) = Unit

    override fun onPrepareMenu(menu: Menu) {
        // Every preparation posts another delayed hide on the toolbar.
        binding.toolbar.postDelayed({ activity.hideChrome() }, 1000)
    }

    /**
     * Returning false leaves item selections to other handlers.
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean = false
}
