package app.model

import android.database.Cursor
import app.core.MediaUtils

object DataChangedBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@DataChangedBinder.bind(p1, p2)
    }

    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.DATA_CHANGED.columnName)
        if (index != -1) {
            // NULL and timestamps rejected by MediaUtils.isTs both set timestamp to null. A
            // missing column leaves it unchanged.
            if (cursor.isNull(index)) {
                item.timestamp = null
            } else {
                val timestamp = cursor.getLong(index)
                item.timestamp = if (MediaUtils.isTs(timestamp)) timestamp else null
            }
        }
    }
}
