package app.database

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import app.model.HdrType
import app.model.ItemColumn
import app.model.MediaType2
import database.tasks.LoadItemsTask
import database.tasks.MigrationTask
import database.tasks.ResetTask
import database.tasks.SyncTask
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference
import java.util.SortedMap
import java.util.TreeMap

object MovieDatabase {

    private var cache: ResetTask? = null
    private var databaseHelper: SyncTask? = null
    private var cacheHelper: MigrationTask? = null
    private var cachedItems: LoadItemsTask? = null
    var isLocked: Boolean = false
    var isRepairing: Boolean = false

    val lock = Object()
    var dbListener: SectionIndex? = null
    var database: SQLiteDatabase? = null

    fun hasSyncProvider(): Boolean = cache != null
    var isScanning: Boolean = false
    var isReady: Boolean = false

    /**
     * Held weakly so a listener can be collected without unregistering. Cleared entries are
     * removed during the next notification.
     */
    private val listeners = ArrayList<WeakReference<ChangeListener>>()

    fun hasStateProvider(): Boolean = cacheHelper != null

    interface ChangeListener {
        fun onItemAdded(title: String?)

        fun onItemAdded2(titleID: String?)
        fun onLoadFailed(titleID: String?)
        fun onCleared()
        fun onCleared2()
        fun onError(error: String?)
        fun onDatabaseChanged()
        fun onItemChanged(itemId: String?)
    }

    fun hasLookupProvider(): Boolean = cachedItems != null

    class Result<T> {
        val value: T?
        val error: String?

        constructor(value: T?) {
            this.value = value
            this.error = null
        }

        constructor(value: T?, error: String?) {
            this.value = value
            this.error = error
        }

        /**
         * A null error and an empty error both count as no error.
         */
        fun hasError(): Boolean = !TextUtils.isEmpty(error)
    }

    /**
     * Checks whether a movie item with the given server ID exists in the movie table.
     *
     * @return a [Result] containing `true`/`false`, or an error string via [Result.error].
     */
    fun checkMovieExists(itemId: String): Result<Boolean> {
        val parseError = getDatabaseError()
        if (parseError != null) return Result(null, parseError)

        var exists = false
        // If no database is set, no query runs and the result is false with no error, not an error
        // result.
        synchronized(lock) {
            val db = database
            if (db != null) {
                try {
                    val column = ItemColumn.ID_ON_SERVER
                    // The id is bound as a parameter, so quotes in it need no escaping. Any
                    // matching row makes the item count as existing.
                    val sql = "SELECT ${column.key} FROM ${MediaType2.MOVIE.tableName} WHERE ${column.key} = ?"
                    val cursor = db.rawQuery(sql, arrayOf(itemId))
                    if (cursor != null) {
                        exists = cursor.moveToNext()
                        cursor.close()
                    }
                } catch (e: Exception) {
                    return Result(null, "Failed to check movie item existence with error: ${e.message}")
                }
            }
        }
        return Result(exists)
    }

    fun notifyMovieChanged(itemId: String?) {
        // Walks from the end so that removing a cleared weak reference does not shift the entries
        // still to be visited. Each live listener gets onLoadFailed with the id.
        for (i in listeners.indices.reversed()) {
            val listener = listeners[i].get()
            if (listener != null) {
                listener.onLoadFailed(itemId)
            } else {
                listeners.remove(listeners[i])
            }
        }
    }

