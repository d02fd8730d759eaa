/*
 * Loads one collection item (a disc, movie, TV series or episode) for the details pager on a
 * background thread, from either the local database or the server, and hands it to the view when
 * done. doInBackground creates the item through MovieDatabase, fills it according to item type and
 * data source, and downloads a front cover or poster through SyncManager. The two private helpers
 * choose the image URL and the cover path for that download. Any error text collected along the
 * way goes into the message field, which onPostExecute shows before it calls setItem. onPreExecute
 * and onPostExecute show and dismiss a wait indicator only when loading is true.
 */
package app.details.backdrop

import android.os.AsyncTask
import android.text.TextUtils
import app.core.AppSettings
import app.database.MovieDatabase
import app.database.StorageManager
import app.model.BaseCollectionItem
import app.model.CoverInfo.CoverSide
import app.model.CoverInfo.CoverSize
import app.model.Country
import app.model.DataSource
import app.model.Disc
import app.model.ItemColumn
import app.model.Language
import app.model.MediaType2
import app.model.CoversInfo
import app.model.MovieItem
import app.model.Poster
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.xml.GenericApiResponseParser
import app.xml.XmlResponseParser
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.itemdetailsview.ItemDetailsPagerItemView
import java.lang.ref.WeakReference

/**
 * The parameters are fixed for each run: the item key (itemId, source and type), the country and
 * language the caller wants, and whether to show a wait indicator. The view is held weakly, so it
 * can be collected while the task runs. Every use goes through get() with a null check and is
 * skipped if the view is gone.
 */
