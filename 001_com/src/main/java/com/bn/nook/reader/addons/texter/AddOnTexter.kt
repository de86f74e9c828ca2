/*
 * Manages one text settings dialog in response to broadcasts and numeric add-on manager messages.
 * Manager messages register the receiver for two actions, unregister it and tear the dialog down,
 * close the dialog, or rebuild it when the width resource changes. A settings broadcast opens the
 * dialog and creates it on first use. The dialog reference and the dialogShowing flag are the
 * shared state: showing sets the flag, while closing, cancelling and unregistering clear it, and
 * isEnabled reports it.
 */
package com.bn.nook.reader.addons.texter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Message
import androidx.annotation.MainThread
import app.reader.addon.AddOnManager
import app.reader.addon.MessageHandler
import com.bn.nook.cloud.iface.Log
import com.bn.nook.reader.ui.TextSettingsDialog
import com.bn.nook.util.ActivityHelper
import com.lorvoro.app.lib.R.bool as product

/**
 * Opens a TextSettingsDialog when the settings broadcast arrives and tracks whether it is on
 * screen; manager messages drive the receiver's registration and the dialog's teardown.
 */
class AddOnTexter(private val manager: AddOnManager) : BroadcastReceiver(), MessageHandler {
    /**
     * Built lazily by createDialog and reused across shows. It is set to null whenever it is torn
     * down, so the next show builds a fresh one.
     */
    private var dialog: TextSettingsDialog? = null
    /**
     * Cached so that a width message rebuilds the dialog only when the resource value differs from
     * the one last seen.
     */
    private var matchParentWidth = manager.activity.resources.getBoolean(product.text_settings_match_parent_width)
    private var dialogShowing = false

    override fun isEnabled(): Boolean {
        return this.dialogShowing
    }

    fun closeDialog() {
        Log.d("AddOnTexter", "doOnClose")
        if (dialog != null) {
            dialog?.dismiss()
            dialog = null
        }
        this.dialogShowing = false
    }

    override fun handleMessage(message: Message) {
        when (message.what) {
            // Codes not listed here fall through with no effect, and so does 11.
            0, 7, 20, 21 -> closeDialog()
            2, 28 -> registerReceiver()
            11 -> return
            24 -> unregisterReceiver2()
            25 -> onMatchParentWidthChanged()
        }
    }

    fun showDialog(flag: Boolean) {
        Log.d("AddOnTexter", "onClick")
        if (dialog != null) {
            dialog?.show()
        } else {
            createDialog()
            dialog?.show()
        }
        this.dialogShowing = true
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent!!.getAction()
        if ("com.bn.nook.reader.action.testsettings" == action) {
            showDialog(true)
        } else if ("com.bn.nook.reader.lib.ui.original_font" == action) {
            // If no dialog has been created yet, the font broadcast is dropped.
            dialog?.onReceiveFontInfo()
        }
    }

    /**
     * Cancelling runs closeDialog, which clears the reference and the flag, before message 16 is
     * sent to the manager.
     */
    @MainThread
    private fun createDialog() {
        val customColorDialog = TextSettingsDialog(manager.activity, manager.activity.getAddOnManager())
        customColorDialog.setOnCancelListener {
            closeDialog()
            manager.sendMessage(16)
        }
        dialog = customColorDialog
    }

    private fun onMatchParentWidthChanged() {
        val newMatchParentWidth = manager.activity.getResources().getBoolean(product.text_settings_match_parent_width)
        if (this.matchParentWidth != newMatchParentWidth) {
            this.matchParentWidth = newMatchParentWidth
            // Only a visible dialog is rebuilt. Its view settings are read first and handed to the
            // new dialog before it shows, so the user's choices survive the rebuild.
            if (this.dialogShowing) {
                val saveInstanceState = dialog?.getTextSettingsViewSettings()
                dialog?.dismiss()
                dialog = null
                createDialog()
                dialog?.setTextSettingsViewSettings(saveInstanceState)
                dialog?.show()
                this.dialogShowing = true
            }
        }
    }

    private fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.bn.nook.reader.action.testsettings")
        intentFilter.addAction("com.bn.nook.reader.lib.ui.original_font")
        ActivityHelper.registerReceiver(manager.activity, this, intentFilter)
    }

    private fun unregisterReceiver2() {
        // Any throwable is swallowed so that the dialog teardown below still runs.
        try {
            manager.activity.unregisterReceiver(this)
        } catch (ignored: Throwable) {
            // the receiver may not be registered
        }
        dialog?.dismiss()
        dialog?.clear()
        dialog = null
        this.dialogShowing = false
    }
}
