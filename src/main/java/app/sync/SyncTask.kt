/*
 * Runs a loop on an AsyncTask background thread that takes queued items from MovieDatabase one at
 * a time, sends each to the server by media type, downloads the server's updated details and
 * covers, and stores them locally. runSync drives the loop: before every item it compares the
 * server's collection sync date with the stored one, refreshes SyncManager's pending ID list,
 * assigns a collection number and dispatches to syncMovie, syncTvSeries, syncEpisode or syncDisc.
 * Each of those returns null or an error string, and any non-empty string ends the run through
 * reportResult. Run state lives in SyncManager's shared fields, which reportResult and cancelSync
 * set back to IDLE before notifying listeners.
 */
package app.sync

import android.os.AsyncTask
import android.text.TextUtils
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import app.core.AppSettings
import app.core.MediaUtils
import app.database.MovieDatabase
import app.database.StorageManager
import app.model.Disc
import app.model.ItemColumn
import app.model.MediaType2
import app.model.MovieItem as Movie
import app.model.Poster
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.xml.GenericApiResponseParser
import app.xml.PostAddTitleToCollectionExtendedResult
import purchase.PurchaseManager

/**
 * A task which downloads details of items to be added to the user collection.
 */
class SyncTask(private val params: SyncManager.SyncItemRequest) : AsyncTask<Unit, Unit, Unit>() {
    /**
     * Cancels the synchronization operation.
     */
    private fun cancelSync() {
        // reset manager status
        SyncManager.status = SyncManager.SyncStatus.IDLE
        // The status and the task reference are reset before listeners are told, so SyncManager is
        // already IDLE and has no task when notifyOperationFinished runs. This path always reports
        // USER_CANCELLED with a count of 0 and no message.
        SyncManager.addItemsTask = null
        MovieDatabase.setRepairing(true)
        // clearStopped is called only on this cancel path; reportResult leaves the stop state as
        // it is.
        SyncManager.clearStopped()

        SyncManager.clearPendingItemIds()
        SyncManager.notifyOperationFinished(
            SyncManager.SyncFailure(SyncManager.StopReason.USER_CANCELLED, 0, null), params)
    }

    /**
     * Stops synchronization operation and reports the given result.
     *
     * @param result Result to report.
     */
    private fun reportResult(result: SyncManager.SyncFailure) {
        // reset manager status
        SyncManager.status = SyncManager.SyncStatus.IDLE
        // Does the same reset as cancelSync, but the caller supplies the reason, count and
        // message. Every early exit of runSync goes through here except a user stop, which uses
        // cancelSync.
        SyncManager.addItemsTask = null
        MovieDatabase.setRepairing(true)
        SyncManager.clearPendingItemIds()
        // The SyncFailure is passed on together with the request params, whose alternateId runSync
        // sets after each stored item.
        SyncManager.notifyOperationFinished(result, params)
    }

    /**
     * Downloads series details and saves its last episode columns.
     *
     * @param seriesId Server ID of the series.
     * @return Error message in case of failure.
     */
    private fun markSeriesSynced(seriesId: String): String? {
        // determine actor count
        val actorCount = AppSettings.getInstance().defaultPreferences
            .getString(SettingKey.ACTORS_COUNT.name, SettingsDefaults.pageSize.toString() + "")?.toInt() ?: SettingsDefaults.pageSize
        // download series details
        val apiRequest = ApiRequest(ServiceCommand.LoadSeriesWithPersonalData)
        // The actor count falls back to SettingsDefaults.pageSize when the preference is missing.
        // A stored value that is not a whole number makes toInt throw, and runSync's catch reports
        // that as ERROR with a count of 0. Here the series ID is sent with the app-wide country
        // and language from AppSettings, not with the item's own settings.
        apiRequest.addParam("seriesid", seriesId)
        apiRequest.addParam("country", AppSettings.getInstance().country.mInnerName)
        apiRequest.addParam("languagecode", AppSettings.getInstance().language.mCode)
        apiRequest.addParam("loadtype", "AddTitle")
        apiRequest.addParam("actorlimit", actorCount.toString() + "")
        apiRequest.get()
        if (apiRequest.hasError()) {
            // read response
            val series = (apiRequest.getResponseHandler() as GenericApiResponseParser<TvSeries?>).result
                ?: return "Error parsing XML response of LoadSeriesWithPersonalData command."
            // Only the two last-episode columns are serialized for the loaded series, so its other
            // stored columns are not rewritten by this call.
            series.serialize(arrayListOf(ItemColumn.LAST_EPISODE_ADDED, ItemColumn.LAST_EPISODE_PERSONAL_DATA_CHANGED))
        } else {
            // The request's error text becomes the result, and syncEpisode passes it on to runSync
            // unchanged.
            return apiRequest.getErrorMessage()
        }
        return null
    }

