package app.model

import android.database.Cursor

object ActuallyLoadedActorsBinder : (Item, Cursor) -> Unit by { item, cursor ->
    val idx = cursor.getColumnIndex(ItemColumn.ACTUALLY_LOADED_ACTORS.getColumnName())
    if (idx != -1) {
        // This is a count, not a flag, so the raw integer is kept for all item types.
        item.credits.actuallyLoadedActors = cursor.getInt(idx)
    }
}
