/*
 * Reads the country parental description column and stores it on a movie's parentalRating. Every
 * other item type, and a cursor without that column, is ignored.
 */
package app.model

import android.database.Cursor

object CountryParentalDescriptionBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@CountryParentalDescriptionBinder.bind(p1, p2)
    }

    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.COUNTRY_PARENTAL_DESCRIPTION.columnName)
        if (index != -1) {
            when (item.itemType) {
                // This branch relies on itemType MOVIE meaning the item is a MovieItem; otherwise
                // the cast throws.
                MediaType2.MOVIE -> (item as MovieItem).parentalRating.description = cursor.getString(index)
                else -> { }
            }
        }
    }
}
