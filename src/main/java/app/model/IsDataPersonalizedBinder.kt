/*
 * Sets a Disc's dataPersonalized flag from the integer column, true only when it holds 1; non-disc
 * items leave the column unread.
 */
package app.model

import android.database.Cursor

object IsDataPersonalizedBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.IS_DATA_PERSONALIZED.columnName)
    if (idx != -1) {
        when (item.itemType) {
            MediaType2.DISC -> (item as Disc).dataPersonalized = cursor.getInt(idx) == 1
            MediaType2.TV_SERIES -> { }
            MediaType2.TV_SERIES_EPISODE -> { }
            MediaType2.MOVIE -> { }
            else -> { }
        }
    }
}
