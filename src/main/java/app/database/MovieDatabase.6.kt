package app.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import app.core.AppSettings
import app.core.LocalizedStrings
import app.filter.FilterManager
import app.model.BaseCollectionItem
import app.model.DataSource
import app.model.Disc
import app.model.DiscItemType
import app.model.ItemColumn
import app.model.MediaType2
import app.model.MovieItem
import app.model.SearchFilter
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.settings.SettingKey
import app.settings.SettingsDefaults
import database.tasks.LoadItemsTask
import database.tasks.MigrationTask
import database.tasks.ResetTask
import database.tasks.SyncTask
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

/**
 * Process-wide holder for the collection database. All queries are issued while holding lock.
 */
object MovieDatabase {
    private var cachedItems: LoadItemsTask? = null
    private var databaseHelper: SyncTask? = null
    private var cache: ResetTask? = null
    private var cacheHelper: MigrationTask? = null
    private var discsLoaded = false
    private var initialized = false
    private var initialized2 = false
    private var callback: SectionIndex? = null
    private var database: SQLiteDatabase? = null
    private val lock = Any()
    private val listeners = ArrayList<WeakReference<ChangeListener>>()

    /**
     * Returns the matching items paired with an error message. The message is null unless the
     * database is unavailable or the query failed.
     */
    fun findItemsByPerson(name: String?): Pair<ArrayList<BaseCollectionItem>, String?> {
        val array = ArrayList<BaseCollectionItem>()
        val error = getDatabaseError()
        if (error != null) return Pair<ArrayList<BaseCollectionItem>, String?>(array, error)
        // A null or empty name gives an empty list and no error, and no query is run.
        if (TextUtils.isEmpty(name)) return Pair<ArrayList<BaseCollectionItem>, String?>(
            array,
            null
        )
        val beforeFilterClause = StringBuilder("")
        val afterFilterClause = StringBuilder("")
        val extraFilterClause = StringBuilder("")
        // Each hook appends to its own builder. The before clause goes into the disc branch, the
        // after clause into the movie branch and the extra clause into the series branch. Each is
        // placed straight after an existing WHERE condition, so it must be empty or start with a
        // connective such as AND.
        FilterManager.instance.hookBeforeFilter(beforeFilterClause)
        FilterManager.instance.hookAfterFilter(afterFilterClause)
        FilterManager.instance.hookExtraFilter(extraFilterClause)
        var result: Cursor? = null
        var queryError: String? = null
        // Only opening the cursor is guarded by the lock. The rows are read and the cursor is
        // closed after the lock is released.
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) try {
                // The three SELECTs are joined with UNION, so each branch must list the same
                // number of columns in the same order. Series rows fill the gaps with constants:
                // -1 as production_year and title repeated as original_title. With ORDER BY
                // production_year ASC, series therefore sort ahead of discs and movies.
                val sqlQuery =
                    ("SELECT DISTINCT id_on_server, serie_items._title as _title, serie_items.title as title, serie_items.title as original_title, persons.role as role, persons.type as person_type, "
                            + MediaType2.TV_SERIES.ordinal + " as item_type, _type,-1 as disc_item_type_id, 0 as is3D, 0 as is_box_set_on_server, -1 as production_year FROM persons LEFT JOIN serie_items ON persons.serie_item_id = serie_items.rowid " + "WHERE persons.name = ? AND persons.serie_item_id IS NOT NULL AND serie_items._only_on_disc_item = 0 " + extraFilterClause.toString()
                            + " UNION SELECT DISTINCT id_on_server, movie_items._title as _title, movie_items.title as title, movie_items.original_title as original_title, persons.role as role, persons.type as person_type, "
                            + MediaType2.MOVIE.ordinal + " as item_type, _type,-1 as disc_item_type_id, 0 as is3D, 0 as is_box_set_on_server, movie_items.production_year as production_year FROM persons LEFT JOIN movie_items ON persons.movie_item_id = movie_items.rowid " + "WHERE persons.name = ? AND persons.movie_item_id IS NOT NULL AND movie_items._only_on_disc_item = 0 " + afterFilterClause.toString()
                            + " UNION SELECT DISTINCT id_on_server, disc_items._title as _title, disc_items.title as title, disc_items.original_title as original_title, persons.role as role, persons.type as person_type, "
                            + MediaType2.DISC.ordinal + " as item_type, null as _type,disc_item_type_id, is3D, is_box_set_on_server, disc_items.production_year as production_year FROM persons LEFT JOIN disc_items ON persons.disc_item_id = disc_items.rowid " + "WHERE persons.name = ? AND persons.disc_item_id IS NOT NULL " + beforeFilterClause
                            + " ORDER BY production_year ASC")

                // One argument per "persons.name = ?" placeholder, one in each UNION branch.
                // Adding or removing a branch means changing this array to match.
                result = db.rawQuery(sqlQuery, arrayOf(name, name, name))
            } catch (e: Exception) {
                // On failure no cursor is set, so an empty list is returned together with the
                // message.
                queryError = e.message
            }
        }
        if (result != null) {
            val preferOriginalTitle = AppSettings.instance.defaultPreferences.getBoolean(
                SettingKey.PREFER_ORIGINAL_TITLE.name, SettingsDefaults.showHidden
            )
            // UNION removes only rows that are identical in every column. The same item can still
            // come back once per role, so only its first row in year order is kept. A person who
            // both directed and acted in one item is listed under just one of those roles.
            val foundIds = ArrayList<String?>()
            while (result!!.moveToNext()) {
                val id = result!!.getString(result!!.getColumnIndex("id_on_server"))
                if (foundIds.contains(id)) {
                    continue
                }
                foundIds.add(id)
                var itemType: MediaType2
                try {
                    // item_type holds the MediaType2 ordinal written into the query text.
                    // Reordering that enum changes what stored rows decode to, and an out-of-range
                    // value falls back to DISC.
                    itemType =
                        MediaType2.values()[result!!.getInt(result!!.getColumnIndex("item_type"))]
                } catch (e2: Exception) {
                    itemType = MediaType2.DISC
                }
                val item = createItem(id, DataSource.DB, itemType)
                var personType: SearchFilter.PersonRole
                try {
                    // person_type is read as a PersonRole ordinal, and any bad value falls back to
                    // ACTOR.
                    personType =
                        SearchFilter.PersonRole.values()[result!!.getInt(result!!.getColumnIndex("person_type"))]
                } catch (e2: Exception) {
                    personType = SearchFilter.PersonRole.ACTOR
                }
                try {
                    item.title = when (personType) {
                        SearchFilter.PersonRole.ACTOR -> LocalizedStrings.asLabel + " " + result!!.getString(
                            result!!.getColumnIndex("role")
                        )

                        SearchFilter.PersonRole.DIRECTOR -> LocalizedStrings.getDirectorRole()

                        SearchFilter.PersonRole.SCREEN_WRITER -> LocalizedStrings.getWriterRole()

                        SearchFilter.PersonRole.PRODUCER -> LocalizedStrings.getProducerRole()

                        SearchFilter.PersonRole.CREW -> LocalizedStrings.getCinematographyRole()

                        SearchFilter.PersonRole.EDITOR -> LocalizedStrings.getEditorRole()

                        SearchFilter.PersonRole.MUSIC -> LocalizedStrings.getMusicRole()

                        SearchFilter.PersonRole.SOUND -> LocalizedStrings.getSoundRole()

                        SearchFilter.PersonRole.ART -> LocalizedStrings.getArtRole()

                        else -> ""
                    }
                } catch (e: Exception) {
                }
                try {
                    // The sort title is _title when it is non-empty. Otherwise it is title, unless
                    // original titles are preferred or title is empty, in which case
                    // original_title is used.
                    item.setSortTitle(if (!TextUtils.isEmpty(result!!.getString(result!!.getColumnIndex("_title"))))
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
                // production_year is read as a string and parsed. A null or non-numeric value
                // throws here, so the disc type, 3D and box-set fields that follow are left at
                // their defaults.
                try {
                    when (item.getItemType()) {
                        MediaType2.DISC -> {
                            (item as Disc).setProductionYear(
                                result!!.getString(
                                    result!!.getColumnIndex("production_year")
                                ).toInt()
                            )
                            var discItemType: DiscItemType = DiscItemType.UNDEFINED
                            val index =
                                result!!.getColumnIndex("disc_item_type_id")
                            // getColumnIndex returns -1 when the column is absent, and the type
                            // then stays UNDEFINED.
                            if (index >= 0) {
                                discItemType =
                                    DiscItemType.LOOKUP.fromId(result!!.getInt(index))
                            }
                            (item as Disc).discTypes.add(discItemType)
                            (item as Disc).isIs3d =
                                result!!.getInt(result!!.getColumnIndex("is3D")) == 1
                            (item as Disc).boxSet.isBoxSetOnServer =
                                result!!.getInt(result!!.getColumnIndex("is_box_set_on_server")) == 1
                        }

                        MediaType2.MOVIE -> {
                            (item as MovieItem).setProductionYear(
                                result!!.getString(
                                    result!!.getColumnIndex("production_year")
                                ).toInt()
                            )
                            item.people.setType(result!!.getString(result!!.getColumnIndex("_type")))
                        }

                        MediaType2.TV_SERIES -> {
                            (item as TvSeries).people.setType(result!!.getString(result!!.getColumnIndex("_type")))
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

    fun loadDisc(disc: Disc): BaseCollectionItem {
        // The returned error is not checked. If no database is open the disc keeps its current
        // fields, and the related lists are still reloaded and saved.
        getDatabaseError()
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
                // The same id is bound twice. It matches local_id for local discs and id_on_server
                // for discs synced from the server.
                sb.append("WHERE (local_id = ? AND is_local = 1) OR (id_on_server = ? AND is_local = 0) ")
                // Grouping by rowid folds the one-row-per-genre join into a single row, with
                // genres joined by ", ".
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
                fillDiscFromCursor(disc, result!!)
            }
            result!!.close()
        }
        // Every collection is cleared before it is refilled, so reloading an already loaded disc
        // replaces its data instead of appending duplicates. These reloads and the final save run
        // even when no disc row matched.
        disc.people.categories.clear()
        disc.people.categories.addAll(getCategories(MediaType2.DISC, disc.position.toString()))
        disc.physicalDiscs.clear()
        disc.physicalDiscs.addAll(getDiscs(disc.position.toString())!!)
        disc.studios.clear()
        disc.studios.addAll(loadStudios(disc.position.toString()))
        disc.credits.items.clear()
        disc.credits.items.addAll(getPersonRoles(disc.idOnServer, MediaType2.DISC))
        disc.audioTracks.clear()
        disc.audioTracks.addAll(loadAudioTracks(disc.position.toString()))
        val temp = loadSubtitles(disc.idOnServer, disc.position.toString())
        disc.subtitles.items.clear()
        disc.subtitles.items.addAll(temp.items)
        disc.subtitles.enabled = temp.enabled
        disc.boxSet.discItems.clear()
        disc.boxSet.discItems.addAll(getDiscItemsByParent(disc.idOnServer))
        disc.discTypes.clear()
        disc.discTypes.addAll(loadDiscItemTypes(disc.position.toString()))
        disc.digitalCopies.clear()
        disc.digitalCopies.addAll(getDigitalCopyNames(disc.position.toString()))
        disc.regionCodes.clear()
        disc.regionCodes.addAll(getRegionCodes(disc.position.toString()))
        disc.highDynamicRanges.clear()
        disc.highDynamicRanges.addAll(getHighDynamicRanges(disc.position.toString()))
        disc.filePaths.clear()
        disc.filePaths.addAll(findMovieFiles(disc.idOnServer))
        disc.extraFilePaths.clear()
        disc.extraFilePaths.addAll(findMovieFileById(disc.people.id))
        disc.saveToDatabase()
        return disc
    }

    fun loadItems(
        itemTypes: ArrayList<MediaType2>,
        dataFields: ArrayList<ItemColumn>
    ): HashMap<String, BaseCollectionItem> {
        val items = HashMap<String, BaseCollectionItem>()
        val columns = ArrayList<ItemColumn>()
        // The caller's list is copied, so adding the id column never changes dataFields.
        columns.addAll(dataFields)
        // the id column is always needed to build the items
        if (!columns.contains(ItemColumn.ID_ON_SERVER)) {
            columns.add(ItemColumn.ID_ON_SERVER)
        }
        if (columns.size > 0) {
            val commonDataCursor = runQuery(buildCollectionQuery(itemTypes, columns))
            if (commonDataCursor != null) {
                while (commonDataCursor.moveToNext()) {
                    // collection_item_type holds the enum name, not an ordinal as in
                    // findItemsByPerson. An unknown name makes valueOf throw.
                    val itemType = MediaType2.valueOf(
                        commonDataCursor.getString(commonDataCursor.getColumnIndex("collection_item_type"))
                    )
                    val idOnServer =
                        commonDataCursor.getString(commonDataCursor.getColumnIndex(ItemColumn.ID_ON_SERVER.getAlias()))
                    val item: BaseCollectionItem = when (itemType) {
                        MediaType2.DISC -> Disc(idOnServer)
                        MediaType2.MOVIE -> MovieItem(idOnServer)
                        MediaType2.TV_SERIES -> TvSeries(idOnServer)
                        MediaType2.TV_SERIES_EPISODE -> TvSeriesEpisode(idOnServer)
                        else -> TODO("Not implemented for $itemType")
                    }
                    // The flag is checked against the caller's dataFields rather than the widened
                    // list, and it is set only on series.
                    if (item is TvSeries && dataFields.contains(ItemColumn.SEASONS_AND_EPISODES_INFO)) {
                        item.addDataField(ItemColumn.SEASONS_AND_EPISODES_INFO)
                    }
                    for (column in columns) {
                        // Columns without a cursor reader are selected but not copied into the
                        // item.
                        val reader = column.getCursorReader() ?: continue
                        reader(item, commonDataCursor)
                    }
                    // Rows that share a server id overwrite each other, and the last one read
                    // wins.
                    items[item.idOnServer] = item
                }
                commonDataCursor.close()
            }
        }
        return items
    }

    fun loadMovie(movie: MovieItem): BaseCollectionItem {
        getDatabaseError()
        var result: Cursor? = null
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) {
                // group_concat with no GROUP BY makes this an aggregate query. All genre rows
                // collapse into one, and SQLite still returns a single row, with nulls, when no
                // movie matches. The IMDB filter sits in the LEFT JOIN condition so that movies
                // without that remote are still returned.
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
        movie.people.categories.addAll(getCategories(MediaType2.MOVIE, movie.position.toString()))
        movie.credits.items.clear()
        movie.credits.items.addAll(getPersonRoles(movie.idOnServer, MediaType2.MOVIE))
        movie.productionCompanies.clear()
        movie.productionCompanies.addAll(loadProductionCompanies(movie.idOnServer))
        movie.productionCountries.clear()
        movie.productionCountries.addAll(loadProductionCountries(movie.idOnServer))
        movie.spokenLanguages.clear()
        movie.spokenLanguages.addAll(loadSpokenLanguages(movie.idOnServer))
        movie.filePaths.clear()
        movie.filePaths.addAll(findMovieFiles(movie.idOnServer))
        movie.extraFilePaths.clear()
        movie.extraFilePaths.addAll(findMovieFileById(movie.people.id))
        movie.saveToDatabase()
        return movie
    }

    /**
     * Collects ids from discs, then movies, then series. If a later query fails, the ids already
     * gathered are returned together with the message.
     */
    fun getIdsWithoutActors(): Pair<ArrayList<String>, String?> {
        val array = ArrayList<String>()
        val error = getDatabaseError()
        if (error != null) return Pair<ArrayList<String>, String?>(array, error)

        var queryError: String? = null
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) try {
                var result = db.rawQuery(
                    "SELECT id_on_server FROM disc_items WHERE " + ItemColumn.ACTUALLY_LOADED_ACTORS.getKey() + " == ?",
                    arrayOf("-2147483648")
                )
                if (result != null) {
                    while (result.moveToNext()) {
                        array.add(result.getString(0))
                    }
                    result.close()
                }
                result = db.rawQuery(
                    "SELECT id_on_server FROM movie_items WHERE " + ItemColumn.ACTUALLY_LOADED_ACTORS.getKey() + " == ?",
                    arrayOf("-2147483648")
                )
                if (result != null) {
                    while (result.moveToNext()) {
                        array.add(result.getString(0))
                    }
                    result.close()
                }
                result = db.rawQuery(
                    "SELECT id_on_server FROM serie_items WHERE " + ItemColumn.ACTUALLY_LOADED_ACTORS.getKey() + " == ?",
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

    val boxSetIds: ArrayList<String?>
        get() {
            getDatabaseError()
            val data = ArrayList<String?>()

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
     * Uses the same three-table scan as getIdsWithoutActors, but tests the completeness column.
     */
    fun getIdsIncomplete(): Pair<ArrayList<String>, String?> {
        val array = ArrayList<String>()
        val error = getDatabaseError()
        if (error != null) return Pair<ArrayList<String>, String?>(array, error)

        var queryError: String? = null
        synchronized(lock) {
            val db = getDatabase()
            if (db != null) try {
                var result = db.rawQuery(
                    "SELECT id_on_server FROM disc_items WHERE " + ItemColumn.COMPLETENESS.getKey() + " == ?",
                    arrayOf("-2147483648")
                )
                if (result != null) {
                    while (result.moveToNext()) {
                        array.add(result.getString(0))
                    }
                    result.close()
                }
                result = db.rawQuery(
                    "SELECT id_on_server FROM movie_items WHERE " + ItemColumn.COMPLETENESS.getKey() + " == ?",
                    arrayOf("-2147483648")
                )
                if (result != null) {
                    while (result.moveToNext()) {
                        array.add(result.getString(0))
                    }
                    result.close()
                }
                result = db.rawQuery(
                    "SELECT id_on_server FROM serie_items WHERE " + ItemColumn.COMPLETENESS.getKey() + " == ?",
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
     * When includeAny is set, the localized "any" label is always the first entry, ahead of the
     * stored names.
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
}
