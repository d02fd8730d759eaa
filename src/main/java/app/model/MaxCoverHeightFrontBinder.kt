/*
 * Stores the max front cover height column, read as an int, in a disc's coverInfo.maxFrontHeight.
 * Non-disc items and cursors without the column are left alone.
 */
package app.model

import android.database.Cursor

object MaxCoverHeightFrontBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@MaxCoverHeightFrontBinder.bind(p1, p2)
    }

    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.MAX_COVER_HEIGHT_FRONT.columnName)
        if (index != -1) {
            when (item.itemType) {
                MediaType2.DISC -> (item as Disc).coverInfo.maxFrontHeight = cursor.getInt(index)
                else -> { }
            }
        }
    }
}
