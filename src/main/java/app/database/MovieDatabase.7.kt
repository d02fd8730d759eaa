package app.database

import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.os.AsyncTask
import app.core.MediaUtils
import app.model.BaseCollectionItem
import app.model.CoverInfo
import app.model.Disc
import app.model.LanguageCode
import app.model.MediaGroup
import app.model.MediaType2
import app.model.MovieItem
import app.model.PersonalData
import app.model.Country
import app.model.TitledState
import app.model.TvSeries
import app.model.TvSeriesEpisode
import database.tasks.LoadItemsTask
import database.tasks.MigrationTask
import database.tasks.ResetTask
import database.tasks.SyncTask
import dk.alvelor.mymovies3forandroidfree.R
import java.util.Arrays

object MovieDatabase {

    /**
     * Guards every access to the shared database. Several methods only fetch the cursor under this
     * lock and read it after releasing it.
     */
    private val lock = Object()

    private var databaseHelper: SyncTask? = null
    private var databaseError: String? = null

    private var cachedItems: LoadItemsTask? = null

    /**
     * Always returns a list holding exactly one group. Matching disc ids come first, then movie
     * ids, then TV series ids. With no database the group is empty. If a query throws, the ids
     * read before the failure are kept.
     */
    val checkedItems: ArrayList<MediaGroup>
        get() {
            val result = ArrayList<MediaGroup>()
            val group = MediaGroup()
            result.add(group)

            synchronized(lock) {
                val database = getDatabase() ?: return result

                try {
                    var cursor = database.rawQuery(
                        "SELECT id_on_server FROM " + MediaType2.DISC.tableName!! + " WHERE _checked = ?",
                        arrayOf("1")
                    )
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                val state = TitledState()
                                state.state = MediaType2.DISC
                                state.title =
                                    cursor.getString(cursor.getColumnIndex("id_on_server"))
                                group.items.add(state)
                            } while (cursor.moveToNext())
                        }
                        cursor.close()
                    }

