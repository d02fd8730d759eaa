/*
 * Renumbers the collection position of a list of items as 1, 2, 3 and so on in list order, and
 * posts each change to the remote service on a background thread. For each id it resolves the item
 * and loads its personal data. It then assigns the next number, sends the item's personal-data XML
 * with the command for movie, TV series or disc, and writes the number and the returned change
 * date back locally. Progress and the final result go to the SyncManager singleton. The first
 * error ends the run through postResult, and a stop request ends it through finishSuccess, both
 * resetting the status to IDLE.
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
import app.model.Disc
import app.model.ItemColumn
import app.model.MediaType2
import app.model.MovieItem
import app.model.TvSeries
import app.xml.GenericApiResponseParser
import java.util.ArrayList

class ResetCollectionNumbersTask(private val params: SyncManager.ItemIdsParams) : AsyncTask<Unit, Unit, Unit>() {
    override fun doInBackground( vararg params: Unit) {
        resetCollectionNumbers(*params)
    }

    protected fun resetCollectionNumbers( vararg params: Unit) {
        SyncManager.instance.status = SyncManager.SyncStatus.RESETTING_COLLECTION_NUMBERS
        try {
            SyncManager.instance.notifyIdsChanged(this.params)

            var error: String? = null
            // Only these two columns are written back locally, so other personal data loaded by
            // deserialize is not rewritten.
            val columns = ArrayList<ItemColumn>()
            columns.add(ItemColumn.COLLECTION_NUMBER)
            columns.add(ItemColumn.PERSONAL_DATA_CHANGED)

            // Numbers start at 1 and advance once per resolved item, so ids [a, b, c] get
            // collection numbers 1, 2 and 3.
            var count = 1
            for (i in this.params.itemIds.indices) {
                val id = this.params.itemIds[i]
                val itemResult = MovieDatabase.instance.resolveItem(id)
                // A failed resolve stops the run, leaving the items before it already processed.
                if (itemResult.hasError()) {
                    postResult(SyncManager.SyncMessageInfo(false, itemResult.error))
                    return
                }

                val item = itemResult.value
                // Personal data is loaded first, so the posted XML carries the item's existing
                // values along with the new number.
                item!!.deserialize(ItemColumn.personalDataColumns())
                item.people.collectionNumber = count
                count++

                when (item.itemType) {
                    MediaType2.MOVIE       -> {
                        // Posts the changed collection data of the movie
                        val request = ApiRequest(ServiceCommand.PostChangeMovieInCollectionExtended)
                        request.addParam("movieid", item.idOnServer)

                        val movie = item as MovieItem
                        // The body is the item's people XML built with its server id and type, and
                        // postString sends it.
                        request.postString(movie.people.toXmlString(item.idOnServer, item.itemType))

                        if (request.hasError) {
                            // The result is cast to a string map. PersonalDataChanged is parsed
                            // into a date and stored together with the new collection number.
                            val movieResult = (request.responseHandler as GenericApiResponseParser<*>).result as HashMap<String?, String?>

                            item.people.personalDataChanged = MediaUtils.instance.parseDate(
                                movieResult["PersonalDataChanged"]
                            )
                            item.serialize(columns)

                            val result = movieResult
                            // The synchronized date is stored after every posted item, not once at
                            // the end.
                            AppSettings.getInstance().setSynchronizedDate(result["SynchronizedDate"])
                        } else {
                            error = request.errorMessage
                        }
                    }
                    MediaType2.TV_SERIES   -> {
                        // Posts the changed collection data of the TV series
                        val request = ApiRequest(ServiceCommand.PostChangeTVSeriesInCollectionExtendedV2)
                        request.addParam("seriesid", item.idOnServer)

                        val series = item as TvSeries
                        request.postString(series.people.toXmlString(item.idOnServer, item.itemType))

                        if (request.hasError) {
                            val seriesResult = (request.responseHandler as GenericApiResponseParser<*>).result as HashMap<String?, String?>

                            item.people.personalDataChanged = MediaUtils.instance.parseDate(
                                seriesResult["PersonalDataChanged"]
                            )
                            item.serialize(columns)

                            val result = seriesResult
                            AppSettings.getInstance().setSynchronizedDate(result["SynchronizedDate"])
                        } else {
                            error = request.errorMessage
                        }
                    }
                    MediaType2.DISC        -> {
                        // Posts the changed collection data of the title
                        val request = ApiRequest(ServiceCommand.PostChangeTitleInCollectionExtended)
                        request.addParam("titleid", item.idOnServer)

                        val disc = item as Disc
                        request.postString(disc.people.toXmlString(item.idOnServer, item.itemType))

                        if (request.hasError) {
                            val movieResult = (request.responseHandler as GenericApiResponseParser<*>).result as HashMap<String?, String?>

                            item.people.personalDataChanged = MediaUtils.instance.parseDate(
                                movieResult["PersonalDataChanged"]
                            )
                            item.serialize(columns)

                            val result = movieResult
                            AppSettings.getInstance().setSynchronizedDate(result["SynchronizedDate"])
                        }
                        else error = request.errorMessage
                    }
                    else -> TODO("Not implemented for " + item.itemType)
                }

                // error is declared outside the loop and never reset, but any non-empty value
                // returns here, so it stays empty while the loop continues.
                if (!TextUtils.isEmpty(error)) {
                    postResult(SyncManager.SyncMessageInfo(false, error))
                    return
                }

                // The zero-based index is reported, so after the first of four items the call
                // passes 0 and 4. The stop flag is checked only after an item is fully posted.
                SyncManager.instance.notifyItemsCounted(i, this@ResetCollectionNumbersTask.params.itemIds.size)
                if (SyncManager.instance.isStopped) {
                    finishSuccess()
                    return
                }
            }

            postResult(SyncManager.SyncMessageInfo(false, null))
        }
        catch (e: Exception) {
            postResult(SyncManager.SyncMessageInfo(false, e.message))
        }
    }

    /**
     * Reports true and clears the stop flag without flagging the database for repair.
     */
    private fun finishSuccess() {
        SyncManager.instance.status = SyncManager.SyncStatus.IDLE
        SyncManager.instance.clearStopped()

        SyncManager.instance.notifyItemsResult(SyncManager.SyncMessageInfo(true, null), params)
    }

    /**
     * Every exit except a stop passes through here, including normal completion with a null
     * message, and marks the database for repair.
     */
    private fun postResult(info: SyncManager.SyncMessageInfo) {
        SyncManager.instance.status = SyncManager.SyncStatus.IDLE
        MovieDatabase.instance.setRepairing(true)

        SyncManager.instance.notifyItemsResult(info, params)
    }
}
