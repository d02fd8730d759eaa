package app.model

import android.database.Cursor

internal object TitleBinder : (Item, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.TITLE.getColumnName())
    if (idx != -1) {
        // The title column is written to sortTitle for every item type.
        item.sortTitle = cursor.getString(idx)
    }
}
