/*
 * Deletes a selection of items from the remote collection one by one on a background thread, and
 * mirrors each deletion in the local database and cover storage. deleteItems looks up each id's
 * media type, dispatches to the matching remove helper, clears downloads when the selection is
 * select-all, and reports progress to the SyncManager singleton after each item. The helpers
 * return null or an error text. The first non-empty text, a failed type lookup or an exception
 * ends the loop through postResult, while a stop request ends it through finishSuccess. Both exits
 * reset the manager status to IDLE before notifying listeners.
 */
package app.sync

import android.os.AsyncTask
import android.text.TextUtils
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import app.core.AppSettings
import app.core.DownloadManager
import app.database.MovieDatabase
import app.database.StorageManager
import app.model.DataSource
import app.model.Disc
import app.model.ItemColumn
import app.model.MediaType2
import app.model.TvSeriesEpisode
import app.xml.GenericApiResponseParser
import app.xml.RemoveMovieResult
import app.xml.RemoveTvSeriesResult
import app.xml.SyncResult

/**
 * Removes selected items from the remote service collection.
 */
class RemoveItemsTask(private val params: SyncManager.ItemSelection) : AsyncTask<Unit, Unit, Unit>() {
    /**
     * Counts the items completed so far and is the count reported in every error and stop result.
     * It is incremented only after an item's removal, download cleanup and progress report, so a
     * stop after the first of three items reports 0 even though that item was removed.
     */
    private var processed = 0

    override fun doInBackground( vararg params: Unit) {
        deleteItems(*params)
    }

    protected fun deleteItems(vararg params: Unit) {
        SyncManager.instance.status = SyncManager.SyncStatus.DELETING_ITEMS
        try {
            SyncManager.instance.notifySelectionChanged(this.params)
            // Progress starts at 0 of the selection size. For three ids the in-loop calls then
            // report 0, 1 and 2, because processed is read before it is incremented.
            SyncManager.instance.notifyProgress(0, this.params.items.size)
            for (id in this.params.items) {
                val type = MovieDatabase.instance.getItemType(id)
                // A failed type lookup aborts the whole run with the lookup's error, leaving
                // earlier items removed and later ones untouched.
                if (type.hasError()) {
                    postResult(SyncManager.SyncErrorInfo(false, processed, type.error))
                    return
                }

                var error: String? = null
                // Types other than these four fall through with error still null, so such an item
                // is counted as processed without any request.
                when (type.value!!) {
                    MediaType2.MOVIE       -> error = removeMovie(id)
                    MediaType2.TV_SERIES   -> error = removeTvSeries(id)
                    MediaType2.DISC        -> error = removeDisc(id)
                    MediaType2.TV_SERIES_EPISODE -> error = removeTvEpisode(id)
                    else -> {}
                }

                // TextUtils.isEmpty treats both null and an empty string as no error.
                if (!TextUtils.isEmpty(error)) {
                    postResult(SyncManager.SyncErrorInfo(false, processed, error))
                    return
                }

                // Downloads are removed only for select-all runs, and checkCurrentDownload follows
                // deleteDownloadsFor for the same id.
                if (this.params.isSelectAll && DownloadManager.getInstance().hasDownloadFor(id)) {
                    DownloadManager.getInstance().deleteDownloadsFor(id)
                    DownloadManager.getInstance().checkCurrentDownload(id)
                }

                SyncManager.instance.notifyProgress(processed, this@RemoveItemsTask.params.items.size)
                // The stop flag is checked only between items, so an item already started always
                // finishes.
                if (SyncManager.instance.isStopped) {
                    finishSuccess()
                    return
                }

                processed++
            }

            // This reports the full selection size rather than processed; the two are equal after
            // a complete loop.
            postResult(SyncManager.SyncErrorInfo(false, this.params.items.size, null))
        }
        catch (e: Exception) {
            // Exceptions from the database, the requests or the casts inside the helpers end up
            // here with the count completed before them.
            postResult(SyncManager.SyncErrorInfo(false, processed, e.message))
        }
    }

