/*
 * Launches the user's most recent book from a shortcut or key press and otherwise shows a tip
 * explaining why none could be opened. onCreate reads the intent flags and starts a coroutine that
 * loads the last read product from the library database on the IO dispatcher, then chooses what to
 * do on the main thread. An audiobook with no audio output gets a dialog. Any other product is
 * launched, with a fallback to the stored last-reading EANs. After that the library is opened for
 * the keyboard key, or a tip popup appears. The tip and the dialog are kept in fields so they can
 * be reused. Dismissing either finishes the activity, and onPause dismisses both and clears the
 * fields.
 */
package com.lorvoro.home.widget.shortcut

import android.app.ActivityManager
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.annotation.WorkerThread
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.safeLaunch
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.Product
import com.bn.nook.model.product.Products
import com.bn.nook.util.ConfigFlags
import com.bn.nook.util.CommonLaunchUtils
import com.bn.nook.util.LaunchUtils
import com.bn.nook.util.ReaderUtils
import com.bn.nook.widget.MenuPopupWindow
import com.lorvoro.library.common.dao.LibraryDao
import com.lorvoro.view.DialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.model.ProfileHelper
import com.lorvoro.app.lib.R

class OpenRecentBookActivity : AppCompatActivity() {
    /**
     * Held so a second showTipAnchored call re-shows the same popup instead of creating another;
     * reset to null in onPause.
     */
    private var tipPopup: MenuPopupWindow? = null
    private var audioDialog: DialogBuilder? = null
    /**
     * Taken from the starting intent and forwarded to the reader in the launch bundle.
     */
    private var currentReadKeyPressed = false
    /**
     * Decides the fallback when nothing can be opened: true opens the library, false shows the
     * tip.
     */
    private var currentReadKeyboardPressed = false

    /**
     * The stored reading points are tried first. The activity finishes right away unless the tip
     * is shown, in which case it stays until the tip is dismissed.
     */
    private fun openOrShowTip(isProductSynced: Boolean) {
        if (!openLastOpenedBook()) {
            if (currentReadKeyboardPressed) {
                // Current Read key on keyboard was pressed and no recent book was found.
                // Launch library instead.
                CommonLaunchUtils.openLibraryDefault(this)
                finish()
            } else {
                Log.d(TAG, "Can't find recent book, show tips to user")
                showLastReadTip(isProductSynced)
            }
        } else {
            finish()
        }
    }

    private fun launchOrShowTip(product: Product, launchFromWidget: Boolean, isProductSynced: Boolean) {
        if (launchProduct(product, this, launchFromWidget)) {
            // Finish this activity now the selected book launched.
            finish()
        } else {
            // Find the last opened book or check if the current read key was pressed and open the library if necessary.
            openOrShowTip(isProductSynced)
        }
    }

    /**
     * Returns true without checking the outcome when the file is not downloaded, since the EAN
     * launch is left to handle it. It returns false only for a non-reader format or a failed
     * launch with options.
     */
    private fun launchProduct(
        product: Product, context: Context,
        launchFromWidget: Boolean,
    ): Boolean {
        val filePath = product.getFilePath()
        if (TextUtils.isEmpty(filePath)) {
            Log.i(TAG, "launchProduct: Selected product is not downloaded.")
            LaunchUtils.launchProductByEan(context, product.getEan())
            return true
        } else {
            val mimeType = product.getMimeType()
            val isReaderFormat = ReaderUtils.isReadableMimeType(mimeType, filePath, true)
            if (!isReaderFormat) {
                Log.i(TAG, "launchProduct: Selected product is not reader format")
                return false
            } else {
                // Two of these keys equal the CURRENT_READ_KEY_PRESSED and LAUNCH_FROM_WIDGET
                // constants, so the incoming flags reach the reader under the same names.
                val bundle = Bundle()
                bundle.putBoolean("launched_from_open_recent_book_button", true)
                bundle.putBoolean("currentRead_keyPressed", this.currentReadKeyPressed)
                bundle.putBoolean("launch_from_widget", launchFromWidget)
                val returnCode = LaunchUtils.launchProductWithOptions(context, product, bundle)
                Log.i(
                    TAG,
                    "launchProduct: ean = " + product.getEan() + ", returnCode = " + returnCode + ", path = " + filePath
                )
                return returnCode
            }
        }
    }

