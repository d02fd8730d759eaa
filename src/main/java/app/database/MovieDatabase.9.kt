package app.database

import android.database.Cursor
import android.database.SQLException
import android.text.TextUtils
import app.model.BaseCollectionItem
import app.model.Cover.CoverSize
import app.model.Country
import app.model.Disc
import app.model.Language
import app.model.MediaFormat
import app.model.MediaType2
import app.model.Movie
import app.model.OwnershipStatus
import app.model.Poster
import app.model.SearchFilter
import app.model.TvSeries
import app.model.TvSeriesEpisode
import java.lang.ref.WeakReference

/**
 * Every database access in this object runs inside synchronized(lock) on the handle from
 * getDatabase(), and each method returns an empty or default result when that handle is null.
 */
object MovieDatabase {

    /**
     * Returns the oldest queued item (lowest rowid), or null when the queue is empty or the
     * database is unavailable. Reading does not dequeue it; removeAddingItem drops it.
     */
    fun getNextAddingItem(): BaseCollectionItem? {
        getDatabaseError()

        var item: BaseCollectionItem? = null
        val rawItem: BaseCollectionItem
        var rawTvSerial: TvSeries? = null

        synchronized(lock) {
            val db = getDatabase()

            if (db == null) {
                return item
            } else {
                // The queued item is spread over three tables joined on its server id
                val cursor = db.rawQuery(
                        "SELECT * FROM adding_items_to_add LEFT JOIN adding_item_personal_data on adding_items_to_add.id_on_server=adding_item_personal_data.parent_id_on_server LEFT JOIN adding_item_display_data on adding_items_to_add.id_on_server=adding_item_display_data.parent_id_on_server ORDER BY adding_items_to_add.rowid ASC LIMIT 1",
                    null)

                if (cursor == null) {
                    return null
                } else if (cursor!!.moveToFirst()) {
                    val idOnServer = cursor.getString(cursor.getColumnIndex("id_on_server"))
                    // item_type holds the enum ordinal, so reordering MediaType2 changes how
                    // stored rows are read. An out-of-range value throws.
                    val type = MediaType2.values()[cursor.getInt(cursor.getColumnIndex("item_type"))]
                    rawItem = when (type) {
                        MediaType2.MOVIE -> {
                            val movie = Movie(idOnServer)
                            movie.settingsCountry = Country.fromName(cursor.getString(cursor.getColumnIndex("country_inner_name")))
                            movie.settingsLanguage = Language.fromCode(cursor.getString(cursor.getColumnIndex("language_code")))
                            movie
                        }
                        MediaType2.TV_SERIES -> {
                            val tvSeries = TvSeries(idOnServer)
                            tvSeries.settingsCountry = Country.fromName(cursor.getString(cursor.getColumnIndex("country_inner_name")))
                            tvSeries.settingsLanguage = Language.fromCode(cursor.getString(cursor.getColumnIndex("language_code")))
                            tvSeries
                        }
                        MediaType2.TV_SERIES_EPISODE -> {
                            val tvSeasonEpisode = TvSeriesEpisode(idOnServer)
                            tvSeasonEpisode.settingsCountry = Country.fromName(cursor.getString(cursor.getColumnIndex("country_inner_name")))
                            tvSeasonEpisode.settingsLanguage = Language.fromCode(cursor.getString(cursor.getColumnIndex("language_code")))
                            tvSeasonEpisode
                        }
                        else -> {
                            // Any type without its own branch is built as a Disc.
                            Disc(idOnServer)
                        }
                    }

                    if (rawItem is TvSeriesEpisode) {
                        rawItem.serieItemIdOnServer = cursor.getString(cursor.getColumnIndex("serie_id"))
                    }

                    if (rawItem is Disc) {
                        rawItem.boxSet.isBoxSet = cursor.getInt(cursor.getColumnIndex("is_box_set")) == 1
                    }

                    rawItem.movieFields.type = cursor.getString(cursor.getColumnIndex("movie_type"))
                    rawItem.movieFields.group = OwnershipStatus.fromStorageCode(cursor.getString(cursor.getColumnIndex("item_group")))
                    // These columns must hold numeric text. An empty or non-numeric value throws
                    // NumberFormatException rather than defaulting.
                    rawItem.movieFields.collectionNumber = cursor.getString(cursor.getColumnIndex("collection_number")).toInt()
                    rawItem.movieFields.rating = cursor.getString(cursor.getColumnIndex("rating")).toInt()
                    rawItem.movieFields.location = cursor.getString(cursor.getColumnIndex("location"))
                    rawItem.movieFields.notes = cursor.getString(cursor.getColumnIndex("notes"))
                    rawItem.movieFields.isInvisibleToFriends = cursor.getString(cursor.getColumnIndex("invisible_to_friends")) == "1"
                    rawItem.movieFields.isExcludeOnline = cursor.getString(cursor.getColumnIndex("exclude_online")) == "1"

                    val purchaseDate = cursor.getString(cursor.getColumnIndex("purchased_date"))
                    // An empty purchase date becomes null instead of being parsed.
                    rawItem.movieFields.purchaseDate = if (TextUtils.isEmpty(purchaseDate)) null else purchaseDate.toLong()
                    rawItem.movieFields.purchasePrice = cursor.getString(cursor.getColumnIndex("purchase_price")).toDouble()
                    rawItem.movieFields.purchaseCurrency = cursor.getString(cursor.getColumnIndex("purchase_currency"))
                    rawItem.movieFields.purchasePlace = cursor.getString(cursor.getColumnIndex("purchase_place"))

                    val valuePerDate = cursor.getString(cursor.getColumnIndex("value_per_date"))
                    rawItem.movieFields.valuePerDate = if (TextUtils.isEmpty(valuePerDate)) null else valuePerDate.toLong()
                    rawItem.movieFields.valuePerAmount = cursor.getString(cursor.getColumnIndex("value_per_amount")).toDouble()
                    rawItem.movieFields.valuePerCurrency = cursor.getString(cursor.getColumnIndex("value_per_currency"))
                    rawItem.movieFields.condition = cursor.getString(cursor.getColumnIndex("condition"))
                    rawItem.movieFields.tags = cursor.getString(cursor.getColumnIndex("tags"))

                    // Categories are stored as one string joined with "-=-". For example,
                    // "Action-=-Drama" gives [Action, Drama].
                    rawItem.movieFields.categories.addAll(cursor.getString(cursor.getColumnIndex("categories")).split("-=-"))

                    if (rawItem is Disc) {
                        // A year that is not a number is stored as -1.
                        rawItem.productionYear = cursor.getString(cursor.getColumnIndex("year")).toIntOrNull() ?: -1

                        val disc = MediaFormat.fromLabel(cursor.getString(cursor.getColumnIndex("disc_type")))
                        rawItem.discTypes.add(disc)

                        // The covers map must already hold THUMB and BIG_THUMB entries, or the !!
                        // throws.
                        rawItem.coverInfo.covers[CoverSize.THUMB]!!.url = cursor.getString(cursor.getColumnIndex("thumb_image_url"))
                        rawItem.coverInfo.covers[CoverSize.BIG_THUMB]!!.url = cursor.getString(cursor.getColumnIndex("big_thumb_image_url"))
                    }

                    if (rawItem is Movie) {
                        rawItem.productionYear = cursor.getString(cursor.getColumnIndex("year")).toIntOrNull() ?: -1
                        // This overwrites the settings country set from country_inner_name in the
                        // MOVIE branch, so it must stay after that branch.
                        rawItem.settingsCountry = Country.fromName(cursor.getString(cursor.getColumnIndex("localized_country")))

                        val poster = Poster()
                        poster.thumbFile = cursor.getString(cursor.getColumnIndex("thumb_image_url"))
                        poster.bigThumbFile = cursor.getString(cursor.getColumnIndex("big_thumb_image_url"))
                        rawItem.versions.add(poster)
                    }

                    if (rawItem is TvSeries) {
                        rawTvSerial = rawItem
                        item = rawTvSerial
                    }

                    // item is still null here unless the row is a TvSeries, so this block runs
                    // only for series.
                    item?.let {
                        rawTvSerial?.let {
                            it.pendingCount = cursor.getString(cursor.getColumnIndex("year")).toIntOrNull() ?: -1
                            it.settingsCountry = Country.fromName(cursor.getString(cursor.getColumnIndex("localized_country")))

                            val poster = Poster()
                            poster.thumbFile = cursor.getString(cursor.getColumnIndex("thumb_image_url"))
                            poster.bigThumbFile = cursor.getString(cursor.getColumnIndex("big_thumb_image_url"))
                            it.seasons.add(poster)
                        }
                    }

                    rawItem.title = cursor.getString(cursor.getColumnIndex("title"))

                    // Assigned only after every field is filled, so a row that fails to parse
                    // returns nothing.
                    item = rawItem
                }

                // The cursor is closed before the children query. When the queue has no rows, item
                // stays null and that query is skipped.
                cursor.close()

                item?.let {
                    if (it.itemType == MediaType2.DISC) {
                        val movie = it as Disc

                        // The list is cleared and rebuilt from adding_item_children. Any child row
                        // marks the disc as a box set, whatever is_box_set held.
                        movie.boxSet.items.clear()

                        // ORDER BY ROWID keeps children in the order they were inserted.
                        val cursorSets = db.rawQuery("SELECT * FROM adding_item_children WHERE parent_id_on_server=? ORDER BY ROWID", arrayOf(it.idOnServer))

                        if (cursorSets != null) {
                            while (cursorSets.moveToNext()) {
                                val setserial = Disc(cursorSets.getString(cursorSets.getColumnIndex("id")))

                                setserial.sortTitle = cursorSets.getString(cursorSets.getColumnIndex("sort_title"))
                                setserial.title = cursorSets.getString(cursorSets.getColumnIndex("title"))

                                (item as Disc).boxSet.isBoxSet = true
                                (item as Disc).boxSet.items.add(setserial)
                            }

                            cursorSets.close()
                        }
                    }
                }
            }
        }

        return item
    }

