/*
 * Reads the last episode language data changed timestamp into a TV series; a SQL NULL and an
 * invalid timestamp both become null.
 */
package app.model

import android.database.Cursor
import app.core.MediaUtils

object LastEpisodeLanguageDataChangedBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.LAST_EPISODE_LANGUAGE_DATA_CHANGED.columnName)
    if (idx != -1) {
        when (item.itemType) {
            // The long is kept only when isValidTimestamp accepts it.
            MediaType2.TV_SERIES -> (item as TvSeries).lastEpisodeLanguageDataChanged =
                    if (cursor.isNull(idx)) null
                    else cursor.getLong(idx)
                            .let { if (MediaUtils.instance.isValidTimestamp(it)) it else null }
            // The other listed item types skip the column without error.
            MediaType2.MOVIE -> { }
            MediaType2.DISC -> { }
            MediaType2.TV_SERIES_EPISODE -> { }
            else -> TODO("Not implemented for " + item.itemType)
        }
    }
}
