/*
 * Holds one TV series and moves it between memory and the local SQLite tables. deserialize reads
 * the requested columns. Persons, genres and categories each come from their own query, and season
 * and episode counts come from the disc and episode tables. All remaining columns come from one
 * SELECT that buildSelectQuery builds, and each column's loader copies its value. serialize takes
 * the database lock and looks up the row by idOnServer. In one transaction it either updates only
 * the listed columns and child tables or inserts a full row with its child rows. Both paths call
 * saveToDatabase, which recomputes the completeness score in files, and position carries the row
 * id between steps.
 */
package app.model

import android.database.Cursor
import android.text.TextUtils
import android.util.Log
import app.database.MovieDatabase
import app.database.SearchRequest

/**
 * A BaseCollectionItem fixed to MediaType2.TV_SERIES. It adds original-airing data, per-country
 * airing data, language and loaded-field bookkeeping, season and episode counts, and remote ids to
 * the base item's fields.
 */
class TvSeries(itemId: String) : BaseCollectionItem(itemId, MediaType2.TV_SERIES) {

	/**
	 * Runs the base copy first, then copies every field declared in this class.
	 * loadedCountryFields, loadedTextFields, seasons and remotes are cleared and refilled, so this
	 * item keeps its own containers. rawRecords is assigned directly, so both items then hold the
	 * same list. parentalRating is a val, so its content is copied into the existing slot.
	 */
	override fun copyFrom(item: BaseCollectionItem) {
		super.copyFrom(item)
		// A source of another type has no series fields, so only the base fields are taken.
		if (item !is TvSeries) {
			return
		}
		discRunningTime = item.discRunningTime
		originalNetwork = item.originalNetwork
		originalFirstAired = item.originalFirstAired
		status = item.status
		originalAirTime = item.originalAirTime
		originalCountry = item.originalCountry
		countryFirstAired = item.countryFirstAired
		countryAirDay = item.countryAirDay
		countryAirTime = item.countryAirTime
		countryRunningTime = item.countryRunningTime
		parentalRating.copyFrom(item.parentalRating)
		countryStatus = item.countryStatus
		countryNetwork = item.countryNetwork
		settingsCountry = item.settingsCountry
		countryDataChanged = item.countryDataChanged
		neutralCountryDataChanged = item.neutralCountryDataChanged
		loadedCountryFields.clear()
		loadedCountryFields.addAll(item.loadedCountryFields)
		settingsLanguage = item.settingsLanguage
		languageDataChanged = item.languageDataChanged
		languageEnglishDataChanged = item.languageEnglishDataChanged
		loadedTextFields.clear()
		loadedTextFields.addAll(item.loadedTextFields)
		lastEpisodeDataChanged = item.lastEpisodeDataChanged
		lastEpisodeCountryDataChanged = item.lastEpisodeCountryDataChanged
		lastEpisodeNeutralCountryDataChanged = item.lastEpisodeNeutralCountryDataChanged
		lastEpisodeLanguageDataChanged = item.lastEpisodeLanguageDataChanged
		lastEpisodeLanguageEnglishDataChanged = item.lastEpisodeLanguageEnglishDataChanged
		seasons.clear()
		collectedSeasonCount = item.collectedSeasonCount
		collectedEpisodeCount = item.collectedEpisodeCount
		totalSeasonCount = item.totalSeasonCount
		totalEpisodeCount = item.totalEpisodeCount
		// seasons was cleared above. Each source season is added as season.copy() rather than as
		// the source's own object.
		for (season in item.seasons) {
			seasons.add(season.copy())
		}
		posterHash = item.posterHash
		loaded = item.loaded
		rawRecords = item.rawRecords
		pendingCount = item.pendingCount
		remotes.clear()
		remotes.putAll(item.remotes)
		ratingValue = item.ratingValue
	}

	var discRunningTime: Int = -1
	var originalNetwork: String? = null
	var originalFirstAired: Long? = null
	var status: String? = null
	var originalAirTime: Long? = null
	var countryStatus: String? = null
	var countryNetwork: String? = null
	var originalCountry: Country = Country.UNDEFINED
	var countryFirstAired: Long? = null
	/**
	 * saveToDatabase counts the air day as present only within 0..7, so the default -1 scores as
	 * missing.
	 */
	var countryAirDay: Int = -1
	var countryAirTime: Long? = null
	/**
	 * Counted as present only when above 0, so the default -1 is missing.
	 */
	var countryRunningTime: Int = -1
	/**
	 * saveToDatabase treats a value of 0 or more as a set rating. Both write paths store value as
	 * text.
	 */
	val parentalRating: PlaylistSlot = PlaylistSlot()
	var settingsCountry: Country = Country.UNDEFINED
		get() = field
		set(value) {
			field = value
		}
	var countryDataChanged: Long? = null
	var neutralCountryDataChanged: Long? = null
	/**
	 * Country columns listed here score as missing in saveToDatabase even when their values are
	 * set. The list is stored joined with "-=-" in the NEUTRAL_FIELDS column.
	 */
	val loadedCountryFields = ArrayList<ItemColumn>()
	var settingsLanguage: Language = Language.UNDEFINED
		get() {
			return field
		}
		set(value) {
			field = value
		}
	var languageDataChanged: Long? = null
	var languageEnglishDataChanged: Long? = null
	/**
	 * Works like loadedCountryFields for the TITLE, SORT_TITLE and DESCRIPTION checks in
	 * saveToDatabase. It is stored joined with "-=-" in ENGLISH_FIELDS.
	 */
	val loadedTextFields = ArrayList<ItemColumn>()
	var lastEpisodeDataChanged: Long? = null
	var lastEpisodeCountryDataChanged: Long? = null
	var lastEpisodeNeutralCountryDataChanged: Long? = null
	var lastEpisodeLanguageDataChanged: Long? = null
	var lastEpisodeLanguageEnglishDataChanged: Long? = null
	/**
	 * preferredPoster chooses among these entries. copyFrom fills the list with copies.
	 */
	val seasons = ArrayList<Poster>()
	/**
	 * The season counts have private setters. Only copyFrom and the SEASONS_AND_EPISODES_INFO step
	 * of deserialize assign them.
	 */
	var collectedSeasonCount = 0
		private set
	var collectedEpisodeCount = 0
	var totalSeasonCount = 0
		private set
	var totalEpisodeCount = 0
	var posterHash: String? = null
	private var loaded: Boolean = false
	var pendingCount: Int = -1
	/**
	 * Maps a remote name to its id. serialize writes each entry as one remotes row, with the
	 * episode and movie item ids left null.
	 */
	val remotes = HashMap<String, String>()
	private var ratingValue = -1.0
	private var rawRecords: ArrayList<HashMap<String, String>> = ArrayList<HashMap<String, String>>()

