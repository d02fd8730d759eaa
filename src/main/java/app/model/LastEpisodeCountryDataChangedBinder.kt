/*
 * Reads the last episode country data changed timestamp into a TV series, using null for SQL NULL
 * or a value MediaUtils rejects as a timestamp.
 */
package app.model

import android.database.Cursor
import app.core.MediaUtils

object LastEpisodeCountryDataChangedBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->

    val idx = cursor.getColumnIndex(ItemColumn.LAST_EPISODE_COUNTRY_DATA_CHANGED.columnName)
    if (idx != -1) {
        when (item.itemType) {
            MediaType2.TV_SERIES -> {
                (item as TvSeries).lastEpisodeCountryDataChanged =
                        if (cursor.isNull(idx)) null
                        else cursor.getLong(idx)
                        .let { if (MediaUtils.instance.isValidTimestamp(it)) it else null }
            }
            // Movies, discs and episodes have nothing to set here, so the column is passed over.
            MediaType2.MOVIE -> { }
            MediaType2.DISC -> { }
            MediaType2.TV_SERIES_EPISODE -> { }
            else -> TODO("Not implemented for " + item.itemType)
        }
    }
}
