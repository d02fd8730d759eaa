/*
 * Copies the personal type string into people.type for movies and TV series, the only item types
 * this binder writes to.
 */
package app.model

import android.database.Cursor

object PersonalTypeBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.PERSONAL_TYPE.columnName)
    if (idx != -1) {
        when (item.itemType) {
            MediaType2.MOVIE,
            MediaType2.TV_SERIES -> item.people.type = cursor.getString(idx)
            MediaType2.DISC -> { }
            MediaType2.TV_SERIES_EPISODE -> { }
            else -> { }
        }
    }
}
