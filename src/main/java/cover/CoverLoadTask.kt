/*
 * Loads one side of a collection item's cover as a bitmap for a cover viewer page, taking it from
 * local storage or downloading it first. The AsyncTask lifecycle fixes the order: onPreExecute
 * shows the loading placeholder, doInBackground finds or fetches the image on a worker thread, and
 * onPostExecute hands the bitmap to the view on the main thread. The background work works out the
 * item type, checks storage, asks the server when nothing suitable is stored, and then reads
 * storage again. It also fetches the opposite side if that side is missing and records whether it
 * is now present. The private poster and backdrop helpers report their outcome through a shared
 * StringBuffer, where any appended text stops the remaining steps.
 */
package cover

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.text.TextUtils
import android.view.View
import api.request.ApiRequest
import api.request.ServiceCommand
import app.coverviewer.CoverPagerAdapter
import app.database.MovieDatabase
import app.database.StorageManager
import app.model.MovieInfo as BackdropInfo
import app.model.CoverInfo.CoverSide
import app.model.CoverInfo.CoverSize
import app.model.DataSource
import app.model.ItemColumn
import app.model.MediaType2
import app.model.MovieItem
import app.model.Poster
import app.model.TvSeries
import app.xml.GenericApiResponseParser
import api.request.SyncManager
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.coverviewer.CoverViewerPagerItemView
import java.io.File
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * The view is held only through a WeakReference, so the page can be collected while the task runs.
 * Every access goes through get() and tolerates a null view. coverType is the minimum stored size
 * that counts as a usable local front or disc cover.
 */
class CoverLoadTask(private val coverViewerPagerItemViewWeakRef: WeakReference<CoverViewerPagerItemView>, private val itemId: String, private val itemType: MediaType2, private val coverType: CoverSize, private val coverSide: CoverSide) : AsyncTask<Void?, Void?, Bitmap?>() {
    // Whether the other side of the cover is available locally
    private var hasBackCover = false

    /**
     * Asks the server for backdrops by IMDb id and treats a "notfound" body like a failed request.
     * Only the first backdrop in the list is downloaded, to the path StorageManager gives for that
     * id. That path is returned only on success; otherwise the result is null.
     */
    private fun getBackDrop(imdbId: String): String? {
        val apiRequest = ApiRequest(ServiceCommand.SearchBackdrop)
        apiRequest.addParam("imdbid", imdbId)
        apiRequest.get()
        if (apiRequest.isSuccessful() && "notfound" != apiRequest.body) {
            @Suppress("UNCHECKED_CAST")
            val backdropInfos = (apiRequest.responseHandler as GenericApiResponseParser<ArrayList<BackdropInfo>>).getResult()
            if (backdropInfos.size > 0) {
                val bdFileName = StorageManager.getBackdropFilePath(imdbId)
                val bdResult = SyncManager.downloadBackdrop(backdropInfos[0], bdFileName)
                // TextUtils.isEmpty is true for both null and "", so either return value from
                // downloadBackdrop counts as success here, and any other text means failure.
                if (TextUtils.isEmpty(bdResult)) {
                    return bdFileName
                }
            }
        }
        return null
    }

