/*
 * Copies the YouTube trailer column into a movie's youtubeTrailerId. Non-movie items and cursors
 * lacking the column are left unchanged.
 */
package app.model

import android.database.Cursor

object YoutubeTrailerBinder : (BaseCollectionItem, Cursor) -> Unit {
    /**
     * Lets the object be passed wherever a (BaseCollectionItem, Cursor) -> Unit function is
     * expected, forwarding both arguments to bind.
     */
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@YoutubeTrailerBinder.bind(p1, p2)
    }

    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.YOUTUBE_TRAILER.columnName)
        if (index != -1) {
            when (item.itemType) {
                MediaType2.MOVIE -> (item as MovieItem).youtubeTrailerId = cursor.getString(index)
                else -> { }
            }
        }
    }
}