	/**
	 * Returns a new empty list on each call.
	 */
	override fun getMovieFields(): ArrayList<MovieField> {
		return ArrayList()
	}

	// Recomputes the completeness score and collects the fields that are still missing
	override fun saveToDatabase() {
		// Starts from files.reset(). Every check below then either adds points to files.count or
		// adds one column to actorFields, directorFields or writerFields. With every field present
		// the points sum to 100: 8 for the original fields, 15 for actors, 2 for running time, 5
		// for genres, 12 for the six country fields, 8 for parental rating and 50 for the text
		// fields.
		files.reset()
		// Each of the four original-series fields is worth 2, and each needs a real
		// originalCountry. With UNDEFINED or NEUTRAL, all four are listed as missing even when
		// their own values are set.
		val hasValidOriginalCountry = originalCountry != Country.UNDEFINED && originalCountry != Country.NEUTRAL
		if (hasValidOriginalCountry) files.count+=2 else files.actorFields.add(ItemColumn.ORIGINAL_COUNTRY)
		if (hasValidOriginalCountry && originalFirstAired != null
		) files.count+=2 else files.actorFields.add(ItemColumn.ORIGINAL_FIRST_AIRED)
		if (hasValidOriginalCountry && !originalNetwork.isNullOrEmpty()
		) files.count+=2 else files.actorFields.add(ItemColumn.ORIGINAL_NETWORK)
		if (hasValidOriginalCountry && !status.isNullOrEmpty()
		) files.count+=2 else files.actorFields.add(ItemColumn.STATUS)
		// Three thresholds give 5 points each for credits.count above 0, 5 and 10. ACTORS_COUNT is
		// listed at most once, and a flag is set for each band not reached. Example: 7 gives 10
		// points and sets only hasActorsOver11.
		if (credits.count > 0) files.count+=5 else {
			if (!files.actorFields.contains(ItemColumn.ACTORS_COUNT)) files.actorFields.add(ItemColumn.ACTORS_COUNT)
			files.hasActors1To5 = true
		}
		if (credits.count > 5) files.count+=5 else {
			if (!files.actorFields.contains(ItemColumn.ACTORS_COUNT)) files.actorFields.add(ItemColumn.ACTORS_COUNT)
			files.hasActors6To10 = true
		}
		if (credits.count > 10) files.count+=5 else {
			if (!files.actorFields.contains(ItemColumn.ACTORS_COUNT)) files.actorFields.add(ItemColumn.ACTORS_COUNT)
			files.hasActorsOver11 = true
		}
		// count is the value serialize writes as RUNNING_TIME, and it scores only when positive.
		// Genres score 5 as soon as one name is present.
		if (count > 0) files.count+=2 else files.actorFields.add(ItemColumn.RUNNING_TIME)
		if (genres.names.size > 0) files.count+=5 else files.actorFields.add(ItemColumn.GENRES)
		// Country fields go to directorFields. Each scores only if its value is present and the
		// column is not in loadedCountryFields.
		if (!countryNetwork.isNullOrEmpty() && !loadedCountryFields.contains(ItemColumn.COUNTRY_NETWORK)
		) files.count+=2 else files.directorFields.add(ItemColumn.COUNTRY_NETWORK)
		if (countryAirTime != null && !loadedCountryFields.contains(ItemColumn.COUNTRY_AIR_TIME)
		) files.count+=2 else files.directorFields.add(ItemColumn.COUNTRY_AIR_TIME)
		if (countryFirstAired != null && !loadedCountryFields.contains(ItemColumn.COUNTRY_FIRST_AIRED)
		) files.count+=2 else files.directorFields.add(ItemColumn.COUNTRY_FIRST_AIRED)
		if (countryAirDay in 0..7 && !loadedCountryFields.contains(ItemColumn.COUNTRY_AIR_DAY)
		) files.count+=2 else files.directorFields.add(ItemColumn.COUNTRY_AIR_DAY)
		if (countryRunningTime > 0 && !loadedCountryFields.contains(
				ItemColumn.COUNTRY_RUNNING_TIME
			)
		) files.count+=2 else files.directorFields.add(ItemColumn.COUNTRY_RUNNING_TIME)
		if (!countryStatus.isNullOrEmpty() && !loadedCountryFields.contains(ItemColumn.COUNTRY_STATUS)
		) files.count+=2 else files.directorFields.add(ItemColumn.COUNTRY_STATUS)
		if (parentalRating.value >= 0 && !loadedCountryFields.contains(ItemColumn.COUNTRY_PARENTAL_RATING)
		) files.count+=8 else files.directorFields.add(ItemColumn.COUNTRY_PARENTAL_RATING)
		// Text fields go to writerFields. sortTitle is checked against TITLE and tagline against
		// SORT_TITLE, the same pairing serialize uses when writing.
		if (!sortTitle.isNullOrEmpty() && !loadedTextFields.contains(ItemColumn.TITLE)) files.count+=10 else files.writerFields.add(ItemColumn.TITLE)
		if (!tagline.isNullOrEmpty() && !loadedTextFields.contains(ItemColumn.SORT_TITLE)) files.count+=5 else files.writerFields.add(ItemColumn.SORT_TITLE)
		if (!description.isNullOrEmpty() && !loadedTextFields.contains(ItemColumn.DESCRIPTION)) files.count+=35 else files.writerFields.add(ItemColumn.DESCRIPTION)
	}

