package app.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import app.core.MediaUtils
import app.filter.FilterManager
import app.model.Country
import app.model.Disc
import app.model.ItemColumn
import app.model.Language
import app.model.MediaType2
import app.model.OwnershipStatus
import app.model.PersonalData
import app.model.PersonsInfo
import app.model.TvSeries
import app.model.TvSeriesEpisode
import database.tasks.MigrationTask
import database.tasks.ResetTask
import database.tasks.SyncTask
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

object MovieDatabase {

	/**
	 * Allows observers to track database changes.
	 */
	interface ChangeListener {

		fun onError(error: String?)
		fun onFinished()
		fun onCleared()
		fun onError2(error: String?)
		fun onLoadFailed(error: String?)
		fun onCleared2()
		fun onItemAdded(item: String?)
		fun onItemAdded2(item: String?)
	}

	private val lock = Any()

	private var database: SQLiteDatabase? = null

	private var initialized = false

	private var databaseError: String? = null

	/**
	 * Maintains observer references via weak references to avoid memory leaks.
	 */
	private val listeners = ArrayList<WeakReference<ChangeListener>>()

	private var databaseHelper: SyncTask? = null
	private var cacheHelper: MigrationTask? = null
	private var cache: ResetTask? = null


	private var discsLoaded = false

	private var callback: SectionIndex? = null


