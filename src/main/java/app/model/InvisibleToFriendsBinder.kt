/*
 * Sets people.invisibleToFriends from the integer column; only 1 gives true, any other value gives
 * false.
 */
package app.model

import android.database.Cursor

object InvisibleToFriendsBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.INVISIBLE_TO_FRIENDS.columnName)
    if (idx != -1) {
        item.people.invisibleToFriends = cursor.getInt(idx) == 1
    }
}
