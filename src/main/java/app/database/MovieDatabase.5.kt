package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import app.core.AppSettings
import app.model.ItemColumn
import app.model.MediaType2
import app.model.MovieDetails
import database.tasks.LoadItemsTask
import database.tasks.MigrationTask
import database.tasks.SyncTask
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference

object MovieDatabase {

    /**
     * hasError() is true only for a non-empty error, so an empty string counts as success. The
     * value may be null whenever an error is set.
     */
    class Result<T>(val value: T?, val error: String?) {

        constructor(value: T?): this(value, null)

        fun hasError(): Boolean {
            return !TextUtils.isEmpty(error)
        }
    }

    private var cachedItems: LoadItemsTask? = null
    private var databaseHelper: SyncTask? = null
    private var cacheHelper: MigrationTask? = null
    private var discsLoaded: Boolean = false
    private var initialized: Boolean = false
    private var initialized2: Boolean = false
    private var callback: DatabaseCallback? = null
    private var database: SQLiteDatabase? = null
    private var databaseError: String? = null

    private val lock: Any = Any()
    private val listeners: ArrayList<WeakReference<ChangeListener>> = ArrayList()

    /**
     * Starts from the result of openDatabaseFile() and, only while no database is open, replaces
     * the stored file with the asset copy and opens it. An exception there overwrites that result
     * with its own message.
     */
    private fun openDatabase(context: Context): String {
        var result = openDatabaseFile()

        val dbPath = "${StorageManager.getDatabaseDir()}${File.separator}movies.sqlite"

        if (database == null) {
            val file = File(dbPath)

            // replace any existing file with a fresh copy from the assets
            if (file.exists()) {
                file.delete()
            }

            try {
                this.copyAsset(context, "movies.sqlite")
                // A flags value of 0 opens the file read-write.
                this.database = SQLiteDatabase.openDatabase(dbPath, null, 0)
                // The fresh asset copy holds none of the data synchronized so far, so the stored
                // sync date is cleared as well.
                AppSettings.getInstance().clearSynchronizedDate()
            } catch (e: Exception) {
                result = "Error opening database: ${e.message}"
            }
        }

        return result
    }

