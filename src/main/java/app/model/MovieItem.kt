/*
 * Loads and stores one movie in the local catalogue database and works out how complete its data
 * is. The data lives in the movie_items row plus child tables: persons, categories,
 * watched_events, items_genres, remotes, production_companies, production_countries and
 * spoken_languages. deserialize finds the row id by idOnServer, refills the N:M lists from their
 * tables and reads the remaining simple columns with one query from buildSelectQuery. serialize
 * takes the database lock and runs saveToDatabase first, so the stored completeness matches the
 * data. It then either updates the requested fields of an existing row or inserts a full new row
 * with its child rows, inside one transaction. The shared field position carries the row id from
 * the lookup to every child-table statement.
 */
package app.model

import android.text.TextUtils
import android.util.Log
import app.core.MediaUtils
import app.database.MovieDatabase
import app.database.SearchRequest

/**
 * MediaType2.MOVIE is passed to the base class. The column loops below only handle an ItemColumn
 * whose itemTypes include MOVIE.
 */
class MovieItem(itemId: String) : BaseCollectionItem(itemId, MediaType2.MOVIE) {

    /**
     * Returns, in a fixed order, the fields that still lack data. Each value is checked against
     * its own empty marker: zero or negative numbers, null or empty strings, empty lists, or a
     * release date that MediaUtils.isValidTimestamp rejects. Example: a movie with everything
     * filled except budget 0, and with TAGLINE in englishFields, returns BUDGET then TAGLINE.
     */
    override fun getMovieFields(): ArrayList<MovieField> {
        val list = arrayListOf<MovieField>()
        if (status.isNullOrEmpty())
            list.add(MovieField.STATUS)
        if (budget <= 0)
            list.add(MovieField.BUDGET)
        if (revenue <= 0)
            list.add(MovieField.REVENUE)
        // count holds the running time. serialize writes it to the RUNNING_TIME column.
        if (count <= 0)
            list.add(MovieField.RUNNING_TIME)
        if (!hasProductionYear())
            list.add(MovieField.PRODUCTION_YEAR)
        if (originalTitle.isNullOrEmpty())
            list.add(MovieField.ORIGINAL_TITLE)
        if (genres.names.isEmpty())
            list.add(MovieField.GENRES)
        if (productionCompanies.isEmpty())
            list.add(MovieField.PRODUCTION_COMPANIES)
        if (productionCountries.isEmpty())
            list.add(MovieField.PRODUCTION_COUNTRIES)
        if (spokenLanguages.isEmpty())
            list.add(MovieField.SPOKEN_LANGUAGES)
        // A parentalRating.value of 0 or below is listed as missing here.
        if (parentalRating.value <= 0)
            list.add(MovieField.PARENTAL_RATING)
        if (countryWebsite.isNullOrEmpty())
            list.add(MovieField.WEBSITE)
        if (!MediaUtils.isValidTimestamp(countryReleaseDate))
            list.add(MovieField.RELEASE_DATE)
        // Description and tagline are also listed when their column appears in englishFields, even
        // if the text is filled.
        if (description.isNullOrEmpty() || englishFields.contains(ItemColumn.DESCRIPTION))
            list.add(MovieField.DESCRIPTION)
        // TITLE is listed when either title or sortTitle is empty, so one MovieField covers both.
        if (title.isNullOrEmpty() || sortTitle.isNullOrEmpty())
            list.add(MovieField.TITLE)
        if (tagline2.isNullOrEmpty() || englishFields.contains(ItemColumn.TAGLINE))
            list.add(MovieField.TAGLINE)
        if (youtubeTrailerId.isNullOrEmpty())
            list.add(MovieField.YOUTUBE_TRAILER_ID)
        return list
    }


    /**
     * A year counts only when it is positive and is neither 1900 nor 1753, which are treated as no
     * year. Examples: the default -1 gives false, 1753 gives false, 1999 gives true.
     */
    fun hasProductionYear(): Boolean {
        return productionYear > 0 && productionYear != 1900 && productionYear != 1753
    }

    /**
     * True as soon as any one country-dependent value is present: a valid release timestamp, a
     * parental rating with an index, or a non-empty website.
     */
    fun hasCountryData(): Boolean {
        return MediaUtils.isValidTimestamp(countryReleaseDate) || parentalRating.hasIndex() || !TextUtils.isEmpty(countryWebsite)
    }

    // posters
    val versions = arrayListOf<Poster>()
    /**
     * Stored in the POSTER_HASH column. The update path writes the literal NO_POSTER when this is
     * null or empty, and the insert path writes it as it stands.
     */
    var posterHash: String? = null
    /**
     * Picks the poster to show. The first user-selected poster met in the list wins at once, even
     * if a higher-rated one came earlier. Otherwise the highest rating wins. Returns null only for
     * an empty list.
     */
    val preferredPoster: Poster?
        get() {
            var priority = Int.MIN_VALUE
            var chosenPoster: Poster? = null
            for (p in versions) {
                if (p.isUserSelected) {
                    chosenPoster = p
                    break
                } else if (p.rating > priority) {
                    priority = p.rating
                    chosenPoster = p
                }
            }
            // With a non-empty list this only happens when every rating equals Int.MIN_VALUE,
            // since any other rating beats the starting priority.
            if (chosenPoster == null && versions.isNotEmpty()) {
                chosenPoster = versions[0]
            }
            return chosenPoster
        }

    // global
    var originalTitle: String? = null
    /**
     * Budget, revenue and production year start at -1 for unknown. The score treats any budget or
     * revenue of 0 or more as present.
     */
    var budget: Long = -1
    var revenue: Long = -1
    var productionYear: Int = -1
    var status: String? = null
    /**
     * Stored as 1 or 0 in the ADULT column.
     */
    var adult: Boolean = false
    val productionCompanies = arrayListOf<String>()
    val productionCountries = arrayListOf<Country>()
    val spokenLanguages = arrayListOf<Language>()
    var languageDataChanged: Long? = null
    var languageEnglishDataChanged: Long? = null
    private var flag: Boolean = false

    // country
    var countryWebsite: String? = null
    /**
     * Nullable timestamp. The score counts any non-null value, while getMovieFields and
     * hasCountryData ask MediaUtils.isValidTimestamp.
     */
    var countryReleaseDate: Long? = null
    /**
     * A val whose contents are replaced through copyFrom. Its value and description go to separate
     * columns, and a value above -1 earns 8 score points.
     */
    val parentalRating = PlaylistSlot()
    /**
     * Saved by name and turned into a countries row id by a subselect. It is read back by name
     * through the countries_for_setting join in buildSelectQuery.
     */
    var settingsCountry = Country.UNDEFINED
    /**
     * Null change stamps are bound as SQL NULL by the update path. The insert path passes them
     * through MovieDatabase.formatId.
     */
    var countryDataChanged: Long? = null
    var countryNeutralDataChanged: Long? = null
    /**
     * Stored in one column as the entries joined with the separator -=-.
     */
    val neutralDataFields = ArrayList<ItemColumn>()

