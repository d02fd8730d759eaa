/*
 * Reads the release date of a Disc item as a long, giving null when the cell is NULL or MediaUtils
 * rejects it as a timestamp.
 */
package app.model

import android.database.Cursor
import app.core.MediaUtils

object ReleaseDateBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.RELEASE_DATE.columnName)
    if (idx != -1) {
        when (item.itemType) {
            MediaType2.DISC -> (item as Disc).releaseDate =
                if (cursor.isNull(idx)) null
                else cursor.getLong(idx)
                    .let { if (MediaUtils.instance.isValidTimestamp(it)) it else null }
            // Other item types ignore the column.
            MediaType2.TV_SERIES -> { }
            MediaType2.TV_SERIES_EPISODE -> { }
            MediaType2.MOVIE -> { }
            else -> { }
        }
    }
}