    /**
     * Synchronizes a disc.
     *
     * @param disc Disc to add to the collection.
     * @return Error message in case of failure.
     */
    private fun syncDisc(disc: Disc): String? {
        // determine actor count
        val actorCount = AppSettings.getInstance().defaultPreferences
            .getString(SettingKey.ACTORS_COUNT.name, SettingsDefaults.pageSize.toString() + "")?.toInt() ?: SettingsDefaults.pageSize
        // upload personal data
        val addTitleApiRequest = ApiRequest(ServiceCommand.PostAddTitleToCollectionExtended)
        // The disc's personal data is posted as an XML body built from disc.people, keyed by its
        // server ID and item type. The title ID and the option flags go in as query parameters.
        addTitleApiRequest.addParam("titleid", disc.idOnServer)
        addTitleApiRequest.addParam("addmovies", "true")
        addTitleApiRequest.addParam("country", AppSettings.getInstance().country.mInnerName)
        addTitleApiRequest.addParam("languagecode", AppSettings.getInstance().language.mCode)
        // withchildren is sent as "true" only when the disc's box set has no items, and as "false"
        // when the box set lists items.
        addTitleApiRequest.addParam("withchildren", if (disc.boxSet.items.isEmpty()) "true" else "false")
        addTitleApiRequest.addParam("type", "AddTitle")

        addTitleApiRequest.postString(disc.people.toXmlString(disc.idOnServer, disc.itemType))
        if (addTitleApiRequest.hasError()) {
            // read response
            val syncResult = (addTitleApiRequest.getResponseHandler() as GenericApiResponseParser<PostAddTitleToCollectionExtendedResult>).result
            // A non-empty titleId in the parsed result is returned at once, before any of the
            // disc, series or movie ID lists are processed.
            if (!TextUtils.isEmpty(syncResult.titleId)) {
                return syncResult.titleId
            }
            // process discs
            for (discId in syncResult.discIds) {
                // download disc details
                val apiRequest = ApiRequest(ServiceCommand.LoadDiscTitleAndPersonalDataById)
                // Each disc ID from the result is loaded in turn. A response that parses to null
                // is skipped with continue, while a request error text ends the whole method.
                apiRequest.addParam("titleid", discId)
                apiRequest.addParam("loadtype", "AddTitle")
                apiRequest.addParam("actorlimit", actorCount.toString() + "")
                apiRequest.get()
                if (apiRequest.hasError()) {
                    // read response
                    val movie = (apiRequest.getResponseHandler() as GenericApiResponseParser<Disc?>).result
                        ?: continue

                    // remove existing cover
                    var error = StorageManager.deleteCovers(movie.idOnServer)
                    // Old covers for the loaded disc are deleted before the new ones are
                    // downloaded. A failure at either step, or while saving, returns at once and
                    // leaves the remaining disc, series and movie IDs unprocessed.
                    if (error != null) {
                        return error
                    }
                    // download cover
                    error = SyncManager.downloadCovers(movie)
                    if (error != null) {
                        return error
                    }
                    // update item
                    movie.credits.actorLimit = actorCount
                    // The item is saved through its databaseValue property, which yields null or
                    // an error string. actorLimit is set just before so that the saved credits
                    // carry the preference value.
                    error = movie.databaseValue
                    if (error != null) {
                        return error
                    }
                }
                else {
                    return apiRequest.getErrorMessage()
                }
            }
            // process series
            for (tvSerieId in syncResult.tvSerieIds) {
                // download series details
                val apiRequest = ApiRequest(ServiceCommand.LoadSeriesWithPersonalData)
                // Series IDs go through the same steps as syncTvSeries after its upload: load
                // details, download the front cover, save the series, then fetch and save every
                // episode.
                apiRequest.addParam("seriesid", tvSerieId)
                apiRequest.addParam("country", AppSettings.getInstance().country.mInnerName)
                apiRequest.addParam("languagecode", AppSettings.getInstance().language.mCode)
                apiRequest.addParam("loadtype", "AddTitle")
                apiRequest.addParam("actorlimit", actorCount.toString() + "")
                apiRequest.get()
                if (apiRequest.hasError()) {
                    // read response
                    val series = (apiRequest.getResponseHandler() as GenericApiResponseParser<TvSeries?>).result
                        ?: continue

                    // download cover
                    val poster = series.preferredPoster
                    // Only the front cover is fetched for a series. Its hash is recorded only when
                    // the download returns no error, and a null preferred poster leaves posterHash
                    // null.
                    var error = SyncManager.downloadFrontCover(series.idOnServer, poster)
                    if (error != null) {
                        return error
                    } else {
                        // update poster hash
                        series.posterHash = poster?.hash
                    }
                    // update item
                    series.credits.actorLimit = actorCount
                    error = series.databaseValue

                    // have error?
                    if (error != null) {
                        return error
                    }

                    // download episodes
                    val episodesRequest = ApiRequest(ServiceCommand.GetUserTVSeriesEpisodesWithTitles)
                    // Episodes are fetched by the series' server ID. Each one is given that ID as
                    // its series link before it is saved, and the first failed save ends the
                    // method with earlier episodes already stored.
                    episodesRequest.addParam("seriesid", series.idOnServer)
                    episodesRequest.get()
                    if (!episodesRequest.hasError()) {
                        return episodesRequest.getErrorMessage()
                    }

                    // read response
                    val episodes = (episodesRequest.getResponseHandler() as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>).result
                    // process episodes
                    for (episode in episodes) {
                        // update series ID
                        episode.serieItemIdOnServer = series.idOnServer
                        // save item
                        error = episode.databaseValue

                        // have error?
                        if (error != null) {
                            return error
                        }
                    }
                } else {
                    return apiRequest.getErrorMessage()
                }
            }
            // process movies
            for (movieId in syncResult.movieIds) {
                // download movie details
                val apiRequest = ApiRequest(ServiceCommand.LoadMovieWithPersonalData)
                // Movie IDs are loaded with the app-wide country and language, while the
                // inherited-cover request below uses the movie's own settingsLanguage.
                apiRequest.addParam("movieid", movieId)
                apiRequest.addParam("country", AppSettings.getInstance().country.mInnerName)
                apiRequest.addParam("languagecode", AppSettings.getInstance().language.mCode)
                apiRequest.addParam("loadtype", "AddTitle")
                apiRequest.addParam("actorlimit", actorCount.toString() + "")
                apiRequest.get()
                if (apiRequest.hasError()) {
                    // read response
                    val movie = (apiRequest.getResponseHandler() as GenericApiResponseParser<Movie?>).result
                        ?: continue

                    // download cover
                    if (movie.versions.isEmpty()) {
                        // download inherited cover
                        val coverRequest = ApiRequest(ServiceCommand.LoadMovieInheritedCover)
                        // A movie with an empty versions list takes its cover from
                        // LoadMovieInheritedCover rather than from a preferred poster.
                        coverRequest.addParam("movieid", movie.idOnServer)
                        coverRequest.addParam("languagecode", movie.settingsLanguage.code)
                        coverRequest.get()

                        // have result?
                        if (coverRequest.hasError()) {
                            // read response
                            val poster = (coverRequest.getResponseHandler() as GenericApiResponseParser<Poster>).result

                            // download cover
                            SyncManager.downloadFrontCover(movie.idOnServer, poster)
                            // update poster hash
                            movie.posterHash = poster.hash
                        }
                    } else {
                        // A movie with versions uses its preferredPoster, and posterHash is set
                        // only after downloadFrontCover returns no error.
                        val poster = movie.preferredPoster
                        val error = SyncManager.downloadFrontCover(movie.idOnServer, poster)
                        if (error != null) {
                            return error
                        } else {
                            // update poster hash
                            movie.posterHash = poster?.hash
                        }
                    }
                    // update item
                    movie.credits.actorLimit = actorCount
                    val error = movie.databaseValue
                    if (error != null) {
                        return error
                    }
                } else {
                    return apiRequest.getErrorMessage()
                }
            }
            // save sync date
            AppSettings.getInstance().synchronizedDate = syncResult.synchronizedDate
            // This point is reached only after every listed disc, series and movie ID was stored
            // and the sync date from the add-title result was saved. Any earlier failure returns
            // before that date changes.
            return null
        }
        else {
            return addTitleApiRequest.getErrorMessage()
        }
    }