    // language
    var settingsLanguage = Language.UNDEFINED
    /**
     * Holds the tagline. It is written to the TAGLINE column and worth 5 score points.
     */
    var tagline2: String? = null
    /**
     * Written to the YOUTUBE_TRAILER column and worth 10 score points.
     */
    var youtubeTrailerId: String? = null
    /**
     * Stored joined with -=-. A DESCRIPTION or TAGLINE entry here makes getMovieFields report that
     * field as missing.
     */
    val englishFields = ArrayList<ItemColumn>()

    // remote ids
    val remotes = HashMap<String, String>()

    /**
     * Builds one SELECT for the simple columns, aliasing each to field.columnName so the loaders can
     * read it by that name. Fields that are not for movies, or have an empty key, add nothing. At
     * least one field must add a column, because the trim below always removes two characters.
     */
    private fun buildSelectQuery(fields: ArrayList<ItemColumn>): SearchRequest {
        val query = StringBuilder()
        query.append("SELECT ")
        for (field in fields) {
            // Columns whose itemTypes lack MOVIE add nothing to the select list.
            if (field.itemTypes.contains(MediaType2.MOVIE)) {
                when (field) {
                    // GROUP, SETTINGS_COUNTRY and IMDB read a name from a joined table rather than
                    // the stored id, so each needs its LEFT JOIN below. ROWID is qualified with
                    // movie_items because the joined tables have their own rowid.
                    ItemColumn.GROUP -> query.append("groups.name_internal AS ${field.columnName}, ")
                    ItemColumn.SETTINGS_COUNTRY -> query.append("countries_for_setting.name AS ${field.columnName}, ")
                    ItemColumn.ROWID -> query.append("movie_items.${field.key} AS ${field.columnName}, ")
                    ItemColumn.IMDB -> query.append("remotes.id AS ${field.columnName}, ")
                    else -> if (!TextUtils.isEmpty(field.key)) {
                        query.append("${field.key} AS ${field.columnName}, ")
                    }
                }
            }
        }
        // Strips the comma and space left after the last column.
        query.deleteCharAt(query.length - 1) // ' '
        query.deleteCharAt(query.length - 1) // ','
        query.append(" ")
        query.append("FROM movie_items ")
        // LEFT JOIN keeps the movie row when no group, IMDB remote or country matches; the joined
        // column is then NULL.
        if (fields.contains(ItemColumn.GROUP)) {
            query.append("LEFT JOIN groups ON groups.rowid = movie_items.${ItemColumn.GROUP.key} ")
        }
        if (fields.contains(ItemColumn.IMDB)) {
            // Only remotes named IMDB are joined, so other remote ids cannot add rows here.
            query.append("LEFT JOIN remotes ON remotes.movie_item_id = movie_items.rowid AND remotes.name = 'IMDB' ")
        }
        if (fields.contains(ItemColumn.SETTINGS_COUNTRY)) {
            query.append("LEFT JOIN countries AS countries_for_setting ON movie_items.${ItemColumn.SETTINGS_COUNTRY.key} = countries_for_setting.ROWID ")
        }
        // GROUP BY movie_items.rowid folds the result to one row per movie even if a join matches
        // several rows. idOnServer is the only bound argument. Example: fields GROUP alone give
        // SELECT groups.name_internal AS its columnName FROM movie_items LEFT JOIN groups ON ...
        // WHERE id_on_server = ? GROUP BY movie_items.rowid.
        query.append("WHERE id_on_server = ? ").append("GROUP BY movie_items.rowid")
        return SearchRequest(query.toString(), arrayListOf(idOnServer))
    }

    /**
     * Reloads the requested fields into this object. Returns null on success or the exception
     * message on failure. Fields kept in child tables are filled first and dropped from a working
     * list. The rest are read in one query and applied by each field's loader to the first result
     * row. It ends with saveToDatabase, so the score and missing-field lists match what was
     * loaded.
     */
    override fun deserialize(dataFields: ArrayList<ItemColumn>): String? {
        try {
            // A copy, so dropping handled fields never changes the caller's list.
            val missingFields = ArrayList(dataFields)
            val db = MovieDatabase
            // position must hold the row id before the child queries below, since each filters on
            // movie_item_id = position.
            position =
                db.getRowId(MediaType2.MOVIE, idOnServer) // fetch the id in the local database

            // special fields
            if (missingFields.contains(ItemColumn.WATCHED_EVENTS)) {
                // Cleared first so a reload replaces the events instead of appending. If runQuery
                // returns null the block is skipped and the list stays empty.
                people.watchedEvents.clear()
                val query = "SELECT * FROM watched_events WHERE movie_item_id = ?"
                val args = arrayListOf(position.toString())
                val request = SearchRequest(query, args)
                db.runQuery(request)?.run {
                    // Column indexes are looked up once, before the rows are walked.
                    val indexDateTimestamp = getColumnIndex("date")
                    val indexDescription = getColumnIndex("name")
                    val indexNotes = getColumnIndex("notes")
                    val indexHow = getColumnIndex("how")
                    val indexBefore = getColumnIndex("before")
                    while (moveToNext()) {
                        val event = WatchedEvent()
                        // A NULL date, or one that MediaUtils.isValidTimestamp rejects, becomes
                        // null.
                        event.dateTimestamp = if (isNull(indexDateTimestamp)) null else getLong(indexDateTimestamp).takeIf { MediaUtils.isValidTimestamp(it) }
                        event.name = getString(indexDescription)
                        event.notes = getString(indexNotes)
                        event.how = getString(indexHow)
                        // before is stored as 1 or 0, matching what serialize writes.
                        event.before = getInt(indexBefore) == 1
                        people.watchedEvents.add(event)
                    }
                    close()
                }
                missingFields.remove(ItemColumn.WATCHED_EVENTS)
            }
            if (missingFields.contains(ItemColumn.CATEGORIES)) {
                people.categories.clear()
                val query = "SELECT name FROM categories WHERE movie_item_id = ?"
                val args = arrayListOf(position.toString())
                val request = SearchRequest(query, args)
                db.runQuery(request)?.also { cursor ->
                    val indexName = cursor.getColumnIndex("name")
                    while (cursor.moveToNext()) {
                        // Null or empty category names are skipped; duplicates are kept.
                        cursor.getString(indexName)?.takeIf { it.isNotEmpty() }
                            ?.also { people.categories.add(it) }
                    }
                    cursor.close()
                }
                missingFields.remove(ItemColumn.CATEGORIES)
            }
            if (missingFields.contains(ItemColumn.PERSONS)) {
                credits.persons.clear()
                val query = "SELECT name, type, role FROM persons WHERE movie_item_id = ?"
                val args = arrayListOf(position.toString())
                val request = SearchRequest(query, args)
                db.runQuery(request)?.also { cursor ->
                    val indexName = cursor.getColumnIndex("name")
                    val indexRole = cursor.getColumnIndex("role")
                    val indexType = cursor.getColumnIndex("type")
                    while (cursor.moveToNext()) {
                        val person = SearchFilter()
                        person.fullName = cursor.getString(indexName)
                        person.title = cursor.getString(indexRole)
                        // type holds the PersonRole ordinal that serialize writes, so reordering
                        // PersonRole changes the meaning of stored rows. An ordinal outside the
                        // enum throws, and deserialize then returns the message.
                        person.role = SearchFilter.PersonRole.values()[cursor.getInt(indexType)]
                        credits.persons.add(person)
                    }
                    cursor.close()
                }
                missingFields.remove(ItemColumn.PERSONS)
            }
            if (missingFields.contains(ItemColumn.GENRES)) {
                genres.clear()
                // The subquery turns this movie's items_genres links into genre names.
                val query =
                    "SELECT name FROM genres WHERE ROWID IN (SELECT genre_id FROM items_genres WHERE movie_item_id = ?)"
                val args = arrayListOf(position.toString())
                val request = SearchRequest(query, args)
                db.runQuery(request)?.also { cursor ->
                    val indexName = cursor.getColumnIndex("name")
                    while (cursor.moveToNext()) {
                        genres.names.add(cursor.getString(indexName))
                    }
                    cursor.close()
                }
                missingFields.remove(ItemColumn.GENRES)
            }
            // these lists are not read back here
            if (missingFields.contains(ItemColumn.PRODUCTION_COMPANIES)) {
                // Dropping these keeps buildSelectQuery from treating them as simple columns.
                missingFields.remove(ItemColumn.PRODUCTION_COMPANIES)
            }
            if (missingFields.contains(ItemColumn.PRODUCTION_COUNTRIES)) {
                missingFields.remove(ItemColumn.PRODUCTION_COUNTRIES)
            }
            if (missingFields.contains(ItemColumn.SPOKEN_LANGUAGES)) {
                missingFields.remove(ItemColumn.SPOKEN_LANGUAGES)
            }

            // the remaining simple columns are read with one query
            if (missingFields.size > 0) {
                // Only the first result row is used. If no row matches idOnServer, no loader runs
                // and the simple fields keep their current values.
                val request = buildSelectQuery(missingFields)
                db.runQuery(request)?.also { cursor ->
                    if (cursor.moveToNext()) {
                        for (df in missingFields) {
                            // Fields without a loader are passed over.
                            val lambda = df.loader ?: continue
                            lambda(this, cursor)
                        }
                    }
                    cursor.close()
                }
            }

            // Recomputes files.count and the missing-field lists from the values just loaded.
            saveToDatabase()

        } catch (ex: Exception) {
            // Any Exception ends the load with its message. Fields filled before the failure keep
            // their new values and the score is not recomputed.
            return ex.message
        }
        return null
    }

