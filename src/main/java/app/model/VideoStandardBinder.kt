package app.model

import android.database.Cursor

object VideoStandardBinder : (Item, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.VIDEO_STANDARD.getColumnName())
    if (idx != -1) {
        when (item.itemType) {
            // Only discs use this. The stored text is mapped through VideoStandard.LOOKUP rather
            // than kept as a string.
            MediaType.DISC -> (item as Disc).videoStandard =
                    VideoStandard.LOOKUP.find(cursor.getString(idx))
            MediaType.TV_SERIES -> { }
            MediaType.TV_SERIES_EPISODE -> { }
            MediaType.MOVIE -> { }
            else -> { }
        }
    }
}
