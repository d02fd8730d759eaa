/*
 * Reads the DVD season column as an int into a TV series episode's dvdSeason, if the cursor has
 * that column.
 */
package app.model

import android.database.Cursor

object DvdSeasonBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@DvdSeasonBinder.bind(p1, p2)
    }

    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.DVD_SEASON.columnName)
        if (index != -1) {
            when (item.itemType) {
                // Series, movies and discs ignore the column; an itemType outside these four
                // throws NotImplementedError.
                MediaType2.TV_SERIES -> {
                }
                MediaType2.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).dvdSeason = cursor.getInt(index)
                MediaType2.MOVIE -> {
                }
                MediaType2.DISC -> {
                }
                else -> TODO("Not implemented for ${item.itemType}")
            }
        }
    }
}