    /**
     * The result buffer is the outcome channel: every stage appends text on failure or success and
     * returns as soon as the buffer is non-empty. Callers in this class pass false for
     * tryGettingLocal, so the network path runs.
     */
    private fun getMoviePosterUrl(movieId: String, result: StringBuffer, tryGettingLocal: Boolean, sizeType: CoverSize) {
        var posters: MutableList<Poster>? = null
        if (tryGettingLocal) {
            // With tryGettingLocal set, a non-null value from StorageManager.deleteCovers is
            // appended and ends the call before any request is made.
            val failuePath = StorageManager.deleteCovers(movieId)
            if (failuePath != null) {
                result.append(failuePath)
            }
            if (result.isNotEmpty()) {
                return
            }
        }
        var apiRequest = ApiRequest(ServiceCommand.LoadMoviePoster)
        apiRequest.addParam("movieid", movieId)
        apiRequest.addParam("languagecode", MovieDatabase.getLanguageCode(movieId))
        apiRequest.get()
        if (apiRequest.isSuccessful()) {
            @Suppress("UNCHECKED_CAST")
            posters = (apiRequest.responseHandler as GenericApiResponseParser<ArrayList<Poster>>).getResult()
        } else {
            // Fall back to the inherited cover
            apiRequest = ApiRequest(ServiceCommand.LoadMovieInheritedCover)
            apiRequest.addParam("movieid", movieId)
            apiRequest.addParam("languagecode", MovieDatabase.getLanguageCode(movieId))
            apiRequest.get()
            if (apiRequest.isSuccessful()) {
                @Suppress("UNCHECKED_CAST")
                val parser = (apiRequest.responseHandler as GenericApiResponseParser<Poster>)
                posters = arrayListOf(parser.getResult())
            } else {
                // Appending the error message makes the check below return, so no poster is chosen
                // or saved.
                result.append(apiRequest.errorMessage)
            }
        }
        if (result.isNotEmpty()) {
            return
        }
        // Parse each
        if (posters != null) {
            // A user-selected poster wins at once and ends the loop. Otherwise the highest
            // resolution wins, and the first poster wins a tie. Example: resolutions 500, 800, 600
            // with none selected pick the 800 poster, while 500, then a selected 300, picks the
            // 300.
            var selectedResult: Poster? = null
            var highestRes = Int.MIN_VALUE
            for (poster in posters) {
                if (poster.isUserSelected) {
                    selectedResult = poster
                    break
                }
                if (poster.resolution > highestRes) {
                    selectedResult = poster
                    highestRes = poster.resolution
                }
            }
            // The loop leaves nothing selected only when the list is empty or every resolution
            // equals Int.MIN_VALUE. This line covers the second case and does nothing for an empty
            // list.
            if (selectedResult == null && posters.isNotEmpty()) {
                selectedResult = posters[0]
            }
            // Download the best quality
            if (selectedResult != null) {
                // Any non-null text from downloadCover is appended and ends the method, so the
                // poster-hash record below is only built when downloadCover returns null.
                val urlResult = SyncManager.downloadCover(movieId, selectedResult, sizeType)
                if (urlResult != null) {
                    result.append(urlResult)
                }
            }
            if (result.isNotEmpty()) {
                return
            }
            val item = MovieDatabase.createItem(movieId, DataSource.DB, MediaType2.MOVIE) as MovieItem
            // A null or empty hash, including the case where no poster was selected, is stored as
            // "NO_POSTER".
            val posterHash: String = if (TextUtils.isEmpty(selectedResult?.hash)) "NO_POSTER" else selectedResult?.hash ?: "NO_POSTER"
            item.posterHash = posterHash
            // Only the POSTER_HASH column is serialized, and non-null JSON is appended to the
            // result buffer.
            val jsonPoster = item.serialize(arrayListOf(ItemColumn.POSTER_HASH))
            if (jsonPoster != null) {
                result.append(jsonPoster)
            }
            if (result.isEmpty()) {
            }
        }
    }

    /**
     * Series counterpart of getBackDrop: it queries by series guid and stores the first backdrop
     * under a path keyed by that guid. It returns that path only when the download reports no
     * text, and null otherwise.
     */
    private fun get(serieGuid: String): String? {
        val apiRequest = ApiRequest(ServiceCommand.SearchSerieBackdrop)
        apiRequest.addParam("serieguid", serieGuid)
        apiRequest.get()
        if (apiRequest.isSuccessful() && "notfound" != apiRequest.body) {
            @Suppress("UNCHECKED_CAST")
            val backdropInfos = (apiRequest.responseHandler as GenericApiResponseParser<ArrayList<BackdropInfo>>).getResult()
            if (backdropInfos.size > 0) {
                val bdFileName = StorageManager.getBackdropFilePath(serieGuid)
                val bdResult = SyncManager.downloadBackdrop(backdropInfos[0], bdFileName)
                if (TextUtils.isEmpty(bdResult)) {
                    return bdFileName
                }
            }
        }
        return null
    }

