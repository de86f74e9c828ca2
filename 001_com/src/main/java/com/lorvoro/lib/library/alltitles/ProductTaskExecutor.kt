/*
 * Runs product download and product fetch tasks on one background thread, in the order they are
 * submitted. Each submit method wraps its arguments in a Runnable that builds a
 * ProductDownloadTask or ProductFetchTask and calls its execute() on the worker. A single instance
 * is created lazily through getInstance and shared by its callers.
 */
package com.lorvoro.lib.library.alltitles

import android.content.Context
import app.library.ProductDownloadTask
import app.library.ProductFetchTask
import app.library.ProductListener
import com.bn.nook.model.product.Product
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ProductTaskExecutor {

    /**
     * The queue is unbounded, so submissions wait here instead of being rejected for lack of room.
     */
    private val taskQueue: BlockingQueue<Runnable> = LinkedBlockingQueue()
    /**
     * Core and maximum size are both POOL_SIZE (1), so one worker runs tasks one at a time in
     * first-in, first-out order; the zero keep-alive only affects threads above the core size.
     */
    private val executor: ExecutorService = ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 0, TimeUnit.MILLISECONDS, taskQueue)

    /**
     * Shortcut that always asks the download task to update the cache.
     */
    fun submit(product: Product, listener: ProductListener?) {
        submitProduct(product, true, listener)
    }

    fun submitProduct(product: Product, updateCache: Boolean, listener: ProductListener?) {
        executor.execute {
            runDownloadTask(product, updateCache, listener)
        }
    }

    /**
     * Shortcut that always passes true for updateNetwork.
     */
    fun submitWithContext(context: Context, product: Product, authToken: String?, updateCache: Boolean, listener: ProductListener?) {
        submitProductWithContext(context, product, authToken, updateCache, true, listener)
    }

    fun submitProductWithContext(context: Context, product: Product, authToken: String?, updateCache: Boolean, updateNetwork: Boolean, listener: ProductListener?) {
        executor.execute {
            runFetchTask(context, product, authToken, updateCache, updateNetwork, listener)
        }
    }

    companion object {
        private var instance: ProductTaskExecutor? = null
        private val POOL_SIZE = 1

        /**
         * The task is built and its execute() is called on the pool's worker thread, not on the
         * caller's thread.
         */
        private fun runDownloadTask(product: Product, updateCache: Boolean, listener: ProductListener?) {
            ProductDownloadTask(product, updateCache, listener).execute()
        }

        private fun runFetchTask(context: Context, product: Product, authToken: String?, updateCache: Boolean, updateNetwork: Boolean, listener: ProductListener?) {
            ProductFetchTask(context, product, authToken, updateCache, updateNetwork, listener).execute()
        }

        /**
         * Creates the shared instance on the first call and returns that same instance on every
         * later call.
         */
        @JvmStatic
        fun getInstance(): ProductTaskExecutor {
            if (instance == null) {
                instance = ProductTaskExecutor()
            }

            return instance!!
        }
    }
}
