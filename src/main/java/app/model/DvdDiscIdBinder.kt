/*
 * Copies the DVD disc ID column into a TV series episode's dvdDiscId when the column exists.
 */
package app.model

import android.database.Cursor

object DvdDiscIdBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@DvdDiscIdBinder.bind(p1, p2)
    }

    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.DVD_DISC_ID.columnName)
        if (index != -1) {
            when (item.itemType) {
                MediaType2.TV_SERIES -> {
                }
                MediaType2.TV_SERIES_EPISODE -> {
                    (item as TvSeriesEpisode).dvdDiscId = cursor.getString(index)
                }
                MediaType2.MOVIE -> {
                }
                MediaType2.DISC -> {
                }
                else -> TODO("Not implemented for ${item.itemType}")
            }
        }
    }
}