    /**
     * MovieItem fields are copied only when the source is a MovieItem, and otherwise only the base
     * fields are. The list fields are vals, so they are cleared and refilled. Each poster is added
     * through its copy().
     */
    override fun copyFrom(item: BaseCollectionItem) {
        // Base fields are copied first, whatever the source type.
        super.copyFrom(item)

        if (item is MovieItem) {
            originalTitle = item.originalTitle
            budget = item.budget
            revenue = item.revenue
            productionYear = item.productionYear
            status = item.status
            adult = item.adult
            countryReleaseDate = item.countryReleaseDate
            countryWebsite = item.countryWebsite
            settingsCountry = item.settingsCountry
            // parentalRating is a val, so its contents are copied into the existing object.
            parentalRating.copyFrom(item.parentalRating)
            countryDataChanged = item.countryDataChanged
            countryNeutralDataChanged = item.countryNeutralDataChanged
            neutralDataFields.clear()
            neutralDataFields.addAll(item.neutralDataFields)
            tagline2 = item.tagline2
            youtubeTrailerId = item.youtubeTrailerId
            settingsLanguage = item.settingsLanguage
            languageDataChanged = item.languageDataChanged
            remotes.clear()
            remotes.putAll(item.remotes)
            productionCompanies.clear()
            productionCompanies.addAll(item.productionCompanies)
            productionCountries.clear()
            productionCountries.addAll(item.productionCountries)
            spokenLanguages.clear()
            spokenLanguages.addAll(item.spokenLanguages)
            flag = item.flag
            languageEnglishDataChanged = item.languageEnglishDataChanged
            englishFields.clear()
            englishFields.addAll(item.englishFields)
            versions.clear()
            // The list is cleared first, so this item ends with one copy for each source poster,
            // in the same order.
            item.versions.forEach { src -> versions.add(src.copy()) }
            posterHash = item.posterHash
        }
    }

