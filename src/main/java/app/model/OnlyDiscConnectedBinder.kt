/*
 * Sets people.onlyDiscConnected for TV series and movie items from the integer column, true only
 * for 1; disc and episode items are skipped.
 */
package app.model

import android.database.Cursor

object OnlyDiscConnectedBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.ONLY_DISC_CONNECTED.columnName)
    if (idx != -1) {
        when (item.itemType) {
            MediaType2.TV_SERIES -> (item as TvSeries).people.onlyDiscConnected = cursor.getInt(idx) == 1
            MediaType2.MOVIE -> (item as MovieItem).people.onlyDiscConnected = cursor.getInt(idx) == 1
            MediaType2.DISC -> { }
            MediaType2.TV_SERIES_EPISODE -> { }
            else -> TODO("Not implemented for " + item.itemType)
        }
    }
}
