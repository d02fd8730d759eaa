/*
 * Reads the DVD episode number column as a double into a TV series episode's dvdEpisodeNumber when
 * the column is present.
 */
package app.model

import android.database.Cursor

object DvdEpisodeNumberBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@DvdEpisodeNumberBinder.bind(p1, p2)
    }

    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.DVD_EPISODE_NUMBER.columnName)
        if (index != -1) {
            when (item.itemType) {
                MediaType2.TV_SERIES -> {
                }
                MediaType2.TV_SERIES_EPISODE -> {
                    (item as TvSeriesEpisode).dvdEpisodeNumber = cursor.getDouble(index)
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
