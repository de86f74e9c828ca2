/*
 * Loads a product cover bitmap into a BoundingBoxView through Glide and retries loads that stay
 * unfinished. load builds a target that holds the view only weakly, adds it to one shared
 * RetryQueue, then starts the Glide request. The target's success, failure and clear callbacks
 * take it back out of the queue. If a target is still queued when the queue's one-minute timer
 * fires, it asks the view to load the same cover again through loadCover. After a failure the
 * target also starts a download-only request for the URL, and the file that request produces is
 * deleted.
 */
package com.lorvoro.productview

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.annotation.DrawableRes
import com.bn.nook.app.GlideProvider
import com.bn.nook.cloud.iface.Log
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.lorvoro.productview.ProductView2.ProductLayoutType
import java.io.File
import java.lang.ref.WeakReference

private const val TAG = "BoundingBoxGlideTarget"

internal class ProductCoverGlideTarget(
    view: BoundingBoxView,
    private val coverUrl: String?,
    @param:DrawableRes private val defaultCoverResId: Int
) : CustomTarget<Bitmap>() {

    /**
     * The queue and Glide keep the target, so the view is held weakly to avoid keeping it alive;
     * every callback goes through viewRef.get() and does nothing once the view has been collected.
     */
    private val viewRef = WeakReference(view)

    companion object Loader {
        // One queue shared by every target that load creates.
        private val retryQueue = RetryQueue()

        @JvmStatic
        fun load(
            view: BoundingBoxView?,
            productType: ProductLayoutType,
            url: String?,
            @DrawableRes defaultCoverResId: Int
        ): ProductCoverGlideTarget? {
            // A null view returns null and starts no request.
            if (view == null) return null
            val target = ProductCoverGlideTarget(view, url, defaultCoverResId)
            // The target is queued before into() runs, so a callback fired during into() can
            // already remove it.
            retryQueue.enqueue(target)
            try {
                // NEWSPAPER, STACK and SHELF layouts get RatioCropTransformation; all other
                // layouts load with default options.
                val reqs = buildRequestOptions(isCoverLayout(productType))
                GlideProvider.with(view.context).asBitmap()
                    .load(url)
                    .placeholder(defaultCoverResId)
                    .apply(reqs)
                    .into(target)
            } catch (e: Throwable) {
                // If building or starting the request throws, the target leaves the queue so it is
                // never retried, but it is still returned to the caller.
                retryQueue.dequeue(target)
                Log.d(TAG, "load: $e")
            }
            return target
        }

        @JvmStatic
        fun cancelTarget(target: ProductCoverGlideTarget?) {
            target?.cancel()
        }

        private fun isCoverLayout(layoutType: ProductLayoutType): Boolean {
            return when (layoutType) {
                ProductLayoutType.NEWSPAPER,
                ProductLayoutType.STACK,
                ProductLayoutType.SHELF -> true
                else -> false
            }
        }

        // transform returns a new options object, hence the reassignment.
        private fun buildRequestOptions(isCoverLayout: Boolean): RequestOptions {
            var requestOptions = RequestOptions()
            if (isCoverLayout) {
                requestOptions = requestOptions.transform(RatioCropTransformation)
            }
            return requestOptions
        }

        // Used after a failure: it fetches the URL with downloadOnly, and CacheDeleteTarget then
        // deletes the file it receives. It returns early when the view or its context is null.
        private fun downloadToCache(view: BoundingBoxView?, url: String?) {
            val context = view?.context ?: return
            GlideProvider.with(context).downloadOnly().load(url).into(CacheDeleteTarget(url))
        }
    }

    /**
     * Retries every load that is still pending one minute after the last change to the queue.
     */
    internal class RetryQueue {
        private val handler = Handler(Looper.getMainLooper())
        /**
         * A LinkedHashSet keeps insertion order and holds each target once, so enqueuing a target
         * that is already present only restarts the timer.
         */
        private val pending = LinkedHashSet<ProductCoverGlideTarget>()
        private val flushTask = Runnable { retryAll() }

        fun enqueue(target: ProductCoverGlideTarget) {
            pending.add(target)
            // Removing before posting keeps at most one flushTask scheduled, and each call pushes
            // the retry to 60000 ms later; enqueues at 0 s and 40 s give one retry at 100 s.
            handler.removeCallbacks(flushTask)
            handler.postDelayed(flushTask, 60000L)
        }

        fun dequeue(target: ProductCoverGlideTarget?) {
            pending.remove(target)
            // This also restarts the timer when the target was absent or null; an emptied queue is
            // left with nothing scheduled.
            handler.removeCallbacks(flushTask)
            if (pending.isNotEmpty()) {
                handler.postDelayed(flushTask, 60000L)
            }
        }

        private fun retryAll() {
            // The loop works on a copy, so changes made to pending while retryLoad runs cannot
            // disturb it.
            val toRetry = pending.toList()
            toRetry.forEach { target ->
                pending.remove(target)
                // Each target is removed before its retry, so it runs again only if something
                // enqueues it anew.
                target.retryLoad()
            }
        }

        companion object
    }

    fun retryLoad() {
        Log.d(TAG, "retry: url=$coverUrl")
        // The retry goes through the view with the same URL and default cover, and is skipped if
        // the view is gone.
        viewRef.get()?.loadCover(coverUrl, defaultCoverResId)
    }

    class CacheDeleteTarget(private val mCoverUrl: String?) : CustomTarget<File>() {
        override fun onLoadCleared(placeholder: Drawable?) {}

        override fun onResourceReady(resource: File, transition: Transition<in File>?) {
            try {
                // A failed or throwing delete is only logged.
                if (!resource.delete()) {
                    Log.d(
                        TAG,
                        "DeleteTarget: Failed to delete cache file (${resource.absolutePath}) of $mCoverUrl"
                    )
                }
            } catch (e: Exception) {
                Log.d(
                    TAG,
                    "DeleteTarget Failed to delete cache file (${resource.absolutePath}) of $mCoverUrl: $e"
                )
            }
        }
    }

    fun cancel() {
        // Without a live view and context nothing is cleared.
        val context = viewRef.get()?.context ?: return
        try {
            // Clearing the request makes Glide call onLoadCleared, which removes this target from
            // the queue.
            GlideProvider.with(context).clear(this)
        } catch (e: Throwable) {
            Log.d(TAG, "clear: $e")
        }
    }

    override fun onLoadStarted(drawable: Drawable?) {
        viewRef.get()?.setDefaultCoverDrawable(drawable)
    }

    override fun onLoadCleared(drawable: Drawable?) {
        retryQueue.dequeue(this)
        viewRef.get()?.setDefaultCoverDrawable(drawable)
    }

    override fun onLoadFailed(drawable: Drawable?) {
        // A failure removes the target from the queue, updates the title visibility, then triggers
        // the download-and-delete step.
        retryQueue.dequeue(this)
        viewRef.get()?.updateTitleVisibility()
        downloadToCache(viewRef.get(), coverUrl)
    }

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        retryQueue.dequeue(this)
        viewRef.get()?.refreshActionBadge()
        viewRef.get()?.setCoverImage(resource)
    }
}
