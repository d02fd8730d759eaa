/*
 * Shares one collection item to Facebook as a link post whose URL is the item's cover or poster
 * image and whose quote is its title with type, year or air date. The task follows AsyncTask
 * order: onPreExecute shows a wait message on the UI thread, doInBackground resolves the item,
 * fetches an image URL from the server and builds the quote, and onPostExecute builds
 * ShareLinkContent and opens a ShareDialog. The imageUri and quote fields carry the background
 * results to onPostExecute. The share callbacks and the failure path clear the wait message and
 * run onDone, either directly or once an error dialog is dismissed.
 */
package app.facebook

import android.content.DialogInterface
import android.net.Uri
import android.os.AsyncTask
import android.text.TextUtils

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity

import api.request.ApiRequest
import api.request.ServiceCommand

import app.core.LocalizedStrings
import app.database.MovieDatabase
import app.model.BaseCollectionItem
import app.model.CoverInfo
import app.model.MovieCovers
import app.model.Disc
import app.model.ItemColumn
import app.model.MediaType2
import app.model.MovieItem as Movie
import app.model.Poster
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.xml.GenericApiResponseParser

import social.SocialShare

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The activity is held only weakly, so each use goes through get() with a null check and is
 * skipped if the activity has been collected; itemId names the item to resolve and onDone may be
 * null.
 */
