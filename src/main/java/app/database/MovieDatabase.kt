/*
 * Holds one process-wide SQLite handle for the movie collection and runs the app's reads and
 * writes on it: the combined list query, loaders that fill disc, movie, series and episode models,
 * personal-data saves, a queue of items waiting to be added, counts and a CSV export. Most methods
 * first read databaseError, whose getter opens movies.sqlite when no open handle exists, and then
 * query inside synchronized(lock). initialize falls back to copying the bundled asset and seeds
 * lookup tables; loadDatabase calls it and starts background tasks. ChangeListeners are held
 * weakly and notified newest first, and collected ones are dropped.
 */
package app.database

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import android.text.TextUtils
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import app.core.AppSettings
import app.core.LocalizedStrings
import app.core.MediaUtils
import app.filter.FilterManager
import app.model.AudioTrack
import app.model.AudioTrack.AudioCodec
import app.model.AudioTrack.AudioKind
import app.model.BaseCollectionItem
import app.model.Country
import app.model.CoverInfo.CoverSize
import app.model.CoverInfo
import app.model.CoverInfo.CoverSide
import app.model.DataSource
import app.model.DigitalCopyType
import app.model.Disc
import app.model.GroupConfig
import app.model.HdrType
import app.model.ItemColumn
import app.model.Language
import app.model.Language as LanguageCode
import app.model.MediaFormat
import app.model.MediaGroup
import app.model.MediaType2
import app.model.MovieCovers
import app.model.MovieDetails
import app.model.MovieItem
import app.model.OwnershipStatus
import app.model.PersonalData
import app.model.PersonsInfo
import app.model.Poster
import app.model.RegionCode
import app.model.SearchFilter
import app.model.SortField
import app.model.SortOrder
import app.model.Studio
import app.model.Subtitle
import app.model.TitledState
import app.model.TrackList
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.model.VideoStandard
import app.model.WatchedEvent
import app.persons.PersonListFragment
import app.settings.PreferenceKey
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.xml.GenericApiResponseParser
import database.tasks.LoadItemsTask
import database.tasks.MigrationTask
import database.tasks.ResetTask
import database.tasks.SyncTask
import dk.alvelor.mymovies3forandroidfree.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Random
import java.util.SortedMap
import java.util.TreeMap

/**
 * Access object for the local movie database: a process-wide holder of the SQLite database opened
 * from the movies.sqlite asset. All queries are issued while holding lock.
 */
object MovieDatabase {

    /** The `instance` form callers use; MovieDatabase.x() reaches the same object. */
    @JvmField
    val instance: MovieDatabase = this

    /**
     * Java-style accessor that returns the object itself, the same reference the instance field
     * holds; it opens nothing.
     */
    @JvmStatic
    fun getInstance(): MovieDatabase = this

    /**
     * Listeners of the database tasks (load, migration, reset, sync) and of item changes. Every
     * method has an empty default, so a listener overrides only the events it follows.
     */
    interface ChangeListener {
        /**
         * Called by notifyDataReloaded on each live listener.
         */
        fun onCleared() {}
        /**
         * Called by notifyRefreshed2, immediately before onDatabaseUpdating on the same listener.
         */
        fun onCleared2() {}
        /**
         * Called by notifyItemUpdated with the error string it was given, which is null when there
         * was none. onCollectionReloaded follows on the same listener.
         */
        fun onError(msg: String?) {}
        /**
         * Called by notifyItemChanged, which passes through whatever string it received.
         */
        fun onError2(msg: String?) {}
        /**
         * Called by notifyRefreshed on each live listener.
         */
        fun onFinished() {}
        /**
         * Called by notifyItemRemoved with the id it received; onDatabaseReplaced follows with the
         * same value.
         */
        fun onItemAdded(msg: String?) {}
        /**
         * Called by notifyTitleChanged with the id it received.
         */
        fun onItemAdded2(msg: String?) {}
        /**
         * Called by notifyMovieChanged with the item id it received.
         */
        fun onLoadFailed(func: String?) {}
        fun onChanged() {}
        fun onMessage(message: String?) {}
        fun onItemChanged(itemId: String?) {}
        fun onDatabaseChanged() {}
        /**
         * Called by notifyItemUpdated right after onError, with the same error value.
         */
        fun onCollectionReloaded(error: String?) {}
        /**
         * Called by notifyRefreshed2 right after onCleared2.
         */
        fun onDatabaseUpdating() {}
        /**
         * Called by notifyItemRemoved right after onItemAdded, with the same id.
         */
        fun onDatabaseReplaced(message: String?) {}
    }

    /**
     * Callbacks for the sync, upload and download phases. Unlike ChangeListener, none of the eight
     * methods has a default body, so an implementer must supply all of them.
     */
    interface Listener {
        fun onSyncError(message: String?)

        fun onSyncStarted()

        fun onSyncFinished(message: String?)

        fun onUploadFinished(message: String?)

        fun onUploadStarted()

        fun onDownloadFinished(message: String?)

        fun onDownloadStarted()

        fun onError(message: String?)
    }

    /**
     * A value together with an optional error message. hasError() is true only for a non-empty
     * error, so an empty string counts as success. The value may be null whenever an error is set.
     */
    class Result<T>(val value: T?, val error: String?) {

        /**
         * Success form: the error is null, so hasError() is false and callers read value directly.
         */
        constructor(value: T?) : this(value, null)

        fun hasError(): Boolean = !TextUtils.isEmpty(error)
    }

    /**
     * Monitor for the database handle. Methods hold it while they call rawQuery, execSQL or run a
     * transaction; several pass the cursor out of the block and step through it after releasing
     * the monitor. JVM monitors are reentrant, so a method holding it can call another method that
     * also takes it, as getEpisodes does with getWatchedEvents.
     */
    @JvmField
    val lock = Any()

    /**
     * The LoadItemsTask started by loadDatabase. While it is non-null, loadDatabase starts no
     * other one; hasLookupProvider reports it and setLookupProvider replaces or clears it.
     */
    private var cachedItems: LoadItemsTask? = null

    /**
     * The ResetTask started by startCatalogTask; while it is set, no second task is started.
     * hasSyncProvider reads it and setSyncProvider replaces it.
     */
    private var cache: ResetTask? = null

    /**
     * The MigrationTask started by startCollectionTask, which loadDatabase triggers when the
     * loaded-actors column is missing; hasStateProvider and setStateProvider read and replace it.
     */
    private var cacheHelper: MigrationTask? = null

    /**
     * The SyncTask started by startLoadTask, which starts one only while this is null;
     * setContentProvider replaces or clears it.
     */
    private var databaseHelper: SyncTask? = null

    private var discsLoaded = false

    private var groupsChecked = false

    private var initialized = false

    private var initialized2 = false

    private var isSyncing = false

    private var isMigrating = false

    /**
     * Search text that randomItemId passes to queryItems; null there turns into an empty search,
     * so no LIKE clauses are added.
     */
    private var queryFilter: String? = null

    private var locked: Boolean = false

    private var repairing: Boolean = false

    private var ready: Boolean = false

    var isScanning: Boolean = false

    /** The loaded collection index (LoadItemsTask's result). */
    @JvmField
    var dbListener: SectionIndex? = null

    /**
     * The open handle, or null before an open succeeds and after close(). isDatabaseOpen also
     * checks isOpen, so a closed handle left here counts as not open, and the next databaseError
     * read tries to reopen the file.
     */
    @JvmField
    var database: SQLiteDatabase? = null

    /**
     * Weak references, so a registered screen can be collected without calling removeListener.
     * addListener skips duplicates, and the notify methods walk the list from its end and remove
     * entries whose referent is gone. The list is touched without taking lock.
     */
    private val listeners = ArrayList<WeakReference<ChangeListener>>()

    /**
     * Returns the field as it is. Unlike reading databaseError it never tries to open the file, so
     * it is null when nothing has been opened yet.
     */
    fun getDatabase(): SQLiteDatabase? = database

    /** Opens the database if needed; null when it is open, else the error to show. */
    fun checkDatabase(): String? = databaseError

    fun isLocked(): Boolean = locked

    fun setLocked(value: Boolean) {
        locked = value
    }

    fun isRepairing(): Boolean = repairing

    fun setRepairing(value: Boolean) {
        repairing = value
    }

    fun isReady(): Boolean = ready

    /** Set when an item or the filter changed, so the collection is loaded again; loadDatabase clears it. */
    private var collectionChanged = false

    /**
     * Second reload flag, set by setFilterChanged; isReloadRequired ORs it with collectionChanged,
     * and loadDatabase resets both to false.
     */
    private var filterChanged = false

    fun setCollectionChanged(value: Boolean) {
        collectionChanged = value
    }

    fun setFilterChanged(value: Boolean) {
        filterChanged = value
    }

    /**
     * True while either flag is set, e.g. after setFilterChanged(true) and until the next
     * loadDatabase call clears both.
     */
    fun isReloadRequired(): Boolean = collectionChanged || filterChanged

    fun setReady(value: Boolean) {
        ready = value
    }

















    /**
     * Rows for the CSV export: one map per disc item, keyed by the query's column aliases, plus
     * the fixed keys exportCollection reads. An empty list comes back when no database is open.
     */
    private val queryDiscTitles: ArrayList<HashMap<String, String>>
        get() {
            val list = arrayListOf<HashMap<String, String>>()
            synchronized (lock) {
                val db = getDatabase()
                if (db != null) {
                    // director is a scalar subquery over persons of type 2, and SQLite returns its
                    // first match if there are several. actors is group_concat over every linked
                    // person, directors included. The LEFT JOINs with GROUP BY disc_items.rowid
                    // keep discs that have no type or no persons, which gives null in those
                    // columns.
                    val cursor: Cursor? = db.rawQuery(
                        "SELECT _collection_num, title, barcode, disc_item_types.name AS type, "
                                + "production_year, imdb_id, running_time, "
                                + "(SELECT name FROM persons WHERE persons.disc_item_id = disc_items.rowid"
                                + " and type=2) AS director, "
                                + "group_concat(persons.name) AS actors FROM disc_items "
                                + "LEFT JOIN disc_item_types ON disc_item_type_id=disc_item_types.rowid "
                                + "LEFT JOIN persons ON disc_items.rowid=disc_item_id GROUP BY " +
                                "disc_items.rowid",
                        null,
                    )
                    if (cursor != null) {
                        val columnCount = cursor.columnCount
                        while (cursor.moveToNext()) {
                            val hashMap = hashMapOf<String, String>()
                            for (i in 0..<columnCount) {
                                val columnName = cursor.getColumnName(i)
                                // Nulls become empty strings, so exportCollection writes an empty
                                // field instead of the text null.
                                val string = cursor.getString(i) ?: ""
                                hashMap[columnName] = string
                            }
                            // These keys complete the common key set. Disc, movie and series maps
                            // all end up with the eleven keys exportCollection formats, filled
                            // with constants where a kind has no such column.
                            hashMap["collection_item_type"] = "Disc Title"
                            hashMap["episodes_count"] = ""
                            list.add(hashMap)
                        }
                        cursor.close()
                    }
                }
            }
            return list
        }

    /**
     * Movie rows for the export, leaving out movies flagged _only_on_disc_item. The IMDB id comes
     * from the remotes row named IMDB; director and actors are built as in queryDiscTitles.
     */
    private val queryMovieRows: ArrayList<HashMap<String, String>>
        get() {
            val list = arrayListOf<HashMap<String, String>>()
            synchronized (lock) {
                val db = getDatabase()
                if (db != null) {
                    val cursor: Cursor? = db.rawQuery(
                        "SELECT _collection_num, title, production_year, "
                                + "(SELECT id FROM remotes WHERE remotes.movie_item_id=movie_items.rowid"
                                + " AND name='IMDB') AS imdb_id, running_time, (SELECT name "
                                + "FROM persons WHERE persons.movie_item_id=movie_items.rowid"
                                + " AND type=2) AS director, group_concat(persons.name) AS actors "
                                + "FROM movie_items LEFT JOIN persons ON movie_items.rowid=movie_item_id "
                                + "WHERE _only_on_disc_item=0 GROUP BY movie_items.rowid",
                        null,
                    )
                    if (cursor != null) {
                        val columnCount = cursor.columnCount
                        while (cursor.moveToNext()) {
                            val hashMap = hashMapOf<String, String>()
                            for (i in 0..<columnCount) {
                                val columnName = cursor.getColumnName(i)
                                val string = cursor.getString(i) ?: ""
                                hashMap[columnName] = string
                            }
                            // Movies have no barcode or disc type, so both are blank, and
                            // exportCollection then shows collection_item_type in the title list.
                            hashMap["collection_item_type"] = "Movie"
                            hashMap["barcode"] = ""
                            hashMap["type"] = ""
                            hashMap["episodes_count"] = ""
                            list.add(hashMap)
                        }
                        cursor.close()
                    }
                }
            }
            return list
        }

    /**
     * Series rows for the export, skipping _only_on_disc_item ones. episodes_count counts this
     * series' episode_items with _is_in_collection = 1. There is no production_year column, so the
     * year is derived below from first_aired.
     */
    private val querySeriesRows: ArrayList<HashMap<String, String>>
        get() {
            val list = arrayListOf<HashMap<String, String>>()
            synchronized (lock) {
                val db = getDatabase()
                if (db != null) {
                    val cursor: Cursor? = db.rawQuery(
                        "SELECT _collection_num, title, first_aired, "
                                + "(SELECT id FROM remotes WHERE remotes.serie_item_id=serie_items.rowid"
                                + " AND name='IMDB') AS imdb_id, running_time, (SELECT name "
                                + "FROM persons WHERE persons.serie_item_id=serie_items.rowid"
                                + " AND type=2) AS director, group_concat(persons.name) AS actors, "
                                + "(SELECT count() FROM episode_items WHERE serie_item_id=serie_items.rowid"
                                + " AND _is_in_collection=1) AS episodes_count"
                                + " FROM serie_items LEFT JOIN persons ON serie_items.rowid=serie_item_id "
                                + "WHERE _only_on_disc_item=0 GROUP BY serie_items.rowid",
                        null,
                    )
                    if (cursor != null) {
                        val columnCount = cursor.columnCount
                        while (cursor.moveToNext()) {
                            val hashMap = hashMapOf<String, String>()
                            for (i in 0..<columnCount) {
                                val columnName = cursor.getColumnName(i)
                                val string = cursor.getString(i) ?: ""
                                hashMap[columnName] = string
                            }
                            hashMap["collection_item_type"] = "TV Series"
                            hashMap["barcode"] = ""
                            hashMap["type"] = ""
                            val first_aired = hashMap["first_aired"]
                            if (!TextUtils.isEmpty(first_aired)) {
                                // first_aired is stored in milliseconds; only its year is exported
                                val instance = Calendar.getInstance()
                                instance.timeInMillis = first_aired!!.toLong()
                                // Calendar field 1 is Calendar.YEAR, so only the year goes into
                                // production_year; e.g. any first_aired inside 2010 gives "2010".
                                // An empty first_aired gives an empty year instead.
                                hashMap["production_year"] = instance.get(1).toString()
                            } else {
                                hashMap["production_year"] = ""
                            }
                            list.add(hashMap)
                        }
                        cursor.close()
                    }
                }
            }
            return list
        }

    /**
     * Builds the 27 bind values for saveDiscItem's UPDATE of disc_items. Position is the contract:
     * the nth entry binds to the nth ?, so adding, removing or moving an entry shifts every column
     * after it. The last entry, collectionItemType, binds to WHERE id_on_server, and saveDiscItem
     * passes the disc's server id there.
     */
    private fun movieToFields(
        collectionItemType: String,
        personal_data: PersonalData): ArrayList<String?>{
        val arrayList = ArrayList<String?>()
        arrayList.add(personal_data.collectionNumber.toString())
        arrayList.add(personal_data.group.label)
        val lentTo = personal_data.loan.lentTo
        // With no borrower, both loan values are cleared: the name to an empty string and the due
        // date to NULL, whatever dueDate holds.
        if (TextUtils.isEmpty(lentTo)) {
            arrayList.add("")
            arrayList.add(null)
        } else {
            arrayList.add(lentTo)
            arrayList.add(
                formatId(
                    personal_data.loan.dueDate
                )
            )
        }
        arrayList.add(personal_data.title)
        arrayList.add(personal_data.sortTitle)
        arrayList.add(personal_data.rating.toString())
        arrayList.add(personal_data.location)
        arrayList.add(
            formatId(
                personal_data.purchaseDate
            )
        )
        arrayList.add(personal_data.purchasePrice.toString())
        arrayList.add(personal_data.purchaseCurrency)
        arrayList.add(personal_data.purchasePlace)
        arrayList.add(
            formatId(
                personal_data.valuePerDate
            )
        )
        arrayList.add(personal_data.valuePerAmount.toString())
        arrayList.add(personal_data.valuePerCurrency)
        arrayList.add(personal_data.condition)
        arrayList.add(personal_data.notes)
        arrayList.add(personal_data.tags)
        // Booleans are bound as the text "1" or "0".
        arrayList.add(if (personal_data.excludeOnline) "1" else "0")
        arrayList.add(if (personal_data.inCollection) "1" else "0")
        arrayList.add(if (personal_data.invisibleToFriends) "1" else "0")
        arrayList.add(if (personal_data.setAside) "1" else "0")
        arrayList.add(
            formatId(
                personal_data.accessDate
            )
        )
        arrayList.add(personal_data.extraInfo)
        arrayList.add(personal_data.ownerName)
        arrayList.add(
            formatId(
                personal_data.giftDate
            )
        )
        arrayList.add(collectionItemType)
        return arrayList
    }

    /**
     * Builds the 32 bind values for saveMovieItem's UPDATE of movie_items, in the order of its
     * placeholders. The final entry, collectionItemType, binds to WHERE id_on_server, and
     * saveMovieItem passes the movie's server id there. The order differs from movieToFields, so
     * the two lists are not interchangeable.
     */
    private fun movieToExportFields(
        collectionItemType: String,
        personal_data: PersonalData): ArrayList<String?>{
        val arrayList = ArrayList<String?>()
        arrayList.add(personal_data.collectionNumber.toString())
        arrayList.add(personal_data.group.label)
        // lentTo is copied as it is here, even when empty, unlike in movieToFields.
        arrayList.add(personal_data.loan.lentTo)
        arrayList.add(
            formatId(
                personal_data.loan.dueDate
            )
        )
        arrayList.add(
            formatId(
                personal_data.accessDate
            )
        )
        arrayList.add(if (personal_data.setAside) "1" else "0")
        // An empty title and an empty sort title are bound as null, so those columns become SQL
        // NULL rather than an empty string.
        val `object` = if (TextUtils.isEmpty(personal_data.title)) null else personal_data
            .title
        arrayList.add(`object`)
        val string = if (!TextUtils.isEmpty(
                personal_data.sortTitle
            )
        )
            personal_data.sortTitle
        else
            null
        arrayList.add(string)
        arrayList.add(personal_data.rating.toString())
        arrayList.add(personal_data.location)
        arrayList.add(
            formatId(
                personal_data.purchaseDate
            )
        )
        arrayList.add(personal_data.purchasePrice.toString())
        arrayList.add(personal_data.purchaseCurrency)
        arrayList.add(personal_data.purchasePlace)
        arrayList.add(
            formatId(
                personal_data.valuePerDate
            )
        )
        arrayList.add(personal_data.valuePerAmount.toString())
        arrayList.add(personal_data.valuePerCurrency)
        arrayList.add(personal_data.condition)
        arrayList.add(personal_data.notes)
        arrayList.add(personal_data.tags)
        arrayList.add(if (personal_data.excludeOnline) "1" else "0")
        arrayList.add(if (personal_data.inCollection) "1" else "0")
        arrayList.add(if (personal_data.invisibleToFriends) "1" else "0")
        arrayList.add(personal_data.extraInfo)
        arrayList.add(personal_data.mobileExclude)
        arrayList.add(personal_data.mobileSoftwareExclude)
        arrayList.add(personal_data.type)
        arrayList.add(personal_data.comment)
        arrayList.add(if (personal_data.onlyDiscConnected) "1" else "0")
        arrayList.add(if (personal_data.hidden) "1" else "0")
        arrayList.add(
            formatId(
                personal_data.giftDate
            )
        )
        arrayList.add(collectionItemType)
        return arrayList
    }

    // Fills localized_name from the string resource named after each stored value.
    private fun localizeNames(
        context: Context,
        table: String,
        column: String): Unit{
        // table and column are pasted into both statements, and initialize passes fixed names. The
        // UPDATE binds the localized text and the stored value.
        val str = "SELECT " + column + " FROM " + table
        val str2 = "UPDATE " + table + " SET localized_name = ? WHERE " + column + " = ?"
        // The SELECT cursor is opened under one hold of lock and read under a second one, inside
        // which the UPDATEs run against the same table.
        val cursor: Cursor? = synchronized(lock) {
            val db = getDatabase()
            if (db != null) db.rawQuery(str, null) else null
        }
        val objArr = arrayOfNulls<String>(2)
        if (cursor != null) {
            synchronized(lock) {
                val db = getDatabase()
                if (db != null) {
                    // One transaction for all rows: the UPDATEs are committed together or not at
                    // all, and one commit costs less than one per row.
                    db.beginTransaction()
                    try {
                        while (cursor.moveToNext()) {
                            val string = cursor.getString(0)
                            // The resource name is the stored value with spaces, commas, hyphens,
                            // dots and slashes removed; e.g. "Science-Fiction" looks up the string
                            // resource ScienceFiction.
                            val identifier = context.resources.getIdentifier(
                                Regex(
                                    "[ ,\\-./]"
                                ).replace(string, ""),
                                "string",
                                context.packageName
                            )
                            // getIdentifier returns 0 for an unknown name and getString(0) then
                            // throws, so such values get LocalizedStrings.notSpecified.
                            val string2: String = try {
                                context.getString(identifier)
                            } catch (e: Exception) {
                                LocalizedStrings.notSpecified
                            }
                            objArr[0] = string2
                            objArr[1] = string
                            db.execSQL(str2, objArr)
                        }
                        db.setTransactionSuccessful()
                    } catch (e2: Exception) {
                        // the transaction is left uncommitted
                    } finally {
                        db.endTransaction()
                    }
                }
            }
            cursor.close()
        }
    }

    /**
     * Opens movies.sqlite from the database folder read-write (flags 0 is OPEN_READWRITE) when the
     * file exists. It returns the exception message on failure, and null both on success and when
     * there is no file; callers tell those apart by whether database was set.
     */
    private fun openDatabaseFile(): String? {
        val file =
            StorageManager.getDatabaseDir() + File.separator + "movies.sqlite"
        val string: String?
        if (File(file).exists()) {
            string = try {
                database = SQLiteDatabase.openDatabase(file, null, 0)
                null
            } catch (e: Exception) {
                e.message
            }
        } else {
            string = null
        }

        return string
    }

