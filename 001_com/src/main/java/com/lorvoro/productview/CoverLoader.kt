package com.lorvoro.productview

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.annotation.DrawableRes

import com.bn.nook.app.NookApplication

import app.sync.ImageLoader

import java.lang.ref.WeakReference

import kotlin.io.deleteRecursively

import p.Disposable
import p.ImageRequest

import r.Target

import app.imagecache.i_2

class CoverLoader(
    view: BoundingBoxView,
    private val path: String?,
    @DrawableRes private val placeholderRes: Int
) {

    companion object {

        /**
         * Built on first use and shared by every CoverLoader instance.
         */
        private val loader: ImageLoader by lazy { createLoader() }

        private fun createLoader(): ImageLoader {
            val context = NookApplication.getContext()
            return ImageLoader.Builder(context).b()
        }

        @JvmStatic
        fun cancel(loader: CoverLoader?) {
            val l = loader ?: return
            l.dispose()
        }

        @JvmStatic
        fun clearCache(context: Context) {
            loader.c().clear()
            // The directory returned by i_2 is deleted with all of its contents.
            val cacheDir = i_2.a(context).b()
            cacheDir.deleteRecursively()
        }

        @JvmStatic
        fun create(view: BoundingBoxView?, path: String?, @DrawableRes placeholderRes: Int): CoverLoader? {
            // Returns null without loading when there is no view; otherwise loading starts at
            // once.
            val v = view ?: return null
            val loader = CoverLoader(v, path, placeholderRes)
            loader.load()
            return loader
        }
    }

    /**
     * Held weakly so a pending load never keeps the view alive.
     */
    private val viewRef = WeakReference(view)
    private var disposable: Disposable? = null

    fun load() {
        val view = this.viewRef.get() ?: return
        // The placeholder is set before the path check, so a null path still shows it.
        view.setDefaultCoverImage(placeholderRes)
        val path = this.path ?: return
        val data = if (path.startsWith("/")) "file://$path" else path
        val request = ImageRequest.Builder(view.getContext())
            .c(data)
            .k(object : Target {
                override fun a(result: Drawable) {
                    // The view is read again here because it may be gone by the time the result
                    // arrives.
                    viewRef.get()?.refreshActionBadge()
                    viewRef.get()?.setCoverDrawable(result)
                }

                override fun b(drawable: Drawable?) {}
                override fun c(drawable: Drawable?) {}
            })
            .b()
        this.disposable = loader.a(request)
    }

    fun dispose() {
        // Does nothing when load never started a request.
        disposable?.dispose()
    }
}