class PosterLoadTask(
    private val itemDetailsPagerItemViewWeakRef: WeakReference<ItemDetailsPagerItemView?>,
    private val itemId: String,
    private val itemsDataSource: DataSource,
    private val itemType: MediaType2,
    private val itemsCountry: Country,
    private val itemsLanguage: Language,
    private val loading: Boolean
) : AsyncTask<Void, Void, BaseCollectionItem>() {
    /**
     * Holds the text shown as an error after the run. It can come from a deserialize return value,
     * a request's error message or a caught exception's message. It is written in doInBackground
     * and read in onPostExecute, and AsyncTask orders those two calls so the write is visible. A
     * null or empty value means nothing is shown.
     */
    private var message: String? = null

    /**
     * Always returns the item created at the start, filled as far as the steps got. Failures
     * inside the try end up in message rather than being thrown, so the view still receives a
     * partly loaded item.
     */
    protected override fun doInBackground(vararg params: Void?): BaseCollectionItem {
        var parsedData: Any? = null
        val db = MovieDatabase.instance
        // The item is created before the try block, so a failure here is not turned into message.
        val details = db.createItem(itemId, itemsDataSource, itemType)
        val sharedPrefs = AppSettings.instance.defaultPreferences
        // Every load request sends this actor limit as actorlimit. It comes from the ACTORS_COUNT
        // preference, which is stored as a string. A missing entry falls back to
        // SettingsDefaults.pageSize. A non-numeric entry makes toInt throw here, outside the try
        // block.
        val requestSize = (sharedPrefs.getString(SettingKey.ACTORS_COUNT.name, SettingsDefaults.pageSize.toString())
            ?: SettingsDefaults.pageSize.toString()).toInt()
        try {
            // The first dispatch uses the created item's own itemType, and the second uses the
            // data source. DB branches read and refresh stored rows, and SERVER branches fetch
            // data from the server and save it.
            when (details.itemType) {
                MediaType2.DISC -> when (itemsDataSource) {
                    DataSource.DB -> {
                        // Only the columns the disc header needs are read here; loadDisc below
                        // fills in the rest.
                        details.deserialize(
                            arrayListOf(
                                ItemColumn.ROWID,
                                ItemColumn.DISC_TYPES,
                                ItemColumn.TITLE,
                                ItemColumn.PERSONAL_RATING,
                                ItemColumn.LENT_DUE,
                                ItemColumn.LENT_TO,
                                ItemColumn.RATING,
                                ItemColumn.IS_3D,
                                ItemColumn.CONNECTED_MOVIE_ITEM_ID,
                                ItemColumn.PRODUCTION_YEAR
                            )
                        )
                        // A linked movie id means the trailer is stored on that movie's row. A
                        // fresh MovieItem is built from the id, and only its YOUTUBE_TRAILER
                        // column is read.
                        if (!TextUtils.isEmpty((details as Disc).connectedMovieItemId)) {
                            // take the trailer from the connected movie
                            val connectedMovie = MovieItem(details.connectedMovieItemId!!)
                            connectedMovie.deserialize(arrayListOf(ItemColumn.YOUTUBE_TRAILER))
                            details.setPersonalTitle(connectedMovie.youtubeTrailerId)
                        }
                        db.loadDisc(details as Disc)
                        details.getField(ItemColumn.COMPLETENESS)
                        // files.count is taken after loadDisc and compared again after
                        // saveToDatabase. COMPLETENESS is written again only when saving changed
                        // the count. For example, 3 files before and 4 after triggers
                        // serializeField, while 3 and 3 does not.
                        val completeness = details.files.count
                        details.saveToDatabase()
                        if (details.files.count != completeness) {
                            details.serializeField(ItemColumn.COMPLETENESS)
                        }
                    }

                    DataSource.SERVER -> {
                        val request = ApiRequest(ServiceCommand.LoadDiscTitleByIdPro)
                        request.addParam("titleid", details.idOnServer)
                        request.addParam("actorlimit", requestSize.toString())
                        request.get()
                        // The response is read only in the branch where hasError() returns true.
                        // Every request in this method follows the same pattern.
                        if (request.hasError()) {
                            parsedData = request.getResponseHandler()
                            // The response handler is cast to the parser type for a disc. A null
                            // result skips both the save and the copy into details.
                            val disc = (parsedData as GenericApiResponseParser<Disc?>).result
                            disc?.saveToDatabase()
                            if (disc != null) {
                                (details as Disc).copyFrom(disc)
                                // The front cover is downloaded from the disc's coverInfo at the
                                // size chosen in settings; see applyFrontCover.
                                applyFrontCover(details, details.coverInfo)
                            }
                        }
                    }

                    else -> TODO("Not implemented for $itemsDataSource")
                }

                MediaType2.MOVIE -> when (itemsDataSource) {
                    DataSource.DB -> {
                        // Only the stored country and language are read first, so they can be
                        // compared with the ones the task was given before any other column is
                        // loaded.
                        details.deserialize(
                            arrayListOf(
                                ItemColumn.SETTINGS_LANGUAGE,
                                ItemColumn.SETTINGS_COUNTRY
                            )
                        )
                        // If the task's country is Country.UNDEFINED, no change was requested.
                        // Otherwise a stored country that differs triggers a ChangeMovieCountry
                        // call keyed by itemId. After that call, the local movie and its covers
                        // are dropped and the movie is reloaded from the server.
                        if (itemsCountry != Country.UNDEFINED && (details as MovieItem).settingsCountry != itemsCountry) {
                            val req1 = ApiRequest(ServiceCommand.ChangeMovieCountry)
                            req1.addParam("movieid", itemId)
                            req1.addParam("country", itemsCountry.mInnerName)
                            req1.get()
                            if (req1.hasError()) {
                                parsedData = req1.getResponseHandler()
                                val result1 = (parsedData as GenericApiResponseParser<HashMap<String?, String?>?>).result
                                // The flow continues only if the reply holds SynchronizedDate.
                                // That date is stored in AppSettings before the local row and its
                                // cover files are deleted.
                                if (result1 != null && result1.containsKey("SynchronizedDate")) {
                                    AppSettings.instance.setSynchronizedDate(result1["SynchronizedDate"])
                                    // The delete, the cover removal and the reload use idOnServer,
                                    // while the change request above used itemId.
                                    db.deleteMovieByServerId(details.idOnServer)
                                    StorageManager.deleteCovers(details.idOnServer)

                                    // reload
                                    val req = ApiRequest(ServiceCommand.LoadMovieWithPersonalData)
                                    // The reload sends the new country together with the language
                                    // still stored on details.
                                    req.addParam("movieid", details.idOnServer)
                                    req.addParam("country", itemsCountry.mInnerName)
                                    req.addParam("languagecode", (details as MovieItem).settingsLanguage.code)
                                    req.addParam("actorlimit", requestSize.toString())
                                    req.get()
                                    if (req.hasError()) {
                                        parsedData = req.getResponseHandler()
                                        val newMovie =
                                            (parsedData as GenericApiResponseParser<MovieItem?>).result

                                        // set poster
                                        if (newMovie != null) {
                                            // One poster is picked from the reloaded versions. The
                                            // first user-selected poster wins at once. Otherwise
                                            // the highest rating wins, and ties go to the earlier
                                            // poster because the test is strictly greater. For
                                            // example, ratings 4, 9, 9 pick the second poster, and
                                            // ratings 9 followed by a user-selected 2 pick the 2.
                                            if (newMovie.versions.size > 0) {
                                                var selectedPoster: Poster? = null
                                                var bestRating = Int.MIN_VALUE
                                                for (p in newMovie.versions) {
                                                    if (p.isUserSelected) {
                                                        selectedPoster = p
                                                        break
                                                    }
                                                    if (p.rating > bestRating) {
                                                        bestRating = p.rating
                                                        selectedPoster = p
                                                    }
                                                }
                                                // The loop leaves selectedPoster null only if every
                                                // rating equals Int.MIN_VALUE, because then no
                                                // rating is strictly greater. In that case the first
                                                // version is taken.
                                                if (selectedPoster == null && newMovie.versions.size > 0) selectedPoster =
                                                    newMovie.versions[0]
                                                if (selectedPoster != null) {
                                                    // ok - poster selected
                                                    SyncManager.instance.downloadFrontCover(
                                                        newMovie.idOnServer,
                                                        selectedPoster
                                                    )
                                                    newMovie.posterHash = selectedPoster.hash
                                                }
                                            } else {
                                                // no posters - get the inherited one
                                                val req2 = ApiRequest(
                                                    ServiceCommand.LoadMovieInheritedCover
                                                )
                                                // With no versions, the inherited cover is requested
                                                // in the new movie's stored language and downloaded
                                                // as its front cover.
                                                req2.addParam("movieid", newMovie.idOnServer)
                                                req2.addParam("languagecode", newMovie.settingsLanguage.code)
                                                req2.get()
                                                if (req2.hasError()) {
                                                    parsedData = req2.getResponseHandler()
                                                    val inheritedPoster =
                                                        (parsedData as GenericApiResponseParser<Poster>).result
                                                    SyncManager.instance.downloadFrontCover(
                                                        newMovie.idOnServer,
                                                        inheritedPoster
                                                    )
                                                    // An empty or missing inherited hash is stored as
                                                    // the literal NO_POSTER; TextUtils.isEmpty treats
                                                    // null as empty.
                                                    newMovie.posterHash =
                                                        if (TextUtils.isEmpty(inheritedPoster.hash)) "NO_POSTER" else inheritedPoster.hash
                                                }
                                            }
                                            newMovie.credits.actorLimit = requestSize
                                            // The actor limit is set before databaseValue is read.
                                            // The value itself is discarded, so only what its
                                            // getter does has any effect.
                                            newMovie.databaseValue
                                        }
                                    }
                                }
                            }
                        }

                        // The language check runs after the country block and compares against the
                        // language read into details at the start. The reload above works on a
                        // separate object and leaves details unchanged. The flow is the same as
                        // the country change, but with ChangeMovieLanguage.
                        if (itemsLanguage != Language.UNDEFINED && (details as MovieItem).settingsLanguage != itemsLanguage) {
                            val newTitle = ApiRequest(ServiceCommand.ChangeMovieLanguage)
                            newTitle.addParam("movieid", itemId)
                            newTitle.addParam("languagecode", itemsLanguage.code)
                            newTitle.get()
                            if (newTitle.hasError()) {
                                parsedData = newTitle.getResponseHandler()
                                val result1 = (parsedData as GenericApiResponseParser<HashMap<String?, String?>?>).result
                                if (result1 != null && result1.containsKey("SynchronizedDate")) {
                                    AppSettings.instance.setSynchronizedDate(result1["SynchronizedDate"])
                                    db.deleteMovieByServerId(details.idOnServer)
                                    StorageManager.deleteCovers(details.idOnServer)

                                    // reload
                                    val req = ApiRequest(ServiceCommand.LoadMovieWithPersonalData)
                                    req.addParam("movieid", details.idOnServer)
                                    // This reload keeps the stored country and sends the new
                                    // language.
                                    req.addParam("country", (details as MovieItem).settingsCountry.mInnerName)
                                    req.addParam("languagecode", itemsLanguage.code)
                                    req.addParam("actorlimit", requestSize.toString())
                                    req.get()
                                    if (req.hasError()) {
                                        parsedData = req.getResponseHandler()
                                        val newMovie =
                                            (parsedData as GenericApiResponseParser<MovieItem?>).result

                                        // set poster
                                        if (newMovie != null) {
                                            // This uses the same selection as the country reload:
                                            // a user-selected poster first, otherwise the strictly
                                            // highest rating, otherwise the first version.
                                            if (newMovie.versions.size > 0) {
                                                var selectedPoster: Poster? = null
                                                var bestRating = Int.MIN_VALUE
                                                for (p in newMovie.versions) {
                                                    if (p.isUserSelected) {
                                                        selectedPoster = p
                                                        break
                                                    }
                                                    if (p.rating > bestRating) {
                                                        bestRating = p.rating
                                                        selectedPoster = p
                                                    }
                                                }
                                                if (selectedPoster == null && newMovie.versions.size > 0) selectedPoster =
                                                    newMovie.versions[0]
                                                if (selectedPoster != null) {
                                                    // ok - poster selected
                                                    SyncManager.instance.downloadFrontCover(
                                                        newMovie.idOnServer,
                                                        selectedPoster
                                                    )
                                                    newMovie.posterHash = selectedPoster.hash
                                                }
                                            } else {
                                                // no posters - get the inherited one
                                                val req2 = ApiRequest(
                                                    ServiceCommand.LoadMovieInheritedCover
                                                )
                                                req2.addParam("movieid", newMovie.idOnServer)
                                                req2.addParam("languagecode", newMovie.settingsLanguage.code)
                                                req2.get()
                                                if (req2.hasError()) {
                                                    parsedData = req2.getResponseHandler()
                                                    val inheritedPoster =
                                                        (parsedData as GenericApiResponseParser<Poster>).result
                                                    SyncManager.instance.downloadFrontCover(
                                                        newMovie.idOnServer,
                                                        inheritedPoster
                                                    )
                                                    // This is the same NO_POSTER rule as in the country
                                                    // reload, written with the test reversed.
                                                    newMovie.posterHash =
                                                        if (!TextUtils.isEmpty(inheritedPoster.hash)) inheritedPoster.hash else "NO_POSTER"
                                                }
                                            }
                                            newMovie.credits.actorLimit = requestSize
                                            newMovie.databaseValue
                                        }
                                    }
                                }
                            }
                        }
                        // The display columns are read only now, after both change blocks, because
                        // those blocks may have deleted the stored row they come from. loadMovie
                        // then fills in the rest before the movie is saved.
                        details.deserialize(
                            arrayListOf(
                                ItemColumn.ROWID,
                                ItemColumn.TITLE,
                                ItemColumn.PERSONAL_RATING,
                                ItemColumn.LENT_DUE,
                                ItemColumn.LENT_TO,
                                ItemColumn.RATING,
                                ItemColumn.PRODUCTION_YEAR,
                                ItemColumn.YOUTUBE_TRAILER
                            )
                        )
                        db.loadMovie(details as MovieItem)

                        details.saveToDatabase()
                    }

                    DataSource.SERVER -> {
                        // The server load sends the task's own language and country, not values
                        // stored on details.
                        val request = ApiRequest(ServiceCommand.LoadMovieWithPersonalData)
                        request.addParam("movieid", details.idOnServer)
                        request.addParam("languagecode", itemsLanguage.code)
                        request.addParam("country", itemsCountry.mInnerName)
                        request.addParam("actorlimit", requestSize.toString())
                        request.get()
                        if (request.hasError()) {
                            parsedData = request.getResponseHandler()
                            val newMovie = (parsedData as GenericApiResponseParser<MovieItem?>).result
                            // The fetched movie is saved and then copied into details, which is
                            // the object returned to the view.
                            newMovie?.saveToDatabase()

                            if (newMovie != null) {
                                details.copyFrom(newMovie)

                                // With no posters, the inherited cover is fetched and appended to
                                // details.versions, so applyPosterFromList below has one entry to
                                // use. The check reads newMovie.versions, while the add goes to
                                // details.versions.
                                if (newMovie.versions.size == 0) {
                                    // no posters - get the inherited one
                                    val req2 = ApiRequest(
                                        ServiceCommand.LoadMovieInheritedCover
                                    )
                                    req2.addParam("movieid", details.idOnServer)
                                    req2.addParam("languagecode", itemsLanguage.code)
                                    req2.get()
                                    if (req2.hasError()) {
                                        parsedData = req2.getResponseHandler()
                                        val inheritedPoster = (parsedData as GenericApiResponseParser<Poster>).result
                                        (details as MovieItem).versions.add(inheritedPoster)
                                    }
                                }

                                // applyPosterFromList downloads only the first entry of the list,
                                // not the best-rated one.
                                applyPosterFromList(details, (details as MovieItem).versions)
                            }
                        }
                    }

                    else -> TODO("Not implemented for $itemsDataSource")
                }

                MediaType2.TV_SERIES -> when (itemsDataSource) {
                    DataSource.DB -> {
                        details.deserialize(
                            arrayListOf(
                                ItemColumn.SETTINGS_LANGUAGE,
                                ItemColumn.SETTINGS_COUNTRY
                            )
                        )
                        // This is the same country-then-language flow as for movies, using the
                        // series commands keyed by seriesid and deleteSeriesByServerId.
                        if (itemsCountry != Country.UNDEFINED && (details as TvSeries).settingsCountry != itemsCountry) {
                            val newTitle2 = ApiRequest(ServiceCommand.ChangeTVSeriesCountry)
                            newTitle2.addParam("seriesid", itemId)
                            newTitle2.addParam("country", itemsCountry.mInnerName)
                            newTitle2.get()
                            if (newTitle2.hasError()) {
                                parsedData = newTitle2.getResponseHandler()
                                val result1 = (parsedData as GenericApiResponseParser<HashMap<String?, String?>?>).result
                                // A null result skips the reload, and the language block below
                                // still runs.
                                if (result1 != null && result1.containsKey("SynchronizedDate")) {
                                    AppSettings.instance.setSynchronizedDate(result1["SynchronizedDate"])
                                    db.deleteSeriesByServerId(details.idOnServer)
                                    StorageManager.deleteCovers(details.idOnServer)

                                    // reload
                                    val newTitleReq = ApiRequest(ServiceCommand.LoadSeriesWithPersonalData)
                                    newTitleReq.addParam("seriesid", details.idOnServer)
                                    newTitleReq.addParam("country", itemsCountry.mInnerName)
                                    newTitleReq.addParam("languagecode", (details as TvSeries).settingsLanguage.code)
                                    newTitleReq.addParam("actorlimit", requestSize.toString())
                                    newTitleReq.get()
                                    if (newTitleReq.hasError()) {
                                        parsedData = newTitleReq.getResponseHandler()
                                        val newSeries = (parsedData as GenericApiResponseParser<TvSeries?>).result
                                        // Season posters are the candidates here. A user-selected
                                        // poster wins first, otherwise the strictly highest
                                        // rating, otherwise the first season.
                                        newSeries?.let { series ->
                                            // find a poster
                                            var selectedPoster: Poster? = null
                                            var bestRating = Int.MIN_VALUE
                                            for (seasonPoster in series.seasons) {
                                                if (seasonPoster.isUserSelected) {
                                                    selectedPoster = seasonPoster
                                                    break
                                                }
                                                if (seasonPoster.rating > bestRating) {
                                                    bestRating = seasonPoster.rating
                                                    selectedPoster = seasonPoster
                                                }
                                            }
                                            if (selectedPoster == null && series.seasons.size > 0) {
                                                selectedPoster = series.seasons[0]
                                            }
                                            if (selectedPoster != null) {
                                                // ok - poster selected
                                                SyncManager.instance.downloadFrontCover(
                                                    series.idOnServer,
                                                    selectedPoster
                                                )
                                            }
                                            // Unlike the movie path, posterHash is set even when
                                            // no poster was chosen: a null poster or an empty hash
                                            // gives NO_POSTER.
                                            series.posterHash =
                                                if (TextUtils.isEmpty(selectedPoster?.hash)) "NO_POSTER" else selectedPoster?.hash ?: "NO_POSTER"
                                            series.credits.actorLimit = requestSize
                                            series.databaseValue

                                            // load all episodes
                                            val lReq = ApiRequest(ServiceCommand.GetUserTVSeriesEpisodesWithTitles)
                                            // After the series itself, its episodes are fetched by
                                            // server id. Each episode gets the actor limit and the
                                            // parent series' server id before its databaseValue is
                                            // read, and the read value is discarded.
                                            lReq.addParam("seriesid", series.idOnServer)
                                            lReq.get()
                                            if (lReq.hasError()) {
                                                parsedData = lReq.getResponseHandler()
                                                val episodes = (parsedData as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>).result
                                                for (ep in episodes) {
                                                    ep.credits.actorLimit = requestSize
                                                    ep.serieItemIdOnServer = series.idOnServer
                                                    ep.databaseValue
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // This is the same language change as for movies. Here a null reply is
                        // tested in its own if statement, with the same effect as the combined
                        // test in the country block.
                        if (itemsLanguage != Language.UNDEFINED && (details as TvSeries).settingsLanguage != itemsLanguage) {
                            val newTitle = ApiRequest(ServiceCommand.ChangeTVSeriesLanguage)
                            newTitle.addParam("seriesid", itemId)
                            newTitle.addParam("languagecode", itemsLanguage.code)
                            newTitle.get()
                            if (newTitle.hasError()) {
                                parsedData = newTitle.getResponseHandler()
                                val result1 = (parsedData as GenericApiResponseParser<HashMap<String?, String?>?>).result
                                if (result1 != null) {
                                    if (result1.containsKey("SynchronizedDate")) {
                                        AppSettings.instance.setSynchronizedDate(
                                            result1["SynchronizedDate"]
                                        )
                                        db.deleteSeriesByServerId(details.idOnServer)
                                        StorageManager.deleteCovers(details.idOnServer)

                                        // reload
                                        val newTitleReq = ApiRequest(ServiceCommand.LoadSeriesWithPersonalData)
                                        newTitleReq.addParam("seriesid", details.idOnServer)
                                        // This reload keeps the stored country and sends the new
                                        // language.
                                        newTitleReq.addParam("country", (details as TvSeries).settingsCountry.mInnerName)
                                        newTitleReq.addParam("languagecode", itemsLanguage.code)
                                        newTitleReq.addParam("actorlimit", requestSize.toString())
                                        newTitleReq.get()
                                        if (newTitleReq.hasError()) {
                                            parsedData = newTitleReq.getResponseHandler()
                                            val newSeries = (parsedData as GenericApiResponseParser<TvSeries?>).result
                                            newSeries?.let { series ->
                                                // find a poster
                                                var selectedPoster: Poster? = null
                                                var bestRating = Int.MIN_VALUE
                                                for (seasonPoster in series.seasons) {
                                                    if (seasonPoster.isUserSelected) {
                                                        selectedPoster = seasonPoster
                                                        break
                                                    }
                                                    if (seasonPoster.rating > bestRating) {
                                                        bestRating = seasonPoster.rating
                                                        selectedPoster = seasonPoster
                                                    }
                                                }
                                                if (selectedPoster == null && series.seasons.size > 0) {
                                                    selectedPoster = series.seasons[0]
                                                }
                                                if (selectedPoster != null) {
                                                    // ok - poster selected
                                                    SyncManager.instance.downloadFrontCover(
                                                        series.idOnServer,
                                                        selectedPoster
                                                    )
                                                }
                                                series.posterHash =
                                                    if (TextUtils.isEmpty(selectedPoster?.hash)) "NO_POSTER" else selectedPoster?.hash ?: "NO_POSTER"
                                                series.credits.actorLimit = requestSize
                                                series.databaseValue

                                                // load all episodes
                                                val lReq = ApiRequest(ServiceCommand.GetUserTVSeriesEpisodesWithTitles)
                                                lReq.addParam("seriesid", series.idOnServer)
                                                lReq.get()
                                                if (lReq.hasError()) {
                                                    parsedData = lReq.getResponseHandler()
                                                    val episodes = (parsedData as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>).result
                                                    for (ep in episodes) {
                                                        ep.credits.actorLimit = requestSize
                                                        ep.serieItemIdOnServer = series.idOnServer
                                                        ep.databaseValue
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Every series column is read back last. The return value of deserialize
                        // replaces message outright, so a null here clears any earlier message.
                        message = details.deserialize(ItemColumn.tvSeriesColumns())
                        details.saveToDatabase()
                    }

                    DataSource.SERVER -> {
                        val request = ApiRequest(ServiceCommand.LoadSeriesWithPersonalData)
                        request.addParam("seriesid", details.idOnServer)
                        request.addParam("languagecode", itemsLanguage.code)
                        request.addParam("country", itemsCountry.mInnerName)
                        request.addParam("actorlimit", requestSize.toString())
                        request.get()
                        if (request.hasError()) {
                            parsedData = request.getResponseHandler()
                            val newSeries = (parsedData as GenericApiResponseParser<TvSeries?>).result
                            newSeries?.saveToDatabase()

                            if (newSeries != null) {
                                details.copyFrom(newSeries)

                                if ((details as TvSeries).settingsCountry == Country.UNDEFINED) {
                                    // After copyFrom, an UNDEFINED country or language on the
                                    // copied series is filled from the task's own values. For
                                    // example, a server reply with no country takes itemsCountry.
                                    details.settingsCountry = itemsCountry
                                }

                                if (details.settingsLanguage == Language.UNDEFINED) {
                                    details.settingsLanguage = itemsLanguage
                                }

                                // The cover is downloaded from the first season poster, using the
                                // same size and fallback rules as for movies.
                                applyPosterFromList(details, details.seasons)
                            }
                        }
                    }

                    else -> TODO("Not implemented for $itemsDataSource")
                }

                MediaType2.TV_SERIES_EPISODE -> when (itemsDataSource) {
                    DataSource.DB -> {
                        // Only the fields that decide whether a server fetch is needed are read
                        // first. A non-null return from deserialize becomes message, and a null
                        // leaves message unchanged.
                        details.deserialize(
                            arrayListOf(
                                ItemColumn.SERIE_ITEM_ID_ON_SERVER,
                                ItemColumn.IS_DATA_LOADED,
                                ItemColumn.SETTINGS_COUNTRY,
                                ItemColumn.SETTINGS_LANGUAGE
                            )
                        )?.let { message = it }
                        // An episode not yet marked dataLoaded is fetched with its stored language
                        // and country. The fetched copy is marked dataLoaded and given the actor
                        // limit before it is saved and its episode columns are serialized.
                        if (!(details as TvSeriesEpisode).dataLoaded) {
                            val episodeRequest = ApiRequest(ServiceCommand.LoadEpisodeWithPersonalDataAndImage)
                            episodeRequest.addParam("episodeid", details.idOnServer)
                            episodeRequest.addParam("languagecode", details.settingsLanguage.code)
                            episodeRequest.addParam("country", details.settingsCountry.mInnerName)
                            episodeRequest.addParam("actorlimit", requestSize.toString())
                            episodeRequest.get()
                            if (episodeRequest.hasError()) {
                                parsedData = episodeRequest.getResponseHandler()
                                val localDetails =(parsedData as GenericApiResponseParser<TvSeriesEpisode?>).result
                                if (localDetails != null) {
                                    localDetails.dataLoaded = true
                                    localDetails.credits.actorLimit = requestSize
                                    localDetails.saveToDatabase()
                                    localDetails.serialize(ItemColumn.episodeColumns())

                                    // The image check runs on the document from the same response
                                    // handler, and only after a non-null result.
                                    XmlResponseParser.validateImage(
                                        episodeRequest.getResponseHandler()
                                            ?.document, null, true
                                    )
                                }
                            } else {
                                // On the other branch, the request's error message is kept for
                                // display.
                                message = episodeRequest.getErrorMessage()
                            }
                        }

                        // The full episode columns are read into details afterwards. localDetails
                        // is a separate object, so details picks up the fetched data only through
                        // this read.
                        details.deserialize(ItemColumn.episodeColumns())?.let { message = it }

                        details.saveToDatabase()
                    }

                    DataSource.SERVER -> {
                        // This sends the language and country held on details as created, not the
                        // task's itemsLanguage and itemsCountry.
                        val req = ApiRequest(ServiceCommand.LoadEpisodeWithPersonalDataAndImage)
                        req.addParam("episodeid", details.idOnServer)
                        req.addParam("languagecode", (details as TvSeriesEpisode).settingsLanguage.code)
                        req.addParam("country", details.settingsCountry.mInnerName)
                        req.addParam("actorlimit", requestSize.toString())
                        req.get()
                        if (req.hasError()) {
                            parsedData = req.getResponseHandler()
                            val localDetails =(parsedData as GenericApiResponseParser<TvSeriesEpisode?>).result
                            if (localDetails != null) {
                                // saveToDatabase runs before dataLoaded and the actor limit are
                                // set, so those two values are in place only for the databaseValue
                                // read below. A non-null result from that read becomes message.
                                localDetails.saveToDatabase()
                                localDetails.dataLoaded = true
                                localDetails.credits.actorLimit = requestSize
                                localDetails.databaseValue?.let { message = it }

                                XmlResponseParser.validateImage(
                                    req.getResponseHandler()?.document,
                                    null,
                                    true
                                )
                            }
                        } else {
                            message = req.getErrorMessage()
                        }
                    }
                    else -> TODO("Not implemented for $itemsDataSource")
                }
                else -> TODO("Not implemented for ${details.itemType}")
            }
        } catch (e: Exception) {
            // Any Exception from the steps above ends the run here, and only its message is kept;
            // details is still returned.
            message = e.message
        }

        return details
    }

    /**
     * Downloads the front cover at the size set in settings. The size selects one entry from
     * covers. That entry's url, or null when there is no entry for that size, goes to
     * downloadImageFile with the front-cover path for this id and size.
     */
    private fun applyFrontCover(details: BaseCollectionItem, movieCovers: CoversInfo) {
        val defSize = AppSettings.instance.coversType
        val info = movieCovers.covers[defSize]
        val url = info?.url
        SyncManager.instance.downloadImageFile(
            url,
            StorageManager.getCoverFilePath(
                details.idOnServer,
                defSize, CoverSide.FRONT
            )
        )
    }

    /**
     * Uses only the first poster. The wanted size selects one of its file fields. If that field is
     * empty, the first non-empty field among thumb, big thumb, medium and full file is used, and
     * if all are empty the method returns without a download. For example, size MEDIUM with an
     * empty mediumFile but a thumbFile gives the thumb URL, which is still saved under the MEDIUM
     * cover path.
     */
    private fun applyPosterFromList(details: BaseCollectionItem, posters: ArrayList<Poster>) {
        // An empty list returns at once, which keeps posters[0] from throwing.
        if (posters.size <= 0) return
        val size = AppSettings.instance.coversType
        var thumbUrl: String? = null
        val p = posters[0]
        // Any size other than the three named ones uses the full file.
        when (size) {
            CoverSize.THUMB -> thumbUrl = p.thumbFile
            CoverSize.BIG_THUMB -> thumbUrl = p.bigThumbFile
            CoverSize.MEDIUM -> thumbUrl = p.mediumFile
            else -> thumbUrl = p.file
        }
        if (TextUtils.isEmpty(thumbUrl)) {
            if (!TextUtils.isEmpty(p.thumbFile)) thumbUrl = p.thumbFile
            else if (!TextUtils.isEmpty(p.bigThumbFile)) thumbUrl = p.bigThumbFile
            else if (!TextUtils.isEmpty(p.mediumFile)) thumbUrl = p.mediumFile
            else if (!TextUtils.isEmpty(p.file)) thumbUrl = p.file
            else return
        }

        SyncManager.instance.downloadImageFile(
            thumbUrl,
            StorageManager.getCoverFilePath(details.idOnServer, size, CoverSide.FRONT)
        )
    }

    /**
     * Runs on the main thread with the item returned by doInBackground. Each step goes through the
     * weak reference and is skipped if the view, its fragment or its activity is gone, or if the
     * activity is not a MainBaseActivity.
     */
    override fun onPostExecute(item: BaseCollectionItem) {
        super.onPostExecute(item)
        // Any exception while updating the UI is swallowed, so the remaining steps are skipped
        // once one of them throws.
        try {
            // Dismissing depends on loading, the same flag that made onPreExecute show the wait
            // message.
            if (loading) {
                val hostingActivity =
                    itemDetailsPagerItemViewWeakRef.get()?.getFragmentRef()?.get()?.activity
                if (hostingActivity is MainBaseActivity) hostingActivity.dismissProgress()
            }

            // Only a non-empty message is shown; null and the empty string both count as empty.
            if (!TextUtils.isEmpty(message)) {
                val hostingActivity =
                    itemDetailsPagerItemViewWeakRef.get()?.getFragmentRef()?.get()?.activity
                if (hostingActivity is MainBaseActivity) hostingActivity.showErrorMessage(
                    message
                )
            }

            // The item is handed to the view last, after the indicator and any error message, and
            // it is handed over even when message is set.
            itemDetailsPagerItemViewWeakRef.get()?.setItem(item)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Runs on the main thread before doInBackground. When loading is set, it shows the wait
     * message that onPostExecute later dismisses.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        if (loading) {
            val hostingActivity =
                itemDetailsPagerItemViewWeakRef.get()?.getFragmentRef()?.get()?.activity
            if (hostingActivity is MainBaseActivity) hostingActivity.showWaitMessage()
        }
    }
}