	/**
	 * The series poster to show: a user-selected season poster, else the best-rated one, as
	 * MovieItem.preferredPoster chooses.
	 */
	val preferredPoster: Poster?
		get() {
			// A user-selected season ends the scan at once, even if an earlier season rated
			// higher. Otherwise the first season with the strictly highest rating wins, and ties
			// keep the earlier one. Example: ratings 3, 7, 7 pick the second season.
			var itemToShow: Poster? = null
			var highestRating = Integer.MIN_VALUE
			for (season in seasons) {
				if (season.isUserSelected) {
					itemToShow = season
					break
				}
				val seasonRating = season.rating
				if (seasonRating > highestRating) {
					highestRating = seasonRating
					itemToShow = season
				}
			}
			// Reached with nothing chosen only when every rating equals Int.MIN_VALUE. An empty
			// seasons list returns null.
			if (itemToShow == null && seasons.isNotEmpty()) itemToShow = seasons[0]
			return itemToShow
		}

	/**
	 * Fills this object from the local database for the listed columns. It returns null on success
	 * or the caught exception's message. The caller's list is copied, and each column handled by a
	 * dedicated query is removed, so the final SELECT sees only the plain columns.
	 */
	override fun deserialize(dataFields: ArrayList<ItemColumn>): String? {
		try {
			val localFields = ArrayList(dataFields)
			val movieDatabase = MovieDatabase
			// position is resolved from idOnServer first. The persons, genres and categories
			// queries key on this row id, while the episode queries key on idOnServer directly.
			this.position = movieDatabase.getRowId(MediaType2.TV_SERIES, idOnServer)
			// Persons are replaced, not merged. The stored type is used as an index into
			// PersonRole.values(), so an index outside that range throws, and the message is
			// returned.
			if (localFields.contains(ItemColumn.PERSONS)) {
				credits.persons.clear()
				var query = SearchRequest("SELECT name, type, role FROM persons WHERE serie_item_id = ?", arrayListOf(position.toString()))
				var cursor = movieDatabase.runQuery(query)
				if (cursor != null) {
					val nameIndex = cursor.getColumnIndex("name")
					val roleIndex = cursor.getColumnIndex("role")
					val typeIndex = cursor.getColumnIndex("type")
					while (cursor.moveToNext()) {
						val filter = SearchFilter()
						filter.fullName = cursor.getString(nameIndex)
						filter.title = cursor.getString(roleIndex)
						filter.role = SearchFilter.PersonRole.values()[cursor.getInt(typeIndex)]
						credits.persons.add(filter)
					}
					cursor.close()
				}
				localFields.remove(ItemColumn.PERSONS)
			}
			// Genre names are reached through the items_genres link rows for this series.
			if (localFields.contains(ItemColumn.GENRES)) {
				genres.clear()
				var query = SearchRequest("SELECT name FROM genres WHERE ROWID IN (SELECT genre_id FROM items_genres WHERE serie_item_id = ?)", arrayListOf(position.toString()))
				var cursor = movieDatabase.runQuery(query)
				if (cursor != null) {
					val nameIndex = cursor.getColumnIndex("name")
					while (cursor.moveToNext()) genres.names.add(cursor.getString(nameIndex))
					cursor.close()
				}
				localFields.remove(ItemColumn.GENRES)
			}
			// Categories are replaced; null or empty names are skipped.
			if (localFields.contains(ItemColumn.CATEGORIES)) {
				people.categories.clear()
				var query = SearchRequest("SELECT name FROM categories WHERE serie_item_id = ?", arrayListOf(position.toString()))
				var cursor = movieDatabase.runQuery(query)
				if (cursor != null) {
					val nameIndex = cursor.getColumnIndex("name")
					while (cursor.moveToNext()) {
						val category = cursor.getString(nameIndex)
						if (!category.isNullOrEmpty()) people.categories.add(category)
					}
					cursor.close()
				}
				localFields.remove(ItemColumn.CATEGORIES)
			}
			// All four counts are rebuilt from zero. discSeasonMap first gathers distinct season
			// and episode pairs found on this series' discs. Those pairs count toward collected
			// seasons but do not add to collectedEpisodeCount.
			if (localFields.contains(ItemColumn.SEASONS_AND_EPISODES_INFO)) {
				collectedSeasonCount = 0
				collectedEpisodeCount = 0
				totalSeasonCount = 0
				totalEpisodeCount = 0
				val discSeasonMap = HashMap<Int, ArrayList<Int>>()
				var query = SearchRequest("SELECT season_number, episode_number FROM disc_item_episodes WHERE disc_item_id IN (SELECT ROWID                        FROM discs                        WHERE disc_item_id IN (SELECT ROWID                                               FROM disc_items                                               WHERE serie_item_id_on_server = ?)                       )", arrayListOf(idOnServer))
				var cursor = movieDatabase.runQuery(query)
				if (cursor != null) {
					val seasonIndex = cursor.getColumnIndex("season_number")
					val episodeIndex = cursor.getColumnIndex("episode_number")
					while (cursor.moveToNext()) {
						val seasonNumber = cursor.getInt(seasonIndex)
						val episodeNumber = cursor.getInt(episodeIndex)
						if (!discSeasonMap.containsKey(seasonNumber)) discSeasonMap[seasonNumber] = ArrayList()
						if (!discSeasonMap[seasonNumber]!!.contains(episodeNumber)) discSeasonMap[seasonNumber]!!.add(episodeNumber)
					}
					cursor.close()
				}
				// Each distinct pair in episode_items adds one to totalEpisodeCount. An
				// in-collection pair adds one to collectedEpisodeCount only if no disc already
				// holds it. Example: discs hold S1E1 and S1E2, and episode_items lists S1E1 in
				// collection, S1E2 not in collection and S2E1 in collection. The result is a total
				// of 3 episodes in 2 seasons, 1 collected episode and 2 collected seasons.
				val collectedEpisodeHashMap = HashMap<Int, ArrayList<Int>>()
				query = SearchRequest("SELECT season_number, episode_number, _is_in_collection FROM episode_items WHERE serie_item_id_on_server = ?", arrayListOf(idOnServer))
				cursor = movieDatabase.runQuery(query)
				if (cursor != null) {
					val seasonIndex = cursor.getColumnIndex("season_number")
					val episodeIndex = cursor.getColumnIndex("episode_number")
					val isInCollectionIndex = cursor.getColumnIndex("_is_in_collection")
					while (cursor.moveToNext()) {
						val seasonNumber = cursor.getInt(seasonIndex)
						val episodeNumber = cursor.getInt(episodeIndex)
						val isInCollection = (cursor.getInt(isInCollectionIndex) == 1)
						if (!collectedEpisodeHashMap.containsKey(seasonNumber)) collectedEpisodeHashMap[seasonNumber] = ArrayList()
						if (!collectedEpisodeHashMap[seasonNumber]!!.contains(episodeNumber)) {
							collectedEpisodeHashMap[seasonNumber]!!.add(episodeNumber)
							totalEpisodeCount++
						}
						if (isInCollection) {
							if (!discSeasonMap.containsKey(seasonNumber)) discSeasonMap[seasonNumber] = ArrayList()
							if (!discSeasonMap[seasonNumber]!!.contains(episodeNumber)) {
								discSeasonMap[seasonNumber]!!.add(episodeNumber)
								collectedEpisodeCount++
							}
						}
					}
					cursor.close()
				}
				totalSeasonCount = collectedEpisodeHashMap.keys.size
				collectedSeasonCount = discSeasonMap.keys.size
				localFields.remove(ItemColumn.SEASONS_AND_EPISODES_INFO)
			}
			// Only the first result row is read. Columns not meant for TV_SERIES are skipped here,
			// just as buildSelectQuery leaves them out, and a column without a loader is ignored.
			if (localFields.size > 0) {
				val query = buildSelectQuery(localFields)
				val cursor = movieDatabase.runQuery(query)
				if (cursor != null) {
					if (cursor.moveToNext()) {
						for (it in localFields) {
							if (!it.itemTypes.contains(MediaType2.TV_SERIES)) continue
							it.loader?.invoke(this, cursor)
						}
					}
					cursor.close()
				}
			}
			// Runs after loading so the completeness score and missing-field lists match the
			// values just read.
			saveToDatabase()
		}
		catch (exception: Exception) {
			return exception.message
		}
		return null
	}

