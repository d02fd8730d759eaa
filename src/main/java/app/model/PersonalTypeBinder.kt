package app.model

import android.database.Cursor

object PersonalTypeBinder : (Item, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.PERSONAL_TYPE.getColumnName())
    if (idx != -1) {
        when (item.itemType) {
            // Movies and TV series share this value, and discs and episodes ignore it.
            MediaType.MOVIE,
            MediaType.TV_SERIES -> item.people.personalType = cursor.getString(idx)
            MediaType.DISC -> { }
            MediaType.TV_SERIES_EPISODE -> { }
            else -> { }
        }
    }
}
