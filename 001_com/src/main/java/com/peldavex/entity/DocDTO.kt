/*
 * Holds one document row read from a Cursor, with every column as a nullable property. The
 * companion's private Key enum maps each property to its column name. from reads the cursor's
 * current row through the DTO getters, and projection joins all the enum's column names. Because
 * both come from the same enum, a column added to the enum appears in the projection, but from and
 * the constructor must be updated by hand.
 */
package com.peldavex.entity

import android.database.Cursor
import androidx.compose.runtime.internal.StabilityInferred

/**
 * Every property is nullable because the DTO getters return null for missing columns and SQL NULL
 * values.
 */
@StabilityInferred(parameters = 1)
public class DocDTO(
    val _id: String?,
    val ean: String?,
    val _data: String?,
    val _size: Long?,
    val productType: Int?,
    val mimeType: String?,
    val lockerStatus: Int?,
    val title: String?,
    val authors: String?,
    val mainAuthorFirstName: String?,
    val mainAuthorMiddleName: String?,
    val mainAuthorLastName: String?,
    val publisher: String?,
    val dateAdded: Long?,
    val dateModified: Long?,
    val datePublished: Long?,
    val thumbImage: String?,
    val coverImage: String?,
    val launcherType: String?,
    val shortSynopsis: String?,
    val pageCount: Int?,
) {
    public companion object {
        /**
         * The entry order sets the column order in projection. It does not need to match the
         * constructor's parameter order, because from names each key explicitly.
         */
        private enum class Key(override val columnName: String) : DTO.Key {
            ID("_id"),
            EAN("ean"),
            Data("_data"),
            Size("_size"),
            ProductType("product_type"),
            MimeType("mime_type"),
            LockerStatus("locker_status"),
            Title("title"),
            Authors("authors"),
            MainAuthorFirstName("mainAuthorFirstName"),
            MainAuthorMiddleName("mainAuthorMiddleName"),
            MainAuthorLastName("mainAuthorLastName"),
            Publisher("publisher"),
            DateAdded("date_added"),
            DateModified("date_modified"),
            DatePublished("date_published"),
            ThumbImage("thumb_image"),
            CoverImage("cover_image"),
            LauncherType("launcher_type"),
            ShortSynopsis("short_synopsis"),
            PageCount("page_count"),
        }

        /**
         * Reads only the row the cursor is currently on, so the caller must move the cursor to a
         * valid row first. Arguments are passed by position, so swapping two keys of the same type
         * would still compile but fill the wrong properties.
         */
        public fun from(cursor: Cursor): DocDTO {
            return DocDTO(
                DTO.getString(cursor, Key.ID),
                DTO.getString(cursor, Key.EAN),
                DTO.getString(cursor, Key.Data),
                DTO.getLong(cursor, Key.Size),
                DTO.getInt(cursor, Key.ProductType),
                DTO.getString(cursor, Key.MimeType),
                DTO.getInt(cursor, Key.LockerStatus),
                DTO.getString(cursor, Key.Title),
                DTO.getString(cursor, Key.Authors),
                DTO.getString(cursor, Key.MainAuthorFirstName),
                DTO.getString(cursor, Key.MainAuthorMiddleName),
                DTO.getString(cursor, Key.MainAuthorLastName),
                DTO.getString(cursor, Key.Publisher),
                DTO.getLong(cursor, Key.DateAdded),
                DTO.getLong(cursor, Key.DateModified),
                DTO.getLong(cursor, Key.DatePublished),
                DTO.getString(cursor, Key.ThumbImage),
                DTO.getString(cursor, Key.CoverImage),
                DTO.getString(cursor, Key.LauncherType),
                DTO.getString(cursor, Key.ShortSynopsis),
                DTO.getInt(cursor, Key.PageCount),
            )
        }

        /**
         * Computed once, on first access, using the default synchronized lazy mode. The result
         * starts "_id,ean,_data,_size,product_type" and follows the enum order through
         * "page_count".
         */
        public val projection: String by lazy {
            DTO.generateProjection(Key.entries.toList())
        }
    }
}