	/**
	 * Returns null on success or an error text. A pending database error is returned first, and a
	 * missing database returns an error without writing anything.
	 */
	override fun serialize(dataFields: ArrayList<ItemColumn>): String? {
		val msg = MovieDatabase.databaseError
		if (msg != null) return msg
		if (idOnServer.isNullOrEmpty()) return "Failed to save tv series to local database: id on server is empty. Please report receipt of this message to support@vendor.example. Info: item title = " + sortTitle
		val movieDatabase = MovieDatabase
		// The lookup, the score update and the write all happen under movieDatabase.lock. Other
		// code that takes the same lock cannot run between deciding on update or insert and
		// writing.
		synchronized(movieDatabase.lock) {
			val sqliteDb = movieDatabase.database ?: return "The local database is not open"
			// Reset so that a series with no existing row takes the insert branch.
			position = -1
			run {
				// Look up an existing row to decide between update and insert:
				var cursor: Cursor? = sqliteDb.rawQuery("SELECT ROWID FROM serie_items WHERE id_on_server = ?", arrayOf(idOnServer))
				if (cursor != null) {
					if (cursor.moveToFirst()) position = cursor.getInt(0)
					cursor.close()
				}
			}
			// Recomputed before writing so COMPLETENESS stores the score for the current values.
			saveToDatabase()
			if (position != -1) {
				sqliteDb.beginTransaction()
				try {
					// ID_ON_SERVER and ROWID identify the row, so they are not written.
					// SEASONS_AND_EPISODES_INFO is only computed in deserialize.
					val localFields = ArrayList(dataFields)
					localFields.remove(ItemColumn.ID_ON_SERVER)
					localFields.remove(ItemColumn.ROWID)
					localFields.remove(ItemColumn.SEASONS_AND_EPISODES_INFO)
					// Child tables are replaced as a whole: every row for this series is deleted,
					// then the current values are inserted.
					if (localFields.contains(ItemColumn.CATEGORIES)) {
						sqliteDb.execSQL("DELETE FROM categories WHERE serie_item_id = ?", arrayOf(position.toString()))
						for (category in people.categories) sqliteDb.execSQL("INSERT INTO categories (serie_item_id, name) VALUES (?, ?)", arrayOf(position.toString(), category))
						localFields.remove(ItemColumn.CATEGORIES)
					}
					if (localFields.contains(ItemColumn.PERSONS)) {
						sqliteDb.execSQL("DELETE FROM persons WHERE serie_item_id = ?", arrayOf(position.toString()))
						// Each person's list index is stored as sort to keep their order.
						for ((sort, filter) in credits.persons.withIndex()) {
							sqliteDb.execSQL("INSERT INTO persons (serie_item_id, name, type, role, sort) VALUES (?, ?, ?, ?, ?)", arrayOf(position, filter.fullName, filter.role.ordinal.toString(), filter.title, sort.toString()))
						}
						localFields.remove(ItemColumn.PERSONS)
					}
					if (localFields.contains(ItemColumn.GENRES)) {
						sqliteDb.execSQL("DELETE FROM items_genres WHERE serie_item_id = ?", arrayOf(position.toString()))
						// Links are made by genre name with one placeholder per name, so a name
						// missing from the genres table gets no link. An empty list leaves the
						// series with no genres after the delete.
						if (genres.names.isNotEmpty()) sqliteDb.execSQL("INSERT INTO items_genres (serie_item_id, genre_id) SELECT ?, genres.ROWID FROM genres WHERE name IN (" + genres.names.joinToString(",") { "?" } + ")", arrayOf<Any?>(position, *genres.names.toTypedArray()))
						localFields.remove(ItemColumn.GENRES)
					}
					// IMDB in the column list rewrites every remote entry, not just one.
					if (localFields.contains(ItemColumn.IMDB)) {
						sqliteDb.execSQL("DELETE FROM remotes WHERE serie_item_id = ?", arrayOf(position.toString()))
						for (i in remotes) {
							sqliteDb.execSQL("INSERT INTO remotes (serie_item_id, episode_item_id, movie_item_id, name, id) VALUES (?, ?, ?, ?, ?)", arrayOf(position, null, null, i.key, i.value))
						}
						localFields.remove(ItemColumn.IMDB)
					}
					// Collects the columns written into the UPDATE, so any column left over can be
					// found afterwards.
					val localFields2 = ArrayList<ItemColumn>()
					if (localFields.size > 0) {
						val stringBuilder = StringBuilder().append("UPDATE serie_items SET ")
						val args = ArrayList<String?>()
						for (i in localFields) {
							// Columns with an empty key or meant for another item type get no SET
							// clause and are not recorded in localFields2.
							if (i.key.isNullOrEmpty()) continue
							if (!i.itemTypes.contains(MediaType2.TV_SERIES)) continue
							// The first when writes the SET clause. GROUP and the two country
							// columns store the rowid of a row looked up by name instead of the
							// value itself.
							when (i) {
								ItemColumn.GROUP -> {
									stringBuilder.append(i.key).append(" = (SELECT rowid FROM groups WHERE name_internal = ?), ")
								}
								ItemColumn.ORIGINAL_COUNTRY -> {
									stringBuilder.append(i.key).append(" = (SELECT rowid FROM countries WHERE name = ?), ")
								}
								ItemColumn.SETTINGS_COUNTRY ->  {
									stringBuilder.append(i.key).append(" = (SELECT rowid FROM countries WHERE name = ?), ")
								}
								else -> {
									stringBuilder.append(i.key).append(" = ?, ")
								}
							}
							// The second when binds the value for the clause just written. Each
							// branch adds exactly one argument so the arguments stay in the same
							// order as the placeholders.
							when (i) {
								ItemColumn.RUNNING_TIME ->  {
									args.add(count.toString())
								}
								ItemColumn.SORT_TITLE ->  {
									args.add(tagline)
								}
								ItemColumn.DISC_RUNNING_TIME ->  {
									args.add(discRunningTime.toString())
								}
								ItemColumn.TITLE ->  {
									args.add(sortTitle)
								}
								ItemColumn.RATING ->  {
									args.add(rating.toString())
								}
								ItemColumn.ORIGINAL_NETWORK ->  {
									args.add(originalNetwork)
								}
								ItemColumn.ORIGINAL_FIRST_AIRED ->  {
									args.add(originalFirstAired?.toString())
								}
								ItemColumn.STATUS ->  {
									args.add(status)
								}
								ItemColumn.ORIGINAL_AIR_TIME ->  {
									args.add(originalAirTime?.toString())
								}
								ItemColumn.ORIGINAL_COUNTRY ->  {
									args.add(originalCountry.name)
								}
								ItemColumn.DATA_CHANGED -> {
									args.add(timestamp?.toString())
								}
								ItemColumn.ACTORS_COUNT ->  {
									args.add(credits.count.toString())
								}
								ItemColumn.ACTUALLY_LOADED_ACTORS ->  {
									args.add(credits.actorLimit.toString())
								}
								ItemColumn.DESCRIPTION ->  {
									args.add(description)
								}
								ItemColumn.COUNTRY_FIRST_AIRED ->  {
									args.add(countryFirstAired?.toString())
								}
								ItemColumn.COUNTRY_AIR_DAY ->  {
									args.add(countryAirDay.toString())
								}
								ItemColumn.COUNTRY_AIR_TIME ->  {
									args.add(countryAirTime?.toString())
								}
								ItemColumn.COUNTRY_RUNNING_TIME ->  {
									args.add(countryRunningTime.toString())
								}
								ItemColumn.COUNTRY_PARENTAL_RATING ->  {
									args.add(parentalRating.value.toString())
								}
								ItemColumn.COUNTRY_STATUS ->  {
									args.add(countryStatus)
								}
								ItemColumn.COUNTRY_NETWORK ->  {
									args.add(countryNetwork)
								}
								ItemColumn.SETTINGS_COUNTRY ->  {
									args.add(settingsCountry.name)
								}
								ItemColumn.COLLECTION_NUMBER -> {
									args.add(people.collectionNumber.toString())
								}
								ItemColumn.NOTES -> {
									args.add(people.notes)
								}
								ItemColumn.TAGS -> {
									args.add(people.tags)
								}
								ItemColumn.EXCLUDE_FROM_ONLINE_COLLECTION -> {
									args.add(if (people.excludeOnline) "1" else "0")
								}
								ItemColumn.PERSONAL_TITLE -> {
									args.add(people.title)
								}
								ItemColumn.PERSONAL_SORT_TITLE -> {
									args.add(people.sortTitle)
								}
								ItemColumn.COUNTRY_DATA_CHANGED ->  {
									args.add(countryDataChanged?.toString())
								}
								ItemColumn.COUNTRY_NEUTRAL_DATA_CHANGED ->  {
									args.add(neutralCountryDataChanged?.toString())
								}
								ItemColumn.NEUTRAL_FIELDS -> {
									args.add(loadedCountryFields.joinToString("-=-"))
								}
								ItemColumn.LANGUAGE_DATA_CHANGED ->  {
									args.add(languageDataChanged?.toString())
								}
								ItemColumn.LANGUAGE_ENGLISH_DATA_CHANGED ->  {
									args.add(languageEnglishDataChanged?.toString())
								}
								ItemColumn.ENGLISH_FIELDS -> {
									args.add(loadedTextFields.joinToString("-=-"))
								}
								ItemColumn.LAST_EPISODE_DATA_CHANGED ->  {
									args.add(lastEpisodeDataChanged?.toString())
								}
								ItemColumn.LAST_EPISODE_COUNTRY_DATA_CHANGED ->  {
									args.add(lastEpisodeCountryDataChanged?.toString())
								}
								ItemColumn.LAST_EPISODE_NEUTRAL_COUNTRY_DATA_CHANGED ->  {
									args.add(lastEpisodeNeutralCountryDataChanged?.toString())
								}
								ItemColumn.LAST_EPISODE_LANGUAGE_DATA_CHANGED ->  {
									args.add(lastEpisodeLanguageDataChanged?.toString())
								}
								ItemColumn.LAST_EPISODE_LANGUAGE_ENGLISH_DATA_CHANGED ->  {
									args.add(lastEpisodeLanguageEnglishDataChanged?.toString())
								}
								ItemColumn.SETTINGS_LANGUAGE ->  {
									args.add(settingsLanguage.code)
								}
								ItemColumn.COMPLETENESS -> {
									args.add(files.count.toString())
								}
								ItemColumn.PERSONAL_RATING -> {
									args.add(people.rating.toString())
								}
								ItemColumn.PERSONAL_DISC_CONNECTED -> {
									args.add(if (people.personalDiscConnected) "1" else "0")
								}
								ItemColumn.PERSONAL_ONLINE -> {
									args.add(if (people.isOnline) "1" else "0")
								}
								ItemColumn.PERSONAL_ADDED_DATE -> {
									args.add(movieDatabase.formatId(people.addedDate))
								}
								ItemColumn.GROUP -> {
									args.add(people.group.label)
								}
								ItemColumn.ONLY_DISC_CONNECTED -> {
									args.add(if (people.onlyDiscConnected) "1" else "0")
								}
								ItemColumn.LAST_EPISODE_ADDED -> {
									args.add(people.lastEpisodeAdded?.toString())
								}
								ItemColumn.LAST_EPISODE_PERSONAL_DATA_CHANGED -> {
									args.add(people.lastEpisodePersonalDataChanged?.toString())
								}
								ItemColumn.POSTER_HASH -> {
									// An empty or null hash is stored as the text NO_POSTER.
									args.add(if (posterHash.isNullOrEmpty()) "NO_POSTER" else posterHash)
								}
								ItemColumn.PERSONAL_DATA_CHANGED -> {
									args.add(people.personalDataChanged?.toString())
								}
								ItemColumn.INVISIBLE_TO_FRIENDS -> {
									args.add(if (people.invisibleToFriends) "1" else "0")
								}
								ItemColumn.PERSONAL_TYPE -> {
									args.add(people.type ?: "")
								}
								ItemColumn.CHECKED -> {
									args.add("0")
								}
								else ->  {
									Log.e("AppDebug", "getUpdateTvSeriesQueries() does not handle field $i")
								}
							}
							localFields2.add(i)
						}
						// Removes the trailing ", " left by the last clause.
						stringBuilder.deleteCharAt(stringBuilder.length - 1)
						stringBuilder.deleteCharAt(stringBuilder.length - 1)
						// The row is matched by id_on_server, so idOnServer is bound last, after
						// all the SET arguments.
						stringBuilder.append(" ").append("WHERE id_on_server = ?")
						args.add(idOnServer)
						sqliteDb.execSQL(stringBuilder.toString(), args.toTypedArray())
					}
					// What remains are the columns this method did not write.
					localFields.removeAll(localFields2)
					if (!localFields.isEmpty()) TODO("TvSeries.saveToDataBase() not handled " + TextUtils.join(",", localFields) + " data fields")
					// The commit happens only when endTransaction runs after this call. An
					// exception returns its message, and the finally block then rolls everything
					// back.
					sqliteDb.setTransactionSuccessful()
				} catch (e: Exception) {
					return e.message
				} finally {
					sqliteDb.endTransaction()
				}
			} else {
				sqliteDb.beginTransaction()
				try {
					// Each triple holds a column name, its placeholder expression and its bound
					// value. The middle part lets GROUP and the two country columns store a
					// looked-up rowid, and timestamps pass through formatId.
					val valuePairs = arrayOf(
						Triple(ItemColumn.ID_ON_SERVER.key,	"?", idOnServer),
						Triple(ItemColumn.RUNNING_TIME.key,	"?", count.toString()),
						Triple(ItemColumn.DISC_RUNNING_TIME.key,	"?", discRunningTime.toString()),
						Triple(ItemColumn.RATING.key,	"?", rating.toString()),
						Triple(ItemColumn.ORIGINAL_NETWORK.key,	"?", originalNetwork),
						Triple(ItemColumn.ORIGINAL_FIRST_AIRED.key,	"?", movieDatabase.formatId(originalFirstAired)),
						Triple(ItemColumn.STATUS.key,	"?", status),
						Triple(ItemColumn.ORIGINAL_AIR_TIME.key,	"?", movieDatabase.formatId(originalAirTime)),
						Triple(ItemColumn.ORIGINAL_COUNTRY.key,				"(SELECT ROWID FROM countries WHERE name=?)", originalCountry.name),
						Triple(ItemColumn.DATA_CHANGED.key,	"?", movieDatabase.formatId(timestamp)),
						Triple(ItemColumn.ACTORS_COUNT.key,	"?", credits.count.toString()),
						Triple(ItemColumn.COUNTRY_FIRST_AIRED.key,	"?", movieDatabase.formatId(countryFirstAired)),
						Triple(ItemColumn.COUNTRY_AIR_DAY.key,	"?", countryAirDay.toString()),
						Triple(ItemColumn.COUNTRY_AIR_TIME.key,	"?", movieDatabase.formatId(countryAirTime)),
						Triple(ItemColumn.COUNTRY_RUNNING_TIME.key,	"?", countryRunningTime.toString()),
						Triple(ItemColumn.COUNTRY_PARENTAL_RATING.key, "?", parentalRating.value.toString()),
						Triple(ItemColumn.COUNTRY_STATUS.key,	"?", countryStatus),
						Triple(ItemColumn.COUNTRY_NETWORK.key,	"?", countryNetwork),
						Triple(ItemColumn.SETTINGS_COUNTRY.key,				"(SELECT rowid FROM countries WHERE name=?)", settingsCountry.name),
						Triple(ItemColumn.COUNTRY_DATA_CHANGED.key, "?", movieDatabase.formatId(countryDataChanged)),
						Triple(ItemColumn.COUNTRY_NEUTRAL_DATA_CHANGED.key, "?", movieDatabase.formatId(neutralCountryDataChanged)),
						Triple(ItemColumn.NEUTRAL_FIELDS.key, "?", loadedCountryFields.joinToString("-=-")),
						Triple(ItemColumn.DESCRIPTION.key,	"?", description),
						Triple(ItemColumn.TITLE.key,	"?", sortTitle),
						Triple(ItemColumn.SORT_TITLE.key,	"?", tagline),
						Triple(ItemColumn.SETTINGS_LANGUAGE.key, "?", settingsLanguage.code),
						Triple(ItemColumn.LANGUAGE_DATA_CHANGED.key, "?", movieDatabase.formatId(languageDataChanged)),
						Triple(ItemColumn.LANGUAGE_ENGLISH_DATA_CHANGED.key, "?", movieDatabase.formatId(languageEnglishDataChanged)),
						Triple(ItemColumn.ENGLISH_FIELDS.key, "?", loadedTextFields.joinToString("-=-")),
						Triple(ItemColumn.LAST_EPISODE_DATA_CHANGED.key, "?", ""),
						Triple(ItemColumn.LAST_EPISODE_COUNTRY_DATA_CHANGED.key, "?", ""),
						Triple(ItemColumn.LAST_EPISODE_NEUTRAL_COUNTRY_DATA_CHANGED.key, "?", ""),
						Triple(ItemColumn.LAST_EPISODE_LANGUAGE_DATA_CHANGED.key, "?", ""),
						Triple(ItemColumn.LAST_EPISODE_LANGUAGE_ENGLISH_DATA_CHANGED.key, "?", ""),
						Triple(ItemColumn.COMPLETENESS.key, "?", files.count.toString()),
						Triple(ItemColumn.PERSONAL_RATING.key, "?", people.rating.toString()),
						Triple(ItemColumn.PERSONAL_DISC_CONNECTED.key, "?", if (people.personalDiscConnected) "1" else "0"),
						Triple(ItemColumn.PERSONAL_ONLINE.key, "?", if (people.isOnline) "1" else "0"),
						Triple(ItemColumn.PERSONAL_ADDED_DATE.key, "?", movieDatabase.formatId(people.addedDate)),
						Triple(ItemColumn.GROUP.key, "(SELECT rowid FROM groups WHERE name_internal=?)", people.group.label),
						Triple(ItemColumn.COLLECTION_NUMBER.key, "?", people.collectionNumber.toString()),
						Triple(ItemColumn.ONLY_DISC_CONNECTED.key, "?", if (people.onlyDiscConnected) "1" else "0"),
						Triple(ItemColumn.LAST_EPISODE_ADDED.key, "?", movieDatabase.formatId(people.lastEpisodeAdded)),
						Triple(ItemColumn.LAST_EPISODE_PERSONAL_DATA_CHANGED.key, "?", movieDatabase.formatId(people.lastEpisodePersonalDataChanged)),
						Triple(ItemColumn.POSTER_HASH.key, "?", posterHash),
						Triple(ItemColumn.PERSONAL_DATA_CHANGED.key, "?", movieDatabase.formatId(people.personalDataChanged)),
						Triple(ItemColumn.PERSONAL_TITLE.key, "?", people.title),
						Triple(ItemColumn.PERSONAL_SORT_TITLE.key, "?", people.sortTitle),
						Triple(ItemColumn.NOTES.key, "?", people.notes),
						Triple(ItemColumn.TAGS.key, "?", people.tags),
						Triple(ItemColumn.EXCLUDE_FROM_ONLINE_COLLECTION.key, "?", if (people.excludeOnline) "1" else "0"),
						Triple(ItemColumn.INVISIBLE_TO_FRIENDS.key, "?", if (people.invisibleToFriends) "1" else "0"),
						Triple(ItemColumn.PERSONAL_TYPE.key, "?", people.type ?: ""),
						Triple(ItemColumn.CHECKED.key, "?", "0"),
						Triple(ItemColumn.ACTUALLY_LOADED_ACTORS.key, "?", credits.actorLimit.toString())
					)
					// The column list and the VALUES list are both built from valuePairs, so their
					// order always matches.
					val sqlString = "INSERT INTO serie_items (" + valuePairs.joinToString(",") { it.first } +
						") VALUES (" + valuePairs.joinToString(",") { it.second } + ")"
					val valuesArray = Array(valuePairs.size) { i -> valuePairs[i].third }
					sqliteDb.execSQL(sqlString, valuesArray)
					val questionMarkCount = sqlString.count { it == '?' }
					if (questionMarkCount != valuesArray.size) return "The insertion of the tv series in the local database failed. Pressing synchronize on the settings page will likely add the title. Please report receipt of this message to support@vendor.example. Info: values count = " + valuesArray.size + ", item id = " + valuesArray[0] + "."
					// The new row id is read back by idOnServer, so the child rows below can use
					// it as position.
					run {
						// update the position where we just inserted:
						var cursor: Cursor? = sqliteDb.rawQuery("SELECT ROWID FROM serie_items WHERE id_on_server = ?", arrayOf(idOnServer))
						if (cursor != null) {
							if (cursor.moveToFirst()) position = cursor.getInt(0)
							cursor.close()
						}
					}
					// Child rows are inserted as in the update path, but nothing is deleted first.
					if (genres.names.size > 0) sqliteDb.execSQL("INSERT INTO items_genres (serie_item_id, genre_id) SELECT ?, genres.ROWID FROM genres WHERE name IN (" + genres.names.joinToString(",") { "?" } + ")", arrayOf<Any?>(position, *genres.names.toTypedArray()))
					for ((sort, filter) in credits.persons.withIndex()) {
						sqliteDb.execSQL("INSERT INTO persons (serie_item_id, name, type, role, sort) VALUES (?, ?, ?, ?, ?)", arrayOf(position, filter.fullName, filter.role.ordinal.toString(), filter.title, sort.toString()))
					}
					for (category in people.categories) sqliteDb.execSQL("INSERT INTO categories (serie_item_id, name) VALUES (?, ?)", arrayOf(position, category))
					for (i in remotes) {
						sqliteDb.execSQL("INSERT INTO remotes (serie_item_id, episode_item_id, movie_item_id, name, id) VALUES (?, ?, ?, ?, ?)", arrayOf(position, null, null, i.key, i.value))
					}
					sqliteDb.setTransactionSuccessful()
				} catch (e: Exception) {
					return e.message
				} finally {
					sqliteDb.endTransaction()
				}
			}
			// Both branches return their error message from inside the lock. Reaching this point
			// means the write succeeded.
			return null
		}
	}

