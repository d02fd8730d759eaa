/*
 * Stores the dune paths column in item.people.dunePaths for every item type, and does nothing when
 * the cursor has no such column.
 */
package app.model

import android.database.Cursor

object DunePathsBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@DunePathsBinder.bind(p1, p2)
    }

    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.DUNE_PATHS.columnName)
        if (index != -1) {
            item.people.dunePaths = cursor.getString(index)
        }
    }
}