    /**
     * Returns the database error if there is one. Otherwise it looks up the disc's row id and
     * returns whatever deleteDiscItem returns for it.
     */
    fun getDiscTitle(idOnServer: String): String? {
        val error = getDatabaseError()

        if (error == null) {
            var itemId = getRowId(MediaType2.DISC, idOnServer)
            return deleteDiscItem(itemId)
        }

        return error
    }

    /**
     * Table and column names are interpolated into the SQL, so they must be plain identifiers, not
     * user input. With tables [a, b] and column x, the query is "SELECT DISTINCT x from a WHERE …
     * UNION SELECT DISTINCT x from b WHERE …". UNION also removes ids repeated across tables.
     */
    fun getDistinctIdsForColumn(tableName: Array<String>?, columnName: String): LongArray {
        tableName ?: return LongArray(0)

        var select = ""
        // Only positive, non-empty ids are kept.
        val where = " WHERE $columnName IS NOT NULL AND $columnName IS NOT '' AND $columnName > 0 "
        for (p in tableName.indices) {
            select += if (p == 0) {
                "SELECT DISTINCT $columnName from ${tableName[p]}$where"
            } else {
                " UNION SELECT DISTINCT $columnName from ${tableName[p]}$where"
            }
        }

        var cursor: Cursor? = null

        synchronized(lock) {
            val db = getDatabase()
            if (db == null) {
                return LongArray(0)
            } else {
                cursor = db.rawQuery(select, null)
            }
        }

        var ids = LongArray(0)

        if (cursor != null && cursor!!.moveToFirst()) {
            var i = 0

            // The array holds one id per row, read from the first column.
            ids = LongArray(cursor!!.count)
            do {
                ids[i++] = cursor!!.getLong(0)
            } while (cursor!!.moveToNext())

            cursor!!.close()
        }

        return ids
    }