    /**
     * Copies one row of the disc_items query shared by loadDisc and getDiscItemsByParent into
     * disc. Both queries select the same aliases (id, group_name, country_name, disc_type, genres
     * and the rest). getColumnIndex gives -1 for an alias missing from the query, and reading
     * index -1 throws, so the two queries and this method have to change together.
     */
    private fun fillMovieFromCursor(
        disc: Disc,
        cursor: Cursor){
        val string: String? = cursor.getString(cursor.getColumnIndex("genres"))
        val arrayList = ArrayList<String>()
        if (!TextUtils.isEmpty(string)) {
            // genres comes from group_concat(genres.name, ', '), so splitting on "," keeps the
            // space before every name after the first; e.g. "Drama, Comedy" yields "Drama" and "
            // Comedy".
            arrayList.addAll(string!!.split(","))
        }
        // position takes the SQLite rowid (aliased id). loadDisc's later child lookups and
        // getWatchedEvents below all key on it.
        disc.position = cursor.getInt(cursor.getColumnIndex("id"))
        disc.sortTitle = cursor.getString(cursor.getColumnIndex("title"))
        disc.setConnectedSerieItemId(cursor.getString(cursor.getColumnIndex("serie_item_id_on_server")))
        disc.tagline = cursor.getString(cursor.getColumnIndex("sort_title"))
        disc.description = cursor.getString(cursor.getColumnIndex("description"))
        disc.people.collectionNumber = (
            cursor.getInt(cursor.getColumnIndex("_collection_num"))
        )
        disc.people.group = (
            OwnershipStatus.fromLabel(
                cursor.getString(cursor.getColumnIndex("group_name")),
            )
        )
        disc.setReleaseCountry(
            Country.fromInnerNameString(cursor.getString(cursor.getColumnIndex("country_name"))),
        )
        // discTypes gets the single type from the disc_item_type_id join here; loadDisc later
        // replaces it with the full list from loadMediaFormats.
        disc.getDiscTypes().clear()
        disc.getDiscTypes().add(
            MediaFormat.fromLabel(cursor.getString(cursor.getColumnIndex("disc_type"))),
        )
        disc.setBarcode(cursor.getString(cursor.getColumnIndex("barcode")))
        disc.setOriginalTitle(cursor.getString(cursor.getColumnIndex("original_title")))
        disc.setProductionYear(cursor.getInt(cursor.getColumnIndex("production_year")))
        disc.count = cursor.getInt(cursor.getColumnIndex("running_time"))
        disc.rating = cursor.getDouble(cursor.getColumnIndex("rating"))
        disc.genres.names.clear()
        disc.genres.names.addAll(arrayList)
        // Nullable dates are tested with isNull first, because getLong on an SQL NULL gives 0
        // rather than null on Android's SQLite cursor.
        if (cursor.isNull(cursor.getColumnIndex("release_date"))) {
            disc.setReleaseDate(null)
        } else {
            disc.setReleaseDate(
                cursor.getLong(cursor.getColumnIndex("release_date")),
            )
        }
        disc.setAspectRatio(cursor.getString(cursor.getColumnIndex("aspect_ratio")))
        disc.setVideoStandard(
            VideoStandard.fromValue(
                cursor.getString(cursor.getColumnIndex("video_standard")),
            ),
        )
        disc.parentalRating.value = (
            cursor.getInt(cursor.getColumnIndex("parental_rating"))
        )
        disc.getParentalRating().description = (
            cursor.getString(cursor.getColumnIndex("parental_description"))
        )
        disc.setImdbId(cursor.getString(cursor.getColumnIndex("imdb_id")))
        disc.setExtraFeatures(cursor.getString(cursor.getColumnIndex("extra_features")))
        disc.setNoExtra(
            cursor.getInt(cursor.getColumnIndex("is_no_extra")) == 1,
        )
        disc.people.favorite = true
        disc.setCoversLocked(
            cursor.getInt(cursor.getColumnIndex("_personal")) == 1,
        )
        disc.people.loan.lentTo = (
            cursor.getString(cursor.getColumnIndex("_lent_to"))
        )
        if (cursor.isNull(cursor.getColumnIndex("_lent_due"))) {
            disc.people.loan.dueDate = null
        } else {
            disc.people.loan.dueDate = (
                cursor.getLong(cursor.getColumnIndex("_lent_due"))
            )
        }
        disc.people.title = cursor.getString(cursor.getColumnIndex("_title"))
        disc.people.sortTitle = (
            cursor.getString(cursor.getColumnIndex("_sort_title"))
        )
        disc.people.condition = (
            cursor.getString(cursor.getColumnIndex("_condition"))
        )
        disc.people.location = (
            cursor.getString(cursor.getColumnIndex("_location"))
        )
        disc.people.rating = cursor.getInt(cursor.getColumnIndex("_rating"))
        disc.people.tags = (
            cursor.getString(cursor.getColumnIndex("_tags"))
        )
        disc.people.excludeOnline =
            cursor.getInt(cursor.getColumnIndex("_exclude_online_collection")) == 1
        disc.people.invisibleToFriends =
            cursor.getInt(cursor.getColumnIndex("_invisible_to_friends")) == 1
        disc.people.notes = (
            cursor.getString(cursor.getColumnIndex("_notes"))
        )
        if (cursor.isNull(cursor.getColumnIndex("_purchase_date"))) {
            disc.people.purchaseDate = null
        } else {
            disc.people.purchaseDate = (
                cursor.getLong(cursor.getColumnIndex("_purchase_date"))
            )
        }
        disc.people.purchasePrice = (
            cursor.getDouble(cursor.getColumnIndex("_purchase_price"))
        )
        disc.people.purchaseCurrency = (
            cursor.getString(cursor.getColumnIndex("_purchase_curr"))
        )
        disc.people.purchasePlace = (
            cursor.getString(cursor.getColumnIndex("_purchase_place"))
        )
        if (cursor.isNull(cursor.getColumnIndex("_value_date"))) {
            disc.people.valuePerDate = null
        } else {
            disc.people.valuePerDate = (
                cursor.getLong(cursor.getColumnIndex("_value_date"))
            )
        }
        disc.people.valuePerAmount = (
            cursor.getDouble(cursor.getColumnIndex("_value_price"))
        )
        disc.people.valuePerCurrency = (
            cursor.getString(cursor.getColumnIndex("_value_curr"))
        )
        disc.people.watchedEvents.clear()
        // getWatchedEvents selects by disc.position, so this call must stay after position is
        // assigned from the id column above.
        disc.people.watchedEvents.addAll(getWatchedEvents(disc)!!)
        disc.setEdition(cursor.getString(cursor.getColumnIndex("edition")))
        disc.setIs3d(cursor.getInt(cursor.getColumnIndex("is3D")) == 1)
        disc.setMediaType(cursor.getString(cursor.getColumnIndex("media_type")))
        disc.boxSet.isBoxSetOnServer = (
            cursor.getInt(cursor.getColumnIndex("is_box_set_on_server")) == 1
        )
        disc.boxSet.isBoxSet = (
            cursor.getInt(cursor.getColumnIndex("is_box_set")) == 1
        )
        disc.setMasteredIn4K(
            cursor.getInt(cursor.getColumnIndex("mastered_in_4K")) == 1,
        )
        disc.coverInfo.type = (
            cursor.getString(cursor.getColumnIndex("cover_type"))
        )
        disc.coverInfo.front = (
            cursor.getInt(cursor.getColumnIndex("slip_cover")) == 1
        )
        disc.setConnectedMovieItemId(
            cursor.getString(cursor.getColumnIndex("movie_item_id_on_server")),
        )
        disc.setWorkAsTvSeries(
            cursor.getInt(cursor.getColumnIndex("work_as_tvseries")) == 1,
        )
        disc.credits.count = (
            cursor.getInt(cursor.getColumnIndex("actors_count"))
        )
        disc.credits.complete = (
            cursor.getInt(cursor.getColumnIndex("is_persons_complete")) == 1
        )
        disc.coverInfo.maxFrontWidth = (
            cursor.getInt(cursor.getColumnIndex("max_cover_width_front"))
        )
        disc.coverInfo.maxFrontHeight = (
            cursor.getInt(cursor.getColumnIndex("max_cover_height_front"))
        )
        disc.getCoverInfo().setMaxCoverWidthBack(
            cursor.getInt(cursor.getColumnIndex("max_cover_width_back")),
        )
        disc.getCoverInfo().setMaxCoverHeightBack(
            cursor.getInt(cursor.getColumnIndex("max_cover_height_back")),
        )
        disc.files.count = (
            cursor.getInt(cursor.getColumnIndex("completeness"))
        )
    }




    /**
     * Copies the row of loadMovie's query into movie: movie_items.* plus the aliases id,
     * country_name, genres, imdb_id and group_name. A missing alias makes getColumnIndex return
     * -1, so this method has to match that query.
     */
    @Suppress("JavaDoc")
    private fun fillMovieFromCursor(movie: MovieItem, cursor: Cursor) {
        val genres = cursor.getString(cursor.getColumnIndex("genres"))
        val genresList = ArrayList<String>()
        if (!TextUtils.isEmpty(genres)) {
            // As in the disc version, names after the first keep the space that group_concat put
            // before them.
            val genresSeparated = genres.split(",")
            genresList.addAll(genresSeparated)
        }
        movie.sortTitle = cursor.getString(cursor.getColumnIndex("title"))
        movie.position = cursor.getInt(cursor.getColumnIndex("id"))
        movie.originalTitle = cursor.getString(cursor.getColumnIndex("original_title"))
        movie.count = cursor.getInt(cursor.getColumnIndex("running_time"))
        movie.rating = cursor.getDouble(cursor.getColumnIndex("rating"))
        movie.budget = cursor.getLong(cursor.getColumnIndex("budget"))
        movie.revenue = cursor.getLong(cursor.getColumnIndex("revenue"))
        movie.productionYear = cursor.getInt(cursor.getColumnIndex("production_year"))
        movie.status = cursor.getString(cursor.getColumnIndex("status"))
        val adult = cursor.getInt(cursor.getColumnIndex("adult"))
        movie.adult = adult == 1
        // data_changed stays null when the column is NULL instead of becoming 0 through getLong;
        // the same pattern follows for each nullable date.
        if (cursor.isNull(cursor.getColumnIndex("data_changed"))) {
            movie.timestamp = null
        } else {
            movie.timestamp = cursor.getLong(cursor.getColumnIndex("data_changed"))
        }
        if (cursor.isNull(cursor.getColumnIndex("country_release_date"))) {
            movie.countryReleaseDate = null
        } else {
            movie.countryReleaseDate = cursor.getLong(cursor.getColumnIndex("country_release_date"))
        }
        movie.countryWebsite = cursor.getString(cursor.getColumnIndex("country_website"))
        val parentalRatingId = cursor.getInt(cursor.getColumnIndex("country_parental_rating"))
        movie.parentalRating.value = parentalRatingId
        val parentalRatingDescription = cursor.getString(cursor.getColumnIndex("country_parental_description"))
        movie.parentalRating.description = parentalRatingDescription
        movie.description = cursor.getString(cursor.getColumnIndex("description"))
        movie.tagline = cursor.getString(cursor.getColumnIndex("sort_title"))
        movie.tagline2 = cursor.getString(cursor.getColumnIndex("tagline"))
        movie.youtubeTrailerId = cursor.getString(cursor.getColumnIndex("youtube_trailer_id"))
        val language = Language.fromCode(cursor.getString(cursor.getColumnIndex("language")))
        movie.settingsLanguage = language
        movie.englishFields.clear()
        val fields = cursor.getString(cursor.getColumnIndex("en_fields"))
        if (!TextUtils.isEmpty(fields)) {
            // en_fields holds column names joined by "-=-"; e.g. "title-=-description" gives two
            // ItemColumn entries through fromString.
            val fieldsSplit = fields.split("-=-")
            for (split in fieldsSplit) {
                movie.englishFields.add(ItemColumn.fromString(split))
            }
        }
        movie.people.collectionNumber = cursor.getInt(cursor.getColumnIndex("_collection_num"))
        movie.people.loan.lentTo = cursor.getString(cursor.getColumnIndex("_lent_to"))
        if (cursor.isNull(cursor.getColumnIndex("_lent_due"))) {
            movie.people.loan.dueDate = null
        } else {
            movie.people.loan.dueDate = cursor.getLong(cursor.getColumnIndex("_lent_due"))
        }
        if (cursor.isNull(cursor.getColumnIndex("_added_date"))) {
            movie.people.addedDate = null
        } else {
            movie.people.addedDate = cursor.getLong(cursor.getColumnIndex("_added_date"))
        }
        movie.people.isOnline = cursor.getInt(cursor.getColumnIndex("_online")) == 1
        movie.people.title = cursor.getString(cursor.getColumnIndex("_title"))
        movie.people.sortTitle = cursor.getString(cursor.getColumnIndex("_sort_title"))
        movie.people.rating = cursor.getInt(cursor.getColumnIndex("_rating"))
        movie.people.location = cursor.getString(cursor.getColumnIndex("_location"))
        if (cursor.isNull(cursor.getColumnIndex("_purchase_date"))) {
            movie.people.purchaseDate = null
        } else {
            movie.people.purchaseDate = cursor.getLong(cursor.getColumnIndex("_purchase_date"))
        }
        movie.people.purchasePrice = cursor.getDouble(cursor.getColumnIndex("_purchase_price"))
        movie.people.purchaseCurrency = cursor.getString(cursor.getColumnIndex("_purchase_curr"))
        movie.people.purchasePlace = cursor.getString(cursor.getColumnIndex("_purchase_place"))
        if (cursor.isNull(cursor.getColumnIndex("_value_date"))) {
            movie.people.valuePerDate = null
        } else {
            movie.people.valuePerDate = cursor.getLong(cursor.getColumnIndex("_value_date"))
        }
        movie.people.valuePerAmount = cursor.getDouble(cursor.getColumnIndex("_value_price"))
        movie.people.valuePerCurrency = cursor.getString(cursor.getColumnIndex("_value_curr"))
        movie.people.condition = cursor.getString(cursor.getColumnIndex("_condition"))
        movie.people.notes = cursor.getString(cursor.getColumnIndex("_notes"))
        movie.people.tags = cursor.getString(cursor.getColumnIndex("_tags"))
        val excludeOnlineCollectionInt = cursor.getInt(
                cursor.getColumnIndex("_exclude_online_collection"))
        val excludeOnlineCollection = excludeOnlineCollectionInt == 1
        movie.people.excludeOnline = excludeOnlineCollection
        val invisibleToFriendsInt = cursor.getInt(cursor.getColumnIndex("_invisible_to_friends"))
        val invisibleToFriends = invisibleToFriendsInt == 1
        movie.people.invisibleToFriends = invisibleToFriends
        movie.people.type = cursor.getString(cursor.getColumnIndex("_type"))
        val discConnectedInt = cursor.getInt(
                cursor.getColumnIndex("_disc_connected"))
        val discConnected = discConnectedInt == 1
        movie.people.personalDiscConnected = discConnected
        val onlyOnDiscInt = cursor.getInt(
                cursor.getColumnIndex("_only_on_disc_item"))
        val onlyOnDisc = onlyOnDiscInt == 1
        movie.people.onlyDiscConnected = onlyOnDisc
        val country = Country.fromName(cursor.getString(cursor.getColumnIndex("country_name")))
        movie.settingsCountry = country
        movie.genres.names.clear()
        movie.genres.names.addAll(genresList)
        // A movie without an IMDB row in remotes still gets an "IMDB" entry, holding an empty
        // string rather than null.
        val imdbId = if (cursor.isNull(cursor.getColumnIndex("imdb_id"))) "" else cursor.getString(
                cursor.getColumnIndex("imdb_id"))
        movie.remotes.put("IMDB", imdbId)
        movie.people.group = OwnershipStatus.fromLabel(cursor.getString(cursor.getColumnIndex("group_name")))
        movie.people.watchedEvents.clear()
        // Watched events come from a separate lookup rather than this cursor.
        movie.people.watchedEvents.addAll(getWatchedEvents(movie))
        movie.credits.count = cursor.getInt(cursor.getColumnIndex("actors_count"))
    }

    /**
     * Names of a movie's production companies, in their sort order. The join to movie_items lets
     * the caller pass the server id instead of the rowid.
     */
    @Suppress("JavaDoc")
    private fun loadProductionCompanies(movieIdOnServer: String): ArrayList<String> {
        // Read only for its side effect: the getter opens the database file when no handle is
        // open. The value is discarded, so an open failure shows up here only as a null handle and
        // an empty result.
        databaseError
        val movieProductionCompanies = ArrayList<String>()
        synchronized(lock) {
            val database = instance.getDatabase()
            if (database != null) {
                // The server id is bound, not concatenated, so quotes in it need no escaping.
                var cursor = database
                        .rawQuery("SELECT production_companies.name AS name " +
                                "FROM production_companies " +
                                "LEFT JOIN movie_items ON movie_items.rowid = production_companies.movie_item_id " +
                                "WHERE id_on_server = ? " +
                                "ORDER BY sort ASC",
                                arrayOf(movieIdOnServer))
                if (cursor != null) {
                    while (cursor!!.moveToNext()) {
                        movieProductionCompanies.add(cursor.getString(0))
                    }
                    cursor.close()
                }
            }
        }
        return movieProductionCompanies
    }

    /**
     * Same join as loadProductionCompanies; each stored name goes through Country.fromName.
     */
    @Suppress("JavaDoc")
    private fun loadProductionCountries(movieIdOnServer: String): ArrayList<Country> {
        databaseError
        val movieProductionCountries = ArrayList<Country>()
        synchronized(lock) {
            val database = instance.getDatabase()
            if (database != null) {
                var cursor = database
                        .rawQuery(("SELECT production_countries.name AS name " +
                                "FROM production_countries " +
                                "LEFT JOIN movie_items ON movie_items.rowid = production_countries.movie_item_id " +
                                "WHERE id_on_server = ? " +
                                "ORDER BY sort ASC"), arrayOf(movieIdOnServer))
                if (cursor != null) {
                    while (cursor!!.moveToNext()) {
                        val country = cursor!!.getString(0)
                        movieProductionCountries.add(Country.fromName(country))
                    }
                    cursor.close()
                }
            }
        }
        return movieProductionCountries
    }

    /**
     * Same join again; stored names go through Language.fromName, in the sort column's order.
     */
    @Suppress("JavaDoc")
    private fun loadSpokenLanguages(idOnServer: String): ArrayList<Language> {
        databaseError
        val spokenLanguages = ArrayList<Language>()
        synchronized(lock) {
            val database = instance.getDatabase()
            if (database != null) {
                var cursor = database
                        .rawQuery(("SELECT spoken_languages.name AS name " +
                                "FROM spoken_languages " +
                                "LEFT JOIN movie_items ON movie_items.rowid = spoken_languages.movie_item_id " +
                                "WHERE id_on_server = ? " +
                                "ORDER BY sort ASC"), arrayOf(idOnServer))
                if (cursor != null) {
                    while (cursor!!.moveToNext()) {
                        val name = cursor!!.getString(0)
                        spokenLanguages.add(Language.fromName(name))
                    }
                    cursor.close()
                }
            }
        }
        return spokenLanguages
    }

    /**
     * Reads one column of the first row in table whose id_on_server matches and splits it on "##"
     * into name/type/path triples; e.g. "A##file##/x##B##url##/y" gives two maps. table and field
     * are pasted into the SQL, and getDiscItemPaths and getPathsForTable supply them.
     */
    @Suppress("JavaDoc")
    private fun loadMediaPaths(table: String, idOnServer: String, field: String):
            ArrayList<HashMap<String, String>> {
        val mediaPaths = ArrayList<HashMap<String, String>>()
        var cursor: Cursor? = null
        synchronized(lock) {
            val database = instance.getDatabase()
            if (database != null) {
                cursor = instance.getDatabase()!!.rawQuery(
                        ("SELECT ${field} " +
                                "FROM $table " +
                                "WHERE id_on_server = ?"), arrayOf(idOnServer))
            }
        }
        // Only the first matching row is used; a missing row or a NULL column gives an empty list.
        if (cursor != null && cursor!!.moveToNext()) {
            val paths = cursor!!.getString(cursor!!.getColumnIndex(field))
            if (paths != null) {
                val splitList = paths.split("##")
                // Kotlin's split keeps trailing empty strings, so dropLastWhile removes those left
                // by a trailing "##".
                val split = splitList.dropLastWhile { it.isEmpty() }.toTypedArray()
                var i = 0
                // Stepping by three with i + 2 < size drops an incomplete last group; e.g. five
                // parts give one map.
                while (i + 2 < split.size) {
                    val hashMap = HashMap<String, String>()
                    hashMap.put("name", split[i])
                    hashMap.put("type", split[i + 1])
                    hashMap.put("path", split[i + 2])
                    mediaPaths.add(hashMap)
                    i += 3
                }
            }
        }
        cursor?.close()
        return mediaPaths
    }

    /**
     * Build a query to load the movie collection.
     *
     * @param itemTypesToFetch A list of items to fetch from the database. This will, for instance,
     * allow you to load the collection of one item type only.
     * @param columnFilter All columns to fetch from the database (see [ItemColumn] for a list of
     * available columns).
     *
     * @return The query text together with its (empty) list of arguments.
     */
    private fun buildCollectionQuery(itemTypesToFetch: ArrayList<MediaType2>,
                                     columnFilter: ArrayList<ItemColumn>): SearchRequest {
        // Builds one SELECT per requested type and joins them with UNION ALL. UNION ALL requires
        // every branch to yield the same number of columns in the same order, so a column that
        // doesn't apply to a type becomes NULL AS its name. The skipped and NULL cases in the
        // three branches must stay in step when columns or types change.
        val selectBuilder = StringBuilder()

        if (itemTypesToFetch.contains(MediaType2.DISC)) {
            selectBuilder.append("SELECT ")
            for (column in columnFilter) {
                if (column.itemTypes.contains(MediaType2.DISC)) {
                    // DISC_TYPES, WATCHED_EVENTS and CATEGORIES produce no SQL in the disc branch.
                    // A column that doesn't apply to discs gets NULL, unless it is
                    // SEASONS_AND_EPISODES_INFO.
                    when (column) {
                        ItemColumn.DISC_TYPES,
                        ItemColumn.WATCHED_EVENTS,
                        ItemColumn.CATEGORIES -> {
                        }
                        ItemColumn.GROUP -> {
                            selectBuilder.append("groups.name_internal AS ${column.columnName}, ")
                        }
                        ItemColumn.ROWID -> {
                            selectBuilder.append("disc_items.${column.key} AS ${column.columnName}, ")
                        }
                        else -> {
                            selectBuilder.append("${column.key} AS ${column.columnName}, ")
                        }
                    }
                } else if (column != ItemColumn.SEASONS_AND_EPISODES_INFO) {
                    // This NULL keeps the disc branch's column list aligned with the other
                    // branches for the same ItemColumn.
                    selectBuilder.append("NULL AS ${column.columnName}, ")
                }
            }
            // The type's enum name in double quotes; SQLite reads a double-quoted token that names
            // no column as a string. loadItems turns it back with MediaType2.valueOf, so it has to
            // be the exact enum name.
            selectBuilder.append("\"${MediaType2.DISC.name}\" AS collection_item_type ")

            selectBuilder.append("FROM disc_items ")
            if (columnFilter.contains(ItemColumn.GROUP)) {
                // The groups join is added only when GROUP is requested, because only that column
                // refers to groups.name_internal.
                selectBuilder.append("LEFT JOIN groups ON groups.rowid = disc_items.${ItemColumn.GROUP.key} ")
            }
        }

        if (itemTypesToFetch.contains(MediaType2.TV_SERIES)) {
            // A non-empty builder means an earlier branch exists, so UNION ALL goes between them;
            // with only series requested, the query starts at SELECT.
            if (selectBuilder.isNotEmpty()) {
                selectBuilder.append("UNION ALL ")
            }

            selectBuilder.append("SELECT ")
            for (column in columnFilter) {
                if (column.itemTypes.contains(MediaType2.TV_SERIES)) {
                    when (column) {
                        ItemColumn.SEASONS_AND_EPISODES_INFO,
                        ItemColumn.CATEGORIES -> {
                        }
                        ItemColumn.GROUP -> {
                            selectBuilder.append("groups.name_internal AS ${column.columnName}, ")
                        }
                        ItemColumn.ROWID -> {
                            selectBuilder.append("serie_items.${column.key} AS ${column.columnName}, ")
                        }
                        // For series and movies the country column is the joined countries.name,
                        // which needs the countries join added below when SETTINGS_COUNTRY is
                        // requested.
                        ItemColumn.SETTINGS_COUNTRY -> {
                            selectBuilder.append("countries.name AS ${column.columnName}, ")
                        }
                        else -> {
                            selectBuilder.append("${column.key} AS ${column.columnName}, ")
                        }
                    }
                } else if (column != ItemColumn.DISC_TYPES) {
                    selectBuilder.append("NULL AS ${column.columnName}, ")
                }
            }
            selectBuilder.append("\"${MediaType2.TV_SERIES.name}\" AS collection_item_type ")

            selectBuilder.append("FROM serie_items ")

            if (columnFilter.contains(ItemColumn.GROUP)) {
                selectBuilder.append("LEFT JOIN groups ON groups.rowid = serie_items.${ItemColumn.GROUP.key} ")
            }

            if (columnFilter.contains(ItemColumn.SETTINGS_COUNTRY)) {
                selectBuilder.append("LEFT JOIN countries ON countries.rowid = serie_items.${ItemColumn.SETTINGS_COUNTRY.key} ")
            }
        }

        if (itemTypesToFetch.contains(MediaType2.MOVIE)) {
            if (selectBuilder.isNotEmpty()) {
                selectBuilder.append("UNION ALL ")
            }
            selectBuilder.append("SELECT ")
            for (column in columnFilter) {
                if (column.itemTypes.contains(MediaType2.MOVIE)) {
                    when (column) {
                        ItemColumn.WATCHED_EVENTS,
                        ItemColumn.CATEGORIES -> {
                        }
                        ItemColumn.GROUP -> {
                            selectBuilder.append("groups.name_internal AS ${column.columnName}, ")
                        }
                        ItemColumn.ROWID -> {
                            selectBuilder.append("movie_items.${column.key} AS ${column.columnName}, ")
                        }
                        ItemColumn.SETTINGS_COUNTRY -> {
                            selectBuilder.append("countries.name AS ${column.columnName}, ")
                        }
                        // For movies, IMDB reads remotes.id; the join below keeps only remotes
                        // rows named IMDB.
                        ItemColumn.IMDB -> {
                            selectBuilder.append("remotes.id AS ${column.columnName}, ")
                        }
                        else -> {
                            selectBuilder.append("${column.key} AS ${column.columnName}, ")
                        }
                    }
                } else if (column != ItemColumn.SEASONS_AND_EPISODES_INFO && column != ItemColumn.DISC_TYPES) {
                    selectBuilder.append("NULL AS ${column.columnName}, ")
                }
            }
            selectBuilder.append("\"${MediaType2.MOVIE.name}\" AS collection_item_type ")

            selectBuilder.append("FROM movie_items ")

            if (columnFilter.contains(ItemColumn.GROUP)) {
                selectBuilder.append("LEFT JOIN groups ON groups.rowid = movie_items.${ItemColumn.GROUP.key} ")
            }

            if (columnFilter.contains(ItemColumn.IMDB)) {
                selectBuilder.append("LEFT JOIN remotes ON remotes.movie_item_id = movie_items.rowid AND remotes.name = 'IMDB' ")
            }

            if (columnFilter.contains(ItemColumn.SETTINGS_COUNTRY)) {
                selectBuilder.append("LEFT JOIN countries ON countries.rowid = movie_items.${ItemColumn.SETTINGS_COUNTRY.key} ")
            }
        }

        val query = selectBuilder.toString()
        // Every value is written into the text, so the argument list stays empty and runQuery uses
        // its rawQuery path without arguments.
        val args = ArrayList<String>()
        return SearchRequest(query, args)
    }

    /**
     * Studio names of one disc, matched on disc_item_id; loadDisc passes disc.position, the disc's
     * rowid.
     */
    @Suppress("JavaDoc")
    private fun loadStudios(discIdOnServer: String): ArrayList<Studio> {
        databaseError
        val movieStudios = ArrayList<Studio>()
        synchronized(lock) {
            val database = instance.getDatabase()
            if (database != null) {
                var cursor = database
                        .rawQuery("SELECT name FROM studios WHERE disc_item_id = ?",
                                arrayOf(discIdOnServer))
                if (cursor != null) {
                    while (cursor!!.moveToNext()) {
                        val studio = Studio()
                        studio.name = cursor.getString(cursor.getColumnIndex("name"))
                        movieStudios.add(studio)
                    }
                    cursor.close()
                }
            }
        }
        return movieStudios
    }

    /**
     * Subtitle languages come from rows whose disc_item_id equals the second argument. The
     * is_no_subtitles flag is read from disc_items by id_on_server using the first argument.
     * loadDisc passes the server id and the position in that order.
     */
    @Suppress("JavaDoc")
    private fun loadSubtitles(idOnServer: String, discIdOnServer: String): TrackList {
        databaseError
        val trackList = TrackList()
        synchronized(lock) {
            val database = instance.getDatabase()
            if (database != null) {
                var cursor = database
                        .rawQuery("SELECT name FROM subtitles WHERE disc_item_id = ?",
                                arrayOf(discIdOnServer))
                if (cursor != null) {
                    while (cursor!!.moveToNext()) {
                        val lang = Language.fromName(cursor.getString(cursor.getColumnIndex("name")))
                        val subtitle = Subtitle()
                        subtitle.language = lang
                        trackList.items.add(subtitle)
                    }
                    cursor.close()
                }
                // enabled keeps TrackList's default when no disc row matches.
                var cursor2 = database
                        .rawQuery("SELECT is_no_subtitles FROM disc_items WHERE id_on_server = ?",
                                arrayOf(idOnServer))
                if (cursor2 != null) {
                    if (cursor2!!.moveToNext()) {
                        trackList.enabled = cursor2!!.getInt(0) == 1
                    }
                    cursor2.close()
                }
            }
        }
        return trackList
    }

