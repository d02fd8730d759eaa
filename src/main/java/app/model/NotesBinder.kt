/*
 * Copies the notes column, when present in the cursor, into the item's people.notes.
 */
package app.model

import android.database.Cursor

object NotesBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.NOTES.columnName)
    if (idx != -1) {
        item.people.notes = cursor.getString(idx)
    }
}
