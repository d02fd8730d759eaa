package app.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import app.core.LocalizedStrings
import model.Country
import model.Disc
import app.model.MediaFormat
import app.model.OwnershipStatus
import app.model.PersonalData
import app.model.VideoStandard
import database.tasks.LoadItemsTask
import database.tasks.MigrationTask
import database.tasks.ResetTask
import database.tasks.SyncTask
import java.io.File
import java.lang.ref.WeakReference
import java.util.Calendar

object MovieDatabase {

    interface ChangeListener {
        fun onCleared()
        fun onCleared2()
        fun onError(msg: String?)
        fun onError2(msg: String?)
        fun onFinished()
        fun onItemAdded(msg: String?)
        fun onItemAdded2(msg: String?)
        fun onLoadFailed(func: String?)
    }

    /**
     * Guards database and every query made against it.
     */
    private val lock = Any()

    private var cachedItems: LoadItemsTask? = null

    private var cache: ResetTask? = null

    private var cacheHelper: MigrationTask? = null

    private var databaseHelper: SyncTask? = null

    private var discsLoaded = false

    private var groupsChecked = false

    private var initialized = false

    private var initialized2 = false

    private var callback: SectionIndex? = null

    private var database: SQLiteDatabase? = null

    private var databaseError: String? = null

    /**
     * Weak references let a listener be garbage-collected without first being unregistered.
     */
    private val listeners = ArrayList<WeakReference<ChangeListener>>()

