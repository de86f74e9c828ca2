/*
 * Wraps a platform Toast so that exceptions from adding its view to a window are caught instead of
 * thrown. The companion factories build a real Toast with Toast.makeText, wrap it in a SafeToast,
 * and use reflection to swap the toast view's context for a SafeContext. That context returns a
 * SafeApplicationContext, whose window service is a SafeWindowManager that catches errors in
 * addView. Every overridden getter, setter and show call is forwarded to the wrapped toast, so the
 * view with the swapped context is the one that gets shown.
 */
package com.lorvoro.view

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Region
import android.os.Build
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.runtime.internal.StabilityInferred

/**
 * The constructor is private, so instances come only from the companion factories. The superclass
 * is built with the same context, but every overridden member reads or writes the wrapped toast
 * instead.
 */
@StabilityInferred(parameters = 0)
public class SafeToast private constructor(
    context: Context?,
    private val toast: Toast
) : Toast(context) {

    companion object {

        // Swaps the view's context so window operations go through SafeContext
        @SuppressLint("PrivateApi")
        @TargetApi(Build.VERSION_CODES.N_MR1)
        private fun replaceContext(view: View, context: SafeContext) {
            // Writes the private mContext field of View directly. If the field is missing or
            // cannot be set, the Throwable is swallowed and the view keeps its original context.
            try {
                val clazz = View::class.java
                val fieldContext = clazz.getDeclaredField("mContext")
                fieldContext.isAccessible = true
                fieldContext.set(view, context)
            } catch (e: Throwable) {
                // ignore
            }
        }

        @JvmStatic
        public fun createFromResource(context: Context?, @StringRes resId: Int, duration: Int): SafeToast {
            // A null context gives null text here instead of an exception, and the null text is
            // passed on to Toast.makeText.
            val text = context?.resources?.getText(resId)
            return createFromText(context, text, duration)
        }

        @JvmStatic
        public fun makeText(context: Context?, @StringRes resId: Int, duration: Int): SafeToast {
            // Same as createFromResource; it only mirrors the Toast.makeText name.
            return createFromResource(context, resId, duration)
        }

        @JvmStatic
        public fun createFromText(context: Context?, text: CharSequence?, duration: Int): SafeToast {
            val toast = Toast.makeText(context, text, duration)
            // checkNotNull throws IllegalStateException if makeText returns null.
            val safeToast = SafeToast(context, checkNotNull(toast))
            // The SafeToast is created first so the SafeContext can hold it. If the toast has no
            // view, no context is swapped.
            toast.view?.let { replaceContext(it, SafeContext(it.context, safeToast)) }
            return safeToast
        }
    }

    /**
     * These overrides change or read only the wrapped toast, never the superclass instance.
     */
    override fun setText(resId: Int) {
        toast.setText(resId)
    }

    override fun setText(s: CharSequence) {
        toast.setText(s)
    }

    override fun getDuration(): Int {
        return toast.duration
    }

    override fun getGravity(): Int {
        return toast.gravity
    }

    override fun getHorizontalMargin(): Float {
        return toast.horizontalMargin
    }

    override fun getVerticalMargin(): Float {
        return toast.verticalMargin
    }

    @Deprecated("Deprecated in Java")
    override fun getView(): View? {
        return toast.view
    }

    override fun getXOffset(): Int {
        return toast.xOffset
    }

    override fun getYOffset(): Int {
        return toast.yOffset
    }

    override fun setDuration(duration: Int) {
        toast.duration = duration
    }

    override fun setGravity(gravity: Int, xOffset: Int, yOffset: Int) {
        toast.setGravity(gravity, xOffset, yOffset)
    }

    override fun setMargin(horizontalMargin: Float, verticalMargin: Float) {
        toast.setMargin(horizontalMargin, verticalMargin)
    }

    @Deprecated("Deprecated in Java")
    override fun setView(view: View) {
        // The view is installed before its context is swapped, so if the reflection fails, the
        // view is still used with its own context.
        toast.view = view
        // Views passed through setView get the wrapped context; a toast built by
        // createFromText has makeText's own view wrapped there.
        replaceContext(view, SafeContext(view.context, this))
    }

    override fun show() {
        // Shows the wrapped toast, not the superclass, so the view whose context was swapped is
        // the one displayed.
        toast.show()
    }

    interface Callback

    /**
     * Only getApplicationContext is changed. Every other call goes to the base context unchanged.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private class SafeContext(baseContext: Context?, private val toast: Toast) : ContextWrapper
        (baseContext) {

        val callback: Callback?
            get() = null

        override fun getApplicationContext(): Context {
            // Each call returns a new wrapper around the real application context. Callers get
            // equal behaviour, but not the same object each time.
            return SafeApplicationContext(baseContext.applicationContext)
        }

        private inner class SafeApplicationContext(baseContext: Context) : ContextWrapper
            (baseContext) {

            override fun getSystemService(name: String): Any {
                // Only WINDOW_SERVICE is intercepted. If the base service is not a WindowManager,
                // the safe cast yields null and the wrapper does nothing. For other names, a null
                // result from super ends in a NullPointerException from the !! operator.
                val isWindow = WINDOW_SERVICE == name
                return (if (isWindow) {
                    SafeWindowManager(baseContext.getSystemService(name) as? WindowManager)
                } else super.getSystemService(name))!!
            }
        }

        // Forwards to the real window manager. When that manager is null, every call does nothing
        // or returns null.
        private inner class SafeWindowManager(
            private val windowManager: WindowManager?
        ) : WindowManager {
            override fun addView(view: View, params: ViewGroup.LayoutParams) {
                // BadTokenException and any other Throwable are caught, so the view is simply not
                // added and the caller carries on.
                try {
                    windowManager?.addView(view, params)
                } catch (e: WindowManager.BadTokenException) {
                    callback
                } catch (e: Throwable) {
                    // ignore
                }
            }

            @Deprecated("Deprecated in Java")
            override fun getDefaultDisplay(): Display? {
                return windowManager?.defaultDisplay
            }

            override fun removeView(view: View) {
                // Unlike addView, removal and layout updates have no try block, so errors from the
                // real window manager reach the caller.
                windowManager?.removeView(view)
            }

            override fun removeViewImmediate(view: View) {
                windowManager?.removeViewImmediate(view)
            }

            override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {
                windowManager?.updateViewLayout(view, params)
            }

            override fun requestAppKeyboardShortcuts(receiver: WindowManager.KeyboardShortcutsReceiver?, deviceId: Int) {
                windowManager?.requestAppKeyboardShortcuts(receiver, deviceId)
            }

            override fun getCurrentImeTouchRegion(): Region? {
                return windowManager?.currentImeTouchRegion
            }

        }
    }

}
