package app.model

import android.database.Cursor
import app.core.MediaUtils

object CountryDataChangedBinder : (Item, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.COUNTRY_DATA_CHANGED.getColumnName())
    if (idx != -1) {
        // Movies, TV series and episodes each keep their own field, so each arm casts to its own
        // class. Discs are left unchanged.
        when (item.itemType) {
            // In every arm, a NULL column or a value failing isValidTimestamp becomes null.
            MediaType.MOVIE -> {
                (item as Movie).countryDataChanged =
                    if (cursor.isNull(idx)) null
                    else cursor.getLong(idx)
                    .let { if (MediaUtils.instance.isValidTimestamp(it)) it else null }
            }
            MediaType.TV_SERIES -> {
                (item as TvSeries).countryDataChanged =
                    if (cursor.isNull(idx)) null
                    else cursor.getLong(idx)
                    .let { if (MediaUtils.instance.isValidTimestamp(it)) it else null }
            }
            MediaType.TV_SERIES_EPISODE -> {
                (item as TvSeriesEpisode).countryDataChanged =
                    if (cursor.isNull(idx)) null
                    else cursor.getLong(idx).let {
                        if (MediaUtils.instance.isValidTimestamp(it)) it else null
                    }
            }
            else -> { }
        }
    }
}
