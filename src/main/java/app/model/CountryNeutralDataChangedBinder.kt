/*
 * Reads the country-neutral data changed timestamp into a movie or TV series, storing null for a
 * SQL NULL or for a long that fails the MediaUtils timestamp check; other item types are
 * untouched.
 */
package app.model

import android.database.Cursor
import app.core.MediaUtils

object CountryNeutralDataChangedBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.COUNTRY_NEUTRAL_DATA_CHANGED.columnName)
    if (idx != -1) {
        when (item.itemType) {
            MediaType2.MOVIE -> {
                (item as MovieItem).countryNeutralDataChanged =
                    if (cursor.isNull(idx)) null
                    else cursor.getLong(idx)
                    .let { if (MediaUtils.instance.isValidTimestamp(it)) it else null }
            }
            // TV series keep this column in a property with a different word order,
            // neutralCountryDataChanged.
            MediaType2.TV_SERIES -> {
                (item as TvSeries).neutralCountryDataChanged =
                    if (cursor.isNull(idx)) null
                    else cursor.getLong(idx)
                    .let { if (MediaUtils.instance.isValidTimestamp(it)) it else null }
            }
            else -> { }
        }
    }
}
