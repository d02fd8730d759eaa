/*
 * Brings the locally stored discs, movies and TV series up to date with the server collection in
 * the background, one item at a time. syncProfiles gets the collection (from SyncManager's cache
 * or a GetElementsInCollectionSimpleV2 request), findChangedItems compares it with the database
 * and builds an ItemUpdate list, and syncItem runs each update through the ApiRequest and
 * StorageManager helpers. Progress, status and the final result go to the shared SyncManager
 * singleton, whose isStopped flag is checked between steps. Every exit goes through either finish
 * (on stop) or finishWithResult, which reset SyncManager's status and task reference.
 */
package app.sync

import android.os.AsyncTask
import android.text.TextUtils
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import app.core.AppSettings
import app.database.MovieDatabase
import app.database.StorageManager
import app.model.BaseCollectionItem
import app.model.CoverInfo
import app.model.MovieCovers
import app.model.Country
import app.model.DataSource
import app.model.Disc
import app.model.Language
import app.model.MediaType2
import app.model.MovieItem as Movie
import app.model.PersonsInfo
import app.model.Poster
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.xml.GenericApiResponseParser
import app.xml.GetElementsInCollectionSimpleV2Result
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp

/**
 * Runs once per instance as an AsyncTask; the constructor's params are only passed back to
 * SyncManager with each notification and are not read otherwise.
 */
class ProfileSyncTask(private val params: SyncManager.ProfilesSyncParams) : AsyncTask<Unit, Unit, Unit>() {

    /**
     * Exit path for a user stop: it reports a ProfileUpdate with isUpdated set, and, unlike
     * finishWithResult, it also clears SyncManager's stopped flag.
     */
    private fun finish() {
        val manager = SyncManager.instance
        manager.status = SyncManager.SyncStatus.IDLE
        manager.profilesTask = null

        // Called with true on both the stop path and the normal path, so the database gets the
        // same call whatever way the task ends.
        MovieDatabase.instance.setRepairing(true)
        // Clearing the flag here lets a later sync run start without stopping at its first
        // isStopped check.
        manager.clearStopped()

        val update = SyncManager.ProfileUpdate()
        update.isUpdated = true
        manager.notifyProfilesResult(update, params)
    }

    /**
     * Exit path for completion and for errors; result.message carries the error text, or is left
     * unset when every update succeeded.
     */
    private fun finishWithResult(result: SyncManager.ProfileUpdate) {
        val manager = SyncManager.instance
        // Reports progress as 1 of 1 before going idle, whatever the real item count was.
        manager.notifyItemsAdded(1, 1)
        manager.status = SyncManager.SyncStatus.IDLE
        manager.profilesTask = null

        MovieDatabase.instance.setRepairing(true)

        manager.notifyProfilesResult(result, params)
    }

    // Compares the stored items with the server collection and collects what has to be reloaded
    private fun findChangedItems(collection: HashMap<String, BaseCollectionItem>): ArrayList<ItemUpdate> {
        // Only the listed columns are read for the three media types, so the comparisons below can
        // use only those fields and the sentinel fields that depend on them.
        val databaseItems = MovieDatabase.instance.loadItems(
                arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES),
                arrayListOf(
                        app.model.ItemColumn.ID_ON_SERVER,
                        app.model.ItemColumn.PERSONAL_DATA_CHANGED,
                        app.model.ItemColumn.DATA_CHANGED,
                        app.model.ItemColumn.TITLE,
                        app.model.ItemColumn.SETTINGS_LANGUAGE,
                        app.model.ItemColumn.SETTINGS_COUNTRY,
                        app.model.ItemColumn.COUNTRY_DATA_CHANGED,
                        app.model.ItemColumn.COUNTRY_NEUTRAL_DATA_CHANGED,
                        app.model.ItemColumn.LANGUAGE_DATA_CHANGED,
                        app.model.ItemColumn.LANGUAGE_ENGLISH_DATA_CHANGED,
                        app.model.ItemColumn.LAST_EPISODE_ADDED,
                        app.model.ItemColumn.LAST_EPISODE_PERSONAL_DATA_CHANGED,
                        app.model.ItemColumn.COVERS_CHANGED,
                        app.model.ItemColumn.ONLY_DISC_CONNECTED,
                        app.model.ItemColumn.SEASONS_AND_EPISODES_INFO,
                        app.model.ItemColumn.ACTUALLY_LOADED_ACTORS,
                        app.model.ItemColumn.COMPLETENESS,
                        app.model.ItemColumn.POSTER_HASH
                )
        )

