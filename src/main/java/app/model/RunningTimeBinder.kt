/*
 * Reads the running time column as an int and stores it in item.count for every item type, if the
 * column is present.
 */
package app.model

import android.database.Cursor

object RunningTimeBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@RunningTimeBinder.bind(p1, p2)
    }

    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.RUNNING_TIME.columnName)
        if (index != -1) {
            item.count = cursor.getInt(index)
        }
    }
}
