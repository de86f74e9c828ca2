package app.model2

import androidx.room.Entity

/**
 * Parent table of highlights, so deleting a book row also deletes its highlights.
 */
@Entity(tableName = "books")
abstract class BookEntity {
}
