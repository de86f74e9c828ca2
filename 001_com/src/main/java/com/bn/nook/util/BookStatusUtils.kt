package com.bn.nook.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.internal.StabilityInferred
import com.bn.nook.cloud.CloudHandler
import app.model.ProfileHelper
import app.product.ProductCache
import app.provider.LastReadingContract

@StabilityInferred(parameters = 1)
abstract class BookStatusUtils {
    companion object {
        /**
         * Sends the reading position to the cloud; failures are ignored.
         */
        @JvmStatic
        private fun pushProgress(context: Context, ean: String, profileId: Long, offset: Int, pageNum: Int, flags: Int, markAsRead: Boolean, timestamp: Long) {
            try {
                // Without a network the position is skipped, not queued.
                if (!ConfigFlags.isNetworkConnected())
                    return

                CloudHandler.updateReadingPosition(
                    context,
                    ean,
                    profileId,
                    offset.toString(),
                    pageNum, flags,
                    markAsRead,
                    timestamp,
                    0
                )
            } catch (ignored: Exception) {
            }
        }

        @JvmStatic
        private fun hasLocalRow(context: Context, contentUri: Uri, profileId: Long, ean: String): Boolean {
            var result = false
            // A row counts only with a non-empty offset and a non-'0' offset or page. For example,
            // offset 0 and page 1, as written by recordBook, counts.
            context.contentResolver.query(contentUri,
                arrayOf("count(*) AS count"),
                "ean =? AND profileId=$profileId AND offsetrmsdk NOT LIKE '' AND (offsetrmsdk NOT LIKE '0' OR pagenumber NOT LIKE '0')",
                arrayOf(ean), null)
                .use {
                    if(it != null) {
                        if(it.moveToFirst()) result = it.getInt(0) != 0
                        it.close()
                    }
                }
            return result
        }

        @JvmStatic
        private fun countRows(context: Context, profileId: Long, contentUri: Uri, vararg eanList: String): Int {
            var result = 0
            var selection = "profileId=?"
            if (eanList.isNotEmpty()) {
                // The eans are inlined by toSqlList; the selection args hold only profileId.
                selection += " AND ean IN (" + VersionComparer.toSqlList(eanList.toList()) + ")"
            }
            context.contentResolver.query(contentUri,
                arrayOf("count(*) AS count"),
                selection,
                arrayOf(profileId.toString()), null)
                .use {
                    if(it != null) {
                        if (it.moveToFirst()) result = it.getInt(0)
                        it.close()
                    }
                }
            return result
        }


        /**
         * Returns how many books are registered with the given [profileId]
         */
        @JvmStatic
        fun countBooks(context: Context, profileId: Long): Int {
            /** Skip other columns by using the "count(*)" trick */
            var result = countRows(context, profileId, LastReadingContract.localClientUri)
            // The drp table is consulted only when the first table has none; counts are not
            // summed.
            if (result == 0)
                result = countRows(context, profileId, LastReadingContract.drpLocalClientUri)
            return result
        }

        /**
         * Returns true if book is recorded in the local db
         */
        @JvmStatic
        fun hasBook(context: Context, profileId: Long, ean: String) : Boolean {
            if(hasLocalRow(context, LastReadingContract.localClientUri, profileId, ean))
                return true
            if(hasLocalRow(context, LastReadingContract.drpLocalClientUri, profileId, ean))
                return true
            return false
        }

        /**
         * Returns true if book is recorded in the cloud client table
         */
        @JvmStatic
        fun hasCloudBook(context: Context, profileId: Long, ean: String) : Boolean {
            val contentUri = LastReadingContract.lastReadingClientUri
            return hasLocalRow(context, contentUri, profileId, ean)
        }

        /**
         * Records a book with an initial reading position and sends it to the cloud
         */
        @JvmStatic
        fun recordBook(context: Context, ean: String, isSideloaded: Boolean) {
            val resolver = context.contentResolver
            val profileId = ProfileHelper.getCurrentProfile(resolver).id

            // check if already stored in the cloud client table
            if(hasCloudBook(context, profileId, ean))
            {
                return
            }

            // double check local table rows
            if(hasBook(context, profileId, ean))
            {
                return
            }

            val now = System.currentTimeMillis()
            // Pushed only after the local check, so a position already kept on this device is not
            // overwritten in the cloud with offset 0, page 1. Flags are 1 for sideloaded.
            pushProgress(context, ean,
                profileId,
                0, 1,
                if (isSideloaded) 1 else 0,
                false, now)

            val contentUri = LastReadingContract.localClientUri
            // insert if not exist, otherwise reset the position
            if(countRows(context, profileId, contentUri, ean) == 0) {
                resolver.insert(
                    contentUri, ContentValues().apply {
                        put("offsetrmsdk", 0)
                        put("pagenumber", 1)
                        put("lastupdated", now)
                        put("bookdna", if(isSideloaded) 1 else 0)
                        put("markAsRead", false)
                        put("ean", ean)
                        put("profileId", profileId)
                    })
            } else {
                resolver.update(
                    contentUri, ContentValues().apply {
                        put("offsetrmsdk", 0)
                        put("pagenumber", 1)
                        put("lastupdated", now)
                    }, "profileId=? AND ean=?" , arrayOf(profileId.toString(), ean))
            }

            // Reached only after a local insert or update, so the next read of this ean and
            // profile is not served from the cache.
            ProductCache.evict(ean, profileId)
        }
    }
}