    /**
     * Opens the last opened book, trying the local one first and then the synced one.
     *
     * @return true if a last opened book was found, false otherwise
     */
    private fun openLastOpenedBook(): Boolean {
        // A non-empty EAN counts as found and is launched at once; whether that launch succeeds is
        // not checked.
        val shortcutLocalEnv = NookApplication.getNookCoreContext(this).getLastReadingPointStorage().getLastReadingEan(true)
        if (!TextUtils.isEmpty(shortcutLocalEnv)) {
            Log.i(TAG, "last opened local = $shortcutLocalEnv")
            LaunchUtils.launchProductByEan(this, shortcutLocalEnv)
            return true
        }
        val shortcutSyncedEnv = NookApplication.getNookCoreContext(this).getLastReadingPointStorage().getLastReadingEan(false)
        if (!TextUtils.isEmpty(shortcutSyncedEnv)) {
            Log.i(TAG, "last opened synced = $shortcutSyncedEnv")
            LaunchUtils.launchProductByEan(this, shortcutSyncedEnv)
            return true
        } else {
            return false
        }
    }

    @WorkerThread
    private suspend fun loadLastReadProduct(
        context: Context,
        isProductSynced: Boolean
    ): Product? {
        // A new DAO is made on each call and released after the single query, so none is held
        // across the coroutine.
        val dao = LibraryDao(context, true)
        Log.x(TAG, "openLastReadBook: new LibraryDao is created")

        val profile =
            ProfileHelper.getCurrentProfile(contentResolver)

        // Before the initial sync completes, only a book read on this device counts. After it,
        // the last read book is looked up in the synced and the local reading points.
        val product = if (isProductSynced) {
            Products.getLastReadProduct(dao, profile.id)
        } else {
            Products.getLastReadProductIfLocalLRPExist(context, dao, profile.id)
        }
        dao.release()
        return product
    }

