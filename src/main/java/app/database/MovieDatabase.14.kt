package app.database

import android.content.ContentValues
import android.database.Cursor
import android.text.TextUtils
import app.core.AppSettings
import app.core.LocalizedStrings
import app.filter.FilterManager
import app.model.GroupConfig
import app.model.MediaType2
import app.model.OwnershipStatus
import app.model.SortField
import app.settings.SettingKey
import app.settings.SettingsDefaults
import database.tasks.MigrationTask
import database.tasks.ResetTask
import database.tasks.SyncTask
import java.lang.ref.WeakReference

// This file shows part 14 of 15 of the MovieDatabase object. This part holds the
// cursor queries for disc and movie listings, the checked, pending and lent-out
// checks, the change notifications to listeners, and the group renaming.
// Members used here and declared in other parts:
//   private fun buildSortQuery(buffer: StringBuffer, buffer1: StringBuffer, s: String, s1: String, buffer2: StringBuffer, buffer3: StringBuffer, buffer4: StringBuffer, s2: String): String
//   fun getDatabaseError(): String?
//   fun sanitizeSqlValue(value: String?): String
//   fun getDatabase(): SQLiteDatabase?
object MovieDatabase {
    private var databaseHelper: SyncTask? = null
    private val lock = Any()
    private var cache: ResetTask? = null
    private var cacheHelper: MigrationTask? = null

    /**
     * Listeners are held weakly so registering does not keep them alive. Cleared references are
     * pruned during each notify pass.
     */
    private val listeners = ArrayList<WeakReference<ChangeListener>>()

    interface ChangeListener {
        fun onCleared()

        fun onCleared2()

        fun onItemAdded(nextVersion: String?)

        fun onItemAdded2(nextVersion: String?)

        fun onLoadFailed(errorMsg: String?)

        fun onFinished()

        fun onError(errorMsg: String?)

        fun onError2(errorMsg: String?)
    }