    private val queryDiscTitles: ArrayList<HashMap<String, String>>
        get() {
            val list = arrayListOf<HashMap<String, String>>()
            synchronized (lock) {
                val db = getDatabase()
                if (db != null) {
                    // LEFT JOIN keeps items with no persons, whose actors value is then "".
                    // group_concat joins every person name for the item with commas, whatever its
                    // type, and the director subquery yields a single name even if several type-2
                    // persons exist.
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
                                // SQL NULL becomes "", so every value in the map is non-null.
                                val string = cursor.getString(i) ?: ""
                                hashMap[columnName] = string
                            }
                            // These keys pad the row so maps from the disc, movie and series
                            // queries share one key set.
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

    private val queryMovieRows: ArrayList<HashMap<String, String>>
        get() {
            val list = arrayListOf<HashMap<String, String>>()
            synchronized (lock) {
                val db = getDatabase()
                if (db != null) {
                    // _only_on_disc_item=0 leaves out movies stored only as part of a disc item.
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

    private val querySeriesRows: ArrayList<HashMap<String, String>>
        get() {
            val list = arrayListOf<HashMap<String, String>>()
            synchronized (lock) {
                val db = getDatabase()
                if (db != null) {
                    // episodes_count counts only episodes with _is_in_collection=1.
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
                                // Calendar field 1 is YEAR, read in the device's default time
                                // zone, so an instant near New Year can export as the neighbouring
                                // year. A non-numeric first_aired makes toLong throw.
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
     * Flattens one item into one row of cells. The order of the adds is the column order and must
     * stay in step with the header it is paired with. Booleans are written as "1"/"0", and
     * collectionItemType is always the last cell.
     */
    private fun movieToFields(
        collectionItemType: String,
        personal_data: PersonalData): ArrayList<String?>{
        val arrayList = ArrayList<String?>()
        arrayList.add(personal_data.getCollectionNumber().toString())
        arrayList.add(personal_data.getGroup().getLabel())
        val lentTo = personal_data.getLentInfo().getLentTo()
        // With no borrower the due date is written as null even if one is stored, so a date left
        // over from an earlier loan is not output.
        if (TextUtils.isEmpty(lentTo)) {
            arrayList.add("")
            arrayList.add(null)
        } else {
            arrayList.add(lentTo)
            arrayList.add(
                formatId(
                    personal_data.getLentInfo().getDueDate()
                )
            )
        }
        arrayList.add(personal_data.getTitle())
        arrayList.add(personal_data.getSortTitle())
        arrayList.add(personal_data.getRating().toString())
        arrayList.add(personal_data.getLocation())
        arrayList.add(
            formatId(
                personal_data.getPurchaseDate()
            )
        )
        arrayList.add(personal_data.getPurchasePrice().toString())
        arrayList.add(personal_data.getPurchaseCurrency())
        arrayList.add(personal_data.getPurchasePlace())
        arrayList.add(
            formatId(
                personal_data.getValuePerDate()
            )
        )
        arrayList.add(personal_data.getValuePerAmount().toString())
        arrayList.add(personal_data.getValuePerCurrency())
        arrayList.add(personal_data.getCondition())
        arrayList.add(personal_data.getNotes())
        arrayList.add(personal_data.getTags())
        arrayList.add(if (personal_data.isExcludeOnline()) "1" else "0")
        arrayList.add(if (personal_data.isInCollection()) "1" else "0")
        arrayList.add(if (personal_data.isInvisibleToFriends()) "1" else "0")
        arrayList.add(if (personal_data.isSetAside()) "1" else "0")
        arrayList.add(
            formatId(
                personal_data.getAccessDate()
            )
        )
        arrayList.add(personal_data.getExtraInfo())
        arrayList.add(personal_data.getOwnerName())
        arrayList.add(
            formatId(
                personal_data.getGiftDate()
            )
        )
        arrayList.add(collectionItemType)
        return arrayList
    }

    /**
     * Carries more cells than movieToFields and in a different order. Lent-to and due date are
     * written whether or not there is a borrower, and an empty title or sort title becomes null
     * rather than "".
     */
    private fun movieToExportFields(
        collectionItemType: String,
        personal_data: PersonalData): ArrayList<String?>{
        val arrayList = ArrayList<String?>()
        arrayList.add(personal_data.getCollectionNumber().toString())
        arrayList.add(personal_data.getGroup().getLabel())
        arrayList.add(personal_data.getLentInfo().getLentTo())
        arrayList.add(
            formatId(
                personal_data.getLentInfo().getDueDate()
            )
        )
        arrayList.add(
            formatId(
                personal_data.getAccessDate()
            )
        )
        arrayList.add(if (personal_data.isSetAside()) "1" else "0")
        val `object` = if (TextUtils.isEmpty(personal_data.getTitle())) null else personal_data
            .getTitle()
        arrayList.add(`object`)
        val string = if (!TextUtils.isEmpty(
                personal_data.getSortTitle()
            )
        )
            personal_data.getSortTitle()
        else
            null
        arrayList.add(string)
        arrayList.add(personal_data.getRating().toString())
        arrayList.add(personal_data.getLocation())
        arrayList.add(
            formatId(
                personal_data.getPurchaseDate()
            )
        )
        arrayList.add(personal_data.getPurchasePrice().toString())
        arrayList.add(personal_data.getPurchaseCurrency())
        arrayList.add(personal_data.getPurchasePlace())
        arrayList.add(
            formatId(
                personal_data.getValuePerDate()
            )
        )
        arrayList.add(personal_data.getValuePerAmount().toString())
        arrayList.add(personal_data.getValuePerCurrency())
        arrayList.add(personal_data.getCondition())
        arrayList.add(personal_data.getNotes())
        arrayList.add(personal_data.getTags())
        arrayList.add(if (personal_data.isExcludeOnline()) "1" else "0")
        arrayList.add(if (personal_data.isInCollection()) "1" else "0")
        arrayList.add(if (personal_data.isInvisibleToFriends()) "1" else "0")
        arrayList.add(personal_data.getExtraInfo())
        arrayList.add(personal_data.getMobileExclude())
        arrayList.add(personal_data.getMobileSoftwareExclude())
        arrayList.add(personal_data.getType())
        arrayList.add(personal_data.getComment())
        arrayList.add(if (personal_data.isOnlyDiscConnected()) "1" else "0")
        arrayList.add(if (personal_data.isHidden()) "1" else "0")
        arrayList.add(
            formatId(
                personal_data.getGiftDate()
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
        // table and column are spliced into the SQL text, so callers must pass plain identifiers.
        // The stored value itself goes through a bind argument.
        val str = "SELECT " + column + " FROM " + table
        val str2 = "UPDATE " + table + " SET localized_name = ? WHERE " + column + " = ?"
        // The cursor is fetched under one hold of the lock and read under a second, so other
        // threads can take the lock in between.
        val cursor: Cursor? = synchronized(lock) {
            val db = getDatabase()
            if (db != null) db.rawQuery(str, null) else null
        }
        // Reused for every row as [localized name, original value], matching the two placeholders
        // in str2 in that order.
        val objArr = arrayOfNulls<String>(2)
        if (cursor != null) {
            synchronized(lock) {
                val db = getDatabase()
                if (db != null) {
                    // One transaction for all rows, so the updates commit together or not at all.
                    db.beginTransaction()
                    try {
                        while (cursor.moveToNext()) {
                            val string = cursor.getString(0)
                            // The resource name is the stored value with spaces, commas, hyphens,
                            // dots and slashes removed, so "Blu-ray 3D" looks up "Bluray3D". When
                            // no such string exists, getIdentifier returns 0, getString(0) throws,
                            // and the not-specified text is used instead.
                            val identifier = context.resources.getIdentifier(
                                Regex(
                                    "[ ,\\-./]"
                                ).replace(string, ""),
                                "string",
                                context.packageName
                            )
                            val string2: String = try {
                                context.getString(identifier)
                            } catch (e: Exception) {
                                LocalizedStrings.getNotSpecified()
                            }
                            objArr[0] = string2
                            objArr[1] = string
                            db.execSQL(str2, objArr)
                        }
                        // Reached only when every row was updated. An exception on any row rolls
                        // back the updates already made for earlier rows too.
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

    private fun openDatabaseFile(): String? {
        val file =
            StorageManager.getDatabaseDir() + File.separator + "movies.sqlite"
        val string: String?
        if (File(file).exists()) {
            // A failed open leaves database as it was and returns the exception message. A missing
            // file returns null just like a successful open, so null here does not mean a database
            // is open.
            string = try {
                // Flag 0 is OPEN_READWRITE. Without CREATE_IF_NECESSARY the file must already
                // exist.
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
     * Copies one cursor row into disc. getColumnIndex returns -1 for an absent column and the
     * getter then throws, so the query must supply every column named here.
     */
    private fun fillMovieFromCursor(
        disc: Disc,
        cursor: Cursor){
        val string: String? = cursor.getString(cursor.getColumnIndex("genres"))
        val arrayList = ArrayList<String>()
        if (!TextUtils.isEmpty(string)) {
            // Splits on bare commas with no trimming. "Drama,Comedy" gives two genres, while
            // "Drama, Comedy" keeps a leading space on " Comedy". An empty or NULL column gives no
            // genres.
            arrayList.addAll(string!!.split(","))
        }
        disc.setPosition(cursor.getInt(cursor.getColumnIndex("id")))
        disc.setSortTitle(cursor.getString(cursor.getColumnIndex("title")))
        disc.setConnectedSerieItemId(cursor.getString(cursor.getColumnIndex("serie_item_id_on_server")))
        disc.setTagline(cursor.getString(cursor.getColumnIndex("sort_title")))
        disc.setDescription(cursor.getString(cursor.getColumnIndex("description")))
        disc.getPeople().setCollectionNumber(
            cursor.getInt(cursor.getColumnIndex("_collection_num")),
        )
        disc.getPeople().setGroup(
            OwnershipStatus.GROUP.fromStorageCode(
                cursor.getString(cursor.getColumnIndex("group_name")),
            ),
        )
        disc.setReleaseCountry(
            Country.fromInnerNameString(cursor.getString(cursor.getColumnIndex("country_name"))),
        )
        // Each list is cleared before it is refilled, so a reused Disc holds only this row's
        // values.
        disc.getDiscTypes().clear()
        disc.getDiscTypes().add(
            MediaFormat.LOOKUP.fromName(cursor.getString(cursor.getColumnIndex("disc_type"))),
        )
        disc.setBarcode(cursor.getString(cursor.getColumnIndex("barcode")))
        disc.setOriginalTitle(cursor.getString(cursor.getColumnIndex("original_title")))
        disc.setProductionYear(cursor.getInt(cursor.getColumnIndex("production_year")))
        disc.setCount(cursor.getInt(cursor.getColumnIndex("running_time")))
        disc.setRating(cursor.getDouble(cursor.getColumnIndex("rating")))
        disc.getGenres().getItems().clear()
        disc.getGenres().getItems().addAll(arrayList)
        // Checked before getLong because getLong on NULL yields 0, which would turn a missing date
        // into the epoch.
        if (cursor.isNull(cursor.getColumnIndex("release_date"))) {
            disc.setReleaseDate(null)
        } else {
            disc.setReleaseDate(
                cursor.getLong(cursor.getColumnIndex("release_date")),
            )
        }
        disc.setAspectRatio(cursor.getString(cursor.getColumnIndex("aspect_ratio")))
        disc.setVideoStandard(
            VideoStandard.LOOKUP.fromName(
                cursor.getString(cursor.getColumnIndex("video_standard")),
            ),
        )
        disc.getParentalRating().setLevel(
            cursor.getInt(cursor.getColumnIndex("parental_rating")),
        )
        disc.getParentalRating().setDescription(
            cursor.getString(cursor.getColumnIndex("parental_description")),
        )
        disc.setImdbId(cursor.getString(cursor.getColumnIndex("imdb_id")))
        disc.setExtraFeatures(cursor.getString(cursor.getColumnIndex("extra_features")))
        // Flag columns count as true only when exactly 1. A 0, a NULL or any other value reads as
        // false.
        disc.setNoExtra(
            cursor.getInt(cursor.getColumnIndex("is_no_extra")) == 1,
        )
        // Set to true for every row, whatever the cursor holds.
        disc.getPeople().isFavorite = true
        disc.setCoversLocked(
            cursor.getInt(cursor.getColumnIndex("_personal")) == 1,
        )
        disc.getPeople().getLentInfo().setLentTo(
            cursor.getString(cursor.getColumnIndex("_lent_to")),
        )
        if (cursor.isNull(cursor.getColumnIndex("_lent_due"))) {
            disc.getPeople().getLentInfo().setDueDate(null)
        } else {
            disc.getPeople().getLentInfo().setDueDate(
                cursor.getLong(cursor.getColumnIndex("_lent_due")),
            )
        }
        disc.getPeople().setTitle(cursor.getString(cursor.getColumnIndex("_title")))
        disc.getPeople().setSortTitle(
            cursor.getString(cursor.getColumnIndex("_sort_title")),
        )
        disc.getPeople().setCondition(
            cursor.getString(cursor.getColumnIndex("_condition")),
        )
        disc.getPeople().setNotes(
            cursor.getString(cursor.getColumnIndex("_location")),
        )
        disc.getPeople().setRating(cursor.getInt(cursor.getColumnIndex("_rating")))
        disc.getPeople().setTags(
            cursor.getString(cursor.getColumnIndex("_tags")),
        )
        disc.getPeople().isExcludeOnline =
            cursor.getInt(cursor.getColumnIndex("_exclude_online_collection")) == 1
        disc.getPeople().isInvisibleToFriends =
            cursor.getInt(cursor.getColumnIndex("_invisible_to_friends")) == 1
        disc.getPeople().setNotes2(
            cursor.getString(cursor.getColumnIndex("_notes")),
        )
        if (cursor.isNull(cursor.getColumnIndex("_purchase_date"))) {
            disc.getPeople().setPurchaseDate(null)
        } else {
            disc.getPeople().setPurchaseDate(
                cursor.getLong(cursor.getColumnIndex("_purchase_date")),
            )
        }
        disc.getPeople().setPurchasePrice(
            cursor.getDouble(cursor.getColumnIndex("_purchase_price")),
        )
        disc.getPeople().setPurchaseCurrency(
            cursor.getString(cursor.getColumnIndex("_purchase_curr")),
        )
        disc.getPeople().setPurchasePlace(
            cursor.getString(cursor.getColumnIndex("_purchase_place")),
        )
        if (cursor.isNull(cursor.getColumnIndex("_value_date"))) {
            disc.getPeople().setValuePerDate(null)
        } else {
            disc.getPeople().setValuePerDate(
                cursor.getLong(cursor.getColumnIndex("_value_date")),
            )
        }
        disc.getPeople().setValuePerAmount(
            cursor.getDouble(cursor.getColumnIndex("_value_price")),
        )
        disc.getPeople().setValuePerCurrency(
            cursor.getString(cursor.getColumnIndex("_value_curr")),
        )
        disc.getPeople().getItems().clear()
        // Throws if getCalroLia returns null.
        disc.getPeople().getItems().addAll(getCalroLia(disc)!!)
        disc.setEdition(cursor.getString(cursor.getColumnIndex("edition")))
        disc.setIs3d(cursor.getInt(cursor.getColumnIndex("is3D")) == 1)
        disc.setMediaType(cursor.getString(cursor.getColumnIndex("media_type")))
        disc.getBoxSet().setOnServer(
            cursor.getInt(cursor.getColumnIndex("is_box_set_on_server")) == 1,
        )
        disc.getBoxSet().setBoxSet(
            cursor.getInt(cursor.getColumnIndex("is_box_set")) == 1,
        )
        disc.setMasteredIn4K(
            cursor.getInt(cursor.getColumnIndex("mastered_in_4K")) == 1,
        )
        disc.getCoverInfo().setCoverType(
            cursor.getString(cursor.getColumnIndex("cover_type")),
        )
        disc.getCoverInfo().setSlipCover(
            cursor.getInt(cursor.getColumnIndex("slip_cover")) == 1,
        )
        disc.setConnectedMovieItemId(
            cursor.getString(cursor.getColumnIndex("movie_item_id_on_server")),
        )
        disc.setWorkAsTvSeries(
            cursor.getInt(cursor.getColumnIndex("work_as_tvseries")) == 1,
        )
        disc.getCredits().setActorsCount(
            cursor.getInt(cursor.getColumnIndex("actors_count")),
        )
        disc.getCredits().setPersonsComplete(
            cursor.getInt(cursor.getColumnIndex("is_persons_complete")) == 1,
        )
        disc.getCoverInfo().setMaxCoverWidthFront(
            cursor.getInt(cursor.getColumnIndex("max_cover_width_front")),
        )
        disc.getCoverInfo().setMaxCoverHeightFront(
            cursor.getInt(cursor.getColumnIndex("max_cover_height_front")),
        )
        disc.getCoverInfo().setMaxCoverWidthBack(
            cursor.getInt(cursor.getColumnIndex("max_cover_width_back")),
        )
        disc.getCoverInfo().setMaxCoverHeightBack(
            cursor.getInt(cursor.getColumnIndex("max_cover_height_back")),
        )
        disc.getFiles().setCompleteness(
            cursor.getInt(cursor.getColumnIndex("completeness")),
        )
    }

}