    /**
     * Collection numbers are shared by disc, series and movie items. For example, a highest number
     * of 41 gives 42. With all three tables empty, MAX is NULL, which reads as 0 and is raised to
     * 1.
     */
    fun getNextCollectionNumber(): Int {
        getDatabaseError()

        var nextCollectionNumber = 1
        synchronized(lock) {
            val db = getDatabase()
            if (db == null) {
                return nextCollectionNumber
            } else {
                val cursor = db.rawQuery("SELECT MAX(_collection_num) + 1 FROM (SELECT _collection_num FROM disc_items UNION SELECT _collection_num FROM serie_items UNION SELECT _collection_num FROM movie_items)",
                    null)

                if (cursor == null) {
                    return nextCollectionNumber
                } else {
                    if (cursor!!.moveToFirst()) {
                        nextCollectionNumber = cursor!!.getInt(0)

                        if (nextCollectionNumber < 1) {
                            nextCollectionNumber = 1
                        }
                    }

                    cursor!!.close()
                }
            }
        }

        return nextCollectionNumber
    }

    /**
     * Deletes the item from all four queue tables in one transaction, so either every row goes or
     * none do. Returns null on success or when there is no database. Otherwise it returns a
     * message built from the SQLException.
     */
    fun removeAddingItem(itemId: String): String? {
        val dbError = getDatabaseError()

        return if (dbError == null) {
            var synchronizedResult: String? = null

            synchronized(lock) {
                val db = getDatabase()
                if (db == null) {
                    return synchronizedResult
                } else {
                    db.beginTransaction()

                    try {
                        db.delete("adding_items_to_add",
                            "id_on_server=?",
                            arrayOf(itemId))
                        db.delete("adding_item_personal_data",
                            "parent_id_on_server=?",
                            arrayOf(itemId))
                        db.delete("adding_item_display_data",
                            "parent_id_on_server=?",
                            arrayOf(itemId))
                        db.delete("adding_item_children",
                            "parent_id_on_server=?",
                            arrayOf(itemId))

                        // endTransaction rolls everything back unless this has been called.
                        db.setTransactionSuccessful()
                    } catch (exception: SQLException) {
                        synchronizedResult = "Failed to remove item $itemId from adding queue with error: ${exception.message}"
                    } finally {
                        db.endTransaction()
                    }
                }
            }

            synchronizedResult
        } else {
            dbError
        }
    }

