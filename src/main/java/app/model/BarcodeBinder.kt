/*
 * Reads the barcode column into a Disc item, keeping a SQL NULL as null; other item types ignore
 * the column.
 */
package app.model

import android.database.Cursor

object BarcodeBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.BARCODE.columnName)
    if (idx != -1) {
        when (item.itemType) {
            // isNull is checked before getString so that an empty cell is stored as null.
            MediaType2.DISC -> (item as Disc).barcode =
                    if (cursor.isNull(idx)) null
                    else cursor.getString(idx)
            MediaType2.TV_SERIES -> { }
            MediaType2.TV_SERIES_EPISODE -> { }
            MediaType2.MOVIE -> { }
            else -> { }
        }
    }
}
