package app.model

import android.database.Cursor

object BarcodeBinder : (Item, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.BARCODE.getColumnName())
    if (idx != -1) {
        when (item.itemType) {
            // Only discs carry a barcode, and a NULL column is kept as null rather than read as a
            // string.
            MediaType.DISC -> (item as Disc).barcode =
                    if (cursor.isNull(idx)) null
                    else cursor.getString(idx)
            MediaType.TV_SERIES -> { }
            MediaType.TV_SERIES_EPISODE -> { }
            MediaType.MOVIE -> { }
            else -> { }
        }
    }
}
