package app.database

import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import android.text.TextUtils
import app.core.AppSettings
import app.core.MediaUtils
import app.model.BaseCollectionItem
import model.Country
import app.model.DigitalCopyType
import model.Disc
import app.model.ItemColumn
import app.model.Language
import model.MediaType2
import app.model.TvSeriesEpisode
import app.model.WatchedEvent
import app.settings.PreferenceKey
import database.tasks.LoadItemsTask
import database.tasks.MigrationTask
import database.tasks.ResetTask
import database.tasks.SyncTask
import java.util.Date
import java.util.SortedMap
import java.util.TreeMap

/**
 * Access object for the local movie database.
 */
object MovieDatabase {

    /**
     * Holds either a value or an error message; the one-argument constructor builds a result with
     * no error.
     */
    class Result<T>(val value: T?, val error: String?) {
        constructor(value: T?) : this(value, null)

        /**
         * An empty error string counts as no error, the same as null.
         */
        val hasError: Boolean
            get() = !TextUtils.isEmpty(error)
    }

    private var initialized: Boolean = false
    private var initialized2: Boolean = false
    private var groupsChecked: Boolean = false
    private var database: SQLiteDatabase? = null
    private val lock: Any = Any()
    private var callback: SectionIndex? = null
    private var syncTask: SyncTask? = null
    private var loadItemsTask: LoadItemsTask? = null
    private var resetTask: ResetTask? = null
    private var migrationTask: MigrationTask? = null
    private var discsLoaded: Boolean = false

    /**
     * The database is opened first, and the other setup steps run after it in this order.
     */
    fun initialize(context: Context) {
        this.openDatabase(context)
        this.populateCountries(context)
        this.ensureCustomGroups(context)
        this.ensureLaserDiscType()
        this.localizeNames(context, "genres", "name")
        this.localizeNames(context, "media_types", "name")
        this.createAddingTables()
    }