    // computes the completeness score and collects the missing fields
    override fun saveToDatabase() {
        // max score = 100
        // production year 2
        // actors 15
        // director 3
        files.reset() // reset the score and the lists of missing fields

        // production year
        if (hasProductionYear()) {
            // Each present value adds its weight to files.count, and each absent one adds its
            // ItemColumn to a list. Global data goes to actorFields, country data to
            // directorFields and language data to writerFields. The weights in this method add up
            // to 100.
            files.count += 2
        } else {
            files.actorFields.add(ItemColumn.PRODUCTION_YEAR)
        }

        // actors
        // 1+: 5 point
        // 6+: 5 point
        // 10+: 5 point
        if (credits.complete || credits.count > 0) {
            // Actors earn three steps of 5 points: at least one, more than 5, and 10 or more.
            // credits.complete earns all three. Example: 7 actors, not complete, give 10 points,
            // ACTORS_COUNT once in actorFields, and hasActorsOver11 set.
            files.count += 5
        } else {
            // The contains check lists ACTORS_COUNT only once when several steps fail.
            if (!files.actorFields.contains(ItemColumn.ACTORS_COUNT)) {
                files.actorFields.add(ItemColumn.ACTORS_COUNT)
            }
            files.hasActors1To5 = true
        }
        if (credits.complete || credits.count > 5) {
            files.count += 5
        } else {
            if (!files.actorFields.contains(ItemColumn.ACTORS_COUNT)) {
                files.actorFields.add(ItemColumn.ACTORS_COUNT)
            }
            files.hasActors6To10 = true
        }
        if (credits.complete || credits.count >= 10) {
            files.count += 5
        } else {
            if (!files.actorFields.contains(ItemColumn.ACTORS_COUNT)) {
                files.actorFields.add(ItemColumn.ACTORS_COUNT)
            }
            files.hasActorsOver11 = true
        }

        // writers and directors
        val writers = credits.persons.filter { person -> person.role == SearchFilter.PersonRole.SCREEN_WRITER }
        // Writers and directors are found by PersonRole in credits.persons. SERVICE_FIELD_WRITER
        // and SERVICE_FIELD_DIRECTOR stand for them in the missing list.
        if (writers.isNotEmpty()) {
            files.count += 2
        } else {
            files.actorFields.add(ItemColumn.SERVICE_FIELD_WRITER)
        }
        val directors = credits.persons.filter { person -> person.role == SearchFilter.PersonRole.DIRECTOR }
        if (directors.isNotEmpty()) {
            files.count += 3
        } else {
            files.actorFields.add(ItemColumn.SERVICE_FIELD_DIRECTOR)
        }

        // duration
        if (count > 0) {
            // count is the running time, as in getMovieFields.
            files.count += 2
        } else {
            files.actorFields.add(ItemColumn.RUNNING_TIME)
        }

        // other
        if (status.isNullOrEmpty().not()) {
            files.count += 1
        } else {
            files.actorFields.add(ItemColumn.STATUS)
        }
        if (budget >= 0) {
            // Budget and revenue score at 0 and up, so only negative values such as the default -1
            // are listed.
            files.count += 1
        } else {
            files.actorFields.add(ItemColumn.BUDGET)
        }
        if (revenue >= 0) {
            files.count += 1
        } else {
            files.actorFields.add(ItemColumn.REVENUE)
        }
        if (genres.names.size > 0) {
            // Genres, production companies, countries and languages score as soon as their list
            // has one entry.
            files.count += 3
        } else {
            files.actorFields.add(ItemColumn.GENRES)
        }
        if (productionCompanies.size > 0) {
            files.count += 2
        } else {
            files.actorFields.add(ItemColumn.PRODUCTION_COMPANIES)
        }

        if (originalTitle.isNullOrEmpty().not()) {
            files.count += 2
        } else {
            files.actorFields.add(ItemColumn.ORIGINAL_TITLE)
        }
        if (productionCountries.size > 0) {
            files.count += 2
        } else {
            files.actorFields.add(ItemColumn.PRODUCTION_COUNTRIES)
        }
        if (spokenLanguages.size > 0) {
            files.count += 2
        } else {
            files.actorFields.add(ItemColumn.SPOKEN_LANGUAGES)
        }

        // country
        if (parentalRating.value > -1) {
            // A value of 0 scores; only -1 and below are missing.
            files.count += 8
        } else {
            files.directorFields.add(ItemColumn.COUNTRY_PARENTAL_RATING)
        }
        if (countryWebsite.isNullOrEmpty().not()) {
            files.count += 2
        } else {
            files.directorFields.add(ItemColumn.COUNTRY_WEBSITE)
        }
        if (countryReleaseDate != null) {
            // Any non-null release date scores, whether or not it is a valid timestamp.
            files.count += 2
        } else {
            files.directorFields.add(ItemColumn.COUNTRY_RELEASE_DATE)
        }

        // language
        if (title.isNullOrEmpty().not()) {
            // Language data carries half the weight: title 10, sort title 5, trailer 10, tagline
            // 5, description 20.
            files.count += 10
        } else {
            files.writerFields.add(ItemColumn.TITLE)
        }
        if (sortTitle.isNullOrEmpty().not()) {
            files.count += 5
        } else {
            files.writerFields.add(ItemColumn.SORT_TITLE)
        }
        if (youtubeTrailerId.isNullOrEmpty().not()) {
            files.count += 10
        } else {
            files.writerFields.add(ItemColumn.YOUTUBE_TRAILER)
        }
        if (tagline2.isNullOrEmpty().not()) {
            files.count += 5
        } else {
            files.writerFields.add(ItemColumn.TAGLINE)
        }
        if (description.isNullOrEmpty().not()) {
            // englishFields is not checked here, so a filled description scores even when it is
            // listed there.
            files.count += 20
        } else {
            files.writerFields.add(ItemColumn.DESCRIPTION)
        }
    }

    /**
     * Writes this movie to the local database and returns null on success or an error message. If
     * a row with this idOnServer exists, only the requested dataFields are updated. Otherwise
     * every column and child list is inserted and dataFields is not used. Each path runs in one
     * transaction that endTransaction rolls back unless setTransactionSuccessful was reached.
     */
    override fun serialize(dataFields: ArrayList<ItemColumn>): String? {

        // report errors
        val db = MovieDatabase
        // An error already recorded on MovieDatabase is returned before any write.
        db.databaseError?.also { error ->
            return error
        }

        // sanity check
        if (idOnServer.isNullOrEmpty()) {
            // Without idOnServer there is no key to find or update the row, so nothing is written.
            return "Failed to save movie to local database: id on server is empty. Please report receipt of this message to support@catalog.example. Info: item title = $title"
        }

        // Holding db.lock from the row lookup to the commit stops other code that takes this lock
        // from running between the lookup and the insert or update.
        synchronized(db.lock) {

            // Without an open database nothing is written, and an error is returned.
            val database = db.database ?: return "The local database is not open"

            // check if the id exists in the local database
            position = -1
            // position is reset to -1 and stays there when no row matches, which selects the
            // insert branch below.
            val cursor =
                database.rawQuery(
                    "SELECT ROWID FROM movie_items WHERE id_on_server = ?",
                    arrayOf(idOnServer)
                )
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    position = cursor.getInt(0)
                }
                cursor.close()
            }

            // Run before any write so the COMPLETENESS column receives the current score.
            saveToDatabase()

