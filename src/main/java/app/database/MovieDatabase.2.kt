package app.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import app.model.Country
import app.model.ItemColumn
import app.model.Language
import app.model.MediaType2
import app.model.MovieItem
import app.model.OwnershipStatus
import app.model.Studio
import app.model.Subtitle
import app.model.TrackList
import database.tasks.MigrationTask
import database.tasks.SyncTask
import dk.alvelor.mymovies3forandroidfree.R
import java.util.ArrayList
import java.util.HashMap

class MovieDatabase private constructor() {
    companion object {
        val instance = MovieDatabase()

        /**
         * This single lock guards every database read and write in this class, so cursor use from
         * different threads does not overlap.
         */
        private val lock = Any()
        private var databaseHelper: SyncTask? = null
        private var cacheHelper: MigrationTask? = null
        private var discsLoaded = false
    }

    @Suppress("JavaDoc")
    private fun fillMovieFromCursor(movie: MovieItem, cursor: Cursor) {
        // genres holds a comma-separated list. A null or empty value leaves the list empty,
        // because TextUtils.isEmpty accepts null.
        val genres = cursor.getString(cursor.getColumnIndex("genres"))
        val genresList = ArrayList<String>()
        if (!TextUtils.isEmpty(genres)) {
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
        // Flags are stored as integers, and only the value 1 counts as true. NULL reads as 0 and
        // so becomes false.
        movie.adult = adult == 1
        // getLong returns 0 for a NULL column, so nullable timestamps are checked first to keep
        // null distinct from zero. The same pattern is used for every date below.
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
        movie.setCountryWebsite(cursor.getString(cursor.getColumnIndex("country_website")))
        val parentalRatingId = cursor.getInt(cursor.getColumnIndex("country_parental_rating"))
        movie.getParentalRating().setRating(parentalRatingId)
        val parentalRatingDescription = cursor.getString(cursor.getColumnIndex("country_parental_description"))
        movie.getParentalRating().setDescription(parentalRatingDescription)
        movie.description = cursor.getString(cursor.getColumnIndex("description"))
        movie.setTagline(cursor.getString(cursor.getColumnIndex("sort_title")))
        movie.setTagline2(cursor.getString(cursor.getColumnIndex("tagline")))
        movie.youtubeTrailerId = cursor.getString(cursor.getColumnIndex("youtube_trailer_id"))
        val language = Language.fromCode(cursor.getString(cursor.getColumnIndex("language")))
        movie.setSettingsLanguage(language)
        // Cleared before refilling so that reusing a MovieItem does not accumulate stale fields.
        movie.englishFields.clear()
        // English field names are joined with "-=-". Each piece is mapped back through ItemColumn.
        val fields = cursor.getString(cursor.getColumnIndex("en_fields"))
        if (!TextUtils.isEmpty(fields)) {
            val fieldsSplit = fields.split("-=-")
            for (split in fieldsSplit) {
                movie.englishFields.add(ItemColumn.COMPANION.fromString(split))
            }
        }
        movie.getCollectionInfo().setCollectionNumber(cursor.getInt(cursor.getColumnIndex("_collection_num")))
        movie.getCollectionInfo().getLoan().setLentTo(cursor.getString(cursor.getColumnIndex("_lent_to")))
        if (cursor.isNull(cursor.getColumnIndex("_lent_due"))) {
            movie.getCollectionInfo().getLoan().setDueDate(null)
        } else {
            movie.getCollectionInfo().getLoan().setDueDate(cursor.getLong(cursor.getColumnIndex("_lent_due")))
        }
        if (cursor.isNull(cursor.getColumnIndex("_added_date"))) {
            movie.getCollectionInfo().setAddedDate(null)
        } else {
            movie.getCollectionInfo().setAddedDate(cursor.getLong(cursor.getColumnIndex("_added_date")))
        }
        movie.getCollectionInfo().setOnline(cursor.getInt(cursor.getColumnIndex("_online")) == 1)
        movie.getCollectionInfo().setTitle(cursor.getString(cursor.getColumnIndex("_title")))
        movie.getCollectionInfo().setSortTitle(cursor.getString(cursor.getColumnIndex("_sort_title")))
        movie.getCollectionInfo().setRating(cursor.getInt(cursor.getColumnIndex("_rating")))
        movie.getCollectionInfo().setLocation(cursor.getString(cursor.getColumnIndex("_location")))
        if (cursor.isNull(cursor.getColumnIndex("_purchase_date"))) {
            movie.getCollectionInfo().setPurchaseDate(null)
        } else {
            movie.getCollectionInfo().setPurchaseDate(cursor.getLong(cursor.getColumnIndex("_purchase_date")))
        }
        movie.getCollectionInfo().setPurchasePrice(cursor.getDouble(cursor.getColumnIndex("_purchase_price")))
        movie.getCollectionInfo().setPurchaseCurrency(cursor.getString(cursor.getColumnIndex("_purchase_curr")))
        movie.getCollectionInfo().setPurchasePlace(cursor.getString(cursor.getColumnIndex("_purchase_place")))
        if (cursor.isNull(cursor.getColumnIndex("_value_date"))) {
            movie.getCollectionInfo().setValueDate(null)
        } else {
            movie.getCollectionInfo().setValueDate(cursor.getLong(cursor.getColumnIndex("_value_date")))
        }
        movie.getCollectionInfo().setValuePrice(cursor.getDouble(cursor.getColumnIndex("_value_price")))
        movie.getCollectionInfo().setValueCurrency(cursor.getString(cursor.getColumnIndex("_value_curr")))
        movie.getCollectionInfo().setCondition(cursor.getString(cursor.getColumnIndex("_condition")))
        movie.getCollectionInfo().setNotes(cursor.getString(cursor.getColumnIndex("_notes")))
        movie.getCollectionInfo().setTags(cursor.getString(cursor.getColumnIndex("_tags")))
        val excludeOnlineCollectionInt = cursor.getInt(
                cursor.getColumnIndex("_exclude_online_collection"))
        val excludeOnlineCollection = excludeOnlineCollectionInt == 1
        movie.getCollectionInfo().setExcludeOnlineCollection(excludeOnlineCollection)
        val invisibleToFriendsInt = cursor.getInt(cursor.getColumnIndex("_invisible_to_friends"))
        val invisibleToFriends = invisibleToFriendsInt == 1
        movie.getCollectionInfo().setInvisibleToFriends(invisibleToFriends)
        movie.getCollectionInfo().setType(cursor.getString(cursor.getColumnIndex("_type")))
        val discConnectedInt = cursor.getInt(
                cursor.getColumnIndex("_disc_connected"))
        val discConnected = discConnectedInt == 1
        movie.getCollectionInfo().setDiscConnected(discConnected)
        val onlyOnDiscInt = cursor.getInt(
                cursor.getColumnIndex("_only_on_disc_item"))
        val onlyOnDisc = onlyOnDiscInt == 1
        movie.getCollectionInfo().setOnlyOnDiscItem(onlyOnDisc)
        val country = Country.fromName(cursor.getString(cursor.getColumnIndex("country_name")))
        movie.setSettingsCountry(country)
        // The genre names are replaced, not appended to, so the item holds exactly the parsed
        // list.
        movie.getGenres().getNames().clear()
        movie.getGenres().getNames().addAll(genresList)
        // A missing IMDB id is stored as an empty string, so the "IMDB" key is always present in
        // remotes.
        val imdbId = if (cursor.isNull(cursor.getColumnIndex("imdb_id"))) "" else cursor.getString(
                cursor.getColumnIndex("imdb_id"))
        movie.remotes.put("IMDB", imdbId)
        movie.getCollectionInfo().setGroup(OwnershipStatus.COMPANION.fromName(cursor.getString(cursor.getColumnIndex("group_name"))))
        movie.getCollectionInfo().getCalroLia().clear()
        // Watched events come from a separate lookup rather than this cursor. The flag set next
        // records that they are now present.
        movie.getCollectionInfo().getCalroLia().addAll(getCalroLia(movie))
        movie.getCollectionInfo().setCalroLiaLoaded(true)
        movie.getCastInfo().setActorsCount(cursor.getInt(cursor.getColumnIndex("actors_count")))
    }

    @Suppress("JavaDoc")
    private fun loadProductionCompanies(movieIdOnServer: String): ArrayList<String> {
        getDatabaseError()
        val movieProductionCompanies = ArrayList<String>()
        // The query runs under the shared lock. If no database is available, the result is an
        // empty list.
        synchronized(lock) {
            val database = instance.getDatabase()
            if (database != null) {
                // Rows are returned in their stored sort order. Only rows whose joined movie has
                // this server id are kept.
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

    @Suppress("JavaDoc")
    private fun loadProductionCountries(movieIdOnServer: String): ArrayList<Country> {
        getDatabaseError()
        val movieProductionCountries = ArrayList<Country>()
        synchronized(lock) {
            val database = instance.getDatabase()
            if (database != null) {
                // Same pattern as production companies: ordered by sort, empty when nothing
                // matches or no database exists.
                var cursor = database
                        .rawQuery(("SELECT production_countries.name AS name " +
                                "FROM production_countries " +
                                "LEFT JOIN movie_items ON movie_items.rowid = production_countries.movie_item_id " +
                                "WHERE id_on_server = ? " +
                                "ORDER BY sort ASC"), arrayOf(movieIdOnServer))
                if (cursor != null) {
                    while (cursor!!.moveToNext()) {
                        val country = cursor!!.getString(0)
                        // Country names are mapped to the enum, so every stored name becomes a
                        // Country value.
                        movieProductionCountries.add(Country.fromName(country))
                    }
                    cursor.close()
                }
            }
        }
        return movieProductionCountries
    }

    @Suppress("JavaDoc")
    private fun loadSpokenLanguages(idOnServer: String): ArrayList<Language> {
        getDatabaseError()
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
                        // Each stored name is mapped through Language.fromName.
                        spokenLanguages.add(Language.fromName(name))
                    }
                    cursor.close()
                }
            }
        }
        return spokenLanguages
    }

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
        // Only the first matching row is used. No row, or no database, gives an empty list.
        if (cursor != null && cursor!!.moveToNext()) {
            val paths = cursor!!.getString(cursor!!.getColumnIndex(field))
            if (paths != null) {
                // The stored value is a flat run of name##type##path triples. For example,
                // "A##dvd##/x##B##" splits to [A, dvd, /x, B, ""]. Dropping the trailing empty
                // strings leaves 4 entries, so one map is built and the incomplete "B" is ignored.
                val splitList = paths.split("##")
                val split = splitList.dropLastWhile { it.isEmpty() }.toTypedArray()
                var i = 0
                // The loop stops when fewer than three entries remain, so a partial trailing
                // triple is never read.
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
                                     columnFilter: ArrayList<ItemColumn>): SqlQuery {
        val selectBuilder = StringBuilder()

        if (itemTypesToFetch.contains(MediaType2.DISC)) {
            selectBuilder.append("SELECT ")
            for (column in columnFilter) {
                if (column.itemTypes.contains(MediaType2.DISC)) {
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
                    // Columns this item type lacks are filled with NULL, so this SELECT can sit
                    // beside the others under UNION ALL. UNION ALL requires every SELECT to have
                    // the same number of columns, matched by position.
                    selectBuilder.append("NULL AS ${column.columnName}, ")
                }
            }
            // This literal column closes every SELECT list, which is why each earlier entry ends
            // with ", ". It also tags each row of the combined result with the item type it came
            // from.
            selectBuilder.append("\"${MediaType2.DISC.name}\" AS collection_item_type ")

            selectBuilder.append("FROM disc_items ")
            if (columnFilter.contains(ItemColumn.GROUP)) {
                // The join is added only when GROUP is requested, because only then does the
                // select list refer to groups.name_internal.
                selectBuilder.append("LEFT JOIN groups ON groups.rowid = disc_items.${ItemColumn.GROUP.key} ")
            }
        }

        if (itemTypesToFetch.contains(MediaType2.TV_SERIES)) {
            // UNION ALL is only needed when a disc SELECT already precedes this one. It keeps
            // duplicate rows rather than merging them.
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
                        ItemColumn.SETTINGS_COUNTRY -> {
                            selectBuilder.append("countries.name AS ${column.columnName}, ")
                        }
                        else -> {
                            selectBuilder.append("${column.key} AS ${column.columnName}, ")
                        }
                    }
                } else {
                    // The NULL placeholder keeps this SELECT's column positions in step with the
                    // disc and movie SELECTs it is combined with.
                    selectBuilder.append("NULL AS ${column.columnName}, ")
                }
            }
            selectBuilder.append("\"${MediaType2.TV_SERIES.name}\" AS collection_item_type ")

