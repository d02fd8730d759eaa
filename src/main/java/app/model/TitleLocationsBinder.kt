package app.model

import android.database.Cursor

object TitleLocationsBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@TitleLocationsBinder.bind(p1, p2)
    }

    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.TITLE_LOCATIONS.columnName)
        if (index != -1) {
            // Applies to every item type; the column's text is stored as sortKey.
            val str = cursor.getString(index)
            item.sortKey = str
        }
    }
}