    /**
     * Seeds the countries table. Exactly one row named after Country.NEUTRAL counts as seeded. Any
     * other count empties the table and refills it from the Country enum in one transaction, so a
     * failure leaves the old rows.
     */
    @Suppress("JavaDoc")
    private fun populateCountries(context: Context) {
        databaseError
        var populateNeeded = false
        synchronized(lock) {
            val database = instance.getDatabase()
            var cursor: Cursor? = null
            if (database != null) {
                cursor = database.rawQuery(("SELECT COUNT(*) " +
                        "FROM countries " +
                        "WHERE name = '${Country.NEUTRAL.innerName}'"), null)
            }
            if (cursor != null) {
                // COUNT(*) always returns one row, so moveToFirst needs no check.
                cursor.moveToFirst()
                val count = cursor.getInt(0)
                populateNeeded = count != 1
                cursor.close()
            }
        }
        if (populateNeeded) {
            synchronized(lock) {
                val database = instance.getDatabase()
                if (database != null) {
                    database.beginTransaction()
                    try {
                        database.delete("countries", null, null)
                        for (country in Country.values()) {
                            val values = ContentValues()
                            // UNDEFINED gets no row. ANY is stored as "Any" with the localized
                            // R.string.any, NEUTRAL keeps a fixed "Neutral" label, and every other
                            // country uses its own string resource.
                            if (country === Country.UNDEFINED) {
                                continue
                            }
                            if (country === Country.ANY) {
                                values.put("name", "Any")
                                values.put("localized_name", context.getString(R.string.any))
                            } else if (country === Country.NEUTRAL) {
                                values.put("name", country.innerName)
                                values.put("localized_name", "Neutral")
                            } else {
                                values.put("name", country.innerName)
                                values.put("localized_name", context.getString(country.nameResId))
                            }
                            database.insert("countries", null, values)
                        }
                        database.setTransactionSuccessful()
                    } catch (e: Exception) {
                        // Ignorable
                    } finally {
                        database.endTransaction()
                    }
                }
            }
        }
    }







    // region Utility methods

    private fun loadAudioTracks(discItemId: String): ArrayList<AudioTrack> {
        // Evaluated for its side effect of opening the database when needed; the message is not
        // used.
        databaseError

        val audioTracks = ArrayList<AudioTrack>()

        synchronized(lock) {
            getDatabase()?.let {
                val cursor = it.rawQuery(
                    """SELECT name, type, channels FROM audiotracks WHERE disc_item_id = ?""",
                    arrayOf(discItemId)
                )
                cursor?.let {
                    while (cursor.moveToNext()) {
                        val audioTrack = AudioTrack()

                        var value = cursor.getString(cursor.getColumnIndex("type"))
                        audioTrack.type = AudioCodec.fromLabel(value)

                        value = cursor.getString(cursor.getColumnIndex("channels"))
                        audioTrack.channels = AudioTrack.ChannelLayout.fromLabel(value)

                        value = cursor.getString(cursor.getColumnIndex("name"))
                        audioTrack.kind = AudioTrack.AudioKind.fromLabel(value)
                        // A name that is neither one of those kinds nor a known language keeps
                        // whatever kind fromLabel gave, with a language of UNDEFINED.
                        if (audioTrack.kind != AudioKind.COMMENTARY && audioTrack.kind != AudioKind.MUSIC && audioTrack.kind != AudioKind.OTHER) {
                            audioTrack.language = Language.fromInnerNameString(value)
                            if (audioTrack.language !== Language.UNDEFINED) {
                                audioTrack.kind = AudioKind.LANGUAGE
                            }
                        }

                        audioTracks.add(audioTrack)
                    }

                    cursor.close()
                }
            }
        }

        return audioTracks
    }

    /**
     * Adds the laser-disc row to disc_item_types, with sort 4, when the count of rows with its
     * label isn't one. The count and the insert take the lock separately.
     */
    private fun ensureLaserDiscType() {
        databaseError

        var shouldCreate = false

        synchronized(lock) {
            shouldCreate = getDatabase()?.rawQuery(
                """SELECT COUNT(*) FROM disc_item_types WHERE name='${MediaFormat.LASER_DISC.label}'""",
                null
            )?.let {
                it.moveToFirst()
                val count = it.getInt(0)
                it.close()

                // ?: false leaves shouldCreate false when there is no database or no cursor.
                count != 1
            } ?: false
        }

        if (shouldCreate) {
            synchronized(lock) {
                getDatabase()?.let { database ->
                    database.beginTransaction()
                    try {
                        val values = ContentValues()
                        values.put("name", MediaFormat.LASER_DISC.label)
                        values.put("sort", "4")

                        database.insert("disc_item_types", null, values)
                        database.setTransactionSuccessful()
                    } catch (ignored: Exception) {
                    } finally {
                        database.endTransaction()
                    }
                }
            }
        }
    }

    /**
     * Formats of a disc: disc_items_types links the disc's rowid to disc_item_types rows, and each
     * linked name goes through MediaFormat.fromLabel.
     */
    private fun loadMediaFormats(discItemId: String): ArrayList<MediaFormat> {
        databaseError

        val types = ArrayList<MediaFormat>()

        synchronized(lock) {
            getDatabase()?.let {
                val cursor = it.rawQuery(
                    """SELECT name FROM disc_item_types WHERE rowid IN (SELECT disc_item_type_id FROM disc_items_types WHERE disc_item_id = ?)""",
                    arrayOf(discItemId)
                )
                cursor?.let {
                    while (cursor.moveToNext()) {
                        val type =
                            MediaFormat.fromLabel(cursor.getString(cursor.getColumnIndex("name")))
                        types.add(type)
                    }

                    cursor.close()
                }
            }
        }

        return types
    }

    /**
     * Checks only for CUSTOM_1. When its count isn't one, it inserts a groups row for every custom
     * OwnershipStatus, with both names set to the localized title plus its index; e.g. a title
     * "Custom" and index 2 give "Custom 2". All inserts share one transaction.
     */
    private fun ensureCustomGroups(context: Context) {
        databaseError

        var shouldCreate = false

        synchronized(lock) {
            shouldCreate = getDatabase()?.rawQuery(
                """SELECT COUNT(*) FROM groups WHERE name_internal = '${OwnershipStatus.CUSTOM_1.label}'""",
                null
            )?.let {
                it.moveToFirst()
                val count = it.getInt(0)
                it.close()

                count != 1
            } ?: false
        }

        if (shouldCreate) {
            synchronized(lock) {
                getDatabase()?.let { database ->
                    database.beginTransaction()
                    try {
                        for (group in OwnershipStatus.values()) {
                            if (!group.isCustom) {
                                continue
                            }

                            val values = ContentValues()
                            values.put("name_internal", group.label)
                            values.put("name", context.getString(group.titleRes) + " " + group.customIndex)
                            values.put("localized_name", context.getString(group.titleRes) + " " + group.customIndex)

                            database.insert("groups", null, values)
                        }

                        database.setTransactionSuccessful()
                    } catch (ignored: Exception) {
                    } finally {
                        database.endTransaction()
                    }
                }
            }
        }
    }

    // endregion