	/**
	 * Builds one SELECT over serie_items for the given columns, bound to idOnServer. Each value is
	 * aliased to its columnName, and lookup tables are joined only when a column needs them.
	 */
	private fun buildSelectQuery(dataFields: java.util.ArrayList<ItemColumn>): SearchRequest
	{
		val selectFields = ArrayList(dataFields)
		val selectQuery = java.lang.StringBuilder()
		selectQuery.append("SELECT ")
		// Skips the same non-TV_SERIES columns that deserialize's loader loop skips.
		for (it in selectFields) {
			if (!it.itemTypes.contains(MediaType2.TV_SERIES)) continue
			// GROUP and the country columns read names from the joined tables. ROWID is qualified
			// with serie_items because the joined tables have their own, and IMDB reads the joined
			// remote id.
			when (it) {
				ItemColumn.GROUP -> {
					selectQuery.append("groups.name_internal AS ").append(it.columnName).append(", ")
				}
				ItemColumn.ORIGINAL_COUNTRY -> {
					selectQuery.append("countries_for_original.name AS ").append(it.columnName).append(", ")
				}
				ItemColumn.SETTINGS_COUNTRY -> {
					selectQuery.append("countries_for_setting.name AS ").append(it.columnName).append(", ")
				}
				ItemColumn.ROWID -> selectQuery.append("serie_items.").append(it.key).append(" AS ").append(it.columnName).append(", ")
				ItemColumn.IMDB -> selectQuery.append("remotes.id AS ").append(it.columnName).append(", ")
				else -> if (it.key.isEmpty()) continue else selectQuery.append(it.key).append(" AS ").append(it.columnName).append(", ")
			}
		}
		// Removes the trailing ", " left by the last column.
		selectQuery.deleteCharAt(selectQuery.length - 1)
		selectQuery.deleteCharAt(selectQuery.length - 1)
		selectQuery.append(" ")
		selectQuery.append("FROM serie_items ")
		if (selectFields.contains(ItemColumn.GROUP)) selectQuery.append("LEFT JOIN groups ON serie_items.").append(ItemColumn.GROUP.key).append(" = groups.ROWID ")
		if (selectFields.contains(ItemColumn.SETTINGS_COUNTRY)) selectQuery.append("LEFT JOIN countries AS countries_for_setting ON serie_items.").append(ItemColumn.SETTINGS_COUNTRY.key).append(" = countries_for_setting.ROWID ")
		if (selectFields.contains(ItemColumn.ORIGINAL_COUNTRY)) selectQuery.append("LEFT JOIN countries AS countries_for_original ON serie_items.").append(ItemColumn.ORIGINAL_COUNTRY.key).append(" = countries_for_original.ROWID ")
		// Only remote rows named IMDB are joined.
		if (selectFields.contains(ItemColumn.IMDB)) selectQuery.append("LEFT JOIN remotes ON remotes.serie_item_id = serie_items.ROWID AND remotes.name = 'IMDB' ")
		selectQuery.append("WHERE id_on_server = ? ")
		// Grouping by the series row returns one row per series even if a join matches several
		// rows.
		selectQuery.append("GROUP BY serie_items.ROWID")
		return SearchRequest(selectQuery.toString(), arrayListOf(idOnServer))
	}
}
