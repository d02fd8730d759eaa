package app.model

import android.database.Cursor

/**
 * Missing column (index -1) leaves the item unchanged.
 */
object OnlyDiscConnectedBinder : (Item, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.ONLY_DISC_CONNECTED.getColumnName())
    if (idx != -1) {
        when (item.itemType) {
            // Stored as an integer flag: only exactly 1 reads as true, and 0, 2 or -1 give false.
            MediaType.TV_SERIES -> (item as TvSeries).people.onlyDiscConnected = cursor.getInt(idx) == 1
            MediaType.MOVIE -> (item as Movie).people.onlyDiscConnected = cursor.getInt(idx) == 1
            MediaType.DISC -> { }
            MediaType.TV_SERIES_EPISODE -> { }
            else -> TODO("Not implemented for " + item.itemType)
        }
    }
}