	fun countByGroup(): HashMap<OwnershipStatus, Int> {
		val statusCounts = HashMap<OwnershipStatus, Int>()
		for (status in OwnershipStatus.values())
			statusCounts[status] = 0

		val where = StringBuilder("")
		val whereSeries = StringBuilder("")
		val whereMovies = StringBuilder("")

		FilterManager.instance.appendDiscFilters(where, whereSeries, whereMovies)

		// discs
		synchronized(lock) {
			// The filter text is spliced into the SQL as is. An empty builder leaves the table
			// unfiltered.
			getDatabase()?.rawQuery("SELECT _group_id, " +
					"count(_group_id) FROM disc_items $where GROUP BY _group_id", null)
		}?.let {
			while (it.moveToNext()) {
				val statusId = it.getInt(0)
				val status = OwnershipStatus.fromCode(statusId)

				val groupItemCount = it.getInt(1)

				// Every status was seeded with 0 above, so this lookup always finds a value, and
				// counts for one status from discs, series and movies add up in the same entry.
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
				val status = OwnershipStatus.fromCode(statusId)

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
				val status = OwnershipStatus.fromCode(statusId)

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
		// The two totals are written after the loop, so the loop only adds their seeded 0 to
		// themselves. Example: 2 owned-for-keeps discs, 1 owned-for-keeps movie, 1 rented series
		// and 4 undefined give all = 4 and allOwned = 4.
		statusCounts[OwnershipStatus.DUMMY_ALL] = all
		statusCounts[OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL] = allOwned

		return statusCounts
	}


	fun savePersons(itemId: String, itemType: MediaType2, personsInfo: PersonsInfo, loadedPersons: Int): String? {
		val errorMessage = checkDatabase()
		if (errorMessage != null)
			return errorMessage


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
					// The delete and the inserts share one transaction, so a failed insert rolls
					// back to the previous person list instead of leaving it partial.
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
					// Person rows are keyed by local row id, while the loaded-count update matches
					// on the server id.
					db.update(itemType.tableName, values, "id_on_server = ?", arrayOf(itemId))

					db.setTransactionSuccessful()
				} catch (e: Exception) {
					error = e.message
				} finally {
					db.endTransaction()
				}
			}
		}
		// Null means success, and also that no database was open. Failures come back as the
		// exception message, not as a throw.
		return error
	}


	fun addListener(listener: ChangeListener?) {
		if (listener == null)
			return

		// check if listener already exists
		var i = listeners.size - 1
		while (i >= 0) {
			val ref = listeners[i]
			val l = ref.get()
			if (l == null || l == listener)
				return
			i--
		}

		// Only a weak reference is stored, so the caller must keep its own strong reference or the
		// listener stops receiving events.
		listeners.add(WeakReference(listener))
	}


	fun getDistinctValues(context: Context?, table: String, field: String,
						  itemNeeded: Boolean, tables: ArrayList<String>?): ArrayList<String> {
		var query = ""
		if (tables != null) {
			// With extra tables, DISTINCT applies to each SELECT only, and UNION ALL keeps values
			// repeated across tables. The single-table form removes duplicates.
			query = "SELECT DISTINCT $field FROM $table"
			for (otherTable in tables)
				query += " UNION ALL SELECT DISTINCT $field FROM $otherTable"
			query += " ORDER BY $field COLLATE NOCASE ASC"
		} else {
			// Table and field names are concatenated into SQL, so they must be identifiers, not
			// user input.
			query = ("SELECT DISTINCT " + field + " FROM " + table +
				" ORDER BY UPPER(" + field + ") ASC")
		}

		// get all unique values
		val cursor = synchronized(lock) {
			getDatabase()?.rawQuery(query, null)
		}

		val values = ArrayList<String>()
		if (itemNeeded)
			// The "any" entry is always first when requested. The literal is used only when no
			// context is given.
			values.add(context?.getString(R.string.any) ?: "any")
		if (cursor != null) {
			while (cursor.moveToNext()) {
				val value = cursor.getString(0)
				// Null and empty values are dropped from the list.
				if (value != null && value != "")
					values.add(value)
			}
			cursor.close()
		}

		return values
	}


	fun getSerieLanguage(itemId: String): String {
		// English is returned only when no series row matches.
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


	fun updateSeriePersonalData(serieItemId: String, personalData: PersonalData): String? {
		val errorMessage = checkDatabase()
		if (errorMessage != null)
			return errorMessage


		var error: String? = null
		synchronized(lock) {
			getDatabase()?.let { db ->
				db.beginTransaction()
				try {
					// The arguments are positional and must stay in the same order as the 18
					// placeholders, 17 in SET plus the WHERE id.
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
									if (personalData.isHidden) "1" else "0",
									if (personalData.isSetAside) "1" else "0",
									formatId(personalData.accessDate),
									personalData.group.label,
									personalData.collectionNumber.toString(),
									if (personalData.isOnlyDiscConnected) "1" else "0",

									formatId(personalData.createdDate),

									formatId(personalData.modifiedDate),

									formatId(personalData.giftDate),

									// Personal custom presentation
									if (personalData.title.isNullOrEmpty()) null else personalData.title,
									if (personalData.sortTitle.isNullOrEmpty()) null else personalData.sortTitle,

									personalData.notes,
									personalData.tags,
									if (personalData.isExcludeOnline) "1" else "0",
									if (personalData.isInvisibleToFriends) "1" else "0",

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


	fun getEpisodes(tvSerieItemIdOnServer: String): ArrayList<TvSeriesEpisode> {
		// check if database is initialized
		val episodes = ArrayList<TvSeriesEpisode>()
		// The result is ignored. If no database is available, getDatabase yields null and an empty
		// list comes back.
		checkDatabase()

		// get all episodes
		synchronized(lock) {
			getDatabase()?.let { db ->
				try {
					// The same series id is bound twice, once for the disc subquery and once for
					// the WHERE clause. The LEFT JOINs keep episodes with no disc or watched row,
					// and GROUP BY collapses multiple matches to one row per episode.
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
							episode.setSerieItemIdOnServer(cursor.getString(cursor.getColumnIndexOrThrow("episode_serie_item_id_on_server")))
							episode.setSeasonNumber(cursor.getInt(cursor.getColumnIndexOrThrow("episode_season_number")))
							episode.setEpisodeNumber(cursor.getInt(cursor.getColumnIndexOrThrow("episode_episode_number")))
							val episodeLanguage = Language.fromCode(cursor.getString(cursor.getColumnIndexOrThrow("episode_language")))
							episode.setSettingsLanguage(episodeLanguage)
							var episodeCountry = Country.fromName(cursor.getString(cursor.getColumnIndexOrThrow("episode_country_name")))
							episode.setSettingsCountry(episodeCountry)

							// Each episode without a country runs its own series lookup while the
							// lock is held.
							if (episode.getSettingsCountry() == Country.UNDEFINED) {
								// add country column to search
								val items = arrayListOf(ItemColumn.SETTINGS_COUNTRY)

								// get country from serie if no country for episodes
								val serie = TvSeries(tvSerieItemIdOnServer)
								serie.deserialize(items)

								// set country
								val tvSeriesCountry = serie.getSettingsCountry()
								episode.setSettingsCountry(tvSeriesCountry)
							}

							episode.setDataLoaded(cursor.getInt(cursor.getColumnIndexOrThrow("episode_data_loaded")) == 1)
							episode.setSortTitle(cursor.getString(cursor.getColumnIndexOrThrow("episode_title")))
							episode.setOriginalFirstAired(cursor.getLong(cursor.getColumnIndexOrThrow("episode_first_aired")))
							// Timestamps that fail validation are cleared to null.
							if (episode.getOriginalFirstAired() != null
								&& !MediaUtils.isValidTimestamp(episode.getOriginalFirstAired()!!)
							)
								episode.setOriginalFirstAired(null)
							episode.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow("episode_rowid")))
							val inCollection = ("1" == cursor.getString(cursor.getColumnIndexOrThrow("episode_is_in_collection")))
							episode.setInCollection(inCollection)

							// check watched table, link on episode id in episode table
							val watched = cursor.getString(cursor.getColumnIndexOrThrow("episode_watched")) != null
							if (watched) {
								// For a watched episode, the people list is replaced by its
								// watched events.
								episode.getPeople().persons.clear()
								episode.getPeople().persons.addAll(getCalroLia(episode))
							}

							// check disc_episodes table, link on series_id_on_Server, season and episode
							val isDiscConnected = cursor.getString(cursor.getColumnIndexOrThrow("is_disc_connected")) != null
							episode.setPersonalOnline(isDiscConnected)

							episodes.add(episode)
						}
						cursor.close()
					}
				} catch (e: Exception) {
					// Errors are swallowed, so the caller gets the episodes read before the
					// failure, or an empty list.
					e.message
				}
			}
		}

		return episodes
	}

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
			// The column index is looked up once, outside the loop.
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

	fun getCategories(itemType: MediaType2?, idOnServer: String?): ArrayList<String> {
		val values = ArrayList<String>()

		val column = when (itemType) {
			MediaType2.DISC -> "disc_item_id"
			MediaType2.MOVIE -> "movie_item_id"
			MediaType2.TV_SERIES -> "serie_item_id"
			else -> ""
		}

		// Types other than disc, movie and series return an empty list without touching the
		// database.
		if (TextUtils.isEmpty(column))
			return values


		checkDatabase()


		// get all unique values
		val cursor = synchronized(lock) {
			try {
				getDatabase()?.rawQuery("SELECT name" +
						" FROM categories" +
						" WHERE " + column + " = ?",
					arrayOf(idOnServer))
			} catch (ex: Exception) {
				// A failed query yields an empty list.
				null
			}
		}

		if (cursor != null) {
			val categoryId = cursor.getColumnIndex("name")
			while (cursor.moveToNext()) {
				val category = cursor.getString(categoryId)
				// Duplicate and empty names are skipped here in code, keeping first-seen order.
				if (TextUtils.isEmpty(category) || values.contains(category))
					continue

				values.add(category)
			}
			cursor.close()
		}

		return values
	}
}
