/*
 * Maps one TV series episode between its in-memory fields and the local SQLite tables
 * episode_items, watched_events, persons and remotes. serialize resolves the parent series' server
 * id and local ROWID. It then either updates only the requested columns of an existing row or
 * inserts a full new row, rewriting the child tables inside one transaction. deserialize reads the
 * requested columns back, loading watched events and persons by hand and the rest through each
 * column's loader on a row built by buildSelectQuery. Both paths call saveToDatabase, so files
 * holds a completeness score that matches the current fields.
 */
package app.model

import android.database.Cursor
import android.text.TextUtils
import android.util.Log
import app.core.MediaUtils
import app.database.MovieDatabase
import app.database.SearchRequest

//TV Series Episode
class TvSeriesEpisode(itemId: String) : BaseCollectionItem(itemId, MediaType2.TV_SERIES_EPISODE) {
    /**
     * Starts at -1 and is otherwise only copied in copyFrom; serialize tracks the episode's ROWID
     * in the inherited position instead.
     */
    var rowId = -1L
    /**
     * Server id of the parent series; when it is empty, serialize looks it up from this episode's
     * existing row before saving.
     */
    var serieItemIdOnServer: String? = null
    /** The series' local ROWID, as stored in serie_item_id. */
    var serieItemId = -1L
    /**
     * This and the numeric fields below use -1 when unknown; saveToDatabase counts season and
     * episode numbers only when they are above 0.
     */
    var seasonNumber = -1
    var episodeNumber = -1
    var productionCode: String? = null
    var absoluteNumber = -1
    var dvdDiscId: String? = null
    var dvdSeason = -1
    var dvdEpisodeNumber = -1.0
    var dvdChapter = -1
    var originalFirstAired: Long? = null //время первоначального выхода в эфир эпизода в дате
    /**
     * UNDEFINED means no first-air country, and saveToDatabase then lists COUNTRY_FIRST_AIRED as
     * missing instead of adding 5 points.
     */
    var firstAiredCountry = Country.UNDEFINED
    /**
     * Stored as '1' or '0' in the IS_DATA_LOADED column; coverLoaded below is stored the same way.
     */
    var dataLoaded = false
    var coverLoaded = false
    var countryFirstAired: Long? = null
    var settingsCountry = Country.UNDEFINED
    var countryDataChanged: Long? = null
    var settingsLanguage = Language.UNDEFINED
    var languageDataChanged: Long? = null
    var languageEnglishDataChanged: Long? = null
    /**
     * Written to a single text column as the entries' text joined with '-=-', so three entries
     * become 'A-=-B-=-C' and an empty list becomes an empty string.
     */
    val englishFields = ArrayList<ItemColumn>()
    var inCollection = false
    var inDatabase = false
    /** Set once the episode has been added to the collection from the seasons screen. */
    var isAdded = false
    var personalOnline = false
    /**
     * Maps a remote name to its id; each pair becomes one row in the remotes table linked by
     * episode_item_id, and buildSelectQuery reads back only the pair named 'IMDB'.
     */
    val remotes: HashMap<String, String> = HashMap()
    var imageHash: String? = null

