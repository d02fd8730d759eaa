/*
 * Copies the actually-loaded-actors column, when the cursor has it, into the item's credits
 * actorLimit.
 */
package app.model

import android.database.Cursor

object ActuallyLoadedActorsBinder : (BaseCollectionItem, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.ACTUALLY_LOADED_ACTORS.columnName)
    if (idx != -1) {
        item.credits.actorLimit = cursor.getInt(idx)
    }
}
