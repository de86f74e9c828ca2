/*
 * Queries and seeds last-reading-point rows through the LastReadingPointProviderAPI content
 * provider, for each profile and book ean. The existence checks and counts run count(*) queries
 * against the sync URI or the two local URIs. writeLRPIfNotExist combines them: it stops if the
 * sync store already has a valid position, broadcasts a default position to the cloud, then
 * inserts or updates the local row unless a valid one is already there. Each query closes its
 * cursor and treats a null cursor or an empty result as zero.
 */
package com.bn.nook.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.bn.nook.model.profile.Profile
import com.lorvoro.lib.nookinterfaces.LastReadingPointProviderAPI
import com.lorvoro.util.AndroidUtils

class LRPUtils {
    companion object {
        @JvmStatic
        fun isLRPExistInSyncDB(context: Context, profileId: Long, ean: String): Boolean {
            return isLRPExist(
                context,
                LastReadingPointProviderAPI.CONTENT_URI_CLIENT,
                profileId,
                ean
            )
        }

        /**
         * The plain local table is checked first, and the DRP table only if the first has no valid
         * row.
         */
        @JvmStatic
        fun isLRPExistInLocalDB(context: Context, profileId: Long, ean: String): Boolean {
            return (isLRPExist(
                context,
                LastReadingPointProviderAPI.CONTENT_URI_CLIENT_LOCAL, profileId, ean
            )
                    || isLRPExist(
                context,
                LastReadingPointProviderAPI.CONTENT_URI_CLIENT_LOCAL_DRP, profileId, ean
            ))
        }

        private fun isLRPExist(context: Context, uri: Uri, profileId: Long, ean: String): Boolean {
            val resolver = context.contentResolver
            val projection = arrayOf("count(*) AS count")
            // A row counts only when its rmsdk offset is non-empty and offset and page number are
            // not both '0'. For example, offset '0' with page '0' is ignored, while offset '0'
            // with page '5' counts. The ean goes in as a bound argument, while profileId is
            // written into the text.
            val selection =
                "ean =? AND profileId=" + profileId + " AND offsetrmsdk NOT LIKE '' AND (offsetrmsdk NOT LIKE '0' OR pagenumber NOT LIKE '0')"
            val selectionArgs = arrayOf(ean)
            var cursor = resolver.query(uri, projection, selection, selectionArgs, null)
            var count = 0
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0)
                }
                cursor.close()
            }
            return count != 0
        }

        @JvmStatic
        fun getCountOfLocalLRP(context: Context, profileId: Long): Int {
            var count = getCountOfLRP(
                context, profileId,
                LastReadingPointProviderAPI.CONTENT_URI_CLIENT_LOCAL
            )
            // The DRP table is consulted only when the plain local table has no rows for the
            // profile, so the result comes from one table and is never a sum of both.
            if (count == 0) {
                count = getCountOfLRP(
                    context, profileId,
                    LastReadingPointProviderAPI.CONTENT_URI_CLIENT_LOCAL_DRP
                )
            }
            return count
        }

        private fun getCountOfLRP(
            context: Context,
            profileId: Long,
            uri: Uri,
            vararg eanArray: String?
        ): Int {
            val resolver = context.contentResolver
            val projection = arrayOf("count(*) AS count")
            // With no eans the count covers every row of the profile, valid or not. Otherwise the
            // eans are formatted by FormatUtils into an IN list added to the filter.
            val selection = "profileId=?" +
                    if (eanArray.isEmpty()) "" else " AND ean IN (" + FormatUtils.toSqlEscapeCommaSeparatedString(
                        eanArray.toList()
                    ) + ")"
            val selectionArgs = arrayOf(profileId.toString())
            val cursor = resolver.query(uri, projection, selection, selectionArgs, null)
            var count = 0
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0)
                }
                cursor.close()
            }
            return count
        }

        /**
         * Sends a default read position to the cloud if the sync DB has none for the given [ean],
         * then writes it to the local DB if the local DB has none either.
         *
         * @param ean book ean
         */
        @JvmStatic
        fun writeLRPIfNotExist(context: Context, ean: String, isBookDnaDrp: Boolean) {
            val resolver = context.contentResolver
            val profileId = Profile.getCurrentProfileInfo(resolver).id
            // The default position is offset 0, page 1, not marked as read.
            val rmsdkOffset = 0
            val pageNumber = 1
            val isMarkAsRead = false

            if (isLRPExistInSyncDB(context, profileId, ean)) return
            // The cloud broadcast and the local row share this one timestamp.
            val lastUpdated = System.currentTimeMillis()
            sendLRPToCloud(
                context, ean, profileId, rmsdkOffset,
                pageNumber, if (isBookDnaDrp) 1 else 0, isMarkAsRead, lastUpdated
            )

            if (isLRPExistInLocalDB(context, profileId, ean)) return
            // This count skips the validity filter. A row that exists but failed the check above,
            // such as one with an empty offset or with offset and page both '0', is updated in
            // place rather than duplicated. A new row with bookdna, markAsRead, ean and profileId
            // is inserted only when no row for this ean exists.
            if (getCountOfLRP(
                    context, profileId,
                    LastReadingPointProviderAPI.CONTENT_URI_CLIENT_LOCAL,
                    ean
                ) == 0
            ) {
                val vals = ContentValues()
                vals.put("offsetrmsdk", rmsdkOffset)
                vals.put("pagenumber", pageNumber)
                vals.put("lastupdated", lastUpdated)
                vals.put("bookdna", if (isBookDnaDrp) 1 else 0)
                vals.put("markAsRead", isMarkAsRead)
                vals.put("ean", ean)
                vals.put("profileId", profileId)
                resolver.insert(LastReadingPointProviderAPI.CONTENT_URI_CLIENT_LOCAL, vals)
            } else {
                // The update leaves bookdna and markAsRead unchanged.
                val vals = ContentValues()
                vals.put("offsetrmsdk", rmsdkOffset)
                vals.put("pagenumber", pageNumber)
                vals.put("lastupdated", lastUpdated)
                resolver.update(
                    LastReadingPointProviderAPI.CONTENT_URI_CLIENT_LOCAL,
                    vals, "profileId=? AND ean=?",
                    arrayOf(profileId.toString(), ean)
                )
            }
        }

        private fun sendLRPToCloud(
            context: Context, ean: String, profileId: Long,
            rmsdkOffset: Int,
            pageNumber: Int,
            isBookDna: Int,
            isMarkAsRead: Boolean,
            lastUpdated: Long
        ) {
            try {
                // Without a connection nothing is sent, and the caller still goes on to the local
                // write. Any exception while building or sending the broadcast is swallowed.
                if (!SystemUtils.isConnected()) {
                    return
                }
                val intent = Intent("com.bn.nook.intent.action.do.set.readposition")
                intent.putExtra("com.bn.intent.extra.setreadposition.ean", ean)
                // The offset is sent as a String extra, while the page number and bookdna flag are
                // sent as Ints.
                intent.putExtra(
                    "com.bn.intent.extra.setreadposition.rmsdkoffset",
                    rmsdkOffset.toString()
                )
                intent.putExtra("com.bn.intent.extra.setreadposition.pagenumber", pageNumber)
                intent.putExtra("com.bn.intent.extra.setreadposition.bookdna", isBookDna)
                intent.putExtra("com.bn.intent.extra.setreadposition.timestamp", lastUpdated)
                intent.putExtra("com.bn.intent.extra.setreadposition.profileid", profileId)
                intent.putExtra("com.bn.intent.extra.setreadposition.markasread", isMarkAsRead)
                AndroidUtils.sendBroadcastForO(context, intent)
            } catch (_: Exception) {
            }
        }
    }
}
