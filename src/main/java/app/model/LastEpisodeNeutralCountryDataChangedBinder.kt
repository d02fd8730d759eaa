/*
 * Reads the last episode neutral country data changed timestamp into a TV series, storing null
 * when the cell is NULL or fails the timestamp check.
 */
package app.model

import android.database.Cursor
import app.core.MediaUtils

object LastEpisodeNeutralCountryDataChangedBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.LAST_EPISODE_NEUTRAL_COUNTRY_DATA_CHANGED.columnName)
    if (idx != -1) {
        when (item.itemType) {
            MediaType2.TV_SERIES -> {
                (item as TvSeries).lastEpisodeNeutralCountryDataChanged =
                        if (cursor.isNull(idx)) null
                        else cursor.getLong(idx)
                        .let { if (MediaUtils.instance.isValidTimestamp(it)) it else null }
            }
            // Movie, disc and episode rows have nothing to set here, so they are passed over.
            MediaType2.MOVIE -> { }
            MediaType2.DISC -> { }
            MediaType2.TV_SERIES_EPISODE -> { }
            else -> TODO("Not implemented for " + item.itemType)
        }
    }
}