    /**
     * Writes the episode and returns null on success or an error message otherwise. dataFields
     * limits which columns an update touches, while a first insert writes every column regardless
     * of the list.
     */
    override fun serialize(dataFields: ArrayList<ItemColumn>): String? {
        // A pending database error is returned unchanged, before the lock is taken or anything is
        // written.
        val movieDatabase = MovieDatabase.instance
        val error = movieDatabase.databaseError
        if (error != null) {
            return error
        }
        // All reads and writes below run under the shared database lock, so the ROWID lookups and
        // the following insert or update are not interleaved with other holders of that lock.
        synchronized(movieDatabase.lock) {
            // With no open database nothing is written, and an error is returned.
            val db = movieDatabase.database ?: return@serialize "The local database is not open"
            // Falls back to the series id already stored with this episode's row; on a first
            // insert with no series id this finds nothing and the method returns an error below.
            if (TextUtils.isEmpty(serieItemIdOnServer)) {
                val query =
                    "SELECT serie_item_id_on_server FROM episode_items WHERE id_on_server = ?"
                val cursor = db.rawQuery(
                    query,
                    arrayOf(idOnServer)
                )
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        serieItemIdOnServer = cursor.getString(0)
                    }
                    cursor.close()
                }
            }
            if (TextUtils.isEmpty(serieItemIdOnServer)) {
                return "Missing tv series item id when trying to add episode with id = '$idOnServer' and title = '$title'"
            }
            //Найти это в базе данных *сериалов*
            var seriesItemId = -1
            // Resolves the series' local ROWID, which is written into the episode's serie_item_id
            // column; the value stays -1 if the series row is missing.
            val query2: String = "SELECT ROWID FROM serie_items WHERE id_on_server = ?"
            val cursor2 = db.rawQuery(query2, arrayOf(serieItemIdOnServer))
            if (cursor2 != null) {
                if (cursor2.moveToFirst()) {
                    seriesItemId = cursor2.getInt(0)
                }
                cursor2.close()
            }
            // An episode is never saved unless its series row exists locally; the message names
            // both ids so the failing pair can be traced.
            if (seriesItemId < 0) {
                return "Missing tv series with id = " + serieItemIdOnServer + " when trying to add episode with id = '" + idOnServer + "' and title = '" + title + "'"
            }
            // position doubles as the branch switch: it holds the episode's ROWID when a row
            // exists and -1 otherwise, and it is the episode_item_id used for every child-table
            // row.
            position = -1
            var query: String = "SELECT ROWID FROM episode_items WHERE id_on_server = ?"
            var cursor: Cursor? = db.rawQuery(query, arrayOf(idOnServer))
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    position = cursor.getInt(0)
                }
                cursor.close()
            }
            // Recomputes files before any column is built, so COMPLETENESS is written from the
            // current fields.
            saveToDatabase()
            var error: String? = null
            var args: Array<out Any?>
            // An existing row is patched field by field; a missing one goes to the full insert in
            // the else branch.
            if (position != -1) {
                //Если элемент уже в базе данных, то обновляем только те данные,
                // которые попросили
                db.beginTransaction()
                try {
                    // Works on a copy so the caller's list is untouched; the two id columns are
                    // dropped because they identify the row and are not rewritten here.
                    val tempFields: ArrayList<ItemColumn> = ArrayList(dataFields)
                    tempFields.remove(ItemColumn.ID_ON_SERVER)
                    tempFields.remove(ItemColumn.ROWID)

                    //Просмотренные данные
                    if (tempFields.contains(ItemColumn.WATCHED_EVENTS)) {
                        query =
                            "DELETE FROM watched_events WHERE episode_item_id = ?"
                        args = arrayOf(
                            position.toString()
                        )
                        db.execSQL(query, args)
                        for (event in people.watchedEvents) {
                            query =
                                "INSERT INTO watched_events (episode_item_id, date, name, notes, how, before) VALUES (?, ?, ?, ?, ?, ?)"
                            args = arrayOf(
                                position.toString(),
                                event.dateTimestampOrMin.toString(),
                                event.name,
                                event.notes,
                                event.how,
                                if (event.before) "1" else "0"
                            )
                            db.execSQL(query, args)
                        }
                        tempFields.remove(ItemColumn.WATCHED_EVENTS)
                    }
                    //Сохранение актеров и режиссеров
                    if (tempFields.contains(ItemColumn.PERSONS)) {
                        query = "DELETE FROM persons WHERE episode_item_id = ?"
                        args = arrayOf(
                            position.toString()
                        )
                        db.execSQL(query, args)
                        for (count in credits.persons.indices) {
                            val person = credits.persons[count]
                            query =
                                "INSERT INTO persons (episode_item_id, name, type, role, sort) VALUES (?, ?, ?, ?, ?)"
                            // The sort column stores the list index, so the third person gets 2
                            // and the credits order is kept. type stores the role ordinal and role
                            // stores person.title.
                            args = arrayOf(
                                position.toString(),
                                person.fullName, person.role.ordinal.toString(),
                                person.title,
                                count.toString()
                            )
                            db.execSQL(query, args)
                        }
                        tempFields.remove(ItemColumn.PERSONS)
                    }
                    //Обновление remotes
                    if (tempFields.contains(ItemColumn.IMDB)) {
                        query = "DELETE FROM remotes WHERE episode_item_id = ?"
                        args = arrayOf(
                            position.toString()
                        )
                        db.execSQL(query, args)
                        for (entry in remotes) {
                            query =
                                "INSERT INTO remotes (serie_item_id, episode_item_id, movie_item_id, name, id) VALUES (?, ?, ?, ?, ?)"
                            // Only episode_item_id is set; the series and movie link columns stay
                            // null because the row belongs to an episode.
                            args = arrayOf(null, position, null, entry.key, entry.value)
                            db.execSQL(query, args)
                        }
                        tempFields.remove(ItemColumn.IMDB)
                    }
                    // Collects the fields the loop has dealt with, whether written or only logged,
                    // so the check after the loop sees only the fields skipped outright.
                    val serviceFields = ArrayList<ItemColumn>()
                    val args = ArrayList<String?>()
                    var query = StringBuilder()
                    // Builds one UPDATE with a 'key = ?, ' pair per column; for example, two
                    // fields give 'UPDATE episode_items SET a = ?, b = ? WHERE id_on_server = ?',
                    // with the arguments in the same order.
                    if (tempFields.size > 0) {
                        query.append("UPDATE episode_items SET ")
                        for (field in tempFields) {
                            // Fields with no column key, or not used by episodes, add nothing to
                            // the query and are not marked as handled.
                            if (TextUtils.isEmpty(field.key) || !field.itemTypes.contains(
                                    MediaType2.TV_SERIES_EPISODE
                                )
                            ) {
                                continue
                            }
                            // The first when writes the SQL fragment and the second adds the
                            // matching argument; the two must stay aligned, or arguments shift
                            // onto the wrong columns.
                            when (field) {
                                ItemColumn.IMDB -> {}
                                // The country is stored as a ROWID looked up by name inside the
                                // statement, so only the name is passed; an unknown name makes the
                                // subquery yield NULL.
                                ItemColumn.SETTINGS_COUNTRY -> {
                                    query.append(field.key).append(" = (SELECT rowid FROM countries WHERE name = ?), ")
                                }
                                else -> {
                                    query.append(field.key)
                                    query.append(" = ?, ")
                                }
                            }
                            when (field) {
                                ItemColumn.SETTINGS_COUNTRY -> args.add(settingsCountry.name)
                                ItemColumn.SERIE_ITEM_ID_ON_SERVER -> args.add(serieItemIdOnServer)
                                ItemColumn.SERIE_ITEM_ID -> args.add(seriesItemId.toString())
                                ItemColumn.RATING -> args.add(rating.toString())
                                ItemColumn.SEASON_NUMBER -> args.add(seasonNumber.toString())
                                ItemColumn.EPISODE_NUMBER -> args.add(episodeNumber.toString())
                                ItemColumn.PRODUCTION_CODE -> args.add(productionCode)
                                ItemColumn.ABSOLUTE_NUMBER -> args.add(absoluteNumber.toString())
                                ItemColumn.DVD_DISC_ID -> args.add(dvdDiscId)
                                ItemColumn.DVD_SEASON -> args.add(dvdSeason.toString())
                                ItemColumn.DVD_EPISODE_NUMBER -> args.add(
                                    dvdEpisodeNumber.toString()
                                )
                                ItemColumn.DVD_CHAPTER -> args.add(dvdChapter.toString())
                                ItemColumn.DATA_CHANGED -> args.add(timestamp?.toString())
                                ItemColumn.ORIGINAL_FIRST_AIRED -> args.add(originalFirstAired?.toString())
                                ItemColumn.FIRST_AIRED_COUNTRY -> args.add(firstAiredCountry.name)
                                ItemColumn.IS_DATA_LOADED -> args.add(if (dataLoaded) "1" else "0")
                                ItemColumn.IS_COVER_LOADED -> args.add(if (coverLoaded) "1" else "0")
                                ItemColumn.ACTORS_COUNT -> args.add(credits.count.toString())
                                ItemColumn.ACTUALLY_LOADED_ACTORS -> args.add(credits.actorLimit.toString())
                                ItemColumn.COUNTRY_FIRST_AIRED -> args.add(countryFirstAired?.toString())
                                ItemColumn.COUNTRY_DATA_CHANGED -> args.add(countryDataChanged?.toString())
                                ItemColumn.DESCRIPTION -> args.add(description)
                                ItemColumn.TITLE -> args.add(title)
                                ItemColumn.SORT_TITLE -> args.add(sortTitle)
                                ItemColumn.SETTINGS_LANGUAGE -> args.add(settingsLanguage.code)
                                ItemColumn.LANGUAGE_DATA_CHANGED -> args.add(languageDataChanged?.toString())
                                ItemColumn.LANGUAGE_ENGLISH_DATA_CHANGED -> args.add(languageEnglishDataChanged?.toString())
                                // The English field list uses the same '-=-' joined form as the
                                // insert.
                                ItemColumn.ENGLISH_FIELDS -> args.add(
                                    englishFields.joinToString("-=-")
                                )
                                // COMPLETENESS takes files.count, the score saveToDatabase has
                                // just computed.
                                ItemColumn.COMPLETENESS -> args.add(files.count.toString())
                                ItemColumn.PERSONAL_RATING -> args.add(people.rating.toString())
                                ItemColumn.IS_IN_COLLECTION -> args.add(if (inCollection) "1" else "0")
                                ItemColumn.IS_IN_DATABASE -> args.add(if (inDatabase) "1" else "0")
                                ItemColumn.PERSONAL_ONLINE -> args.add(if (watched) "1" else "0")
                                ItemColumn.PERSONAL_ADDED_DATE -> args.add(
                                    movieDatabase.formatId(people.addedDate)
                                )
                                ItemColumn.PERSONAL_DATA_CHANGED -> args.add(people.personalDataChanged?.toString())
                                // TITLE_LOCATIONS stores sortKey, the same value the insert path
                                // uses.
                                ItemColumn.TITLE_LOCATIONS -> {
                                    args.add(
                                        sortKey
                                    )
                                }
                                ItemColumn.DUNE_PATHS -> args.add(people.dunePaths)
                                ItemColumn.IMAGE_HASH -> args.add(imageHash)
                                else -> {
                                    serviceFields.add(field)
                                    Log.e(
                                        "MyMoviesDebug",
                                        "getUpdateEpisodeQueries() does not handle field $field"
                                    )
                                    continue
                                }
                            }
                            // Marks the field as handled so that removeAll below drops it from
                            // tempFields.
                            serviceFields.add(field)
                        }
                        // The two deleteCharAt calls strip the trailing ', ' left by the last pair
                        // before the WHERE clause is added.
                        query.deleteCharAt(query.length - 1)
                        query.deleteCharAt(query.length - 1)
                        query.append(" ")
                        query.append("WHERE id_on_server = ?")
                        // The last argument fills the WHERE placeholder, so args holds one more
                        // entry than there are SET pairs.
                        args.add(idOnServer)
                        db.execSQL(query.toString(), args.toTypedArray<String?>())
                    }
                    tempFields.removeAll(serviceFields)
                    if (!tempFields.isEmpty()) {
                        TODO(
                            "TvSeriesEpisode.saveToDataBase() not handled " +
                                    TextUtils.join(",", tempFields) +
                                    " data fields"
                        )
                    }
                    // Marks the work to be committed by endTransaction; without this call,
                    // endTransaction rolls back.
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    // Only the message is kept and returned, and endTransaction in finally then
                    // rolls the transaction back.
                    error = e.message
                } finally {
                    // Runs on both success and failure, so the transaction is closed either way.
                    db.endTransaction()
                }
            }
            //Иначе вставляем элемент
            else {
                //если элемента нет в базе данных,
                //то добавляем в базу данных
                db.beginTransaction()
                try {
                    //Колонка, выражение для значения, значение
                    val columns: Array<Triple<String, String, Any?>> = arrayOf(
                        Triple(ItemColumn.SERIE_ITEM_ID.key, "?", seriesItemId),
                        Triple(ItemColumn.ID_ON_SERVER.key, "?", idOnServer),
                        Triple(ItemColumn.SERIE_ITEM_ID_ON_SERVER.key, "?", serieItemIdOnServer),
                        Triple(ItemColumn.RATING.key, "?", rating.toString()),
                        Triple(ItemColumn.SEASON_NUMBER.key, "?", seasonNumber.toString()),
                        Triple(ItemColumn.EPISODE_NUMBER.key, "?", episodeNumber.toString()),
                        Triple(ItemColumn.PRODUCTION_CODE.key, "?", productionCode),
                        Triple(ItemColumn.ABSOLUTE_NUMBER.key, "?", absoluteNumber.toString()),
                        Triple(ItemColumn.DVD_DISC_ID.key, "?", dvdDiscId),
                        Triple(ItemColumn.DVD_SEASON.key, "?", dvdSeason.toString()),
                        Triple(ItemColumn.DVD_EPISODE_NUMBER.key, "?", dvdEpisodeNumber.toString()),
                        Triple(ItemColumn.DVD_CHAPTER.key, "?", dvdChapter.toString()),
                        Triple(ItemColumn.DATA_CHANGED.key, "?", movieDatabase.formatId(timestamp)),
                        Triple(ItemColumn.ORIGINAL_FIRST_AIRED.key, "?", movieDatabase.formatId(originalFirstAired)),
                        Triple(ItemColumn.FIRST_AIRED_COUNTRY.key, "?", firstAiredCountry.name),
                        Triple(ItemColumn.IS_DATA_LOADED.key, "?", if (dataLoaded) "1" else "0"),
                        Triple(ItemColumn.IS_COVER_LOADED.key, "?", if (coverLoaded) "1" else "0"),
                        Triple(ItemColumn.ACTORS_COUNT.key, "?", credits.count.toString()),
                        Triple(ItemColumn.COUNTRY_FIRST_AIRED.key, "?", movieDatabase.formatId(countryFirstAired)),
                        Triple(
                            ItemColumn.SETTINGS_COUNTRY.key,
                            "(SELECT rowid FROM countries WHERE name=?)", settingsCountry.name
                        ),
                        Triple(ItemColumn.COUNTRY_DATA_CHANGED.key, "?", movieDatabase.formatId(countryDataChanged)),
                        Triple(ItemColumn.DESCRIPTION.key, "?", description),
                        // the episode parsers and MovieDatabase.getEpisodes keep the title column's value in sortTitle
                        Triple(ItemColumn.TITLE.key, "?", title ?: sortTitle),
                        Triple(ItemColumn.SORT_TITLE.key, "?", sortTitle),
                        Triple(ItemColumn.SETTINGS_LANGUAGE.key, "?", settingsLanguage.code),
                        Triple(ItemColumn.LANGUAGE_DATA_CHANGED.key, "?", movieDatabase.formatId(languageDataChanged)),
                        Triple(
                            ItemColumn.LANGUAGE_ENGLISH_DATA_CHANGED.key, "?",
                            movieDatabase.formatId(languageEnglishDataChanged)
                        ),
                        Triple(ItemColumn.ENGLISH_FIELDS.key, "?", englishFields.joinToString("-=-")),
                        Triple(ItemColumn.COMPLETENESS.key, "?", files.count.toString()),
                        Triple(ItemColumn.PERSONAL_RATING.key, "?", people.rating.toString()),
                        Triple(ItemColumn.IS_IN_COLLECTION.key, "?", if (inCollection) "1" else "0"),
                        Triple(ItemColumn.IS_IN_DATABASE.key, "?", if (inDatabase) "1" else "0"),
                        Triple(ItemColumn.PERSONAL_ONLINE.key, "?", if (watched) "1" else "0"),
                        Triple(ItemColumn.PERSONAL_ADDED_DATE.key, "?", movieDatabase.formatId(people.addedDate)),
                        Triple(ItemColumn.PERSONAL_DATA_CHANGED.key, "?", movieDatabase.formatId(people.personalDataChanged)),
                        Triple(ItemColumn.TITLE_LOCATIONS.key, "?", sortKey),
                        Triple(ItemColumn.DUNE_PATHS.key, "?", people.dunePaths),
                        Triple(ItemColumn.IMAGE_HASH.key, "?", imageHash),
                        Triple(ItemColumn.ACTUALLY_LOADED_ACTORS.key, "?", credits.actorLimit.toString())
                    )
                    // Each triple gives a column key, a value expression and an argument, so
                    // column names, placeholders and arguments stay in the same order.
                    // SETTINGS_COUNTRY uses a subquery expression that still consumes exactly one
                    // argument.
                    query = "INSERT INTO episode_items (" +
                            columns.joinToString(",") { it.first } + ") VALUES (" +
                            columns.joinToString(",") { it.second } + ")"
                    // Arguments are passed as Any?, so seriesItemId goes in as a number while most
                    // other values are already strings.
                    db.execSQL(query, columns.map { it.third }.toTypedArray())
                    // The new ROWID is read back by id_on_server and stored in position, which
                    // links the child rows inserted next; if no row comes back, position stays -1.
                    query =
                        "SELECT ROWID FROM episode_items WHERE id_on_server = ?"
                    cursor = db.rawQuery(query, arrayOf(idOnServer))
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            position = cursor.getInt(0)
                        }
                        cursor.close()
                    }
                    //Вставка просмотренных данных
                    for (event in people.watchedEvents) {
                        // Watched events are inserted without a prior delete, since the episode
                        // row has just been created.
                        query =
                            "INSERT INTO watched_events (episode_item_id, date, name, notes, how, before) VALUES (?, ?, ?, ?, ?, ?)"
                        args = arrayOf(
                            position,
                            event.dateTimestampOrMin.toString(),
                            event.name,
                            event.notes,
                            event.how,
                            if (event.before) "1" else "0"
                        )
                        db.execSQL(query, args)
                    }
                    //Вставка remotes
                    for (entry in remotes) {
                        // Every remote becomes one row keyed by this episode's ROWID, with the
                        // series and movie columns left null.
                        query =
                            "INSERT INTO remotes (serie_item_id, episode_item_id, movie_item_id, name, id) VALUES (?, ?, ?, ?, ?)"
                        args = arrayOf(null, position, null, entry.key, entry.value)
                        db.execSQL(query, args)
                    }
                    //Вставка актеров и режиссеров
                    for (count in credits.persons.indices) {
                        // Persons keep their list order in the sort column, just as in the update
                        // path.
                        val person = credits.persons[count]
                        query =
                            "INSERT INTO persons (episode_item_id, name, type, role, sort) VALUES (?, ?, ?, ?, ?)"
                        args = arrayOf(
                            position,
                            person.fullName,
                            person.role.ordinal.toString(),
                            person.title,
                            count.toString()
                        )
                        db.execSQL(query, args)
                    }
                    // Commits the new episode row together with all its child rows as one unit.
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    error = e.message
                } finally {
                    db.endTransaction()
                }
            }
            // Null when the write succeeded; otherwise the exception message from whichever branch
            // ran.
            return error
        }
    }

    /**
     * Scores completeness out of 100: credits 15, directors 15, season 5, episode 5, first-air
     * country 5, title 10, sort title 5 and description 40. Each missing item is recorded in one
     * of the files lists instead. For example, an episode with a title, season 2 and episode 3,
     * but no credits, country, sort title or description, scores 10 + 5 + 5 = 20.
     */
    override fun saveToDatabase() {
        files.reset()
        if (credits.count > 0) {
            files.count += 15
        } else {
            files.actorFields.add(ItemColumn.ACTORS_COUNT)
        }
        // Any person whose role is neither ANY nor ACTOR counts as a director here, so every other
        // role also satisfies this check.
        val directors = credits.persons.filter {
            !(it.role == SearchFilter.PersonRole.ANY || it.role == SearchFilter.PersonRole.ACTOR)
        }
        if (!directors.isEmpty()) {
            files.count += 15
        } else {
            files.actorFields.add(ItemColumn.SERVICE_FIELD_DIRECTOR)
        }
        // Zero and the -1 default both count as missing.
        if (seasonNumber > 0) {
            files.count += 5
        } else {
            files.actorFields.add(ItemColumn.SEASON_NUMBER)
        }
        if (episodeNumber > 0) {
            files.count += 5
        } else {
            files.actorFields.add(ItemColumn.EPISODE_NUMBER)
        }
        if (firstAiredCountry != Country.UNDEFINED) {
            files.count += 5
        } else {
            files.directorFields.add(ItemColumn.COUNTRY_FIRST_AIRED)
        }
        // isEmpty treats null and an empty string alike, so either one leaves TITLE in
        // writerFields.
        if (!TextUtils.isEmpty(title)) {
            files.count += 10
        } else {
            files.writerFields.add(ItemColumn.TITLE)
        }
        if (!TextUtils.isEmpty(sortTitle)) {
            files.count += 5
        } else {
            files.writerFields.add(ItemColumn.SORT_TITLE)
        }
        // The description alone carries 40 of the 100 points.
        if (!TextUtils.isEmpty(description)) {
            files.count += 40
        } else {
            files.writerFields.add(ItemColumn.DESCRIPTION)
        }
    }

    /**
     * Loads the requested fields for the episode identified by idOnServer and returns null, or the
     * message of any exception thrown along the way. Watched events and persons come from their
     * own tables; everything else comes from one row built by buildSelectQuery.
     */
    override fun deserialize(dataFields: ArrayList<ItemColumn>): String? {
        try {
            var query: String
            var queryResult: SearchRequest
            val tempFields = ArrayList(dataFields)
            val movieDatabase = MovieDatabase.instance
            // position is set from the stored ROWID before the child queries run, since they
            // filter on it.
            position = movieDatabase.getRowId(MediaType2.TV_SERIES_EPISODE, idOnServer)
            if (tempFields.contains(ItemColumn.WATCHED_EVENTS)) {
                // Clearing first makes the list mirror the table exactly; with no rows it ends up
                // empty.
                people.watchedEvents.clear()
                query =
                    "SELECT * FROM watched_events WHERE episode_item_id = ?"
                queryResult = SearchRequest(query, arrayListOf(position.toString()))
                val cursor = movieDatabase.runQuery(queryResult)
                if (cursor != null) {
                    val dateColumn = cursor.getColumnIndex("date")
                    val nameColumn = cursor.getColumnIndex("name")
                    val notesColumn = cursor.getColumnIndex("notes")
                    val howColumn = cursor.getColumnIndex("how")
                    val beforeColumn = cursor.getColumnIndex("before")
                    while (cursor.moveToNext()) {
                        val event = WatchedEvent()
                        var date: Long? = null
                        // A null date, or one that fails isValidTimestamp, leaves dateTimestamp
                        // null rather than holding a bad value.
                        if (!cursor.isNull(dateColumn)) {
                            val longDate = cursor.getLong(dateColumn)
                            if (MediaUtils.instance.isValidTimestamp(longDate)) {
                                date = longDate
                            }
                        }
                        event.dateTimestamp = date
                        event.name = cursor.getString(nameColumn)
                        event.notes = cursor.getString(notesColumn)
                        event.how = cursor.getString(howColumn)
                        // serialize stores before as 1 or 0, so any other stored value reads as
                        // false.
                        event.before = cursor.getInt(beforeColumn) == 1
                        people.watchedEvents.add(event)
                    }
                    cursor.close()
                }
                tempFields.remove(ItemColumn.WATCHED_EVENTS)
            }
            if (tempFields.contains(ItemColumn.PERSONS)) {
                credits.persons.clear()
                query =
                    "SELECT name, type, role FROM persons WHERE episode_item_id = ?"
                queryResult = SearchRequest(query, arrayListOf(position.toString()))
                val cursor = movieDatabase.runQuery(queryResult)
                if (cursor != null) {
                    val columnName = cursor.getColumnIndex("name")
                    val columnRole = cursor.getColumnIndex("role")
                    val columnType = cursor.getColumnIndex("type")
                    while (cursor.moveToNext()) {
                        val person = SearchFilter()
                        person.fullName = cursor.getString(columnName)
                        // The role column is where serialize stores person.title.
                        person.title = cursor.getString(columnRole)
                        // type holds the role ordinal written by serialize, so reordering
                        // PersonRole would map stored rows to different roles. An ordinal out of
                        // range throws, and its message is returned as the error.
                        person.role = SearchFilter.PersonRole.values()[cursor.getInt(columnType)]
                        credits.persons.add(person)
                    }
                    cursor.close()
                }
                tempFields.remove(ItemColumn.PERSONS)
            }
            // Every field left over, including the id columns, is read in a single query.
            if (tempFields.size > 0) {
                queryResult = buildSelectQuery(tempFields)
                val cursor = movieDatabase.runQuery(queryResult)
                if (cursor != null) {
                    // Only the first row is used; if the episode is missing, the fields are left
                    // unchanged.
                    if (cursor.moveToNext()) {
                        for (field in tempFields) {
                            if (!field.itemTypes.contains(MediaType2.TV_SERIES_EPISODE)) {
                                continue
                            }
                            // Each column's loader copies its value from the cursor into this
                            // item, and fields without a loader are skipped.
                            val loader = field.loader
                            loader?.invoke(this, cursor)
                        }
                    }
                    cursor.close()
                }
            }
            // Recomputes the completeness score from the freshly loaded fields.
            saveToDatabase()
        } catch (e: Exception) {
            // Any exception from a query, cursor or loader is returned as a message instead of
            // being thrown.
            return e.message
        }
        return null
    }

    //Запрос на выборку указанных полей эпизода по id_on_server
    private fun buildSelectQuery(dataFields: ArrayList<ItemColumn>): SearchRequest {
        // Builds a SELECT of the given fields for this episode, aliasing each column to the
        // field's columnName so that loaders can find it by that name. The countries and remotes
        // tables are joined only when their fields are requested.
        val query = StringBuilder()
        query.append("SELECT ")
        dataFields.forEach {
            if (it.itemTypes.contains(MediaType2.TV_SERIES_EPISODE)) {
                when (it) {
                    // ROWID is qualified with the table name because the joined tables have their
                    // own rowid.
                    ItemColumn.ROWID -> {
                        query.append("episode_items.").append(it.key).append(" AS ").append(it.columnName).append(", ")
                    }
                    // IMDB is read from the joined remotes row, which the join restricts to the
                    // name 'IMDB'.
                    ItemColumn.IMDB -> {
                        query.append("remotes.id").append(" AS ").append(it.columnName).append(", ")
                    }
                    // The settings country is stored as a countries ROWID and read back as its
                    // name through the aliased join.
                    ItemColumn.SETTINGS_COUNTRY -> {
                        query.append("countries_for_setting.name AS ").append(it.columnName).append(", ")
                    }
                    else -> {
                        if (!TextUtils.isEmpty(it.key)) {
                            query.append(MediaType2.TV_SERIES_EPISODE.tableName).append(".").append(it.key)
                                .append(" AS ").append(it.columnName).append(", ")
                        }
                    }
                }
            }
        }
        // Removes the trailing ', ' after the last selected column.
        query.deleteCharAt(query.length - 1)
        query.deleteCharAt(query.length - 1)
        query.append(" ")
        query.append("FROM episode_items ")
        // LEFT JOINs keep the episode row even when no country or IMDB remote exists, in which
        // case the value reads as NULL.
        if (dataFields.contains(ItemColumn.SETTINGS_COUNTRY)) {
            query.append("LEFT JOIN countries AS countries_for_setting ON episode_items.").append(ItemColumn.SETTINGS_COUNTRY.key).
                append(" = countries_for_setting.ROWID ")
        }
        if (dataFields.contains(ItemColumn.IMDB)) {
            query.append("LEFT JOIN remotes ON remotes.episode_item_id = episode_items.ROWID AND remotes.name = 'IMDB' ")
        }
        query.append("WHERE id_on_server = ? ")
        // GROUP BY ROWID folds duplicate rows from the remotes join into one, so the caller reads
        // a single row per episode.
        query.append("GROUP BY episode_items.ROWID")
        val text = query.toString()
        // The only argument fills the id_on_server placeholder.
        return SearchRequest(text, arrayListOf(idOnServer))
    }

   /**
    * Copies the base fields first; from a non-episode item, nothing episode-specific is copied.
    * englishFields and remotes are refilled in place, so this item keeps its own containers
    * instead of sharing the source's.
    */
   override fun copyFrom(item: BaseCollectionItem) {
        super.copyFrom(item)
        if (item !is TvSeriesEpisode) {
            return
        }
        rowId = item.rowId
        serieItemIdOnServer = item.serieItemIdOnServer
        serieItemId = item.serieItemId
        seasonNumber = item.seasonNumber
        episodeNumber = item.episodeNumber
        productionCode = item.productionCode
        absoluteNumber = item.absoluteNumber
        dvdDiscId = item.dvdDiscId
        dvdSeason = item.dvdSeason
        dvdEpisodeNumber = item.dvdEpisodeNumber
        dvdChapter = item.dvdChapter
        originalFirstAired = item.originalFirstAired
        firstAiredCountry = item.firstAiredCountry
        dataLoaded = item.dataLoaded
        coverLoaded = item.coverLoaded
        countryFirstAired = item.countryFirstAired
        settingsCountry = item.settingsCountry
        countryDataChanged = item.countryDataChanged
        settingsLanguage = item.settingsLanguage
        languageDataChanged = item.languageDataChanged
        languageEnglishDataChanged = item.languageEnglishDataChanged
        englishFields.clear()
        englishFields.addAll(item.englishFields)
        inCollection = item.inCollection
        inDatabase = item.inDatabase
        personalOnline = item.personalOnline
        remotes.clear()
        remotes.putAll(item.remotes)
        imageHash = item.imageHash
    }

    /**
     * Episodes expose no movie fields, and a new empty list is returned on each call.
     */
    override fun getMovieFields(): ArrayList<MovieField> = ArrayList()
}