    /**
     * Series counterpart of getMoviePosterUrl, using the series language. It has no
     * inherited-cover fallback, so a failed poster request only records its error message.
     */
    private fun addPoster(seriesId: String, result: StringBuffer, tryGettingLocal: Boolean, sizeType: CoverSize) {
        var posters: MutableList<Poster>? = null
        if (tryGettingLocal) {
            val failuePath = StorageManager.deleteCovers(seriesId)
            if (failuePath != null) {
                result.append(failuePath)
            }
            if (result.isNotEmpty()) {
                return
            }
        }
        val apiRequest = ApiRequest(ServiceCommand.LoadSeriePoster)
        apiRequest.addParam("seriesid", seriesId)
        apiRequest.addParam("languagecode", MovieDatabase.getSerieLanguage(seriesId))
        apiRequest.get()
        if (apiRequest.isSuccessful()) {
            @Suppress("UNCHECKED_CAST")
            posters = (apiRequest.responseHandler as GenericApiResponseParser<ArrayList<Poster>>).getResult()
        } else {
            result.append(apiRequest.errorMessage)
        }
        if (result.isNotEmpty()) {
            return
        }
        // Parse each
        if (posters != null) {
            var selectedResult: Poster? = null
            var highestRes = Int.MIN_VALUE
            // Same selection rules as the movie poster loop: a user-selected poster first,
            // otherwise the highest resolution, with earlier posters winning ties.
            for (poster in posters) {
                if (poster.isUserSelected) {
                    selectedResult = poster
                    break
                }
                if (poster.resolution > highestRes) {
                    selectedResult = poster
                    highestRes = poster.resolution
                }
            }
            if (selectedResult == null && posters.isNotEmpty()) {
                selectedResult = posters[0]
            }
            // Download the best quality
            if (selectedResult != null) {
                val urlResult = SyncManager.downloadCover(seriesId, selectedResult, sizeType)
                if (urlResult != null) {
                    result.append(urlResult)
                }
            }
            if (result.isNotEmpty()) {
                return
            }
            // The `as` cast throws ClassCastException if createItem returns anything other than a
            // TvSeries.
            val item = MovieDatabase.createItem(seriesId, DataSource.DB, MediaType2.TV_SERIES) as TvSeries
            val posterHash: String = if (TextUtils.isEmpty(selectedResult?.hash)) "NO_POSTER" else selectedResult?.hash ?: "NO_POSTER"

            item.posterHash = posterHash
            val jsonPoster = item.serialize(arrayListOf(ItemColumn.POSTER_HASH))
            if (jsonPoster != null) {
                result.append(jsonPoster)
            }
            if (result.isEmpty()) {
            }
        }
    }

