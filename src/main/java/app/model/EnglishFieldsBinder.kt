/*
 * Parses the English fields column, a list of ItemColumn names, into the matching collection on
 * the item. A series fills loadedTextFields, and an episode or movie fills englishFields. Discs
 * are skipped, and other item types throw NotImplementedError.
 */
package app.model

import android.database.Cursor

object EnglishFieldsBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@EnglishFieldsBinder.bind(p1, p2)
    }

    // The column holds ItemColumn names joined by "-=-".
    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.ENGLISH_FIELDS.columnName)
        if (index != -1) {
            when (item.itemType) {
                MediaType2.TV_SERIES -> {
                    (item as TvSeries).loadedTextFields.clear()
                    val px = cursor.getString(index)
                    if (!px.isNullOrEmpty()) {
                        // For example, "CONDITION-=-STATUS" splits into CONDITION and STATUS;
                        // valueOf needs each token to match an ItemColumn name exactly.
                        val tokens = px.split("-=-")
                        for (token in tokens) {
                            (item as TvSeries).loadedTextFields.add(
                                ItemColumn.valueOf(
                                    token
                                )
                            )
                        }
                    }
                }
                MediaType2.TV_SERIES_EPISODE -> {
                    (item as TvSeriesEpisode).englishFields.clear()
                    val px = cursor.getString(index)
                    if (!px.isNullOrEmpty()) {
                        val tokens = px.split("-=-")
                        for (token in tokens) {
                            (item as TvSeriesEpisode).englishFields.add(ItemColumn.valueOf(token))
                        }
                    }
                }
                MediaType2.MOVIE -> {
                    (item as MovieItem).englishFields.clear()
                    val px = cursor.getString(index)
                    if (!px.isNullOrEmpty()) {
                        val tokens = px.split("-=-")
                        for (token in tokens) {
                            (item as MovieItem).englishFields.add(ItemColumn.valueOf(token))
                        }
                    }
                }
                // Discs neither clear nor fill any field collection.
                MediaType2.DISC -> {

                }
                else -> TODO("Not implemented for ${item.itemType}")
            }
        }
    }
}