            selectBuilder.append("FROM serie_items ")

            if (columnFilter.contains(ItemColumn.GROUP)) {
                selectBuilder.append("LEFT JOIN groups ON groups.rowid = serie_items.${ItemColumn.GROUP.key} ")
            }

            if (columnFilter.contains(ItemColumn.SETTINGS_COUNTRY)) {
                // Needed only when SETTINGS_COUNTRY is selected, since that column reads
                // countries.name.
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
                        ItemColumn.IMDB -> {
                            selectBuilder.append("remotes.id AS ${column.columnName}, ")
                        }
                        else -> {
                            selectBuilder.append("${column.key} AS ${column.columnName}, ")
                        }
                    }
                } else if (column != ItemColumn.SEASONS_AND_EPISODES_INFO) {
                    // The NULL placeholder keeps the movie SELECT's column positions in step with
                    // the other SELECTs in the union.
                    selectBuilder.append("NULL AS ${column.columnName}, ")
                }
            }
            selectBuilder.append("\"${MediaType2.MOVIE.name}\" AS collection_item_type ")

            selectBuilder.append("FROM movie_items ")

            if (columnFilter.contains(ItemColumn.GROUP)) {
                selectBuilder.append("LEFT JOIN groups ON groups.rowid = movie_items.${ItemColumn.GROUP.key} ")
            }

            if (columnFilter.contains(ItemColumn.IMDB)) {
                // The remote name is tested in the ON clause rather than in WHERE. That way a
                // movie with no IMDB remote still yields a row, with NULL in that column.
                selectBuilder.append("LEFT JOIN remotes ON remotes.movie_item_id = movie_items.rowid AND remotes.name = 'IMDB' ")
            }

            if (columnFilter.contains(ItemColumn.SETTINGS_COUNTRY)) {
                selectBuilder.append("LEFT JOIN countries ON countries.rowid = movie_items.${ItemColumn.SETTINGS_COUNTRY.key} ")
            }
        }

        val query = selectBuilder.toString()
        // The query takes no bound parameters. Every piece of it comes from enum keys and names.
        val args = ArrayList<String>()
        return SqlQuery(query, args)
    }

    @Suppress("JavaDoc")
    private fun loadStudios(discIdOnServer: String): ArrayList<Studio> {
        getDatabaseError()
        val movieStudios = ArrayList<Studio>()
        synchronized(lock) {
            val database = instance.getDatabase()
            if (database != null) {
                // The query has no ORDER BY, so studios come back in whatever order the database
                // returns them.
                var cursor = database
                        .rawQuery("SELECT name FROM studios WHERE disc_item_id = ?",
                                arrayOf(discIdOnServer))
                if (cursor != null) {
                    while (cursor!!.moveToNext()) {
                        val studio = Studio()
                        studio.setName(cursor.getString(cursor.getColumnIndex("name")))
                        movieStudios.add(studio)
                    }
                    cursor.close()
                }
            }
        }
        return movieStudios
    }

    @Suppress("JavaDoc")
    private fun loadSubtitles(idOnServer: String, discIdOnServer: String): TrackList {
        getDatabaseError()
        val trackList = TrackList()
        synchronized(lock) {
            val database = instance.getDatabase()
            if (database != null) {
                // Subtitle rows are keyed by the disc's server id, while the flag below is read by
                // the item's own server id.
                var cursor = database
                        .rawQuery("SELECT name FROM subtitles WHERE disc_item_id = ?",
                                arrayOf(discIdOnServer))
                if (cursor != null) {
                    while (cursor!!.moveToNext()) {
                        val lang = Language.fromName(cursor.getString(cursor.getColumnIndex("name")))
                        val subtitle = Subtitle()
                        subtitle.setLanguage(lang)
                        trackList.getItems().add(subtitle)
                    }
                    cursor.close()
                }
                var cursor2 = database
                        .rawQuery("SELECT is_no_subtitles FROM disc_items WHERE id_on_server = ?",
                                arrayOf(idOnServer))
                if (cursor2 != null) {
                    // The flag is only set when a matching disc row exists. Otherwise the
                    // TrackList keeps its default.
                    if (cursor2!!.moveToNext()) {
                        trackList.setEnabled(cursor2!!.getInt(0) == 1)
                    }
                    cursor2.close()
                }
            }
        }
        return trackList
    }

    @Suppress("JavaDoc")
    private fun populateCountries(context: Context) {
        getDatabaseError()
        var populateNeeded = false
        synchronized(lock) {
            val database = instance.getDatabase()
            var cursor: Cursor? = null
            if (database != null) {
                // A count of exactly one Neutral row is taken to mean the table is already filled.
                // Zero or duplicates trigger a full rebuild.
                cursor = database.rawQuery(("SELECT COUNT(*) " +
                        "FROM countries " +
                        "WHERE name = '${Country.NEUTRAL.innerName}'"), null)
            }
            if (cursor != null) {
                // COUNT(*) always returns exactly one row, so moveToFirst is not checked.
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
                        // The table is cleared first so the rebuild cannot leave duplicate country
                        // rows.
                        database.delete("countries", null, null)
                        for (country in Country.values()) {
                            val values = ContentValues()
                            // UNDEFINED is never stored as a row.
                            if (country === Country.UNDEFINED) {
                                continue
                            }
                            if (country === Country.ANY) {
                                // ANY is stored under the fixed name "Any" rather than its
                                // innerName, with a localized label.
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
                        // Without this call, endTransaction rolls back. Any exception therefore
                        // leaves the countries table as it was before the delete.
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

}
