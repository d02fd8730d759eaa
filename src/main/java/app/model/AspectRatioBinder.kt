/*
 * Reads the aspect ratio string from a cursor row into a Disc item; every other item type leaves
 * the column unread.
 */
package app.model

import android.database.Cursor

object AspectRatioBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.ASPECT_RATIO.columnName)
    /**
     * getColumnIndex returns -1 when the cursor lacks the column, so the row is skipped.
     */
    if (idx != -1) {
        when (item.itemType) {
            MediaType2.DISC -> (item as Disc).aspectRatio = cursor.getString(idx)
            MediaType2.TV_SERIES -> { }
            MediaType2.TV_SERIES_EPISODE -> { }
            MediaType2.MOVIE -> { }
            else -> { }
        }
    }
}
