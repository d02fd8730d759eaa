package app.model

import android.database.Cursor

object AspectRatioBinder : (Item, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.ASPECT_RATIO.getColumnName())
    if (idx != -1) {
        when (item.itemType) {
            // Only discs store an aspect ratio, and it is kept as raw text.
            MediaType.DISC -> (item as Disc).aspectRatio = cursor.getString(idx)
            MediaType.TV_SERIES -> { }
            MediaType.TV_SERIES_EPISODE -> { }
            MediaType.MOVIE -> { }
            else -> { }
        }
    }
}
