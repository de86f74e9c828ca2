/*
 * Hides and shows an activity's system bars and records the outcome in one file-level flag, which
 * the toggle reads to pick the next action. All activities share that flag, and it reflects only
 * the last hide or show call. Also pads a view by the system bar insets plus the action bar
 * height.
 */
package app.reader.ui

import android.app.Activity
import android.view.View
import android.view.WindowInsets
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.bn.nook.util.DeviceUtils

private var systemUiVisible: Boolean = true
    set(value) {
        if (field != value) field = value
    }

fun Activity.toggleSystemUiNew() {
    if (isSystemUiVisibleNew()) hideSystemUiNew() else showSystemUiNew()
}

fun Activity.isSystemUiVisibleNew() = systemUiVisible

fun Activity.hideSystemUiNew() {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
    // Tablets hide only the navigation bar and keep the status bar; other devices hide both.
    val type = when {
        DeviceUtils.isTablet() -> WindowInsetsCompat.Type.navigationBars()
        else -> WindowInsetsCompat.Type.systemBars()
    }
    windowInsetsController.hide(type)
    // Hidden bars can be brought back briefly by a swipe from the screen edge.
    windowInsetsController.systemBarsBehavior =
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

    systemUiVisible = false
}

fun Activity.showSystemUiNew() {
    WindowCompat.setDecorFitsSystemWindows(window, false)

    // In multi-window mode only the status bar is shown, and only in the two landscape cases
    // checked when isHardwareM9OrK9 is false.
    if (isInMultiWindowMode) {
        if (DeviceUtils.isLandscapeRightInMutiWindow(this, isInMultiWindowMode)
            || DeviceUtils.isReversedLandscapeLeftInMutiWindow(this, isInMultiWindowMode)
        ) {
            if (!(DeviceUtils.isHardwareM9OrK9())) {
                WindowInsetsControllerCompat(
                    window,
                    window.decorView,
                ).show(WindowInsetsCompat.Type.statusBars())
            }
        }
    } else {
        WindowInsetsControllerCompat(window, window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
    }

    systemUiVisible = true
}

fun View.clearPadding() = setPadding(0, 0, 0, 0)

fun View.padSystemUi(windowInsets: WindowInsets, activity: AppCompatActivity): Insets {
    // Insets are read ignoring visibility, so the padding stays the same whether the bars are
    // shown or hidden. The top also adds the action bar height, and the action bar must not be
    // null.
    val insets = WindowInsetsCompat.toWindowInsetsCompat(windowInsets, this)
        .getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())
    setPadding(insets.left, insets.top + activity.supportActionBar!!.height, insets.right, insets.bottom)
    return insets
}