    /**
     * Synchronizes an episode. Returns null if the operation finishes successfully.
     * Returns an error message if an error occurs.
     */
    private fun syncEpisode(episode: TvSeriesEpisode): String? {
        // determine actor count
        val actorCount = AppSettings.getInstance().defaultPreferences
            .getString(SettingKey.ACTORS_COUNT.name, SettingsDefaults.pageSize.toString() + "")?.toInt() ?: SettingsDefaults.pageSize

        // update personal data
        val apiRequest = ApiRequest(ServiceCommand.AddTVEpisodeToUserCollection)
        // The episode is added with a GET that carries its ID and the app-wide country and
        // language. Unlike the other item types, no personal-data XML body is posted.
        apiRequest.addParam("episodeid", episode.idOnServer)
        apiRequest.addParam("country", AppSettings.getInstance().country.mInnerName)
        apiRequest.addParam("languagecode", AppSettings.getInstance().language.mCode)
        apiRequest.get()

        // have result?
        if (apiRequest.hasError()) {
            // download updated item
            val episodeRequest = ApiRequest(ServiceCommand.LoadEpisodeWithPersonalDataAndImage)
            // The episode is then reloaded from the server by the same ID, so the stored copy
            // reflects the server's personal data.
            episodeRequest.addParam("episodeid", episode.idOnServer)
            episodeRequest.addParam("country", AppSettings.getInstance().country.mInnerName)
            episodeRequest.addParam("languagecode", AppSettings.getInstance().language.mCode)
            episodeRequest.get()

            // have result?
            if (!episodeRequest.hasError()) {
                return episodeRequest.getErrorMessage()
            }

            // read response
            val loadedEpisode = (episodeRequest.getResponseHandler() as GenericApiResponseParser<TvSeriesEpisode?>).result

            // have data?
            if (loadedEpisode == null) {
                return "Error parsing XML response of LoadEpisodeWithPersonalDataAndImage command."
            }
            // update item
            loadedEpisode.credits.actorLimit = actorCount
            // inCollection is set here and only the IS_IN_COLLECTION column is serialized. After
            // that save succeeds, markSeriesSynced refreshes the parent series; a null
            // serieItemIdOnServer throws there, and runSync's catch reports it as ERROR. The sync
            // date from the first request's response is stored only when both steps succeed.
            loadedEpisode.inCollection = true
            // save value
            var error = loadedEpisode.serialize(arrayListOf(ItemColumn.IS_IN_COLLECTION))

            // have success?
            if (error == null) {
                // mark series synchronized
                error = markSeriesSynced(loadedEpisode.serieItemIdOnServer!!)

                // success?
                if (error == null) {
                    // read response
                    val responseData = (apiRequest.getResponseHandler() as GenericApiResponseParser<HashMap<String, String>>).result

                    // update synchronization date from response
                    AppSettings.getInstance().synchronizedDate = responseData["SynchronizedDate"]
                }
            }

            // have error?
            return error
        } else {
            return apiRequest.getErrorMessage()
        }
    }