                    cursor = database.rawQuery(
                        "SELECT id_on_server FROM " + MediaType2.MOVIE.tableName!! + " WHERE _checked = ?",
                        arrayOf("1")
                    )
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                val state = TitledState()
                                state.state = MediaType2.MOVIE
                                state.title =
                                    cursor.getString(cursor.getColumnIndex("id_on_server"))
                                group.items.add(state)
                            } while (cursor.moveToNext())
                        }
                        cursor.close()
                    }

                    cursor = database.rawQuery(
                        "SELECT id_on_server FROM " + MediaType2.TV_SERIES.tableName!! + " WHERE _checked = ?",
                        arrayOf("1")
                    )
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                val state = TitledState()
                                state.state = MediaType2.TV_SERIES
                                state.title =
                                    cursor.getString(cursor.getColumnIndex("id_on_server"))
                                group.items.add(state)
                            } while (cursor.moveToNext())
                        }
                        cursor.close()
                    }
                } catch (e: Exception) {
                    e.message
                }

            }

            return result
        }

    private var cacheHelper: MigrationTask? = null

    private var cache: ResetTask? = null

    fun getMediaTypes(): ArrayList<String> {
        // The query runs under the lock, but the rows are read outside it. The result is empty
        // when there is no database.
        val cursor = synchronized(lock) {
            if (getDatabase() != null) getDatabase()!!.rawQuery("SELECT name FROM media_types", null) else null
        }
        val result = ArrayList<String>()
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0))
            }
            cursor.close()
        }
        return result
    }

    fun getLanguageCode(itemId: String): String {
        // The English code is returned when there is no database or no row for this id. Only the
        // first matching row is used.
        var result = LanguageCode.ENGLISH.code

        var cursor: Cursor? = null

        synchronized(lock) {
            cursor = if (getDatabase() != null) getDatabase()!!.rawQuery(
                "SELECT " +
                        "language " +
                        "FROM " +
                        "movie_items " +
                        "WHERE " +
                        "id_on_server = ?",
                arrayOf(itemId)
            ) else null
        }

        if (cursor != null) {
            if (cursor!!.moveToNext()) {
                result =
                    cursor!!.getString(cursor!!.getColumnIndex("language"))
                cursor!!.close()
            }
        }

        return result

    }

    fun formatId(id: Long?): String? {
        // Returns null for any id that MediaUtils.isValidTimestamp rejects.
        return if (MediaUtils.isValidTimestamp(id)) {
            id.toString()
        } else null
    }

    fun getGenres(context: Context, addAnyAsFirstItem: Boolean, translate: Boolean): ArrayList<String> {
        val cursor = synchronized(lock) {
            if (getDatabase() != null) getDatabase()!!.rawQuery("SELECT name FROM genres", null) else null
        }

        var result = ArrayList<String>()
        if (cursor != null) {
            while (cursor.moveToNext()) {
                var genre = cursor.getString(0)
                // the string resource name is the genre name without these characters
                genre = Regex("[ ,\\-./]").replace(genre, "")
                // Every genre name needs a string resource named after the stripped genre;
                // "Sci-Fi" looks up "SciFi". getIdentifier returns 0 when none exists, and
                // getString then throws.
                val id = context.resources.getIdentifier(genre, "string", context.packageName)
                genre = context.getString(id)
                result.add(genre)
            }
            cursor.close()
        }

        // Sorting and the "any" entry apply only when translate is true. When it is false,
        // addAnyAsFirstItem has no effect and the order is the table order.
        if (translate) {
            var items = result.toTypedArray()
            // This sorts by string natural order, not locale collation, so "Zombie" sorts before
            // "animation".
            Arrays.sort(items)
            result = ArrayList()
            if (addAnyAsFirstItem) {
                result.add(context.getString(R.string.any))
            }
            for (item in items) {
                result.add(item)
            }
        }

        return result

    }

    fun addItemsToQueue(
        items: ArrayList<BaseCollectionItem>,
        personalData: PersonalData,
        countryForDiscItem: Country,
        languageForDiscItem: LanguageCode
    ): String? {
        getDatabaseError()
        var databaseError2: String? = null

        synchronized(lock) {
            // With no database nothing is queued and null is returned, the same as a full success.
            val database = getDatabase() ?: return databaseError2

            val insertValues = ArrayList<String?>()

            for (item in items) {
                val settingsCountry: Country = when (item) {
                    is MovieItem -> item.settingsCountry
                    is TvSeries -> item.settingsCountry
                    is TvSeriesEpisode -> item.settingsCountry
                    else -> countryForDiscItem
                }
                val settingsLanguage: LanguageCode = when (item) {
                    is MovieItem -> item.settingsLanguage
                    is TvSeries -> item.settingsLanguage
                    is TvSeriesEpisode -> item.settingsLanguage
                    else -> languageForDiscItem
                }

                // Each item gets its own transaction. A failing item rolls back only its own rows.
                // Items queued before it stay committed, and the loop goes on with the rest.
                database.beginTransaction()
                try {
                    //Items to Add
                    insertValues.clear()
                    insertValues.add(item.idOnServer)
                    insertValues.add(item.itemType.ordinal.toString())
                    insertValues.add("")
                    insertValues.add(settingsCountry.innerName)
                    insertValues.add(settingsLanguage.code)
                    insertValues.add(personalData.type)
                    // serie_id is filled only for episodes; every other type stores an empty
                    // string.
                    insertValues.add(when (item.itemType) {
                        MediaType2.TV_SERIES_EPISODE -> {
                            item as TvSeriesEpisode
                            item.serieItemIdOnServer
                        }
                        else -> ""
                    })
                    insertValues.add("0")
                    database.execSQL(
                        "INSERT INTO adding_items_to_add (" +
                                "id_on_server, " +
                                "item_type, " +
                                "imdb_id, " +
                                "country_inner_name, " +
                                "language_code, " +
                                "movie_type, " +
                                "serie_id, " +
                                "do_social_sharing_after_added" +
                                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)", insertValues.toTypedArray()
                    )

                    //PersonalData
                    insertValues.clear()
                    insertValues.add(item.idOnServer)
                    insertValues.add(personalData.group.name)
                    insertValues.add(personalData.collectionNumber.toString())
                    insertValues.add(personalData.rating.toString())
                    insertValues.add(personalData.location ?: "")
                    insertValues.add(personalData.notes ?: "")
                    insertValues.add(if (personalData.isInvisibleToFriends) "1" else "0")
                    insertValues.add(if (personalData.isExcludeOnline) "1" else "0")
                    // Null optional fields are stored as empty strings, not SQL NULL.
                    insertValues.add(personalData.purchaseDate?.toString() ?: "")
                    insertValues.add(personalData.purchasePrice.toString())
                    insertValues.add(personalData.purchaseCurrency ?: "")
                    insertValues.add(personalData.purchasePlace ?: "")
                    insertValues.add(personalData.valuePerDate?.toString() ?: "")
                    insertValues.add(personalData.valuePerAmount.toString())
                    insertValues.add(personalData.valuePerCurrency ?: "")
                    insertValues.add(personalData.condition ?: "")
                    // Categories are stored as one string, e.g. ["Action", "Kids"] becomes
                    // "Action-=-Kids".
                    insertValues.add(personalData.categories.joinToString("-=-"))
                    insertValues.add(personalData.tags)
                    database.execSQL(
                        "INSERT INTO adding_item_personal_data (" +
                                "parent_id_on_server, " +
                                "item_group, " +
                                "collection_number, " +
                                "rating, " +
                                "location, " +
                                "notes, " +
                                "invisible_to_friends, " +
                                "exclude_online, " +
                                "purchased_date, " +
                                "purchase_price, " +
                                "purchase_currency, " +
                                "purchase_place, " +
                                "value_per_date, " +
                                "value_per_amount, " +
                                "value_per_currency, " +
                                "condition, " +
                                "categories, " +
                                "tags" +
                                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        insertValues.toTypedArray()
                    )

                    //DisplayData
                    insertValues.clear()
                    insertValues.add(item.idOnServer)
                    // sortTitle fills both original_title and title.
                    insertValues.add(item.sortTitle)
                    insertValues.add(item.sortTitle)
                    insertValues.add(
                        when (item.itemType) {
                            MediaType2.DISC -> {
                                val discItem = item as Disc
                                discItem.productionYear.toString()
                            }
                            MediaType2.MOVIE -> {
                                val movieItem = (item as MovieItem)
                                movieItem.productionYear.toString()
                            }
                            MediaType2.TV_SERIES -> {
                                val tvSeriesItem = (item as TvSeries)
                                tvSeriesItem.pendingCount.toString()
                            }
                            else -> ""
                        }
                    )
                    insertValues.add(settingsCountry.innerName)
                    when (item.itemType) {
                        MediaType2.DISC -> {
                            val discItem = item as Disc
                            insertValues.add(discItem.discItemType.name)
                        }
                        else -> insertValues.add("")
                    }
                    insertValues.add(
                        when (item.itemType) {
                            MediaType2.DISC -> {
                                val discItem = item as Disc
                                // A disc uses its THUMB cover, a movie its first version and a
                                // series its first season. The value is an empty string when none
                                // exists.
                                val discItemThumb = discItem.coverInfo.covers.get(CoverInfo.CoverSize.THUMB)
                                discItemThumb?.url ?: ""
                            }
                            MediaType2.MOVIE -> {
                                val movieItem = (item as MovieItem)
                                val thumbFile = movieItem.versions.firstOrNull()
                                thumbFile?.thumbFile ?: ""
                            }
                            MediaType2.TV_SERIES -> {
                                val tvSeriesItem = (item as TvSeries)
                                val thumbFile = tvSeriesItem.seasons.firstOrNull()
                                thumbFile?.thumbFile ?: ""
                            }
                            else -> ""
                        }
                    )
                    insertValues.add(
                        when (item.itemType) {
                            MediaType2.DISC -> {
                                val discItem = item as Disc
                                val covers = discItem.coverInfo.covers.get(CoverInfo.CoverSize.BIG_THUMB)
                                covers?.url ?: ""
                            }
                            MediaType2.MOVIE -> {
                                val movieItem = (item as MovieItem)
                                val posterFile = movieItem.versions.firstOrNull()
                                posterFile?.file ?: ""
                            }
                            MediaType2.TV_SERIES -> {
                                val tvSeriesItem = (item as TvSeries)
                                val posterFile = tvSeriesItem.seasons.firstOrNull()
                                posterFile?.file ?: ""
                            }
                            else -> ""
                        }
                    )
                    // This flag uses the same test that decides below whether child rows are
                    // written.
                    insertValues.add(
                        if (item is Disc && item.boxSet.isBoxSet)
                            "1"
                        else
                            "0"
                    )
                    database.execSQL(
                        "INSERT INTO adding_item_display_data (" +
                                "parent_id_on_server, " +
                                "original_title, " +
                                "title, " +
                                "year, " +
                                "localized_country, " +
                                "disc_type, " +
                                "thumb_image_url, " +
                                "big_thumb_image_url, " +
                                "is_box_set" +
                                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", insertValues.toTypedArray()
                    )

                    // Child rows go in the same transaction as the parent rows, so a failing child
                    // also drops the parent entry.
                    if (item is Disc && item.boxSet.isBoxSet) {

                        for (boxItem in item.boxSet.items) {
                            //Children
                            insertValues.clear()
                            insertValues.add(item.idOnServer)
                            insertValues.add("")
                            insertValues.add("")
                            insertValues.add(boxItem.tagline)
                            insertValues.add(boxItem.parentalRating.value.toString())
                            insertValues.add(boxItem.imdbId)
                            insertValues.add(boxItem.productionYear.toString())
                            insertValues.add(boxItem.files.count().toString())
                            insertValues.add(boxItem.edition)
                            insertValues.add(boxItem.sortTitle)
                            insertValues.add(boxItem.releaseCountry.innerName)
                            insertValues.add(boxItem.idOnServer)
                            insertValues.add("")
                            insertValues.add("")
                            insertValues.add("")
                            insertValues.add("")
                            insertValues.add(boxItem.mediaType)

                            database.execSQL(
                                "INSERT INTO adding_item_children (" +
                                        "parent_id_on_server, " +
                                        "thumbnail, " +
                                        "big_thumbnail_width, " +
                                        "sort_title, " +
                                        "parental_rating, " +
                                        "imdb, " +
                                        "year, " +
                                        "complete_percentage, " +
                                        "edition, " +
                                        "title, " +
                                        "country, " +
                                        "id, " +
                                        "big_thumbnail_height, " +
                                        "thumbnail_height, " +
                                        "thumbnail_width, " +
                                        "big_thumbnail, " +
                                        "type" +
                                        ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", insertValues.toTypedArray()
                            )
                        }
                    }

                    // Reached only when every insert for this item succeeded. This is what makes
                    // endTransaction commit rather than roll back.
                    database.setTransactionSuccessful()
                } catch (ex: SQLException) {
                    databaseError2 = "Error put item to Adding Queue DB: " + ex.message
                } finally {
                    // Without setTransactionSuccessful above, this rolls back every row inserted
                    // for the current item, children included.
                    database.endTransaction()
                }

            }
        }
        return databaseError2
    }

    fun getHighDynamicRanges(context: Context, addAnyAsFirstItem: Boolean): ArrayList<String> {
        val cursor = synchronized(lock) {
            if (getDatabase() != null) getDatabase()!!.rawQuery("SELECT name_internal FROM high_dynamic_ranges", null) else null
        }
        val result = ArrayList<String>()
        // The "any" entry is added even when there is no database. Values are returned as stored,
        // without translation.
        if (addAnyAsFirstItem) {
            result.add(context.getString(R.string.any))
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0))
            }
            cursor.close()
        }
        return result
    }

    fun loadDatabase(context: Context, databaseError: String?) {
        MovieDatabase.databaseError = databaseError

        // The database is opened before the loading task starts, so the task finds it ready.
        if (!isDatabaseOpen()) {
            initialize(context)
        }

        // The loading task starts at most once. After the first call cachedItems stays non-null,
        // so later calls only update the stored error and reopen the database if needed.
        if (cachedItems == null) {
            cachedItems = LoadItemsTask(databaseError)
            cachedItems!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * method returns int[] of ids available in given UNION of tables columns
     *
     * @param tableColumnNames - names of the tables to query
     * @param columnName - column needed
     */
    fun getDistinctIds(tableColumnNames: Array<String>?, columnName: String): IntArray {
        if (tableColumnNames == null) {
            return IntArray(0)
        }

        var query = ""
        // Column and table names are pasted into the SQL text, so they must be plain identifiers.
        // Rows with NULL, empty or non-positive values are left out.
        val where = " WHERE $columnName IS NOT NULL AND $columnName IS NOT '' AND $columnName > 0 "
        // For tables ["a", "b"] and column "x" this builds "SELECT DISTINCT x from a WHERE … UNION
        // SELECT DISTINCT x from b WHERE …". UNION also drops ids that appear in both tables.
        for (i in 0 until tableColumnNames.size) {
            query += if (i == 0)
                "SELECT DISTINCT $columnName from ${tableColumnNames[i]}$where"
            else
                " UNION SELECT DISTINCT $columnName from ${tableColumnNames[i]}$where"
        }

        val cursor = synchronized(lock) {
            if (getDatabase() != null) getDatabase()!!.rawQuery(query, null) else null
        }

        var result = IntArray(0)
        if (cursor != null && cursor.moveToFirst()) {
            // The array is sized to the row count, so each distinct id fills exactly one slot in
            // query order.
            result = IntArray(cursor.count)
            var i = 0
            do {
                result[i++] = cursor.getInt(0)
            } while (cursor.moveToNext())
            cursor.close()
        }
        return result
    }
}
