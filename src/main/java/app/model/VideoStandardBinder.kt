/*
 * For Disc items, maps the stored video standard string to a VideoStandard through
 * VideoStandard.LOOKUP.fromValue; other types ignore the column.
 */
package app.model

import android.database.Cursor

object VideoStandardBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.VIDEO_STANDARD.columnName)
    /**
     * Index -1 means the cursor lacks this column, so nothing is read.
     */
    if (idx != -1) {
        when (item.itemType) {
            MediaType2.DISC -> (item as Disc).videoStandard =
                    VideoStandard.LOOKUP.fromValue(cursor.getString(idx))
            MediaType2.TV_SERIES -> { }
            MediaType2.TV_SERIES_EPISODE -> { }
            MediaType2.MOVIE -> { }
            else -> { }
        }
    }
}