    /**
     * Synchronizes a movie. Returns null if the operation finishes successfully.
     * Returns an error message if an error occurs.
     */
    private fun syncMovie(item: Movie): String? {
        // is movie only connected to a disc?
        if (MovieDatabase.isOnlyOnDisc(item.idOnServer)) {
            // we are no longer Only On Disc
            item.people.onlyDiscConnected = false
            // update personal data
            val apiRequest = ApiRequest(ServiceCommand.PostChangeMovieInCollectionExtended)
            // A movie that the database lists as only on a disc is not added again. Its
            // onlyDiscConnected flag is cleared, and its personal data is posted to the change
            // command instead.
            apiRequest.addParam("movieid", item.idOnServer)
            apiRequest.postString(item.people.toXmlString(item.idOnServer, item.itemType))

            // have result?
            if (apiRequest.hasError()) {
                // read response
                val responseData = (apiRequest.getResponseHandler() as GenericApiResponseParser<HashMap<String, String>>).result

                // PersonalDataChanged from the response is parsed into the item, so the saved
                // timestamp follows the server's value. Only the ONLY_DISC_CONNECTED and
                // PERSONAL_DATA_CHANGED columns are written, and the sync date is stored only if
                // that write returns no error.
                item.people.personalDataChanged = MediaUtils.parseDate(responseData["PersonalDataChanged"])
                // save value
                val error = item.serialize(arrayListOf(ItemColumn.ONLY_DISC_CONNECTED, ItemColumn.PERSONAL_DATA_CHANGED))

                // have success?
                if (error == null) {
                    // update synchronization date from response
                    AppSettings.getInstance().synchronizedDate = responseData["SynchronizedDate"]
                }

                // have error?
                return error
            } else {
                return apiRequest.getErrorMessage()
            }
        } else {
            // determine actor count
            val actorCount = AppSettings.getInstance().defaultPreferences
                .getString(SettingKey.ACTORS_COUNT.name, SettingsDefaults.pageSize.toString() + "")?.toInt() ?: SettingsDefaults.pageSize

            // update personal data
            val apiRequest = ApiRequest(ServiceCommand.PostAddMovieToUserCollectionExtended)
            // Otherwise the movie is added with its own settingsLanguage and settingsCountry
            // rather than the app-wide values, and its personal data is posted as XML.
            apiRequest.addParam("movieid", item.idOnServer)
            apiRequest.addParam("languagecode", item.settingsLanguage.code)
            apiRequest.addParam("country", item.settingsCountry.mInnerName)
            apiRequest.addParam("type", "AddTitle")

            apiRequest.postString(item.people.toXmlString(item.idOnServer, item.itemType))
            if (apiRequest.hasError()) {
                // download updated item
                val movieRequest = ApiRequest(ServiceCommand.LoadMovieWithPersonalData)
                // The reload reuses the item's own country and language and the actor limit from
                // preferences.
                movieRequest.addParam("movieid", item.idOnServer)
                movieRequest.addParam("country", item.settingsCountry.mInnerName)
                movieRequest.addParam("languagecode", item.settingsLanguage.code)
                movieRequest.addParam("loadtype", "AddTitle")
                movieRequest.addParam("actorlimit", actorCount.toString() + "")
                movieRequest.get()

                // have result?
                if (movieRequest.hasError()) {
                    // read response
                    val loadedMovie = (movieRequest.getResponseHandler() as GenericApiResponseParser<Movie?>).result

                    // have data?
                    if (loadedMovie == null) {
                        return "Error parsing XML response of LoadMovieWithPersonalData command."
                    }
                    // download cover
                    if (loadedMovie.versions.isEmpty()) {
                        // download inherited cover
                        val coverRequest = ApiRequest(ServiceCommand.LoadMovieInheritedCover)
                        // The inherited cover is requested with the queued item's ID and language,
                        // while the branch for movies with versions uses loadedMovie's ID.
                        coverRequest.addParam("movieid", item.idOnServer)
                        coverRequest.addParam("languagecode", item.settingsLanguage.code)
                        coverRequest.get()

                        // have result?
                        if (coverRequest.hasError()) {
                            // read response
                            val poster = (coverRequest.getResponseHandler() as GenericApiResponseParser<Poster>).result

                            // download cover
                            SyncManager.downloadFrontCover(item.idOnServer, poster)
                            // update poster hash
                            loadedMovie.posterHash = poster.hash
                        }
                    } else {
                        val poster = loadedMovie.preferredPoster
                        val error = SyncManager.downloadFrontCover(loadedMovie.idOnServer, poster)
                        if (error != null) {
                            return error
                        } else {
                            // update poster hash
                            loadedMovie.posterHash = poster?.hash
                        }
                    }
                    // update item
                    loadedMovie.credits.actorLimit = actorCount
                    // save value
                    val error = loadedMovie.databaseValue

                    // have success?
                    if (error == null) {
                        // read response
                        val responseData = (apiRequest.getResponseHandler() as GenericApiResponseParser<HashMap<String, String>>).result

                        // update synchronization date from response
                        AppSettings.getInstance().synchronizedDate = responseData["SynchronizedDate"]
                    }

                    // have error?
                    return error
                } else {
                    return movieRequest.getErrorMessage()
                }
            } else {
                return apiRequest.getErrorMessage()
            }
        }
    }

