package app.database

import android.os.AsyncTask
import android.text.TextUtils
import app.model.BaseCollectionItem
import app.model.DataSource
import app.model.Disc
import app.model.MediaType2
import app.model.MovieItem
import app.model.TvSeries
import app.model.TvSeriesEpisode
import database.tasks.MigrationTask
import database.tasks.ResetTask
import java.lang.ref.WeakReference

object MovieDatabase {

    private var cache: ResetTask? = null
    private var cacheHelper: MigrationTask? = null
    private var initialized = false
    private val lock = Any()
    private val listeners = ArrayList<WeakReference<Listener>>()

    class Result<T>(val value: T?, val error: String?) {
        constructor(value: T?) : this(value, null)

        // An empty error string counts as no error, the same as null.
        fun hasError() = !TextUtils.isEmpty(error)
    }

    fun isItemOwned(itemId: String): Boolean {
        getDatabaseError()
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                var isCollected = 0
                val cursor = database.rawQuery(
                    "SELECT id_on_server, _is_in_collection FROM episode_items WHERE id_on_server=?",
                    arrayOf(itemId)
                )

                if (cursor != null) {
                    // No episode row with this id means the item is not owned, and the two later
                    // queries are skipped.
                    if (cursor.moveToFirst()) {
                        isCollected =
                            cursor.getInt(cursor.getColumnIndexOrThrow("_is_in_collection"))
                    } else {
                        cursor.close()
                        return false
                    }
                    cursor.close()
                    // The episode's own collection flag wins; only when it is not 1 does ownership
                    // fall back to a series disc that covers this episode.
                    if (isCollected == 1) {
                        return true
                    } else {
                        var serieItemIdOnServer: String?
                        val cursor1 = database.rawQuery(
                            "SELECT serie_item_id_on_server FROM episode_items WHERE id_on_server=?",
                            arrayOf(itemId))
                        if (cursor1 != null) {
                            if (cursor1.moveToNext()) {
                                serieItemIdOnServer = cursor1.getString(0)
                            } else {
                                cursor1.close()
                                return false
                            }
                            cursor1.close()
                        } else {
                            return false
                        }
                        // A LEFT JOIN row always comes back for the episode; te.rowid is NULL when
                        // no series disc lists the same season and episode, and getInt then reads
                        // it as 0, giving false.
                        val cursor2 = database.rawQuery(
                            "SELECT te.rowid AS is_disc_connected "
                            + "FROM episode_items LEFT JOIN ("
                            + "    SELECT * "
                            + "    FROM disc_item_episodes "
                            + "    WHERE disc_item_id IN ( "
                            + "        SELECT discs.rowid "
                            + "        FROM discs "
                            + "        WHERE disc_item_id IN ( "
                            + "            SELECT disc_items.rowid "
                            + "            FROM disc_items "
                            + "            WHERE serie_item_id_on_server = ? AND work_as_tvseries = 1 "
                            + "        )     ) ) AS te ON episode_items.season_number = te.season_number AND episode_items.episode_number = te.episode_number "
                            + "WHERE id_on_server = ?"
                            + " GROUP BY id_on_server",arrayOf(serieItemIdOnServer, itemId))
                        // GROUP BY id_on_server folds several matching disc rows into one, so only
                        // the first row is read.
                        if (cursor2 != null) {
                            if (cursor2.moveToNext()) {
                                val isConnected = cursor2.getInt(0)

                                cursor2.close()

                                return isConnected > 0
                            }
                            cursor2.close()
                        }
                    }
                }
            }
        }
        return false
    }

    fun getDiscItemIds(seriesIdOrImdbTag: String?): ArrayList<String> {
        val discDbItemsOnServer = ArrayList<String>()

        getDatabaseError()
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                try {
                    // Only discs marked work_as_tvseries are listed; grouping by rowid gives one
                    // entry per disc row.
                    val discs_cursor = database.rawQuery(
                        "SELECT id_on_server FROM disc_items WHERE (serie_item_id_on_server = ? and work_as_tvseries = 1) GROUP BY disc_items.rowid",
                        arrayOf(seriesIdOrImdbTag)
                    )
                    if (discs_cursor != null) {
                        while (discs_cursor.moveToNext()) {
                            val id_on_server = discs_cursor.getString(
                                discs_cursor.getColumnIndexOrThrow("id_on_server")
                            )
                            discDbItemsOnServer.add(id_on_server)
                        }
                        discs_cursor.close()
                    }
                } catch (e: Exception) {
                    val error = e.message
                }
            }
        }
        return discDbItemsOnServer
    }

    fun isImdbIdKnown(imdb_tag: String?): Boolean {
        // An empty id and the all-zero id "tt0000000" are treated as unknown without querying.
        if (TextUtils.isEmpty(imdb_tag) || "tt0000000"==imdb_tag) {
            return false
        }
        getDatabaseError()
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                // Any disc with this imdb id counts, whether standalone or series.
                val disc_exists_cursor = database.rawQuery(
                    "SELECT title FROM disc_items WHERE imdb_id=?", arrayOf(imdb_tag)
                )
                if (disc_exists_cursor != null) {
                    val isKnown = disc_exists_cursor.moveToFirst()
                    disc_exists_cursor.close()
                    return isKnown
                }
            }
        }
        return false
    }

    fun getMovieDiscItems(movieId: String): ArrayList<Disc> {
        val discDbItemsOnServer = ArrayList<Disc>()

        getDatabaseError()
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                try {
                    val discs_cursor = database.rawQuery(
                        "SELECT id_on_server FROM disc_items WHERE movie_item_id_on_server = ?",
                        arrayOf(movieId)
                    )
                    if (discs_cursor != null) {
                        while (discs_cursor.moveToNext()) {
                            val id = discs_cursor.getString(0)
                            val discItem = Disc(id)
                            discDbItemsOnServer.add(discItem)
                        }
                        discs_cursor.close()
                    }
                } catch (e: Exception) {
                    e.message
                }
            }
        }
        return discDbItemsOnServer
    }

    // Returns true if at least one standalone (movie) disc exists having this imdb id, false otherwise
    fun hasStandaloneDiscForImdb(imdb_id: String?): Boolean {
        if (TextUtils.isEmpty(imdb_id) || "tt0000000"==imdb_id) {
            return false
        }

        getDatabaseError()
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                val disc_exists_cursor = database.rawQuery(
                    "SELECT id_on_server FROM disc_items WHERE imdb_id=? AND serie_item_id_on_server IS NULL",
                    arrayOf(imdb_id)
                )
                if (disc_exists_cursor != null) {
                    val exists = disc_exists_cursor.moveToFirst()
                    disc_exists_cursor.close()
                    return exists
                }
            }
        }
        return false
    }

    fun createItem(itemId: String, itemsDataSource: DataSource, itemType: MediaType2): BaseCollectionItem {
        //detect item type

        var type2 = itemType

        // A given type is used as is; only UNDEFINED is resolved, and only DB items are looked up.
        if (itemType == MediaType2.UNDEFINED) {
            when (itemsDataSource) {
                DataSource.SERVER -> {
                    // type stays undefined for server items
                }
                DataSource.DB -> {
                    val itemTypeResult = getItemType(itemId)
                    type2 = itemTypeResult.value ?: MediaType2.UNDEFINED
                }
                else -> {
                    type2 = MediaType2.UNDEFINED
                }
            }
        }

        // Anything still UNDEFINED, including every SERVER item with no given type, is built as a
        // Disc.
        return when(type2) {
            MediaType2.MOVIE -> MovieItem(itemId)
            MediaType2.DISC -> Disc(itemId)
            MediaType2.TV_SERIES -> TvSeries(itemId)
            MediaType2.TV_SERIES_EPISODE -> TvSeriesEpisode(itemId)
            else -> Disc(itemId)
        }
    }

    fun getSeriesDiscItems(tvSeriesId: String): ArrayList<Disc> {
        val discDbItemsOnServer = ArrayList<Disc>()

        getDatabaseError()
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                try {
                    val discs_cursor = database.rawQuery(
                        "SELECT id_on_server FROM disc_items WHERE serie_item_id_on_server = ?",
                        arrayOf(tvSeriesId)
                    )
                    if (discs_cursor != null) {
                        while (discs_cursor.moveToNext()) {
                            val id = discs_cursor.getString(0)
                            val discItem = Disc(id)
                            discDbItemsOnServer.add(discItem)
                        }
                        discs_cursor.close()
                    }
                } catch (e: Exception) {
                    e.message
                }
            }
        }
        return discDbItemsOnServer
    }

    // Returns true if at least one series disc item is present in the db with the same imdb_id
    // @imdb_id - imdb id to search for
    fun hasSeriesDiscForImdb(imdb_id: String?) : Boolean {
        getDatabaseError()
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                val disc_exists_cursor = database.rawQuery(
                    "SELECT id_on_server FROM disc_items WHERE imdb_id=? AND serie_item_id_on_server NOT NULL",
                    arrayOf(imdb_id)
                )
                if (disc_exists_cursor != null) {
                    val exists: Boolean = disc_exists_cursor.moveToFirst()
                    disc_exists_cursor.close()
                    return exists
                }
            }
        }
        return false
    }

    fun startCatalogTask() {
        // The task is started at most once per process, since cache is never cleared here; later
        // calls do nothing.
        if (cache == null) {
            cache = ResetTask()
            cache?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOfNulls(0))
        }
    }

    fun resolveItem(itemId: String): Result<BaseCollectionItem> {
        val typeResult = getItemType(itemId)

        if (typeResult.hasError()) {
            return Result(null, typeResult.error)
        }

        // An unresolved type gives a Result with neither value nor error, unlike createItem, which
        // falls back to Disc.
        val modelResult: Result<BaseCollectionItem> = when(typeResult.value) {
            MediaType2.MOVIE -> Result(MovieItem(itemId))
            MediaType2.DISC -> Result(Disc(itemId))
            MediaType2.TV_SERIES -> Result(TvSeries(itemId))
            MediaType2.TV_SERIES_EPISODE -> Result(TvSeriesEpisode(itemId))
            else -> Result(null)
        }
        return modelResult
    }

    fun removeDuplicates(array: ArrayList<String>): ArrayList<String> {
        // keeps only strings not already contained in the joined text of the kept ones
        val newViewerTitles = ArrayList<String>()
        var filteredTitle = ""
        for (viewer_title in array) {
            // Matching is by substring, not equality. Example: ["Anna", "Ann"] keeps only "Anna",
            // since "Anna, " contains "Ann"; ["Ann", "Anna"] keeps both. An empty string is always
            // dropped.
            if (!filteredTitle.contains(viewer_title)) {
                filteredTitle = "$filteredTitle$viewer_title, "
                newViewerTitles.add(viewer_title)
            }
        }
        return newViewerTitles
    }

    //transactions executor
    fun executeQueries(queries: ArrayList<SqlQuery>): String? {
        // A pending database error aborts the batch before the lock is taken.
        val err = getDatabaseError()
        if (err != null) {
            return err
        }

        synchronized(lock) {
            var error: String? = null
            val database = getDatabase()
            if (database != null) {
                // All statements run as one transaction: setTransactionSuccessful is reached only
                // if every execSQL succeeds, and endTransaction in finally rolls back otherwise,
                // so a failing query leaves none of the batch applied.
                database.beginTransaction()
                try {
                    for (query in queries) {
                        val args = query.args.toTypedArray()
                        database.execSQL(query.sql, args)
                    }
                    database.setTransactionSuccessful()
                } catch (e2: Exception) {
                    // Only the message of the first failing statement is returned, because the
                    // loop stops there.
                    error = e2.message
                } finally {
                    database.endTransaction()
                }
            }
            // Null means success, but it is also returned when no database is open and nothing
            // ran.
            return error
        }
    }

    fun isItemKnown(itemId: String): Result<Boolean> {
        val typeResult = getItemType(itemId)

        if (typeResult.hasError()) {
            return Result(null, typeResult.error)
        }

        // Known means the lookup found some type other than UNDEFINED.
        return Result(typeResult.value != MediaType2.UNDEFINED)
    }

    fun startCollectionTask() {
        // Like startCatalogTask, this runs at most once because cacheHelper is never cleared.
        if (cacheHelper == null) {
            cacheHelper = MigrationTask()
            cacheHelper?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOfNulls(0))
        }
    }

}