    fun getDigitalCopyNames(context: Context): SortedMap<String, String> {
        // Only the query runs under the lock; the rows are read after the lock is released.
        val cursor: Cursor? = synchronized(lock) {
            val db = getDatabaseInstance()
            if (db != null) {
                getDatabaseInstance()!!.rawQuery("SELECT name, name_internal FROM digital_copies", null)
            } else {
                null
            }
        }
        val result = TreeMap<String, String>()
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The name column is not read here; the label comes from the resource of the type
                // found by name_internal.
                val string = context.getString(DigitalCopyType.LOOKUP.findByCode(cursor.getString(1)).nameResId)
                // Keys are localized labels, so the map is sorted by label; if two codes share a
                // label, the later row's code is kept.
                result.put(string, cursor.getString(1))
            }
            cursor.close()
        }
        return result
    }

    fun startLoadTask() {
        // A second call starts nothing while syncTask is still set.
        if (this.syncTask == null) {
            this.syncTask = SyncTask()
            this.syncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * If no database instance is available, this returns false with no error rather than failing.
     */
    fun checkDiscItemExists(itemId: String): Result<Boolean> {
        val databaseError = this.databaseError
        if (databaseError == null) {
            var exists = false
            synchronized(lock) {
                val db = getDatabaseInstance()
                if (db != null) {
                    try {
                        val column = ItemColumn.ID_ON_SERVER
                        val cursor = db.rawQuery(
                            "SELECT " + column.columnName + " FROM " + MediaType2.DISC.tableName + " WHERE " +
                                column.columnName + " = ?",
                            arrayOf(itemId)
                        )
                        if (cursor != null) {
                            exists = cursor.moveToNext()
                            cursor.close()
                        }
                    } catch (e: Exception) {
                        // Returning here leaves the synchronized block, so the lock is released.
                        return Result(null, "Failed to check disc item existence with error: " + e.message)
                    }
                }
            }
            return Result(exists)
        } else {
            return Result(null, databaseError)
        }
    }

    /**
     * Maps a numeric type code to a media type: "3" gives DISC, "10" gives TV_SERIES, "11" gives
     * MOVIE. "12", "" and " 10" (parseInt rejects the space) all give UNDEFINED.
     */
    fun parseItemType(itemType: String): MediaType2 {
        if (TextUtils.isEmpty(itemType)) return MediaType2.UNDEFINED

        return try {

            when (Integer.parseInt(itemType)) {
                1, 2, 3, 4, 5 -> MediaType2.DISC
                10 -> MediaType2.TV_SERIES
                11 -> MediaType2.MOVIE
                else -> MediaType2.UNDEFINED
            }

        } catch (exception: Exception) {
            MediaType2.UNDEFINED
        }

    }

    /**
     * position is the item's row id in its own table, and -1 marks an item that is not stored. A
     * null item, position -1, no database or an unsupported type each give an empty list.
     */
    fun getCalroLia(item: BaseCollectionItem?): ArrayList<WatchedEvent> {
        val data: ArrayList<WatchedEvent> = ArrayList<WatchedEvent>()
        if (item != null && item.position != -1) {
            synchronized(lock) {
                val db = getDatabaseInstance()
                if (db != null) {
                    val builder = StringBuilder()
                        .append("SELECT date, name, notes, how, before FROM watched_events WHERE ")
                    // The column name comes from a fixed set, so no caller text is joined into the
                    // SQL; the id is bound as an argument.
                    val column = when (item.itemType) {
                        MediaType2.DISC -> "disc_item_id"
                        MediaType2.MOVIE -> "movie_item_id"
                        MediaType2.TV_SERIES_EPISODE -> "episode_item_id"
                        else -> return data
                    }
                    val cursor = db.rawQuery(
                        builder.append(column).append(" = ?").toString(),
                        arrayOf(item.position.toString())
                    )
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            val event = WatchedEvent()
                            // A null date stays null instead of becoming the 0 that getLong would
                            // return.
                            if (cursor.isNull(cursor.getColumnIndex("date"))) {
                                event.date = null
                            } else {
                                event.date = cursor.getLong(cursor.getColumnIndex("date"))
                            }
                            event.name = cursor.getString(cursor.getColumnIndex("name"))
                            event.notes = cursor.getString(cursor.getColumnIndex("notes"))
                            event.how = cursor.getString(cursor.getColumnIndex("how"))
                            // Only a stored 1 counts as true.
                            event.before = cursor.getInt(cursor.getColumnIndex("before")) == 1
                            data.add(event)
                        }
                        cursor.close()
                    }
                }
                return data
            }
        } else {
            return data
        }
    }

    /**
     * Reading this opens the database if it is not already open. Callers treat null as success.
     */
    val databaseError: String?
        get() {
            val files = if (this.isDatabaseOpen) null else this.openDatabaseFile()
            // An empty result while the database is still null becomes the generic message.
            // Otherwise the open result is returned unchanged.
            return if (TextUtils.isEmpty(files) && this.database == null) "Error in opening local data base, please restart the application." else files
        }

    fun hasItemsToAdd(): Boolean {
        // Read only to open the database if needed; the message is dropped, and a null instance
        // below makes this return false.
        this.databaseError
        synchronized(lock) {
            val db = getDatabaseInstance()
            var result = false
            if (db != null) {
                val cursor = db.rawQuery("SELECT id_on_server FROM adding_items_to_add", null)
                if (cursor != null) {
                    // Only whether any row exists matters, not how many.
                    result = cursor.moveToFirst()
                    cursor.close()
                }
                return result
            }
        }
        return false
    }

    fun clearAddingItems() {
        this.databaseError
        synchronized(lock) {
            val db = getDatabaseInstance()
            if (db != null) {
                // All four tables are cleared in one transaction, so either all are emptied or
                // none are. The caller gets no sign of a failure.
                db.beginTransaction()
                try {
                    db.delete("adding_items_to_add", null, null)
                    db.delete("adding_item_personal_data", null, null)
                    db.delete("adding_item_display_data", null, null)
                    db.delete("adding_item_children", null, null)
                    db.setTransactionSuccessful()
                } catch (e: SQLException) {
                    // A failed delete rolls the transaction back and is otherwise ignored.
                } finally {
                    db.endTransaction()
                }
            }
        }
    }

    /**
     * Returns an open cursor that the caller must close, or null when no database is available.
     * Rows are read after the lock is released.
     */
    fun runQuery(query: SearchRequest): Cursor? {
        this.databaseError
        var cursor: Cursor? = null
        synchronized(lock) {
            val size = query.arguments.size
            // With no arguments, null is passed instead of an empty array.
            if (size == 0) {
                val db = getDatabaseInstance()
                if (db != null) {
                    cursor = db.rawQuery(query.sql, null)
                }
            } else {
                val db = getDatabaseInstance()
                if (db != null) {
                    cursor = db.rawQuery(query.sql, query.arguments.toTypedArray())
                }
            }
        }
        return cursor
    }

    /**
     * Sums disc, movie and series items. Example: 5 discs, 8 movies (3 only on disc) and 2 series
     * give 15, or 12 with excludeDiscOnly. If a query throws, the count so far is returned with
     * the message, and a missing database gives (0, null).
     */
    fun countItems(excludeDiscOnly: Boolean): Pair<Int, String?> {
        val databaseError = this.databaseError
        if (databaseError == null) {
            var count = 0
            var message: String? = null
            synchronized(lock) {
                val db = getDatabaseInstance()
                if (db != null) {
                    try {
                        val discCursor = db.rawQuery("SELECT COUNT(id_on_server) FROM disc_items", null)
                        if (discCursor != null) {
                            if (discCursor.moveToFirst()) {
                                count += discCursor.getInt(0)
                            }
                            discCursor.close()
                        }
                        // Movies and series flagged as only on a disc item are left out so they
                        // are not counted alongside their disc.
                        if (excludeDiscOnly) {
                            val movieCursor = db.rawQuery(
                                "SELECT COUNT(id_on_server) FROM movie_items WHERE _only_on_disc_item = ?",
                                arrayOf("0")
                            )
                            if (movieCursor != null) {
                                if (movieCursor.moveToFirst()) {
                                    count += movieCursor.getInt(0)
                                }
                                movieCursor.close()
                            }
                            val serieCursor = db.rawQuery(
                                "SELECT COUNT(id_on_server) FROM serie_items WHERE _only_on_disc_item = ?",
                                arrayOf("0")
                            )
                            if (serieCursor != null) {
                                if (serieCursor.moveToFirst()) {
                                    count += serieCursor.getInt(0)
                                }
                                serieCursor.close()
                            }
                        } else {
                            val movieCursor = db.rawQuery("SELECT COUNT(id_on_server) FROM movie_items", null)
                            if (movieCursor != null) {
                                if (movieCursor.moveToFirst()) {
                                    count += movieCursor.getInt(0)
                                }
                                movieCursor.close()
                            }
                            val serieCursor = db.rawQuery("SELECT COUNT(id_on_server) FROM serie_items", null)
                            if (serieCursor != null) {
                                if (serieCursor.moveToFirst()) {
                                    count += serieCursor.getInt(0)
                                }
                                serieCursor.close()
                            }
                        }
                    } catch (e: Exception) {
                        message = e.message
                    }
                }
            }
            return Pair(count, message)
        }
        return Pair(0, databaseError)
    }

    /**
     * Returns null on success, otherwise the error text.
     */
    fun setItemChecked(itemId: String, itemType: MediaType2, isChecked: Boolean): String? {
        val databaseError = this.databaseError
        if (databaseError == null) {
            var error: String? = null
            synchronized(lock) {
                val db = getDatabaseInstance()
                if (db != null) {
                    try {
                        // The null check is inside the try, so a type with no table is returned as
                        // an error message instead of escaping.
                        val tableName = itemType.tableName!!
                        db.execSQL(
                            "UPDATE " + tableName + " SET _checked = ? WHERE id_on_server = ?",
                            arrayOf(if (isChecked) "1" else "0", itemId)
                        )
                    } catch (e: Exception) {
                        error = e.message
                    }
                }
            }

            // The change timestamp is written even when the update failed or no database instance
            // was available. commit writes it before returning.
            val preferences = AppSettings.getInstance().preferences
            val editor = preferences.edit()
            if (editor != null) {
                val changeItem = editor.putLong(
                    PreferenceKey.SERVICE_PREFERENCE_CrossPlatformFavoritesV1_CHANGED_DATE.name,
                    Date().time
                )
                if (changeItem != null) {
                    changeItem.commit()
                }
            }

            return error
        }
        return databaseError
    }

    fun resetAllChecked(): String? {
        val error = this.databaseError
        if (error == null) {
            var value: String? = null
            synchronized(lock) {
                val db = getDatabaseInstance()
                if (db != null) {
                    // The three resets share one transaction, so a failure rolls back all of them
                    // and returns the message.
                    db.beginTransaction()
                    try {
                        db.execSQL("UPDATE " + MediaType2.DISC.tableName + " SET _checked = 0")
                        db.execSQL("UPDATE " + MediaType2.TV_SERIES.tableName + " SET _checked = 0")
                        db.execSQL("UPDATE " + MediaType2.MOVIE.tableName + " SET _checked = 0")
                        db.setTransactionSuccessful()
                    } catch (e: Exception) {
                        value = e.message
                    } finally {
                        db.endTransaction()
                    }
                }
            }
            // As in setItemChecked, the timestamp is written whatever the outcome of the update.
            val value1 = AppSettings.getInstance().preferences
            val editor: android.content.SharedPreferences.Editor? = value1.edit()
            if (editor != null) {
                val editor_putLong: android.content.SharedPreferences.Editor? = editor.putLong(
                    PreferenceKey.SERVICE_PREFERENCE_CrossPlatformFavoritesV1_CHANGED_DATE.name,
                    Date().getTime()
                )
                editor_putLong?.commit()
            }
            return value
        } else {
            return error
        }
    }

    fun close() {
        // The callback is cleared before taking the lock. The next read of databaseError reopens
        // the database.
        this.callback = null
        synchronized(lock) {
            if (getDatabaseInstance() != null) {
                val db = getDatabaseInstance()
                db!!.close()
                setDatabaseInstance(null)
            }
        }
    }

    /**
     * Collects the series episodes found on a disc's sub-discs. The list is empty if the disc's
     * row id or connected series id is still missing after reloading.
     */
    fun getEpisodesForDisc(disc: Disc): ArrayList<TvSeriesEpisode> {
        this.databaseError
        val result: ArrayList<TvSeriesEpisode> = ArrayList<TvSeriesEpisode>()
        // Reloads only the two fields needed below, and only when one of them is missing.
        if (disc.position < 0 || TextUtils.isEmpty(disc.connectedSerieItemId)) {
            disc.deserialize(
                arrayListOf(
                    ItemColumn.ROWID,
                    ItemColumn.CONNECTED_SERIE_ITEM_ID
                )
            )
        }
        if (disc.position >= 0 && !TextUtils.isEmpty(disc.connectedSerieItemId)) {
            synchronized(lock) {
                val db = getDatabaseInstance()
                if (db != null) {
                    try {
                        // Each discs rowid found here is then matched against
                        // disc_item_episodes.disc_item_id.
                        val cursor = db.rawQuery(
                            "SELECT DISTINCT rowid FROM discs WHERE disc_item_id = ?",
                            arrayOf(disc.position.toString())
                        )
                        if (cursor != null) {
                            // Season number to the episode numbers found on the disc.
                            val episodesBySeason = HashMap<Int, ArrayList<Int>>()
                            while (cursor.moveToNext()) {
                                val discEpisodeCursor = db.rawQuery(
                                    "SELECT * FROM disc_item_episodes WHERE disc_item_id = ?",
                                    arrayOf(cursor.getString(0))
                                )
                                if (discEpisodeCursor == null) {
                                    continue
                                }
                                while (discEpisodeCursor.moveToNext()) {
                                    val season = discEpisodeCursor.getInt(discEpisodeCursor.getColumnIndex("season_number"))
                                    val episodeNumber = discEpisodeCursor.getInt(discEpisodeCursor.getColumnIndex("episode_number"))
                                    if (!episodesBySeason.containsKey(season)) {
                                        episodesBySeason.put(season, ArrayList())
                                    }
                                    // An episode found on more than one disc is kept once. Seasons
                                    // come out in HashMap order, and episodes within a season in
                                    // the order first found.
                                    if (!episodesBySeason.get(season)!!.contains(episodeNumber)) {
                                        episodesBySeason.get(season)!!.add(episodeNumber)
                                    }
                                }
                                discEpisodeCursor.close()
                            }
                            cursor.close()
                            for (entry in episodesBySeason.entries) {
                                val season = entry.key
                                for (episodeNumber in entry.value) {
                                    // The LEFT JOIN keeps episodes with no country. rowid is not
                                    // part of episode_items.*, so it is selected as row_id. The
                                    // country name is aliased so it cannot be confused with
                                    // columns from episode_items.
                                    val episodeCursor = db.rawQuery(
                                        "SELECT episode_items.rowid as row_id, countries.name AS episode_country_name, episode_items.* FROM episode_items LEFT JOIN countries ON countries.rowid = episode_items.country_country_id WHERE episode_items.season_number = ? AND episode_items.episode_number = ? AND serie_item_id_on_server = ?",
                                        arrayOf(season.toString(), episodeNumber.toString(), disc.connectedSerieItemId)
                                    )
                                    if (episodeCursor == null) {
                                        continue
                                    }
                                    // Only the first matching row per season and episode number is
                                    // used.
                                    if (episodeCursor.moveToNext()) {
                                        val episode = TvSeriesEpisode(episodeCursor.getString(episodeCursor.getColumnIndex("id_on_server")))
                                        episode.position = episodeCursor.getInt(episodeCursor.getColumnIndex("row_id"))
                                        episode.title = episodeCursor.getString(episodeCursor.getColumnIndex("title"))
                                        episode.sortTitle = episodeCursor.getString(episodeCursor.getColumnIndex("sort_title"))
                                        episode.seasonNumber = episodeCursor.getInt(episodeCursor.getColumnIndex("season_number"))
                                        episode.episodeNumber = episodeCursor.getInt(episodeCursor.getColumnIndex("episode_number"))
                                        episode.isInDatabase = episodeCursor.getInt(episodeCursor.getColumnIndex("_is_in_database")) == 1
                                        episode.isInCollection = episodeCursor.getInt(episodeCursor.getColumnIndex("_is_in_collection")) == 1
                                        episode.dataLoaded = episodeCursor.getInt(episodeCursor.getColumnIndex("data_loaded")) == 1

                                        // For each date column, both null and values that fail
                                        // isValidDate become null.
                                        var countryDataChanged: Long? = null
                                        if (!episodeCursor.isNull(episodeCursor.getColumnIndex("country_data_changed"))) {
                                            val value = episodeCursor.getLong(episodeCursor.getColumnIndex("country_data_changed"))
                                            if (MediaUtils.isValidDate(value)) {
                                                countryDataChanged = value
                                            }
                                        }
                                        episode.countryDataChanged = countryDataChanged

                                        var languageDataChanged: Long? = null
                                        if (!episodeCursor.isNull(episodeCursor.getColumnIndex("language_data_changed"))) {
                                            val value = episodeCursor.getLong(episodeCursor.getColumnIndex("language_data_changed"))
                                            if (MediaUtils.isValidDate(value)) {
                                                languageDataChanged = value
                                            }
                                        }
                                        episode.languageDataChanged = languageDataChanged

                                        var countryFirstAired: Long? = null
                                        if (!episodeCursor.isNull(episodeCursor.getColumnIndex("country_first_aired"))) {
                                            val value = episodeCursor.getLong(episodeCursor.getColumnIndex("country_first_aired"))
                                            if (MediaUtils.isValidDate(value)) {
                                                countryFirstAired = value
                                            }
                                        }
                                        episode.countryFirstAired = countryFirstAired

                                        var firstAired: Long? = null
                                        if (!episodeCursor.isNull(episodeCursor.getColumnIndex("first_aired"))) {
                                            val value = episodeCursor.getLong(episodeCursor.getColumnIndex("first_aired"))
                                            if (MediaUtils.isValidDate(value)) {
                                                firstAired = value
                                            }
                                        }
                                        episode.firstAired = firstAired

                                        var languageDataChangedEn: Long? = null
                                        if (!episodeCursor.isNull(episodeCursor.getColumnIndex("language_data_changed_en"))) {
                                            val value = episodeCursor.getLong(episodeCursor.getColumnIndex("language_data_changed_en"))
                                            if (MediaUtils.isValidDate(value)) {
                                                languageDataChangedEn = value
                                            }
                                        }
                                        episode.languageDataChangedEn = languageDataChangedEn

                                        episode.firstAiredCountry =
                                            Country.fromInnerNameString(episodeCursor.getString(episodeCursor.getColumnIndex("first_aired_country")))
                                        episode.country =
                                            Country.fromInnerNameString(episodeCursor.getString(episodeCursor.getColumnIndex("episode_country_name")))
                                        episode.language =
                                            Language.fromLanguageCodeString(episodeCursor.getString(episodeCursor.getColumnIndex("language")))
                                        episode.isLoaded = true
                                        // Watched events are replaced, not appended.
                                        episode.personalData.calroLia.clear()
                                        // This thread already holds the lock, and JVM monitors are
                                        // reentrant, so this nested call does not block.
                                        episode.personalData.calroLia.addAll(getCalroLia(episode))
                                        result.add(episode)
                                    }
                                    episodeCursor.close()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Episodes read before the failure are still returned.
                    }
                }
            }
            return result
        }
        return result
    }

}