    /**
     * Runs on a background thread. It checks storage, fetches the requested side if nothing
     * suitable is stored, reads storage again, fetches the opposite side if that is missing, and
     * sets hasBackCover. The returned bitmap, possibly null, goes to onPostExecute.
     */
    protected override fun doInBackground(vararg params: Void?): Bitmap? {
        var realItemtype = itemType
        // An unknown type is looked up in the database. If that lookup reports an error, the task
        // returns null, and onPostExecute then only hides the placeholder.
        if (realItemtype == MediaType2.UNDEFINED) {
            val itemData = MovieDatabase.getItemType(itemId)
            if (itemData.hasError()) {
                return null
            }
            realItemtype = itemData.value ?: MediaType2.UNDEFINED
        }
        // Stores the resolved type on the page view, if it still exists, so the view sees the same
        // type the task used.
        coverViewerPagerItemViewWeakRef.get()?.itemType = realItemtype
        var bmp: Bitmap? = null
        when (coverSide) {
            CoverSide.FRONT -> {
                when (realItemtype) {
                    MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES -> {
                        val sizeType = StorageManager.findCoverType(itemId, CoverSide.FRONT)
                        // A stored front cover is used only if its recorded size is known and not
                        // below the requested coverType in CoverSize ordering. A smaller stored
                        // image is ignored, which leads to a download below.
                        if (sizeType != CoverSize.UNDEFINED && sizeType >= coverType) {
                            val myBitmapFile = StorageManager.findCoverPath(itemId, CoverSide.FRONT)
                            if (!TextUtils.isEmpty(myBitmapFile) && File(myBitmapFile).exists()) {
                                bmp = BitmapFactory.decodeFile(myBitmapFile)
                            }
                        }
                    }
                    else -> TODO("Not implemented for $realItemtype")
                }
            }
            CoverSide.BACK -> {
                when (realItemtype) {
                    MediaType2.DISC -> {
                        val sizeType = StorageManager.findCoverType(itemId, CoverSide.BACK)
                        if (sizeType != CoverSize.UNDEFINED && sizeType >= coverType) {
                            val backcoverPath = StorageManager.findCoverPath(itemId, CoverSide.BACK)
                            if (!TextUtils.isEmpty(backcoverPath) && File(backcoverPath).exists()) {
                                bmp = BitmapFactory.decodeFile(backcoverPath)
                            }
                        }
                    }
                    MediaType2.MOVIE, MediaType2.TV_SERIES -> {
                        // has a local cover
                        val bdCoverPath = StorageManager.getBackdropPath(itemId)
                        if (!TextUtils.isEmpty(bdCoverPath) && File(bdCoverPath).exists()) {
                            bmp = decodeScaledBitmap(bdCoverPath)
                        }
                    }
                    else -> TODO("Not implemented for $realItemtype")
                }
            }
        }
        // With nothing usable in storage, the matching fetch runs now. These calls are made for
        // what they download, and the image is then read back from storage by the second lookup
        // below.
        if (bmp == null) {
            val result = StringBuffer()
            when (coverSide) {
                CoverSide.FRONT -> {
                    when (realItemtype) {
                        MediaType2.DISC -> MovieDatabase.getCoverUrl(itemId, coverType, CoverSide.FRONT, result, false)
                        MediaType2.MOVIE -> getMoviePosterUrl(itemId, result, false, coverType);
                        MediaType2.TV_SERIES -> addPoster(itemId, result, false, coverType);
                        else -> TODO("Not implemented for $realItemtype")
                    }
                }
                CoverSide.BACK -> {
                    when (realItemtype) {
                        MediaType2.DISC -> MovieDatabase.getCoverUrl(itemId, coverType, CoverSide.BACK, result, false)
                        MediaType2.MOVIE -> getBackDrop(itemId);
                        MediaType2.TV_SERIES -> get(itemId);
                        else -> TODO("Not implemented for $realItemtype")
                    }
                }
                else -> {}
            }
        } else {
            bmp!!.recycle()
            bmp = null
        }
        // Repeats the storage lookup, so a cover fetched above is picked up here. The bitmap
        // decoded in this pass is the one the task returns.
        when(coverSide)
        {
            CoverSide.FRONT -> {
                when (realItemtype) {
                    MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES -> {
                        val sizetype = StorageManager.findCoverType(itemId, CoverSide.FRONT)
                        if (sizetype != CoverSize.UNDEFINED && sizetype >= coverType) {
                            val myBitmapFile = StorageManager.findCoverPath(itemId, CoverSide.FRONT)
                            if (!TextUtils.isEmpty(myBitmapFile) && File(myBitmapFile).exists()) {
                                bmp = BitmapFactory.decodeFile(myBitmapFile)
                            }
                        }
                    }
                    else -> TODO("Not implemented for $realItemtype")
                }
            }

            CoverSide.BACK -> {
                when (realItemtype) {
                    MediaType2.DISC -> {
                        val sizetype = StorageManager.findCoverType(itemId, CoverSide.BACK)
                        if (sizetype != CoverSize.UNDEFINED && sizetype >= coverType) {
                            val backCoverPath = StorageManager.findCoverPath(itemId, CoverSide.BACK)
                            if (!TextUtils.isEmpty(backCoverPath) && File(backCoverPath).exists()) {
                                bmp = BitmapFactory.decodeFile(backCoverPath)
                            }
                        }
                    }
                    MediaType2.MOVIE, MediaType2.TV_SERIES -> {
                        val cvrPath = StorageManager.getBackdropPath(itemId)
                        if (!TextUtils.isEmpty(cvrPath) && File(cvrPath).exists()) {
                            bmp = decodeScaledBitmap(cvrPath)
                        }
                    }
                    else -> TODO("Not implemented for $realItemtype")
                }
            }
        }
        // Path of the opposite side: for a front request on a disc this is the disc back cover,
        // for movies and series it is the backdrop, and for any back request it is the front
        // cover.
        val backCover = when(coverSide) {
            CoverSide.FRONT -> {
                when (realItemtype) {
                    MediaType2.DISC -> StorageManager.findCoverPath(itemId, CoverSide.BACK)
                    MediaType2.MOVIE, MediaType2.TV_SERIES -> StorageManager.getBackdropPath(itemId)
                    else -> TODO("Not implemented for $realItemtype")
                }
            }
            CoverSide.BACK -> {
                when (realItemtype) {
                    MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES -> {
                        StorageManager.findCoverPath(itemId, CoverSide.FRONT)
                    }
                    else -> TODO("Not implemented for $realItemtype")
                }
            }
        }
        // When the opposite side has no stored path, it is fetched now so that flipping to it
        // later finds it in storage. No bitmap is decoded for it here.
        if(TextUtils.isEmpty(backCover))
        {
            val result = StringBuffer()
            when(coverSide)
            {
                CoverSide.FRONT -> {
                    when (realItemtype) {
                        MediaType2.DISC -> MovieDatabase.getCoverUrl(itemId, coverType, CoverSide.BACK, result, false)
                        MediaType2.MOVIE -> getBackDrop(itemId);
                        MediaType2.TV_SERIES -> get(itemId)
                        else -> TODO("Not implemented for $realItemtype")
                    }
                }
                CoverSide.BACK -> {
                    when (realItemtype) {
                        MediaType2.DISC -> MovieDatabase.getCoverUrl(itemId, coverType, CoverSide.FRONT, result, false)
                        MediaType2.MOVIE -> getMoviePosterUrl(itemId, result, false, coverType);
                        MediaType2.TV_SERIES -> addPoster(itemId, result, false, coverType);
                        else -> TODO("Not implemented for $realItemtype")
                    }
                }
            }
        }
        // Looked up again after the fetch above, so hasBackCover reflects a download made during
        // this run. Example: a movie with no backdrop that gets one from getBackDrop ends with a
        // non-empty path here.
        val otherSide = when(coverSide)
        {
            CoverSide.FRONT -> {
                when (realItemtype) {
                    MediaType2.DISC -> StorageManager.findCoverPath(itemId, CoverSide.BACK)
                    MediaType2.MOVIE, MediaType2.TV_SERIES -> StorageManager.getBackdropPath(itemId)
                    else -> TODO("Not implemented for $realItemtype")
                }
            }
            CoverSide.BACK -> {
                when (realItemtype) {
                    MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES -> StorageManager.findCoverPath(itemId, CoverSide.FRONT)
                    else -> TODO("Not implemented for $realItemtype")
                }
            }
        }
        hasBackCover = !TextUtils.isEmpty(otherSide)
        return bmp
    }

