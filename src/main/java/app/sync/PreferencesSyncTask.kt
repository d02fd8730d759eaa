/*
 * Runs a collection synchronization as a background AsyncTask. runSync gets the user's collection
 * from the server, or takes the one cached in SyncManager, and keeps only the visible items.
 * buildSyncItems compares that collection with the items loaded from MovieDatabase and builds a
 * list of SyncItem records, each holding the SyncAction values that apply to one item. runSync
 * then passes each record to syncItemError, which sends the matching ApiRequest calls, writes the
 * results through MovieDatabase, StorageManager and SyncManager, and returns an error string or
 * null. SyncManager's status, stop flag, cached collection, lastMessage and notifications are read
 * and written throughout, and every exit resets it through finish or finishWithoutErrors.
 */
package app.sync

import android.os.AsyncTask
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import api.request.SyncManager.SyncNotice
import api.request.SyncManager.SyncStage
import api.request.SyncManager.SyncStatus
import app.core.AppSettings as AppContainer
import app.database.MovieDatabase
import app.database.StorageManager
import app.model.BaseCollectionItem
import app.model.Country
import app.model.Disc
import app.model.ItemColumn
import app.model.Language
import app.model.MediaType2
import app.model.MovieItem as Movie
import app.model.PersonalData
import app.model.Poster
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.settings.PreferenceKey
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.xml.GetElementsInCollectionSimpleV2Result
import app.xml.GenericApiResponseParser
import java.io.File

/**
 * Built with the SyncNotice that every progress and result notification carries. The work runs
 * from doInBackground, so the network, database and file calls below run on the AsyncTask worker
 * thread, not the main thread.
 */
class PreferencesSyncTask : AsyncTask<Unit, Unit, Unit>
{
    private val params: SyncNotice

    constructor(params: SyncNotice)
    {
        this.params = params
    }

    /**
     * Kinds of change buildSyncItems can record for one item. syncItemError checks them in a fixed
     * order for each type, so an item holding several actions is handled only by the first branch
     * that matches.
     */
    enum class SyncAction 
    {
        UPDATE_PERSONAL_DATA, 
        UPDATE_LANGUAGE_SPECIFIC_DATA, 
        UPDATE_COUNTRY_SPECIFIC_DATA, 
        UPDATE_DISC_COVERS_DATA, 
        UPDATE_TV_SERIES_EPISODES_DATA, 
        ADD_ITEM, 
        REMOVE_ITEM
    }

    /**
     * Work record for one item. language and country come from the server copy for additions and
     * updates and from the local copy for removals; discs get UNDEFINED for both. skipped copies
     * people.onlyDiscConnected and only changes the progress counts in runSync; the item is still
     * synced.
     */
    private class SyncItem(val itemType: MediaType2, val itemId: String, val language: Language, val country: Country, val actions: ArrayList<SyncAction>, val skipped: Boolean)

    /**
     * Exit used when SyncManager.isStopped is seen. It does the same reset as finish, but the
     * reported message has isActive set to true.
     */
    private fun finishWithoutErrors()
    {
        val manager = SyncManager
        manager.status = SyncStatus.IDLE
        manager.preferencesTask = null
        MovieDatabase.setRepairing(true)
        manager.clearStopped()
        /**
         * commit() writes synchronously on the worker thread. FIRST_SYNC_PERFORMED is set on
         * stopped runs too, not only after success.
         */
        AppContainer.getInstance().getPreferences().edit().putBoolean(PreferenceKey.FIRST_SYNC_PERFORMED.name, true).commit()
        val message = SyncManager.SyncMessage()
        message.isActive = true
        manager.notifyStatusResult(message, params)
    }

    /**
     * Shared exit for success, item errors and exceptions. An empty SyncMessage reports success,
     * and a filled detail carries the error text. Status and preferencesTask are cleared before
     * notifyStatusResult, so anything reacting to the result sees an idle manager with no task.
     */
    private fun finish(message: SyncManager.SyncMessage)
    {
        val manager = SyncManager
        manager.status = SyncStatus.IDLE
        manager.preferencesTask = null
        MovieDatabase.setRepairing(true)
        manager.clearStopped()
        AppContainer.getInstance().getPreferences().edit().putBoolean(PreferenceKey.FIRST_SYNC_PERFORMED.name, true).commit()
        manager.notifyStatusResult(message, params)
    }