    /**
     * Null and empty types are skipped. If the query fails, the types read so far are returned
     * together with the exception message.
     */
    fun getDistinctMovieTypes(): Pair<ArrayList<String>, String?> {
        getDatabaseError()

        val items = ArrayList<String>()
        var error: String? = null

        synchronized(lock) {
            val db = getDatabase()
            if (db == null) {
                return Pair(items, null)
            } else {
                try {
                    val cursor = db.rawQuery(
                            "SELECT DISTINCT _type" +
                                    " FROM movie_items", null)
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            val type = cursor.getString(0)
                            if (!TextUtils.isEmpty(type)) {
                                items.add(type)
                            }
                        }

                        cursor.close()
                    }
                } catch (exception: Exception) {
                    error = exception.message
                }
            }
        }

        return Pair(items, error)
    }

    /**
     * GROUP BY rowid yields one row per matching disc, so the cursor's row count is the number of
     * discs. A failed query leaves the count at 0.
     */
    fun countDiscsInSeries(seriesId: String?): Int {
        getDatabaseError()

        var count = 0

        synchronized(lock) {
            val db = getDatabase()
            if (db == null) {
                return count
            } else {
                try {
                    val cursor = db.rawQuery("SELECT id_on_server " +
                            "FROM disc_items " +
                            "WHERE (serie_item_id_on_server = ? AND work_as_tvseries = 1) " +
                            "GROUP BY disc_items.rowid", arrayOf(seriesId))

                    if (cursor != null) {
                        count = cursor.count
                        cursor.close()
                    }
                } catch (exception: Exception) {
                    exception.message
                }
            }
        }

        return count
    }

    interface ChangeListener {
        fun onCleared()
        fun onChanged()
        fun onLoadFailed(message: String?)
        fun onFinished()
        fun onError(error: String?)
        fun onMessage(message: String?)
        fun onItemAdded(id: String?)
        fun onItemChanged(id: String?)
    }

    /**
     * Scans from the newest entry and removes at most one: the first whose referent is l or has
     * already been collected.
     */
    fun removeListener(l: MovieDatabase.ChangeListener?) {
        if (l == null)
            return

        var removeItem: WeakReference<MovieDatabase.ChangeListener>? = null
        for (i in listeners.size - 1 downTo 0) {
            val listener = listeners[i].get()

            if (listener == null || listener == l) {
                removeItem = listeners[i]
                break
            }
        }

        removeItem?.let {
            listeners.remove(it)
        }
    }

    fun getPersons(itemId: String, itemType: MediaType2): ArrayList<SearchFilter> {
        getDatabaseError()

        var filterItems = ArrayList<SearchFilter>()

        var rowId: Int = when (itemType) {
            MediaType2.DISC -> getRowId(MediaType2.DISC, itemId)
            MediaType2.MOVIE -> getRowId(MediaType2.MOVIE, itemId)
            MediaType2.TV_SERIES -> getRowId(MediaType2.TV_SERIES, itemId)
            MediaType2.TV_SERIES_EPISODE -> getRowId(MediaType2.TV_SERIES_EPISODE, itemId)
            else -> TODO("Not implemented for unknown collection item type")
        }

        val parentName: String = when (itemType) {
            MediaType2.DISC -> "disc_item_id"
            MediaType2.MOVIE -> "movie_item_id"
            MediaType2.TV_SERIES -> "serie_item_id"
            MediaType2.TV_SERIES_EPISODE -> "episode_item_id"
            else -> TODO("Not implemented for unknown ${itemType}")
        }

        synchronized(lock) {
            val db = getDatabase()
            if (db == null) {
                return filterItems
            }

            // If the query fails, the persons read so far are returned.
            try {
                val cursor = db.rawQuery("SELECT name, type, role FROM persons WHERE $parentName = ?", arrayOf(rowId.toString()))

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        var filter = SearchFilter()

                        filter.fullName = cursor.getString(cursor.getColumnIndex("name"))
                        // The role column is stored in title.
                        filter.title = cursor.getString(cursor.getColumnIndex("role"))
                        // type holds the PersonRole ordinal, so reordering that enum changes the
                        // roles read back.
                        filter.role = SearchFilter.PersonRole.values()[cursor.getInt(cursor.getColumnIndex("type"))]

                        filterItems.add(filter)
                    }

                    cursor.close()
                }
            } catch (exception: Exception) {
            }
        }

        return filterItems
    }
}
