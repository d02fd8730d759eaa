package app.model

import android.database.Cursor

object IsPersonsInheritedBinder : (Item, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.IS_PERSONS_INHERITED.getColumnName())
    if (idx != -1) {
        when (item.itemType) {
            // Disc-only flag under credits: the stored value 1 means true and anything else false.
            MediaType.DISC -> (item as Disc).credits.personsInherited = cursor.getInt(idx) == 1
            MediaType.TV_SERIES -> { }
            MediaType.TV_SERIES_EPISODE -> { }
            MediaType.MOVIE -> { }
            else -> { }
        }
    }
}
