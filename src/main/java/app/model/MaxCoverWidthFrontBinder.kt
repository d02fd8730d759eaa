/*
 * Stores the max front cover width column as an int in a disc's coverInfo.maxFrontWidth. Every
 * other item type, and a missing column, is ignored.
 */
package app.model

import android.database.Cursor

object MaxCoverWidthFrontBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@MaxCoverWidthFrontBinder.bind(p1, p2)
    }

    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.MAX_COVER_WIDTH_FRONT.columnName)
        if (index != -1) {
            when (item.itemType) {
                MediaType2.DISC -> (item as Disc).coverInfo.maxFrontWidth = cursor.getInt(index)
                else -> { }
            }
        }
    }
}
