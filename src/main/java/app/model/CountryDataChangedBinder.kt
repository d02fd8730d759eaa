/*
 * Reads the country data changed timestamp into movie, TV series or episode items; a SQL NULL, or
 * a long that MediaUtils does not accept as a valid timestamp, is stored as null.
 */
package app.model

import android.database.Cursor
import app.core.MediaUtils

object CountryDataChangedBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.COUNTRY_DATA_CHANGED.columnName)
    if (idx != -1) {
        when (item.itemType) {
            // Each branch casts the item by its itemType tag, so the tag must match the item's
            // concrete class or the cast throws.
            MediaType2.MOVIE -> {
                (item as MovieItem).countryDataChanged =
                    if (cursor.isNull(idx)) null
                    else cursor.getLong(idx)
                    .let { if (MediaUtils.instance.isValidTimestamp(it)) it else null }
            }
            MediaType2.TV_SERIES -> {
                (item as TvSeries).countryDataChanged =
                    if (cursor.isNull(idx)) null
                    else cursor.getLong(idx)
                    .let { if (MediaUtils.instance.isValidTimestamp(it)) it else null }
            }
            // Same conversion as the branches above: a NULL cell and an invalid long both end up
            // as null.
            MediaType2.TV_SERIES_EPISODE -> {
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
