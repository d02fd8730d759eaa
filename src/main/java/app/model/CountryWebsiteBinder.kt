/*
 * Copies the country website column into a movie's countryWebsite. Any other item type, or a
 * cursor lacking the column, leaves the item unchanged.
 */
package app.model

import android.database.Cursor

object CountryWebsiteBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@CountryWebsiteBinder.bind(p1, p2)
    }

    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.COUNTRY_WEBSITE.columnName)
        if (index != -1) {
            when (item.itemType) {
                MediaType2.MOVIE -> (item as MovieItem).countryWebsite = cursor.getString(index)
                else -> { }
            }
        }
    }
}
