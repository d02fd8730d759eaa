package app.model

import android.database.Cursor

object ExtraFeaturesBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@ExtraFeaturesBinder.bind(p1, p2)
    }

    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.EXTRA_FEATURES.columnName)
        if (index != -1) {
            // Only discs use the column, storing it as extraFeatures. The other three types ignore it,
            // and any further itemType throws NotImplementedError.
            when (item.itemType) {
                MediaType2.TV_SERIES_EPISODE -> {
                }
                MediaType2.TV_SERIES -> {
                }
                MediaType2.MOVIE -> {
                }
                MediaType2.DISC -> {
                    (item as Disc).extraFeatures = cursor.getString(index)
                }
                else -> TODO("Not implemented for ${item.itemType}")
            }
        }
    }
}