            // item already in the database
            if (position != -1) {

                // the movie is in the database; update values
                database.beginTransaction()
                try {

                    // A working copy. Each handled field is removed, leaving only the ones still
                    // to be written.
                    val updateFields = ArrayList(dataFields)
                    updateFields.remove(ItemColumn.ID_ON_SERVER) // id must not change
                    // ROWID and the two service fields are not written by the update.
                    updateFields.remove(ItemColumn.ROWID)
                    updateFields.remove(ItemColumn.SERVICE_FIELD_DIRECTOR)
                    updateFields.remove(ItemColumn.SERVICE_FIELD_WRITER)

                    // some special data are N:M mapped to the database and need a special syntax
                    if (updateFields.contains(ItemColumn.CATEGORIES)) {
                        // Each N:M list is replaced whole: delete every row of this movie, then
                        // insert the current entries.
                        database.execSQL(
                            "DELETE FROM categories WHERE movie_item_id = ?",
                            arrayOf<Any?>(position.toString())
                        )
                        people.categories.forEach { category ->
                            database.execSQL(
                                "INSERT INTO categories (movie_item_id, name) VALUES (?, ?)",
                                arrayOf(position.toString(), category)
                            )
                        }
                        updateFields.remove(ItemColumn.CATEGORIES)
                    }
                    if (updateFields.contains(ItemColumn.WATCHED_EVENTS)) {
                        database.execSQL(
                            "DELETE FROM watched_events WHERE movie_item_id = ?",
                            arrayOf(position.toString())
                        )
                        // The date column takes event.dateTimestampOrMin as text, and before is
                        // stored as 1 or 0, which deserialize reads back.
                        people.watchedEvents.forEach { event ->
                            database.execSQL(
                                "INSERT INTO watched_events (movie_item_id, date, name, notes, how, before) VALUES (?, ?, ?, ?, ?, ?)",
                                arrayOf<Any?>(
                                    position.toString(),
                                    event.dateTimestampOrMin.toString(),
                                    event.name,
                                    event.notes,
                                    event.how,
                                    if (event.before) "1" else "0"
                                )
                            )
                        }
                        updateFields.remove(ItemColumn.WATCHED_EVENTS)
                    }
                    if (updateFields.contains(ItemColumn.PRODUCTION_COMPANIES)) {
                        database.execSQL(
                            "DELETE FROM production_companies WHERE movie_item_id = ?",
                            arrayOf(position.toString())
                        )
                        // Empty names are skipped but sort keeps the list index. Example: A,
                        // empty, B store sort 0 and 2.
                        productionCompanies.forEachIndexed { s, productionCompany ->
                            if (!productionCompany.isNullOrEmpty()) {
                                database.execSQL(
                                    "INSERT INTO production_companies (movie_item_id, name,sort) VALUES (?, ?, ?)",
                                    arrayOf(position.toString(), productionCompany, s.toString())
                                )
                            }
                        }
                        updateFields.remove(ItemColumn.PRODUCTION_COMPANIES)
                    }
                    if (updateFields.contains(ItemColumn.PRODUCTION_COUNTRIES)) {
                        database.execSQL(
                            "DELETE FROM production_countries WHERE movie_item_id = ?",
                            arrayOf(position.toString())
                        )
                        productionCountries.forEachIndexed { s, productionCountry ->
                            if (productionCountry != Country.UNDEFINED && productionCountry != Country.ANY) {
                                database.execSQL(
                                    "INSERT INTO production_countries (movie_item_id, name,sort) VALUES (?, ?, ?)",
                                    arrayOf(
                                        position.toString(),
                                        productionCountry.getName(),
                                        s.toString()
                                    )
                                )
                            }
                        }
                        updateFields.remove(ItemColumn.PRODUCTION_COUNTRIES)
                    }
                    if (updateFields.contains(ItemColumn.SPOKEN_LANGUAGES)) {
                        database.execSQL(
                            "DELETE FROM spoken_languages WHERE movie_item_id = ?",
                            arrayOf(position.toString())
                        )
                        spokenLanguages.forEachIndexed { s, spokenLanguage ->
                            if (spokenLanguage != Language.UNDEFINED && spokenLanguage != Language.NEUTRAL) {
                                database.execSQL(
                                    "INSERT INTO spoken_languages (movie_item_id, name,sort) VALUES (?, ?, ?)",
                                    arrayOf(
                                        position.toString(),
                                        spokenLanguage.isoName,
                                        s.toString()
                                    )
                                )
                            }
                        }
                        updateFields.remove(ItemColumn.SPOKEN_LANGUAGES)
                    }
                    if (updateFields.contains(ItemColumn.PERSONS)) {
                        database.execSQL(
                            "DELETE FROM persons WHERE movie_item_id = ?",
                            arrayOf(position.toString())
                        )
                        // The role is stored as its ordinal, which deserialize maps back with
                        // PersonRole.values(). sort keeps the list order.
                        credits.persons.forEachIndexed { s, person ->
                            database.execSQL(
                                "INSERT INTO persons (movie_item_id, name, type, role, sort) VALUES (?, ?, ?, ?, ?)",
                                arrayOf<Any?>(
                                    position,
                                    person.fullName,
                                    person.role.ordinal.toString(),
                                    person.title,
                                    s.toString()
                                )
                            )
                        }
                        updateFields.remove(ItemColumn.PERSONS)
                    }
                    if (updateFields.contains(ItemColumn.GENRES)) {
                        database.execSQL(
                            "DELETE FROM items_genres WHERE movie_item_id = ?",
                            arrayOf(position.toString())
                        )
                        // Genres are linked by name through INSERT ... SELECT, so a name with no
                        // row in genres is left unlinked without an error.
                        if (genres.names.isNotEmpty()) {
                            val sql =
                                "INSERT INTO items_genres (movie_item_id, genre_id) SELECT $position, genres.ROWID FROM genres WHERE name IN (${genres.quotedNames()})"
                            database.execSQL(sql)
                        }
                        updateFields.remove(ItemColumn.GENRES)
                    }
                    // The IMDB field rewrites every entry of remotes, not only IMDB, each as a
                    // movie remote with null series and episode ids.
                    if (updateFields.contains(ItemColumn.IMDB)) {
                        database.execSQL(
                            "DELETE FROM remotes WHERE movie_item_id = ?",
                            arrayOf(position.toString())
                        )
                        remotes.forEach { element ->
                            database.execSQL(
                                "INSERT INTO remotes (serie_item_id, episode_item_id, movie_item_id, name, id) VALUES (?, ?, ?, ?, ?)",
                                arrayOf<Any?>(null, null, position, element.key, element.value)
                            )
                        }
                        updateFields.remove(ItemColumn.IMDB)
                    }

                    // update the simple fields
                    val removed = ArrayList<ItemColumn>()
                    // Every column that gets a SET clause is recorded in removed, and its value is
                    // appended to args in the same order as the placeholders.
                    if (updateFields.isNotEmpty()) {
                        val builder = StringBuilder()
                        val args = arrayListOf<String?>()
                        builder.append("UPDATE movie_items SET ")
                        // Fields with no key, or not meant for movies, get no SET clause and are
                        // not added to removed.
                        updateFields.forEach { dataField ->
                            if (!dataField.key.isNullOrEmpty() && dataField.itemTypes.contains(
                                    MediaType2.MOVIE
                                )
                            ) {
                                when (dataField) {
                                    // GROUP and SETTINGS_COUNTRY store a row id that a subselect
                                    // finds by name; the bound argument is the name.
                                    ItemColumn.GROUP -> {
                                        builder.append(dataField.key)
                                        builder.append(" = (SELECT rowid FROM groups WHERE name_internal = ?), ")
                                    }
                                    ItemColumn.SETTINGS_COUNTRY -> {
                                        builder.append(dataField.key)
                                        builder.append(" = (SELECT rowid FROM countries WHERE name = ?), ")
                                    }
                                    else -> {
                                        builder.append(dataField.key)
                                        builder.append(" = ?, ")
                                    }
                                }
                                // This when must add exactly one argument for each clause appended
                                // above, or the placeholders and args fall out of step.
                                when (dataField) {
                                    ItemColumn.GROUP -> args.add(people.group.label)
                                    ItemColumn.SETTINGS_COUNTRY -> args.add(settingsCountry.getName())
                                    ItemColumn.ORIGINAL_TITLE -> args.add(originalTitle)
                                    ItemColumn.RUNNING_TIME -> args.add(count.toString())
                                    ItemColumn.RATING -> args.add(rating.toString())
                                    ItemColumn.BUDGET -> args.add(budget.toString())
                                    ItemColumn.REVENUE -> args.add(revenue.toString())
                                    ItemColumn.PRODUCTION_YEAR -> args.add(productionYear.toString())
                                    ItemColumn.STATUS -> args.add(status)
                                    ItemColumn.ADULT -> args.add(if (adult) "1" else "0")
                                    // Nullable values are bound as SQL NULL. Stamps and dates here
                                    // are written with toString.
                                    ItemColumn.DATA_CHANGED -> args.add(
                                        timestamp?.toString()
                                    )
                                    ItemColumn.IS_PERSONS_COMPLETE -> args.add(
                                        if (credits.complete) "1" else "0"
                                    )
                                    ItemColumn.ACTORS_COUNT -> args.add(credits.count.toString())
                                    // files.count is the score saveToDatabase just computed.
                                    ItemColumn.COMPLETENESS -> args.add(files.count.toString())
                                    ItemColumn.COUNTRY_RELEASE_DATE -> args.add(countryReleaseDate?.toString())
                                    ItemColumn.COUNTRY_WEBSITE -> args.add(countryWebsite)
                                    ItemColumn.COUNTRY_PARENTAL_RATING -> args.add(parentalRating.value.toString())
                                    ItemColumn.COUNTRY_PARENTAL_DESCRIPTION -> args.add(parentalRating.description)
                                    ItemColumn.COUNTRY_DATA_CHANGED -> args.add(
                                        countryDataChanged?.toString()
                                    )
                                    ItemColumn.COUNTRY_NEUTRAL_DATA_CHANGED -> args.add(
                                        countryNeutralDataChanged?.toString()
                                    )
                                    // The field lists are joined with -=-, as in the insert path.
                                    ItemColumn.NEUTRAL_FIELDS -> args.add(
                                        neutralDataFields.joinToString("-=-")
                                    )
                                    ItemColumn.DESCRIPTION -> args.add(description)
                                    ItemColumn.TITLE -> args.add(title)
                                    ItemColumn.SORT_TITLE -> args.add(sortTitle)
                                    ItemColumn.TAGLINE -> args.add(tagline2)
                                    ItemColumn.YOUTUBE_TRAILER -> args.add(youtubeTrailerId)
                                    ItemColumn.SETTINGS_LANGUAGE -> args.add(settingsLanguage.code)
                                    ItemColumn.LANGUAGE_DATA_CHANGED -> args.add(
                                        languageDataChanged?.toString()
                                    )
                                    ItemColumn.LANGUAGE_ENGLISH_DATA_CHANGED -> args.add(
                                        languageEnglishDataChanged?.toString()
                                    )
                                    ItemColumn.ENGLISH_FIELDS -> args.add(
                                        englishFields.joinToString("-=-")
                                    )
                                    ItemColumn.COLLECTION_NUMBER -> args.add(
                                        people.collectionNumber.toString()
                                    )
                                    ItemColumn.LENT_TO -> args.add(people.loan.lentTo)
                                    ItemColumn.LENT_DUE -> args.add(people.loan.dueDate?.toString())
                                    // The added date goes through MovieDatabase.formatId, unlike
                                    // the other dates in this update, which use toString.
                                    ItemColumn.PERSONAL_ADDED_DATE -> args.add(
                                        MovieDatabase.formatId(people.addedDate)
                                    )
                                    ItemColumn.PERSONAL_ONLINE -> args.add(if (people.isOnline) "1" else "0")
                                    ItemColumn.PERSONAL_TITLE -> args.add(people.title)
                                    ItemColumn.PERSONAL_SORT_TITLE -> args.add(people.sortTitle)
                                    ItemColumn.PERSONAL_RATING -> args.add(people.rating.toString())
                                    ItemColumn.LOCATION -> args.add(people.location)
                                    ItemColumn.PURCHASE_DATE -> args.add(people.purchaseDate?.toString())
                                    ItemColumn.PURCHASE_PRICE -> args.add(people.purchasePrice.toString())
                                    ItemColumn.PURCHASE_CURRENCY -> args.add(people.purchaseCurrency)
                                    ItemColumn.PURCHASE_PLACE -> args.add(people.purchasePlace)
                                    ItemColumn.VALUE_DATE -> args.add(people.valuePerDate?.toString())
                                    ItemColumn.VALUE_PRICE -> args.add(people.valuePerAmount.toString())
                                    ItemColumn.VALUE_CURRENCY -> args.add(people.valuePerCurrency)
                                    ItemColumn.CONDITION -> args.add(people.condition)
                                    ItemColumn.NOTES -> args.add(people.notes)
                                    ItemColumn.TAGS -> args.add(people.tags)
                                    ItemColumn.EXCLUDE_FROM_ONLINE_COLLECTION -> args.add(if (people.excludeOnline) "1" else "0")
                                    ItemColumn.EXCLUDE_FROM_MOBILE_SOFTWARE -> args.add(if (people.excludeFromMobile) "1" else "0")
                                    ItemColumn.INVISIBLE_TO_FRIENDS -> args.add(if (people.invisibleToFriends) "1" else "0")
                                    ItemColumn.DUNE_PATHS -> args.add(people.dunePaths)
                                    ItemColumn.PERSONAL_PATH -> args.add(people.personalPath)
                                    ItemColumn.PERSONAL_PATH_TYPE -> args.add(people.personalPathType)
                                    // A null personal type is stored as an empty string.
                                    ItemColumn.PERSONAL_TYPE -> args.add(people.type ?: "")
                                    ItemColumn.LOCAL_TRAILER -> args.add(people.localTrailer)
                                    ItemColumn.ONLY_DISC_CONNECTED -> args.add(if (people.onlyDiscConnected) "1" else "0")
                                    ItemColumn.PERSONAL_DISC_CONNECTED -> args.add(if (people.personalDiscConnected) "1" else "0")
                                    // An empty or null hash is stored as the literal NO_POSTER.
                                    ItemColumn.POSTER_HASH -> args.add(if (posterHash.isNullOrEmpty()) "NO_POSTER" else posterHash)
                                    ItemColumn.PERSONAL_DATA_CHANGED -> args.add(
                                        people.personalDataChanged?.toString()
                                    )
                                    // CHECKED is set to 0 on every update that includes it.
                                    ItemColumn.CHECKED -> args.add("0")
                                    ItemColumn.ACTUALLY_LOADED_ACTORS -> args.add(credits.actorLimit.toString())
                                    else -> Log.e(
                                        "CatalogDebug",
                                        "getUpdateMovieQueries() does not handle field $dataField"
                                    )
                                }
                                removed.add(dataField)
                            }
                        }
                        // Strips the final comma and space before the WHERE clause.
                        builder.deleteCharAt(builder.length - 1) // ' '
                        builder.deleteCharAt(builder.length - 1) // ','
                        builder.append(" ")
                        builder.append("WHERE id_on_server = ?")
                        // idOnServer is bound last, matching the final placeholder.
                        args.add(idOnServer)
                        database.execSQL(builder.toString(), args.toTypedArray())
                    }
                    updateFields.removeAll(removed)
                    if (updateFields.isNotEmpty()) {
                        TODO(
                            "Movie.saveToDataBase() not handled " + TextUtils.join(
                                ",",
                                updateFields
                            ) + " data fields"
                        )
                    }

                    // mark transaction successful at the end
                    database.setTransactionSuccessful()

                } catch (ex: Exception) {
                    // The message is returned, and endTransaction in finally rolls back every
                    // write of this update, child tables included.
                    return ex.message

                } finally {
                    database.endTransaction()
                }
                return null
            }