        val updates = ArrayList<ItemUpdate>()

        // A database item whose idOnServer is missing from the collection gets a null
        // collectionItem, so only the local sentinel checks can add actions for it.
        for (dbItem in databaseItems.values) {
            val collectionItem = collection[dbItem.idOnServer]
            val actions = ArrayList<SyncAction>()

            // Each branch casts dbItem to the type its itemType names; the collection item is used
            // only if it has the same runtime type, otherwise it is treated as absent.
            when (dbItem.itemType) {
                MediaType2.DISC -> {
                    val disc = if (collectionItem is Disc) collectionItem else null
                    val dbDisc = dbItem as Disc

                    if (disc != null) {
                        // Both checks can add UPDATE_PROFILE_DATA, so the list may hold it twice;
                        // syncItem only tests membership with contains, so duplicates have no
                        // effect.
                        if (disc.people.personalDataChanged != dbDisc.people.personalDataChanged) {
                            actions.add(SyncAction.UPDATE_PROFILE_DATA)
                        }

                        if (disc.timestamp != dbDisc.timestamp) {
                            actions.add(SyncAction.UPDATE_PROFILE_DATA)
                        }

                        // A differing cover mediaId adds RELOAD_COVERS here, and the
                        // Long.MIN_VALUE check below can add it a second time.
                        if (dbDisc.coverInfo.mediaId != disc.coverInfo.mediaId) {
                            actions.add(SyncAction.RELOAD_COVERS)
                        }
                    }

                    // A stored actorLimit equal to Int.MIN_VALUE forces an actor reload even when
                    // the item is absent from the collection.
                    if (dbDisc.credits.actorLimit == java.lang.Integer.MIN_VALUE)
                        actions.add(SyncAction.RELOAD_ACTORS)

                    if (dbDisc.files.count == java.lang.Integer.MIN_VALUE)
                        actions.add(SyncAction.RELOAD_COMPLETENESS)

                    if (dbDisc.coverInfo.mediaId == Long.MIN_VALUE)
                        actions.add(SyncAction.RELOAD_COVERS)
                }

                MediaType2.MOVIE -> {
                    val movie = if (collectionItem is Movie) collectionItem else null
                    val dbMovie = dbItem as Movie

                    if (movie != null) {
                        // Any one of these eight differing fields is enough to add a single
                        // UPDATE_PROFILE_DATA, which syncItem turns into a full reload of the
                        // movie.
                        if (movie.settingsCountry != dbMovie.settingsCountry
                                || movie.timestamp != dbMovie.timestamp
                                || movie.countryDataChanged != dbMovie.countryDataChanged
                                || movie.countryNeutralDataChanged != dbMovie.countryNeutralDataChanged
                                || movie.languageEnglishDataChanged != dbMovie.languageEnglishDataChanged
                                || movie.languageDataChanged != dbMovie.languageDataChanged
                                || movie.people.personalDataChanged != dbMovie.people.personalDataChanged
                                || movie.sortKey != dbMovie.sortKey) {
                            actions.add(SyncAction.UPDATE_PROFILE_DATA)
                        }
                    }

                    if (dbMovie.credits.actorLimit == java.lang.Integer.MIN_VALUE)
                        actions.add(SyncAction.RELOAD_ACTORS)

                    if (dbMovie.files.count == java.lang.Integer.MIN_VALUE)
                        actions.add(SyncAction.RELOAD_COMPLETENESS)

                    // Movies and series test posterHash for null, while discs test the cover
                    // mediaId for Long.MIN_VALUE.
                    if (dbMovie.posterHash == null)
                        actions.add(SyncAction.RELOAD_COVERS)
                }

                MediaType2.TV_SERIES -> {
                    val serie = if (collectionItem is TvSeries) collectionItem else null
                    val dbSeries = dbItem as TvSeries

                    if (serie != null) {
                        if (serie.settingsCountry != dbSeries.settingsCountry
                                || serie.timestamp != dbSeries.timestamp
                                || serie.countryDataChanged != dbSeries.countryDataChanged
                                || serie.neutralCountryDataChanged != dbSeries.neutralCountryDataChanged
                                || serie.languageEnglishDataChanged != dbSeries.languageEnglishDataChanged
                                || serie.languageDataChanged != dbSeries.languageDataChanged
                                || serie.people.personalDataChanged != dbSeries.people.personalDataChanged
                                || serie.sortKey != dbSeries.sortKey) {
                            actions.add(SyncAction.UPDATE_PROFILE_DATA)
                        }
                    }

                    if (dbSeries.credits.actorLimit == java.lang.Integer.MIN_VALUE)
                        actions.add(SyncAction.RELOAD_ACTORS)

                    if (dbSeries.files.count == java.lang.Integer.MIN_VALUE)
                        actions.add(SyncAction.RELOAD_COMPLETENESS)

                    if (dbSeries.posterHash == null)
                        actions.add(SyncAction.RELOAD_COVERS)
                }

                else -> {
                }
            }

            // Items with an empty action list are not added, so the result only holds items that
            // need work.
            if (actions.size > 0) {
                // Language and country come from the server's copy; a disc, or an item missing
                // from the collection, gets Language.UNDEFINED and Country.UNDEFINED.
                val language = if (collectionItem is Movie)
                    collectionItem.settingsLanguage
                else if (collectionItem is TvSeries)
                    collectionItem.settingsLanguage
                else
                    Language.UNDEFINED
                val country = if (collectionItem is Movie)
                    collectionItem.settingsCountry
                else if (collectionItem is TvSeries)
                    collectionItem.settingsCountry
                else
                    Country.UNDEFINED

                // Example: a movie whose server timestamp differs and whose stored posterHash is
                // null becomes ItemUpdate(MOVIE, id, lang, country, [UPDATE_PROFILE_DATA,
                // RELOAD_COVERS]).
                updates.add(ItemUpdate(dbItem.itemType, dbItem.idOnServer, language, country, actions))
            }

            // Checked after each item, so a stop returns a partial list; syncProfiles checks
            // isStopped again right after and calls finish rather than using that list.
            if (SyncManager.instance.isStopped)
                break
        }

