/*
 * Sets up the app-wide Glide instance. registerComponents builds a Volley RequestQueue with a disk
 * cache in the "volley" folder of the app cache directory, and hands it to a VolleyUrlLoader
 * factory that loads GlideUrl into InputStream. applyOptions limits Glide's in-memory resource
 * cache and its bitmap pool. Every image request goes through RetryingRequestQueue.add, so all
 * Glide fetches share that class's timeout and retry policy.
 */
package com.bn.nook.app

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.bn.nook.cloud.iface.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.volley.VolleyUrlLoader
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import java.io.File
import java.io.InputStream

class NookGlideModule : AppGlideModule() {

    /**
     * Size in bytes used for both the memory cache and the bitmap pool. 10485760 is 10 × 1024 ×
     * 1024, and each of the two gets this amount separately, so together they can hold twice this.
     */
    val DESIRED_CACHE_SIZE = 10485760L

    override fun registerComponents(
        context: Context,
        glide: Glide,
        registry: Registry
    ) {
        val cache = DiskBasedCache(File(context.getCacheDir(), "volley"))
        val httpStack = HurlStack()
        val network: BasicNetwork = BasicNetwork(httpStack)
        val queue: RequestQueue = RetryingRequestQueue(cache, network)
        queue.g()
        registry.r(
            GlideUrl::class.java,
            InputStream::class.java,
            VolleyUrlLoader.Factory(queue)
        )
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        Log.d(TAG, "applyOptions memory cache size: $DESIRED_CACHE_SIZE, bitmap pool size: $DESIRED_CACHE_SIZE")
        builder.setMemoryCache(LruResourceCache(DESIRED_CACHE_SIZE)) // 10 MB
        builder.setBitmapPool(LruBitmapPool(DESIRED_CACHE_SIZE)) // 10 MB
    }

    companion object {
        private const val TAG = "NookGlideModule"
    }
}
