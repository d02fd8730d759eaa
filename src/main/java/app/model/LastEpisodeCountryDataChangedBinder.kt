package app.model

import android.database.Cursor
import app.core.MediaUtils

object LastEpisodeCountryDataChangedBinder : (Item, Cursor) -> Unit by { item, cursor ->

    val idx = cursor.getColumnIndex(ItemColumn.LAST_EPISODE_COUNTRY_DATA_CHANGED.getColumnName())
    if (idx != -1) {
        when (item.itemType) {
            // Only TV series record this time. NULL stays null, and a stored number that
            // isValidTimestamp rejects is also turned into null.
            MediaType.TV_SERIES -> {
                (item as TvSeries).lastEpisodeCountryDataChanged =
                        if (cursor.isNull(idx)) null
                        else cursor.getLong(idx)
                        .let { if (MediaUtils.instance.isValidTimestamp(it)) it else null }
            }
            MediaType.MOVIE -> { }
            MediaType.DISC -> { }
            MediaType.TV_SERIES_EPISODE -> { }
            else -> TODO("Not implemented for " + item.itemType)
        }
    }
}