    fun queryItems(showDiscs: Boolean, search: String?): Cursor? {
        getDatabaseError()

        val searchTerms = search ?: ""

        val sortPosition = AppSettings.instance.getSortPreferences().getInt("sort_item_position", AppSettings.defaultSortField.code)

        val sortField = SortField.fromCode(sortPosition)

        // When sorting by category, a missing or empty category becomes 'zzzzzzzzzz', so in an
        // ascending text sort those rows fall after named categories. Series rows use the same
        // literal in that mode.
        val columns = "SELECT disc_items.rowid, _collection_num, id_on_server as _id, completeness, title, original_title, sort_title, _title, _sort_title, production_year, disc_item_type_id, is3D, is_no_extra, mastered_in_4K, cover_type, _checked, null as _type, groups.name_internal as groups, group_concat(genres.name, ', ') as genres, COALESCE(   CASE WHEN _rating=null OR _rating=-1 THEN NULL ELSE _rating END,    CASE WHEN rating=null OR rating=-1 THEN NULL ELSE rating END,    -1) as rating, running_time, release_date, 0 as first_aired, 0 as country_first_aired, parental_rating, _added_date, _lent_to, _lent_due, _notes, _tags, _condition, media_type, countries.name as country_name, edition, _location, is_local, local_id, 0 as is_serie, covers_locked, disc_item_types.name as type_name, is_box_set_on_server, " +
                (if (sortField == SortField.WATCHED_DATE) "" else "watched_events.date as watched_date, ") +
                "'' as language" +
                (if (sortField == SortField.CATEGORY)
                    ", group_concat(case when categories.name = '' then 'zzzzzzzzzz' else IFNULL(categories.name, 'zzzzzzzzzz') end) as categories_string"
                else
                    ", group_concat(DISTINCT categories.name) as categories_string")

        val same_extra = FilterManager.getInstance().buildSortAndFilter()
        val same_all = FilterManager.getInstance().buildAllFilters()
        val same_ep = FilterManager.getInstance().buildExtraFilters()

        if (TextUtils.isEmpty(searchTerms) == false) {
            // The first condition added to a filter opens the WHERE clause, and later ones are
            // joined with AND. The same pattern is used for every filter buffer here.
            same_extra.append(if (same_extra.length == 0) " WHERE " else " AND ")
            same_extra.append("(original_title LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_extra.append("_title LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_extra.append("_notes LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_extra.append("_tags LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_extra.append("title LIKE '%" + sanitizeSqlValue(searchTerms) + "%')")

            // same_all filters the series query, which searches only _title and title. The disc
            // filter above also searches original title, notes and tags.
            same_all.append(if (same_all.length == 0) " WHERE " else " AND ")
            same_all.append("(_title LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_all.append("title LIKE '%" + sanitizeSqlValue(searchTerms) + "%')")
        }

        val seriesSelect = StringBuffer()
        val selection_extra = StringBuffer(" FROM serie_items LEFT JOIN groups ON serie_items._group_id = groups.rowid LEFT JOIN countries ON countries.rowid = CASE WHEN country_id IS NOT NULL THEN country_id ELSE country_country_id END LEFT JOIN items_genres ON serie_items.rowid = items_genres.serie_item_id  LEFT JOIN genres ON items_genres.genre_id = genres.rowid LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.rowid")
        val selection_all = StringBuffer(" FROM movie_items LEFT JOIN groups ON movie_items._group_id = groups.rowid LEFT JOIN production_countries ON movie_items.rowid = CASE WHEN production_countries.movie_item_id IS NOT NULL THEN production_countries.movie_item_id ELSE country_country_id END LEFT JOIN countries ON countries.rowid = country_country_id LEFT JOIN production_companies ON production_companies.movie_item_id = movie_items.rowid LEFT JOIN spoken_languages ON spoken_languages.movie_item_id = movie_items.rowid LEFT JOIN items_genres ON movie_items.rowid = items_genres.movie_item_id LEFT JOIN genres ON items_genres.genre_id = genres.rowid LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.rowid LEFT JOIN (SELECT *, MAX(date) FROM watched_events GROUP BY movie_item_id) as watched_events ON watched_events.movie_item_id = movie_items.rowid LEFT JOIN categories ON categories.movie_item_id = movie_items.rowid")

        // True when TVSeriesOnDisc is "DiscTitles", which is also the default. Then series present
        // only on a disc item are left out. Otherwise discs flagged work_as_tvseries are left out.
        val singleType: Boolean = "DiscTitles" == AppSettings.instance.getDefaultPreferences().getString("TVSeriesOnDisc", "DiscTitles")

        if (singleType == true) {
            same_all.append(if (same_all.length == 0) " WHERE " else " AND ")
            same_all.append("_only_on_disc_item = 0")
        } else {
            same_extra.append(if (same_extra.length == 0) " WHERE " else " AND ")
            same_extra.append("work_as_tvseries = 0")
        }

        // Nesting applies only when there is no search text. A search therefore lists child discs
        // on their own.
        if (AppSettings.instance.getDefaultPreferences().getBoolean(SettingKey.NEST_DISC_TITLE_BOX_SETS.name, SettingsDefaults.enableCovers) && searchTerms == "") {
            same_extra.append(if (same_extra.length == 0) " WHERE " else " AND ")

            // Keeps a disc if it has no parent, or if its parent is not itself in disc_items. For
            // example, a disc whose parent_id_on_server matches a stored box set is hidden while
            // nesting is on.
            same_extra.append("((parent_id_on_server IS NULL) OR (id_on_server NOT IN " +
                    "(SELECT DI1.id_on_server FROM disc_items DI1 JOIN disc_items " +
                    "DI2 ON DI1.parent_id_on_server = DI2.id_on_server)))")
        } else if (AppSettings.instance.getDefaultPreferences().getBoolean(SettingKey.DISPLAY_BOX_SET_CONTAINER.name, SettingsDefaults.useFastScroll) == false) {
            same_extra.append(if (same_extra.length == 0) " WHERE " else " AND ")
            same_extra.append("is_box_set_on_server = 0")
        }

        val moviesSelect = StringBuffer()
        val moviesGroupBy = StringBuffer(" GROUP BY movie_items.rowid ")

        val discsFrom = " FROM disc_items LEFT JOIN groups ON disc_items._group_id = groups.rowid LEFT JOIN items_genres ON disc_items.rowid = items_genres.disc_item_id LEFT JOIN genres ON items_genres.genre_id = genres.rowid LEFT JOIN countries ON countries.rowid = disc_items.country_id LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.rowid LEFT JOIN (SELECT *, MAX(date) FROM watched_events GROUP BY disc_item_id) as watched_events ON watched_events.disc_item_id = disc_items.rowid LEFT JOIN categories ON categories.disc_item_id = disc_items.rowid"

        val sql: String
        if (showDiscs) {
            val discsFilter = same_extra.toString()
            // buildSortQuery receives the still-empty seriesSelect and moviesSelect buffers, which
            // are spliced into the series and movie SELECTs below, so it must run before those
            // strings are built.
            sql = buildSortQuery(seriesSelect, selection_extra, columns, discsFrom, moviesSelect, selection_all, moviesGroupBy, discsFilter)
        } else {
            // Without showDiscs the last UNION branch is the plain disc query, one row per disc,
            // restricted by the blocked-categories HAVING clause.
            sql = columns + discsFrom + same_extra + " GROUP BY disc_items.rowid " + FilterManager.getInstance().buildBlockedCategoriesHaving()
        }

        // Added after the disc SQL is built, and same_all feeds only the series query.
        if (!singleType && showDiscs && (sortPosition in 2..5 || sortPosition == 26 || sortPosition == 27)) {
            same_all.append(if (same_all.length == 0) " WHERE " else " AND ")
            same_all.append("_only_on_disc_item = 0")
        }

        // Series, movies and discs are combined into one UNION ALL query
        val seriesQuery = "SELECT null, _collection_num, id_on_server as _id, completeness, title, null AS original_title, sort_title, _title, _sort_title, 0 as production_year, " +
                "10" +
                " as disc_item_type_id, 0 as is3D, 0 as is_no_extra, 0 as mastered_in_4K, null as cover_type, _checked, null as _type, groups.name_internal as groups, group_concat(genres.name, ', ') as genres, COALESCE(   CASE WHEN _rating=null OR _rating=-1 THEN NULL ELSE _rating END,    CASE WHEN rating=null OR rating=-1 THEN NULL ELSE rating END,    -1) as rating, running_time, null as release_date, first_aired, country_first_aired, country_parental_rating as parental_rating, _added_date, null as _lent_to, null as _lent_due, null as _notes, null as _tags, null as _condition, null as media_type, countries.name as country_name, null as edition, null as _location, null as is_local, null as local_id, 1 as is_serie, 0 as covers_locked, '" +
                LocalizedStrings.getTvSeriesTypeName() + "' as type_name, 0 as is_box_set_on_server, " +
                (if (sortField == SortField.WATCHED_DATE) "" else "0 as watched_date, ") + "language" +
                (if (sortField == SortField.CATEGORY) ", 'zzzzzzzzzz' as categories_string" else ", '' as categories_string") +
                seriesSelect + selection_extra + same_all +
                " GROUP BY serie_items.rowid " + FilterManager.getInstance().buildHavingClause() + " UNION ALL "

        if (TextUtils.isEmpty(searchTerms) == false) {
            same_ep.append(if (same_ep.length == 0) " WHERE " else " AND ")
            same_ep.append("(original_title LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_ep.append("_title LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_ep.append("_notes LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_ep.append("_tags LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_ep.append("title LIKE '%" + sanitizeSqlValue(searchTerms) + "%')")
        }

        // Movies that exist only on a disc item are always excluded, whether or not there is a
        // search.
        same_ep.append(if (same_ep.length == 0) " WHERE " else " AND ")
        same_ep.append("_only_on_disc_item = 0")

        // Final order is series, then movies, then the disc query in sql, joined by UNION ALL,
        // which keeps duplicates. Every branch must return the same columns in the same order, so
        // the WATCHED_DATE and CATEGORY switches are applied identically in all three.
        val s = seriesQuery +
                "SELECT null, _collection_num, id_on_server as _id, completeness, title, original_title, sort_title, _title, _sort_title, production_year, " +
                "11" +
                " as disc_item_type_id, 0 as is3D, 0 as is_no_extra, 0 as mastered_in_4K, null as cover_type, _checked, _type, groups.name_internal as groups, replace(group_concat(DISTINCT genres.name), ',', ', ') as genres, COALESCE(   CASE WHEN _rating=null OR _rating=-1 THEN NULL ELSE _rating END,    CASE WHEN rating=null OR rating=-1 THEN NULL ELSE rating END,    -1) as rating, running_time, country_release_date as release_date, 0 as first_aired, 0 as country_first_aired, country_parental_rating as parental_rating, _added_date, _lent_to, _lent_due, _notes, _tags, _condition, null as media_type, CASE WHEN production_countries.name IS NOT NULL THEN replace(group_concat(DISTINCT production_countries.name), ',', ', ') ELSE countries.name END as country_name, null as edition, _location, null as is_local, null as local_id, 0 as is_serie, 0 as covers_locked, '" +
                LocalizedStrings.getMovieTypeName() + "' as type_name, 0 as is_box_set_on_server, " +
                (if (sortField == SortField.WATCHED_DATE) "" else "watched_events.date as watched_date, ") + "language" +
                (if (sortField == SortField.CATEGORY)
                    ", group_concat(case when categories.name = '' then 'zzzzzzzzzz' else IFNULL(categories.name, 'zzzzzzzzzz') end) as categories_string"
                else
                    ", group_concat(case when categories.name = '' then '' else IFNULL(categories.name, '') end) as categories_string") +
                moviesSelect + selection_all + same_ep + moviesGroupBy +
                " " + FilterManager.getInstance().buildHavingClause() + " UNION ALL " + sql

        var cursor: Cursor? = null
        // The cursor is null when there is no database, and the caller owns and must close a
        // returned cursor.
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                cursor = database.rawQuery(s, null)
            }
        }

        return cursor
    }

    fun isPendingAdd(itemServerId: String): Boolean {
        getDatabaseError()

        var isAdding = false
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                // True if at least one row matches, meaning the item is still queued for adding.
                val cursor = database.rawQuery("SELECT id_on_server FROM adding_items_to_add WHERE id_on_server=?", arrayOf(itemServerId))
                if (cursor != null) {
                    isAdding = cursor.moveToFirst()
                    cursor.close()
                }
            }
        }

        return isAdding
    }

