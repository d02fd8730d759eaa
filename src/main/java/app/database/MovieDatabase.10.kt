package app.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.text.TextUtils
import dk.alvelor.mymovies3forandroidfree.R
import app.model.ItemColumn
import app.model.ItemType
import app.model.PersonalData
import app.model.RegionCode
import app.model.SearchFilter
import app.model.WatchedEvent
import app.persons.PersonListFragment
import java.util.Random
import java.util.SortedMap
import java.util.TreeMap

object MovieDatabase {

    /**
     * All database access in this object is serialized on this lock.
     */
    private val lock = Any()

    private var queryFilter: String? = null

    fun deleteMovie(rowId: Int) {
        getDatabaseError()
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
                // Child rows go first and the movie row last, all in one transaction. A failed
                // delete rolls everything back, and the caller is not told.
                db.beginTransaction()
                try {
                    db.delete("items_genres", "movie_item_id=?", arrayOf(rowId.toString()))
                    db.delete("persons", "movie_item_id=?", arrayOf(rowId.toString()))
                    db.delete("remotes", "movie_item_id=?", arrayOf(rowId.toString()))
                    db.delete("production_companies", "movie_item_id=?", arrayOf(rowId.toString()))
                    db.delete("production_countries", "movie_item_id=?", arrayOf(rowId.toString()))
                    db.delete("spoken_languages", "movie_item_id=?", arrayOf(rowId.toString()))
                    db.delete("categories", "movie_item_id=?", arrayOf(rowId.toString()))
                    db.delete("watched_events", "movie_item_id=?", arrayOf(rowId.toString()))
                    db.delete("movie_items", "rowid=?", arrayOf(rowId.toString()))
                    db.setTransactionSuccessful()
                } catch (e: SQLException) {
                } finally {
                    db.endTransaction()
                }
            }
        }
    }

    fun searchPersons(
        searchText: String?,
        personType: SearchFilter.PersonRole,
        creditedInType: SearchFilter.MediaKind,
        listDisplayType: PersonListFragment.PersonSortOrder
    ): Pair<ArrayList<SearchFilter>, String?> {
        getDatabaseError()
        // Every word of the search text has to appear in the name
        val nameCondition: String = if (!TextUtils.isEmpty(searchText)) {
            // Splitting is on single spaces. Each word must appear somewhere in the name, so "tom
            // hanks" becomes WHERE ((name LIKE '%tom%'  AND name LIKE '%hanks%' )). A doubled
            // space gives an empty word, and '%%' matches every name.
            val words = searchText!!.split(" ")
            var condition = "("
            for (i in words.indices) {
                condition = condition + "name LIKE '%" + sanitizeSqlValue(words[i]) + "%' "
                if (i != words.size - 1) {
                    condition += " AND "
                }
            }
            "WHERE (" + condition + ")" + ") "
        } else {
            ""
        }
        val typeCondition: String = if (personType != SearchFilter.PersonRole.ANY) {
            // The first condition present starts the WHERE and later ones join with AND. The order
            // name, type, credited-in keeps the clause valid in every combination.
            val prefix = if (TextUtils.isEmpty(nameCondition)) "WHERE " else "AND "
            if (personType == SearchFilter.PersonRole.CREW) {
                // Role is stored as the enum ordinal, so reordering SearchFilter.PersonRole
                // changes which rows match. CREW means any role other than ACTOR.
                prefix + "persons.type <> " + SearchFilter.PersonRole.ACTOR.ordinal + " "
            } else {
                prefix + "persons.type = " + personType.ordinal + " "
            }
        } else {
            ""
        }
        val whereClause = nameCondition + typeCondition
        val creditedCondition: String = if (creditedInType != SearchFilter.MediaKind.ANY) {
            val prefix = if (TextUtils.isEmpty(whereClause)) "WHERE " else "AND "
            when (creditedInType) {
                // Any other media kind adds no condition.
                SearchFilter.MediaKind.DISC -> prefix + "persons.disc_item_id IS NOT NULL "
                SearchFilter.MediaKind.TV_SERIES -> prefix + "persons.serie_item_id IS NOT NULL "
                SearchFilter.MediaKind.MOVIE -> prefix + "persons.movie_item_id IS NOT NULL "
                else -> ""
            }
        } else {
            ""
        }
        val fullWhereClause = whereClause + creditedCondition
        val featuredIn = listDisplayType == PersonListFragment.PersonSortOrder.FEATURED_IN_ASCENDING ||
            listDisplayType == PersonListFragment.PersonSortOrder.FEATURED_IN_DESCENDING
        // Sorting by "featured in" also counts the titles each person appears in
        val groupClause = if (featuredIn) {
            "GROUP BY name, disc_item_id, serie_item_id, movie_item_id HAVING (disc_item_id IS NOT NULL) OR (serie_item_id IS NOT NULL AND serie_items._only_on_disc_item = 0) OR (movie_item_id IS NOT NULL AND movie_items._only_on_disc_item = 0)) GROUP BY name HAVING t_count > 0"
        } else {
            "GROUP BY name"
        }
        val tail = fullWhereClause + groupClause
        val query = if (featuredIn) {
            "SELECT name, COUNT() AS t_count FROM (SELECT name FROM persons LEFT JOIN disc_items ON disc_items.rowid = disc_item_id LEFT JOIN movie_items ON movie_items.rowid = movie_item_id LEFT JOIN serie_items ON serie_items.rowid = serie_item_id " + tail
        } else {
            "SELECT name FROM persons " + tail
        }
        val result = ArrayList<SearchFilter>()
        var message: String? = null
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
                try {
                    val c = db.rawQuery(query, null)
                    if (c != null) {
                        while (c.moveToNext()) {
                            val person = SearchFilter()
                            person.fullName = c.getString(0)
                            if (listDisplayType == PersonListFragment.PersonSortOrder.FEATURED_IN_ASCENDING ||
                                listDisplayType == PersonListFragment.PersonSortOrder.FEATURED_IN_DESCENDING
                            ) {
                                // Column 1 (t_count) exists only in the featured-in query.
                                person.featuredInCount = c.getInt(1)
                            }
                            result.add(person)
                        }
                        c.close()
                    }
                } catch (e: Exception) {
                    message = e.message
                }
            }
        }
        // Results gathered before an exception are still returned, alongside its message.
        return Pair(result, message)
    }

    fun deleteMovieByServerId(idOnServer: String) {
        getDatabaseError()
        deleteMovie(getRowId(ItemType.MOVIE, idOnServer))
    }

    fun getRegionNames(context: Context, includeAny: Boolean): ArrayList<String> {
        val c: Cursor? = synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
                getDatabase()!!.rawQuery("SELECT name_internal FROM region_codes", null)
            } else {
                null
            }
        }
        val result = ArrayList<String>()
        if (includeAny) {
            // When requested, the "any" entry always comes first, ahead of the database names.
            result.add(context.getString(R.string.any))
        }
        if (c != null) {
            while (c.moveToNext()) {
                result.add(c.getString(0))
            }
            c.close()
        }
        return result
    }

    fun countPersons(): Pair<Int, String?> {
        val error = getDatabaseError()
        var count = 0
        if (error == null) {
            var message: String? = null
            synchronized(lock) {
                val db = getDatabase()
                if (db != null) {
                    try {
                        // This counts distinct names, so one person credited on several titles
                        // counts once.
                        val c = db.rawQuery("SELECT DISTINCT name FROM persons", null)
                        if (c != null) {
                            count = c.count
                            c.close()
                        }
                    } catch (e: Exception) {
                        message = e.message
                    }
                }
            }
            return Pair(count, message)
        }
        // A database error skips the query and reports a count of 0.
        return Pair(0, error)
    }

    fun deleteSeries(rowId: Int) {
        getDatabaseError()
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
                db.beginTransaction()
                try {
                    // Episodes and the other children go before the series row, so no rows are
                    // left pointing at a removed series.
                    db.delete("items_genres", "serie_item_id=?", arrayOf(rowId.toString()))
                    db.delete("persons", "serie_item_id=?", arrayOf(rowId.toString()))
                    db.delete("remotes", "serie_item_id=?", arrayOf(rowId.toString()))
                    db.delete("episode_items", "serie_item_id=?", arrayOf(rowId.toString()))
                    db.delete("serie_items", "rowid=?", arrayOf(rowId.toString()))
                    db.setTransactionSuccessful()
                } catch (e: SQLException) {
                } finally {
                    db.endTransaction()
                }
            }
        }
    }

    fun getSeriesTypes(): Pair<ArrayList<String>, String?> {
        getDatabaseError()
        val types = ArrayList<String>()
        var message: String? = null
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
                try {
                    val c = db.rawQuery("SELECT DISTINCT _type FROM serie_items", null)
                    if (c != null) {
                        while (c.moveToNext()) {
                            val type = c.getString(0)
                            // Null or empty types are left out of the list.
                            if (!TextUtils.isEmpty(type)) {
                                types.add(type)
                            }
                        }
                        c.close()
                    }
                } catch (e: Exception) {
                    message = e.message
                }
            }
        }
        return Pair(types, message)
    }

    fun getRandomItemId(): String? {
        // This reuses queryFilter, so the pick comes from the items the current filter selects.
        val result = queryItems(false, queryFilter)
        if (result == null) {
            return null
        }
        if (!result.moveToFirst()) {
            result.close()
            return null
        }
        // moveToFirst succeeded, so count is at least 1 and nextInt yields a position from 0 to
        // count - 1.
        result.moveToPosition(Random().nextInt(result.count))
        val idColumn = result.getColumnIndex("_id")
        val isLocalColumn = result.getColumnIndex("is_local")
        val localIdColumn = result.getColumnIndex("local_id")
        // Local items are identified by their local id, the others by their server id
        val isLocal = "1" == result.getString(isLocalColumn)
        val itemId: String? = if (isLocal) {
            result.getString(localIdColumn)
        } else {
            result.getString(idColumn)
        }
        result.close()
        return itemId
    }

    fun deleteSeriesByServerId(idOnServer: String) {
        getDatabaseError()
        deleteSeries(getRowId(ItemType.TV_SERIES, idOnServer))
    }

    fun getProductionCompanyNames(): ArrayList<String> {
        getDatabaseError()
        val names = ArrayList<String>()
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
                val c = db.rawQuery("SELECT DISTINCT name FROM production_companies", null)
                if (c != null) {
                    while (c.moveToNext()) {
                        names.add(c.getString(0))
                    }
                    c.close()
                }
            }
        }
        return names
    }

    fun getRegionNameMap(context: Context): SortedMap<String, String> {
        val c: Cursor? = synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
                getDatabase()!!.rawQuery("SELECT name, name_internal FROM region_codes", null)
            } else {
                null
            }
        }
        val result = TreeMap<String, String>()
        if (c != null) {
            while (c.moveToNext()) {
                val nameInternal = c.getString(c.getColumnIndex("name_internal"))
                // The key is the localized display name, so the TreeMap sorts by what the user
                // sees. If two codes share a display name, the later row wins.
                val name: String = context.getString(RegionCode.fromNameInternal(nameInternal).nameStringResId)
                result[name] = nameInternal
            }
            c.close()
        }
        return result
    }

    fun resetLoadedActors(): Pair<Int, String?> {
        val error = getDatabaseError()
        var updatedRows = 0
        if (error == null) {
            var message: String? = null
            synchronized(lock) {
                val db = getDatabase()
                if (db != null) {
                    db.beginTransaction()
                    try {
                        val values = ContentValues()
                        // Int.MIN_VALUE is written to all three tables in one transaction.
                        values.put(ItemColumn.ACTUALLY_LOADED_ACTORS.key, Int.MIN_VALUE)
                        // The count sums the rows of the three tables, so 10 discs, 5 movies and 2
                        // series give 17. When a message is set, the count can include updates
                        // that were rolled back.
                        updatedRows += db.update("disc_items", values, null, null)
                        updatedRows += db.update("movie_items", values, null, null)
                        updatedRows += db.update("serie_items", values, null, null)
                        db.setTransactionSuccessful()
                    } catch (e: Exception) {
                        message = e.message
                    } finally {
                        db.endTransaction()
                    }
                }
            }
            return Pair(updatedRows, message)
        }
        return Pair(0, error)
    }

    fun getStudioNames(): ArrayList<String> {
        getDatabaseError()
        val names = ArrayList<String>()
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
                val c = db.rawQuery("SELECT DISTINCT name FROM studios", null)
                if (c != null) {
                    while (c.moveToNext()) {
                        names.add(c.getString(0))
                    }
                    c.close()
                }
            }
        }
        return names
    }

    fun resetCoversAndPosters(): Pair<Int, String?> {
        val error = getDatabaseError()
        var updatedRows = 0
        if (error == null) {
            var message: String? = null
            synchronized(lock) {
                val db = getDatabase()
                if (db != null) {
                    db.beginTransaction()
                    try {
                        val values = ContentValues()
                        // The text form of Long.MIN_VALUE is written to disc covers. Movies and
                        // series clear the poster hash instead.
                        values.put(ItemColumn.COVERS_CHANGED.key, "-9223372036854775808")
                        updatedRows += db.update("disc_items", values, null, null)
                        val posterValues = ContentValues()
                        posterValues.putNull(ItemColumn.POSTER_HASH.key)
                        updatedRows += db.update("movie_items", posterValues, null, null)
                        updatedRows += db.update("serie_items", posterValues, null, null)
                        db.setTransactionSuccessful()
                    } catch (e: Exception) {
                        message = e.message
                    } finally {
                        db.endTransaction()
                    }
                }
            }
            return Pair(updatedRows, message)
        }
        return Pair(0, error)
    }

    /**
     * Returns null on success, or the exception message after a rollback.
     */
    fun saveDiscItem(discItemId: String, personalData: PersonalData): String? {
        // rowId keys the child tables, while the UPDATE matches on id_on_server. Both must name
        // the same item.
        val rowId = getRowId(ItemType.DISC, discItemId)
        var message: String? = null
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
                db.beginTransaction()
                try {
                    // Categories and watched events are replaced rather than merged. The delete,
                    // the update and the re-inserts commit together or not at all.
                    db.execSQL("DELETE FROM categories WHERE disc_item_id = ?", arrayOf(rowId.toString()))
                    db.execSQL("DELETE FROM watched_events WHERE disc_item_id = ?", arrayOf(rowId.toString()))
                    val bindings = movieToFields(discItemId, personalData).toTypedArray()
                    // The 27 placeholders bind in the order movieToFields returns, with
                    // id_on_server last. This order differs from the movie update (_online and
                    // _added_date come later here), so the two field lists cannot be shared.
                    db.execSQL(
                        "UPDATE disc_items SET _collection_num = ?, _group_id = (SELECT rowid FROM groups WHERE name_internal = ?), _lent_to = ?, _lent_due = ?, _title = ?, _sort_title = ?, _rating = ?, _location = ?, _purchase_date = ?, _purchase_price = ?, _purchase_curr = ?, _purchase_place = ?, _value_date = ?, _value_price = ?, _value_curr = ?, _condition = ?, _notes = ?, _tags = ?, _exclude_online_collection = ?, _exclude_mobile_software = ?, _invisible_to_friends = ?, _online = ?, _added_date = ?, _dune_paths = ?, _xbmc_paths = ?, _data_changed = ? WHERE id_on_server = ?",
                        bindings
                    )
                    for (cat in personalData.categories) {
                        db.execSQL(
                            "INSERT INTO categories (disc_item_id, name) VALUES (?, ?)",
                            arrayOf(rowId.toString(), cat)
                        )
                    }
                    val size = personalData.calroLia.size
                    for (i in 0 until size) {
                        val watchedEvent: WatchedEvent = personalData.calroLia[i]
                        db.execSQL(
                            "INSERT INTO watched_events (disc_item_id, date, name, notes) VALUES (?, ?, ?, ?)",
                            arrayOf(
                                rowId.toString(),
                                watchedEvent.dateTimestampOrMin.toString(),
                                watchedEvent.name,
                                watchedEvent.notes
                            )
                        )
                    }
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    message = e.message
                } finally {
                    db.endTransaction()
                }
            }
        }
        return message
    }

    /**
     * Unlike saveDiscItem, this returns the database error before doing any work.
     */
    fun saveMovieItem(movieItemId: String, personalData: PersonalData): String? {
        val err = getDatabaseError()
        if (err != null) {
            return err
        }
        var message: String? = null
        val rowId = getRowId(ItemType.MOVIE, movieItemId)
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
                db.beginTransaction()
                try {
                    val bindings = movieToExportFields(movieItemId, personalData).toTypedArray()
                    // The 32 placeholders bind in the order movieToExportFields returns, with
                    // id_on_server last. Adding or moving a column means changing that list in
                    // step.
                    db.execSQL(
                        "UPDATE movie_items SET _collection_num = ?, _group_id = (SELECT rowid FROM groups WHERE name_internal=?), _lent_to = ?, _lent_due = ?, _added_date = ?, _online = ?, _title = ?, _sort_title = ?, _rating = ?, _location = ?, _purchase_date = ?, _purchase_price = ?, _purchase_curr = ?, _purchase_place = ?, _value_date = ?, _value_price = ?, _value_curr = ?, _condition = ?, _notes = ?, _tags = ?, _exclude_online_collection = ?, _exclude_mobile_software = ?, _invisible_to_friends = ?, _dune_paths = ?, _path = ?, _path_type = ?, _type = ?, _local_trailer = ?, _only_on_disc_item = ?, _disc_connected = ?, _data_changed = ? WHERE id_on_server = ?",
                        bindings
                    )
                    db.execSQL("DELETE FROM categories WHERE movie_item_id = ?", arrayOf(rowId.toString()))
                    for (cat in personalData.categories) {
                        db.execSQL(
                            "INSERT INTO categories (movie_item_id, name) VALUES (?, ?)",
                            arrayOf(rowId.toString(), cat)
                        )
                    }
                    db.execSQL("DELETE FROM watched_events WHERE movie_item_id = ?", arrayOf(rowId.toString()))
                    for (watchedEvent in personalData.calroLia) {
                        db.execSQL(
                            "INSERT INTO watched_events (movie_item_id, date, name, notes) VALUES (?, ?, ?, ?)",
                            arrayOf(
                                rowId.toString(),
                                watchedEvent.dateTimestampOrMin.toString(),
                                watchedEvent.name,
                                watchedEvent.notes
                            )
                        )
                    }
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    message = e.message
                } finally {
                    db.endTransaction()
                }
            }
        }
        return message
    }
}
