/*
 * Parses the neutral fields column, ItemColumn names joined by "-=-", into neutralDataFields for a
 * movie or loadedCountryFields for a series. Episodes and discs skip it, and other item types
 * throw NotImplementedError.
 */
package app.model

import android.database.Cursor

object NeutralFieldsBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@NeutralFieldsBinder.bind(p1, p2)
    }

    // The column holds ItemColumn names joined by "-=-".
    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.NEUTRAL_FIELDS.columnName)
        if (index != -1) {
            when (item.itemType) {
                MediaType2.MOVIE -> {
                    (item as MovieItem).neutralDataFields.clear()
                    val px = cursor.getString(index)
                    if (!px.isNullOrEmpty()) {
                        // For example, "STATUS-=-CONDITION" yields STATUS then CONDITION; each
                        // token goes through ItemColumn.valueOf, so it must be an exact constant
                        // name.
                        val tokens = px.split("-=-")
                        for (token in tokens) {
                            (item as MovieItem).neutralDataFields.add(ItemColumn.valueOf(token))
                        }
                    }
                }
                MediaType2.TV_SERIES -> {
                    (item as TvSeries).loadedCountryFields.clear()
                    val px = cursor.getString(index)
                    if (!px.isNullOrEmpty()) {
                        val tokens = px.split("-=-")
                        for (token in tokens) {
                            (item as TvSeries).loadedCountryFields.add(ItemColumn.valueOf(token))
                        }
                    }
                }
                MediaType2.TV_SERIES_EPISODE -> {
                }
                MediaType2.DISC -> {
                }
                else -> TODO("Not implemented for ${item.itemType}")
            }
        }
    }
}
