/*
 * Pushes requested personal-data edits for a list of items to the server and saves them in the
 * local database, one item after another on an AsyncTask background thread. For each id the item
 * is loaded. Its watched events may be replaced by removing the stored ones and adding the
 * requested ones. Other personal columns are copied from the request and posted as XML. For an
 * episode, the parent series is then reloaded. SyncManager holds the shared state: status, the ids
 * being processed, the stop flag and the task reference. Every exit goes through finishWith or
 * finishCancelled, which set the status back to IDLE, and the first failing step ends the whole
 * run.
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
import app.model.ItemColumn.*
import app.model.MediaType2 as MediaType
import app.model.MovieItem
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.xml.GenericApiResponseParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each task serves one SyncDataRequest: params supplies the item ids, the columns to change, the
 * new personal values and the overwrite flag for watched events.
 */
class PersonalDataSyncTask(private val params: SyncManager.SyncDataRequest) : AsyncTask<Unit, Void, Unit>() {

    /**
     * Items are handled strictly in the order of params.itemIds. Items already finished keep their
     * server and database changes when a later one fails, since nothing here undoes them. The stop
     * flag is only checked between items, so an item that has started always either completes or
     * fails.
     */
    override fun doInBackground(vararg paramArgs: Unit) {
        // The status is set before the try block. Even an exception thrown by the first notify
        // call reaches the catch, and finishWith resets the status to IDLE.
        SyncManager.status = SyncManager.SyncStatus.CHANGING_PERSONAL_DATA
        try {
            SyncManager.notifyDataRequested(params)

            // The request's list is copied so that removing WATCHED_EVENTS leaves params
            // untouched. For example, [WATCHED_EVENTS, NOTES] gives watchedEventsChanged = true
            // and dataFields = [NOTES].
            val dataFields = ArrayList(params.dataFields)
            val watchedEventsChanged = dataFields.contains(WATCHED_EVENTS)
            dataFields.remove(WATCHED_EVENTS)

            // All ids are marked up front. Each one is removed again only after its item has fully
            // synced, so an early return leaves that id and all later ids without a
            // removeDeletingItem call.
            SyncManager.setDeletingItemIds(params.itemIds)

            for (i in params.itemIds.indices) {
                // A failure to load any one id ends the run, and the ids after it are never
                // attempted.
                val resolved = MovieDatabase.resolveItem(params.itemIds[i])
                if (resolved.hasError()) {
                    finishWith(SyncManager.SyncFinished(false, resolved.error))
                    return
                }
                // The non-null assertion relies on resolveItem always carrying a value when
                // hasError() is false.
                val item = resolved.value!!
                // Columns are loaded from the database before they are overwritten. An episode
                // whose watched events change loads only that column; every other case loads all
                // personal-data columns.
                if (item is TvSeriesEpisode && watchedEventsChanged) {
                    item.deserialize(arrayListOf(WATCHED_EVENTS))
                } else {
                    item.deserialize(ItemColumn.personalDataColumns())
                }
                // Watched events are replaced on the server: the stored ones are removed, then the requested ones are added
                if (watchedEventsChanged && (!params.overwrite || item.people.watchedEvents.size <= 0)) {
                    // Dates are sent in US locale as month/day/year with a 12-hour clock and an
                    // AM/PM marker, formatted in the device's default time zone.
                    val dateformat = SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US)

                    val iterator1 = item.people.watchedEvents.iterator()
                    // Both values hold whatever the last successful request returned, since each
                    // response overwrites them. If no request is made (no stored or requested
                    // events, or a TV series), they stay null and the stored values are kept.
                    var personalDataChanged: String? = null
                    var synchronizedDate: String? = null
                    // One remove request is sent per stored event, identified by the item's server
                    // id plus the event's date and name. Events removed before a failing request
                    // stay removed on the server.
                    while (iterator1.hasNext()) {
                        val watchedEvent = iterator1.next()
                        val errorText: String?
                        when (item.itemType) {
                            MediaType.DISC -> {
                                val request = ApiRequest(ServiceCommand.RemoveTitleWatched)
                                request.addParam("titleid", item.idOnServer)
                                // The timestamp is asserted non-null for discs and movies. A
                                // missing timestamp throws, and the outer catch turns that into a
                                // failed run.
                                request.addParam("datewatched", dateformat.format(Date(watchedEvent.dateTimestamp!!)))
                                request.addParam("name", watchedEvent.name ?: "")

                                request.get()

                                // On success the parser's map is read. A missing key yields null
                                // for that value.
                                errorText = if (!request.isSuccessful()) request.error else {
                                    @Suppress("UNCHECKED_CAST")
                                    val parser = request.responseHandler as GenericApiResponseParser<HashMap<String, String>>
                                    val result = parser.result
                                    personalDataChanged = result["PersonalDataChanged"]
                                    synchronizedDate = result["SynchronizedDate"]
                                    null
                                }
                            }
                            MediaType.MOVIE -> {
                                val request = ApiRequest(ServiceCommand.RemoveMovieWatched)
                                request.addParam("movieid", item.idOnServer)
                                request.addParam("datewatched", dateformat.format(Date(watchedEvent.dateTimestamp!!)))
                                request.addParam("name", watchedEvent.name ?: "")

                                request.get()

                                errorText = if (!request.isSuccessful()) request.error else {
                                    @Suppress("UNCHECKED_CAST")
                                    val parser = request.responseHandler as GenericApiResponseParser<HashMap<String, String>>
                                    val result = parser.result
                                    personalDataChanged = result["PersonalDataChanged"]
                                    synchronizedDate = result["SynchronizedDate"]
                                    null
                                }
                            }
                            MediaType.TV_SERIES_EPISODE -> {
                                val request = ApiRequest(ServiceCommand.RemoveEpisodeWatched)
                                request.addParam("episodeid", item.idOnServer)
                                // Only episode removals tolerate a missing timestamp, by leaving
                                // out the datewatched parameter.
                                if (watchedEvent.dateTimestamp != null) {
                                    request.addParam("datewatched", dateformat.format(Date(watchedEvent.dateTimestamp!!)))
                                }
                                request.addParam("name", watchedEvent.name ?: "")

                                request.get()

                                errorText = if (!request.isSuccessful()) request.error else {
                                    @Suppress("UNCHECKED_CAST")
                                    val parser = request.responseHandler as GenericApiResponseParser<HashMap<String, String>>
                                    val result = parser.result
                                    personalDataChanged = result["PersonalDataChanged"]
                                    synchronizedDate = result["SynchronizedDate"]
                                    null
                                }
                            }
                            // Series get no request: errorText is null, so the loop just walks the
                            // stored events.
                            MediaType.TV_SERIES -> errorText = null
                            else -> TODO("Not implemented for ${item.itemType}")
                        }
                        // TextUtils.isEmpty is true for both null and "", so only a non-empty
                        // error text ends the run.
                        if (!TextUtils.isEmpty(errorText)) {
                            finishWith(SyncManager.SyncFinished(false, errorText))
                            return
                        }
                    }
                    // One add request is sent per requested event. Null name, notes and how are
                    // sent as empty strings.
                    val iterator2 = params.personalData.watchedEvents.iterator()
                    while (iterator2.hasNext()) {
                        val watchedEvent = iterator2.next()

                        val errorText: String?
                        when (item.itemType) {
                            MediaType.DISC -> {
                                // Add requests carry the same id and date parameters as the remove
                                // requests, plus the notes and how fields.
                                val request = ApiRequest(ServiceCommand.AddTitleWatched)
                                request.addParam("titleid", item.idOnServer)
                                request.addParam("datewatched", dateformat.format(Date(watchedEvent.dateTimestamp!!)))
                                request.addParam("name", watchedEvent.name ?: "")
                                request.addParam("notes", watchedEvent.notes ?: "")
                                request.addParam("how", watchedEvent.how ?: "")
                                request.get()

                                errorText = if (!request.isSuccessful()) request.error else {
                                    @Suppress("UNCHECKED_CAST")
                                    val parser = request.responseHandler as GenericApiResponseParser<HashMap<String, String>>
                                    val result = parser.result
                                    personalDataChanged = result["PersonalDataChanged"]
                                    synchronizedDate = result["SynchronizedDate"]
                                    null
                                }
                            }
                            MediaType.MOVIE -> {
                                val request = ApiRequest(ServiceCommand.AddMovieWatched)
                                request.addParam("movieid", item.idOnServer)
                                request.addParam("datewatched", dateformat.format(Date(watchedEvent.dateTimestamp!!)))
                                request.addParam("name", watchedEvent.name ?: "")
                                request.addParam("notes", watchedEvent.notes ?: "")
                                request.addParam("how", watchedEvent.how ?: "")
                                request.get()

                                errorText = if (!request.isSuccessful()) request.error else {
                                    @Suppress("UNCHECKED_CAST")
                                    val parser = request.responseHandler as GenericApiResponseParser<HashMap<String, String>>
                                    val result = parser.result
                                    personalDataChanged = result["PersonalDataChanged"]
                                    synchronizedDate = result["SynchronizedDate"]
                                    null
                                }
                            }
                            MediaType.TV_SERIES_EPISODE -> {
                                val request = ApiRequest(ServiceCommand.AddEpisodeWatched)
                                request.addParam("episodeid", item.idOnServer)
                                request.addParam("datewatched", dateformat.format(Date(watchedEvent.dateTimestamp!!)))
                                request.addParam("name", watchedEvent.name ?: "")
                                request.addParam("notes", watchedEvent.notes ?: "")
                                request.addParam("how", watchedEvent.how ?: "")
                                request.get()

                                errorText = if (!request.isSuccessful()) request.error else {
                                    @Suppress("UNCHECKED_CAST")
                                    val parser = request.responseHandler as GenericApiResponseParser<HashMap<String, String>>
                                    val result = parser.result
                                    personalDataChanged = result["PersonalDataChanged"]
                                    synchronizedDate = result["SynchronizedDate"]
                                    null
                                }
                            }
                            MediaType.TV_SERIES -> errorText = null
                            else -> TODO("Not implemented for ${item.itemType}")
                        }
                        if (!TextUtils.isEmpty(errorText)) {
                            finishWith(SyncManager.SyncFinished(false, errorText))
                            return
                        }
                    }
                    // The local list is replaced only after every remove and add request has
                    // succeeded. This also runs when no request was sent at all, for example for a
                    // series.
                    item.people.watchedEvents.clear()
                    item.people.watchedEvents.addAll(params.personalData.watchedEvents)
                    // PERSONAL_DATA_CHANGED is parsed and saved only if some response supplied it.
                    // Otherwise only the watched events column is written.
                    if (personalDataChanged != null) item.people.personalDataChanged = MediaUtils.parseDate(personalDataChanged)
                    val saveError = item.serialize(if (personalDataChanged != null) arrayListOf(WATCHED_EVENTS, PERSONAL_DATA_CHANGED) else arrayListOf(WATCHED_EVENTS))
                    // serialize returns an error text. A non-empty one ends the run after the
                    // server has already been changed.
                    if (!TextUtils.isEmpty(saveError)) {
                        finishWith(SyncManager.SyncFinished(false, saveError))
                        return
                    }
                    // The synchronized date kept in AppSettings is the one from the last
                    // successful response for this item.
                    if (!TextUtils.isEmpty(synchronizedDate)) {
                        AppSettings.getInstance().setSynchronizedDate(synchronizedDate)
                    }
                }

                // This block runs only when the request names columns other than WATCHED_EVENTS.
                if (dataFields.size > 0) {
                    for (column in dataFields) {
                        // Each named column is copied from params.personalData into item.people.
                        // Any column not listed here, such as WATCHED_EVENTS, falls into the empty
                        // else.
                        when (column) {
                            PERSONAL_RATING -> item.people.rating = params.personalData.rating
                            GROUP -> item.people.group = params.personalData.group
                            COLLECTION_NUMBER -> {
                                // Int.MIN_VALUE means no collection number was given. In that case
                                // the database supplies its next number; any other value,
                                // including 0 or a negative one, is used as is.
                                item.people.collectionNumber = if (params.personalData.collectionNumber != Int.MIN_VALUE)
                                    params.personalData.collectionNumber else MovieDatabase.getNextCollectionNumber()
                            }
                            // The categories are cleared and refilled rather than reassigned, so
                            // item.people keeps its own list instance.
                            CATEGORIES -> {
                                item.people.categories.clear()
                                item.people.categories.addAll(params.personalData.categories)
                            }
                            TAGS -> item.people.tags = params.personalData.tags
                            NOTES -> item.people.notes = params.personalData.notes
                            INVISIBLE_TO_FRIENDS -> item.people.invisibleToFriends = params.personalData.invisibleToFriends
                            EXCLUDE_FROM_ONLINE_COLLECTION -> item.people.excludeOnline = params.personalData.excludeOnline
                            PERSONAL_SORT_TITLE -> item.people.sortTitle = params.personalData.sortTitle
                            PERSONAL_TITLE -> item.people.title = params.personalData.title
                            CONDITION -> item.people.condition = params.personalData.condition
                            LOCATION -> item.people.location = params.personalData.location
                            LENT_TO -> item.people.loan.lentTo = params.personalData.loan.lentTo
                            LENT_DUE -> item.people.loan.dueDate = params.personalData.loan.dueDate
                            PURCHASE_DATE -> item.people.purchaseDate = params.personalData.purchaseDate
                            PURCHASE_PRICE -> item.people.purchasePrice = params.personalData.purchasePrice
                            PURCHASE_CURRENCY -> item.people.purchaseCurrency = params.personalData.purchaseCurrency
                            PURCHASE_PLACE -> item.people.purchasePlace = params.personalData.purchasePlace
                            VALUE_DATE -> item.people.valuePerDate = params.personalData.valuePerDate
                            VALUE_PRICE -> item.people.valuePerAmount = params.personalData.valuePerAmount
                            VALUE_CURRENCY -> item.people.valuePerCurrency = params.personalData.valuePerCurrency
                            PERSONAL_TYPE -> item.people.type = params.personalData.type
                            else -> {
                            }
                        }
                    }
                    // Every branch except the else assigns both variables before they are read
                    // below.
                    var errorText: String?
                    var synchronizedDate: String?
                    when (item.itemType) {
                        MediaType.DISC -> {
                            val request = ApiRequest(ServiceCommand.PostChangeTitleInCollectionExtended)
                            request.addParam("titleid", item.idOnServer)
                            // The whole personal-data object is serialized to XML and posted, not
                            // only the changed columns. The success check comes after postString,
                            // so the post is assumed to have completed by then.
                            request.postString((item as Disc).people.toXmlString(item.idOnServer, item.itemType))

                            if (!request.isSuccessful()) {
                                errorText = request.error
                                synchronizedDate = null
                            } else {
                                @Suppress("UNCHECKED_CAST")
                                val parser = request.responseHandler as GenericApiResponseParser<HashMap<String, String>>
                                val result = parser.result
                                // The server's personal-data timestamp replaces the local one, so
                                // the value saved below matches the server.
                                item.people.personalDataChanged = MediaUtils.parseDate(result["PersonalDataChanged"])
                                synchronizedDate = result["SynchronizedDate"]
                                errorText = null
                            }
                            // For discs only, categories are sent in a second request, and only if
                            // the post succeeded. The list is joined with pipes: ["A", "B"]
                            // becomes "A|B", and an empty list becomes "".
                            if (TextUtils.isEmpty(errorText) && dataFields.contains(CATEGORIES)) {
                                val categoryRequest = ApiRequest(ServiceCommand.ChangeTitleCategories)
                                categoryRequest.addParam("titleid", item.idOnServer)
                                categoryRequest.addParam("categories", item.people.categories.joinToString("|"))

                                categoryRequest.get()

                                if (!categoryRequest.isSuccessful()) {
                                    // A failed category request leaves the post's synchronizedDate
                                    // in place, but the run still ends below because errorText is
                                    // now set.
                                    errorText = categoryRequest.error
                                } else {
                                    @Suppress("UNCHECKED_CAST")
                                    val parser = categoryRequest.responseHandler as GenericApiResponseParser<HashMap<String, String>>
                                    val result = parser.result

                                    // A successful category request overrides the timestamp and
                                    // synchronized date taken from the post.
                                    item.people.personalDataChanged = MediaUtils.parseDate(result["PersonalDataChanged"])
                                    synchronizedDate = result["SynchronizedDate"]
                                    errorText = null
                                }
                            }
                        }
                        MediaType.MOVIE -> {
                            val request = ApiRequest(ServiceCommand.PostChangeMovieInCollectionExtended)
                            request.addParam("movieid", item.idOnServer)
                            // Movies post the same XML form as discs, keyed by movieid, and need
                            // no separate category request.
                            request.postString((item as MovieItem).people.toXmlString(item.idOnServer, item.itemType))

                            if (!request.isSuccessful()) {
                                errorText = request.error
                                synchronizedDate = null
                            } else {
                                @Suppress("UNCHECKED_CAST")
                                val parser = request.responseHandler as GenericApiResponseParser<HashMap<String, String>>
                                val result = parser.result
                                item.people.personalDataChanged = MediaUtils.parseDate(result["PersonalDataChanged"])
                                synchronizedDate = result["SynchronizedDate"]
                                errorText = null
                            }
                        }
                        MediaType.TV_SERIES_EPISODE -> {
                            val request = ApiRequest(ServiceCommand.PostChangeTVEpisodeInCollectionExtended)
                            request.addParam("episodeid", item.idOnServer)
                            // Episodes post to the episode command, keyed by episodeid.
                            request.postString((item as TvSeriesEpisode).people.toXmlString(item.idOnServer, item.itemType))

                            if (!request.isSuccessful()) {
                                errorText = request.error
                                synchronizedDate = null
                            } else {
                                @Suppress("UNCHECKED_CAST")
                                val parser = request.responseHandler as GenericApiResponseParser<HashMap<String, String>>
                                val result = parser.result
                                item.people.personalDataChanged = MediaUtils.parseDate(result["PersonalDataChanged"])
                                synchronizedDate = result["SynchronizedDate"]
                                errorText = null
                            }
                        }
                        MediaType.TV_SERIES -> {
                            val request = ApiRequest(ServiceCommand.PostChangeTVSeriesInCollectionExtendedV2)
                            request.addParam("seriesid", item.idOnServer)
                            // Series use the V2 extended command, keyed by seriesid.
                            request.postString((item as TvSeries).people.toXmlString(item.idOnServer, item.itemType))

                            if (!request.isSuccessful()) {
                                errorText = request.error
                                synchronizedDate = null
                            } else {
                                @Suppress("UNCHECKED_CAST")
                                val parser = request.responseHandler as GenericApiResponseParser<HashMap<String, String>>
                                val result = parser.result
                                item.people.personalDataChanged = MediaUtils.parseDate(result["PersonalDataChanged"])
                                synchronizedDate = result["SynchronizedDate"]
                                errorText = null
                            }
                        }
                        else -> TODO("Not implemented for ${item.itemType}")
                    }
                    // A failed post returns before anything is saved locally, so the database
                    // keeps the values loaded before the edit.
                    if (!TextUtils.isEmpty(errorText)) {
                        finishWith(SyncManager.SyncFinished(false, errorText))
                        return
                    }

                    // Only the columns edited here are saved, plus PERSONAL_DATA_CHANGED. For
                    // example, [NOTES] is saved as [NOTES, PERSONAL_DATA_CHANGED]. WATCHED_EVENTS
                    // was saved separately above.
                    val dataFieldsList = ArrayList<ItemColumn>()
                    dataFieldsList.addAll(dataFields)
                    dataFieldsList.add(PERSONAL_DATA_CHANGED)

                    val saveError = item.serialize(dataFieldsList)
                    if (!TextUtils.isEmpty(saveError)) {
                        finishWith(SyncManager.SyncFinished(false, saveError))
                        return
                    }
                    // An empty or missing synchronized date leaves the stored setting unchanged.
                    if (!TextUtils.isEmpty(synchronizedDate)) {
                        AppSettings.getInstance().setSynchronizedDate(synchronizedDate)
                    }
                }

                // Reload the parent series of an episode from the server
                if (item is TvSeriesEpisode) {
                    // Only the parent's server id is loaded. A null id becomes "", and if the
                    // lookup fails or yields something other than a TvSeries, the cast gives null
                    // and the reload is skipped without error.
                    item.deserialize(arrayListOf(SERIE_ITEM_ID_ON_SERVER))
                    val parentTvSeries = MovieDatabase.resolveItem(item.serieItemIdOnServer
                            ?: "").value as? TvSeries

                    if (parentTvSeries != null) {
                        // The series' country and language settings are loaded first, because the
                        // load request sends them as parameters.
                        parentTvSeries.deserialize(arrayListOf(SETTINGS_LANGUAGE, SETTINGS_COUNTRY))
                        val request = ApiRequest(ServiceCommand.LoadSeriesWithPersonalData)
                        request.addParam("seriesid", parentTvSeries.idOnServer)
                        request.addParam("country", parentTvSeries.settingsCountry.mInnerName)
                        request.addParam("languagecode", parentTvSeries.settingsLanguage.code)
                        request.addParam("loadtype", "Synchronization")
                        request.get()

                        val errorText: String?
                        if (!request.isSuccessful()) {
                            errorText = request.error
                        } else {
                            @Suppress("UNCHECKED_CAST")
                            val parser = request.responseHandler as GenericApiResponseParser<TvSeries?>
                            // Only the listed change-tracking columns of the downloaded series are
                            // saved, so the rest of the local series data is left as is. A null
                            // parse result gives a null errorText and counts as success.
                            errorText = parser.result?.serialize(arrayListOf(DATA_CHANGED, COUNTRY_DATA_CHANGED,
                                    COUNTRY_NEUTRAL_DATA_CHANGED, LANGUAGE_DATA_CHANGED, LANGUAGE_ENGLISH_DATA_CHANGED,

                                    LAST_EPISODE_DATA_CHANGED, LAST_EPISODE_COUNTRY_DATA_CHANGED, LAST_EPISODE_NEUTRAL_COUNTRY_DATA_CHANGED,

                                    LAST_EPISODE_LANGUAGE_DATA_CHANGED, LAST_EPISODE_LANGUAGE_ENGLISH_DATA_CHANGED,

                                    LAST_EPISODE_ADDED, LAST_EPISODE_PERSONAL_DATA_CHANGED))
                        }
                        if (!TextUtils.isEmpty(errorText)) {
                            finishWith(SyncManager.SyncFinished(false, errorText))
                            return
                        }
                    }
                }

                // The index is zero-based: with 3 ids, finishing the first item reports (0, 3).
                SyncManager.removeDeletingItem(params.itemIds[i])
                SyncManager.notifyItemSynced(i, params.itemIds.size)

                // A stop is honoured even after the last item, in which case finishCancelled runs
                // instead of the success result.
                if (SyncManager.isStopped) {
                    finishCancelled()
                    return
                }
            }
            // Reached only when every id has been processed without error or stop.
            finishWith(SyncManager.SyncFinished(true, null))
        } catch (e: Exception) {
            // This also catches the exceptions from non-null assertions and casts above, reporting
            // the exception's message as the error.
            finishWith(SyncManager.SyncFinished(false, e.message))
        }
    }

    /**
     * Unlike finishWith, this sends no final progress call and clears the stop flag. It reports
     * SyncFinished(true, null) to listeners.
     */
    private fun finishCancelled() {
        SyncManager.status = SyncManager.SyncStatus.IDLE
        SyncManager.personalDataTask = null
        SyncManager.clearStopped()
        SyncManager.notifyDataSynced(SyncManager.SyncFinished(true, null), params)
    }

    /**
     * Final progress is reported with equal done and total counts. Status and task reference are
     * reset before listeners get the result, so a listener reading SyncManager during
     * notifyDataSynced sees it idle.
     */
    private fun finishWith(result: SyncManager.SyncFinished) {
        SyncManager.notifyItemSynced(1000, 1000)
        SyncManager.status = SyncManager.SyncStatus.IDLE
        SyncManager.personalDataTask = null
        SyncManager.notifyDataSynced(result, params)
    }
}
