/*
 * Shows the EPUB reader's text settings panel as a dialog in the top right corner, below the
 * action bar. The panel reports its choices to the callbacks of the activity's ReaderViewModel and
 * gets the fixed-layout or reflowable settings set, depending on the book. Its height depends on
 * the device: a set size on a phone in multi-window, or the screen minus the system bars on a
 * landscape phone outside multi-window. Otherwise it takes the content's height.
 */
package com.bn.nook.r2reader

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import app.display.ReaderCommonUIUtils
import com.lorvoro.app.lib.R.dimen as DimenRes
import com.lorvoro.app.lib.R.layout as LayoutRes2
import app.reader.ResourceIds
import com.bn.nook.reader.lib.ui.TextSettingsView
import com.bn.nook.util.DeviceUtils
import app.util.SystemBarUtils

class TextSettingsDialogFragment : DialogFragment() {
    companion object {
        /**
         * False for a null context, and true only for a phone in landscape that is not in
         * multi-window.
         */
        private fun isLandscapeNonMultiWindowPhone(context: Context?): Boolean {
            return context != null &&
                    context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                    !DeviceUtils.isInAndroidMultiWindow(context) &&
                    DeviceUtils.isPhone()
        }
        
        /**
         * Returns the theme's action bar height in pixels, or 0 when the context is null or the
         * attribute does not resolve. It becomes the dialog's vertical offset.
         */
        private fun resolveActionBarHeight(context: Context?): Int {
            if (context == null) return 0
            val tv = TypedValue()
            return if (context.theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true)) {
                TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics)
            } else 0
        }
    }

    /**
     * Taken from the activity, so the panel's changes reach the same view model the reader's
     * screens use.
     */
    val viewModel: ReaderViewModel by activityViewModels()

    private fun dismissDialog() {
        dismiss()
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val dialog = Dialog(context)
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

        val height = if (DeviceUtils.isInAndroidMultiWindow(context) && DeviceUtils.isPhone()) {
            context.resources.getDimensionPixelSize(DimenRes.reader_split_screen_addon_dialog_height)
        } else {
            WindowManager.LayoutParams.WRAP_CONTENT
        }

        // Example: a 1080-pixel-high screen with a 63-pixel status bar and a 126-pixel navigation
        // bar gives 891 pixels.
        val adjustedHeight = if (isLandscapeNonMultiWindowPhone(context)) {
            val screenHeight = context.resources.displayMetrics.heightPixels
            val statusBarHeight = SystemBarUtils.getStatusBarHeight(activity)
            val navBarHeight = SystemBarUtils.getNavigationBarHeight(activity)
            screenHeight - statusBarHeight - navBarHeight
        } else {
            height
        }

        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, adjustedHeight)
        
        val linearLayout = layoutInflater.inflate(LayoutRes2.text_settings, null)
        
        // When no TextSettingsView is found under that id, the dialog gets no content view.
        val textSettingsView = linearLayout.findViewById<View>(ResourceIds.text_settings_view) as? TextSettingsView
        
        textSettingsView?.let { view ->
            view.setBookType(
                TextSettingsView.BookType.EPUB,
                viewModel.callbacks,
                if (viewModel.callbacks.isFixedLayout()) ReaderCommonUIUtils.FIXED_LAYOUT_SETTINGS else ReaderCommonUIUtils.REFLOWABLE_SETTINGS
            )
            view.setOnCloseButtonClickListener { dismissDialog() }
            dialog.setContentView(view, layoutParams)
        }
        
        dialog.window?.let { window ->
            window.setGravity(Gravity.END or Gravity.TOP)
            val attributes = window.attributes
            // With TOP gravity, this offset places the dialog just below the action bar.
            attributes.y = resolveActionBarHeight(activity)
            window.attributes = attributes
            // Without the dim, the page stays fully visible behind the panel.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        return dialog
    }
}