    /**
     * Unlike postResult, this path clears the stop flag, does not flag the database for repair and
     * marks the info with true.
     */
    private fun finishSuccess() {
        SyncManager.instance.status = SyncManager.SyncStatus.IDLE
        SyncManager.instance.clearStopped()
        SyncManager.instance.notifyItemResult(SyncManager.SyncErrorInfo(true, processed, null), params)
    }

    /**
     * Shared by the error, exception and normal completion paths, and every caller passes false as
     * the info's first flag.
     */
    private fun postResult(info: SyncManager.SyncErrorInfo) {
        SyncManager.instance.status = SyncManager.SyncStatus.IDLE
        MovieDatabase.instance.setRepairing(true)
        SyncManager.instance.notifyItemResult(info, params)
    }

    //region Helper
    /**
     * Removes a disc from the user's collection if movie boxsets are inserted
     * then also all the movies will be removed.
     *
     * @param id ID of the disc.
     * @return null on success, error description otherwise.
     */
    private fun removeDisc(id: String): String? {
        // The disc is built from local data and filled by loadDisc, so its box set items and
        // server id exist before any request is made.
        val disc = MovieDatabase.instance.createItem(
            id,
            DataSource.DB,
            MediaType2.DISC
        ) as Disc
        MovieDatabase.instance.loadDisc(disc)

        // Each box set entry is removed as its own title with removemovies set, before the disc
        // itself. The first error returns at once, leaving later entries and the disc in place.
        for (journey in disc.boxSet.items) {
            // Removes a title and all associated movies from the user's collection
            val request = ApiRequest(ServiceCommand.RemoveTitleFromCollection)
            request.addParam("titleid", journey.idOnServer)
            request.addParam("removemovies", "true")
            request.get()

            if (request.hasError) {
                // The handler and result are cast directly, so another handler type or a result
                // other than SyncResult throws, and deleteItems catches it.
                val result = (request.responseHandler as GenericApiResponseParser<*>).result as SyncResult
                if (!TextUtils.isEmpty(result.error)) {
                    return result.error
                }
                else {
                    // delete local entries of the removed titles
                    for (uploadedId in result.discIds) {
                        // Disc ids from the response are mapped to local row ids before deletion,
                        // while movie and series ids are deleted by server id. Covers are removed
                        // under the same id in every case.
                        MovieDatabase.instance.deleteDiscItem(MovieDatabase.instance.getRowId(MediaType2.DISC, uploadedId))
                        StorageManager.deleteCovers(uploadedId)
                    }

                    for (uploadedId in result.movieIds) {
                        MovieDatabase.instance.deleteMovieByServerId(uploadedId)
                        StorageManager.deleteCovers(uploadedId)
                    }

                    for (uploadedId in result.seriesIds) {
                        MovieDatabase.instance.deleteSeriesByServerId(uploadedId)
                        StorageManager.deleteCovers(uploadedId)
                    }
                }
            }
            else {
                return request.errorMessage
            }
        }

        // Removes a title and all associated movies from the user's collection
        val request = ApiRequest(ServiceCommand.RemoveTitleFromCollection)
        // The disc's own title is removed after its box set entries, with the same parameters and
        // the same local cleanup.
        request.addParam("titleid", disc.idOnServer)
        request.addParam("removemovies", "true")
        request.get()

        if (request.hasError) {
            val result = (request.responseHandler as GenericApiResponseParser<*>).result as SyncResult
            if (!TextUtils.isEmpty(result.error)) {
                return result.error
            }
            else {
                // delete local entries of the removed titles
                for (uploadedId in result.discIds) {
                    MovieDatabase.instance.deleteDiscItem(MovieDatabase.instance.getRowId(MediaType2.DISC, uploadedId))
                    StorageManager.deleteCovers(uploadedId)
                }

                for (uploadedId in result.movieIds) {
                    MovieDatabase.instance.deleteMovieByServerId(uploadedId)
                    StorageManager.deleteCovers(uploadedId)
                }

                for (uploadedId in result.seriesIds) {
                    MovieDatabase.instance.deleteSeriesByServerId(uploadedId)
                    StorageManager.deleteCovers(uploadedId)
                }

                // Only this final request stores the synchronized date; the per-entry requests in
                // the loop leave it unchanged.
                AppSettings.getInstance().setSynchronizedDate(result.synchronizedDate)
            }
        }
        else {
            return request.errorMessage
        }

        return null
    }