    /**
     * Compares the server map, keyed by server id, with the local discs, movies and series. An
     * item found only on the server gets ADD_ITEM. An item on both sides gets one action for each
     * compared field that differs, and no record if nothing differs. A local item the server map
     * lacks gets REMOVE_ITEM. Example: server {A, B} and local {B, C}, with B unchanged, gives
     * [ADD_ITEM A, REMOVE_ITEM C]. runSync passes in the filtered collection, so local items
     * hidden by filterVisibleCollection also count as missing and are scheduled for removal.
     */
    private fun buildSyncItems(serverItems: HashMap<String, BaseCollectionItem>): ArrayList<SyncItem>
    {
        var item: BaseCollectionItem
        // Only these three types are loaded from the database, so a local item of any other type
        // never gets a removal record.
        val validTypes = arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES)
        // Columns loaded for each local item; the comparisons below read these loaded copies.
        val requiredParts = arrayListOf(
            ItemColumn.ID_ON_SERVER,
            ItemColumn.PERSONAL_DATA_CHANGED,
            ItemColumn.DATA_CHANGED,
            ItemColumn.SETTINGS_LANGUAGE,
            ItemColumn.SETTINGS_COUNTRY,
            ItemColumn.COUNTRY_DATA_CHANGED,
            ItemColumn.COUNTRY_NEUTRAL_DATA_CHANGED,
            ItemColumn.LANGUAGE_DATA_CHANGED,
            ItemColumn.LANGUAGE_ENGLISH_DATA_CHANGED,
            ItemColumn.LAST_EPISODE_ADDED,
            ItemColumn.LAST_EPISODE_PERSONAL_DATA_CHANGED,
            ItemColumn.COVERS_CHANGED,
            ItemColumn.ONLY_DISC_CONNECTED,
            ItemColumn.SEASONS_AND_EPISODES_INFO
        )
        val localItems = MovieDatabase.loadItems(validTypes, requiredParts)
        val syncItems: ArrayList<SyncItem> = ArrayList<SyncItem>()

        for (serverItem in serverItems.values)
        {
            // Presence is checked by idOnServer, the same key that is removed from localItems once
            // an item is matched.
            if (!localItems.containsKey(serverItem.idOnServer))
            {
                // Movies and series carry their own country and language settings; any other type,
                // such as a disc, gets UNDEFINED.
                val itemCountry = if (serverItem is Movie) (serverItem as Movie).settingsCountry else if (serverItem is TvSeries) (serverItem as TvSeries).settingsCountry else Country.UNDEFINED
                val lang = if (serverItem is Movie) (serverItem as Movie).settingsLanguage else if (serverItem is TvSeries) (serverItem as TvSeries).settingsLanguage else Language.UNDEFINED
                syncItems.add(SyncItem(serverItem.itemType, serverItem.idOnServer, lang, itemCountry, arrayListOf(SyncAction.ADD_ITEM), serverItem.people.onlyDiscConnected))
            }
            else
            {
                // The !! holds because containsKey just succeeded for this key.
                val localItem = localItems[serverItem.idOnServer]!!
                val actions = ArrayList<SyncAction>()
                when (serverItem.itemType)
                {
                    MediaType2.DISC ->
                    {
                        // These casts expect the local copy under the same id to have the same
                        // type as the server copy. If they differ, a ClassCastException is thrown,
                        // and runSync's catch ends the run with its message.
                        val serverDisc = serverItem as Disc
                        val localDisc = localItem as Disc
                        // Discs compare only the personal-data value and the cover media id;
                        // onlyDiscConnected, language and country are not compared for them.
                        if (serverDisc.people.valuePerDate != localDisc.people.valuePerDate)
                        {
                            actions.add(SyncAction.UPDATE_PERSONAL_DATA)
                        }
                        if (serverDisc.coverInfo.mediaId != localDisc.coverInfo.mediaId)
                        {
                            actions.add(SyncAction.UPDATE_DISC_COVERS_DATA)
                        }
                    }
                    MediaType2.MOVIE ->
                    {
                        val serverMovie = serverItem as Movie
                        val localMovie = localItem as Movie
                        // A change in onlyDiscConnected is treated as a personal-data change for
                        // movies, just as for series below.
                        if (serverMovie.people.valuePerDate != localMovie.people.valuePerDate
                            || serverMovie.people.onlyDiscConnected != localMovie.people.onlyDiscConnected
                        )
                        {
                            actions.add(SyncAction.UPDATE_PERSONAL_DATA)
                        }
                        if (serverMovie.settingsLanguage !== localMovie.settingsLanguage)
                        {
                            actions.add(SyncAction.UPDATE_LANGUAGE_SPECIFIC_DATA)
                        }
                        if (serverMovie.settingsCountry !== localMovie.settingsCountry)
                        {
                            actions.add(SyncAction.UPDATE_COUNTRY_SPECIFIC_DATA)
                        }
                    }
                    MediaType2.TV_SERIES ->
                    {
                        val serverSeries = serverItem as TvSeries
                        val localSeries = localItem as TvSeries
                        if (serverSeries.people.valuePerDate != localSeries.people.valuePerDate
                            || serverSeries.people.onlyDiscConnected != localSeries.people.onlyDiscConnected
                        )
                        {
                            actions.add(SyncAction.UPDATE_PERSONAL_DATA)
                        }
                        if (serverSeries.settingsLanguage !== localSeries.settingsLanguage)
                        {
                            actions.add(SyncAction.UPDATE_LANGUAGE_SPECIFIC_DATA)
                        }
                        if (serverSeries.settingsCountry !== localSeries.settingsCountry)
                        {
                            actions.add(SyncAction.UPDATE_COUNTRY_SPECIFIC_DATA)
                        }
                        // Episode data is refreshed when the series' created or modified date, or
                        // its collected episode count, differs.
                        if (serverSeries.people.createdDate != localSeries.people.createdDate
                            || serverSeries.people.modifiedDate != localSeries.people.modifiedDate
                            || serverSeries.collectedEpisodeCount != localSeries.collectedEpisodeCount
                        )
                        {
                            actions.add(SyncAction.UPDATE_TV_SERIES_EPISODES_DATA)
                        }
                    }
                    else ->
                    {
                    }
                }

                // Items with no differences produce no record, so syncItemError never sees them.
                if (!actions.isEmpty())
                {
                    val itemCountry = if (serverItem is Movie) (serverItem as Movie).settingsCountry else if (serverItem is TvSeries) (serverItem as TvSeries).settingsCountry else Country.UNDEFINED
                    val lang = if (serverItem is Movie) (serverItem as Movie).settingsLanguage else if (serverItem is TvSeries) (serverItem as TvSeries).settingsLanguage else Language.UNDEFINED
                    syncItems.add(SyncItem(serverItem.itemType, serverItem.idOnServer, lang, itemCountry, actions, serverItem.people.onlyDiscConnected))
                }
                // Matched items are removed from localItems, so the loop below sees only local
                // items the server map lacks.
                localItems.remove(serverItem.idOnServer)
            }

            // Returning early on stop skips the removal pass, so a stopped run never schedules
            // deletions. runSync checks isStopped right after this and ends the run.
            if (SyncManager.isStopped)
            {
                return syncItems
            }
        }

