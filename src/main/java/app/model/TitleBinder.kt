/*
 * Copies the title column, when the cursor has it, into the item's sortTitle.
 */
package app.model

import android.database.Cursor

internal object TitleBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.TITLE.columnName)
    if (idx != -1) {
        item.sortTitle = cursor.getString(idx)
    }
}
