/*
 * For Disc items, writes the no-subtitles integer column into subtitles.enabled, true when the
 * stored value is 1; other item types are skipped.
 */
package app.model

import android.database.Cursor

object IsNoSubtitlesBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.IS_NO_SUBTITLES.columnName)
    if (idx != -1) {
        when (item.itemType) {
            MediaType2.DISC -> (item as Disc).subtitles.enabled = cursor.getInt(idx) == 1
            MediaType2.TV_SERIES -> { }
            MediaType2.TV_SERIES_EPISODE -> { }
            MediaType2.MOVIE -> { }
            else -> { }
        }
    }
}
