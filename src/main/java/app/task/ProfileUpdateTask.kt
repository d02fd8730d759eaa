/*
 * Reloads one item's full profile from the server on a background thread, replaces its stored data
 * and covers, and passes an error text or null to an optional callback on the main thread. An
 * actor limit is read from the default preferences; it is sent with each load request and set on
 * the returned item's credits. The movie and series branches delete the stored row before the
 * request is sent, and every branch deletes covers by the item's server id. After storing a
 * series, a second request fetches its episodes, and each episode is stored with the series' id
 * attached.
 */
package app.task

import android.os.AsyncTask
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import app.core.AppSettings
import app.database.MovieDatabase
import app.database.StorageManager
import app.model.Disc
import app.model.BaseCollectionItem as Item
import app.model.MediaType2
import app.model.MovieItem as Movie
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.xml.GenericApiResponseParser

class ProfileUpdateTask(
    private val item: Item,
    private val callback: ProfileUpdateCallback?
) : AsyncTask<Unit, Unit, String?>() {

    override fun doInBackground(vararg params: Unit): String? {
        val appSettings = AppSettings.instance
        val sharedPreferences =
            appSettings.defaultPreferences
        // The setting is stored as a string, and the page size is the fallback both when the key
        // is absent and when getString returns null. For example, a stored "25" gives 25. A
        // non-numeric string makes toInt throw NumberFormatException, which this method does not
        // catch.
        val actorLimit =
            (sharedPreferences.getString(
                SettingKey.ACTORS_COUNT.name,
                SettingsDefaults.getPageSize().toString()
            )
                ?: SettingsDefaults.getPageSize().toString()).toInt()

        when (this.item.itemType) {
            MediaType2.DISC -> {
                MovieDatabase.getDiscTitle(this.item.idOnServer)

                // Covers are removed by the existing item's id before the request is sent.
                StorageManager.deleteCovers(this.item.idOnServer)

                val request = ApiRequest(ServiceCommand.LoadDiscTitleAndPersonalDataById)
                request.addParam("titleid", this.item.idOnServer)
                request.addParam("loadtype", "UpdateProfile")
                request.addParam("actorlimit", actorLimit.toString())
                request.get()

                if (request.hasError()) {
                    // A null parsed value skips all storing and cover work, and the method still
                    // returns null.
                    val disc = (request.responseHandler as GenericApiResponseParser<Disc?>).value
                    if (disc != null) {
                        // The limit is set before databaseValue is read, so whatever that getter
                        // builds sees the configured actor count.
                        disc.credits.actorLimit = actorLimit
                        disc.databaseValue

                        // Covers are deleted again, this time under the returned disc's id, just
                        // before SyncManager downloads them afresh.
                        StorageManager.deleteCovers(disc.idOnServer)
                        SyncManager.downloadCovers(disc)
                    }
                } else return request.getErrorMessage()
            }

            MediaType2.MOVIE -> {
                MovieDatabase.deleteMovieByServerId(this.item.idOnServer)
                StorageManager.deleteCovers(this.item.idOnServer)

                val request = ApiRequest(ServiceCommand.LoadMovieWithPersonalData)
                request.addParam("movieid", this.item.idOnServer)
                request.addParam("country", (this.item as Movie).settingsCountry.innerName)
                request.addParam("languagecode", (this.item as Movie).settingsLanguage.code)
                request.addParam("loadtype", "UpdateProfile")
                request.addParam("actorlimit", actorLimit.toString())
                request.get()

                if (request.hasError()) {
                    val movie = (request.responseHandler as GenericApiResponseParser<Movie?>).value
                    if (movie != null) {
                        movie.credits.actorLimit = actorLimit
                        movie.databaseValue

                        // Only the front cover of the first version is fetched. A movie with no
                        // versions downloads no cover.
                        if (movie.versions.size > 0) {
                            SyncManager.downloadFrontCover(
                                movie.idOnServer,
                                movie.versions[0]
                            )
                        }
                    }
                } else return request.getErrorMessage()
            }

            MediaType2.TV_SERIES -> {
                MovieDatabase.deleteSeriesByServerId(this.item.idOnServer)
                StorageManager.deleteCovers(this.item.idOnServer)

                val request = ApiRequest(ServiceCommand.LoadSeriesWithPersonalData)
                request.addParam("seriesid", this.item.idOnServer)
                request.addParam("country", (this.item as TvSeries).settingsCountry.innerName)
                request.addParam("languagecode", (this.item as TvSeries).settingsLanguage.code)
                request.addParam("loadtype", "UpdateProfile")
                request.addParam("actorlimit", actorLimit.toString())
                request.get()

                if (request.hasError()) {
                    val tvSeries = (request.responseHandler as GenericApiResponseParser<TvSeries?>).value
                    if (tvSeries != null) {
                        tvSeries.credits.actorLimit = actorLimit
                        tvSeries.databaseValue
                        // As with movies, only the first season's front cover is fetched, and none
                        // when the list is empty.
                        if (tvSeries.seasons.size > 0) {
                            SyncManager.downloadFrontCover(
                                tvSeries.idOnServer,
                                tvSeries.seasons[0]
                            )
                        }

                        // This request runs only after the series itself was parsed, and it is
                        // keyed by the returned series' id.
                        val episodesRequest = ApiRequest(ServiceCommand.GetUserTVSeriesEpisodesWithTitles)
                        episodesRequest.addParam("seriesid", tvSeries.idOnServer)
                        episodesRequest.get()

                        if (episodesRequest.hasError()) {
                            val seriesEpisodes =
                                (episodesRequest.responseHandler as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>)
                                    .value
                            if (seriesEpisodes != null) {
                                for (episode in seriesEpisodes) {
                                    // Each episode gets its parent series id before databaseValue
                                    // is read, so stored episodes carry that link.
                                    episode.serieItemIdOnServer = tvSeries.idOnServer
                                    episode.databaseValue
                                }
                            }
                        } else return episodesRequest.getErrorMessage()
                    }
                } else return request.getErrorMessage()
            }

            else -> TODO("Not implemented for ${this.item.itemType}")
        }
        // Null tells the callback that no error text was produced.
        return null
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        this.callback?.onResult(result)
    }

    fun interface ProfileUpdateCallback {
        fun onResult(result: String?)
    }
}