    /**
     * Provisioning is checked and the sync state is read on the calling thread before the
     * coroutine starts, so both the query and the later tip text use the same isProductSynced
     * value.
     */
    private fun launchLastReadAsync(context: Context, launchFromWidget: Boolean) {
        if (!ConfigFlags.isDeviceProvisioned(this)) {
            // Not provisioned.  Can't launch.
            finish()
            return
        }

        val isProductSynced: Boolean = ConfigFlags.isInitialSyncCompleted(this)

        // lifecycleScope ties the work to this activity, so it does not outlive it.
        lifecycleScope.safeLaunch {
            // Sqlite reading on IO-Bound.
            val product = withContext(Dispatchers.IO) {
                loadLastReadProduct(context, isProductSynced)
            }

            // Set launch book. This should be run on Main dispatcher.
            withContext(Dispatchers.Main) {
                if (product != null) {
                    Log.d(TAG, "Last read product : " + product)
                    if (product.isAudiobook()) {
                        if (!ConfigFlags.isListeningDeviceAvailable(context)) {
                            Log.e(TAG, " No audio output available to open")
                            // The local variable shadows the field; setAudioDialog is what stores
                            // a newly created dialog in the field for reuse and for onPause.
                            var audioDialog = getAudioDialog(this@OpenRecentBookActivity)
                            if (audioDialog != null) {
                                audioDialog.show()
                            } else {
                                audioDialog = ConfigFlags.createNoAudioOutputDialog(context)
                                audioDialog.setOnDismissListener {
                                    finishActivity(this@OpenRecentBookActivity)
                                }
                                setAudioDialog(this@OpenRecentBookActivity, audioDialog)
                                audioDialog.show()
                            }
                            // Returning here leaves the activity open behind the dialog;
                            // dismissing the dialog finishes it, and the book is not launched.
                            return@withContext
                        }
                    }
                    launchOrShowTip(product, launchFromWidget, isProductSynced)
                    return@withContext
                }

                Log.d(TAG, "Can't find last read product")
                openOrShowTip(isProductSynced)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The tip popup anchors to a view in this layout, so the layout must be set before
        // showLastReadTip can run.
        setContentView(R.layout.last_read_book_tip)

        // Bar colors are set only below API level 35.
        if (Build.VERSION.SDK_INT < 35) {
            getWindow().setStatusBarColor(
                ContextCompat.getColor(
                    this,
                    R.color.status_bar_color
                )
            )
            getWindow().setNavigationBarColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
        }
        val service = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        ConfigFlags.restartIfNotProvisioned(
            this, this,
            !service.isLowRamDevice()
        )

        currentReadKeyPressed =
            getIntent().getBooleanExtra(CURRENT_READ_KEY_PRESSED, false)
        currentReadKeyboardPressed =
            getIntent().getBooleanExtra(CURRENT_READ_KEYBOARD_PRESSED, false)

        // Defaults to true, so a start without this extra is treated as coming from the widget.
        val launchFromWidget = getIntent().getBooleanExtra(LAUNCH_FROM_WIDGET, true)
        launchLastReadAsync(this, launchFromWidget)
    }

    private fun showLastReadTip(isProductSynced: Boolean) {
        val anchor = findViewById<View>(R.id.last_read_tip_anchor)
        // Posting defers the popup until the anchor has been laid out; before that, its window
        // location and size would still be zero.
        anchor.post(Runnable {
            showTipAnchored(
                anchor,
                this,
                isProductSynced
            )
        })
    }

    override fun onPause() {
        super.onPause()
        // Removing both windows when the activity leaves the foreground also clears the fields, so
        // the next display builds fresh ones.
        if (tipPopup != null) {
            tipPopup!!.dismiss()
            tipPopup = null
        }
        if (audioDialog != null) {
            audioDialog!!.dismiss()
            audioDialog = null
        }
    }

    companion object {
        private const val TAG = "OpenRecentBookActivity"
        const val CURRENT_READ_KEY_PRESSED: String = "currentRead_keyPressed"
        const val LAUNCH_FROM_WIDGET: String = "launch_from_widget"
        const val CURRENT_READ_KEYBOARD_PRESSED: String = "currentRead_keyboard_pressed"

        /**
         * Lives in the companion and takes the activity explicitly, reaching its private fields
         * through it.
         */
        private fun showTipAnchored(
            anchor: View,
            context: OpenRecentBookActivity,
            isProductSynced: Boolean
        ) {
            val location = IntArray(2)
            anchor.getLocationInWindow(location)
            // The rect spans the anchor in window coordinates: location (40, 300) with width 200
            // and height 50 gives Rect(40, 300, 240, 350).
            val anchorRect = Rect(
                location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight()
            )
            if (context.tipPopup != null) {
                context.tipPopup!!.showAtAnchor(anchor, anchorRect)
                return
            }
            val tipPopup = MenuPopupWindow.create(context, MenuPopupWindow.Style.TIP)
            tipPopup.setPosition(MenuPopupWindow.Position.TOP)
            // Before the initial sync completes, a different message is shown that refers to
            // syncing.
            tipPopup.setText(context.getString(if (isProductSynced) R.string.last_read_tip else R.string.last_read_syncing_tip))
            // Dismissing the tip is the only path by which the tip branch finishes the activity.
            tipPopup.setOnDismissListener {
                finishActivity(context)
            }
            context.tipPopup = tipPopup
            tipPopup.showAtAnchor(anchor, anchorRect)
        }

        private fun setAudioDialog(
            context: OpenRecentBookActivity,
            audioDialog: DialogBuilder?
        ) {
            context.audioDialog = audioDialog
        }

        private fun getAudioDialog(context: OpenRecentBookActivity): DialogBuilder? {
            return context.audioDialog
        }

        private fun finishActivity(context: OpenRecentBookActivity) {
            context.finish()
        }
    }
}
