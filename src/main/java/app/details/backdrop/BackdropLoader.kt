/*
 * Loads a backdrop bitmap for one collection item on a background thread and hands it to a
 * listener held weakly. doInBackground picks a branch by item type. Each branch first looks for a
 * cached JPEG named by an id in the backdrops folder. Otherwise it asks the server for backdrop
 * info, downloads the first result to that path and decodes it through decodeScaled. Discs try up
 * to three sources in order: their own id and IMDb id, a connected series, then a connected movie.
 * onPostExecute delivers the result, which is null when no branch produced an image.
 */
package app.details.backdrop

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.text.TextUtils
import app.xml.GenericApiResponseParser
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import app.model.MovieInfo as BackdropInfo
import app.model.BaseCollectionItem
import app.model.Disc
import app.model.ItemColumn
import app.model.MediaType2
import app.model.MovieItem
import app.model.TvSeries
import app.model.TvSeriesEpisode
import java.io.File
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import app.database.StorageManager

/**
 * The listener is held only through a WeakReference, so this task keeps no strong reference to it
 * while the work runs.
 */
class BackdropLoader(
    private val itemDetailsPagerItemViewWeakRef: WeakReference<BackdropListener>,
    private val item: BaseCollectionItem,
) : AsyncTask<Void?, Void?, Bitmap?>() {

    /**
     * Receives the decoded backdrop, or null when none was found or decoding failed.
     */
    interface BackdropListener {
        fun onBackdropLoaded(bitmap: Bitmap?)
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, only fills outHeight. The second
     * decodes pixels with an integer sample size so the height roughly matches the screen's short
     * side.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun decodeScaled(path: String): Bitmap? {
        val bitmapOptions = BitmapFactory.Options()
        bitmapOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, bitmapOptions)

        val needHeight = MyMoviesApp.screenShortSide
        // Example: a 2160-pixel-high image on a screen with a short side of 1080 gives 2160/1080 =
        // 2.0, which rounds to 2. When the screen side is larger than the image, the sample size
        // stays 1 and the image is decoded at full size.
        val sampleSize = if (needHeight > bitmapOptions.outHeight) 1 else (bitmapOptions.outHeight.toFloat() / needHeight).roundToInt()
        bitmapOptions.inSampleSize = sampleSize
        bitmapOptions.inJustDecodeBounds = false
        // RGB_565 uses two bytes per pixel and drops alpha, halving memory compared with
        // ARGB_8888. Dithering is requested to soften the reduced colour depth.
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565
        bitmapOptions.inDither = true

        // An exception from the pixel decode yields null, which the listener receives the same way
        // as a missing backdrop.
        return try {
            BitmapFactory.decodeFile(path, bitmapOptions)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Each branch returns as soon as one source gives a decode result. Falling out of the when
     * returns null.
     */
    override fun doInBackground(vararg params: Void?): Bitmap? {
        when (item.itemType) {
            MediaType2.DISC -> {
                val disc = item as Disc
                // Backdrops are cached as <id>.jpg, so an existing file skips the network
                // entirely.
                val backdropPath = StorageManager.getBackdropsFolder() + File.separator + disc.idOnServer + ".jpg"
                val file = File(backdropPath)
                if (file.exists()) {
                    return decodeScaled(backdropPath)
                }

                var request = ApiRequest(ServiceCommand.SearchBackdrop)
                // A null IMDb id is sent as an empty string; the request is still made.
                request.addParam("imdbid", disc.imdbId ?: "")
                request.get()
                // A body of notfound counts as no result even when the request succeeded. Only
                // otherwise is the parser's result read as a list of backdrop infos.
                if (request.isSuccessful() && "notfound" != request.body) {
                    val backdropInfos =
                        (request.responseHandler as GenericApiResponseParser<ArrayList<BackdropInfo>>).result
                    if (backdropInfos.size > 0) {
                        val backdrop = backdropInfos[0]
                        // Only the first backdrop is downloaded. The file is decoded only when
                        // downloadBackdrop returns a null or empty string; any other value moves
                        // on to the next source.
                        if (TextUtils.isEmpty(SyncManager.downloadBackdrop(backdrop, backdropPath))) {
                            return decodeScaled(backdropPath)
                        }
                    }
                }
                // The series fallback applies only to discs flagged to work as a TV series that
                // also have a connected series id. Its cache file is named by that series id.
                if (disc.isWorkAsTvSeries && !TextUtils.isEmpty(disc.connectedSerieItemId)) {
                    val backdropSeriePath = StorageManager.getBackdropsFolder() + File.separator + disc.connectedSerieItemId + ".jpg"
                    val backdropSerieFile = File(backdropSeriePath)
                    if (backdropSerieFile.exists()) {
                        return decodeScaled(backdropSeriePath)
                    }

                    request = ApiRequest(ServiceCommand.SearchSerieBackdrop)
                    request.addParam("serieguid", disc.connectedSerieItemId ?: "")
                    request.get()
                    if (request.isSuccessful() && "notfound" != request.body) {
                        val backdropInfos =
                            (request.responseHandler as GenericApiResponseParser<ArrayList<BackdropInfo>>).result
                        if (backdropInfos.size > 0) {
                            val backdrop = backdropInfos[0]
                            if (TextUtils.isEmpty(SyncManager.downloadBackdrop(backdrop, backdropSeriePath))) {
                                return decodeScaled(backdropSeriePath)
                            }
                        }
                    }
                }
                // The movie fallback reads the connected movie's IMDb id by deserializing only the
                // IMDB column, then searches with it like the disc's own id.
                if (!TextUtils.isEmpty(disc.connectedMovieItemId)) {
                    val backdropMoviePath = StorageManager.getBackdropsFolder() + File.separator + disc.connectedMovieItemId + ".jpg"
                    val backdropMovieFile = File(backdropMoviePath)
                    if (backdropMovieFile.exists()) {
                        return decodeScaled(backdropMoviePath)
                    }

                    // The !! holds because isEmpty was false just above, so the id is non-null
                    // here.
                    val connectedMovie = MovieItem(disc.connectedMovieItemId!!)
                    connectedMovie.deserialize(arrayListOf(ItemColumn.IMDB))
                    val imdbId = connectedMovie.remotes["IMDB"] ?: ""
                    request = ApiRequest(ServiceCommand.SearchBackdrop)
                    request.addParam("imdbid", imdbId)
                    request.get()
                    if (request.isSuccessful() && "notfound" != request.body) {
                        val backdropInfos =
                            (request.responseHandler as GenericApiResponseParser<ArrayList<BackdropInfo>>).result
                        if (backdropInfos.size > 0) {
                            val backdrop = backdropInfos[0]
                            if (TextUtils.isEmpty(SyncManager.downloadBackdrop(backdrop, backdropMoviePath))) {
                                return decodeScaled(backdropMoviePath)
                            }
                        }
                    }
                }
            }
            MediaType2.TV_SERIES -> {
                val serie = item as TvSeries
                val backdropPath = StorageManager.getBackdropsFolder() + File.separator + serie.idOnServer + ".jpg"
                val file = File(backdropPath)
                if (file.exists()) {
                    return decodeScaled(backdropPath)
                }

                val request = ApiRequest(ServiceCommand.SearchSerieBackdrop)
                // Series are searched by their own server id as serieguid, not by an IMDb id.
                request.addParam("serieguid", serie.idOnServer)
                request.get()
                if (request.isSuccessful() && "notfound" != request.body) {
                    val backdropInfos =
                        (request.responseHandler as GenericApiResponseParser<ArrayList<BackdropInfo>>).result
                    if (backdropInfos.size > 0) {
                        val backdrop = backdropInfos[0]
                        if (TextUtils.isEmpty(SyncManager.downloadBackdrop(backdrop, backdropPath))) {
                            return decodeScaled(backdropPath)
                        }
                    }
                }
            }
            MediaType2.TV_SERIES_EPISODE -> {
                val episode = item as TvSeriesEpisode
                // Episodes only use an already cached file. No network lookup is made, so an
                // uncached episode ends with null.
                val backdropPath = StorageManager.getBackdropsFolder() + File.separator + episode.idOnServer + ".jpg"
                val file = File(backdropPath)
                if (file.exists()) {
                    return decodeScaled(backdropPath)
                }
            }
            MediaType2.MOVIE -> {
                val movie = item as MovieItem
                val backdropPath = StorageManager.getBackdropsFolder() + File.separator + movie.idOnServer + ".jpg"
                val file = File(backdropPath)
                if (file.exists()) {
                    return decodeScaled(backdropPath)
                }
                // Movies are searched by their IMDB remote id, which is sent empty when absent.
                val imdbId = movie.remotes["IMDB"] ?: ""
                val request = ApiRequest(ServiceCommand.SearchBackdrop)
                request.addParam("imdbid", imdbId)
                request.get()
                if (request.isSuccessful() && "notfound" != request.body) {
                    val backdropInfos =
                        (request.responseHandler as GenericApiResponseParser<ArrayList<BackdropInfo>>).result
                    if (backdropInfos.size > 0) {
                        val backdrop = backdropInfos[0]
                        if (TextUtils.isEmpty(SyncManager.downloadBackdrop(backdrop, backdropPath))) {
                            return decodeScaled(backdropPath)
                        }
                    }
                }
            }
            MediaType2.UNDEFINED -> TODO("Not implemented for " + item.itemType)
            else -> Unit
        }

        return null
    }

    /**
     * Runs on the main thread after doInBackground. If the listener has already been collected,
     * the bitmap is dropped without notice.
     */
    override fun onPostExecute(bitmap: Bitmap?) {
        super.onPostExecute(bitmap)
        val view = itemDetailsPagerItemViewWeakRef.get()
        view?.onBackdropLoaded(bitmap)
    }
}
