package app.model2

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A book that highlights belong to, by its id (the EAN).
 */
@Entity(tableName = "books")
class BookEntity(@PrimaryKey val id: String)