        return updates
    }

    /**
     * Fetches the disc's actors with the given limit and saves them through savePersons; it
     * returns the save's error, MyMoviesApp.nullString when the save returns null, or the
     * request's errorMessage.
     */
    private fun loadDiscActors(update: ItemUpdate, actorLimit: Int): String? {
        val request = ApiRequest(ServiceCommand.LoadDiscTitlePersonsById)
        request["titleid"] = update.itemIdOnServer
        request["loadtype"] = "LoadActors"
        request["actorlimit"] = actorLimit.toString()

        request.get()
        // The parsed response is read in the branch taken when hasError() is true; in the other
        // branch the request's errorMessage is returned.
        if (request.hasError()) {
            val x = request.responseHandler as GenericApiResponseParser<PersonsInfo?>?
            val response = x!!.result
                    ?: return "Error parsing XML response of " + request.command + " command."

            val error = MovieDatabase.instance.savePersons(update.itemIdOnServer, update.itemType, response, actorLimit)
            // A null from savePersons is replaced by MyMoviesApp.nullString, which syncItem
            // returns as is; syncProfiles then treats it as an error only if TextUtils.isEmpty
            // finds it non-empty.
            return error ?: MyMoviesApp.nullString
        } else {
            return request.errorMessage
        }
    }

    /**
     * Replaces a disc's local cover files with the front and back images for the AppSettings cover
     * type, then records the new cover info.
     */
    private fun loadDiscCovers(update: ItemUpdate): String? {
        // Existing covers are deleted before any request is sent; if the deletion reports an
        // error, no request is made.
        var error = StorageManager.deleteCovers(update.itemIdOnServer)
        if (error != null)
            return error

        val request = ApiRequest(ServiceCommand.LoadDiscTitleCovers)
        request["titleid"] = update.itemIdOnServer

        request.get()
        if (request.hasError()) {
            val x = request.responseHandler as GenericApiResponseParser<MovieCovers>?
            val response = x!!.result
            // One cover type drives both downloads and the lookup in response.covers; the two
            // downloads go to the FRONT and BACK paths for that type.
            val coversType = AppSettings.instance.coversType!!

            error = SyncManager.instance.downloadImageFile(
                    response.covers[coversType]!!.url,
                    StorageManager.getCoverFilePath(update.itemIdOnServer, coversType, CoverInfo.CoverSide.FRONT))
            if (error != null)
                return error

            error = SyncManager.instance.downloadImageFile(
                    response.covers[coversType]!!.localPath,
                    StorageManager.getCoverFilePath(update.itemIdOnServer, coversType, CoverInfo.CoverSide.BACK))
            if (error != null)
                return error

            // A fresh DB item carrying only the server id is filled from the response, so only the
            // cover data comes from this call.
            val item = MovieDatabase.instance.createItem(update.itemIdOnServer, DataSource.DB, MediaType2.DISC) as Disc
            item.coverInfo.copyFrom(response)

            // Only COVERS_CHANGED is passed to serialize; null means success.
            error = item.serialize(arrayListOf(app.model.ItemColumn.COVERS_CHANGED))
            return error ?: null
        } else {
            return request.errorMessage
        }
    }

    /**
     * Same flow as loadDiscActors, but the movie request also sends the item's country inner name
     * and language code.
     */
    private fun loadMovieActors(updateProfileInfo: ItemUpdate, actorLimit: Int): String? {
        val request = ApiRequest(ServiceCommand.LoadMoviePersons)
        request["movieid"] = updateProfileInfo.itemIdOnServer
        request["country"] = updateProfileInfo.country.mInnerName
        request["languagecode"] = updateProfileInfo.language.mCode
        request["loadtype"] = "LoadActors"
        request["actorlimit"] = actorLimit.toString()

        request.get()
        if (request.hasError()) {
            val x = request.responseHandler as GenericApiResponseParser<PersonsInfo?>?
            val response = x!!.result
                    ?: return "Error parsing XML response of " + request.command + " command."

            val error = MovieDatabase.instance.savePersons(updateProfileInfo.itemIdOnServer, updateProfileInfo.itemType, response, actorLimit)
            return error ?: MyMoviesApp.nullString
        } else {
            return request.errorMessage
        }
    }

    /**
     * Sets a movie's poster in two stages: it first tries the poster list, and only when that list
     * is empty or its request does not take the parsing branch does it fall back to
     * LoadMovieInheritedCover.
     */
    private fun loadMoviePoster(updateProfileInfo: ItemUpdate): String? {
        var error = StorageManager.deleteCovers(updateProfileInfo.itemIdOnServer)
        if (error != null)
            return error

        var request = ApiRequest(ServiceCommand.LoadMoviePoster)
        request["movieid"] = updateProfileInfo.itemIdOnServer
        request["languagecode"] = updateProfileInfo.language.mCode

        request.get()
        if (request.hasError()) {
            val x = request.responseHandler as GenericApiResponseParser<ArrayList<Poster>>?
            val response = x!!.result

            // An empty list skips the block and drops through to the inherited-cover request
            // below.
            if (response.size > 0) {
                // Prefer the user-selected poster, otherwise the best-rated one
                var rating = Integer.MIN_VALUE
                var r: Poster? = null
                // Example: ratings 3, 7, 5 with none user-selected picks the 7; if the second were
                // user-selected it would be taken at once and the loop would stop. On equal
                // ratings the earlier poster wins because the test is a strict greater-than.
                for (poster in response) {
                    if (poster.isUserSelected) {
                        r = poster
                        break
                    } else if (poster.rating > rating) {
                        rating = poster.rating
                        r = poster
                    }
                }

                // Covers the case where no poster is user-selected and every rating equals
                // Integer.MIN_VALUE, so no rating passed the strict test.
                if (r == null && response.size > 0) {
                    r = response[0]
                }

                // The hash is written to a new DB item that holds only the server id, and only
                // POSTER_HASH is serialized.
                val item = MovieDatabase.instance.createItem(updateProfileInfo.itemIdOnServer, DataSource.DB, MediaType2.MOVIE) as Movie

                if (r != null) {
                    error = SyncManager.instance.downloadFrontCover(updateProfileInfo.itemIdOnServer, r)
                    if (error != null)
                        return error

                    // An empty or null hash is stored as "NO_POSTER", so posterHash is no longer
                    // null and findChangedItems will not ask to reload covers again.
                    item.posterHash = if (!TextUtils.isEmpty(r.hash)) r.hash else "NO_POSTER"
                }

                error = item.serialize(arrayListOf(app.model.ItemColumn.POSTER_HASH))
                return error ?: null
            }
        }

        // Reached after an empty poster list or after the list request went to its non-parsing
        // branch; this second request's errorMessage is what gets returned on failure.
        request = ApiRequest(ServiceCommand.LoadMovieInheritedCover)
        request["movieid"] = updateProfileInfo.itemIdOnServer
        request["languagecode"] = updateProfileInfo.language.mCode

        request.get()
        if (request.hasError()) {
            val x = request.responseHandler as GenericApiResponseParser<Poster>?
            val poster = x!!.result

            error = SyncManager.instance.downloadFrontCover(updateProfileInfo.itemIdOnServer, poster)
            if (error != null)
                return error

            val item = MovieDatabase.instance.createItem(updateProfileInfo.itemIdOnServer, DataSource.DB, MediaType2.MOVIE) as Movie
            item.posterHash = if (!TextUtils.isEmpty(poster.hash)) poster.hash else "NO_POSTER"

            error = item.serialize(arrayListOf(app.model.ItemColumn.POSTER_HASH))
            return error ?: null
        } else {
            return request.errorMessage
        }
    }

    /**
     * Same flow as loadMovieActors, but it uses the series command and the seriesid key.
     */
    private fun loadSeriesActors(updateProfileInfo: ItemUpdate, actorLimit: Int): String? {
        val request = ApiRequest(ServiceCommand.LoadSeriesPersons)
        request["seriesid"] = updateProfileInfo.itemIdOnServer
        request["country"] = updateProfileInfo.country.mInnerName
        request["languagecode"] = updateProfileInfo.language.mCode
        request["loadtype"] = "LoadActors"
        request["actorlimit"] = actorLimit.toString()

        request.get()
        if (request.hasError()) {
            val x = request.responseHandler as GenericApiResponseParser<PersonsInfo?>?
            val response = x!!.result
                    ?: return "Error parsing XML response of " + request.command + " command."

            val error = MovieDatabase.instance.savePersons(updateProfileInfo.itemIdOnServer, updateProfileInfo.itemType, response, actorLimit)
            return error ?: MyMoviesApp.nullString
        } else {
            return request.errorMessage
        }
    }

    /**
     * Like loadMoviePoster, but it has no inherited-cover fallback: with an empty list no download
     * happens and posterHash becomes "NO_POSTER".
     */
    private fun loadSeriesPoster(updateProfileInfo: ItemUpdate): String? {
        var error = StorageManager.deleteCovers(updateProfileInfo.itemIdOnServer)
        if (error != null)
            return error

        val request = ApiRequest(ServiceCommand.LoadSeriePoster)
        request["seriesid"] = updateProfileInfo.itemIdOnServer
        request["languagecode"] = updateProfileInfo.language.mCode

        request.get()
        if (request.hasError()) {
            val x = request.responseHandler as GenericApiResponseParser<ArrayList<Poster>>?
            val response = x!!.result

            // Prefer the user-selected poster, otherwise the best-rated one
            var rating = Integer.MIN_VALUE
            var r: Poster? = null
            // Selection works as in loadMoviePoster: the first user-selected poster wins,
            // otherwise the earliest with the highest rating.
            for (poster in response) {
                if (poster.isUserSelected) {
                    r = poster
                    break
                } else if (poster.rating > rating) {
                    rating = poster.rating
                    r = poster
                }
            }

            if (r == null && response.size > 0) {
                r = response[0]
            }

            if (r != null) {
                error = SyncManager.instance.downloadFrontCover(updateProfileInfo.itemIdOnServer, r)
                if (error != null)
                    return error
            }

            val item = MovieDatabase.instance.createItem(updateProfileInfo.itemIdOnServer, DataSource.DB, MediaType2.TV_SERIES) as TvSeries
            // When r is null, r?.hash is null and TextUtils.isEmpty(null) is true, so the stored
            // hash is "NO_POSTER".
            item.posterHash = if (!TextUtils.isEmpty(r?.hash)) r?.hash else "NO_POSTER"

            error = item.serialize(arrayListOf(app.model.ItemColumn.POSTER_HASH))
            return error ?: null
        } else {
            return request.errorMessage
        }
    }

    /**
     * Carries out one ItemUpdate and returns null on success or error text. UPDATE_PROFILE_DATA or
     * RELOAD_COMPLETENESS trigger a full reload that ignores the other flags; otherwise actors are
     * reloaded before covers, and an actor error skips the covers.
     */
    private fun syncItem(updateProfileInfo: ItemUpdate): String? {
        val pref = AppSettings.instance.defaultPreferences
        val defaultActorsCount = SettingsDefaults.pageSize.toString()
        // The actor count comes from the ACTORS_COUNT preference string, which falls back to
        // SettingsDefaults.pageSize when unset or null. It is sent as actorlimit and also stored
        // as the item's actorLimit.
        val actorsCount = (pref.getString(SettingKey.ACTORS_COUNT.name, defaultActorsCount) ?: defaultActorsCount).toInt()

        when (updateProfileInfo.itemType) {
            MediaType2.DISC -> {
                // The full reload also sets actorLimit and replaces covers, so RELOAD_ACTORS and
                // RELOAD_COVERS need no separate handling on this path.
                if (updateProfileInfo.actions.contains(SyncAction.UPDATE_PROFILE_DATA)
                        || updateProfileInfo.actions.contains(SyncAction.RELOAD_COMPLETENESS)) {
                    var request = ApiRequest(ServiceCommand.LoadDiscTitleAndPersonalDataById)
                    request["titleid"] = updateProfileInfo.itemIdOnServer
                    request["loadtype"] = "Synchronization"
                    request["actorlimit"] = actorsCount.toString()

                    request.get()
                    if (request.hasError()) {
                        val x = request.responseHandler as GenericApiResponseParser<Disc?>?
                        val disc = x!!.result
                                ?: return "Error parsing XML response of LoadDiscTitleAndPersonalDataById command."

                        // Setting actorLimit to the real count before saving means a later
                        // findChangedItems no longer sees Int.MIN_VALUE and will not ask for
                        // another actor reload.
                        disc.credits.actorLimit = actorsCount
                        // Reading databaseValue yields a String?; a non-null value is returned as
                        // the error, and null lets old covers be deleted and the disc's covers
                        // downloaded.
                        disc.databaseValue.let { outError ->
                            return if (outError == null) {
                                val error = StorageManager.deleteCovers(disc.idOnServer)
                                if (error != null)
                                    return error

                                // When downloadCovers returns null, the safe-call expression is
                                // null, so the whole if-branch, and syncItem itself, returns null.
                                SyncManager.instance.downloadCovers(disc)?.let {
                                    return it
                                }
                            } else {
                                outError
                            }
                        }
                    } else {
                        return request.errorMessage
                    }
                } else {
                    // The two steps run in this order: actors first, then covers, and the first
                    // error ends the call.
                    if (updateProfileInfo.actions.contains(SyncAction.RELOAD_ACTORS)) {
                        loadDiscActors(updateProfileInfo, actorsCount)?.let {
                            return it
                        }
                    }
                    if (updateProfileInfo.actions.contains(SyncAction.RELOAD_COVERS)) {
                        loadDiscCovers(updateProfileInfo)?.let {
                            return it
                        }
                    }
                }
            }

            MediaType2.MOVIE -> {
                // The movie reload also sends country and language taken from the collection item,
                // which can be UNDEFINED.
                if (updateProfileInfo.actions.contains(SyncAction.UPDATE_PROFILE_DATA)
                        || updateProfileInfo.actions.contains(SyncAction.RELOAD_COMPLETENESS)) {
                    var request = ApiRequest(ServiceCommand.LoadMovieWithPersonalData)
                    request["movieid"] = updateProfileInfo.itemIdOnServer
                    request["country"] = updateProfileInfo.country.mInnerName
                    request["languagecode"] = updateProfileInfo.language.mCode
                    request["loadtype"] = "Synchronization"
                    request["actorlimit"] = actorsCount.toString()

                    request.get()
                    if (request.hasError()) {
                        val x = request.responseHandler as GenericApiResponseParser<Movie?>?
                        val movie = x!!.result
                                ?: return "Error parsing XML response of LoadMovieWithPersonalData command."

                        val error = StorageManager.deleteCovers(movie.idOnServer)
                        if (error != null)
                            return error

                        // A movie without versions takes the inherited cover. Errors from this
                        // download are returned, and posterHash is set from the response only
                        // after it succeeds.
                        if (movie.versions.isEmpty()) {
                            request = ApiRequest(ServiceCommand.LoadMovieInheritedCover)
                            request["movieid"] = movie.idOnServer
                            // This request takes its language code from the reloaded movie, while
                            // the main request used the ItemUpdate's language.
                            request["languagecode"] = movie.settingsLanguage.code

                            request.get()
                            if (request.hasError()) {
                                val x2 = request.responseHandler as GenericApiResponseParser<Poster>?
                                val poster = x2!!.result

                                SyncManager.instance.downloadFrontCover(movie.idOnServer, poster)?.let {
                                    return it
                                }
                                movie.posterHash = poster.hash
                            }
                        } else {
                            // With versions present, the poster comes from movie.preferredPoster,
                            // and a null poster leaves posterHash null.
                            val poster = movie.preferredPoster

                            SyncManager.instance.downloadFrontCover(movie.idOnServer, poster)?.let {
                                return it
                            }

                            movie.posterHash = poster?.hash
                        }

                        // Applied after the poster step and before saving, so the actor limit is
                        // part of what databaseValue stores.
                        movie.credits.actorLimit = actorsCount
                        // A non-null value is the save error; null means the movie reload
                        // succeeded.
                        movie.databaseValue.let {
                            return it ?: null
                        }
                    } else {
                        return request.errorMessage
                    }
                } else {
                    if (updateProfileInfo.actions.contains(SyncAction.RELOAD_ACTORS)) {
                        loadMovieActors(updateProfileInfo, actorsCount)?.let {
                            return it
                        }
                    }
                    if (updateProfileInfo.actions.contains(SyncAction.RELOAD_COVERS)) {
                        loadMoviePoster(updateProfileInfo)?.let {
                            return it
                        }
                    }
                }
            }

            MediaType2.TV_SERIES -> {
                if (updateProfileInfo.actions.contains(SyncAction.UPDATE_PROFILE_DATA)
                        || updateProfileInfo.actions.contains(SyncAction.RELOAD_COMPLETENESS)) {
                    var request = ApiRequest(ServiceCommand.LoadSeriesWithPersonalData)
                    request["seriesid"] = updateProfileInfo.itemIdOnServer
                    request["country"] = updateProfileInfo.country.mInnerName
                    request["languagecode"] = updateProfileInfo.language.mCode
                    request["loadtype"] = "Synchronization"
                    request["actorlimit"] = actorsCount.toString()

                    request.get()
                    if (request.hasError()) {
                        val x = request.responseHandler as GenericApiResponseParser<TvSeries?>?
                        val series = x!!.result
                                ?: return "Error parsing XML response of LoadSeriesWithPersonalData command."

                        val error = StorageManager.deleteCovers(series.idOnServer)
                        if (error != null)
                            return error

                        // Series have no inherited-cover path and always use preferredPoster after
                        // the old covers are deleted.
                        val poster = series.preferredPoster

                        SyncManager.instance.downloadFrontCover(series.idOnServer, poster)?.let {
                            return it
                        }

                        series.posterHash = poster?.hash
                        series.credits.actorLimit = actorsCount

                        // Episodes are fetched only after the series itself saved without error; a
                        // save error is returned and the episodes are left untouched.
                        series.databaseValue.let {
                            return if (it == null) {
                                // Only the series id is sent; episodes get no language or country
                                // parameters.
                                request = ApiRequest(ServiceCommand.GetUserTVSeriesEpisodesWithTitles)
                                request["seriesid"] = series.idOnServer

                                request.get()
                                if (request.hasError()) {
                                    val x2 = request.responseHandler as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>?
                                    val episodes = x2!!.result

                                    var newError: String? = null
                                    // Each episode is linked to the series id and given the same
                                    // actor limit before it is saved.
                                    for (e in episodes) {
                                        e.serieItemIdOnServer = series.idOnServer
                                        e.credits.actorLimit = actorsCount

                                        e.databaseValue?.let {
                                            newError = it
                                        }

                                        // Stops at the first episode whose save returns non-empty
                                        // text; earlier episodes stay saved. With an empty list,
                                        // newError stays null and the series counts as synced.
                                        if (!TextUtils.isEmpty(newError))
                                            break
                                    }

                                    newError
                                } else {
                                    request.errorMessage
                                }
                            } else {
                                it
                            }
                        }
                    } else {
                        return request.errorMessage
                    }
                } else {
                    if (updateProfileInfo.actions.contains(SyncAction.RELOAD_ACTORS)) {
                        loadSeriesActors(updateProfileInfo, actorsCount)?.let {
                            return it
                        }
                    }
                    if (updateProfileInfo.actions.contains(SyncAction.RELOAD_COVERS)) {
                        loadSeriesPoster(updateProfileInfo)?.let {
                            return it
                        }
                    }
                }
            }

            else -> {
            }
        }

        // Reached when every step of the chosen branch succeeded, or for a media type that has no
        // branch.
        return null
    }

    /**
     * The vararg named params here hides the constructor property inside this method; it is only
     * passed on to syncProfiles.
     */
    override fun doInBackground(vararg params: Unit) {
        syncProfiles(*params)
    }

    /**
     * Drives the whole run: it announces the start, gets the collection, finds the changes, then
     * syncs each update while checking for a stop. The paramArgs argument is not read; the
     * notifications use the constructor's params.
     */
    protected fun syncProfiles(vararg paramArgs: Unit) {
        val manager = SyncManager.instance
        manager.notifyProfilesChanged(params)
        manager.status = SyncManager.SyncStatus.UPDATING_PROFILES
        var index = 0
        // Reports 0 of 0 before any work, so listeners see the run start before the collection is
        // loaded.
        manager.notifyItemsAdded(index, 0)

        val collection: HashMap<String, BaseCollectionItem>
        val cachedCollection = manager.cachedCollection
        // A cached collection is used only once: it is cleared from SyncManager here, so the next
        // run fetches from the server.
        if (cachedCollection == null) {
            val request = ApiRequest(ServiceCommand.GetElementsInCollectionSimpleV2)
            request.get()
            if (request.hasError()) {
                val x = request.responseHandler as GenericApiResponseParser<GetElementsInCollectionSimpleV2Result>
                collection = x.result.items
            } else {
                val update = SyncManager.ProfileUpdate()
                update.message = request.errorMessage
                finishWithResult(update)
                return
            }
        } else {
            collection = cachedCollection
            // If the collection request goes to its error branch, its errorMessage ends the run
            // through finishWithResult, and the stop check below is never reached.
            manager.cachedCollection = null
        }

        // Checked after the collection load and again after findChangedItems, because each of
        // these can take a long time.
        if (manager.isStopped) {
            finish()
            return
        }

        val updates = findChangedItems(collection)

        if (manager.isStopped) {
            finish()
            return
        }

        // Example: with 3 updates, progress is reported as 1/3, 2/3 and 3/3, each before its own
        // syncItem call, so the count includes the item about to run.
        if (updates.size > 0) {
            var pos = 0
            for (update in updates) {
                pos += 1

                manager.notifyItemsAdded(pos, updates.size)
                if (SyncManager.instance.isStopped) {
                    finish()
                    return
                }

                val error = syncItem(update)
                // The first non-empty error ends the run at once; later updates are not attempted
                // and the text becomes the result message.
                if (!TextUtils.isEmpty(error)) {
                    val result = SyncManager.ProfileUpdate()
                    result.message = error

                    finishWithResult(result)
                    return
                }
            }
        }

        // A ProfileUpdate with no message signals that every update, if there were any, succeeded.
        finishWithResult(SyncManager.ProfileUpdate())
    }

    /**
     * findChangedItems adds these per item, and syncItem only checks which ones are present; the
     * order of the list does not matter.
     */
    enum class SyncAction {
        UPDATE_PROFILE_DATA,
        RELOAD_ACTORS,
        RELOAD_COVERS,
        RELOAD_COMPLETENESS
    }

    /**
     * Carries what syncItem needs for one item: the media type picks the branch, the server id and
     * language/country go into request parameters, and actions picks the work.
     */
    private class ItemUpdate constructor(val itemType: MediaType2, val itemIdOnServer: String,
                                         val language: Language, val country: Country, val actions: ArrayList<SyncAction>)
}
