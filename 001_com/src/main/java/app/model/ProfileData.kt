/*
 * Builds a ProfileData from one row of a cursor, either the current row or a requested position,
 * and reads each column by name. Null strings become empty. Any failure, from a missing column to
 * a bad read, is logged and returns null instead of throwing.
 */
package app.model

import android.database.Cursor
import android.util.Log

class ProfileData(

    val profileId: Long,

    val type: Int,

    val firstName: String,

    val avatarLocalUrl: String,

    private val gender: String,

    val birthDate: Long,

    val luid: String,

    val userId: Long
) {

    companion object {

        @JvmStatic
        fun fromCursor(cursor: Cursor?, target: Int?): ProfileData? {

            if (cursor == null || cursor.isClosed) {
                return null
            }

            if (target == null) {
                // Without a target the cursor must already be on a row. A position before the
                // first row (-1) or past the last one yields null.
                if (cursor.position < 0 || cursor.position >= cursor.count) {
                    return null
                }
            } else {
                val current = cursor.position
                // The move is skipped when the cursor is already there. After a successful move
                // the cursor stays at the target, so callers see its position changed; a failed
                // move returns null.
                if (target != current && !cursor.moveToPosition(target)) {
                    return null
                }
            }

            return try {

                val profileId = cursor.getLong(
                    cursor.getColumnIndexOrThrow("profileId")
                )

                val type = cursor.getInt(
                    cursor.getColumnIndexOrThrow("type")
                )

                val firstName = cursor.getString(
                    cursor.getColumnIndexOrThrow("firstName")
                ) ?: ""

                val avatarLocalUrl = cursor.getString(
                    cursor.getColumnIndexOrThrow("avatarLocalUrl")
                ) ?: ""

                val gender = cursor.getString(
                    cursor.getColumnIndexOrThrow("gender")
                ) ?: ""

                val birthDate = cursor.getLong(
                    cursor.getColumnIndexOrThrow("birthDate")
                )

                val luid = cursor.getString(
                    cursor.getColumnIndexOrThrow("luid")
                ) ?: ""

                // The column name is userid, in lower case.
                val userId = cursor.getLong(
                    cursor.getColumnIndexOrThrow("userid")
                )

                ProfileData(
                    profileId,
                    type,
                    firstName,
                    avatarLocalUrl,
                    gender,
                    birthDate,
                    luid,
                    userId
                )

            } catch (t: Throwable) {
                Log.d("ProfileCursorData", "fromCursor: $t")
                null
            }
        }
    }
}
