/*
 * Stores the xbmc paths column in item.people.xbmcPaths for any item type; a cursor without the
 * column changes nothing.
 */
package app.model

import android.database.Cursor

object XbmcPathsBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@XbmcPathsBinder.bind(p1, p2)
    }

    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.XBMC_PATHS.columnName)
        if (index != -1) {
            item.people.xbmcPaths = cursor.getString(index)
        }
    }
}