    /**
     * Removes a movie from the user's collection.
     *
     * @param uuid ID of the movie.
     * @return null on success, error description otherwise.
     */
    private fun removeMovie(uuid: String): String? {
        val request = ApiRequest(ServiceCommand.RemoveMovieFromUserCollection)
        request.addParam("movieid", uuid)
        request.get()

        if (request.hasError) {
            // A non-empty error text from RemoveMovieResult is returned unchanged and stops the
            // caller's loop. Otherwise each listed movie id is deleted locally along with its
            // covers.
            val result = (request.responseHandler as GenericApiResponseParser<*>).result as RemoveMovieResult
            if (!TextUtils.isEmpty(result.error)) {
                return result.error
            }
            else {
                // delete locally entries of this movie
                for (uploadedId in result.movieIds) {
                    MovieDatabase.instance.deleteMovieByServerId(uploadedId)
                    StorageManager.deleteCovers(uploadedId)
                }

                AppSettings.getInstance().setSynchronizedDate(result.synchronizedDate)
            }
        }
        else {
            return request.errorMessage
        }

        return null
    }

    /**
     * Removes a TV series from the user's collection.
     *
     * @param uuid ID of the TV series
     * @return null on success, error description otherwise.
     */
    private fun removeTvSeries(uuid: String): String? {
        val request = ApiRequest(ServiceCommand.RemoveTVSeriesFromUserCollection)
        request.addParam("seriesid", uuid)
        request.get()

        if (request.hasError) {
            val result = (request.responseHandler as GenericApiResponseParser<*>).result as RemoveTvSeriesResult
            if (!TextUtils.isEmpty(result.error)) {
                return result.error
            }
            else {
                // delete locally entries of this TV series
                for (uploadedId in result.seriesIds) {
                    // Every returned series id is deleted locally by server id, and then the
                    // synchronized date from the same result is stored.
                    MovieDatabase.instance.deleteSeriesByServerId(uploadedId)
                    StorageManager.deleteCovers(uploadedId)
                }

                AppSettings.getInstance().setSynchronizedDate(result.synchronizedDate)
            }
        }
        else {
            return request.errorMessage
        }

        return null
    }

    /**
     * Removes a TV series episode from the user's collection.
     *
     * @param uuid ID of the episode
     * @return null on success, error description otherwise.
     */
    private fun removeTvEpisode(uuid: String): String? {
        val request = ApiRequest(ServiceCommand.RemoveTVEpisodeFromUserCollection)
        request.addParam("episodeid", uuid)
        request.get()

        if (request.hasError) {
            // Just set attributes of the episode when the response was successfully
            val episode = TvSeriesEpisode(
                uuid
            )
            // No local row is deleted for an episode. Instead, a new TvSeriesEpisode for the id is
            // marked out of collection with its watched events cleared, and serialize writes only
            // those two columns.
            episode.inCollection = false
            episode.people.watchedEvents.clear()
            episode.serialize(
                arrayListOf(
                    ItemColumn.IS_IN_COLLECTION,
                    ItemColumn.WATCHED_EVENTS
                )
            )

            // Unlike the other helpers, the result is read as a string map through as?, so a
            // missing map or key stores an empty synchronized date instead of throwing.
            val parser = request.responseHandler as? GenericApiResponseParser<*>
            val result = parser?.result as HashMap<String, String>?
            val synchronizedDate = result?.get("SynchronizedDate") ?: ""

            AppSettings.getInstance().setSynchronizedDate(synchronizedDate)
        }
        else {
            return request.errorMessage
        }

        return null
    }
    //endregion
}