    fun isOnlyOnDisc(movieId: String): Boolean {
        // The error from getDatabaseError is ignored here. A missing database or a missing row
        // both give false.
        getDatabaseError()
        synchronized(lock) {
            val db = database
            if (db != null) {
                val cursor = db.rawQuery(
                    "SELECT _only_on_disc_item FROM movie_items WHERE id_on_server = ?",
                    arrayOf(movieId)
                )
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        val column = cursor.getColumnIndex("_only_on_disc_item")
                        // Only a stored 1 counts as true. Any other value, including 0, gives
                        // false.
                        val onlyOnDisc = cursor.getInt(column) == 1
                        cursor.close()
                        return onlyOnDisc
                    } else {
                        cursor.close()
                    }
                }
            }
        }
        return false
    }

    fun notifyTitleChanged(movieId: String?) {
        for (i in listeners.indices.reversed()) {
            val listener = listeners[i].get()
            if (listener != null) {
                listener.onItemAdded2(movieId)
            } else {
                listeners.remove(listeners[i])
            }
        }
    }

    /**
     * Returns a map of genre names (as stored in the database) to their localized names.
     */
    fun getGenreNames(context: Context): HashMap<String, String> {
        // Only the query runs under the lock. The cursor is read and closed after the lock is
        // released.
        val cursor = synchronized(lock) {
            database?.rawQuery("SELECT name FROM genres", null)
        }
        return HashMap<String, String>().apply {
            cursor?.let {
                while (it.moveToNext()) {
                    val genre = it.getString(0)
                    // The resource name is the genre with spaces, commas, hyphens, dots and
                    // slashes removed, e.g. "Sci-Fi / Fantasy" becomes "SciFiFantasy".
                    val translation =
                        Regex("[ ,\\-./]").replace(genre, "").let { cleanKey ->
                            context.getString(
                                context.resources.getIdentifier(
                                    cleanKey,
                                    "string",
                                    context.packageName
                                )
                            )
                        }
                    put(genre, translation)
                }
                it.close()
            }
        }
    }

    fun notifyDataReloaded() {
        for (i in listeners.indices.reversed()) {
            val listener = listeners[i].get()
            if (listener != null) {
                listener.onCleared()
            } else {
                listeners.remove(listeners[i])
            }
        }
    }

    /**
     * Returns a map of localized genre names (as keys) to the genre names stored in the database (as values).
     */
    fun getGenreNamesByResource(context: Context): HashMap<String, String> {
        val cursor = synchronized(lock) {
            database?.rawQuery("SELECT name FROM genres", null)
        }
        return HashMap<String, String>().apply {
            cursor?.let {
                while (it.moveToNext()) {
                    val genre = it.getString(0)
                    val translation =
                        Regex("[ ,\\-./]").replace(genre, "").let { cleanKey ->
                            context.getString(
                                context.resources.getIdentifier(
                                    cleanKey,
                                    "string",
                                    context.packageName
                                )
                            )
                        }
                    // Keyed by translation, so two genres with the same localized name keep only
                    // the one read last.
                    put(translation, genre)
                }
                it.close()
            }
        }
    }

    /**
     * Returns true when disc_items has no ACTUALLY_LOADED_ACTORS column, and also when no database
     * is set, since the index then stays -1.
     */
    fun isActorsColumnMissing(): Boolean {
        val cursor = synchronized(lock) {
            // LIMIT 0,1 fetches at most one row, but the cursor still reports the table's columns
            // when the table is empty.
            database?.rawQuery("SELECT * FROM disc_items LIMIT 0,1", null)
        }
        var columnIndex = -1
        cursor?.let {
            columnIndex = it.getColumnIndex(ItemColumn.ACTUALLY_LOADED_ACTORS.key)
            it.close()
        }
        return columnIndex < 0
    }

    fun notifyItemRemoved(movieId: String?) {
        for (i in listeners.indices.reversed()) {
            val listener = listeners[i].get()
            if (listener != null) {
                listener.onItemAdded(movieId)
            } else {
                listeners.remove(listeners[i])
            }
        }
    }

    /**
     * Gets the localized title for a collection group key.
     */
    fun getGroupTitle(activity: Activity, groupKey: String): String =
        when (groupKey) {
            "Owned" -> activity.getString(R.string.Owned)
            "Sale" -> activity.getString(R.string.Sale)
            "Trade" -> activity.getString(R.string.Trade)
            "SaleOrTrade" -> activity.getString(R.string.SaleOrTrade)
            "PreOwned" -> activity.getString(R.string.PreOwned)
            "Ordered" -> activity.getString(R.string.Ordered)
            "Wished" -> activity.getString(R.string.Wished)
            "Rented" -> activity.getString(R.string.Rented)
            "PreRented" -> activity.getString(R.string.PreRented)
            "Digital" -> activity.getString(R.string.Digital)
            "Interested" -> activity.getString(R.string.Interested)
            "Seen" -> activity.getString(R.string.Seen)
            else -> ""
        }

    fun notifyRefreshed2() {
        for (i in listeners.indices.reversed()) {
            val listener = listeners[i].get()
            if (listener != null) {
                listener.onCleared2()
            } else {
                listeners.remove(listeners[i])
            }
        }
    }

    /**
     * Queries the high_dynamic_ranges table.
     *
     * @return A sorted TreeMap mapping localized display names to internal DB names.
     */
    fun getHdrNames(context: Context): SortedMap<String, String> {

        var cursor: Cursor? = null
        synchronized(lock) {
            database?.let {
                cursor = database?.rawQuery(
                    "SELECT name, name_internal FROM high_dynamic_ranges",
                    null
                )
            }
        }

        // Sorted by localized display name. Two internal names with the same display name keep
        // only the last one read.
        val hdrDisplayNames = TreeMap<String, String>()

        cursor?.let {
            while (it.moveToNext()) {
                val internalName =
                    it.getString(it.getColumnIndex("name_internal"))

                // Map the internal DB name to the Enum to get its localized resource ID
                val resId = HdrType.fromLabel(internalName).nameResId

                hdrDisplayNames[context.getString(resId)] = internalName
            }
            it.close()
        }

        return hdrDisplayNames
    }

    /**
     * Looks up the row id of an item of the given type by its server id, or -1 if not found.
     */
    fun getRowId(itemType: MediaType2, idOnServer: String): Int {
        getDatabaseError()
        val cursor: Cursor? = synchronized(lock) {
            database?.rawQuery(
                "SELECT ROWID FROM ${itemType.tableName!!} WHERE id_on_server = ?",
                arrayOf(idOnServer)
            )
        }
        // Gives -1 when no database is set or no row matches, otherwise the first row's ROWID.
        val result = if (cursor == null) -1 else {
            val id = if (cursor.moveToFirst()) cursor.getInt(0) else -1
            cursor.close()
            id
        }
        return result
    }

    fun getItemNames(context: Context, includeAll: Boolean): ArrayList<String> {
        return getGenres(context, includeAll, true)
    }

    fun getColumnValues(
        context: Context?,
        tableName: String,
        columnName: String,
    ): ArrayList<String> {
        return getColumnValuesWithList(context, tableName, columnName, null)
    }

    fun getColumnValuesWithList(
        context: Context?,
        tableName: String,
        columnName: String,
        excludeList: ArrayList<String>?,
    ): ArrayList<String> {
        return getDistinctValues(context, tableName, columnName, true, excludeList)
    }

    fun getColumnValuesFiltered(
        context: Context?,
        tableName: String,
        columnName: String,
        isForItems: Boolean,
    ): ArrayList<String> {
        return getDistinctValues(context, tableName, columnName, isForItems, null)
    }

    // Doubles single quotes and turns '|' into '/'
    fun sanitizeSqlValue(input: String?): String? =
        input?.let { it.replace("'", "''").let { it2 -> it2.replace('|', '/') } }

    fun setContentProvider(provider: SyncTask?) {
        databaseHelper = provider
    }

    fun getDiscItemPaths(titleID: String): ArrayList<HashMap<String, String>> {
        return loadMediaPaths("disc_items", titleID, "_xbmc_paths")
    }

    fun isLibraryEmpty(): Boolean = countItems(true).first == 0

    fun setLookupProvider(provider: LoadItemsTask?) {
        cachedItems = provider
    }

    fun setSyncProvider(provider: ResetTask?) {
        cache = provider
    }

    fun setStateProvider(provider: MigrationTask?) {
        cacheHelper = provider
    }

    /**
     * False when no database has been set.
     */
    val isDatabaseOpen: Boolean
        get() = database?.isOpen == true

    fun getPathsForTable(
        tableName: String,
        titleID: String,
    ): ArrayList<HashMap<String, String>> {
        return loadMediaPaths(tableName, titleID, "_dune_paths")
    }

    fun needsActorsMigration(): Boolean = isActorsColumnMissing()

    fun reset() {}
}