    /**
     * Returns bare file names, not paths. Names are matched by prefix and suffix only, so for
     * prefix "12" both "12.mp4" and "12_a.tmpp" are accepted. The list is empty when the folder
     * does not exist.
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
     * Unlike findMovieFiles, this returns the full path. It holds at most one entry and is empty
     * for a null id or a missing file.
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

            // read() returns -1 at the end of the asset, which ends the copy.
            if (rowCount <= 0) {
                break
            }

            outputStream.write(buffer, 0, rowCount)
        }

        outputStream.flush()
        outputStream.close()
        inputStream.close()
    }

    private fun getDigitalCopyNames(rowId: String): ArrayList<String> {
        val array = ArrayList<String>()

        // Only the query runs under the lock; the cursor is read after the lock is released.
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

    private fun getDiscs(discItemId: String): ArrayList<MovieDetails> {
        val result = ArrayList<MovieDetails>()
        getDatabaseError()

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
                // Integer flags map to booleans only when equal to 1: double_sided to locked,
                // bonus_disc to watched, digital_copy to extra.
                item.locked = cursor.getInt(cursor.getColumnIndex("double_sided")) == 1
                item.rank = cursor.getInt(cursor.getColumnIndex("sort"))
                item.watched = cursor.getInt(cursor.getColumnIndex("bonus_disc")) == 1
                item.extra = cursor.getInt(cursor.getColumnIndex("digital_copy")) == 1

                // Side A's disc id goes to the front cover and side B's to the back cover.
                item.frontCover.discId = cursor.getString(cursor.getColumnIndex("disc_id_side_a"))
                item.backCover.discId = cursor.getString(cursor.getColumnIndex("disc_id_side_b"))

                result.add(item)

                // Cleared so the relations hold only the rows from the query below.
                item.relations.clear()

                // load the season and episode numbers of this disc
                val relationsCursor = synchronized(getLock()) {
                    getDatabase()?.rawQuery(
                        "SELECT disc_item_id, season_number, episode_number FROM disc_item_episodes WHERE disc_item_id = ?",
                        arrayOf(item.index.toString())
                    )
                }

                if (relationsCursor == null) {
                    // The disc was added to the result before its episodes are loaded, so it is
                    // still returned, with empty relations, when no cursor comes back.
                    continue
                }

                while (relationsCursor.moveToNext()) {
                    val season =
                        relationsCursor.getInt(relationsCursor.getColumnIndex("season_number"))
                    val episode =
                        relationsCursor.getInt(relationsCursor.getColumnIndex("episode_number"))

                    // Episodes are grouped by season and kept unique in first-seen order; rows
                    // (1,2), (1,2), (1,3) give {1: [2, 3]}.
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
     * Only adding_item_children is checked; when it exists none of the four tables is created. All
     * four are created in one transaction, so a failure rolls every one back and returns the
     * message. The result is null on success, when the tables already exist, or when there is no
     * database.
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
                    exists = it.count > 0
                    cursor.close()
                }

                if (exists) {
                    // This leaves only the let block, so the method returns null when the tables
                    // already exist.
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

    fun exportCollection() {
        // Rows keep this order: disc titles, then series, then movies.
        val entries = ArrayList<HashMap<String, String>>()
        entries.addAll(this.queryDiscTitles())
        entries.addAll(this.querySeriesRows())
        entries.addAll(this.queryMovieRows())

        val builderAll = StringBuilder("")
        val builderTitle = StringBuilder("")
        var row: String
        var rowTitle: String

        entries.forEach {
            // Item type, title, type, director and actors are quoted; the other fields are written
            // bare. A missing key is printed as "null".
            row = String.format(
                    "%1\$s,\"%2\$s\",\"%3\$s\",%4\$s,\"%5\$s\",%6\$s,%7\$s,%8\$s,\"%9\$s\",\"%10\$s\",%11\$s\n",
                    it["_collection_num"],
                    it["collection_item_type"],
                    it["title"],
                    it["barcode"],
                    it["type"],
                    it["production_year"],
                    it["imdb_id"],
                    it["running_time"],
                    it["director"],
                    it["actors"],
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
     * Checks run in a fixed order: disc, TV series, movie, then ownership, which counts as an
     * episode. The first check that reports an error ends the lookup with UNDEFINED and that
     * error.
     */
    fun getItemType(itemId: String): Result<MediaType2> {
        val discItemExists = this.checkDiscItemExists(itemId)

        if (discItemExists.hasError()) {
            return Result(MediaType2.UNDEFINED, discItemExists.error)
        }

        // The value is only read after hasError() is false, since the checks leave it null when
        // they return an error.
        if (discItemExists.value!!) {
            return Result(MediaType2.DISC)
        }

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
            return Result(MediaType2.MOVIE)
        } else if (this.isItemOwned(itemId)) {
            return Result(MediaType2.TV_SERIES_EPISODE)
        }

        return Result(MediaType2.UNDEFINED)
    }

    fun isTvSeriesItem(itemId: String): Result<Boolean> {
        val error = this.getDatabaseError()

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
                        // moveToNext() is true when at least one matching row exists. Without a
                        // database the answer is false.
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
     * Counts distinct server ids waiting to be added. It returns 0 when there is no database or no
     * rows.
     */
    fun countItemsToAdd(): Int {
        this.getDatabaseError()

        synchronized(lock) {
            this.getDatabase()?.let { db ->
                db.rawQuery(
                        "SELECT DISTINCT id_on_server FROM adding_items_to_add",
                        null
                )?.let { cursor ->
                    var count = 0

                    // count is read only when a first row exists.
                    if (cursor.moveToFirst()) {
                        count = cursor.count
                    }

                    cursor.close()

                    // Returns from the method directly, so the lock is released on the way out.
                    return count
                }
            }
        }

        return 0
    }

    /**
     * Disc items count as lacking covers when covers_changed equals Long.MIN_VALUE, passed as
     * text. Movie and series items count when _posterHash is NULL.
     */
    fun getItemsWithoutCovers(): Pair<ArrayList<String>, String?> {
        val result = ArrayList<String>()
        val error = this.getDatabaseError()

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
                    // Any exception stops the remaining queries, but ids already gathered stay in
                    // the result and are returned together with the message.
                    return@let e.message
                }

                return@let null
            }

            Pair(result, queryError)
        }
    }
}