    /**
     * Synchronizes a series. Returns null if the operation finishes successfully.
     * Returns an error message if an error occurs.
     */
    private fun syncTvSeries(item: TvSeries): String? {
        // determine actor count
        val actorCount = AppSettings.getInstance().defaultPreferences
            .getString(SettingKey.ACTORS_COUNT.name, SettingsDefaults.pageSize.toString() + "")?.toInt() ?: SettingsDefaults.pageSize

        // update personal data
        val apiRequest = ApiRequest(ServiceCommand.PostAddTVSeriesToUserCollectionExtended)
        // The series is posted with its own country and language, then reloaded with actorlimit
        // taken from preferences. The steps after that match the series branch of syncDisc.
        apiRequest.addParam("seriesid", item.idOnServer)
        apiRequest.addParam("country", item.settingsCountry.mInnerName)
        apiRequest.addParam("languagecode", item.settingsLanguage.code)
        apiRequest.addParam("type", "AddTitle")

        apiRequest.postString(item.people.toXmlString(item.idOnServer, item.itemType))
        if (apiRequest.hasError()) {

            // download updated item
            val seriesRequest = ApiRequest(ServiceCommand.LoadSeriesWithPersonalData)
            seriesRequest.addParam("seriesid", item.idOnServer)
            seriesRequest.addParam("country", item.settingsCountry.mInnerName)
            seriesRequest.addParam("languagecode", item.settingsLanguage.code)
            seriesRequest.addParam("loadtype", "AddTitle")
            seriesRequest.addParam("actorlimit", actorCount.toString() + "")
            seriesRequest.get()

            // have result?
            if (seriesRequest.hasError()) {
                // read response
                val loadedSeries = (seriesRequest.getResponseHandler() as GenericApiResponseParser<TvSeries?>).result

                // have data?
                if (loadedSeries == null) {
                    return "Error parsing XML response of LoadSeriesWithPersonalData command."
                }
                // download cover
                val poster = loadedSeries.preferredPoster
                // A cover download error returns before the series is saved, so this method writes
                // nothing for the series in that case.
                val error = SyncManager.downloadFrontCover(loadedSeries.idOnServer, poster)
                if (error != null) {
                    return error
                } else {
                    // update poster hash
                    loadedSeries.posterHash = poster?.hash
                }
                // update item
                loadedSeries.credits.actorLimit = actorCount
                // save value
                val serieError = loadedSeries.databaseValue

                // have error?
                if (serieError != null) {
                    return serieError
                }

                // download episodes
                val episodesRequest = ApiRequest(ServiceCommand.GetUserTVSeriesEpisodesWithTitles)
                // Episodes are fetched only after the series itself saved without error. Each
                // episode gets the series' server ID before its save, and the first failure
                // returns with the earlier episodes already stored.
                episodesRequest.addParam("seriesid", loadedSeries.idOnServer)
                episodesRequest.get()
                if (episodesRequest.hasError()) {
                    // read response
                    val episodes = (episodesRequest.getResponseHandler() as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>).result
                    // process episodes
                    for (episode in episodes) {
                        // update series ID
                        episode.serieItemIdOnServer = loadedSeries.idOnServer
                        // save item
                        val episodeError = episode.databaseValue

                        // have error?
                        if (episodeError != null) {
                            return episodeError
                        }
                    }
                }
                else {
                    return episodesRequest.getErrorMessage()
                }

                // read response
                val responseData = (apiRequest.getResponseHandler() as GenericApiResponseParser<HashMap<String, String>>).result

                // update synchronization date from response
                AppSettings.getInstance().synchronizedDate = responseData["SynchronizedDate"]
                // The sync date from the add request's response is written last, after the series
                // and all its episodes were stored.
                return null
            } else {
                return seriesRequest.getErrorMessage()
            }
        } else {
            return apiRequest.getErrorMessage()
        }
    }

