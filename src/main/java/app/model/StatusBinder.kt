/*
 * Copies the status column into the status field of a TV series or a movie when the cursor has it.
 */
package app.model

import android.database.Cursor

object StatusBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@StatusBinder.bind(p1, p2)
    }

    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.STATUS.columnName)
        if (index != -1) {
            when (item.itemType) {
                MediaType2.TV_SERIES -> (item as TvSeries).status = cursor.getString(index)
                MediaType2.TV_SERIES_EPISODE -> {
                }
                MediaType2.MOVIE -> (item as MovieItem).status = cursor.getString(index)
                MediaType2.DISC -> {
                }
                else -> TODO("Not implemented for ${item.itemType}")
            }
        }
    }
}
