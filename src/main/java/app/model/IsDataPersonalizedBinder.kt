package app.model

import android.database.Cursor

object IsDataPersonalizedBinder : (Item, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.IS_DATA_PERSONALIZED.getColumnName())
    if (idx != -1) {
        when (item.itemType) {
            // Disc-only flag: the stored integer 1 means true and any other value false.
            MediaType.DISC -> (item as Disc).dataPersonalized = cursor.getInt(idx) == 1
            MediaType.TV_SERIES -> { }
            MediaType.TV_SERIES_EPISODE -> { }
            MediaType.MOVIE -> { }
            else -> { }
        }
    }
}