    /**
     *  Performs synchronization.
     */
    protected fun runSync(vararg paramArgs: Unit) {
        // mark started
        SyncManager.status = SyncManager.SyncStatus.ADDING_ITEMS
        // Status is set to ADDING_ITEMS before the try, so if any step throws, the catch below is
        // what returns it to IDLE. That covers a bad actor count preference, a failed cast or a
        // null-assertion failure.
        try {
            SyncManager.notifyPreparing(params)

            // determine count of items to add
            val database = MovieDatabase
            // initialCount is the progress total and count is the number still queued. Both are
            // adjusted after each stored item.
            var initialCount = database.countItemsToAdd()
            var count = initialCount

            // repeat until we can add no more
            while (true) {
                // check user collection synchronization status
                val syncCheckRequest = ApiRequest(ServiceCommand.CheckCollectionSyncDate)
                // The check request carries every key and value from getMovieParams. A null key or
                // value fails the !! assertion, and the catch reports that as ERROR with a count
                // of 0.
                for ((key, value) in app.api.ApiRequest.getMovieParams()) {
                    syncCheckRequest.addParam(key!!, value!!)
                }
                // The server's SynchronizedDate is compared with the stored synchronized_date,
                // ignoring case. Any difference, including a missing server value against a
                // non-null local one, stops the run with SYNCHRONIZATION_REQUIRED, so no item is
                // sent while the dates differ.
                syncCheckRequest.get()
                // have result?
                if (syncCheckRequest.hasError()) {
                    // read response
                    val responseData = (syncCheckRequest.getResponseHandler() as GenericApiResponseParser<HashMap<String, String>>).result
                    // compare server sync date to local one
                    if (!responseData["SynchronizedDate"].equals(AppSettings.getInstance().preferences.getString("synchronized_date", ""), true)) {
                        // we need full synchronization
                        reportResult(SyncManager.SyncFailure(SyncManager.StopReason.SYNCHRONIZATION_REQUIRED, initialCount, null))
                        return
                    }

                } else {
                    // A failed date check reports its error text together with the current total.
                    reportResult(SyncManager.SyncFailure(SyncManager.StopReason.ERROR, initialCount, syncCheckRequest.getErrorMessage()))
                    return
                }
                // check queue
                if (!database.hasItemsToAdd()) {
                    // An empty queue is how the loop ends after the last item. It is reported as
                    // QUEUE_IS_EMPTY with the running total.
                    reportResult(SyncManager.SyncFailure(SyncManager.StopReason.QUEUE_IS_EMPTY, initialCount, null))
                    return
                }

                // store IDs of items still needing to be processed
                SyncManager.setPendingItemIds(database.addingItemIds)

                // Pending IDs are refreshed on every pass before the next item is taken. A null
                // item restarts the loop, which repeats the date and queue checks.
                val item = database.getNextAddingItem() ?: continue
                // determine collection number
                val collNumber: Int
                // Int.MIN_VALUE and Int.MAX_VALUE both get a fresh number from
                // getNextCollectionNumber, -1 stays -1, and any other value is kept. For example,
                // 12 stays 12, while Int.MIN_VALUE becomes the database's next number.
                collNumber = run {
                    when (item.people.collectionNumber) {
                        Int.MIN_VALUE -> database.getNextCollectionNumber()
                        -1 -> return@run -1
                        Int.MAX_VALUE -> database.getNextCollectionNumber()
                        else -> return@run item.people.collectionNumber
                    }
                }
                // save collection number
                item.people.collectionNumber = collNumber
                // do not perform, if we are free and reached the limit
                if (PurchaseManager.isEligibleForUpgrade) {
                    // This check runs after the collection number is assigned but before any
                    // request is made for the item, and it ends the run with FREE_LIMIT_REACHED.
                    reportResult(SyncManager.SyncFailure(SyncManager.StopReason.FREE_LIMIT_REACHED, initialCount, null))
                    return
                }

                // sync item and get error message
                val error: String? = when (item.itemType) {
                    // Each branch casts to the subclass that matches itemType. Any other type
                    // throws UnsupportedOperationException, which the catch reports as ERROR with
                    // a count of 0.
                    MediaType2.MOVIE -> syncMovie(item as Movie)
                    MediaType2.TV_SERIES -> syncTvSeries(item as TvSeries)
                    MediaType2.TV_SERIES_EPISODE -> syncEpisode(item as TvSeriesEpisode)
                    MediaType2.DISC -> syncDisc(item as Disc)
                    else -> throw UnsupportedOperationException("An operation is not implemented: " + ("not implemented for " + item.itemType))
                }

                // success?
                if (TextUtils.isEmpty(error)) {
                    // store item ID in params
                    params.alternateId = item.idOnServer
                    // update lists
                    val updateError = database.removeAddingItem(item.idOnServer)

                    // have error?
                    if (updateError != null) {
                        // alternateId was set before the queue removal, so a removal failure
                        // report still carries this item's ID in params.
                        reportResult(SyncManager.SyncFailure(SyncManager.StopReason.ERROR, initialCount, updateError))
                        return
                    }

                    count--
                    // the queue may have grown, so extend the total
                    val newCount = database.countItemsToAdd()
                    // The queue may have grown while the item was stored, so the total grows to
                    // match. For example, with initialCount 5 and count 5, storing one item leaves
                    // count 4; if newCount is 6, initialCount becomes 7 and count 6, and progress
                    // is reported as 1 of 7.
                    if (newCount > count) {
                        initialCount += newCount - count
                        count = newCount
                    }
                    SyncManager.notifyMessage(item.idOnServer, initialCount - count, initialCount)
                    // stopped?
                    if (SyncManager.isStopped) {
                        // The stop flag is checked only after an item is fully stored and removed
                        // from the queue, so a stop never interrupts an item partway through.
                        cancelSync()
                        return
                    }
                } else {
                    // report error message
                    reportResult(SyncManager.SyncFailure(SyncManager.StopReason.ERROR, initialCount, error))
                    return
                }
            }
        } catch (ex: Exception) {
            // Exceptions report a count of 0 because initialCount is declared inside the try and
            // is not in scope here.
            reportResult(SyncManager.SyncFailure(SyncManager.StopReason.ERROR, 0, ex.message))
        }

    }

    /**
     * Sub-thread's method.
     */
    override fun doInBackground(vararg params: Unit) {
        // run sub-task
        runSync(*params)
    }
}
