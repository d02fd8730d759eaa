package app.model

import android.database.Cursor

object IsNoSubtitlesBinder : (Item, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.IS_NO_SUBTITLES.getColumnName())
    if (idx != -1) {
        when (item.itemType) {
            // Only discs hold this flag, and only the stored value 1 counts as true.
            MediaType.DISC -> (item as Disc).subtitles.noSubtitles = cursor.getInt(idx) == 1
            MediaType.TV_SERIES -> { }
            MediaType.TV_SERIES_EPISODE -> { }
            MediaType.MOVIE -> { }
            else -> { }
        }
    }
}