        // Every local entry still left becomes a REMOVE_ITEM record, using the local copy's type,
        // settings and onlyDiscConnected flag.
        for (localEntry in localItems.entries)
        {
            item = localEntry.value!!
            val itemCountry = if (item is Movie) (item as Movie).settingsCountry else if (item is TvSeries) (item as TvSeries).settingsCountry else Country.UNDEFINED
            val lang = if (item is Movie) (item as Movie).settingsLanguage else if (item is TvSeries) (item as TvSeries).settingsLanguage else Language.UNDEFINED
            syncItems.add(SyncItem(
                item.itemType, item.idOnServer,
                lang, itemCountry, arrayListOf(SyncAction.REMOVE_ITEM), item.people.onlyDiscConnected
            ))
        }

        return syncItems
    }

    /**
     * Applies one SyncItem. It returns null or an empty string on success; any other string is the
     * error text that runSync reports before it stops. Within each type only the first matching
     * branch runs, in this order: removal, then addition or full reload, then the narrower
     * updates. For example, a movie with both UPDATE_PERSONAL_DATA and
     * UPDATE_LANGUAGE_SPECIFIC_DATA takes only the LoadMovieWithPersonalData branch.
     */
    private fun syncItemError(item: SyncItem): String?
    {
        // The actor limit is read from the ACTORS_COUNT preference on every call, falling back to
        // SettingsDefaults.pageSize when the value is unset. If the stored value is not an
        // integer, toInt throws, and runSync's catch ends the run with that message.
        val perPageLimit_Actors: Int = (AppContainer.getInstance().getDefaultPreferences()
            .getString(SettingKey.ACTORS_COUNT.name, SettingsDefaults.pageSize.toString()) ?: SettingsDefaults.pageSize.toString()).toInt()
        when (item.itemType)
        {
            MediaType2.DISC ->
            {
                // Removal returns whatever getDiscTitle yields. deleteCovers runs only when that
                // result is null, and then its result is returned instead.
                if (item.actions.contains(SyncAction.REMOVE_ITEM))
                {
                    var discTitle = MovieDatabase.getDiscTitle(item.itemId)
                    if (discTitle == null)
                    {
                        discTitle = StorageManager.deleteCovers(item.itemId)
                    }
                    return discTitle
                }
                else if (item.actions.contains(SyncAction.ADD_ITEM))
                {
                    // Additions and cover updates send the same LoadDiscTitleAndPersonalDataById
                    // request and handle the response the same way.
                    var request = ApiRequest(ServiceCommand.LoadDiscTitleAndPersonalDataById)
                    request.addParam("titleid", item.itemId)
                    request.addParam("loadtype", "Synchronization")
                    request.addParam("actorlimit", perPageLimit_Actors.toString())
                    request.get()
                    if (request.hasError())
                    {
                        val parser = request.responseHandler as GenericApiResponseParser<Disc?>
                        val disc = parser.result
                        if (disc == null)
                        {
                            return "Error parsing XML response of LoadDiscTitleAndPersonalDataById command."
                        }
                        disc.credits.actorLimit = perPageLimit_Actors
                        // Each step runs only when the one before it returned null: databaseValue
                        // first, then deleteCovers, then downloadCovers. The first non-null string
                        // is returned.
                        var databaseValue = disc.databaseValue
                        if (databaseValue == null)
                        {
                            databaseValue = StorageManager.deleteCovers(disc.idOnServer)
                            if (databaseValue == null)
                            {
                                databaseValue = SyncManager.downloadCovers(disc)
                            }
                        }
                        return databaseValue
                    }
                    return request.errorMessage
                }
                else if (item.actions.contains(SyncAction.UPDATE_DISC_COVERS_DATA))
                {
                    // Same request and handling as the addition branch above; this branch is
                    // reached only when ADD_ITEM is absent.
                    var request = ApiRequest(ServiceCommand.LoadDiscTitleAndPersonalDataById)
                    request.addParam("titleid", item.itemId)
                    request.addParam("loadtype", "Synchronization")
                    request.addParam("actorlimit", perPageLimit_Actors.toString())
                    request.get()
                    if (request.hasError())
                    {
                        val parser = request.responseHandler as GenericApiResponseParser<Disc?>
                        val disc = parser.result
                        if (disc == null)
                        {
                            return "Error parsing XML response of LoadDiscTitleAndPersonalDataById command."
                        }
                        disc.credits.actorLimit = perPageLimit_Actors
                        var databaseValue = disc.databaseValue
                        if (databaseValue == null)
                        {
                            databaseValue = StorageManager.deleteCovers(disc.idOnServer)
                            if (databaseValue == null)
                            {
                                databaseValue = SyncManager.downloadCovers(disc)
                            }
                        }
                        return databaseValue
                    }
                    return request.errorMessage
                }
                else if (item.actions.contains(SyncAction.UPDATE_PERSONAL_DATA))
                {
                    // Updates personal data only. The parsed PersonalData goes to saveDiscItem,
                    // and that call's result is returned as the outcome.
                    var request = ApiRequest(ServiceCommand.LoadDiscTitlePersonalData)
                    request.addParam("titleid", item.itemId)
                    request.get()
                    if (request.hasError())
                    {
                        val parser = request.responseHandler as GenericApiResponseParser<PersonalData?>
                        val exporterData = parser.result
                        if (exporterData == null)
                        {
                            return "Error parsing XML response of LoadDiscTitlePersonalData command."
                        }
                        return MovieDatabase.saveDiscItem(item.itemId, exporterData)
                    }
                    return request.errorMessage
                }
            }
            
            MediaType2.MOVIE ->
            {
                if (item.actions.contains(SyncAction.REMOVE_ITEM))
                {
                    // Movie removal ignores the results of both deletions and always returns null.
                    MovieDatabase.deleteMovieByServerId(item.itemId)
                    StorageManager.deleteCovers(item.itemId)
                    return null
                }
                else if (item.actions.contains(SyncAction.ADD_ITEM) || item.actions.contains(SyncAction.UPDATE_COUNTRY_SPECIFIC_DATA) || item.actions.contains(SyncAction.UPDATE_LANGUAGE_SPECIFIC_DATA))
                {
                    // Full reload, used for additions and for changed country or language. The
                    // item's country inner name and language code are sent with the request.
                    var loadMovieRequest = ApiRequest(ServiceCommand.LoadMovieWithPersonalData)
                    loadMovieRequest.addParam("movieid", item.itemId)
                    loadMovieRequest.addParam("country", item.country.mInnerName)
                    loadMovieRequest.addParam("languagecode", item.language.mCode)
                    loadMovieRequest.addParam("loadtype", "Synchronization")
                    loadMovieRequest.addParam("actorlimit", perPageLimit_Actors.toString())
                    loadMovieRequest.get()
                    if (loadMovieRequest.hasError())
                    {
                        val parser = loadMovieRequest.responseHandler as GenericApiResponseParser<Movie?>
                        var movie = parser.result
                        if (movie == null)
                        {
                            return "Error parsing XML response of LoadMovieWithPersonalData command."
                        }
                        // With no versions, the cover comes from a separate
                        // LoadMovieInheritedCover request in the movie's settings language.
                        // Otherwise preferredPoster, which may be null, is passed to
                        // downloadFrontCover.
                        if (movie.versions.isEmpty())
                        {
                            val inheritedCoverRequest = ApiRequest(ServiceCommand.LoadMovieInheritedCover)
                            inheritedCoverRequest.addParam("movieid", movie.idOnServer)
                            inheritedCoverRequest.addParam("languagecode", movie.settingsLanguage.mCode)
                            inheritedCoverRequest.get()
                            if (inheritedCoverRequest.hasError())
                            {
                                val coverParser = inheritedCoverRequest.responseHandler as GenericApiResponseParser<Poster>
                                val poster = coverParser.result
                                val inheritedCoverError = SyncManager.downloadFrontCover(movie.idOnServer, poster)
                                if (inheritedCoverError != null)
                                {
                                    return inheritedCoverError
                                }
                                // The poster hash is recorded only after downloadFrontCover
                                // returned null.
                                movie.posterHash = poster.hash
                            }
                        }
                        else
                        {
                            val poster: Poster? = movie.preferredPoster
                            val coverError = SyncManager.downloadFrontCover(movie.idOnServer, poster)
                            if (coverError != null)
                            {
                                return coverError
                            }
                            movie.posterHash = poster?.hash
                        }
                        // The actor limit is applied to the parsed movie before databaseValue is
                        // read, and that value is returned as the outcome.
                        movie.credits.actorLimit = perPageLimit_Actors
                        return movie.databaseValue
                    }
                    return loadMovieRequest.errorMessage
                }
                else if (item.actions.contains(SyncAction.UPDATE_PERSONAL_DATA))
                {
                    // Personal-data update: the new people data is saved first, then covers may be
                    // chosen again, and finally the backdrop files are deleted.
                    val personalDataRequest = ApiRequest(ServiceCommand.LoadMoviePersonalData)
                    personalDataRequest.addParam("movieid", item.itemId)
                    personalDataRequest.get()
                    if (personalDataRequest.hasError())
                    {
                        val parser = personalDataRequest.responseHandler as GenericApiResponseParser<Movie?>
                        val movie = parser.result
                        // If the response parses to null, every update below is skipped and the
                        // branch returns null.
                        if (movie != null)
                        {
                            val personalDataError = MovieDatabase.saveMovieItem(item.itemId, movie.people)
                            if (personalDataError != null)
                            {
                                return personalDataError
                            }
                            // Covers are chosen again only when versions exist: stored covers are
                            // deleted first, then one version is picked and downloaded.
                            if (movie.versions.size > 0)
                            {
                                val coverError = StorageManager.deleteCovers(item.itemId)
                                if (coverError != null)
                                {
                                    return coverError
                                }
                                // else: No errors
                                var maxRating = Int.MIN_VALUE
                                // The first user-selected version wins at once. Otherwise the
                                // highest rating wins, and a tie keeps the earlier version because
                                // the test is strict. Example: ratings 4, 7, 7 with none selected
                                // picks the second version.
                                var selectedPosterToDownload: Poster? = null
                                for (mediaVersion in movie.versions)
                                {
                                    if (mediaVersion.isUserSelected)
                                    {
                                        selectedPosterToDownload = mediaVersion
                                        break
                                    }
                                    if (mediaVersion.rating > maxRating)
                                    {
                                        maxRating = mediaVersion.rating
                                        selectedPosterToDownload = mediaVersion
                                    }
                                }
                                // maxRating starts at Int.MIN_VALUE, so this fallback is reached
                                // only if every version's rating equals Int.MIN_VALUE.
                                if (selectedPosterToDownload == null)
                                {
                                    if (!movie.versions.isEmpty())
                                    {
                                        selectedPosterToDownload = movie.versions[0]
                                    }
                                }
                                if (selectedPosterToDownload != null)
                                {
                                    val coverDownloadError: String? = SyncManager.downloadFrontCover(item.itemId, selectedPosterToDownload)
                                    if (coverDownloadError != null)
                                    {
                                        return coverDownloadError
                                    }
                                    // else: No errors
                                    movie.posterHash =  if (selectedPosterToDownload.hash.isNullOrEmpty()) "NO_POSTER" else selectedPosterToDownload.hash 
                                    // Only the POSTER_HASH column is written here; the personal
                                    // data was already saved by saveMovieItem.
                                    val itemSerializeError = movie.serialize(arrayListOf(ItemColumn.POSTER_HASH))
                                    if (itemSerializeError != null)
                                    {
                                        return itemSerializeError
                                    }
                                }
                            }
                            // Whether or not covers were chosen again, the file named after the
                            // item id in the backdrops folder is deleted if present. The same is
                            // done for every disc that getMovieDiscItems links to this movie.
                            val frontCoverFpath = StorageManager.getBackdropsFolder() + File.separator + item.itemId + ".jpg"
                            val oldFile = File(frontCoverFpath)
                            if (oldFile.exists())
                            {
                                oldFile.delete()
                            }
                            for (disc in MovieDatabase.getMovieDiscItems(item.itemId))
                            {
                                val discFrontCoverFpath = StorageManager.getBackdropsFolder() + File.separator + disc.idOnServer + ".jpg"
                                val discOldFile = File(discFrontCoverFpath)
                                if (discOldFile.exists())
                                {
                                    discOldFile.delete()
                                }
                            }
                        }
                        return null
                    }
                    return personalDataRequest.errorMessage
                }
            }
            
            MediaType2.TV_SERIES ->
            {
                if (item.actions.contains(SyncAction.REMOVE_ITEM))
                {
                    // Same as movie removal: the results of both deletions are ignored and null is
                    // returned.
                    MovieDatabase.deleteSeriesByServerId(item.itemId)
                    StorageManager.deleteCovers(item.itemId)
                    return null
                }
                else if (item.actions.contains(SyncAction.ADD_ITEM) || item.actions.contains(SyncAction.UPDATE_COUNTRY_SPECIFIC_DATA) || item.actions.contains(SyncAction.UPDATE_LANGUAGE_SPECIFIC_DATA))
                {
                    // Full series reload followed by a complete episode reload. If the series step
                    // fails, the method returns before episodes are requested.
                    var loadSeriesRequest = ApiRequest(ServiceCommand.LoadSeriesWithPersonalData)
                    loadSeriesRequest.addParam("seriesid", item.itemId)
                    loadSeriesRequest.addParam("country", item.country.mInnerName)
                    loadSeriesRequest.addParam("languagecode", item.language.mCode)
                    loadSeriesRequest.addParam("loadtype", "Synchronization")
                    loadSeriesRequest.addParam("actorlimit", perPageLimit_Actors.toString())
                    loadSeriesRequest.get()
                    if (loadSeriesRequest.hasError())
                    {
                        val parser = loadSeriesRequest.responseHandler as GenericApiResponseParser<TvSeries?>
                        var serie = parser.result
                        if (serie == null)
                        {
                            return "Error parsing XML response of LoadSeriesWithPersonalData command."
                        }
                        // preferredPoster may be null and is passed to downloadFrontCover as it
                        // is; the hash is recorded only after that call returns null.
                        val poster: Poster? = serie.preferredPoster
                        val coverError = SyncManager.downloadFrontCover(serie.idOnServer, poster)
                        if (coverError != null)
                        {
                            return coverError
                        }
                        // else: No errors
                        serie.posterHash = poster?.hash
                        serie.credits.actorLimit = perPageLimit_Actors
                        val itemSaveError = serie.databaseValue
                        if (itemSaveError != null)
                        {
                            return itemSaveError
                        }
                        // else: No errors
                        // Load Tv Series Episodes with Titles ==============================================================================================
                        val request = ApiRequest(ServiceCommand.GetUserTVSeriesEpisodesWithTitles)
                        // Episodes are requested only after the series' databaseValue came back
                        // null.
                        request.addParam("seriesid", serie.idOnServer)
                        request.get()
                        if (request.hasError())
                        {
                            val episodes = request.responseHandler as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>
                            val itemsArrayList = episodes.result
                            var serializeError: String? = null
                            // Each episode gets the series id and the actor limit before its
                            // databaseValue is read. The loop stops at the first non-empty error.
                            // An empty string is kept but does not stop it, and runSync treats it
                            // as success. An empty episode list returns null.
                            for (episode in itemsArrayList)
                            {
                                episode.serieItemIdOnServer = serie.idOnServer
                                episode.credits.actorLimit = perPageLimit_Actors
                                val result: String? = episode.databaseValue
                                if (result != null)
                                {
                                    serializeError = result
                                }
                                if (!serializeError.isNullOrEmpty())
                                {
                                    break
                                }
                            }
                            return serializeError
                        }
                        return request.errorMessage
                    }
                    return loadSeriesRequest.errorMessage
                }
                else if (item.actions.contains(SyncAction.UPDATE_TV_SERIES_EPISODES_DATA))
                {
                    // Reached only when no addition, country or language action is set. It sends
                    // the same parameters as the full reload above.
                    val loadSeriesRequest = ApiRequest(ServiceCommand.LoadSeriesWithPersonalData)
                    loadSeriesRequest.addParam("seriesid", item.itemId)
                    loadSeriesRequest.addParam("country", item.country.mInnerName)
                    loadSeriesRequest.addParam("languagecode", item.language.mCode)
                    loadSeriesRequest.addParam("loadtype", "Synchronization")
                    loadSeriesRequest.addParam("actorlimit", perPageLimit_Actors.toString())
                    loadSeriesRequest.get()
                    if (loadSeriesRequest.hasError())
                    {
                        val parser = loadSeriesRequest.responseHandler as GenericApiResponseParser<TvSeries?>
                        val serie = parser.result
                        if (serie == null)
                        {
                            return "Error parsing XML response of LoadSeriesWithPersonalData command."
                        }
                        // Store only the listed series columns, then reload its episodes
                        val itemSerializeError = serie.serialize(
                            arrayListOf(
                                ItemColumn.RUNNING_TIME,
                                ItemColumn.DISC_RUNNING_TIME,
                                ItemColumn.RATING,
                                ItemColumn.ORIGINAL_NETWORK,
                                ItemColumn.ORIGINAL_FIRST_AIRED,
                                ItemColumn.STATUS,
                                ItemColumn.ORIGINAL_AIR_TIME,
                                ItemColumn.ORIGINAL_COUNTRY,
                                ItemColumn.DATA_CHANGED,
                                ItemColumn.COUNTRY_FIRST_AIRED,
                                ItemColumn.COUNTRY_AIR_DAY,
                                ItemColumn.COUNTRY_AIR_TIME,
                                ItemColumn.COUNTRY_RUNNING_TIME,
                                ItemColumn.COUNTRY_PARENTAL_RATING,
                                ItemColumn.COUNTRY_STATUS,
                                ItemColumn.COUNTRY_NETWORK,
                                ItemColumn.SETTINGS_COUNTRY,
                                ItemColumn.COUNTRY_DATA_CHANGED,
                                ItemColumn.COUNTRY_NEUTRAL_DATA_CHANGED,
                                ItemColumn.NEUTRAL_FIELDS,
                                ItemColumn.DESCRIPTION,
                                ItemColumn.TITLE,
                                ItemColumn.SORT_TITLE,
                                ItemColumn.SETTINGS_LANGUAGE,
                                ItemColumn.LANGUAGE_DATA_CHANGED,
                                ItemColumn.LANGUAGE_ENGLISH_DATA_CHANGED,
                                ItemColumn.ENGLISH_FIELDS,
                                ItemColumn.LAST_EPISODE_DATA_CHANGED,
                                ItemColumn.LAST_EPISODE_COUNTRY_DATA_CHANGED,
                                ItemColumn.LAST_EPISODE_NEUTRAL_COUNTRY_DATA_CHANGED,
                                ItemColumn.LAST_EPISODE_LANGUAGE_DATA_CHANGED,
                                ItemColumn.LAST_EPISODE_LANGUAGE_ENGLISH_DATA_CHANGED,
                                ItemColumn.LAST_EPISODE_ADDED,
                                ItemColumn.LAST_EPISODE_PERSONAL_DATA_CHANGED
                            )
                        )
                        // Columns outside the list, such as POSTER_HASH and the personal data,
                        // keep their stored values.
                        if (itemSerializeError != null)
                        {
                            return itemSerializeError
                        }
                        val request = ApiRequest(ServiceCommand.GetUserTVSeriesEpisodesWithTitles)
                        request.addParam("seriesid", serie.idOnServer)
                        request.get()
                        if (request.hasError())
                        {
                            val episodes = request.responseHandler as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>
                            val itemsArrayList = episodes.result
                            var serializeError: String? = null
                            // Same rule as the full reload: the loop stops at the first non-empty
                            // episode error.
                            for (episode in itemsArrayList)
                            {
                                episode.serieItemIdOnServer = serie.idOnServer
                                episode.credits.actorLimit = perPageLimit_Actors
                                val result: String? = episode.databaseValue
                                if (result != null)
                                {
                                    serializeError = result
                                }
                                if (!serializeError.isNullOrEmpty())
                                {
                                    break
                                }
                            }
                            return serializeError
                        }
                        return request.errorMessage
                    }
                    return loadSeriesRequest.errorMessage
                }
                else if (item.actions.contains(SyncAction.UPDATE_PERSONAL_DATA))
                {
                    // Personal-data update for series, with the same steps as the movie branch:
                    // save the people data, choose a cover again, then delete the backdrop files.
                    val personalDataRequest = ApiRequest(ServiceCommand.LoadSeriesPersonalData)
                    personalDataRequest.addParam("seriesid", item.itemId)
                    personalDataRequest.get()
                    if (personalDataRequest.hasError())
                    {
                        val parser = personalDataRequest.responseHandler as GenericApiResponseParser<TvSeries?>
                        val serie = parser.result
                        if (serie != null)
                        {
                            val personalDataError: String? = MovieDatabase.updateSeriePersonalData(item.itemId, serie.people)
                            // Here only a non-empty error ends the branch; an empty string lets it
                            // continue.
                            if (!personalDataError.isNullOrEmpty())
                            {
                                return personalDataError
                            }
                            // Seasons take the place that versions have for movies: stored covers
                            // are deleted, then a season poster is chosen and downloaded.
                            if (serie.seasons.size > 0)
                            {
                                val coverError = StorageManager.deleteCovers(item.itemId)
                                if (coverError != null)
                                {
                                    return coverError
                                }
                                // else: No errors
                                var maxRating = Int.MIN_VALUE
                                var selectedPosterToDownload: Poster? = null
                                // Example: seasons rated 2, 6, 6 with none user-selected picks the
                                // second; a user-selected season ends the search at once.
                                for (season in serie.seasons)
                                {
                                    if (season.isUserSelected)
                                    {
                                        selectedPosterToDownload = season
                                        break
                                    }
                                    else if (season.rating > maxRating)
                                    {
                                        maxRating = season.rating
                                        selectedPosterToDownload = season
                                    }
                                }
                                // Reached only if every season's rating equals Int.MIN_VALUE,
                                // because maxRating starts at that value.
                                if (selectedPosterToDownload == null)
                                {
                                    if (serie.seasons.isNotEmpty())
                                    {
                                        selectedPosterToDownload = serie.seasons[0]
                                    }
                                }
                                if (selectedPosterToDownload != null)
                                {
                                    val coverDownloadError: String? = SyncManager.downloadFrontCover(item.itemId, selectedPosterToDownload)
                                    if (coverDownloadError != null)
                                    {
                                        return coverDownloadError
                                    }
                                    // else: No errors
                                    serie.posterHash =  if (selectedPosterToDownload.hash.isNullOrEmpty()) "NO_POSTER" else selectedPosterToDownload.hash
                                    val itemSerializeError = serie.serialize(arrayListOf(ItemColumn.POSTER_HASH))
                                    if (itemSerializeError != null)
                                    {
                                        return itemSerializeError
                                    }
                                }
                            }
                            // The backdrop file for the series is deleted, and so is the one for
                            // each disc that getSeriesDiscItems links to it.
                            val frontCoverFpath = StorageManager.getBackdropsFolder() + File.separator + item.itemId + ".jpg"
                            val oldFile = File(frontCoverFpath)
                            if (oldFile.exists())
                            {
                                oldFile.delete()
                            }
                            for (disc in MovieDatabase.getSeriesDiscItems(item.itemId))
                            {
                                val discFrontCoverFpath = StorageManager.getBackdropsFolder() + File.separator + disc.idOnServer + ".jpg"
                                val discOldFile = File(discFrontCoverFpath)
                                if (discOldFile.exists())
                                {
                                    discOldFile.delete()
                                }
                            }
                        }
                        return null
                    }
                    return personalDataRequest.errorMessage
                }
            }
            else ->
            {
            }
        }

        // Reached when no branch returned, for example an unlisted type or a disc whose actions
        // match none of its branches.
        return null
    }

    /**
     * Runs on the AsyncTask worker thread and hands everything to runSync, which does all the work
     * and all the reporting.
     */
    protected override fun doInBackground(vararg p0: Unit)
    {
        runSync(*p0)
    }

    /**
     * Stages run in this order: connect, get the collection, filter it, build the work list, apply
     * each item, save the sync date, then sync preferences. isStopped is checked before the fetch,
     * after it, after the list is built and before each item; each check ends the run through
     * finishWithoutErrors. The first item error, or any exception, ends the run through finish
     * with that text, and later items are not processed.
     */
    protected fun runSync(vararg paramArgs: Unit)
    {
        val manager = SyncManager
        manager.notifyDetailUpdated(params)
        // Status becomes SYNCHRONIZING before the try. Every path inside the try ends in finish or
        // finishWithoutErrors, which set it back to IDLE.
        manager.status = SyncStatus.SYNCHRONIZING
        try
        {
            manager.notifyStageProgress(SyncStage.CONNECTING_TO_SERVER, 0, 0)
            if (manager.isStopped)
            {
                finishWithoutErrors()
                return
            }

            // Get User Collection from Server ==============================================================================================
            var userCollection: HashMap<String, BaseCollectionItem>?
            userCollection = manager.cachedCollection
            // A collection cached in SyncManager is used once and then cleared, so the next run
            // fetches from the server. lastMessage is refreshed only when fetching.
            if (userCollection == null)
            {
                val request = ApiRequest(ServiceCommand.GetElementsInCollectionSimpleV2)
                request.get()
                if (!request.hasError())
                {
                    val message = SyncManager.SyncMessage()
                    message.detail = request.errorMessage
                    finish(message)
                    return
                }
                else
                {
                    val parser = request.responseHandler as GenericApiResponseParser<GetElementsInCollectionSimpleV2Result>
                    val itemsArrayList = parser.result

                    userCollection = itemsArrayList.items
                    // The response message is kept in lastMessage and saved later as the
                    // synchronized date.
                    manager.lastMessage = itemsArrayList.message
                }
            }
            else
            {
                manager.cachedCollection = null
            }
            if (manager.isStopped)
            {
                finishWithoutErrors()
                return
            }

            // Filter Server Items ==================================================================
            val visibleCollection = manager.filterVisibleCollection(userCollection)
            // A smaller visible set means some items were filtered out. The notice is raised, and
            // any of those items stored locally get REMOVE_ITEM from buildSyncItems.
            if (visibleCollection.size < userCollection.size)
            {
                manager.notifyNotice(params)
            }

            // Builds the list of what needs to be synched and do it ==================================================================================
            val syncItems: ArrayList<SyncItem> = buildSyncItems(visibleCollection)
            if (manager.isStopped)
            {
                finishWithoutErrors()
                return
            }
            if (syncItems.size > 0)
            {
                // Calculate final numbers of synced items ===================================================
                var hasSkipped = 0
                // hasSkipped ends as the number of items whose skipped flag is false, and it is
                // used as the progress total.
                for (syncItem in syncItems)
                {
                    if (!syncItem.skipped)
                    {
                        ++hasSkipped
                    }
                }
                // skipped counts the non-skipped items reached so far; skipped items are still
                // synced but do not move it forward. Example: items A, B (onlyDiscConnected) and C
                // report progress 1/2, 1/2, then 2/2.
                var skipped = 0
                for (syncItem in syncItems)
                {
                    if (!syncItem.skipped)
                    {
                        ++skipped
                    }

                    // Progress is reported before the stop check and before the item is applied,
                    // so a stop can land after an item is reported but before it is synced.
                    manager.notifyStageProgress(SyncStage.COLLECTION, skipped, hasSkipped)
                    if (manager.isStopped)
                    {
                        finishWithoutErrors()
                        return
                    }

                    val error: String? = syncItemError(syncItem)
                    // isNullOrEmpty means an empty-string result counts as success.
                    if (!error.isNullOrEmpty())
                    {
                        val message = SyncManager.SyncMessage()
                        message.detail = error
                        finish(message)
                        return
                    }
                    // else: No errors
                }
            }

            // Save synchronization date from Server ===============================================================================================
            val lastMessage: String? = manager.lastMessage
            // The date is saved only after every item succeeded. When the cached collection was
            // used, it saves whatever lastMessage already held.
            if (lastMessage != null)
            {
                AppContainer.getInstance().setSynchronizedDate(lastMessage)
            }

            // Synchronize Preferences ===================================================================================================
            manager.notifyStageProgress(SyncStage.PREFERENCES, syncItems.size, syncItems.size)
            // Preferences are synced after the collection items and after the date was saved, so
            // an exception here still leaves that date stored.
            manager.syncAllPreferences()

            // An empty message reports success.
            finish(SyncManager.SyncMessage())
        }
        catch (e: Exception)
        {
            val message = SyncManager.SyncMessage()
            // detail carries the exception's message, which may be null.
            message.detail = e.message
            finish(message)
        }
    }
}