    /**
     * Reads only the image bounds first, picks a sample size from the height, then decodes again
     * with that size in RGB_565. Any exception during the real decode gives null.
     */
    private fun decodeScaledBitmap(cvrPath: String?): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds, no bitmap is returned, but outHeight is filled in. An
        // unreadable file leaves outHeight at -1, which keeps the scale at 1.
        BitmapFactory.decodeFile(cvrPath, options)
        val shortSide = MyMoviesApp.screenShortSide
        // Downsample so the image height roughly fits the screen's short side
        var scaleFactor = 1
        if (shortSide > options.outHeight) {
            scaleFactor = 1
        }
        else {
            // Example: a 2400-pixel-high image on a 1080-pixel short side gives 2.22, which rounds
            // to 2. A height of 1620 gives 1.5, which roundToInt also rounds up to 2.
            scaleFactor = (options.outHeight / shortSide.toFloat()).roundToInt()
        }
        // BitmapFactory uses inSampleSize as a power of two and rounds other values down, so a
        // computed 3 decodes like 2.
        options.inSampleSize = scaleFactor
        options.inJustDecodeBounds = false
        // RGB_565 uses two bytes per pixel with no alpha channel, which is half the memory of
        // ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565
        options.inDither = true
        var bitmap: Bitmap? = null
        try {
            bitmap = BitmapFactory.decodeFile(cvrPath, options)
        } catch (ignored: Exception) {
            return null
        }
        return bitmap
    }

    /**
     * Runs on the main thread after doInBackground. Each field is read again through the weak
     * reference, because the view may be gone by now.
     */
    override fun onPostExecute(bitmap: Bitmap?) {
        super.onPostExecute(bitmap)
        val view: CoverViewerPagerItemView? = coverViewerPagerItemViewWeakRef.get()
        val progressBar = view?.getLoadingPlaceholder()
        // The placeholder is hidden in every case. When the bitmap is null, the image view stays
        // hidden as onPreExecute left it.
        progressBar?.visibility = View.GONE
        if(bitmap != null) {
            // setSizeChanged(false) is called on the image view before the new bitmap is set on
            // it.
            coverViewerPagerItemViewWeakRef.get()?.getCoverImageView()?.setSizeChanged(false)
            val coverView = coverViewerPagerItemViewWeakRef.get()?.getCoverImageView()
            if(coverView != null) {
                coverView.setImageBitmap(bitmap!!)
            } else {
                bitmap.recycle()
            }
            coverViewerPagerItemViewWeakRef.get()?.getCoverImageView()?.visibility = View.VISIBLE
            // isZoomed receives hasBackCover, which is true when doInBackground found a stored
            // path for the opposite side.
            coverViewerPagerItemViewWeakRef.get()?.isZoomed = hasBackCover
            // Let the hosting fragment update its cover menu
            val coverViewerAdapter = (coverViewerPagerItemViewWeakRef.get()?.viewPagerRef?.get()?.adapter as? CoverPagerAdapter)
            coverViewerAdapter?.fragmentWeakRef?.get()?.updateCoverMenu()
        }
    }

    /**
     * Runs on the main thread before doInBackground. It hides the image view and shows the
     * placeholder, and onPostExecute reverses both.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        coverViewerPagerItemViewWeakRef.get()?.getCoverImageView()?.visibility = View.GONE
        coverViewerPagerItemViewWeakRef.get()?.getLoadingPlaceholder()?.visibility = View.VISIBLE
    }
}
