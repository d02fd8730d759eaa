/*
 * Copies the condition column from the current cursor row into item.people.condition for movies
 * and discs. Other item types are left untouched.
 */
package app.model

import android.database.Cursor

object ConditionBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(p1: BaseCollectionItem, p2: Cursor) {
        this@ConditionBinder.bind(p1, p2)
    }

    fun bind(item: BaseCollectionItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemColumn.CONDITION.columnName)
        // getColumnIndex returns -1 when the query lacks the column, so a missing column changes
        // nothing.
        if (index != -1) {
            when (item.itemType) {
                MediaType2.MOVIE -> {
                    item.people.condition = cursor.getString(index)
                }
                MediaType2.DISC -> {
                    item.people.condition = cursor.getString(index)
                }
                else -> { }
            }
        }
    }
}
