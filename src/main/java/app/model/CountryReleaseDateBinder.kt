/*
 * Sets a movie's countryReleaseDate from the country release date column, read as a long. Other
 * item types are skipped, and an absent column leaves the field as it was.
 */
package app.model

import android.database.Cursor
import app.core.MediaUtils

object CountryReleaseDateBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@CountryReleaseDateBinder.bind(p1, p2)
    }

    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.COUNTRY_RELEASE_DATE.columnName)
        if (index != -1) {
            when (item.itemType) {
                MediaType2.MOVIE -> {
                    (item as MovieItem).countryReleaseDate =
                        if (!cursor.isNull(index)) {
                            val t = cursor.getLong(index)
                            // A NULL cell and a value that MediaUtils.isTs rejects both clear the
                            // date to null rather than keeping an older value.
                            if (MediaUtils.isTs(t)) t else null
                        } else null
                    }
                else -> {}
            }
        }
    }
}
