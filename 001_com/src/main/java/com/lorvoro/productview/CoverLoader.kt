/*
 * Loads a cover image path or URL into a BoundingBoxView through one shared Coil ImageLoader,
 * showing a placeholder first. Callers use create(), which starts loading at once, and later
 * cancel() or dispose() to drop the pending request. The view is held weakly, so a pending load
 * does not keep it alive. clearCache() empties the shared memory cache and deletes the default
 * disk cache directory.
 */
package com.lorvoro.productview

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.annotation.DrawableRes

import com.bn.nook.app.NookApplication

import coil.ImageLoader

import java.lang.ref.WeakReference

import kotlin.io.deleteRecursively

import coil.request.Disposable
import coil.request.ImageRequest
import coil.target.Target
import coil.util.CoilUtils

class CoverLoader(
    view: BoundingBoxView,
    private val path: String?,
    @DrawableRes private val placeholderRes: Int
) {

    companion object {

        /**
         * Built on first use from the application context and shared by every CoverLoader
         * instance.
         */
        private val loader: ImageLoader by lazy { createLoader() }

        private fun createLoader(): ImageLoader {
            val context = NookApplication.getContext()
            return ImageLoader.Builder(context).build()
        }

        @JvmStatic
        fun cancel(loader: CoverLoader?) {
            // A null loader makes cancel a no-op.
            val l = loader ?: return
            l.dispose()
        }

        @JvmStatic
        fun clearCache(context: Context) {
            loader.memoryCache.clear()
            // The default disk cache directory is deleted with all of its contents.
            val cacheDir = CoilUtils.createDefaultCache(context).directory()
            cacheDir.deleteRecursively()
        }

        @JvmStatic
        fun create(view: BoundingBoxView?, path: String?, @DrawableRes placeholderRes: Int): CoverLoader? {
            // Without a view there is nothing to load into, so no loader is created.
            val v = view ?: return null
            val loader = CoverLoader(v, path, placeholderRes)
            loader.load()
            return loader
        }
    }

    private val viewRef = WeakReference(view)
    private var disposable: Disposable? = null

    fun load() {
        val view = this.viewRef.get() ?: return
        // The placeholder is set before any path check, so a null path still leaves the
        // placeholder showing.
        view.setDefaultCoverImage(placeholderRes)
        val path = this.path ?: return
        val data = if (path.startsWith("/")) "file://$path" else path
        val request = ImageRequest.Builder(view.getContext())
            .data(data)
            .target(object : Target {
                override fun onSuccess(result: Drawable) {
                    // The weak reference is read again here because the view may have been
                    // collected while the request ran.
                    viewRef.get()?.refreshActionBadge()
                    viewRef.get()?.setCoverDrawable(result)
                }

                override fun onStart(placeholder: Drawable?) {}
                override fun onError(error: Drawable?) {}
            })
            .build()
        // Kept so that dispose() can cancel this request; before load() runs, dispose() does
        // nothing.
        this.disposable = loader.enqueue(request)
    }

    fun dispose() {
        disposable?.dispose()
    }
}