    // Builds the sort part of the item queries: reads the saved sort field and
    // direction, adds the matching select columns, joins and grouping, and returns
    // the disc columns, disc joins, query, GROUP BY, filter clause and ORDER BY.
    private fun buildSortQuery(
        serieColumns: StringBuffer,
        serieJoins: StringBuffer,
        discColumns: String,
        discJoins: String,
        movieColumns: StringBuffer,
        movieJoins: StringBuffer,
        groupColumns: StringBuffer,
        query: String
    ): String {
        // discColumns and discJoins are Strings, so additions land in these local copies and reach
        // the caller only through the returned text. The series and movie parts are StringBuffers
        // that queryItems reads after this call returns.
        var finalDiscColumns = discColumns
        var finalDiscJoins = discJoins

        val sort_field: SortField
        val sort_order: SortOrder
        var order = ""

        // DontUseSortTitleSetting and PREFER_ORIGINAL_TITLE pick one of four COALESCE orders for
        // sort_order_title below.
        val defaultPrefs = AppSettings.getInstance().getDefaultPreferences()!!
        val dontUseSortTitle = defaultPrefs.getBoolean("DontUseSortTitleSetting", false)
        val preferOriginalTitle = defaultPrefs.getBoolean(SettingKey.PREFER_ORIGINAL_TITLE.name, SettingsDefaults.showHidden)

        // The saved code maps back to a SortField; an unknown code gives UNDEFINED, which falls
        // back to the app's default sort type.
        sort_field = SortField.fromCode(
            AppSettings.getInstance().getPreferences().getInt("sort_item_position", AppSettings.DEFAULT_COLLECTION_SORT_TYPE.code)
        ).takeUnless { it == SortField.UNDEFINED } ?: AppSettings.DEFAULT_COLLECTION_SORT_TYPE

        // A saved direction that maps to UNDEFINED falls back to the chosen field's own default
        // direction, not to the app default.
        sort_order = SortOrder.fromValue(
            AppSettings.getInstance().getPreferences().getInt("sort_direction_option", AppSettings.DEFAULT_COLLECTION_SORT_DIRECTION.value)
        ).takeUnless { it == SortOrder.UNDEFINED } ?: sort_field.direction

        // Each CASE turns an empty string into NULL, so COALESCE takes the first non-empty title
        // in the listed order, or the localized unknown title when all are empty. A NULL column
        // also falls through, since the ELSE branch returns that NULL. E.g. with original titles
        // preferred, an empty original_title and a _title of "Alien" sort as "Alien".
        if (dontUseSortTitle) {
            when (preferOriginalTitle) {
                true -> {
                    finalDiscColumns += ", COALESCE(" +
                        "CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "'${LocalizedStrings.unknownTitle}')" +
                        " AS sort_order_title"
                    movieColumns.append(", COALESCE(" +
                        "CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "'${LocalizedStrings.unknownTitle}')" +
                        " AS sort_order_title")
                    // The series list has no original_title entry, so this order starts at title.
                    serieColumns.append(", COALESCE(" +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "'${LocalizedStrings.unknownTitle}')" +
                        " AS sort_order_title")
                }
                // Without the original-title preference, the user's own _title comes first, then
                // title, then original_title, then the two sort titles.
                false -> {
                    finalDiscColumns += ", COALESCE(" +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "'${LocalizedStrings.unknownTitle}')" +
                        " AS sort_order_title"
                    movieColumns.append(", COALESCE(" +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "'${LocalizedStrings.unknownTitle}')" +
                        " AS sort_order_title")
                    serieColumns.append(", COALESCE(" +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "'${LocalizedStrings.unknownTitle}')" +
                        " AS sort_order_title")
                }
            }
        } else {
            // When sort titles are used they lead: the personal _sort_title first, then the
            // preferred kind of title, then the rest.
            when (preferOriginalTitle) {
                true -> {
                    finalDiscColumns += ", COALESCE(" +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "'${LocalizedStrings.unknownTitle}')" +
                        " AS sort_order_title"
                    movieColumns.append(", COALESCE(" +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "'${LocalizedStrings.unknownTitle}')" +
                        " AS sort_order_title")
                    serieColumns.append(", COALESCE(" +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "'${LocalizedStrings.unknownTitle}')" +
                        " AS sort_order_title")
                }
                false -> {
                    finalDiscColumns += ", COALESCE(" +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
                        "'${LocalizedStrings.unknownTitle}')" +
                        " AS sort_order_title"
                    movieColumns.append(", COALESCE(" +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
                        "'${LocalizedStrings.unknownTitle}')" +
                        " AS sort_order_title")
                    serieColumns.append(", COALESCE(" +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "'${LocalizedStrings.unknownTitle}')" +
                        " AS sort_order_title")
                }
            }
        }

        // By default there is one row per disc item. GENRES, CATEGORY and STUDIOS add a second
        // key, so an item repeats once per genre, category or studio. DIRECTOR adds the person row.
        var groupby = " GROUP BY disc_items.rowid"

        // Ascending sorts give items without a value a high fixed value ('10000', 4102434000000 or
        // 'zzzzzzzzzz'), so they come after items that have one. Ties are broken by title at the
        // end.
        if (sort_order == SortOrder.ASCENDING) {
            when (sort_field) {
                SortField.TITLE -> order = " ORDER BY sort_order_title COLLATE LOCALIZED ASC"
                SortField.COLLECTION_NUM -> order = " ORDER BY _collection_num ASC"
                SortField.RATING -> {
                    // IFNULL prefers the personal rating, and a value of 0 or below becomes
                    // '10000'. E.g. _rating NULL with rating 7.5 sorts as 7.5, while rating 0
                    // sorts as 10000, after every positive rating.
                    serieColumns.append(", case when IFNULL(_rating, rating) > 0.0 then IFNULL(_rating, rating) else '10000' end as sort_rating")
                    finalDiscColumns += ", case when IFNULL(_rating, rating) > 0.0 then IFNULL(_rating, rating) else  '10000' end as sort_rating"
                    movieColumns.append(", case when IFNULL(_rating, rating) > 0.0 then IFNULL(_rating, rating) else '10000' end as sort_rating")
                    order = " ORDER BY sort_rating ASC"
                }
                SortField.PRODUCTION_YEAR -> {
                    // Every series gets '10000', the same as discs and movies with year 0 or 1900.
                    // All of them follow the dated items and are ordered among themselves by
                    // title.
                    serieColumns.append(", '10000' as sort_production_year")
                    finalDiscColumns += ", case when production_year = '0' or production_year = '1900' then '10000' else production_year end as sort_production_year"
                    movieColumns.append(", case when production_year = '0' or production_year = '1900' then '10000' else production_year end as sort_production_year")
                    order = " ORDER BY sort_production_year ASC"
                }
                SortField.RUNNING_TIME -> {
                    serieColumns.append(", case when running_time = '0' then '10000' else running_time end as sort_running_time")
                    finalDiscColumns += ", case when running_time = '0' then '10000' else running_time end as sort_running_time"
                    movieColumns.append(", case when running_time <= '0' then '10000' else running_time end as sort_running_time")
                    order = " ORDER BY sort_running_time ASC"
                }
                SortField.PARENTAL_RATING -> {
                    // SQLite reads '10000' as a number in the addition, so -1 sorts as 9999 and 0
                    // as 10000. Both codes go after any smaller rating value, with -1 before 0.
                    serieColumns.append(", case when country_parental_rating = '-1' or country_parental_rating = '0' then '10000' + country_parental_rating else country_parental_rating end as sort_parental_rating")
                    finalDiscColumns += ", case when parental_rating = '-1' or parental_rating = '0' then '10000' + parental_rating else parental_rating end as sort_parental_rating"
                    movieColumns.append(", case when country_parental_rating = '-1' or country_parental_rating = '0' then '10000' + country_parental_rating else country_parental_rating end as sort_parental_rating")
                    // Equal ratings are then ordered by country_name.
                    order = " ORDER BY sort_parental_rating ASC, country_name ASC"
                }
                SortField.RELEASE_DATE -> {
                    // Series get the fixed late value on every row. Discs get it only when the
                    // date is 0, and movies when it is 0 or empty.
                    serieColumns.append(", '4102434000000' as sort_release_date")
                    finalDiscColumns += ", case when release_date = 0 then '4102434000000' else release_date end as sort_release_date"
                    movieColumns.append(", case when country_release_date = 0 or country_release_date = '' then '4102434000000' else country_release_date end as sort_release_date")
                    order = " ORDER BY sort_release_date ASC"
                }
                SortField.ADDED_DATE -> order = " ORDER BY _added_date ASC"
                SortField.WATCHED_DATE -> {
                    serieColumns.append(", '4102434000000' as watched_date")
                    // watched_events here is the per-item subquery joined in queryItems, so each
                    // disc or movie has at most one date; when it has none, the fixed late value
                    // applies.
                    finalDiscColumns += ", IFNULL(watched_events.date, '4102434000000') as watched_date"
                    movieColumns.append(", IFNULL(watched_events.date, '4102434000000') as watched_date")
                    order = " ORDER BY watched_date ASC"
                }
                SortField.GENRES -> {
                    // The subquery join adds all_genres, one concatenated string per item.
                    // localized_genre comes from the per-genre join in queryItems, so also
                    // grouping by items_genres.rowid makes an item appear once per genre, ordered
                    // by that genre.
                    serieColumns.append(", all_genres, IFNULL(genres.localized_name, 'zzzzzzzzzz') as localized_genre")
                    serieJoins.append(" LEFT JOIN (SELECT serie_item_id as si, group_concat(genres.name, ', ') as all_genres From items_genres  LEFT JOIN genres ON items_genres.genre_id = genres.rowid GROUP BY si) " +
                        " ON si = serie_items.rowid")

                    finalDiscColumns += ", all_genres, IFNULL(genres.localized_name, 'zzzzzzzzzz') as localized_genre"
                    finalDiscJoins += " LEFT JOIN (SELECT disc_item_id as ti, group_concat(genres.name, ', ') as all_genres From items_genres  LEFT JOIN genres ON items_genres.genre_id = genres.rowid GROUP BY ti) " +
                        " ON ti = disc_items.rowid"

                    movieColumns.append(", all_genres, IFNULL(genres.localized_name, 'zzzzzzzzzz') as localized_genre")
                    movieJoins.append(" LEFT JOIN (SELECT movie_item_id as ti, group_concat(genres.name, ', ') as all_genres From items_genres LEFT JOIN genres ON items_genres.genre_id = genres.rowid GROUP BY ti) " +
                        " ON ti = movie_items.rowid")

                    // groupColumns is queryItems' movie GROUP BY buffer, so the movie branch gains
                    // the same per-genre key.
                    groupColumns.append(", items_genres.rowid")
                    groupby = " GROUP BY disc_items.rowid, items_genres.rowid"
                    order = " ORDER BY localized_genre COLLATE LOCALIZED ASC"
                }
                SortField.CATEGORY -> {
                    serieColumns.append(", 'zzzzzzzzzz' as category")
                    // An empty or missing category becomes 'zzzzzzzzzz', so uncategorized items
                    // sort last. Series have no categories join, and all of them get that value.
                    finalDiscColumns += ", case when categories.name = '' then 'zzzzzzzzzz' else IFNULL(categories.name, 'zzzzzzzzzz') end as category"
                    movieColumns.append(", case when categories.name = '' then 'zzzzzzzzzz' else IFNULL(categories.name, 'zzzzzzzzzz') end as category")

                    groupColumns.append(", categories.rowid")
                    groupby = " GROUP BY disc_items.rowid, categories.rowid"
                    order = " ORDER BY category COLLATE LOCALIZED ASC"
                }
                SortField.DIRECTOR -> {
                    serieColumns.append(", IFNULL(persons.name, 'zzzzzzzzzz') as director")
                    // Only persons rows with type '2' are joined. An item with two such rows
                    // appears twice, once per director.
                    serieJoins.append(" LEFT JOIN (SELECT * From persons where persons.type = '2') persons" +
                        " ON persons.serie_item_id = serie_items.rowid")

                    finalDiscColumns += ", IFNULL(persons.name, 'zzzzzzzzzz') as director"
                    finalDiscJoins += " LEFT JOIN (SELECT * From persons where persons.type = '2') persons" +
                        " ON persons.disc_item_id = disc_items.rowid"

                    movieColumns.append(", IFNULL(persons.name, 'zzzzzzzzzz') as director")
                    movieJoins.append(" LEFT JOIN (SELECT * From persons where persons.type = '2') persons" +
                        " ON persons.movie_item_id = movie_items.rowid")

                    groupby = " GROUP BY disc_items.rowid, persons.rowid"
                    order = " ORDER BY director COLLATE LOCALIZED ASC"
                }
                // Only the ORDER BY changes, because disc_item_types is already joined in every
                // branch of queryItems.
                SortField.DISC_TYPE -> order = " ORDER BY disc_item_types.name ASC"
                SortField.GROUPS -> {
                    serieColumns.append(", IFNULL(groups.localized_name, groups.name_internal) as localized_group")
                    finalDiscColumns += ", IFNULL(groups.localized_name, groups.name_internal) as localized_group"
                    movieColumns.append(", IFNULL(groups.localized_name, groups.name_internal) as localized_group")
                    order = " ORDER BY localized_group COLLATE LOCALIZED ASC"
                }
                SortField.COUNTRY -> {
                    serieColumns.append(", IFNULL(countries.localized_name, 'zzzzzzzzzz') as localized_country")
                    finalDiscColumns += ", IFNULL(countries.localized_name, 'zzzzzzzzzz') as localized_country"
                    movieColumns.append(", IFNULL(countries.localized_name, 'zzzzzzzzzz') as localized_country")
                    order = " ORDER BY localized_country COLLATE LOCALIZED ASC"
                }
                SortField.MEDIA_TYPES -> {
                    serieColumns.append(", '${LocalizedStrings.tvSerieLabel}' as localized_media_type")
                    // Only discs join media_types. Series and movies use their fixed localized
                    // type label, so each sorts as a block under that label.
                    finalDiscColumns += ", IFNULL(media_types.localized_name, 'zzzzzzzzzz') as localized_media_type"
                    finalDiscJoins += " LEFT JOIN media_types ON media_type = media_types.name"
                    movieColumns.append(", '${LocalizedStrings.movieLabel}' as localized_media_type")
                    order = " ORDER BY localized_media_type COLLATE LOCALIZED ASC"
                }
                // Only discs join studios and gain an extra grouping key per studio; series and
                // movies all sort last under 'zzzzzzzzzz'.
                SortField.STUDIOS -> {
                    serieColumns.append(", 'zzzzzzzzzz' as studio")
                    finalDiscColumns += ", IFNULL(studios.name, 'zzzzzzzzzz') as studio"
                    finalDiscJoins += " LEFT JOIN studios ON studios.disc_item_id = disc_items.rowid"

                    movieColumns.append(", 'zzzzzzzzzz' as studio")

                    groupby = " GROUP BY disc_items.rowid, studios.rowid"
                    order = " ORDER BY studio COLLATE LOCALIZED ASC"
                }
                SortField.COMPLETENESS -> {
                    order = " ORDER BY completeness ASC"
                }

                else -> {}
            }
        } else if (sort_order == SortOrder.DESCENDING) {
            // Descending sorts mostly order by the raw column without helper columns. SQLite sorts
            // NULL lowest, so with DESC the rows lacking a value come last without any substitute.
            when (sort_field) {
                SortField.TITLE -> order = " ORDER BY sort_order_title COLLATE LOCALIZED DESC"
                SortField.COLLECTION_NUM -> order = " ORDER BY _collection_num DESC"
                // Unlike the ascending case, no sort_rating column is added, so this orders by the
                // merged rating column queryItems selects, where -1 means no rating.
                SortField.RATING -> order = " ORDER BY rating DESC"
                SortField.PRODUCTION_YEAR -> order = " ORDER BY production_year DESC"
                SortField.RUNNING_TIME -> order = " ORDER BY running_time DESC"
                SortField.PARENTAL_RATING -> order = " ORDER BY parental_rating DESC, country_name ASC"
                SortField.RELEASE_DATE -> {
                    // The release date is null for series and for a disc or movie whose date is 0,
                    // so those rows sink to the end under DESC.
                    serieColumns.append(", null as sort_release_date")
                    finalDiscColumns += ", case when release_date = 0 then null else release_date end as sort_release_date"
                    movieColumns.append(", case when country_release_date = 0 or country_release_date = '' then null else country_release_date end as sort_release_date")
                    order = " ORDER BY sort_release_date DESC"
                }
                SortField.ADDED_DATE -> order = " ORDER BY _added_date DESC"
                SortField.WATCHED_DATE -> {
                    serieColumns.append(", null as watched_date")
                    finalDiscColumns += ", watched_events.date as watched_date"
                    movieColumns.append(", watched_events.date as watched_date")
                    order = " ORDER BY watched_events.date DESC"
                }
                SortField.GENRES -> {
                    serieColumns.append(", all_genres, genres.localized_name as localized_genre")
                    serieJoins.append(" LEFT JOIN (SELECT serie_item_id as si, group_concat(genres.name, ', ') as all_genres From items_genres  LEFT JOIN genres ON items_genres.genre_id = genres.rowid GROUP BY si) " +
                        " ON si = serie_items.rowid")

                    finalDiscColumns += ", all_genres, genres.localized_name as localized_genre"
                    finalDiscJoins += " LEFT JOIN (SELECT disc_item_id as ti, group_concat(genres.name, ', ') as all_genres From items_genres  LEFT JOIN genres ON items_genres.genre_id = genres.rowid GROUP BY ti) " +
                        " ON ti = disc_items.rowid"

                    movieColumns.append(", all_genres, genres.localized_name as localized_genre")
                    movieJoins.append(" LEFT JOIN (SELECT movie_item_id as ti, group_concat(genres.name, ', ') as all_genres From items_genres LEFT JOIN genres ON items_genres.genre_id = genres.rowid GROUP BY ti) " +
                        " ON ti = movie_items.rowid")

                    groupColumns.append(", items_genres.rowid")
                    groupby = " GROUP BY disc_items.rowid, items_genres.rowid"
                    order = " ORDER BY localized_genre COLLATE LOCALIZED DESC"
                }
                SortField.CATEGORY -> {
                    serieColumns.append(", '' as category")
                    // Only the column itself is added, with no alias; the ORDER BY refers to
                    // categories.name directly.
                    finalDiscColumns += ", categories.name"
                    movieColumns.append(", case when categories.name = '' then '' else IFNULL(categories.name, '') end as category")

                    groupColumns.append(", categories.rowid")
                    groupby = " GROUP BY disc_items.rowid, categories.rowid"
                    order = " ORDER BY categories.name COLLATE LOCALIZED DESC"
                }
                SortField.DIRECTOR -> {
                    serieColumns.append(", persons.name as director")
                    serieJoins.append(" LEFT JOIN (SELECT * From persons where persons.type = '2') persons" +
                        " ON persons.serie_item_id = serie_items.rowid")

                    finalDiscColumns += ", persons.name as director"
                    finalDiscJoins += " LEFT JOIN (SELECT * From persons where persons.type = '2') persons" +
                        " ON persons.disc_item_id = disc_items.rowid"

                    movieColumns.append(", persons.name as director")
                    movieJoins.append(" LEFT JOIN (SELECT * From persons where persons.type = '2') persons" +
                        " ON persons.movie_item_id = movie_items.rowid")

                    groupby = " GROUP BY disc_items.rowid, persons.rowid"
                    order = " ORDER BY director COLLATE LOCALIZED DESC"
                }
                SortField.DISC_TYPE -> order = " ORDER BY disc_item_types.name DESC"
                SortField.GROUPS -> {
                    serieColumns.append(", IFNULL(groups.localized_name, groups.name_internal) as localized_group")
                    finalDiscColumns += ", IFNULL(groups.localized_name, groups.name_internal) as localized_group"
                    movieColumns.append(", IFNULL(groups.localized_name, groups.name_internal) as localized_group")
                    order = " ORDER BY localized_group COLLATE LOCALIZED DESC"
                }
                SortField.COUNTRY -> {
                    serieColumns.append(", countries.localized_name as localized_country")
                    finalDiscColumns += ", countries.localized_name as localized_country"
                    movieColumns.append(", countries.localized_name as localized_country")
                    order = " ORDER BY localized_country COLLATE LOCALIZED DESC"
                }
                SortField.MEDIA_TYPES -> {
                    serieColumns.append(", '${LocalizedStrings.tvSerieLabel}' as localized_media_type")
                    finalDiscColumns += ", media_types.localized_name as localized_media_type"
                    finalDiscJoins += " LEFT JOIN media_types ON media_type = media_types.name"
                    movieColumns.append(", '${LocalizedStrings.movieLabel}' as localized_media_type")
                    order = " ORDER BY localized_media_type COLLATE LOCALIZED DESC"
                }
                SortField.STUDIOS -> {
                    serieColumns.append(", null as studio")
                    finalDiscColumns += ", studios.name as studio"
                    finalDiscJoins += " LEFT JOIN studios ON studios.disc_item_id = disc_items.rowid"
                    movieColumns.append(", null as studio")

                    groupby = " GROUP BY disc_items.rowid, studios.rowid"
                    order = " ORDER BY studio COLLATE LOCALIZED DESC"
                }
                SortField.COMPLETENESS -> {
                    order = " ORDER BY completeness DESC"
                }

                else -> {}
            }
        }

        // Unless the title is already the sort key, titles break ties.
        var order_title = ""
        if (sort_field != SortField.TITLE) {
            order_title = ", sort_order_title COLLATE LOCALIZED ASC"
        }

        // This text becomes the last branch of queryItems' UNION ALL, so its trailing ORDER BY
        // sorts the whole compound result. That is why each sort alias, such as sort_order_title,
        // is added to the series and movie column lists too.
        return "$finalDiscColumns$finalDiscJoins$query$groupby " +
            FilterManager.instance.buildBlockedCategoriesHaving() +
            " $order$order_title"
    }






    /**
     * Tries the existing file first. When that leaves no handle (a missing file or a failed open),
     * it deletes the file, copies the bundled movies.sqlite asset into its place, opens the copy
     * and clears the last synchronized date. The returned text is the first attempt's error,
     * unless the copy or the second open fails, in which case that message replaces it.
     */
    private fun openDatabase(context: Context): String? {
        var result = openDatabaseFile()

        val dbPath = "${StorageManager.getDatabaseDir()}${File.separator}movies.sqlite"

        if (database == null) {
            val file = File(dbPath)

            // replace any existing file with a fresh copy from the assets
            if (file.exists()) {
                // Deleting first means copyAsset writes into a new empty file rather than over old
                // content.
                file.delete()
            }

            try {
                this.copyAsset(context, "movies.sqlite")
                this.database = SQLiteDatabase.openDatabase(dbPath, null, 0)
                // Runs only after the copy has opened, so a fresh asset copy always goes with a
                // cleared sync date.
                AppSettings.getInstance().clearSynchronizedDate()
            } catch (e: Exception) {
                result = "Error opening database: ${e.message}"
            }
        }

        return result
    }

    /**
     * File names, not full paths, in the movies folder that start with the prefix and end in .mp4,
     * .tmp or .tmpp. Callers pass a server id, so the prefix "12" also matches "123.mp4". A
     * missing folder gives an empty list.
     */
    private fun findMovieFiles(pathPrefix: String): ArrayList<String> {
        val result = ArrayList<String>()

        val parent = File(StorageManager.getMoviesFolder())

        if (parent.exists()) {
            parent.list().forEach {
                if (it.startsWith(pathPrefix) && (it.endsWith(".mp4") || it.endsWith(".tmp") || it.endsWith(".tmpp"))) {
                    result.add(it)
                }
            }
        }

        return result
    }

    /**
     * Full path of <id>.mp4 in the movies folder when that file exists. Callers pass toIntOrNull
     * of the server id, so a non-numeric id returns an empty list straight away.
     */
    private fun findMovieFileById(id: Int?): ArrayList<String> {
        val result = ArrayList<String>()

        if (id == null) {
            return result
        }

        val path = "${StorageManager.getMoviesFolder()}${File.separator}${id}.mp4"

        if (File(path).exists()) {
            result.add(path)
        }

        return result
    }

    /**
     * Copies an asset into the database folder under the same name, in 1 KB chunks, creating the
     * folder and the file first. An IOException propagates to openDatabase's catch, which turns it
     * into its error text.
     */
    @Throws(IOException::class)
    private fun copyAsset(context: Context, assetName: String) {
        val databaseDir = StorageManager.getDatabaseDir()
        val dir = File(databaseDir)

        if (!dir.exists()) {
            dir.mkdirs()
        }

        val dbPath = "${StorageManager.getDatabaseDir()}${File.separator}$assetName"
        val file = File(dbPath)

        if (!file.exists()) {
            file.createNewFile()
        }

        val inputStream = context.assets.open(assetName)
        val outputStream = FileOutputStream(dbPath)
        val buffer = ByteArray(1024)
        var rowCount: Int

        while (true) {
            rowCount = inputStream.read(buffer)

            // read returns -1 at the end of the stream; <= 0 also ends the loop on a zero-length
            // read.
            if (rowCount <= 0) {
                break
            }

            outputStream.write(buffer, 0, rowCount)
        }

        outputStream.flush()
        outputStream.close()
        inputStream.close()
    }

    /**
     * Internal names of a disc's digital copies, found through the disc_items_digital_copies link
     * table by the disc's rowid. The cursor is read after the lock is released.
     */
    private fun getDigitalCopyNames(rowId: String): ArrayList<String> {
        val array = ArrayList<String>()

        val ownedCopies = synchronized(lock) {
            if (getDatabase() != null) {
                getDatabase()!!.rawQuery(
                    "SELECT name_internal FROM digital_copies WHERE rowid IN (SELECT digital_copy_id FROM disc_items_digital_copies WHERE disc_item_id = ?)",
                    arrayOf(rowId)
                )
            } else {
                null
            }
        }
        ownedCopies?.let {
            while (it.moveToNext()) {
                array.add(it.getString(it.getColumnIndex("name_internal")))
            }

            it.close()
        }

        return array
    }

    /**
     * Physical discs of a disc item, given its rowid, each with the season and episode numbers it
     * holds. Model fields are reused for disc columns: double_sided goes to locked, sort to rank,
     * bonus_disc to watched, digital_copy to extra, and the side ids to frontCover.value and
     * backCover.value.
     */
    private fun getDiscs(discItemId: String): ArrayList<MovieDetails> {
        val result = ArrayList<MovieDetails>()
        databaseError

        val cursor = synchronized(lock) {
            getDatabase()?.rawQuery(
                "SELECT rowid, name, double_sided, sort, bonus_disc, disc_id_side_a, disc_id_side_b, digital_copy FROM discs WHERE disc_item_id = ?",
                arrayOf(discItemId)
            )
        }

        if (cursor != null) {
            while (cursor.moveToNext()) {
                val item = MovieDetails()

                item.index = cursor.getInt(cursor.getColumnIndex("rowid"))
                item.name = cursor.getString(cursor.getColumnIndex("name"))
                item.locked = cursor.getInt(cursor.getColumnIndex("double_sided")) == 1
                item.rank = cursor.getInt(cursor.getColumnIndex("sort"))
                item.watched = cursor.getInt(cursor.getColumnIndex("bonus_disc")) == 1
                item.extra = cursor.getInt(cursor.getColumnIndex("digital_copy")) == 1

                item.frontCover.value = cursor.getString(cursor.getColumnIndex("disc_id_side_a"))
                item.backCover.value = cursor.getString(cursor.getColumnIndex("disc_id_side_b"))

                result.add(item)

                // The MovieDetails is new, so clearing only makes sure the map holds this disc's
                // rows and nothing else.
                item.relations.clear()

                // load the season and episode numbers of this disc
                val relationsCursor = synchronized(lock) {
                    getDatabase()?.rawQuery(
                        "SELECT disc_item_id, season_number, episode_number FROM disc_item_episodes WHERE disc_item_id = ?",
                        arrayOf(item.index.toString())
                    )
                }

                if (relationsCursor == null) {
                    continue
                }

                // Episodes are grouped by season without duplicates; e.g. rows (1,2), (1,2), (1,3)
                // give {1: [2, 3]}.
                while (relationsCursor.moveToNext()) {
                    val season =
                        relationsCursor.getInt(relationsCursor.getColumnIndex("season_number"))
                    val episode =
                        relationsCursor.getInt(relationsCursor.getColumnIndex("episode_number"))

                    if (!item.relations.containsKey(season)) {
                        item.relations[season] = ArrayList()
                    }

                    if (!item.relations[season]!!.contains(episode)) {
                        item.relations[season]!!.add(episode)
                    }
                }

                relationsCursor.close()
            }

            cursor.close()
        }

        return result
    }

    /**
     * Internal names of a disc's HDR formats, found through disc_items_high_dynamic_ranges by the
     * disc's rowid.
     */
    private fun getHighDynamicRanges(rowId: String): ArrayList<String> {
        val array = ArrayList<String>()

        // get high dynamic ranges
        val ownedHighDynamicRanges = synchronized(lock) {
            if (getDatabase() != null) {
                getDatabase()!!.rawQuery(
                    "SELECT name_internal FROM high_dynamic_ranges WHERE rowid IN (SELECT high_dynamic_range_id FROM disc_items_high_dynamic_ranges WHERE disc_item_id = ?)",
                    arrayOf(rowId)
                )
            } else {
                null
            }
        }

        ownedHighDynamicRanges?.let {
            while (it.moveToNext()) {
                array.add(it.getString(it.getColumnIndex("name_internal")))
            }

            it.close()
        }

        return array
    }

    /**
     * Creates the four adding-queue tables used by addItemsToQueue and the queue readers. Only
     * adding_item_children is checked; if it exists, the other three are taken as present too. The
     * CREATEs share one transaction, so a failure creates none of them and its message is
     * returned.
     */
    private fun createAddingTables(): String? {
        var error: String? = null

        synchronized(lock) {
            getDatabase()?.let {
                var exists = false
                val cursor = it.rawQuery(
                    "SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?",
                    arrayOf("adding_item_children")
                )

                cursor?.let {
                    // sqlite_master lists each table once, so any row means the table exists.
                    exists = it.count > 0
                    cursor.close()
                }

                if (exists) {
                    // Leaves only the let block, skipping the CREATEs; error stays null.
                    return@let
                }

                it.beginTransaction()

                try {
                    it.execSQL(
                        """
                        CREATE TABLE "adding_item_children" (
                            "parent_id_on_server" TEXT NOT NULL,
                            "thumbnail" TEXT,
                            "big_thumbnail_width" TEXT,
                            "sort_title" TEXT,
                            "parental_rating" TEXT,
                            "imdb" TEXT,
                            "year" TEXT,
                            "complete_percentage" TEXT,
                            "edition" TEXT,
                            "title" TEXT,
                            "country" TEXT,
                            "id" TEXT,
                            "big_thumbnail_height" TEXT,
                            "thumbnail_height" TEXT,
                            "thumbnail_width" TEXT,
                            "big_thumbnail" TEXT,
                            "type" TEXT
                        )
                    """
                    )

                    it.execSQL(
                        """
                        CREATE TABLE "adding_item_display_data" (
                            "parent_id_on_server" TEXT NOT NULL,
                            "original_title" TEXT, 
                            "title" TEXT, 
                            "year" TEXT,
                            "localized_country" TEXT,
                            "disc_type" TEXT,
                            "thumb_image_url" TEXT,
                            "big_thumb_image_url" TEXT,
                            "is_box_set" INTEGER NOT NULL DEFAULT (0)
                        )
                    """
                    )

                    it.execSQL(
                        """
                        CREATE TABLE "adding_item_personal_data" (
                            "parent_id_on_server" TEXT NOT NULL,
                            "item_group" TEXT,
                            "collection_number" TEXT,
                            "rating" TEXT,
                            "location" TEXT,
                            "notes" TEXT, 
                            "invisible_to_friends" TEXT,
                            "exclude_online" TEXT,
                            "purchased_date" TEXT,
                            "purchase_price" TEXT,
                            "purchase_currency" TEXT,
                            "purchase_place" TEXT,
                            "value_per_date" TEXT,
                            "value_per_amount" TEXT,
                            "value_per_currency" TEXT,
                            "condition" TEXT,
                            "categories" TEXT,
                            "tags" TEXT
                        )
                    """
                    )

                    it.execSQL(
                        """
                        CREATE TABLE "adding_items_to_add" (
                            "id_on_server" TEXT NOT NULL,
                            "item_type" INTEGER NOT NULL,
                            "imdb_id" TEXT,
                            "country_inner_name" TEXT,
                            "language_code" TEXT,
                            "movie_type" TEXT,
                            "serie_id" TEXT,
                            "do_social_sharing_after_added" INTEGER NOT NULL DEFAULT (0)
                        )
                    """
                    )

                    it.setTransactionSuccessful()
                } catch (e: Exception) {
                    error = e.message
                } finally {
                    it.endTransaction()
                }
            }
        }

        return error
    }

    /**
     * Internal names of a disc's region codes, found through disc_items_region_codes by the disc's
     * rowid.
     */
    private fun getRegionCodes(rowId: String): ArrayList<String> {
        val array = ArrayList<String>()

        // get region codes
        val ownedRegionCodes = synchronized(lock) {
            if (getDatabase() != null) {
                getDatabase()!!.rawQuery(
                    "SELECT name_internal FROM region_codes WHERE rowid IN (SELECT region_code_id FROM disc_items_region_codes WHERE disc_item_id = ?)",
                    arrayOf(rowId)
                )
            } else {
                null
            }
        }
        ownedRegionCodes?.let {
            while (it.moveToNext()) {
                array.add(it.getString(it.getColumnIndex("name_internal")))
            }

            it.close()
        }

        return array
    }

    /**
     * Writes two files into the temp folder: My Movies.csv with eleven fields per item, and My
     * Movies.txt with one "title - type, year" line per item. Rows come as disc titles, then
     * series, then movies, each in query order.
     */
    fun exportCollection() {
        val entries = ArrayList<HashMap<String, String>>()
        entries.addAll(this.queryDiscTitles)
        entries.addAll(this.querySeriesRows)
        entries.addAll(this.queryMovieRows)

        val builderAll = StringBuilder("")
        val builderTitle = StringBuilder("")
        var row: String
        var rowTitle: String

        entries.forEach {
            // Text fields are quoted, with inner quotes doubled; e.g. Say "Hi" becomes "Say
            // ""Hi""". Collection number, barcode, year, IMDB id, running time and episode count
            // go out unquoted.
            row = String.format(
                    "%1\$s,\"%2\$s\",\"%3\$s\",%4\$s,\"%5\$s\",%6\$s,%7\$s,%8\$s,\"%9\$s\",\"%10\$s\",%11\$s\n",
                    it["_collection_num"],
                    it["collection_item_type"]?.replace("\"", "\"\""),
                    it["title"]?.replace("\"", "\"\""),
                    it["barcode"],
                    it["type"]?.replace("\"", "\"\""),
                    it["production_year"],
                    it["imdb_id"],
                    it["running_time"],
                    it["director"]?.replace("\"", "\"\""),
                    it["actors"]?.replace("\"", "\"\""),
                    it["episodes_count"]
            )
            rowTitle = String.format(
                    "%1\$s - %2\$s, %3\$s\n",
                    it["title"],
                    if (it["type"]!!.isNotEmpty()) it["type"] else it["collection_item_type"],
                    it["production_year"]
            )

            builderAll.append(row)
            builderTitle.append(rowTitle)
        }

        StorageManager.writeTextFile(builderAll.toString(), StorageManager.getTempFolder(), "My Movies.csv")
        StorageManager.writeTextFile(builderTitle.toString(), StorageManager.getTempFolder(), "My Movies.txt")
    }

    /**
     * Finds which table holds the id by checking discs, then series, then movies, then whether
     * isItemOwned accepts it as an episode; the first hit wins. A lookup error comes back with
     * UNDEFINED. An id found nowhere, and an episode that isItemOwned rejects, both give UNDEFINED
     * with no error.
     */
    fun getItemType(itemId: String): Result<MediaType2> {
        val discItemExists = this.checkDiscItemExists(itemId)

        if (discItemExists.hasError()) {
            return Result(MediaType2.UNDEFINED, discItemExists.error)
        }

        if (discItemExists.value!!) {
            return Result(MediaType2.DISC)
        }

        // Only ids absent from disc_items reach this check.
        val isTvSeriesItem = this.isTvSeriesItem(itemId)

        if (isTvSeriesItem.hasError()) {
            return Result(MediaType2.UNDEFINED, isTvSeriesItem.error)
        }

        if (isTvSeriesItem.value!!) {
            return Result(MediaType2.TV_SERIES)
        }

        val movieExists = checkMovieExists(itemId)

        if (movieExists.hasError()) {
            return Result(MediaType2.UNDEFINED, movieExists.error)
        }

        if (movieExists.value!!) {
            // Only ids absent from discs, series and movies reach the episode check.
            return Result(MediaType2.MOVIE)
        } else if (this.isItemOwned(itemId)) {
            return Result(MediaType2.TV_SERIES_EPISODE)
        }

        return Result(MediaType2.UNDEFINED)
    }

    /**
     * True when the series table has a row with that server id. With no open database the answer
     * is false rather than an error, unless databaseError reported one first.
     */
    fun isTvSeriesItem(itemId: String): Result<Boolean> {
        val error = databaseError

        if (error != null) {
            return Result(null, error)
        }

        synchronized(lock) {
            var exists = false

            this.getDatabase()?.let { db ->
                try {
                    val cursor = db.rawQuery(
                            "SELECT ${ItemColumn.ID_ON_SERVER.key} FROM ${MediaType2.TV_SERIES.tableName} WHERE ${ItemColumn.ID_ON_SERVER.key} = ?",
                            arrayOf(itemId)
                    )

                    cursor?.let {
                        // moveToNext on a fresh cursor is true exactly when there is at least one
                        // row.
                        exists = it.moveToNext()

                        cursor.close()
                    }
                } catch (e: Exception) {
                    return Result(null,"Failed to check tv series item existence with error: ${e.message}")
                }
            }

            return Result(exists)
        }
    }

    /**
     * Number of distinct server ids in the queue, so an id queued twice counts once. A null
     * database or cursor gives 0.
     */
    fun countItemsToAdd(): Int {
        databaseError

        synchronized(lock) {
            this.getDatabase()?.let { db ->
                db.rawQuery(
                        "SELECT DISTINCT id_on_server FROM adding_items_to_add",
                        null
                )?.let { cursor ->
                    var count = 0

                    // moveToFirst guards the empty queue; cursor.count is the number of distinct
                    // ids.
                    if (cursor.moveToFirst()) {
                        count = cursor.count
                    }

                    cursor.close()

                    return count
                }
            }
        }

        return 0
    }

    /**
     * Collects discs whose covers_changed equals Long.MIN_VALUE, the value resetCoversAndPosters
     * writes, and movies and series with no _posterHash. A database error returns an empty list
     * with it; a query error stops the scan and is returned next to the ids found so far.
     */
    fun getItemsWithoutCovers(): Pair<ArrayList<String>, String?> {
        val result = ArrayList<String>()
        val error = databaseError

        if (error != null) {
            return Pair(result, error)
        }

        return synchronized(lock) {
            val queryError = this.getDatabase()?.let { db ->
                try {
                    db.rawQuery(
                            "SELECT id_on_server FROM disc_items WHERE covers_changed = ?",
                            arrayOf("-9223372036854775808")
                    )?.let { cursor ->
                        while (cursor.moveToNext()) {
                            result.add(cursor.getString(0))
                        }

                        cursor.close()
                    }

                    db.rawQuery(
                            "SELECT id_on_server FROM movie_items WHERE _posterHash IS NULL",
                            null
                    )?.let { cursor ->
                        while (cursor.moveToNext()) {
                            result.add(cursor.getString(0))
                        }

                        cursor.close()
                    }

                    db.rawQuery(
                            "SELECT id_on_server FROM serie_items WHERE _posterHash IS NULL",
                            null
                    )?.let { cursor ->
                        while (cursor.moveToNext()) {
                            result.add(cursor.getString(0))
                        }

                        cursor.close()
                    }
                } catch (e: Exception) {
                    // return@let yields the message as queryError; ids already added stay in
                    // result.
                    return@let e.message
                }

                return@let null
            }

            Pair(result, queryError)
        }
    }



    /**
     * Finds every item that credits exactly this name, with one UNION over series, movies and
     * discs and the name bound three times. Each branch also selects its type ordinal, so rows
     * turn into the right model. Results are ordered by production_year; series carry -1 there and
     * so sort before items whose year is 0 or more.
     */
    fun findItemsByPerson(name: String?): Pair<ArrayList<BaseCollectionItem>, String?> {
        val array = ArrayList<BaseCollectionItem>()
        val error = databaseError
        if (error != null) return Pair<ArrayList<BaseCollectionItem>, String?>(array, error)
        // An empty name returns an empty list with no error, before any query.
        if (TextUtils.isEmpty(name)) return Pair<ArrayList<BaseCollectionItem>, String?>(
            array,
            null
        )
        val beforeFilterClause = StringBuilder("")
        val afterFilterClause = StringBuilder("")
        val extraFilterClause = StringBuilder("")
        // Each FilterManager hook adds its text to one branch: extraFilterClause to series,
        // afterFilterClause to movies and beforeFilterClause to discs.
        FilterManager.instance.hookBeforeFilter(beforeFilterClause)
        FilterManager.instance.hookAfterFilter(afterFilterClause)
        FilterManager.instance.hookExtraFilter(extraFilterClause)
        var result: Cursor? = null
        var queryError: String? = null
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) try {
                val sqlQuery =
                    ("SELECT DISTINCT id_on_server, serie_items._title as _title, serie_items.title as title, serie_items.title as original_title, persons.role as role, persons.type as person_type, "
                            + MediaType2.TV_SERIES.ordinal + " as item_type, _type,-1 as disc_item_type_id, 0 as is3D, 0 as is_box_set_on_server, -1 as production_year FROM persons LEFT JOIN serie_items ON persons.serie_item_id = serie_items.rowid " + "WHERE persons.name = ? AND persons.serie_item_id IS NOT NULL AND serie_items._only_on_disc_item = 0 " + extraFilterClause.toString()
                            + " UNION SELECT DISTINCT id_on_server, movie_items._title as _title, movie_items.title as title, movie_items.original_title as original_title, persons.role as role, persons.type as person_type, "
                            + MediaType2.MOVIE.ordinal + " as item_type, _type,-1 as disc_item_type_id, 0 as is3D, 0 as is_box_set_on_server, movie_items.production_year as production_year FROM persons LEFT JOIN movie_items ON persons.movie_item_id = movie_items.rowid " + "WHERE persons.name = ? AND persons.movie_item_id IS NOT NULL AND movie_items._only_on_disc_item = 0 " + afterFilterClause.toString()
                            + " UNION SELECT DISTINCT id_on_server, disc_items._title as _title, disc_items.title as title, disc_items.original_title as original_title, persons.role as role, persons.type as person_type, "
                            + MediaType2.DISC.ordinal + " as item_type, null as _type,disc_item_type_id, is3D, is_box_set_on_server, disc_items.production_year as production_year FROM persons LEFT JOIN disc_items ON persons.disc_item_id = disc_items.rowid " + "WHERE persons.name = ? AND persons.disc_item_id IS NOT NULL " + beforeFilterClause
                            + " ORDER BY production_year ASC")

                // UNION, not UNION ALL, drops exact duplicate rows, but the same item in two roles
                // still gives two rows.
                result = db.rawQuery(sqlQuery, arrayOf(name, name, name))
            } catch (e: Exception) {
                queryError = e.message
            }
        }
        // The cursor is read after lock is released.
        if (result != null) {
            val preferOriginalTitle = AppSettings.instance.defaultPreferences.getBoolean(
                SettingKey.PREFER_ORIGINAL_TITLE.name, SettingsDefaults.showHidden
            )
            val foundIds = ArrayList<String?>()
            while (result!!.moveToNext()) {
                val id = result!!.getString(result!!.getColumnIndex("id_on_server"))
                // Only the first row per server id is kept, so an item credited in several roles
                // shows one of them.
                if (foundIds.contains(id)) {
                    continue
                }
                foundIds.add(id)
                var itemType: MediaType2
                try {
                    // An ordinal outside MediaType2 throws here and falls back to DISC.
                    itemType =
                        MediaType2.values()[result!!.getInt(result!!.getColumnIndex("item_type"))]
                } catch (e2: Exception) {
                    itemType = MediaType2.DISC
                }
                val item = createItem(id, DataSource.DB, itemType)
                var personType: SearchFilter.PersonRole
                try {
                    // Same fallback for the person type, defaulting to ACTOR.
                    personType =
                        SearchFilter.PersonRole.values()[result!!.getInt(result!!.getColumnIndex("person_type"))]
                } catch (e2: Exception) {
                    personType = SearchFilter.PersonRole.ACTOR
                }
                try {
                    // The title shows the person's part. For actors it is the localized "as" label
                    // plus the character, e.g. role "Ripley" gives asLabel + " Ripley"; other
                    // roles show their localized role name.
                    item.title = when (personType) {
                        SearchFilter.PersonRole.ACTOR -> LocalizedStrings.asLabel + " " + result!!.getString(
                            result!!.getColumnIndex("role")
                        )

                        SearchFilter.PersonRole.DIRECTOR -> LocalizedStrings.directorRole

                        SearchFilter.PersonRole.SCREEN_WRITER -> LocalizedStrings.writerRole

                        SearchFilter.PersonRole.PRODUCER -> LocalizedStrings.producerRole

                        SearchFilter.PersonRole.CREW -> LocalizedStrings.cinematographyRole

                        SearchFilter.PersonRole.EDITOR -> LocalizedStrings.editorRole

                        SearchFilter.PersonRole.MUSIC -> LocalizedStrings.musicRole

                        SearchFilter.PersonRole.SOUND -> LocalizedStrings.soundRole

                        SearchFilter.PersonRole.ART -> LocalizedStrings.artRole

                        else -> ""
                    }
                } catch (e: Exception) {
                }
                try {
                    // Display title: the personal _title if set, else title unless original titles
                    // are preferred, else original_title.
                    item.sortTitle = (if (!TextUtils.isEmpty(result!!.getString(result!!.getColumnIndex("_title"))))
                        result!!.getString(result!!.getColumnIndex("_title"))
                    else if (!preferOriginalTitle && !TextUtils.isEmpty(
                            result!!.getString(
                                result!!.getColumnIndex("title")
                            )
                        )
                    )
                        result!!.getString(result!!.getColumnIndex("title"))
                    else
                        result!!.getString(result!!.getColumnIndex("original_title"))
                    )
                } catch (e: Exception) {
                }
                try {
                    // Type-specific fields. A parse failure, e.g. on a NULL production year,
                    // aborts the rest of this block, but the item is still added.
                    when (item.itemType) {
                        MediaType2.DISC -> {
                            (item as Disc).setProductionYear(
                                result!!.getString(
                                    result!!.getColumnIndex("production_year")
                                ).toInt()
                            )
                            var discItemType: MediaFormat = MediaFormat.UNDEFINED
                            val index =
                                result!!.getColumnIndex("disc_item_type_id")
                            if (index >= 0) {
                                // disc_item_type_id is turned into a format through
                                // MediaFormat.fromRank; index is -1 only when the column is
                                // missing.
                                discItemType =
                                    MediaFormat.fromRank(result!!.getInt(index))
                            }
                            (item as Disc).discTypes.add(discItemType)
                            (item as Disc).is3d =
                                result!!.getInt(result!!.getColumnIndex("is3D")) == 1
                            (item as Disc).boxSet.isBoxSetOnServer =
                                result!!.getInt(result!!.getColumnIndex("is_box_set_on_server")) == 1
                        }

                        MediaType2.MOVIE -> {
                            (item as MovieItem).productionYear = (
                                result!!.getString(
                                    result!!.getColumnIndex("production_year")
                                ).toInt()
                            )
                            item.people.type = result!!.getString(result!!.getColumnIndex("_type"))
                        }

                        MediaType2.TV_SERIES -> {
                            (item as TvSeries).people.type = result!!.getString(result!!.getColumnIndex("_type"))
                        }

                        else -> {}
                    }
                } catch (e: Exception) {
                }
                array.add(item)
            }
            result!!.close()
        }
        return Pair<ArrayList<BaseCollectionItem>, String?>(array, queryError)
    }

    /**
     * Fills disc from its disc_items row. Then it replaces each list field (categories, physical
     * discs, studios, persons, audio, subtitles, box-set children, formats, digital copies, region
     * codes, HDR and file paths) with fresh reads, and finally calls saveToDatabase on the disc.
     */
    fun loadDisc(disc: Disc): BaseCollectionItem {
        databaseError
        var result: Cursor? = null
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
                val sb: StringBuilder = StringBuilder()
                sb.append("SELECT id_on_server, serie_item_id_on_server, movie_item_id_on_server, title, sort_title, description, _collection_num, completeness, ")
                    .append("groups.name_internal AS group_name, ")
                sb.append("countries.name AS country_name, ")
                sb.append("disc_item_types.name AS disc_type, ")
                sb.append("barcode, ")
                sb.append("original_title, ")
                sb.append("production_year, ")
                sb.append("running_time, ")
                sb.append("rating, ")
                sb.append("disc_items.rowid AS id, ")
                sb.append("group_concat(genres.name, \', \') AS genres, ")
                sb.append("release_date, ")
                sb.append("aspect_ratio, ")
                sb.append("video_standard, ")
                sb.append("parental_rating, ")
                sb.append("parental_description, ")
                sb.append("imdb_id, ")
                sb.append("extra_features, ")
                sb.append("is_no_extra, ")
                sb.append("_personal, ")
                sb.append("_lent_to, ")
                sb.append("_lent_due, ")
                sb.append("_title, ")
                sb.append("_sort_title, ")
                sb.append("_condition, ")
                sb.append("_location, ")
                sb.append("_rating, ")
                sb.append("_tags, ")
                sb.append("_exclude_online_collection, ")
                sb.append("_exclude_mobile_software, ")
                sb.append("_invisible_to_friends, ")
                sb.append("_notes, ")
                sb.append("_purchase_date, ")
                sb.append("_purchase_price, ")
                sb.append("_purchase_curr, ")
                sb.append("_purchase_place, ")
                sb.append("_value_date, ")
                sb.append("_value_price, ")
                sb.append("_value_curr, ")
                sb.append("edition, ")
                sb.append("is3D, ")
                sb.append("media_type, ")
                sb.append("is_local, ")
                sb.append("local_id, ")
                sb.append("work_as_tvseries, ")
                sb.append("parent_id_on_server, ")
                sb.append("is_box_set, ")
                sb.append("is_box_set_on_server, ")
                sb.append(
                    "is_box_set_parent_in_collection, "
                )
                sb.append("mastered_in_4K, ")
                sb.append("cover_type, ")
                sb.append("_checked, ")
                sb.append("max_cover_width_front, ")
                sb.append("max_cover_height_front, ")
                sb.append("max_cover_width_back, ")
                sb.append("max_cover_height_back, ")
                sb.append("actors_count, ")
                sb.append("is_persons_complete, ")
                sb.append("slip_cover ")
                sb.append("FROM disc_items ")
                sb.append("LEFT JOIN items_genres ON items_genres.disc_item_id = disc_items.rowid ")
                sb.append("LEFT JOIN groups ON groups.rowid = disc_items._group_id ")
                sb.append("LEFT JOIN disc_item_types ON disc_item_types.rowid = disc_items.disc_item_type_id ")
                sb.append("LEFT JOIN countries ON countries.rowid = disc_items.country_id ")
                sb.append("LEFT JOIN genres ON items_genres.genre_id = genres.rowid ")
                sb.append("WHERE (local_id = ? AND is_local = 1) OR (id_on_server = ? AND is_local = 0) ")
                sb.append("GROUP BY disc_items.rowid")

                // works for local and server id
                result = db.rawQuery(
                    sb.toString(), arrayOf(
                        disc.idOnServer,
                        disc.idOnServer
                    )
                )
            }
        }
        if (result != null) {
            if (result!!.moveToFirst()) {
                // Only the first row is read; GROUP BY disc_items.rowid collapses the genre join
                // to one row per disc, with its genres concatenated.
                fillMovieFromCursor(disc, result!!)
            }
            result!!.close()
        }
        // These lookups use disc.position, which fillMovieFromCursor set from the row above; if no
        // row matched, position keeps the value it had.
        disc.people.categories.clear()
        disc.people.categories.addAll(getCategories(MediaType2.DISC, disc.position.toString()))
        disc.physicalDiscs.clear()
        disc.physicalDiscs.addAll(getDiscs(disc.position.toString())!!)
        disc.studios.clear()
        disc.studios.addAll(loadStudios(disc.position.toString()))
        disc.credits.persons.clear()
        // Persons are looked up by server id; getPersons resolves the rowid itself.
        disc.credits.persons.addAll(getPersons(disc.idOnServer, MediaType2.DISC))
        disc.audioTracks.clear()
        disc.audioTracks.addAll(loadAudioTracks(disc.position.toString()))
        val temp = loadSubtitles(disc.idOnServer, disc.position.toString())
        disc.subtitles.items.clear()
        disc.subtitles.items.addAll(temp.items)
        disc.subtitles.enabled = temp.enabled
        disc.boxSet.items.clear()
        disc.boxSet.items.addAll(getDiscItemsByParent(disc.idOnServer))
        // Replaces the single type set by fillMovieFromCursor with every type linked in
        // disc_items_types.
        disc.discTypes.clear()
        disc.discTypes.addAll(loadMediaFormats(disc.position.toString()))
        disc.digitalCopies.clear()
        disc.digitalCopies.addAll(getDigitalCopyNames(disc.position.toString()))
        disc.regionCodes.clear()
        disc.regionCodes.addAll(getRegionCodes(disc.position.toString()))
        disc.highDynamicRanges.clear()
        disc.highDynamicRanges.addAll(getHighDynamicRanges(disc.position.toString()))
        disc.filePaths.clear()
        // filePaths holds bare file names that start with the server id; extraFilePaths holds the
        // full path of <id>.mp4 when the id is numeric.
        disc.filePaths.addAll(findMovieFiles(disc.idOnServer))
        disc.extraFilePaths.clear()
        disc.extraFilePaths.addAll(findMovieFileById(disc.idOnServer.toIntOrNull()))
        disc.saveToDatabase()
        return disc
    }

    /**
     * Loads items of the given types into a map keyed by server id, using one UNION query for the
     * requested columns. Each column with a loader copies its own value from the shared cursor
     * into the new model; columns without one are fetched but not copied. An id that appears in
     * two tables keeps the item from the later row.
     */
    fun loadItems(
        itemTypes: ArrayList<MediaType2>,
        dataFields: ArrayList<ItemColumn>
    ): HashMap<String, BaseCollectionItem> {
        val items = HashMap<String, BaseCollectionItem>()
        val columns = ArrayList<ItemColumn>()
        columns.addAll(dataFields)
        // the id column is always needed to build the items
        if (!columns.contains(ItemColumn.ID_ON_SERVER)) {
            columns.add(ItemColumn.ID_ON_SERVER)
        }
        if (columns.size > 0) {
            val commonDataCursor = runQuery(buildCollectionQuery(itemTypes, columns))
            if (commonDataCursor != null) {
                while (commonDataCursor.moveToNext()) {
                    // collection_item_type holds the enum name written by buildCollectionQuery, so
                    // valueOf maps it back.
                    val itemType = MediaType2.valueOf(
                        commonDataCursor.getString(commonDataCursor.getColumnIndex("collection_item_type"))
                    )
                    val idOnServer =
                        commonDataCursor.getString(commonDataCursor.getColumnIndex(ItemColumn.ID_ON_SERVER.columnName))
                    val item: BaseCollectionItem = when (itemType) {
                        MediaType2.DISC -> Disc(idOnServer)
                        MediaType2.MOVIE -> MovieItem(idOnServer)
                        MediaType2.TV_SERIES -> TvSeries(idOnServer)
                        MediaType2.TV_SERIES_EPISODE -> TvSeriesEpisode(idOnServer)
                        else -> TODO("Not implemented for $itemType")
                    }
                    // Seasons-and-episodes info produces no SQL column, so series that need it
                    // load it through deserialize instead.
                    if (item is TvSeries && dataFields.contains(ItemColumn.SEASONS_AND_EPISODES_INFO)) {
                        item.deserialize(arrayListOf(ItemColumn.SEASONS_AND_EPISODES_INFO))
                    }
                    for (column in columns) {
                        val reader = column.loader ?: continue
                        reader(item, commonDataCursor)
                    }
                    items[item.idOnServer] = item
                }
                commonDataCursor.close()
            }
        }
        return items
    }

    /**
     * Fills movie from its movie_items row and the joined country, genres, IMDB id and group. It
     * then replaces categories, persons, production companies and countries, spoken languages and
     * file paths, and calls saveToDatabase.
     */
    fun loadMovie(movie: MovieItem): BaseCollectionItem {
        databaseError
        var result: Cursor? = null
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
                // group_concat is an aggregate and there is no GROUP BY, so the result is a single
                // row holding the concatenated genres.
                result = db.rawQuery(
                    "SELECT movie_items.rowid AS id, movie_items.*, countries.name AS country_name, group_concat(genres.name, ', ') AS genres, remotes.id AS imdb_id, groups.name_internal AS group_name FROM movie_items LEFT JOIN groups ON groups.rowid = movie_items._group_id LEFT JOIN countries ON countries.rowid = movie_items.country_country_id LEFT JOIN items_genres ON items_genres.movie_item_id = movie_items.rowid LEFT JOIN genres ON items_genres.genre_id = genres.rowid LEFT JOIN remotes ON remotes.movie_item_id = movie_items.rowid AND remotes.name = 'IMDB' WHERE id_on_server = ?",
                    arrayOf(movie.idOnServer)
                )
            }
        }
        if (result != null) {
            if (result!!.moveToFirst()) {
                fillMovieFromCursor(movie, result!!)
            }
            result!!.close()
        }
        movie.people.categories.clear()
        // Categories are looked up with movie.position, the rowid set from the id alias.
        movie.people.categories.addAll(getCategories(MediaType2.MOVIE, movie.position.toString()))
        movie.credits.persons.clear()
        movie.credits.persons.addAll(getPersons(movie.idOnServer, MediaType2.MOVIE))
        movie.productionCompanies.clear()
        movie.productionCompanies.addAll(loadProductionCompanies(movie.idOnServer))
        movie.productionCountries.clear()
        movie.productionCountries.addAll(loadProductionCountries(movie.idOnServer))
        movie.spokenLanguages.clear()
        movie.spokenLanguages.addAll(loadSpokenLanguages(movie.idOnServer))
        movie.filePaths.clear()
        movie.filePaths.addAll(findMovieFiles(movie.idOnServer))
        movie.extraFilePaths.clear()
        movie.extraFilePaths.addAll(findMovieFileById(movie.idOnServer.toIntOrNull()))
        movie.saveToDatabase()
        return movie
    }

    /**
     * Ids of discs, movies and series whose loaded-actors column equals Int.MIN_VALUE, the value
     * resetLoadedActors writes; savePersons replaces it with the loaded count. A query error
     * returns the ids found so far with it.
     */
    fun getIdsWithoutActors(): Pair<ArrayList<String>, String?> {
        val array = ArrayList<String>()
        val error = databaseError
        if (error != null) return Pair<ArrayList<String>, String?>(array, error)

        var queryError: String? = null
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) try {
                var result = db.rawQuery(
                    "SELECT id_on_server FROM disc_items WHERE " + ItemColumn.ACTUALLY_LOADED_ACTORS.key + " == ?",
                    arrayOf("-2147483648")
                )
                if (result != null) {
                    while (result.moveToNext()) {
                        array.add(result.getString(0))
                    }
                    result.close()
                }
                result = db.rawQuery(
                    "SELECT id_on_server FROM movie_items WHERE " + ItemColumn.ACTUALLY_LOADED_ACTORS.key + " == ?",
                    arrayOf("-2147483648")
                )
                if (result != null) {
                    while (result.moveToNext()) {
                        array.add(result.getString(0))
                    }
                    result.close()
                }
                result = db.rawQuery(
                    "SELECT id_on_server FROM serie_items WHERE " + ItemColumn.ACTUALLY_LOADED_ACTORS.key + " == ?",
                    arrayOf("-2147483648")
                )
                if (result != null) {
                    while (result.moveToNext()) {
                        array.add(result.getString(0))
                    }
                    result.close()
                }
            } catch (e: Exception) {
                queryError = e.message
            }
        }
        return Pair<ArrayList<String>, String?>(array, queryError)
    }

    /**
     * Server ids of discs flagged is_box_set_on_server; empty when no database is open.
     */
    val boxSetIds: ArrayList<String>
        get() {
            databaseError
            val data = ArrayList<String>()

            var result: Cursor? = null
            synchronized(lock) {
                val db = getDatabase()
                if (db != null) result = db.rawQuery(
                    "SELECT id_on_server FROM disc_items WHERE is_box_set_on_server = 1",
                    null
                )
            }
            if (result != null) {
                while (result!!.moveToNext()) {
                    data.add(result!!.getString(0))
                }
                result!!.close()
            }
            return data
        }

    /**
     * Ids from all three tables whose completeness column equals Int.MIN_VALUE. On a query error,
     * the ids gathered so far come back with the message.
     */
    fun getIdsIncomplete(): Pair<ArrayList<String>, String?> {
        val array = ArrayList<String>()
        val error = databaseError
        if (error != null) return Pair<ArrayList<String>, String?>(array, error)

        var queryError: String? = null
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) try {
                var result = db.rawQuery(
                    "SELECT id_on_server FROM disc_items WHERE " + ItemColumn.COMPLETENESS.key + " == ?",
                    arrayOf("-2147483648")
                )
                if (result != null) {
                    while (result.moveToNext()) {
                        array.add(result.getString(0))
                    }
                    result.close()
                }
                result = db.rawQuery(
                    "SELECT id_on_server FROM movie_items WHERE " + ItemColumn.COMPLETENESS.key + " == ?",
                    arrayOf("-2147483648")
                )
                if (result != null) {
                    while (result.moveToNext()) {
                        array.add(result.getString(0))
                    }
                    result.close()
                }
                result = db.rawQuery(
                    "SELECT id_on_server FROM serie_items WHERE " + ItemColumn.COMPLETENESS.key + " == ?",
                    arrayOf("-2147483648")
                )
                if (result != null) {
                    while (result.moveToNext()) {
                        array.add(result.getString(0))
                    }
                    result.close()
                }
            } catch (e: Exception) {
                queryError = e.message
            }
        }
        return Pair<ArrayList<String>, String?>(array, queryError)
    }

    /**
     * Internal digital-copy names in table order, with the localized Any first when includeAny is
     * set.
     */
    fun getDigitalCopyNames(context: Context, includeAny: Boolean): ArrayList<String> {
        var result: Cursor? = null
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
                result = getDatabase()!!.rawQuery("SELECT name_internal FROM digital_copies", null)
            }
        }
        val data = ArrayList<String>()
        if (includeAny) data.add(context.getString(R.string.any))
        if (result != null) {
            while (result!!.moveToNext()) {
                data.add(result!!.getString(0))
            }
            result!!.close()
        }
        return data
    }






    /**
     * Returns a one-element list: a single MediaGroup holding one TitledState per checked disc,
     * movie or series, with the id as title and the type as state. With no database the group is
     * empty; a query error keeps the items gathered so far.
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



    /**
     * Names in media_types, in table order; empty without a database.
     */
    val mediaTypes: ArrayList<String> get() {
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

    /**
     * Language code of a movie, by server id; English when there is no database or no such movie.
     */
    fun getLanguageCode(itemId: String): String {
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
            }
            cursor!!.close()
        }

        return result

    }

    /**
     * Turns a timestamp into its decimal text for binding, or null when
     * MediaUtils.isValidTimestamp rejects it.
     */
    fun formatId(id: Long?): String? {
        return if (MediaUtils.isValidTimestamp(id)) {
            id.toString()
        } else null
    }

    /**
     * Genre names translated through string resources named like the genre without separators.
     * translate only controls sorting and the optional Any entry: with false, the list stays in
     * table order and addAnyAsFirstItem is ignored.
     */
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
                // Unlike localizeNames there is no fallback: getString throws for a genre with no
                // matching string resource, so every stored genre needs one.
                val id = context.resources.getIdentifier(genre, "string", context.packageName)
                genre = context.getString(id)
                result.add(genre)
            }
            cursor.close()
        }

        if (translate) {
            var items = result.toTypedArray()
            // Arrays.sort uses String's natural order, which is case-sensitive and ignores locale.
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

    /**
     * Queues items for adding. For each item, in its own transaction, one row goes into
     * adding_items_to_add, one into adding_item_personal_data and one into
     * adding_item_display_data, plus one adding_item_children row per box-set child. Every item
     * gets the same personalData. An SQLException rolls back that item only and the loop goes on;
     * the last message is returned.
     */
    fun addItemsToQueue(
        items: ArrayList<BaseCollectionItem>,
        personalData: PersonalData,
        countryForDiscItem: Country,
        languageForDiscItem: LanguageCode
    ): String? {
        databaseError
        var databaseError2: String? = null

        synchronized(lock) {
            // Without a database nothing is queued and null is returned.
            val database = getDatabase() ?: return databaseError2

            val insertValues = ArrayList<String?>()

            for (item in items) {
                // Movies, series and episodes carry their own country and language; other items,
                // discs included, take the two parameters.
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

                database.beginTransaction()
                try {
                    //Items to Add
                    insertValues.clear()
                    insertValues.add(item.idOnServer)
                    insertValues.add(item.itemType.ordinal.toString())
                    // imdb_id is left empty, and social sharing is queued as 0.
                    insertValues.add("")
                    insertValues.add(settingsCountry.innerName)
                    insertValues.add(settingsLanguage.code)
                    insertValues.add(personalData.type)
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
                    // The group goes in by its enum name, which the queue readers turn back with
                    // OwnershipStatus.valueOf.
                    insertValues.add(personalData.group.name)
                    insertValues.add(personalData.collectionNumber.toString())
                    insertValues.add(personalData.rating.toString())
                    insertValues.add(personalData.location ?: "")
                    insertValues.add(personalData.notes ?: "")
                    insertValues.add(if (personalData.invisibleToFriends) "1" else "0")
                    insertValues.add(if (personalData.excludeOnline) "1" else "0")
                    insertValues.add(personalData.purchaseDate?.toString() ?: "")
                    insertValues.add(personalData.purchasePrice.toString())
                    insertValues.add(personalData.purchaseCurrency ?: "")
                    insertValues.add(personalData.purchasePlace ?: "")
                    insertValues.add(personalData.valuePerDate?.toString() ?: "")
                    insertValues.add(personalData.valuePerAmount.toString())
                    insertValues.add(personalData.valuePerCurrency ?: "")
                    insertValues.add(personalData.condition ?: "")
                    // Categories are joined by "-=-"; addingItems and getNextAddingItem split them
                    // on the same token.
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
                    // The sort title fills both original_title and title of the display row.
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
                                // For series, the year column carries pendingCount, which the
                                // queue readers put back into pendingCount.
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
                                // Discs store cover URLs. Movies and series store the thumbnail
                                // and poster files of their first version or season, or empty
                                // strings when there are none.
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

                    // Only box sets write children; each child row keeps the parent's server id
                    // for removeAddingItem and getNextAddingItem.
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
                            insertValues.add(boxItem.files.count.toString())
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

                    database.setTransactionSuccessful()
                } catch (ex: SQLException) {
                    // Only SQLException is caught here; any other exception leaves the method
                    // after endTransaction rolls back.
                    databaseError2 = "Error put item to Adding Queue DB: " + ex.message
                } finally {
                    database.endTransaction()
                }

            }
        }
        return databaseError2
    }

    /**
     * HDR internal names in table order, with the localized Any first when asked.
     */
    fun getHighDynamicRanges(context: Context, addAnyAsFirstItem: Boolean): ArrayList<String> {
        val cursor = synchronized(lock) {
            if (getDatabase() != null) getDatabase()!!.rawQuery("SELECT name_internal FROM high_dynamic_ranges", null) else null
        }
        val result = ArrayList<String>()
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

    /**
     * Clears both reload flags and opens and seeds the database when no open handle exists. It
     * starts the migration task when disc_items lacks the loaded-actors column, and starts one
     * LoadItemsTask unless cachedItems already holds one.
     */
    fun loadDatabase(context: Context, databaseError: String?) {
        MovieDatabase.databaseError = databaseError
        collectionChanged = false
        filterChanged = false

        if (!isDatabaseOpen) {
            initialize(context)
        }
        // A database without the loaded-actors column (a fresh copy of the asset) is migrated.
        if (needsActorsMigration()) {
            startCollectionTask()
        }

        // cachedItems stays set once the task starts, so later calls start no other task until
        // setLookupProvider(null) clears it.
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
        // Positive, non-empty ids of one column gathered from several tables; e.g. tables [a, b]
        // give "SELECT DISTINCT c from a WHERE … UNION SELECT DISTINCT c from b WHERE …". UNION
        // also removes duplicates across the tables. A null array returns an empty array without a
        // query.
        if (tableColumnNames == null) {
            return IntArray(0)
        }

        var query = ""
        val where = " WHERE $columnName IS NOT NULL AND $columnName IS NOT '' AND $columnName > 0 "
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
        // The array is sized from cursor.count and filled in row order.
        if (cursor != null && cursor.moveToFirst()) {
            result = IntArray(cursor.count)
            var i = 0
            do {
                result[i++] = cursor.getInt(0)
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return result
    }



    /**
     * Fetches the covers list for a title from the server and downloads the front image and the
     * image named by localPath into the cover cache. It returns the path for the requested side,
     * or null. Messages from the downloads and any exception text go into sb when it is given.
     */
    fun getCoverUrl(titleOnServer: String?, coverType: CoverSize, coverSide: CoverSide, sb: StringBuffer?, tryServer: Boolean): String? {
        if (TextUtils.isEmpty(titleOnServer)) {
            return null
        }

        try {
            if (tryServer) {
                // we first delete any local files
                StorageManager.deleteCovers(titleOnServer)
            }

            val goApiRequest = ApiRequest(ServiceCommand.LoadDiscTitleCovers)
                goApiRequest.addParam("titleid", if (titleOnServer != null) titleOnServer else "")
                goApiRequest.get()

                val covers: MovieCovers? = if (goApiRequest.hasError()) {
                    (goApiRequest.responseHandler as? GenericApiResponseParser<*>)?.data as MovieCovers?
                } else {
                    sb?.append(goApiRequest.errorMessage)
                    null
                }
                if (covers == null) {
                    return null
                }
                var pathf = ""
                var pathb = ""
                // !! throws when the response has no entry for coverType; the catch below appends
                // that message to sb and null is returned.
                val sidef = covers.covers[coverType]!!.url
                val sideb = covers.covers[coverType]!!.localPath
                // An empty URL skips its download and leaves that side's path as an empty string,
                // not null.
                if (!TextUtils.isEmpty(sidef)) {
                    // download to cache
                    pathf = StorageManager.getCoverFilePath(titleOnServer!!, coverType, CoverSide.FRONT)
                    val st = SyncManager.downloadImageFile(sidef, pathf)
                    if (st != null && sb != null) {
                        sb.append(st)
                    }
                }

                if (!TextUtils.isEmpty(sideb)) {
                    // download to cache
                    pathb = StorageManager.getCoverFilePath(titleOnServer!!, coverType, CoverSide.BACK)
                    val st = SyncManager.downloadImageFile(sideb, pathb)
                    if (st != null && sb != null) {
                        sb.append(st)
                    }
                }

                val ret = when (coverSide) {
                    CoverSide.FRONT -> pathf

                    CoverSide.BACK -> pathb
                }

                return ret
        } catch (e: Exception) {
            sb?.append(e.message)
        }

        return null
    }

    /**
     * Server ids in the adding queue, in table order, duplicates included.
     */
    val addingItemIds: ArrayList<String>
        get() {
            databaseError

            val ret: ArrayList<String> = ArrayList<String>()

            synchronized(lock) {
                val movies = database

                if (movies != null) {
                    val cursor: Cursor? = movies.rawQuery("SELECT id_on_server FROM adding_items_to_add", null)
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            ret.add(cursor.getString(0))
                        }
                        cursor.close()
                    }
                }
            }

            return ret
        }

    /**
     * Deletes a disc item and its child rows in one transaction, returning the exception message
     * on failure and null otherwise. The argument is matched as disc_item_id and as the disc_items
     * rowid, so callers pass the row id, as getDiscTitle does through getRowId.
     */
    fun deleteDiscItem(itemIdOnServer: Int): String? {
        val err = databaseError
        if (err != null) {
            return err
        }

        synchronized(lock) {
            val movies = database
            if (movies != null) {
                movies.beginTransaction()
                try {
                        movies.delete("items_genres", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("persons", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("categories", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("audiotracks", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("studios", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("subtitles", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("watched_events", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        // disc_item_episodes rows are found through their discs rows, so they must
                        // be deleted before the discs delete below.
                        movies.execSQL("DELETE FROM disc_item_episodes WHERE disc_item_id IN (SELECT ROWID FROM discs WHERE disc_item_id = ?)",
                            arrayOf(itemIdOnServer.toString()))
                        movies.delete("discs", "disc_item_id=?", arrayOf<String?>(itemIdOnServer.toString()))
                        movies.delete("disc_items_types", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("disc_items_digital_copies", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("disc_items_region_codes", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("disc_items_high_dynamic_ranges", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        // and the disc item itself
                        movies.delete("disc_items", "rowid=?", arrayOf(itemIdOnServer.toString()))

                    movies.setTransactionSuccessful()
                } catch (e: Exception) {
                    // Returning from the catch still runs endTransaction, which rolls back because
                    // the transaction wasn't marked successful.
                    return e.message
                } finally {
                    movies.endTransaction()
                }
            }
            return null
        }
    }

    val addingItems: ArrayList<BaseCollectionItem> get() {
        databaseError

        val ret = ArrayList<BaseCollectionItem>()

        synchronized(lock) {
            val movies: SQLiteDatabase? = database
            if (movies != null) {
                val cursor: Cursor? = movies.rawQuery("SELECT DISTINCT * FROM adding_items_to_add LEFT JOIN " +
                        "adding_item_personal_data ON adding_items_to_add.id_on_server = adding_item_personal_data.parent_id_on_server LEFT JOIN " +
                        "adding_item_display_data ON adding_items_to_add.id_on_server = adding_item_display_data.parent_id_on_server ORDER BY adding_items_to_add.rowid ASC", null)
                if (cursor != null) {
                    while (cursor.moveToNext()) {

                        val idOnServer = cursor.getString(cursor.getColumnIndex("id_on_server"))
                        // item_type holds the MediaType2 ordinal that addItemsToQueue stored, so
                        // reordering that enum changes what queued rows decode to.
                        val type = MediaType2.values()[cursor.getInt(cursor.getColumnIndex("item_type"))]

                        var item: BaseCollectionItem

                        when (type) {
                            MediaType2.DISC -> item = Disc(idOnServer)
                            MediaType2.MOVIE -> {
                                item = MovieItem(idOnServer)
                                (item).settingsCountry = Country.fromInnerNameString(cursor.getString(cursor.getColumnIndex("country_inner_name")))
                                (item).settingsLanguage = Language.fromLanguageCodeString(cursor.getString(cursor.getColumnIndex("language_code")))
                            }
                            MediaType2.TV_SERIES -> {
                                item = TvSeries(idOnServer)
                                (item).settingsCountry = Country.fromInnerNameString(cursor.getString(cursor.getColumnIndex("country_inner_name")))
                                (item).settingsLanguage = Language.fromLanguageCodeString(cursor.getString(cursor.getColumnIndex("language_code")))
                            }
                            MediaType2.TV_SERIES_EPISODE -> {
                                item = TvSeriesEpisode(idOnServer)
                                (item).settingsCountry = Country.fromInnerNameString(cursor.getString(cursor.getColumnIndex("country_inner_name")))
                                (item).settingsLanguage = Language.fromLanguageCodeString(cursor.getString(cursor.getColumnIndex("language_code")))
                            }
                            else -> item = Disc(idOnServer)
                        }

                        if (item is TvSeriesEpisode) {
                            item.serieItemIdOnServer = cursor.getString(cursor.getColumnIndex("serie_id"))
                        }

                        if (item is Disc) {
                            item.getBoxSet().owned = cursor.getInt(cursor.getColumnIndex("is_box_set")) == 1
                        }

                        item.people.type = cursor.getString(cursor.getColumnIndex("movie_type"))

                        // valueOf needs the enum name addItemsToQueue stored; an unknown name
                        // throws.
                        item.people.group = OwnershipStatus.valueOf(cursor.getString(cursor.getColumnIndex("item_group")))

                        item.people.collectionNumber = cursor.getString(cursor.getColumnIndex("collection_number")).toInt()
                        item.people.rating = cursor.getString(cursor.getColumnIndex("rating")).toInt()
                        item.people.location = cursor.getString(cursor.getColumnIndex("location"))

                        item.people.notes = cursor.getString(cursor.getColumnIndex("notes"))
                        item.people.invisibleToFriends = cursor.getString(cursor.getColumnIndex("invisible_to_friends")) == "1"
                        item.people.excludeOnline = cursor.getString(cursor.getColumnIndex("exclude_online")) == "1"
                        item.people.purchaseDate = (if ((TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("purchased_date")))))
                            null
                        else
                            cursor.getString(cursor.getColumnIndex("purchased_date")).toLong()
                        )

                        item.people.purchasePrice = cursor.getString(cursor.getColumnIndex("purchase_price")).toDouble()
                        item.people.purchaseCurrency = cursor.getString(cursor.getColumnIndex("purchase_currency"))

                        item.people.purchasePlace = cursor.getString(cursor.getColumnIndex("purchase_place"))
                        item.people.valuePerDate = (if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("value_per_date"))))
                            null
                        else
                            cursor.getString(cursor.getColumnIndex("value_per_date")).toLong()
                        )
                        item.people.valuePerAmount = cursor.getString(cursor.getColumnIndex("value_per_amount")).toDouble()

                        item.people.valuePerCurrency = cursor.getString(cursor.getColumnIndex("value_per_currency"))
                        item.people.condition = cursor.getString(cursor.getColumnIndex("condition"))
                        item.people.tags = cursor.getString(cursor.getColumnIndex("tags"))
                        item.people.categories.addAll(cursor.getString(cursor.getColumnIndex("categories")).split("-=-"))

                        if (item is Disc) {
                            item.productionYear = cursor.getString(cursor.getColumnIndex("year")).toIntOrNull() ?: -1
                            item.getDiscTypes().add(MediaFormat.fromLabel(cursor.getString(cursor.getColumnIndex("disc_type"))))
                            // The !! assumes the model always has THUMB and BIG_THUMB cover
                            // entries.
                            item.getCoverInfo().covers[CoverSize.THUMB]!!.url = cursor.getString(cursor.getColumnIndex("thumb_image_url"))
                            item.getCoverInfo().covers[CoverSize.BIG_THUMB]!!.url = cursor.getString(cursor.getColumnIndex("big_thumb_image_url"))
                        }

                        if (item is MovieItem) {
                            item.productionYear = cursor.getString(cursor.getColumnIndex("year")).toIntOrNull() ?: -1
                            // localized_country holds settingsCountry.innerName, the value
                            // addItemsToQueue wrote.
                            item.settingsCountry = Country.fromInnerNameString(cursor.getString(cursor.getColumnIndex("localized_country")))
                            val poster: Poster = Poster()
                            poster.thumbFile = cursor.getString(cursor.getColumnIndex("thumb_image_url"))
                            poster.bigThumbFile = cursor.getString(cursor.getColumnIndex("big_thumb_image_url"))
                            item.versions.add(poster)
                        }

                        if (item is TvSeries) {
                            // For series, the year column carries pendingCount.
                            item.pendingCount = cursor.getString(cursor.getColumnIndex("year")).toIntOrNull() ?: -1
                            item.settingsCountry = Country.fromInnerNameString(cursor.getString(cursor.getColumnIndex("localized_country")))

                            val poster: Poster = Poster()
                            poster.thumbFile = cursor.getString(cursor.getColumnIndex("thumb_image_url"))
                            poster.bigThumbFile = cursor.getString(cursor.getColumnIndex("big_thumb_image_url"))
                            item.seasons.add(poster)
                        }

                        // The queue's title column, which held the sort title at queue time,
                        // becomes the sort title again.
                        item.sortTitle = cursor.getString(cursor.getColumnIndex("title"))
                        ret.add(item)
                    }
                    cursor.close()
                }
            }
        }

        return ret
    }



    /**
     * Returns the oldest queued item (the lowest rowid), built like the rows of addingItems, with
     * box-set children read from adding_item_children. Returns null when the queue is empty or no
     * database is open.
     */
    fun getNextAddingItem(): BaseCollectionItem? {
        databaseError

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

                // An empty queue leaves item null, so null is returned after the cursor is closed.
                if (cursor == null) {
                    return null
                } else if (cursor!!.moveToFirst()) {
                    val idOnServer = cursor.getString(cursor.getColumnIndex("id_on_server"))
                    // item_type is the stored MediaType2 ordinal; unknown types fall to the else
                    // branch and become a Disc.
                    val type = MediaType2.values()[cursor.getInt(cursor.getColumnIndex("item_type"))]
                    rawItem = when (type) {
                        MediaType2.MOVIE -> {
                            val movie = MovieItem(idOnServer)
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
                            Disc(idOnServer)
                        }
                    }

                    if (rawItem is TvSeriesEpisode) {
                        rawItem.serieItemIdOnServer = cursor.getString(cursor.getColumnIndex("serie_id"))
                    }

                    if (rawItem is Disc) {
                        rawItem.boxSet.isBoxSet = cursor.getInt(cursor.getColumnIndex("is_box_set")) == 1
                    }

                    rawItem.people.type = cursor.getString(cursor.getColumnIndex("movie_type"))
                    rawItem.people.group = OwnershipStatus.valueOf(cursor.getString(cursor.getColumnIndex("item_group")))
                    rawItem.people.collectionNumber = cursor.getString(cursor.getColumnIndex("collection_number")).toInt()
                    rawItem.people.rating = cursor.getString(cursor.getColumnIndex("rating")).toInt()
                    rawItem.people.location = cursor.getString(cursor.getColumnIndex("location"))
                    rawItem.people.notes = cursor.getString(cursor.getColumnIndex("notes"))
                    rawItem.people.invisibleToFriends = cursor.getString(cursor.getColumnIndex("invisible_to_friends")) == "1"
                    rawItem.people.excludeOnline = cursor.getString(cursor.getColumnIndex("exclude_online")) == "1"

                    val purchaseDate = cursor.getString(cursor.getColumnIndex("purchased_date"))
                    rawItem.people.purchaseDate = if (TextUtils.isEmpty(purchaseDate)) null else purchaseDate.toLong()
                    rawItem.people.purchasePrice = cursor.getString(cursor.getColumnIndex("purchase_price")).toDouble()
                    rawItem.people.purchaseCurrency = cursor.getString(cursor.getColumnIndex("purchase_currency"))
                    rawItem.people.purchasePlace = cursor.getString(cursor.getColumnIndex("purchase_place"))

                    val valuePerDate = cursor.getString(cursor.getColumnIndex("value_per_date"))
                    rawItem.people.valuePerDate = if (TextUtils.isEmpty(valuePerDate)) null else valuePerDate.toLong()
                    rawItem.people.valuePerAmount = cursor.getString(cursor.getColumnIndex("value_per_amount")).toDouble()
                    rawItem.people.valuePerCurrency = cursor.getString(cursor.getColumnIndex("value_per_currency"))
                    rawItem.people.condition = cursor.getString(cursor.getColumnIndex("condition"))
                    rawItem.people.tags = cursor.getString(cursor.getColumnIndex("tags"))

                    rawItem.people.categories.addAll(cursor.getString(cursor.getColumnIndex("categories")).split("-=-"))

                    if (rawItem is Disc) {
                        rawItem.productionYear = cursor.getString(cursor.getColumnIndex("year")).toIntOrNull() ?: -1

                        val disc = MediaFormat.fromLabel(cursor.getString(cursor.getColumnIndex("disc_type")))
                        rawItem.discTypes.add(disc)

                        rawItem.coverInfo.covers[CoverSize.THUMB]!!.url = cursor.getString(cursor.getColumnIndex("thumb_image_url"))
                        rawItem.coverInfo.covers[CoverSize.BIG_THUMB]!!.url = cursor.getString(cursor.getColumnIndex("big_thumb_image_url"))
                    }

                    if (rawItem is MovieItem) {
                        rawItem.productionYear = cursor.getString(cursor.getColumnIndex("year")).toIntOrNull() ?: -1
                        rawItem.settingsCountry = Country.fromName(cursor.getString(cursor.getColumnIndex("localized_country")))

                        val poster = Poster()
                        poster.thumbFile = cursor.getString(cursor.getColumnIndex("thumb_image_url"))
                        poster.bigThumbFile = cursor.getString(cursor.getColumnIndex("big_thumb_image_url"))
                        rawItem.versions.add(poster)
                    }

                    if (rawItem is TvSeries) {
                        // For a series, item is set first so the let block below fills
                        // pendingCount, country and poster through rawTvSerial. item is then
                        // overwritten with rawItem, which is the same object.
                        rawTvSerial = rawItem
                        item = rawTvSerial
                    }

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

                    // Here the queued title goes to title, whereas addingItems puts it into
                    // sortTitle.
                    rawItem.title = cursor.getString(cursor.getColumnIndex("title"))

                    item = rawItem
                }

                cursor.close()

                item?.let {
                    if (it.itemType == MediaType2.DISC) {
                        val movie = it as Disc

                        movie.boxSet.items.clear()

                        // Children are read in insertion order, and any child row marks the disc
                        // as a box set.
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
     * Resolves the disc's row id from its server id and passes it to deleteDiscItem, returning
     * that call's result; an unknown server id gives row id -1.
     */
    fun getDiscTitle(idOnServer: String): String? {
        val error = databaseError

        if (error == null) {
            var itemId = getRowId(MediaType2.DISC, idOnServer)
            return deleteDiscItem(itemId)
        }

        return error
    }

    /**
     * Long version of getDistinctIds: the same UNION query, with values read by getLong and an
     * empty array when there is no database.
     */
    fun getDistinctIdsForColumn(tableName: Array<String>?, columnName: String): LongArray {
        tableName ?: return LongArray(0)

        var select = ""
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

            ids = LongArray(cursor!!.count)
            do {
                ids[i++] = cursor!!.getLong(0)
            } while (cursor!!.moveToNext())
        }
        cursor?.close()

        return ids
    }

    /**
     * The highest _collection_num across discs, series and movies plus one, and at least 1; e.g.
     * maxima of 12, 40 and 7 give 41. Empty tables make MAX NULL; NULL + 1 is NULL, getInt reads
     * it as 0, and the floor turns it into 1.
     */
    fun getNextCollectionNumber(): Int {
        databaseError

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
     * Removes one queued item from all four queue tables in one transaction. Returns
     * databaseError's message, the delete error or null; with no handle it also returns null.
     */
    fun removeAddingItem(itemId: String): String? {
        val dbError = databaseError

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
     * Distinct non-empty movie _type values, in query order; a query error comes back with what
     * was read.
     */
    val distinctMovieTypes: Pair<ArrayList<String>, String?> get() {
        databaseError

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
     * Number of discs linked to the series that are set to work as a TV series; errors and a
     * missing database give 0.
     */
    fun countDiscsInSeries(seriesId: String?): Int {
        databaseError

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
                        // GROUP BY rowid gives one row per disc, so the row count is the disc
                        // count.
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


    /**
     * Removes one entry: the last one whose referent is l or has already been collected. Null is
     * ignored.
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

    /**
     * Persons of an item. The server id is turned into the rowid in the type's table, then matched
     * in the persons column for that type. type is a PersonRole ordinal, and role becomes title. A
     * query error is swallowed and the persons read so far are returned.
     */
    fun getPersons(itemId: String, itemType: MediaType2): ArrayList<SearchFilter> {
        databaseError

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

            try {
                val cursor = db.rawQuery("SELECT name, type, role FROM persons WHERE $parentName = ?", arrayOf(rowId.toString()))

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        var filter = SearchFilter()

                        filter.fullName = cursor.getString(cursor.getColumnIndex("name"))
                        filter.title = cursor.getString(cursor.getColumnIndex("role"))
                        // An ordinal outside PersonRole throws here and ends the loop through the
                        // catch.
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





    /**
     * Deletes a movie row and its child rows in one transaction; an SQLException rolls all of it
     * back and is otherwise ignored.
     */
    fun deleteMovie(rowId: Int) {
        databaseError
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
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

    /**
     * Searches distinct person names. Every word of the text must occur in the name. The role
     * filter and the credited-in filter each add one condition, and each clause starts with WHERE
     * or AND depending on what came before. For the featured-in orders, the query counts per name
     * the titles that name is credited in.
     */
    fun searchPersons(
        searchText: String?,
        personType: SearchFilter.PersonRole,
        creditedInType: SearchFilter.MediaKind,
        listDisplayType: PersonListFragment.PersonSortOrder
    ): Pair<ArrayList<SearchFilter>, String?> {
        databaseError
        // Every word of the search text has to appear in the name
        val nameCondition: String = if (!TextUtils.isEmpty(searchText)) {
            val words = searchText!!.split(" ")
            var condition = "("
            for (i in words.indices) {
                // sanitizeSqlValue doubles single quotes before the word goes into LIKE, e.g.
                // O'Hara becomes O''Hara. Words come from splitting on single spaces, so two
                // spaces in a row add an empty word whose LIKE '%%' matches every name.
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
            val prefix = if (TextUtils.isEmpty(nameCondition)) "WHERE " else "AND "
            // CREW stands for every role except actor, so it filters on type <> the ACTOR ordinal.
            if (personType == SearchFilter.PersonRole.CREW) {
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
        // For featured-in orders, the inner query groups by name and item, keeping disc credits
        // and series or movie credits not flagged only-on-disc; the outer query counts those per
        // name. E.g. a person in two such movies and one disc gets t_count 3. groupClause supplies
        // the closing parenthesis of the subquery.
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
                                // rating is reused to carry the title count for these orders.
                                person.rating = c.getInt(1)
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
        return Pair(result, message)
    }

    /**
     * Looks up the movie's rowid from its server id and deletes it; an unknown id passes -1, which
     * matches no row.
     */
    fun deleteMovieByServerId(idOnServer: String) {
        databaseError
        deleteMovie(getRowId(MediaType2.MOVIE, idOnServer))
    }

    /**
     * Internal region names in table order, with the localized Any first when asked.
     */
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

    /**
     * Number of distinct person names across all items; 0 with the error when the database can't
     * be opened.
     */
    fun countPersons(): Pair<Int, String?> {
        val error = databaseError
        var count = 0
        if (error == null) {
            var message: String? = null
            synchronized(lock) {
                val db = getDatabase()
                if (db != null) {
                    try {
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
        return Pair(0, error)
    }

    /**
     * Deletes a series, its episodes and its linked genre, person and remote rows in one
     * transaction; an SQLException rolls back and is otherwise ignored.
     */
    fun deleteSeries(rowId: Int) {
        databaseError
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
                db.beginTransaction()
                try {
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

    /**
     * Distinct non-empty series _type values; a query error comes back next to what was read.
     */
    val seriesTypes: Pair<ArrayList<String>, String?> get() {
        databaseError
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

    /**
     * Picks a random row of queryItems without the sort part. Local items return their local_id
     * and others their _id, the id_on_server alias. Series and movie rows select null for
     * is_local, so they always return _id.
     */
    val randomItemId: String? get() {
        val result = queryItems(false, queryFilter)
        if (result == null) {
            return null
        }
        if (!result.moveToFirst()) {
            result.close()
            return null
        }
        // nextInt(count) is in 0..count-1, so every row has the same chance.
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

    /**
     * Same as deleteMovieByServerId, for series.
     */
    fun deleteSeriesByServerId(idOnServer: String) {
        databaseError
        deleteSeries(getRowId(MediaType2.TV_SERIES, idOnServer))
    }

    /**
     * Distinct production company names across all movies.
     */
    val productionCompanyNames: ArrayList<String> get() {
        databaseError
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

    /**
     * Maps the localized region name to the internal code, sorted by the localized name. When two
     * codes have the same localized name, only the later one is kept.
     */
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
                val name: String = context.getString(RegionCode.fromCode(nameInternal).nameStringResId)
                result[name] = nameInternal
            }
            c.close()
        }
        return result
    }

    /**
     * Sets the loaded-actors column to Int.MIN_VALUE on every disc, movie and series row in one
     * transaction, so getIdsWithoutActors then lists every item. Returns the summed number of
     * updated rows and any error.
     */
    fun resetLoadedActors(): Pair<Int, String?> {
        val error = databaseError
        var updatedRows = 0
        if (error == null) {
            var message: String? = null
            synchronized(lock) {
                val db = getDatabase()
                if (db != null) {
                    db.beginTransaction()
                    try {
                        val values = ContentValues()
                        values.put(ItemColumn.ACTUALLY_LOADED_ACTORS.key, Int.MIN_VALUE)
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

    /**
     * Distinct studio names across all discs.
     */
    fun getStudioNames(): ArrayList<String> {
        databaseError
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

    /**
     * Discs get Long.MIN_VALUE as their covers-changed value, and movies and series lose their
     * poster hash, which is what getItemsWithoutCovers selects afterwards. Returns the total of
     * updated rows and any error.
     */
    fun resetCoversAndPosters(): Pair<Int, String?> {
        val error = databaseError
        var updatedRows = 0
        if (error == null) {
            var message: String? = null
            synchronized(lock) {
                val db = getDatabase()
                if (db != null) {
                    db.beginTransaction()
                    try {
                        val values = ContentValues()
                        // Stored as the text of Long.MIN_VALUE, the same text
                        // getItemsWithoutCovers binds for covers_changed.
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
     * Replaces a disc's personal data in one transaction. It clears the disc's categories and
     * watched events, updates the disc_items row from movieToFields, then inserts the current
     * categories and events. Any failure rolls the whole set back and its message is returned.
     */
    fun saveDiscItem(discItemId: String, personalData: PersonalData): String? {
        val rowId = getRowId(MediaType2.DISC, discItemId)
        var message: String? = null
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
                db.beginTransaction()
                try {
                    // Child rows key on the rowid, while the UPDATE below matches by server id.
                    db.execSQL("DELETE FROM categories WHERE disc_item_id = ?", arrayOf(rowId.toString()))
                    db.execSQL("DELETE FROM watched_events WHERE disc_item_id = ?", arrayOf(rowId.toString()))
                    val bindings = movieToFields(discItemId, personalData).toTypedArray()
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
                    // Each event is stored with dateTimestampOrMin's value, its name and its
                    // notes.
                    val size = personalData.watchedEvents.size
                    for (i in 0 until size) {
                        val watchedEvent: WatchedEvent = personalData.watchedEvents[i]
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
     * Same pattern as saveDiscItem, for a movie: movieToExportFields supplies the 32 bind values,
     * and the UPDATE runs before the child rows are replaced.
     */
    fun saveMovieItem(movieItemId: String, personalData: PersonalData): String? {
        val err = databaseError
        if (err != null) {
            return err
        }
        var message: String? = null
        val rowId = getRowId(MediaType2.MOVIE, movieItemId)
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
                db.beginTransaction()
                try {
                    val bindings = movieToExportFields(movieItemId, personalData).toTypedArray()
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
                    for (watchedEvent in personalData.watchedEvents) {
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














	/**
	 * Counts items per OwnershipStatus across discs, series and movies, each filtered by
	 * FilterManager's conditions. It then adds two totals: DUMMY_ALL over every status except
	 * UNDEFINED, and DUMMY_OWNED_RENTAL_DIGITAL over the four owned statuses plus digital and
	 * rented. E.g. 3 owned-for-keeps discs, 2 wished movies and 1 rented series give 6 and 4.
	 */
	fun countByGroup(): HashMap<OwnershipStatus, Int> {
		val statusCounts = HashMap<OwnershipStatus, Int>()
		for (status in OwnershipStatus.values())
			// Every status starts at 0, so the !! additions below never meet a missing key.
			statusCounts[status] = 0

		val where = StringBuilder("")
		val whereSeries = StringBuilder("")
		val whereMovies = StringBuilder("")

		// Fills the three builders with each table's filter text, WHERE included, which is pasted
		// before GROUP BY.
		FilterManager.instance.appendDiscFilters(where, whereSeries, whereMovies)

		// discs
		synchronized(lock) {
			// count(_group_id) skips rows with a NULL group; the cursor is read after lock is
			// released.
			getDatabase()?.rawQuery("SELECT _group_id, " +
					"count(_group_id) FROM disc_items $where GROUP BY _group_id", null)
		}?.let {
			while (it.moveToNext()) {
				val statusId = it.getInt(0)
				val status = OwnershipStatus.fromStorageCode(statusId)

				val groupItemCount = it.getInt(1)

				statusCounts[status] = statusCounts[status]!! + groupItemCount
			}
			it.close()
		}

		// series
		synchronized(lock) {
			getDatabase()?.rawQuery("SELECT _group_id, " +
					"count(_group_id) FROM serie_items $whereSeries GROUP BY _group_id", null)
		}?.let {
			while (it.moveToNext()) {
				val statusId = it.getInt(0)
				val status = OwnershipStatus.fromStorageCode(statusId)

				val groupItemCount = it.getInt(1)

				statusCounts[status] = statusCounts[status]!! + groupItemCount
			}
			it.close()
		}

		// movies
		synchronized(lock) {
			getDatabase()?.rawQuery("SELECT _group_id, " +
					"count(_group_id) FROM movie_items $whereMovies GROUP BY _group_id", null)
		}?.let {
			while (it.moveToNext()) {
				val statusId = it.getInt(0)
				val status = OwnershipStatus.fromStorageCode(statusId)

				val groupItemCount = it.getInt(1)

				statusCounts[status] = statusCounts[status]!! + groupItemCount
			}
			it.close()
		}

		// count all by group
		var all = 0
		var allOwned = 0

		for ((status, count) in statusCounts) {
			// skip the undefined group
			if (status == OwnershipStatus.UNDEFINED)
				continue

			all += count

			// owned, digital and rented items
			if (status == OwnershipStatus.OWNED_FOR_KEEPS
				|| status == OwnershipStatus.OWNED_FOR_SALE
				|| status == OwnershipStatus.OWNED_FOR_TRADE
				|| status == OwnershipStatus.OWNED_FOR_TRADE_OR_SALE
				|| status == OwnershipStatus.DIGITAL
				|| status == OwnershipStatus.RENTED) {
				allOwned += count
			}
		}
		statusCounts[OwnershipStatus.DUMMY_ALL] = all
		statusCounts[OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL] = allOwned

		return statusCounts
	}


	/**
	 * Replaces an item's persons in one transaction. It deletes every row for the item's parent
	 * column, inserts each person with role ordinal, role text and sort order, and stores
	 * loadedPersons in the loaded-actors column. Returns checkDatabase's message, the failure
	 * message or null.
	 */
	fun savePersons(itemId: String, itemType: MediaType2, personsInfo: PersonsInfo, loadedPersons: Int): String? {
		val errorMessage = checkDatabase()
		if (errorMessage != null)
			return errorMessage


		// Unknown types throw before any database work.
		val rowId = when (itemType) {
			MediaType2.DISC -> getRowId(MediaType2.DISC, itemId)
			MediaType2.MOVIE -> getRowId(MediaType2.MOVIE, itemId)
			MediaType2.TV_SERIES -> getRowId(MediaType2.TV_SERIES, itemId)
			MediaType2.TV_SERIES_EPISODE -> getRowId(MediaType2.TV_SERIES_EPISODE, itemId)
			else -> throw NotImplementedError("An operation is not implemented: " +
					"Not implemented for $itemType")
		}

		val idColumn = when (itemType) {
			MediaType2.DISC -> "disc_item_id"
			MediaType2.MOVIE -> "movie_item_id"
			MediaType2.TV_SERIES -> "serie_item_id"
			MediaType2.TV_SERIES_EPISODE -> "episode_item_id"
			else -> throw NotImplementedError("An operation is not implemented: " +
					"Not implemented for $itemType")
		}

		var error: String? = null
		synchronized(lock) {
			getDatabase()?.let { db ->
				db.beginTransaction()
				try {
					db.execSQL(
						"DELETE FROM persons " +
								"WHERE $idColumn = ?",
						arrayOf(rowId.toString())
					)

					for (person in personsInfo.persons) {
						db.execSQL(
							"INSERT INTO persons " +
									"($idColumn, name, type, role, sort) " +
									"VALUES (?, ?, ?, ?, ?)",
							arrayOf(
								rowId.toString(),
								person.fullName,
								person.role.ordinal.toString(),
								person.title,
								person.sortOrder.toString()
							)
						)
					}


					// save number of persons loaded
					val values = ContentValues()
					values.put(ItemColumn.ACTUALLY_LOADED_ACTORS.key, loadedPersons.toString())
					// Matches the item by server id in its own table; this replaces the
					// Int.MIN_VALUE mark that getIdsWithoutActors looks for.
					db.update(itemType.tableName, values, "id_on_server = ?", arrayOf(itemId))

					db.setTransactionSuccessful()
				} catch (e: Exception) {
					error = e.message
				} finally {
					db.endTransaction()
				}
			}
		}
		return error
	}


	/**
	 * Adds a weak reference unless the same listener is already registered; null is ignored.
	 * Collected references stay in the list until a notify method or removeListener removes them.
	 */
	fun addListener(listener: ChangeListener?) {
		if (listener == null)
			return

		// check if listener already exists
		var i = listeners.size - 1
		while (i >= 0) {
			val ref = listeners[i]
			val l = ref.get()
			if (l == listener)
				return
			i--
		}

		listeners.add(WeakReference(listener))
	}


	/**
	 * Distinct non-empty values of one column, with the localized Any first when itemNeeded is set
	 * (the text "any" when context is null). With extra tables, each SELECT is DISTINCT but UNION
	 * ALL keeps duplicates across tables, so a value found in two tables appears twice.
	 */
	fun getDistinctValues(context: Context?, table: String, field: String,
						  itemNeeded: Boolean, tables: ArrayList<String>?): ArrayList<String> {
		var query = ""
		if (tables != null) {
			query = "SELECT DISTINCT $field FROM $table"
			for (otherTable in tables)
				query += " UNION ALL SELECT DISTINCT $field FROM $otherTable"
			// The ORDER BY ends the compound query, so it sorts the union as a whole, ignoring
			// case.
			query += " ORDER BY $field COLLATE NOCASE ASC"
		} else {
			query = ("SELECT DISTINCT " + field + " FROM " + table +
				" ORDER BY UPPER(" + field + ") ASC")
		}

		// get all unique values
		val cursor = synchronized(lock) {
			getDatabase()?.rawQuery(query, null)
		}

		val values = ArrayList<String>()
		if (itemNeeded)
			values.add(context?.getString(R.string.any) ?: "any")
		if (cursor != null) {
			while (cursor.moveToNext()) {
				val value = cursor.getString(0)
				// NULL and empty values are skipped.
				if (value != null && value != "")
					values.add(value)
			}
			cursor.close()
		}

		return values
	}


	/**
	 * Language code of a series, by server id; English when there is no database or no such
	 * series.
	 */
	fun getSerieLanguage(itemId: String): String {
		var language: String? = Language.ENGLISH.code
		// read the language of the series
		val cursor = synchronized(lock) {
			getDatabase()?.rawQuery("SELECT language FROM serie_items WHERE id_on_server = ?",
				arrayOf(itemId))
		}
		if (cursor != null) {
			if (cursor.moveToNext())
				language = cursor.getString(cursor.getColumnIndex("language"))
			cursor.close()
		}

		return language!!
	}


	/**
	 * Writes a series' personal data. The array binds 17 SET values and then the server id, in
	 * placeholder order, so the two lists must change together. Booleans go in as "1"/"0",
	 * rejected dates as NULL and empty titles as NULL.
	 */
	fun updateSeriePersonalData(serieItemId: String, personalData: PersonalData): String? {
		val errorMessage = checkDatabase()
		if (errorMessage != null)
			return errorMessage


		var error: String? = null
		synchronized(lock) {
			getDatabase()?.let { db ->
				db.beginTransaction()
				try {
					db.execSQL("UPDATE serie_items" +
								" SET _rating = ?" +
								", _disc_connected = ?" +
								", _online = ?" +
								", _added_date = ?" +
								", _group_id = (SELECT rowid FROM groups WHERE name_internal = ?)" +
								", _collection_num = ?" +
								", _only_on_disc_item = ?" +
								", _last_episode_added = ?" +
								", _last_episode_personal_data_changed = ?" +
								", _data_changed = ?" +
								", _title = ?" +
								", _sort_title = ?" +
								", _notes = ?" +
								", _tags = ?" +
								", _exclude_online_collection = ?" +
								", _invisible_to_friends = ?" +
								", _type = ?" +
								" WHERE id_on_server = ?",
								arrayOf(
									// personal
									personalData.rating.toString(),
									if (personalData.hidden) "1" else "0",
									if (personalData.setAside) "1" else "0",
									formatId(personalData.accessDate),
									personalData.group.label,
									personalData.collectionNumber.toString(),
									if (personalData.onlyDiscConnected) "1" else "0",

									formatId(personalData.createdDate),

									formatId(personalData.modifiedDate),

									formatId(personalData.giftDate),

									// Personal custom presentation
									if (personalData.title.isNullOrEmpty()) null else personalData.title,
									if (personalData.sortTitle.isNullOrEmpty()) null else personalData.sortTitle,

									personalData.notes,
									personalData.tags,
									if (personalData.excludeOnline) "1" else "0",
									if (personalData.invisibleToFriends) "1" else "0",

									personalData.type,
									serieItemId
								)
						)
					db.setTransactionSuccessful()
				} catch (e: Exception) {
					error = e.message
				} finally {
					db.endTransaction()
				}
			}
		}
		return error
	}


	/**
	 * Loads the episodes of one series, with two flags from joins. is_disc_connected is non-null
	 * when a disc working as this series holds the same season and episode numbers;
	 * episode_watched is non-null when any watched event exists. Both joins can repeat rows, so
	 * GROUP BY episode_items.rowid keeps one row per episode. Errors are swallowed and the
	 * episodes read so far are returned.
	 */
	fun getEpisodes(tvSerieItemIdOnServer: String): ArrayList<TvSeriesEpisode> {
		// check if database is initialized
		val episodes = ArrayList<TvSeriesEpisode>()
		checkDatabase()

		// get all episodes
		synchronized(lock) {
			getDatabase()?.let { db ->
				try {
					// The series' server id is bound twice: once to pick its discs in the te
					// subquery, and once to find its rowid in the WHERE.
					val cursor = db.rawQuery("SELECT episode_items.rowid AS episode_rowid, " +
							"episode_items.id_on_server AS episode_id_on_server, " +
							"episode_items.serie_item_id_on_server AS episode_serie_item_id_on_server, " +
							"episode_items.language AS episode_language, " +
							"countries.name AS episode_country_name, " +
							"episode_items.season_number AS episode_season_number, " +
							"episode_items.episode_number AS episode_episode_number, " +
							"episode_items.title AS episode_title, " +
							"episode_items.first_aired AS episode_first_aired, " +
							"episode_items._is_in_collection AS episode_is_in_collection, " +
							"episode_items.data_loaded AS episode_data_loaded, " +
							"episode_items.cover_loaded AS episode_cover_loaded, " +
							"episode_items._imageHash AS episode_imageHash, " +
							"episode_items._data_changed AS episode_data_changed, " +
							// link disc column, null if not found
							"te.rowid AS is_disc_connected, " +
							// link watched column
							"watched_events.rowid AS episode_watched" +
							" FROM episode_items" +
							" LEFT JOIN (   SELECT *    FROM disc_item_episodes" +
							"    WHERE disc_item_id IN (       SELECT discs.rowid        FROM discs" +
							"        WHERE disc_item_id IN (           SELECT disc_items.rowid            FROM disc_items" +
							"            WHERE serie_item_id_on_server = ? AND work_as_tvseries = 1       )   )) AS te" +
							" ON episode_items.season_number = te.season_number AND episode_items.episode_number = te.episode_number" +
							" LEFT JOIN watched_events ON episode_items.rowid = watched_events.episode_item_id" +
							" LEFT JOIN countries ON countries.rowid = episode_items.country_country_id" +
							" WHERE serie_item_id = (   SELECT serie_items.rowid    FROM serie_items WHERE id_on_server = ?)" +
							" GROUP BY episode_items.rowid",
						arrayOf<String>(tvSerieItemIdOnServer, tvSerieItemIdOnServer))
					if (cursor != null) {
						while (cursor.moveToNext()) {
							val idOnServer = cursor.getString(cursor.getColumnIndexOrThrow("episode_id_on_server"))
							val episode = TvSeriesEpisode(idOnServer)
							episode.serieItemIdOnServer = cursor.getString(cursor.getColumnIndexOrThrow("episode_serie_item_id_on_server"))
							episode.seasonNumber = cursor.getInt(cursor.getColumnIndexOrThrow("episode_season_number"))
							episode.episodeNumber = cursor.getInt(cursor.getColumnIndexOrThrow("episode_episode_number"))
							val episodeLanguage = Language.fromCode(cursor.getString(cursor.getColumnIndexOrThrow("episode_language")))
							episode.settingsLanguage = episodeLanguage
							var episodeCountry = Country.fromName(cursor.getString(cursor.getColumnIndexOrThrow("episode_country_name")))
							episode.settingsCountry = episodeCountry

							// An episode without its own country takes the series' country, read
							// through a fresh TvSeries for each such episode.
							if (episode.settingsCountry == Country.UNDEFINED) {
								// add country column to search
								val items = arrayListOf(ItemColumn.SETTINGS_COUNTRY)

								// get country from serie if no country for episodes
								val serie = TvSeries(tvSerieItemIdOnServer)
								serie.deserialize(items)

								// set country
								val tvSeriesCountry = serie.settingsCountry
								episode.settingsCountry = tvSeriesCountry
							}

							episode.dataLoaded = cursor.getInt(cursor.getColumnIndexOrThrow("episode_data_loaded")) == 1
							episode.sortTitle = cursor.getString(cursor.getColumnIndexOrThrow("episode_title"))
							// getLong reads NULL as 0, and a value that isValidTimestamp rejects
							// is cleared to null.
							episode.originalFirstAired = cursor.getLong(cursor.getColumnIndexOrThrow("episode_first_aired"))
							if (episode.originalFirstAired != null
								&& !MediaUtils.isValidTimestamp(episode.originalFirstAired!!)
							)
								episode.originalFirstAired = null
							episode.position = cursor.getInt(cursor.getColumnIndexOrThrow("episode_rowid"))
							// _is_in_collection is compared as the text "1".
							val inCollection = ("1" == cursor.getString(cursor.getColumnIndexOrThrow("episode_is_in_collection")))
							episode.inCollection = inCollection

							// check watched table, link on episode id in episode table
							val watched = cursor.getString(cursor.getColumnIndexOrThrow("episode_watched")) != null
							// Watched events are queried only for episodes with at least one
							// joined event row.
							if (watched) {
								episode.people.watchedEvents.clear()
								episode.people.watchedEvents.addAll(getWatchedEvents(episode))
							}

							// check disc_episodes table, link on series_id_on_Server, season and episode
							val isDiscConnected = cursor.getString(cursor.getColumnIndexOrThrow("is_disc_connected")) != null
							// personalOnline records the disc connection found by the te join.
							episode.personalOnline = isDiscConnected

							episodes.add(episode)
						}
						cursor.close()
					}
				} catch (e: Exception) {
					e.message
				}
			}
		}

		return episodes
	}

	/**
	 * Box-set children: discs whose parent_id_on_server equals the given id, each filled by
	 * fillMovieFromCursor from the same column list loadDisc uses.
	 */
	fun getDiscItemsByParent(parentIdOnServer: String?): ArrayList<Disc> {
		// check if database is initialized
		val retDisc = ArrayList<Disc>()
		checkDatabase()

		// get all discs
		val cursor = synchronized(lock) {
			getDatabase()?.rawQuery("SELECT " +
					"id_on_server, serie_item_id_on_server, movie_item_id_on_server, title, sort_title, description, " +
					"_collection_num, completeness, groups.name_internal AS group_name, countries.name AS country_name, " +
					"disc_item_types.name AS disc_type, barcode, original_title, production_year, running_time, rating, " +
					"disc_items.rowid AS id, group_concat(genres.name, ', ') AS genres, release_date, aspect_ratio, " +
					"video_standard, parental_rating, parental_description, imdb_id, extra_features, is_no_extra, " +
					"_personal, _lent_to, _lent_due, _title, _sort_title, _condition, _location, _rating, _tags, " +
					"_exclude_online_collection, _exclude_mobile_software, _invisible_to_friends, _notes, " +
					"_purchase_date, _purchase_price, _purchase_curr, _purchase_place, _value_date, _value_price, " +
					"_value_curr, edition, is3D, media_type, is_local, local_id, work_as_tvseries, parent_id_on_server, " +
					"is_box_set, is_box_set_on_server, is_box_set_parent_in_collection, mastered_in_4K, cover_type, " +
					"_checked, max_cover_width_front, max_cover_height_front, max_cover_width_back, max_cover_height_back, " +
					"actors_count, is_persons_complete, slip_cover" +
				" FROM disc_items" +
				" LEFT JOIN items_genres" +
					" ON items_genres.disc_item_id = disc_items.rowid" +
				" LEFT JOIN groups" +
					" ON groups.rowid = disc_items._group_id" +
				" LEFT JOIN disc_item_types" +
					" ON disc_item_types.rowid = disc_items.disc_item_type_id" +
				" LEFT JOIN countries" +
					" ON countries.rowid = disc_items.country_id" +
				" LEFT JOIN genres" +
					" ON items_genres.genre_id = genres.rowid" +
				" WHERE parent_id_on_server = ?" +
				" GROUP BY disc_items.rowid", arrayOf(parentIdOnServer))
		}
		if (cursor != null) {
			val idOnServerId = cursor.getColumnIndex("id_on_server")
			while (cursor.moveToNext()) {
				val idOnServer = cursor.getString(idOnServerId)
				val disc = Disc(idOnServer)
				fillMovieFromCursor(disc, cursor)
				retDisc.add(disc)
			}
			cursor.close()
		}

		return retDisc
	}

	/**
	 * Distinct non-empty category names of an item, in table order. An unknown type returns an
	 * empty list without a query. The value is matched against the type's item-id column; loadDisc
	 * and loadMovie pass the rowid (position).
	 */
	fun getCategories(itemType: MediaType2?, idOnServer: String?): ArrayList<String> {
		val values = ArrayList<String>()

		val column = when (itemType) {
			MediaType2.DISC -> "disc_item_id"
			MediaType2.MOVIE -> "movie_item_id"
			MediaType2.TV_SERIES -> "serie_item_id"
			else -> ""
		}

		if (TextUtils.isEmpty(column))
			return values


		checkDatabase()


		// get all unique values
		val cursor = synchronized(lock) {
			try {
				// A query that throws yields null, which is treated like no database.
				getDatabase()?.rawQuery("SELECT name" +
						" FROM categories" +
						" WHERE " + column + " = ?",
					arrayOf(idOnServer))
			} catch (ex: Exception) {
				null
			}
		}

		if (cursor != null) {
			val categoryId = cursor.getColumnIndex("name")
			while (cursor.moveToNext()) {
				val category = cursor.getString(categoryId)
				if (TextUtils.isEmpty(category) || values.contains(category))
					continue

				values.add(category)
			}
			cursor.close()
		}

		return values
	}





    /**
     * Opens the database and seeds it. The open has to come first, because each later step does
     * nothing without a handle; their results are ignored here.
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

    /**
     * Maps the localized digital-copy name to the internal name, sorted by the localized name.
     */
    fun getDigitalCopyNames(context: Context): SortedMap<String, String> {
        val cursor: Cursor? = synchronized(lock) {
            val db = database
            if (db != null) {
                database!!.rawQuery("SELECT name, name_internal FROM digital_copies", null)
            } else {
                null
            }
        }
        val result = TreeMap<String, String>()
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val string = context.getString(DigitalCopyType.fromCode(cursor.getString(1)).nameStringResId)
                result.put(string, cursor.getString(1))
            }
            cursor.close()
        }
        return result
    }

    /**
     * Starts one SyncTask on the shared thread pool; later calls do nothing while databaseHelper
     * is set.
     */
    fun startLoadTask() {
        if (databaseHelper == null) {
            databaseHelper = SyncTask()
            databaseHelper!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * True when the disc table has a row with that server id. A query error comes back as an error
     * result, and a missing handle as false.
     */
    fun checkDiscItemExists(itemId: String): Result<Boolean> {
        val databaseError = this.databaseError
        if (databaseError == null) {
            var exists = false
            synchronized(lock) {
                val db = database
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
     * Maps numeric type codes: 1 to 5 are disc kinds, 10 is series and 11 is movie, the same 10
     * and 11 that queryItems writes into disc_item_type_id for series and movie rows. Non-numeric
     * text and other codes give UNDEFINED.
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
     * Watched events of an item, looked up by the rowid held in position. A null item, a position
     * of -1, or a type with no watched column (a series, for instance) returns an empty list.
     */
    fun getWatchedEvents(item: BaseCollectionItem?): ArrayList<WatchedEvent> {
        val data: ArrayList<WatchedEvent> = ArrayList<WatchedEvent>()
        if (item != null && item.position != -1) {
            synchronized(lock) {
                val db = database
                if (db != null) {
                    val builder = StringBuilder()
                        .append("SELECT date, name, notes, how, before FROM watched_events WHERE ")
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
                            // A NULL date stays null instead of becoming 0.
                            if (cursor.isNull(cursor.getColumnIndex("date"))) {
                                event.dateTimestamp = null
                            } else {
                                event.dateTimestamp = cursor.getLong(cursor.getColumnIndex("date"))
                            }
                            event.name = cursor.getString(cursor.getColumnIndex("name"))
                            event.notes = cursor.getString(cursor.getColumnIndex("notes"))
                            event.how = cursor.getString(cursor.getColumnIndex("how"))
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
     * The getter ignores the stored value. Each read tries openDatabaseFile when no open handle
     * exists. It returns null when a handle is open, the exception's message when opening failed,
     * and a fixed restart message when there was no file to open. Many methods read it only for
     * that side effect.
     */
    var databaseError: String? = null
        get() {
            val files = if (this.isDatabaseOpen) null else this.openDatabaseFile()
            return if (TextUtils.isEmpty(files) && this.database == null) "Error in opening local data base, please restart the application." else files
        }

    /**
     * True when the queue has at least one row.
     */
    fun hasItemsToAdd(): Boolean {
        this.databaseError
        synchronized(lock) {
            val db = database
            var result = false
            if (db != null) {
                val cursor = db.rawQuery("SELECT id_on_server FROM adding_items_to_add", null)
                if (cursor != null) {
                    result = cursor.moveToFirst()
                    cursor.close()
                }
                return result
            }
        }
        return false
    }

    /**
     * Empties the four queue tables in one transaction.
     */
    fun clearAddingItems() {
        this.databaseError
        synchronized(lock) {
            val db = database
            if (db != null) {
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
     * Runs a SearchRequest, binding arguments only when there are some. The caller owns the
     * returned cursor and must close it.
     */
    fun runQuery(query: SearchRequest): Cursor? {
        this.databaseError
        var cursor: Cursor? = null
        synchronized(lock) {
            val size = query.arguments.size
            if (size == 0) {
                val db = database
                if (db != null) {
                    cursor = db.rawQuery(query.query, null)
                }
            } else {
                val db = database
                if (db != null) {
                    cursor = db.rawQuery(query.query, query.arguments.toTypedArray())
                }
            }
        }
        return cursor
    }

    /**
     * Number of items across the three tables. Discs always count in full; excludeDiscOnly leaves
     * out movies and series flagged _only_on_disc_item. E.g. 10 discs, 5 movies of which 2 are
     * disc-only, and 3 series give 16 with the flag and 18 without.
     */
    fun countItems(excludeDiscOnly: Boolean): Pair<Int, String?> {
        val databaseError = this.databaseError
        if (databaseError == null) {
            var count = 0
            var message: String? = null
            synchronized(lock) {
                val db = database
                if (db != null) {
                    try {
                        val discCursor = db.rawQuery("SELECT COUNT(id_on_server) FROM disc_items", null)
                        if (discCursor != null) {
                            if (discCursor.moveToFirst()) {
                                count += discCursor.getInt(0)
                            }
                            discCursor.close()
                        }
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
     * Sets or clears an item's _checked flag, then stores the current time under the
     * favorites-changed preference key. The time is stored even when the UPDATE failed, as long as
     * databaseError was null.
     */
    fun setItemChecked(itemId: String, itemType: MediaType2, isChecked: Boolean): String? {
        val databaseError = this.databaseError
        if (databaseError == null) {
            var error: String? = null
            synchronized(lock) {
                val db = database
                if (db != null) {
                    try {
                        // tableName!! throws for a type without a table, and the catch turns that
                        // into the returned error.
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

    /**
     * Clears _checked on every disc, series and movie in one transaction, then stores the current
     * time under the same preference key as setItemChecked.
     */
    fun resetAllChecked(): String? {
        val error = this.databaseError
        if (error == null) {
            var value: String? = null
            synchronized(lock) {
                val db = database
                if (db != null) {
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

    /**
     * Drops dbListener, closes the handle and nulls it, so isDatabaseOpen turns false and the next
     * databaseError read reopens the file.
     */
    fun close() {
        dbListener = null
        synchronized(lock) {
            if (database != null) {
                val db = database
                db!!.close()
                database = null
            }
        }
    }

    /**
     * Episodes stored on a disc item that works as a series. Season and episode numbers are
     * gathered from all its physical discs, then each pair is looked up in episode_items of the
     * connected series. Pairs without an episode row are skipped, and the result follows HashMap
     * order, not season order.
     */
    fun getEpisodesForDisc(disc: Disc): ArrayList<TvSeriesEpisode> {
        this.databaseError
        val result: ArrayList<TvSeriesEpisode> = ArrayList<TvSeriesEpisode>()
        // When the rowid or the connected series id is missing, those two columns are loaded
        // first; if they are still missing, an empty list comes back.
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
                val db = database
                if (db != null) {
                    try {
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
                                    // One query per season and episode pair; only the first
                                    // matching row is used.
                                    val episodeCursor = db.rawQuery(
                                        "SELECT episode_items.rowid as row_id, countries.name AS episode_country_name, episode_items.* FROM episode_items LEFT JOIN countries ON countries.rowid = episode_items.country_country_id WHERE episode_items.season_number = ? AND episode_items.episode_number = ? AND serie_item_id_on_server = ?",
                                        arrayOf(season.toString(), episodeNumber.toString(), disc.connectedSerieItemId)
                                    )
                                    if (episodeCursor == null) {
                                        continue
                                    }
                                    if (episodeCursor.moveToNext()) {
                                        val episode = TvSeriesEpisode(episodeCursor.getString(episodeCursor.getColumnIndex("id_on_server")))
                                        episode.position = episodeCursor.getInt(episodeCursor.getColumnIndex("row_id"))
                                        episode.title = episodeCursor.getString(episodeCursor.getColumnIndex("title"))
                                        episode.sortTitle = episodeCursor.getString(episodeCursor.getColumnIndex("sort_title"))
                                        episode.seasonNumber = episodeCursor.getInt(episodeCursor.getColumnIndex("season_number"))
                                        episode.episodeNumber = episodeCursor.getInt(episodeCursor.getColumnIndex("episode_number"))
                                        episode.inDatabase = episodeCursor.getInt(episodeCursor.getColumnIndex("_is_in_database")) == 1
                                        episode.inCollection = episodeCursor.getInt(episodeCursor.getColumnIndex("_is_in_collection")) == 1
                                        episode.dataLoaded = episodeCursor.getInt(episodeCursor.getColumnIndex("data_loaded")) == 1

                                        var countryDataChanged: Long? = null
                                        // Each optional timestamp becomes null when it is NULL or
                                        // rejected by isValidTimestamp.
                                        if (!episodeCursor.isNull(episodeCursor.getColumnIndex("country_data_changed"))) {
                                            val value = episodeCursor.getLong(episodeCursor.getColumnIndex("country_data_changed"))
                                            if (MediaUtils.isValidTimestamp(value)) {
                                                countryDataChanged = value
                                            }
                                        }
                                        episode.countryDataChanged = countryDataChanged

                                        var languageDataChanged: Long? = null
                                        if (!episodeCursor.isNull(episodeCursor.getColumnIndex("language_data_changed"))) {
                                            val value = episodeCursor.getLong(episodeCursor.getColumnIndex("language_data_changed"))
                                            if (MediaUtils.isValidTimestamp(value)) {
                                                languageDataChanged = value
                                            }
                                        }
                                        episode.languageDataChanged = languageDataChanged

                                        var countryFirstAired: Long? = null
                                        if (!episodeCursor.isNull(episodeCursor.getColumnIndex("country_first_aired"))) {
                                            val value = episodeCursor.getLong(episodeCursor.getColumnIndex("country_first_aired"))
                                            if (MediaUtils.isValidTimestamp(value)) {
                                                countryFirstAired = value
                                            }
                                        }
                                        episode.countryFirstAired = countryFirstAired

                                        var firstAired: Long? = null
                                        if (!episodeCursor.isNull(episodeCursor.getColumnIndex("first_aired"))) {
                                            val value = episodeCursor.getLong(episodeCursor.getColumnIndex("first_aired"))
                                            if (MediaUtils.isValidTimestamp(value)) {
                                                firstAired = value
                                            }
                                        }
                                        episode.originalFirstAired = firstAired

                                        var languageDataChangedEn: Long? = null
                                        if (!episodeCursor.isNull(episodeCursor.getColumnIndex("language_data_changed_en"))) {
                                            val value = episodeCursor.getLong(episodeCursor.getColumnIndex("language_data_changed_en"))
                                            if (MediaUtils.isValidTimestamp(value)) {
                                                languageDataChangedEn = value
                                            }
                                        }
                                        episode.languageEnglishDataChanged = languageDataChangedEn

                                        episode.firstAiredCountry =
                                            Country.fromInnerNameString(episodeCursor.getString(episodeCursor.getColumnIndex("first_aired_country")))
                                        episode.settingsCountry =
                                            Country.fromInnerNameString(episodeCursor.getString(episodeCursor.getColumnIndex("episode_country_name")))
                                        episode.settingsLanguage =
                                            Language.fromLanguageCodeString(episodeCursor.getString(episodeCursor.getColumnIndex("language")))
                                        // dataLoaded is set true here regardless of the
                                        // data_loaded value read above.
                                        episode.dataLoaded = true
                                        episode.people.watchedEvents.clear()
                                        episode.people.watchedEvents.addAll(getWatchedEvents(episode))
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






    /**
     * Decides whether an episode counts as owned: true when its _is_in_collection is 1, otherwise
     * true when a disc working as its series holds the same season and episode numbers. An unknown
     * id or no database gives false.
     */
    fun isItemOwned(itemId: String): Boolean {
        databaseError
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                var isCollected = 0
                val cursor = database.rawQuery(
                    "SELECT id_on_server, _is_in_collection FROM episode_items WHERE id_on_server=?",
                    arrayOf(itemId)
                )

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        isCollected =
                            cursor.getInt(cursor.getColumnIndexOrThrow("_is_in_collection"))
                    } else {
                        cursor.close()
                        return false
                    }
                    cursor.close()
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
                        // The te subquery lists the disc episodes of that series' TV-series discs;
                        // a row with a non-zero te.rowid means a match.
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

    /**
     * Server ids of discs linked to the given series and set to work as a TV series.
     */
    fun getDiscItemIds(seriesIdOrImdbTag: String?): ArrayList<String> {
        val discDbItemsOnServer = ArrayList<String>()

        databaseError
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                try {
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

    /**
     * True when a disc has this IMDB id. An empty id and the literal tt0000000 return false
     * without a query.
     */
    fun isImdbIdKnown(imdb_tag: String?): Boolean {
        if (TextUtils.isEmpty(imdb_tag) || "tt0000000"==imdb_tag) {
            return false
        }
        databaseError
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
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

    /**
     * Discs linked to a movie server id, as bare Disc objects holding only their ids.
     */
    fun getMovieDiscItems(movieId: String): ArrayList<Disc> {
        val discDbItemsOnServer = ArrayList<Disc>()

        databaseError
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

        databaseError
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

    /**
     * Builds the model for a known type directly. UNDEFINED with the DB source is resolved through
     * getItemType; from SERVER or another source it stays undefined. Anything still undefined,
     * including the result of a resolution error, becomes a Disc.
     */
    fun createItem(itemId: String, itemsDataSource: DataSource, itemType: MediaType2): BaseCollectionItem {
        //detect item type

        var type2 = itemType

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

        return when(type2) {
            MediaType2.MOVIE -> MovieItem(itemId)
            MediaType2.DISC -> Disc(itemId)
            MediaType2.TV_SERIES -> TvSeries(itemId)
            MediaType2.TV_SERIES_EPISODE -> TvSeriesEpisode(itemId)
            else -> Disc(itemId)
        }
    }

    /**
     * Discs linked to the series, whether or not they work as a TV series, as bare Disc objects.
     */
    fun getSeriesDiscItems(tvSeriesId: String): ArrayList<Disc> {
        val discDbItemsOnServer = ArrayList<Disc>()

        databaseError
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
        databaseError
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                // NOT NULL here is SQLite's postfix form of IS NOT NULL, so only discs linked to a
                // series match.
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

    /**
     * Starts one ResetTask on the shared thread pool; later calls do nothing while cache is set.
     */
    fun startCatalogTask() {
        if (cache == null) {
            cache = ResetTask()
            cache?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOfNulls(0))
        }
    }

    /**
     * Builds an empty model of the item's type. An id of unknown type gives a Result with neither
     * a value nor an error.
     */
    fun resolveItem(itemId: String): Result<BaseCollectionItem> {
        val typeResult = getItemType(itemId)

        if (typeResult.hasError()) {
            return Result(null, typeResult.error)
        }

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
        // Keeps a string only when it doesn't occur in the joined text of the strings already
        // kept; e.g. ["Anna", "Ann", "Bob"] keeps "Anna" and "Bob", since "Ann" is inside "Anna,
        // ".
        for (viewer_title in array) {
            if (!filteredTitle.contains(viewer_title)) {
                filteredTitle = "$filteredTitle$viewer_title, "
                newViewerTitles.add(viewer_title)
            }
        }
        return newViewerTitles
    }

    //transactions executor
    fun executeQueries(queries: ArrayList<SearchRequest>): String? {
        val err = databaseError
        if (err != null) {
            return err
        }

        // All statements run in one transaction: the first failure stops the loop and undoes the
        // earlier statements, and its message is returned.
        synchronized(lock) {
            var error: String? = null
            val database = getDatabase()
            if (database != null) {
                database.beginTransaction()
                try {
                    for (query in queries) {
                        val args = query.arguments.toTypedArray()
                        database.execSQL(query.query, args)
                    }
                    database.setTransactionSuccessful()
                } catch (e2: Exception) {
                    error = e2.message
                } finally {
                    database.endTransaction()
                }
            }
            return error
        }
    }

    /**
     * An item is known when getItemType finds it in any table; lookup errors pass through.
     */
    fun isItemKnown(itemId: String): Result<Boolean> {
        val typeResult = getItemType(itemId)

        if (typeResult.hasError()) {
            return Result(null, typeResult.error)
        }

        return Result(typeResult.value != MediaType2.UNDEFINED)
    }

    /**
     * Starts one MigrationTask on the shared thread pool; later calls do nothing while cacheHelper
     * is set.
     */
    fun startCollectionTask() {
        if (cacheHelper == null) {
            cacheHelper = MigrationTask()
            cacheHelper?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOfNulls(0))
        }
    }






    /**
     * Builds the list cursor as one UNION ALL of three SELECTs: series, then movies, then discs,
     * with the sort applied through buildSortQuery on the disc part when showDiscs is set. Every
     * branch must produce the same columns in the same order. Series and movies pad disc-only
     * fields with nulls or constants and write 10 or 11 into disc_item_type_id, so their rows can
     * be told apart. The caller closes the cursor.
     */
    fun queryItems(showDiscs: Boolean, search: String?): Cursor? {
        databaseError

        val searchTerms = search ?: ""

        // The sort field decides two column choices below. watched_date is left out when sorting
        // by watched date, because buildSortQuery adds its own; categories_string uses
        // 'zzzzzzzzzz' for empty categories when sorting by category.
        val sortPosition = AppSettings.instance.getSortPreferences().getInt("sort_item_position", AppSettings.defaultSortField.code)

        val sortField = SortField.fromCode(sortPosition)

        val columns = "SELECT disc_items.rowid, _collection_num, id_on_server as _id, completeness, title, original_title, sort_title, _title, _sort_title, production_year, disc_item_type_id, is3D, is_no_extra, mastered_in_4K, cover_type, _checked, null as _type, groups.name_internal as groups, group_concat(genres.name, ', ') as genres, COALESCE(   CASE WHEN _rating=null OR _rating=-1 THEN NULL ELSE _rating END,    CASE WHEN rating=null OR rating=-1 THEN NULL ELSE rating END,    -1) as rating, running_time, release_date, 0 as first_aired, 0 as country_first_aired, parental_rating, _added_date, _lent_to, _lent_due, _notes, _tags, _condition, media_type, countries.name as country_name, edition, _location, is_local, local_id, 0 as is_serie, covers_locked, disc_item_types.name as type_name, is_box_set_on_server, " +
                (if (sortField == SortField.WATCHED_DATE) "" else "watched_events.date as watched_date, ") +
                "'' as language" +
                (if (sortField == SortField.CATEGORY)
                    ", group_concat(case when categories.name = '' then 'zzzzzzzzzz' else IFNULL(categories.name, 'zzzzzzzzzz') end) as categories_string"
                else
                    ", group_concat(DISTINCT categories.name) as categories_string")

        // Three filter builders: same_extra for discs, same_all for series and same_ep for movies.
        // Each starts with WHERE once something is in it.
        val same_extra = FilterManager.instance.buildSortAndFilter()
        val same_all = FilterManager.instance.buildAllFilters()
        val same_ep = FilterManager.instance.buildExtraFilters()

        // Discs, and movies below, match the search in original_title, _title, _notes, _tags and
        // title; series match only in _title and title. The text goes through sanitizeSqlValue
        // before it is pasted into LIKE.
        if (TextUtils.isEmpty(searchTerms) == false) {
            same_extra.append(if (same_extra.length == 0) " WHERE " else " AND ")
            same_extra.append("(original_title LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_extra.append("_title LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_extra.append("_notes LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_extra.append("_tags LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_extra.append("title LIKE '%" + sanitizeSqlValue(searchTerms) + "%')")

            same_all.append(if (same_all.length == 0) " WHERE " else " AND ")
            same_all.append("(_title LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_all.append("title LIKE '%" + sanitizeSqlValue(searchTerms) + "%')")
        }

        val seriesSelect = StringBuffer()
        val selection_extra = StringBuffer(" FROM serie_items LEFT JOIN groups ON serie_items._group_id = groups.rowid LEFT JOIN countries ON countries.rowid = CASE WHEN country_id IS NOT NULL THEN country_id ELSE country_country_id END LEFT JOIN items_genres ON serie_items.rowid = items_genres.serie_item_id  LEFT JOIN genres ON items_genres.genre_id = genres.rowid LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.rowid")
        val selection_all = StringBuffer(" FROM movie_items LEFT JOIN groups ON movie_items._group_id = groups.rowid LEFT JOIN production_countries ON movie_items.rowid = CASE WHEN production_countries.movie_item_id IS NOT NULL THEN production_countries.movie_item_id ELSE country_country_id END LEFT JOIN countries ON countries.rowid = country_country_id LEFT JOIN production_companies ON production_companies.movie_item_id = movie_items.rowid LEFT JOIN spoken_languages ON spoken_languages.movie_item_id = movie_items.rowid LEFT JOIN items_genres ON movie_items.rowid = items_genres.movie_item_id LEFT JOIN genres ON items_genres.genre_id = genres.rowid LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.rowid LEFT JOIN (SELECT *, MAX(date) FROM watched_events GROUP BY movie_item_id) as watched_events ON watched_events.movie_item_id = movie_items.rowid LEFT JOIN categories ON categories.movie_item_id = movie_items.rowid")

        // In the default "DiscTitles" mode, series that exist only on disc items are hidden;
        // otherwise, discs that work as TV series are hidden instead.
        val singleType: Boolean = "DiscTitles" == AppSettings.instance.getDefaultPreferences().getString("TVSeriesOnDisc", "DiscTitles")

        if (singleType == true) {
            same_all.append(if (same_all.length == 0) " WHERE " else " AND ")
            same_all.append("_only_on_disc_item = 0")
        } else {
            same_extra.append(if (same_extra.length == 0) " WHERE " else " AND ")
            same_extra.append("work_as_tvseries = 0")
        }

        // With nested box sets and no search, discs whose parent is also in disc_items are hidden.
        // Otherwise, when box-set containers aren't displayed, the containers are hidden.
        if (AppSettings.instance.getDefaultPreferences().getBoolean(SettingKey.NEST_DISC_TITLE_BOX_SETS.name, SettingsDefaults.enableCovers) && searchTerms == "") {
            same_extra.append(if (same_extra.length == 0) " WHERE " else " AND ")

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
            // buildSortQuery fills seriesSelect, selection_extra, moviesSelect, selection_all and
            // moviesGroupBy, so it must run before the series and movie texts are assembled below.
            sql = buildSortQuery(seriesSelect, selection_extra, columns, discsFrom, moviesSelect, selection_all, moviesGroupBy, discsFilter)
        } else {
            // Without showDiscs no sort is added at all, so row order is whatever SQLite produces.
            sql = columns + discsFrom + same_extra + " GROUP BY disc_items.rowid " + FilterManager.instance.buildBlockedCategoriesHaving()
        }

        // For sort codes 2 to 5, 26 and 27, when discs are shown and the series mode isn't
        // DiscTitles, series flagged only-on-disc are hidden too.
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
                " GROUP BY serie_items.rowid " + FilterManager.instance.buildBlockedCategoriesHaving() + " UNION ALL "

        if (TextUtils.isEmpty(searchTerms) == false) {
            same_ep.append(if (same_ep.length == 0) " WHERE " else " AND ")
            same_ep.append("(original_title LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_ep.append("_title LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_ep.append("_notes LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_ep.append("_tags LIKE '%" + sanitizeSqlValue(searchTerms) + "%' OR ")
            same_ep.append("title LIKE '%" + sanitizeSqlValue(searchTerms) + "%')")
        }

        // Movies that exist only on disc items are always left out of the movie branch.
        same_ep.append(if (same_ep.length == 0) " WHERE " else " AND ")
        same_ep.append("_only_on_disc_item = 0")

        // The final order of branches is series, movies, then the disc part, which carries the
        // ORDER BY for the whole compound query.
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
                " " + FilterManager.instance.buildBlockedCategoriesHaving() + " UNION ALL " + sql

        var cursor: Cursor? = null
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                cursor = database.rawQuery(s, null)
            }
        }

        return cursor
    }

    /**
     * True when the server id is in the adding queue.
     */
    fun isPendingAdd(itemServerId: String): Boolean {
        databaseError

        var isAdding = false
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                val cursor = database.rawQuery("SELECT id_on_server FROM adding_items_to_add WHERE id_on_server=?", arrayOf(itemServerId))
                if (cursor != null) {
                    isAdding = cursor.moveToFirst()
                    cursor.close()
                }
            }
        }

        return isAdding
    }

    /**
     * The notify methods walk from the end, so removing a collected reference doesn't shift
     * entries still to be visited. This one calls onError2 with the given value.
     */
    fun notifyItemChanged(version: String?) {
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

    /**
     * Reads _checked for one item; returns false with the error when the database can't be opened
     * or the query fails.
     */
    fun getCheckedState(itemId: String, itemType: MediaType2): Pair<Boolean, String?> {
        databaseError?.let {
            return Pair(false, it)
        }

        var isChecked = false
        var errorMessage: String? = null
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                try {
                    val sqlCheck = "SELECT _checked FROM " + itemType.getTableName()!! + " WHERE id_on_server = ?"
                    val c = database.rawQuery(sqlCheck, arrayOf(itemId))
                    if (c != null) {
                        if (c.moveToFirst() && 1 == c.getInt(c.getColumnIndex("_checked"))) {
                            isChecked = true
                        }
                        c.close()
                    }
                } catch (e: Exception) {
                    errorMessage = e.message
                }
            }
        }

        return Pair(isChecked, errorMessage)
    }

    /**
     * Stores an episode's image hash and marks its cover as loaded.
     */
    fun updateImageHash(id: String, hash: String) {
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                database.execSQL("UPDATE episode_items SET _imageHash = ?, cover_loaded = 1 WHERE id_on_server = ?", arrayOf<Any>(hash, id))
            }
        }
    }

    /**
     * Calls onFinished on each live listener, newest first.
     */
    fun notifyRefreshed() {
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

    /**
     * id, title and parental rating of the first disc with that collection number, or null when no
     * disc has it.
     */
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
        if (c.moveToNext()) {
            hashMap = HashMap(3)
            hashMap.put("id", c.getString(0))
            hashMap.put("title", c.getString(1))
            hashMap.put("parental_rating", c.getString(2))
        }

        c.close()
        return hashMap
    }

    /**
     * True when the item's _lent_to is non-empty. tableName is pasted into the SQL; an empty table
     * name or id returns false without a query.
     */
    fun isLentOut(tableName: String, id: String?): Boolean {
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(id)) {
            return false
        }

        var isLent = false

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
            isLent = !TextUtils.isEmpty(d)
        } catch (e: Exception) {
            (cursor as Cursor).close()
        }

        return isLent
    }

    /**
     * For each configured status, writes the label into both name and localized_name of the groups
     * row with that internal name. An empty label falls back to
     * LocalizedStrings.contentGroupNames, then to the enum's name. One transaction covers all
     * rows.
     */
    fun updateGroupNames(groupsConfig: HashMap<OwnershipStatus, GroupConfig>): String? {
        databaseError?.let {
            return it
        }

        var error: String? = null
        synchronized(lock) {
            val database = getDatabase()
            if (database != null) {
                database.beginTransaction()
                try {
                    for (entry in groupsConfig) {
                        val name = if (TextUtils.isEmpty(entry.value.label))
                            LocalizedStrings.contentGroupNames[entry.key] as String? ?: entry.key.name
                        else
                            entry.value.label!!

                        val values = ContentValues()
                        values.put("name", name)
                        values.put("localized_name", name)

                        database.update("groups", values, "name_internal = ?", arrayOf(entry.key.label))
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

    /**
     * Calls onError and then onCollectionReloaded with the same error on each live listener.
     */
    fun notifyItemUpdated(error: String?) {
        var i = listeners.size - 1
        while (i >= 0) {
            val wr = listeners.get(i)
            val ucl = wr.get()
            if (ucl != null) {
                ucl.onError(error)
                ucl.onCollectionReloaded(error)
            } else {
                listeners.remove(wr)
            }
            i--
        }
    }

    /**
     * Title and parental rating of the disc with that server id, or null when there is none.
     */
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
        if (c.moveToNext()) {
            hashMap = HashMap(2)
            hashMap.put("title", c.getString(0))
            hashMap.put("parental_rating", c.getString(1))
        }
        c.close()
        return hashMap
    }





    /**
     * True once startCatalogTask has created its task, until setSyncProvider clears it.
     */
    fun hasSyncProvider(): Boolean = cache != null


    /**
     * True once startCollectionTask has created its task, until setStateProvider clears it.
     */
    fun hasStateProvider(): Boolean = cacheHelper != null


    /**
     * True once loadDatabase has created its LoadItemsTask, until setLookupProvider clears it.
     */
    fun hasLookupProvider(): Boolean = cachedItems != null


    /**
     * Checks whether a movie item with the given server ID exists in the movie table.
     *
     * @return a [Result] containing `true`/`false`, or an error string via [Result.error].
     */
    fun checkMovieExists(itemId: String): Result<Boolean> {
        val parseError = databaseError
        if (parseError != null) return Result(null, parseError)

        var exists = false
        synchronized(lock) {
            val db = database
            if (db != null) {
                try {
                    val column = ItemColumn.ID_ON_SERVER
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
        // indices.reversed() is taken once before the loop; removing index i only shifts entries
        // already visited.
        for (i in listeners.indices.reversed()) {
            val listener = listeners[i].get()
            if (listener != null) {
                listener.onLoadFailed(itemId)
            } else {
                listeners.remove(listeners[i])
            }
        }
    }

    /**
     * True when the movie is flagged _only_on_disc_item; false when it is absent or there is no
     * database.
     */
    fun isOnlyOnDisc(movieId: String): Boolean {
        databaseError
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

    /**
     * Calls onItemAdded2 with the id on each live listener.
     */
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
        val cursor = synchronized(lock) {
            database?.rawQuery("SELECT name FROM genres", null)
        }
        return HashMap<String, String>().apply {
            cursor?.let {
                while (it.moveToNext()) {
                    val genre = it.getString(0)
                    // Same resource naming as localizeNames, but without a fallback: a genre with
                    // no matching string resource makes getString throw.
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

    /**
     * Calls onCleared on each live listener.
     */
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
                    // Keyed by the translation, so when two genres have the same localized name
                    // only the later one is kept.
                    put(translation, genre)
                }
                it.close()
            }
        }
    }

    /**
     * True when disc_items has no loaded-actors column. A cursor reports its columns even when it
     * has no rows, so LIMIT 0,1 is enough. With no database the index stays -1 and the column
     * counts as missing.
     */
    fun isActorsColumnMissing(): Boolean {
        val cursor = synchronized(lock) {
            database?.rawQuery("SELECT * FROM disc_items LIMIT 0,1", null)
        }
        var columnIndex = -1
        cursor?.let {
            columnIndex = it.getColumnIndex(ItemColumn.ACTUALLY_LOADED_ACTORS.key)
            it.close()
        }
        return columnIndex < 0
    }

    /**
     * Calls onItemAdded and then onDatabaseReplaced with the same id on each live listener.
     */
    fun notifyItemRemoved(movieId: String?) {
        for (i in listeners.indices.reversed()) {
            val listener = listeners[i].get()
            if (listener != null) {
                listener.onItemAdded(movieId)
                listener.onDatabaseReplaced(movieId)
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

    /**
     * Calls onCleared2 and then onDatabaseUpdating on each live listener.
     */
    fun notifyRefreshed2() {
        for (i in listeners.indices.reversed()) {
            val listener = listeners[i].get()
            if (listener != null) {
                listener.onCleared2()
                listener.onDatabaseUpdating()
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

        // Maps the localized HDR name to the internal name, sorted by localized name through the
        // TreeMap.
        var cursor: Cursor? = null
        synchronized(lock) {
            database?.let {
                cursor = database?.rawQuery(
                    "SELECT name, name_internal FROM high_dynamic_ranges",
                    null
                )
            }
        }

        val hdrDisplayNames = TreeMap<String, String>()

        cursor?.let {
            while (it.moveToNext()) {
                val internalName =
                    it.getString(it.getColumnIndex("name_internal"))

                // Map the internal DB name to the Enum to get its localized resource ID
                val resId = HdrType.fromLabel(internalName).nameStringResId

                // A later entry with the same localized name replaces an earlier one.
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
        databaseError
        val cursor: Cursor? = synchronized(lock) {
            database?.rawQuery(
                "SELECT ROWID FROM ${itemType.tableName!!} WHERE id_on_server = ?",
                arrayOf(idOnServer)
            )
        }
        // itemType.tableName!! throws for a type without a table. The first matching rowid is
        // returned; no row or no database gives -1.
        val result = if (cursor == null) -1 else {
            val id = if (cursor.moveToFirst()) cursor.getInt(0) else -1
            cursor.close()
            id
        }
        return result
    }

    /**
     * Always translated and sorted; includeAll adds the localized Any first.
     */
    fun getItemNames(context: Context, includeAll: Boolean): ArrayList<String> {
        return getGenres(context, includeAll, true)
    }

    /**
     * Distinct values of one column from that table only, with Any first.
     */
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
        // The list is passed as getDistinctValues' tables argument, so each entry is a table name
        // whose column is unioned into the query.
        return getDistinctValues(context, tableName, columnName, true, excludeList)
    }

    /**
     * isForItems decides whether Any is added first; only the one table is read.
     */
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

    /**
     * Replaces the held SyncTask; null lets startLoadTask start a new one.
     */
    fun setContentProvider(provider: SyncTask?) {
        databaseHelper = provider
    }

    /**
     * XBMC path triples of a disc, from its _xbmc_paths column, split by loadMediaPaths.
     */
    fun getDiscItemPaths(titleID: String): ArrayList<HashMap<String, String>> {
        return loadMediaPaths("disc_items", titleID, "_xbmc_paths")
    }

    /**
     * Counts with disc-only movies and series left out. A database error also gives 0, so in that
     * case it reports the library as empty.
     */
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
     * False both for a null handle and for one that has been closed.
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

    /** What the database SyncTask read last: the number of items and the error, if any. */
    var syncResult: Pair<Int, String?>? = null

    fun loadSyncResult(): Pair<Int, String?> = countItems(false)

    /** The item type of a row of queryItems: its disc_item_type_id is 10 for series, 11 for movies. */
    fun mediaTypeForDiscType(discTypeId: String): MediaType2 = when (discTypeId) {
        "10" -> MediaType2.TV_SERIES
        "11" -> MediaType2.MOVIE
        else -> MediaType2.DISC
    }
}