class FacebookShareTask(
        private val activityWeakRef: WeakReference<MainBaseActivity>,
        private val event: SocialShare.ShareEvent,
        private val itemId: String,
        private val onDone: Runnable?
) : AsyncTask<Unit, Unit, Unit>() {

    /**
     * Set in doInBackground and read in onPostExecute; stays null if no image URL was found or the
     * background step threw.
     */
    private var imageUri: Uri? = null
    /**
     * Caption passed to ShareLinkContent; null or empty means no quote is set.
     */
    private var quote: String? = null

    /**
     * Builds the caption from fields loaded by deserialize in doInBackground, chosen by item type;
     * returns null for other types or when none of the needed fields has a value.
     */
    private fun buildQuote(item: BaseCollectionItem): String? {
        when (item.itemType) {
            MediaType2.DISC -> {
                val disc = item as Disc
                val type = disc.discItemType.label
                val year: String? = if (disc.hasProductionYear()) disc.productionYear.toString() else null
                // With title "Alien", type "Blu-ray" and year 1979 this gives "Alien (Blu-ray,
                // 1979)"; no year gives "Alien (Blu-ray)"; no type gives just "Alien" even with a
                // year; no title gives "Blu-ray, 1979" or "Blu-ray"; no title and no type gives
                // null.
                return if (!TextUtils.isEmpty(item.sortTitle))
                    if (!TextUtils.isEmpty(type))
                        if (!TextUtils.isEmpty(year))
                            "${item.sortTitle} ($type, $year)"
                        else
                            "${item.sortTitle} ($type)"
                    else
                        item.sortTitle.toString()
                else if (!TextUtils.isEmpty(type))
                    if (!TextUtils.isEmpty(year)) "$type, $year" else type.toString()
                else null
            }
            MediaType2.MOVIE -> {
                val movie = item as Movie
                // Title plus production year in parentheses, e.g. "Alien (1979)"; without a title
                // the result is null even if a year exists.
                return if (!TextUtils.isEmpty(item.sortTitle)) if (movie.hasProductionYear()) "${item.sortTitle} (${movie.productionYear})" else item.sortTitle.toString() else null
            }
            MediaType2.TV_SERIES -> {
                // The formatter uses English whatever the device locale, so a date renders like
                // "March 5, 2004", prefixed by LocalizedStrings.aired.
                val dateFor = SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH)
                val series = item as TvSeries
                return if (!TextUtils.isEmpty(item.sortTitle)) {
                    // With a title, the first-aired date is appended in parentheses when known;
                    // otherwise the bare title is returned.
                    series.countryFirstAired?.let {
                        "${item.sortTitle} (${LocalizedStrings.aired} ${dateFor.format(it)})"
                    } ?: item.sortTitle.toString()
                }
                else {
                    val series = item as TvSeries
                    // Without a title only the aired text is returned, or null if the date is
                    // missing too.
                    series.countryFirstAired?.let {
                        "${LocalizedStrings.aired} ${dateFor.format(it)}"
                    }
                }
            }
            MediaType2.TV_SERIES_EPISODE -> {
                val dateFor = SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH)
                val episode = item as TvSeriesEpisode
                // Same layout as for series, but based on the episode's originalFirstAired instead
                // of countryFirstAired.
                return if (!TextUtils.isEmpty(item.sortTitle)) {
                    episode.originalFirstAired?.let {
                        "${item.sortTitle} (${LocalizedStrings.aired} ${dateFor.format(it)})"
                    } ?: item.sortTitle.toString()
                }
                else {
                    val episode = item as TvSeriesEpisode
                    episode.originalFirstAired?.let {
                        "${LocalizedStrings.aired} ${dateFor.format(it)}"
                    }
                }
            }
            else -> return null
        }
    }

    /**
     * Sends a server request for the item's type, reads the result right after get(), and returns
     * the chosen image as a Uri; returns null when the request fails, the type is not handled, or
     * no non-empty URL is found.
     */
    private fun loadImageUri(item: BaseCollectionItem): Uri? {
        when (item.itemType) {
            MediaType2.DISC -> {
                val qry = ApiRequest(ServiceCommand.LoadDiscTitleCovers)
                qry.addParam("titleid", item.idOnServer)
                qry.get()
                if (qry.isSuccessful()) {
                    val covers = (qry.getResponseHandler() as GenericApiResponseParser<MovieCovers>).result
                    // Only the full-size cover is considered; a missing entry or empty URL falls
                    // through to the final null.
                    val url = covers.covers[CoverInfo.CoverSize.FULL_SIZE]?.url
                    if (!TextUtils.isEmpty(url)) {
                        return Uri.parse(covers.covers[CoverInfo.CoverSize.FULL_SIZE]?.url ?: "")
                    }
                }
            }
            MediaType2.MOVIE -> {
                val qry = ApiRequest(ServiceCommand.LoadMoviePoster)
                qry.addParam("movieid", item.idOnServer)
                // Movie posters are requested in the item's settings language, so the cast to
                // Movie relies on itemType being MOVIE.
                qry.addParam("languagecode", (item as Movie).settingsLanguage.code)
                qry.get()
                if (qry.isSuccessful()) {
                    val responseHandler = qry.getResponseHandler() as GenericApiResponseParser<ArrayList<Poster>>
                    val posters: ArrayList<Poster> = responseHandler.result
                    var selectedPoster: Poster? = null
                    // The first user-selected poster wins outright; otherwise the highest rating
                    // wins, and ties keep the earlier poster because the comparison is strict. For
                    // example, ratings 3, 7, 7 with none selected choose the first 7.
                    var rating = Int.MIN_VALUE
                    for (poster in posters) {
                        if (poster.isUserSelected) {
                            selectedPoster = poster
                            break
                        }
                        else if (poster.rating > rating) {
                            rating = poster.rating
                            selectedPoster = poster
                        }
                    }
                    // The loop leaves nothing chosen only when the list is empty or every rating
                    // equals Int.MIN_VALUE; in the latter case the first poster is used.
                    if (selectedPoster == null && posters.isNotEmpty()) selectedPoster = posters[0]
                    if (selectedPoster != null) {
                        // A chosen poster with an empty file path yields no image; no other poster
                        // is tried.
                        if (!TextUtils.isEmpty(selectedPoster.file)) {
                            return Uri.parse(selectedPoster.file)
                        }
                    }
                }
            }
            MediaType2.TV_SERIES -> {
                val qry = ApiRequest(ServiceCommand.LoadSeriePoster)
                qry.addParam("seriesid", item.idOnServer)
                // Same poster selection as for movies, applied to the series poster list.
                qry.addParam("languagecode", (item as TvSeries).settingsLanguage.code)
                qry.get()
                if (qry.isSuccessful()) {
                    val responseHandler = qry.getResponseHandler() as GenericApiResponseParser<ArrayList<Poster>>
                    val posters: ArrayList<Poster> = responseHandler.result
                    var selectedPoster: Poster? = null
                    var rating = Int.MIN_VALUE
                    for (poster in posters) {
                        if (poster.isUserSelected) {
                            selectedPoster = poster
                            break
                        }
                        else if (poster.rating > rating) {
                            rating = poster.rating
                            selectedPoster = poster
                        }
                    }
                    if (selectedPoster == null && posters.isNotEmpty()) selectedPoster = posters[0]
                    if (selectedPoster != null) {
                        if (!TextUtils.isEmpty(selectedPoster.file)) {
                            return Uri.parse(selectedPoster.file)
                        }
                    }
                }
            }
            MediaType2.TV_SERIES_EPISODE -> {
                val qry = ApiRequest(ServiceCommand.LoadEpisodeImage)
                // Episode images take no language parameter, unlike movies and series.
                qry.addParam("episodeid", item.idOnServer)
                qry.get()
                if (qry.isSuccessful()) {
                    val responseHandler = qry.getResponseHandler() as GenericApiResponseParser<ArrayList<Poster>>
                    val posters: ArrayList<Poster> = responseHandler.result
                    var selectedPoster: Poster? = null
                    var rating = Int.MIN_VALUE
                    for (poster in posters) {
                        if (poster.isUserSelected) {
                            selectedPoster = poster
                            break
                        }
                        else if (poster.rating > rating) {
                            rating = poster.rating
                            selectedPoster = poster
                        }
                    }
                    if (selectedPoster == null && posters.isNotEmpty()) selectedPoster = posters[0]
                    if (selectedPoster != null) {
                        if (!TextUtils.isEmpty(selectedPoster.file)) {
                            return Uri.parse(selectedPoster.file)
                        }
                    }
                }
            }
            else -> return null
        }
        // Reached when a handled type's request failed or produced no usable URL.
        return null
    }

    /**
     * Runs on a background thread. It resolves the item by id, loads only the columns that
     * buildQuote and loadImageUri read, then fills imageUri and quote. Any exception is caught, so
     * onPostExecute still runs and shares whatever was set.
     */
    override fun doInBackground(vararg params: Unit?) {
        try {
            val item = MovieDatabase.instance.resolveItem(itemId)
            item.hasError()
            // A null value throws here and is caught below, leaving both fields null.
            val collectionItem = item.value!!
            collectionItem.deserialize(arrayListOf(
                    ItemColumn.TITLE,
                    ItemColumn.DISC_TYPES,
                    ItemColumn.PRODUCTION_YEAR,
                    ItemColumn.COUNTRY_FIRST_AIRED,
                    ItemColumn.ORIGINAL_FIRST_AIRED,
                    ItemColumn.SETTINGS_LANGUAGE,
                    ItemColumn.SETTINGS_COUNTRY
            ))
            // The image is loaded first; if that throws, quote also stays null because buildQuote
            // is never reached.
            imageUri = loadImageUri(collectionItem)
            quote = buildQuote(collectionItem)
        }
        catch (e: Exception) {
        }
    }

    /**
     * Runs on the UI thread before doInBackground starts.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        try {
            // The message stays up until a share callback or a failure in onPostExecute dismisses it.
            activityWeakRef.get()?.showProgressMessage(activityWeakRef.get()?.getString(R.string.wait_facebook))
        }
        catch (e: Exception) {
        }
    }

    override fun onPostExecute(result: Unit?) {
        super.onPostExecute(result)
        try {
            val builder = ShareLinkContent.Builder()
            // The image URL itself becomes the shared link; without one, a fixed Facebook URL is
            // shared instead.
            if (imageUri != null)
                builder.setContentUrl(imageUri!!)
            else
                builder.setContentUrl(Uri.parse("https://www.facebook.com/example/"))
            // The quote is attached only when it is non-empty.
            if (!TextUtils.isEmpty(quote))
                builder.setQuote(quote)
            val shareContent: ShareContent<*,*> = builder.build()
            // Each share puts a new CallbackManager into SocialShare, replacing any earlier one,
            // and the dialog's callback is registered on this one.
            SocialShare.callbackManager = CallbackManager.Factory.create()
            val shareDialog = ShareDialog(activityWeakRef.get())
            shareDialog.registerCallback(SocialShare.callbackManager!!, object : FacebookCallback<Sharer.Result> {
                // Success and cancel are handled alike: clear the wait message and continue with
                // onDone.
                override fun onSuccess(result: Sharer.Result?) {
                    activityWeakRef.get()?.dismissProgress()
                    onDone?.run()
                }

                override fun onCancel() {
                    activityWeakRef.get()?.dismissProgress()
                    onDone?.run()
                }

                // On error, onDone runs only after the user dismisses the error dialog; if the
                // activity is gone, neither the dialog nor onDone happens.
                override fun onError(error: FacebookException) {
                    activityWeakRef.get()?.dismissProgress()
                    activityWeakRef.get()?.showErrorWithDismiss(error.message ?: "Unknown facebook error.", DialogInterface.OnDismissListener {
                        onDone?.run()
                    })
                }
            })
            shareDialog.show(shareContent)
        }
        catch (e: Exception) {
            // Any failure while building or showing the share dialog clears the wait message set
            // in onPreExecute and shows the exception message, running onDone after that dialog is
            // dismissed.
            activityWeakRef.get()?.dismissProgress()
            activityWeakRef.get()?.showErrorWithDismiss(e.message, DialogInterface.OnDismissListener {
                onDone?.run()
            })
        }
    }
}
