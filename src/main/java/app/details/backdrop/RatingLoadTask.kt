/*
 * Fetches a media item's rating, and for discs also a trailer id, on a background thread, then
 * refreshes a header view on the main thread. doInBackground picks a service command by item type
 * and copies any parsed rating into both the returned RatingResult and the item. It writes the
 * rating back when the item came from the database. onPostExecute reads the RatingResult to decide
 * what to rebind, and the view is held only weakly, so a released view just skips the update.
 */
package app.details.backdrop

import android.os.AsyncTask
import android.text.TextUtils
import api.request.ApiRequest
import api.request.ServiceCommand
import app.customization.MediaViewHolder
import app.model.BaseCollectionItem
import app.model.DataSource
import app.model.ItemColumn
import app.model.MediaType2
import app.util.StringUtils
import app.xml.GenericApiResponseParser
import java.lang.ref.WeakReference

/**
 * The holder sits behind a WeakReference so a pending request does not keep the view reachable;
 * itemsDataSource only decides whether a new rating is persisted.
 */
class RatingLoadTask(
    private val topViewWeakRef: WeakReference<MediaViewHolder>,
    private val itemsDataSource: DataSource,
    private val item: BaseCollectionItem
) : AsyncTask<Void, Void, RatingLoadTask.RatingResult>() {


    override fun doInBackground(vararg params: Void?): RatingResult {
        val result = RatingResult()
        when (item.itemType) {
            MediaType2.DISC -> {
                val req = ApiRequest(ServiceCommand.LoadDiscTitleRatingAndTrailer)
                req.addParam("titleid", item.idOnServer)
                req.get()
                if (req.hasError()) {
                    (req.responseHandler as GenericApiResponseParser<HashMap<String, String>>).result.also { res ->
                        if (res.containsKey("Rating")) {
                            res["Rating"]?.also { ratingStr ->
                                StringUtils.parseNumber(ratingStr)?.toDouble()?.also { fRating ->
                                    result.rating = fRating
                                    item.rating = fRating
                                    // Only database-backed items are written back, and serialize
                                    // is limited to the RATING column.
                                    if (itemsDataSource == DataSource.DB) {
                                        item.serialize(arrayListOf(ItemColumn.RATING))
                                    }
                                }
                            }
                        }
                        if (res.containsKey("YouTubeTrailerId")) {
                            result.trailerId = res["YouTubeTrailerId"]
                        }
                    }
                }
            }
            MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE -> {
                val eType =
                    when (item.itemType) {
                        MediaType2.MOVIE -> "Movie"
                        MediaType2.TV_SERIES -> "TVSeries"
                        else -> ""
                    }

                val req = ApiRequest(ServiceCommand.LoadElementRating)
                req.addParam("elementid", item.idOnServer)
                req.addParam("elementtype", eType)
                req.get()
                if (req.hasError()) {
                    (req.responseHandler as GenericApiResponseParser<Double?>).result?.also { rating ->
                        result.rating = rating
                        item.rating = rating
                        if (itemsDataSource == DataSource.DB) {
                            item.serialize(arrayListOf(ItemColumn.RATING))
                        }
                    }
                }
            }
            else -> {
            }
        }

        return result
    }

    override fun onPostExecute(result: RatingResult) {
        super.onPostExecute(result)
        // Rebinding needs a parsed rating other than -1.0; a null rating, as for item types
        // handled by the empty else branch, skips it.
        if (result.rating != null && result.rating != -1.0) {
            topViewWeakRef.get()?.bind(item, null)
        }

        // Only the disc branch sets trailerId, so other item types never reach bindTrailer.
        if (!TextUtils.isEmpty(result.trailerId)) {
            topViewWeakRef.get()?.bindTrailer(item, result.trailerId)
        }
    }

    class RatingResult() {
        var trailerId: String? = null
        var rating: Double? = null
    }
}