            // item not in database, create new entry
            else {
                database.beginTransaction()
                try {
                    // Each Triple holds a column name, its placeholder SQL and the bound value.
                    // The column list and the placeholder list are joined in the same order, so
                    // each value lines up with its column. GROUP and SETTINGS_COUNTRY use a
                    // subselect placeholder that still binds one name.
                    val values = arrayOf(
                        Triple(ItemColumn.ID_ON_SERVER.key, "?", idOnServer),
                        Triple(ItemColumn.ORIGINAL_TITLE.key, "?", originalTitle),
                        Triple(
                            ItemColumn.RUNNING_TIME.key,
                            "?",
                            count.toString()
                        ),
                        Triple(ItemColumn.RATING.key, "?", rating.toString()),
                        Triple(ItemColumn.BUDGET.key, "?", budget.toString()),
                        Triple(ItemColumn.REVENUE.key, "?", revenue.toString()),
                        Triple(ItemColumn.PRODUCTION_YEAR.key, "?", productionYear.toString()),
                        Triple(ItemColumn.STATUS.key, "?", status),
                        Triple(ItemColumn.ADULT.key, "?", if (adult) "1" else "0"),
                        Triple(
                            ItemColumn.DATA_CHANGED.key,
                            "?",
                            MovieDatabase.formatId(timestamp)
                        ),
                        Triple(
                            ItemColumn.IS_PERSONS_COMPLETE.key,
                            "?",
                            if (credits.complete) "1" else "0"
                        ),
                        Triple(ItemColumn.ACTORS_COUNT.key, "?", credits.count.toString()),
                        Triple(ItemColumn.COMPLETENESS.key, "?", files.count.toString()),
                        Triple(
                            ItemColumn.COUNTRY_RELEASE_DATE.key,
                            "?",
                            MovieDatabase.formatId(countryReleaseDate)
                        ),
                        Triple(ItemColumn.COUNTRY_WEBSITE.key, "?", countryWebsite),
                        Triple(
                            ItemColumn.SETTINGS_COUNTRY.key,
                            "(SELECT ROWID FROM countries WHERE name=?)",
                            settingsCountry.getName()
                        ),
                        Triple(
                            ItemColumn.COUNTRY_PARENTAL_RATING.key,
                            "?",
                            parentalRating.value.toString()
                        ),
                        Triple(ItemColumn.COUNTRY_PARENTAL_DESCRIPTION.key, "?", parentalRating.description),
                        Triple(
                            ItemColumn.COUNTRY_DATA_CHANGED.key,
                            "?",
                            MovieDatabase.formatId(countryDataChanged)
                        ),
                        Triple(
                            ItemColumn.COUNTRY_NEUTRAL_DATA_CHANGED.key,
                            "?",
                            MovieDatabase.formatId(countryNeutralDataChanged)
                        ),
                        Triple(
                            ItemColumn.NEUTRAL_FIELDS.key,
                            "?",
                            neutralDataFields.joinToString("-=-")
                        ),
                        Triple(ItemColumn.DESCRIPTION.key, "?", description),
                        Triple(ItemColumn.TITLE.key, "?", title),
                        Triple(ItemColumn.SORT_TITLE.key, "?", sortTitle),
                        Triple(ItemColumn.TAGLINE.key, "?", tagline2),
                        Triple(ItemColumn.YOUTUBE_TRAILER.key, "?", youtubeTrailerId),
                        Triple(
                            ItemColumn.SETTINGS_LANGUAGE.key,
                            "?",
                            settingsLanguage.code
                        ),
                        Triple(
                            ItemColumn.LANGUAGE_DATA_CHANGED.key,
                            "?",
                            MovieDatabase.formatId(languageDataChanged)
                        ),
                        Triple(
                            ItemColumn.LANGUAGE_ENGLISH_DATA_CHANGED.key,
                            "?",
                            MovieDatabase.formatId(languageEnglishDataChanged)
                        ),
                        Triple(
                            ItemColumn.ENGLISH_FIELDS.key,
                            "?",
                            englishFields.joinToString("-=-")
                        ),
                        Triple(
                            ItemColumn.COLLECTION_NUMBER.key,
                            "?",
                            people.collectionNumber.toString()
                        ),
                        Triple(
                            ItemColumn.GROUP.key,
                            "(SELECT ROWID FROM groups WHERE name_internal=?)",
                            people.group.label
                        ),
                        Triple(ItemColumn.LENT_TO.key, "?", people.loan.lentTo),
                        Triple(
                            ItemColumn.LENT_DUE.key,
                            "?",
                            MovieDatabase.formatId(people.loan.dueDate)
                        ),
                        Triple(
                            ItemColumn.PERSONAL_ADDED_DATE.key,
                            "?",
                            MovieDatabase.formatId(people.addedDate)
                        ),
                        Triple(
                            ItemColumn.PERSONAL_ONLINE.key,
                            "?",
                            if (people.isOnline) "1" else "0"
                        ),
                        Triple(ItemColumn.PERSONAL_TITLE.key, "?", people.title),
                        Triple(
                            ItemColumn.PERSONAL_SORT_TITLE.key,
                            "?",
                            people.sortTitle
                        ),
                        Triple(
                            ItemColumn.PERSONAL_RATING.key,
                            "?",
                            people.rating.toString()
                        ),
                        Triple(ItemColumn.LOCATION.key, "?", people.location),
                        Triple(
                            ItemColumn.PURCHASE_DATE.key,
                            "?",
                            MovieDatabase.formatId(people.purchaseDate)
                        ),
                        Triple(
                            ItemColumn.PURCHASE_PRICE.key,
                            "?",
                            people.purchasePrice.toString()
                        ),
                        Triple(
                            ItemColumn.PURCHASE_CURRENCY.key,
                            "?",
                            people.purchaseCurrency
                        ),
                        Triple(ItemColumn.PURCHASE_PLACE.key, "?", people.purchasePlace),
                        Triple(
                            ItemColumn.VALUE_DATE.key,
                            "?",
                            MovieDatabase.formatId(people.valuePerDate)
                        ),
                        Triple(ItemColumn.VALUE_PRICE.key, "?", people.valuePerAmount.toString()),
                        Triple(ItemColumn.VALUE_CURRENCY.key, "?", people.valuePerCurrency),
                        Triple(ItemColumn.CONDITION.key, "?", people.condition),
                        Triple(ItemColumn.NOTES.key, "?", people.notes),
                        Triple(ItemColumn.TAGS.key, "?", people.tags),
                        Triple(
                            ItemColumn.EXCLUDE_FROM_ONLINE_COLLECTION.key,
                            "?",
                            if (people.excludeOnline) "1" else "0"
                        ),
                        Triple(
                            ItemColumn.EXCLUDE_FROM_MOBILE_SOFTWARE.key,
                            "?",
                            if (people.excludeFromMobile) "1" else "0"
                        ),
                        Triple(
                            ItemColumn.INVISIBLE_TO_FRIENDS.key,
                            "?",
                            if (people.invisibleToFriends) "1" else "0"
                        ),
                        Triple(ItemColumn.DUNE_PATHS.key, "?", people.dunePaths),
                        Triple(ItemColumn.PERSONAL_PATH.key, "?", people.personalPath),
                        Triple(
                            ItemColumn.PERSONAL_PATH_TYPE.key,
                            "?",
                            people.personalPathType
                        ),
                        Triple(ItemColumn.PERSONAL_TYPE.key, "?", people.type ?: ""),
                        Triple(ItemColumn.LOCAL_TRAILER.key, "?", people.localTrailer),
                        Triple(
                            ItemColumn.ONLY_DISC_CONNECTED.key,
                            "?",
                            if (people.onlyDiscConnected) "1" else "0"
                        ),
                        Triple(
                            ItemColumn.PERSONAL_DISC_CONNECTED.key,
                            "?",
                            if (people.personalDiscConnected) "1" else "0"
                        ),
                        Triple(ItemColumn.POSTER_HASH.key, "?", posterHash),
                        Triple(
                            ItemColumn.PERSONAL_DATA_CHANGED.key,
                            "?",
                            MovieDatabase.formatId(people.personalDataChanged)
                        ),
                        Triple(ItemColumn.CHECKED.key, "?", "0"),
                        Triple(
                            ItemColumn.ACTUALLY_LOADED_ACTORS.key,
                            "?",
                            credits.actorLimit.toString()
                        )
                    )
                    // Example: Triples (a, ?, x) and (b, (SELECT ROWID FROM groups WHERE
                    // name_internal=?), y) give INSERT INTO movie_items (a,b) VALUES (?,(SELECT
                    // ... =?)) with args x then y.
                    val insertQuery =
                        "INSERT INTO movie_items (${values.joinToString(",") { it.first }})" +
                                " VALUES (${values.joinToString(",") { it.second }})"
                    val args = ArrayList<String?>(64)
                    // Values are collected in Triple order so they match the placeholders.
                    values.forEach { triple -> args.add(triple.third) }
                    val argsArray = args.toTypedArray()
                    database.execSQL(insertQuery, argsArray)
                    // Counts every ? in the SQL. Each placeholder holds exactly one, so the count
                    // equals the number of Triples. On a mismatch the message is returned, and
                    // because the transaction was not marked successful, the insert is rolled
                    // back.
                    val count1 = insertQuery.filter { char -> char == '?' }.length
                    if (count1 != argsArray.size) {
                        return "The insertion of the movie in the local database failed. Pressing synchronize on the settings page will likely add the title. Please report receipt of this message to support@catalog.example. Info: values count = " + argsArray.size + ", item id = " + argsArray[0] + "."
                    }

                    // retrieve the insert id
                    val query = "SELECT ROWID FROM movie_items WHERE id_on_server = ?"
                    // The new ROWID is read back by idOnServer into position, which every child
                    // insert below uses.
                    val sc = database.rawQuery(query, arrayOf(idOnServer))
                    if (sc != null) {
                        if (sc.moveToFirst()) {
                            position = sc.getInt(0)
                        }
                        sc.close()
                    }

                    // some special data are N:M mapped to the database and need a special syntax
                    if (genres.names.size > 0) {
                        // Genres are linked by name, the same way as in the update path.
                        val sql =
                            "INSERT INTO items_genres (movie_item_id, genre_id) SELECT $position, genres.ROWID FROM genres WHERE name IN (${genres.quotedNames()})"
                        database.execSQL(sql)
                    }
                    // All remotes are written here, while the update path rewrites them only when
                    // IMDB is among dataFields.
                    remotes.forEach { element ->
                        database.execSQL(
                            "INSERT INTO remotes (serie_item_id, episode_item_id, movie_item_id, name, id) VALUES (?, ?, ?, ?, ?)",
                            arrayOf<Any?>(null, null, position, element.key, element.value)
                        )
                    }
                    // save the cast of the movie
                    credits.persons.forEachIndexed { s, person ->
                        database.execSQL(
                            "INSERT INTO persons (movie_item_id, name, type, role, sort) VALUES (?, ?, ?, ?, ?)",
                            arrayOf<Any?>(
                                position,
                                person.fullName,
                                person.role.ordinal.toString(),
                                person.title,
                                s.toString()
                            )
                        )
                    }
                    // local categories
                    people.categories.forEach { category ->
                        database.execSQL(
                            "INSERT INTO categories (movie_item_id, name) VALUES (?, ?)",
                            arrayOf<Any?>(position, category)
                        )
                    }
                    // local watched dates
                    people.watchedEvents.forEach { event ->
                        database.execSQL(
                            "INSERT INTO watched_events (movie_item_id, date, name, notes, how, before) VALUES (?, ?, ?, ?, ?, ?)",
                            arrayOf<Any?>(
                                position,
                                event.dateTimestampOrMin.toString(),
                                event.name,
                                event.notes,
                                event.how,
                                if (event.before) "1" else "0"
                            )
                        )
                    }
                    // The insert path writes every entry as it stands, with no skipping of empty
                    // names. sort is the list index.
                    productionCompanies.forEachIndexed { s, productionCompany ->
                        database.execSQL(
                            "INSERT INTO production_companies (movie_item_id, name, sort) VALUES (?, ?, ?)",
                            arrayOf<Any?>(
                                position,
                                productionCompany,
                                s.toString()
                            )
                        )
                    }
                    // Every country is inserted by getName(), UNDEFINED and ANY included.
                    productionCountries.forEachIndexed { s, productionCountry ->
                        database.execSQL(
                            "INSERT INTO production_countries (movie_item_id, name, sort) VALUES (?, ?, ?)",
                            arrayOf<Any?>(
                                position,
                                productionCountry.getName(),
                                s.toString()
                            )
                        )
                    }
                    // Every language is inserted by isoName, UNDEFINED and NEUTRAL included.
                    spokenLanguages.forEachIndexed { s, spokenLanguage ->
                        database.execSQL(
                            "INSERT INTO spoken_languages (movie_item_id, name, sort) VALUES (?, ?, ?)",
                            arrayOf<Any?>(position, spokenLanguage.isoName, s.toString())
                        )
                    }

                    // mark transaction successful at the end
                    database.setTransactionSuccessful()

                } catch (ex: Exception) {
                    // The message is returned, and endTransaction rolls back the new row and any
                    // child rows already inserted.
                    return ex.message

                } finally {
                    database.endTransaction()
                }

                // done
                return null
            }
        }
    }
}