    fun notifyItemChanged(version: String?) {
        // Walks backwards so that removing a collected listener does not shift entries not yet
        // visited. Each live listener gets onError2.
        var i = listeners.size - 1
        while (i >= 0) {
            val wr = listeners.get(i)
            val vce = wr.get()
            if (vce != null) {
                vce.onError2(version)
            } else {
                listeners.remove(wr)
            }
            i--
        }
    }

    fun getCheckedState(itemId: String, itemType: MediaType2): Pair<Boolean, String?> {
        // A pending database error is returned as (false, message) without querying.
        getDatabaseError()?.let {
            return Pair(false, it)
        }

        var isChecked = false
        var errorMessage: String? = null
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                try {
                    // The table name comes from itemType and is concatenated because SQL cannot
                    // bind identifiers. Only the id is bound.
                    val sqlCheck = "SELECT _checked FROM " + itemType.getTableName()!! + " WHERE id_on_server = ?"
                    val c = database.rawQuery(sqlCheck, arrayOf(itemId))
                    if (c != null) {
                        // Checked only when the stored value is exactly 1. A missing row yields
                        // (false, null).
                        if (c.moveToFirst() && 1 == c.getInt(c.getColumnIndex("_checked"))) {
                            isChecked = true
                        }
                        c.close()
                    }
                } catch (e: Exception) {
                    // A query failure is reported in the pair's second value rather than thrown.
                    errorMessage = e.message
                }
            }
        }

        return Pair(isChecked, errorMessage)
    }

    fun updateImageHash(id: String, hash: String) {
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                // Also sets cover_loaded to 1. Nothing happens when there is no database.
                database.execSQL("UPDATE episode_items SET _imageHash = ?, cover_loaded = 1 WHERE id_on_server = ?", arrayOf<Any>(hash, id))
            }
        }
    }

    fun notifyRefreshed() {
        // Walks backwards, as in notifyItemChanged, calling onFinished on live listeners.
        var i = listeners.size - 1
        while (i >= 0) {
            val wr = listeners.get(i)
            val ucl = wr.get()
            if (ucl != null) {
                ucl.onFinished()
            } else {
                listeners.remove(wr)
            }
            i--
        }
    }

    fun getDiscByCollection(columnItem: Int): HashMap<String, String>? {
        val query = arrayOf(columnItem.toString())

        var cursor: Cursor? = null
        synchronized(lock) {
            if (MovieDatabase.getDatabase() != null) {
                cursor = MovieDatabase.getDatabase()!!.rawQuery("SELECT id_on_server, title, parental_rating FROM disc_items WHERE _collection_num=?", query)
            }
        }

        var hashMap: HashMap<String, String>? = null

        var c = cursor as Cursor
        // Only the first matching row is read. No row returns null.
        if (c.moveToNext()) {
            hashMap = HashMap(3)
            hashMap.put("id", c.getString(0))
            hashMap.put("title", c.getString(1))

            var cover = c.getString(2)
            // Keeps the text between the first '/' and the first '.', so "x/abc.jpg" becomes
            // "abc".
            cover = cover.substring(cover.indexOf('/')+1, cover.indexOf('.'))

            hashMap.put("cover", cover)
            hashMap.put("parental_rating", c.getString(3))
        }

        c.close()
        return hashMap
    }

    fun isLentOut(tableName: String, id: String?): Boolean {
        // An empty table name or id counts as not lent, without querying.
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(id)) {
            return false
        }

        var isLent = false

        // The table name is interpolated because identifiers cannot be bound. The id is passed as
        // a parameter.
        val sqlLent = "SELECT _lent_to FROM $tableName WHERE id_on_server = ?"
        var cursor: Cursor? = null
        synchronized(lock) {
            if (MovieDatabase.getDatabase() != null) {
                cursor = MovieDatabase.getDatabase()!!.rawQuery(sqlLent, arrayOf(id))
            }
        }
        if (cursor == null) {
            return false
        }

        if (!(cursor as Cursor).moveToFirst()) {
            (cursor as Cursor).close()
            return false
        }

        try {
            val ind = (cursor as Cursor).getColumnIndex("_lent_to")
            val d = (cursor as Cursor).getString(ind)
            (cursor as Cursor).close()
            // Lent means _lent_to is neither null nor empty. A read failure leaves the result
            // false. The cursor is closed on every path.
            isLent = !TextUtils.isEmpty(d)
        } catch (e: Exception) {
            (cursor as Cursor).close()
        }

        return isLent
    }

    fun updateGroupNames(groupsConfig: HashMap<OwnershipStatus, GroupConfig>): String? {
        getDatabaseError()?.let {
            return it
        }

        var error: String? = null
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                // All renames share one transaction. An exception skips setTransactionSuccessful,
                // so endTransaction rolls back every update and the message is returned.
                database.beginTransaction()
                try {
                    for (entry in groupsConfig) {
                        // An empty label falls back to the localized group name for the key, then
                        // to the enum name. The same text is written to name and localized_name.
                        val name = if (TextUtils.isEmpty(entry.value.label))
                            LocalizedStrings.getContentGroupNames()[entry.key] as String? ?: entry.key.name
                        else
                            entry.value.label!!

                        val values = ContentValues()
                        values.put("name", name)
                        values.put("localized_name", name)

                        // Rows are matched by name_internal. A key with no matching row updates
                        // nothing and raises no error.
                        database.update("groups", values, "name_internal = ?", arrayOf(entry.key.internalName))
                    }

                    // Commit
                    database.setTransactionSuccessful()
                } catch (e: Exception) {
                    error = e.message
                } finally {
                    database.endTransaction()
                }
            }
        }

        return error
    }

    fun notifyItemUpdated(error: String?) {
        // Same backward walk, calling onError with the given value.
        var i = listeners.size - 1
        while (i >= 0) {
            val wr = listeners.get(i)
            val ucl = wr.get()
            if (ucl != null) {
                ucl.onError(error)
            } else {
                listeners.remove(wr)
            }
            i--
        }
    }

    fun getDiscInfo(titleId: String): HashMap<String, String>? {
        val query = arrayOf(titleId)
        var cursor: Cursor? = null
        synchronized(lock) {
            if (MovieDatabase.getDatabase() != null) {
                cursor = MovieDatabase.getDatabase()!!.rawQuery("SELECT title, parental_rating FROM disc_items WHERE id_on_server=?", query)
            }
        }

        var hashMap: HashMap<String, String>? = null

        var c = cursor as Cursor
        // Only the first matching row is read. No row returns null.
        if (c.moveToNext()) {
            hashMap = HashMap(2)
            hashMap.put("title", c.getString(0))
            hashMap.put("parental_rating", c.getString(1))
        }
        c.close()
        return hashMap
    }
}
