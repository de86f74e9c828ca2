/*
 * Reads one database row into an immutable value whose fields are all nullable. The companion's
 * private Key enum pairs each field with a column name. That single list drives both the
 * projection string and the per-column reads in from(cursor), so the two stay in step when a key
 * is added or removed.
 */
package com.peldavex.entity

import android.database.Cursor

data class EntitlementDTO(
    val _id: Long?,
    val profileId: Long?,
    val ean: String?,
    val productType: Int?,
    val lastAccessedDate: Long?,
    val sideloadPath: String?,
    val timeAdded: Long?,
    val isSideloaded: Boolean?,
    val pageNumber: Int?,
    val markAsRead: Boolean?,
    val offsetRMSDK: String?,
) {
    companion object {

        /**
         * Built on first access and then reused; Key.entries lists constants in declaration order,
         * so the projection follows the enum's order.
         */
        val projection: String by lazy {
            DTO.generateProjection(Key.entries.toList())
        }

        /**
         * Each getter looks up its column by the key's name, so the order of these arguments does
         * not need to match the projection's order.
         */
        fun from(cursor: Cursor) = EntitlementDTO(
            _id = DTO.getLong(cursor, Key.ID),
            profileId = DTO.getLong(cursor, Key.ProfileId),
            ean = DTO.getString(cursor, Key.EAN),
            productType = DTO.getInt(cursor, Key.ProductType),
            lastAccessedDate = DTO.getLong(cursor, Key.LastAccessedDate),
            sideloadPath = DTO.getString(cursor, Key.SideloadPath),
            timeAdded = DTO.getLong(cursor, Key.TimeAdded),
            isSideloaded = DTO.getBoolean(cursor, Key.IsSideloaded),
            pageNumber = DTO.getInt(cursor, Key.PageNumber),
            markAsRead = DTO.getBoolean(cursor, Key.MarkAsRead),
            offsetRMSDK = DTO.getString(cursor, Key.OffsetRMSDK),
        )

        /**
         * Changing a constant's string changes which column is both projected and read; renaming
         * the constant itself only affects this file.
         */
        private enum class Key(override val columnName: String) : DTO.Key {
            ID("_id"),
            ProfileId("profileId"),
            EAN("ean"),
            ProductType("product_type"),
            LastAccessedDate("last_accessed_date"),
            SideloadPath("sideload_path"),
            TimeAdded("time_added"),
            IsSideloaded("isSideLoaded"),
            PageNumber("pagenumber"),
            MarkAsRead("markasread"),
            OffsetRMSDK("offsetrmsdk"),
        }
    }
}
