/*
 * For Disc items, sets credits.personsInherited to true when the column holds 1 and false
 * otherwise; other item types ignore the column.
 */
package app.model

import android.database.Cursor

object IsPersonsInheritedBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.IS_PERSONS_INHERITED.columnName)
    if (idx != -1) {
        when (item.itemType) {
            MediaType2.DISC -> (item as Disc).credits.personsInherited = cursor.getInt(idx) == 1
            MediaType2.TV_SERIES -> { }
            MediaType2.TV_SERIES_EPISODE -> { }
            MediaType2.MOVIE -> { }
            else -> { }
        }
    }
}
