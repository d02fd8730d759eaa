/*
 * Runs a search request off the main thread, keeps only the results that pass a parental-rating
 * check, and puts them in the fragment's result list. onPreExecute switches the fragment's views
 * to a loading state. doInBackground clears the list, performs the request and reads the parser's
 * result according to the command. onPostExecute clears the fragment's task reference, then either
 * shows an error dialog with the empty placeholder or tells the fragment the results are ready.
 * The fragment is held only through a weak reference, so every step copes with it being gone.
 */
package app.search3

import android.os.AsyncTask
import android.view.View
import api.request.ApiRequest
import api.request.ServiceCommand
import app.core.AppSettings
import app.model.Disc
import app.model.BaseCollectionItem as Item
import app.model.MediaType2
import app.model.MovieItem as Movie
import app.model.TvSeries
import app.util.ErrorDialog
import app.xml.GenericApiResponseParser
import java.lang.ref.WeakReference

class SearchResultsTask(
        private val fragmentWeakRef: WeakReference<SearchItemFragment>,
        private val apiCall: ApiRequest
) : AsyncTask<Void, Void, ApiRequest>() {

    /**
     * The request object itself is returned on both the failure and success paths, so
     * onPostExecute reads success and the error message from it.
     */
    override fun doInBackground(vararg params: Void): ApiRequest {

        val fragment = fragmentWeakRef.get()
        // The list is cleared before the request runs, so a failed request leaves it empty rather
        // than still holding the previous search's results.
        fragment?.searchResults?.clear()

        apiCall.get()
        if (!apiCall.isSuccessful()) {
            return apiCall
        }

        when (apiCall.command) {
            ServiceCommand.SearchSeries -> {
                // This relies on the request for this command having been built with a parser
                // whose result is a list of series.
                val responseHandler: GenericApiResponseParser<ArrayList<TvSeries>> = apiCall.responseHandler as GenericApiResponseParser<ArrayList<TvSeries>>
                val items = responseHandler.result
                for (item in items) {
                    if (isAllowedByRating(item)) {
                        fragment?.searchResults?.add(item)
                    }
                }
            }

            // Searches by barcode and by title both yield a list of discs, so they share one
            // branch.
            ServiceCommand.SearchDiscTitleByBarcodeV2,
            ServiceCommand.SearchDiscTitleByTitleV2 -> {
                val responseHandler: GenericApiResponseParser<ArrayList<Disc>> = apiCall.responseHandler as GenericApiResponseParser<ArrayList<Disc>>
                val items = responseHandler.result
                for (item in items) {
                    if (isAllowedByRating(item)) {
                        fragment?.searchResults?.add(item)
                    }
                }
            }

            ServiceCommand.SearchMovieByTitleV2 -> {
                val responseHandler: GenericApiResponseParser<ArrayList<Movie>> = apiCall.responseHandler as GenericApiResponseParser<ArrayList<Movie>>
                val results = responseHandler.result
                for (item in results) {
                    if (isAllowedByRating(item)) {
                        fragment?.searchResults?.add(item)
                    }
                }
            }

            else -> {
                TODO("Implement for ${apiCall.command}")
            }
        }

        return apiCall
    }

    override fun onPreExecute() {
        super.onPreExecute()

        // Hide views
        fragmentWeakRef.get()?.searchSettingsContainer?.visibility = View.GONE
        // Each view is reached through a fresh read of the weak reference, so any line is simply
        // skipped once the fragment is gone.
        fragmentWeakRef.get()?.searchResultContainer?.visibility = View.VISIBLE
        fragmentWeakRef.get()?.searchResultList?.visibility = View.GONE
        fragmentWeakRef.get()?.emptyPlaceholder?.visibility = View.GONE

        // Display progress bar
        fragmentWeakRef.get()?.loadingBar?.visibility = View.VISIBLE
    }

    override fun onPostExecute(apiCall: ApiRequest) {
        super.onPostExecute(apiCall)

        // Call back
        val fragment: SearchItemFragment? = fragmentWeakRef.get() ?: return
        // The task reference is cleared before the activity checks below, so the fragment stops
        // pointing at this task even when the results are thrown away.
        fragment!!.currentSearchTask = null

        fragment.getActivity() ?: return
        val activity = fragment.getActivity()
        // Results are dropped while the activity is finishing or the fragment reports itself
        // unusable, so no dialog or list update reaches a closing screen.
        if (activity!!.isFinishing || fragment.isUnusable) {
            return
        }

        if (!apiCall.isSuccessful()) {
            ErrorDialog(fragment.getActivity(), apiCall.errorMessage)
            fragment.showEmptyPlaceholder()
        } else {
            fragment.onSearchResultsReady()
        }
    }

    private fun isAllowedByRating(item: Item) : Boolean{

        // With no fragment the item is allowed, because the choice between the series and titles
        // preference keys depends on the fragment's item type.
        val fragment: SearchItemFragment? = fragmentWeakRef.get() ?: return true

        // no rating filtering - allow everything
        if(AppSettings.getInstance().isParentalControlsDisabled){
            return true
        }

        // if disc/movie/series unrated allow?
        val parentalControlsDefaultRatingIsAdult = AppSettings.getInstance().defaultPreferences.getBoolean("key_parental_controls_allow_unrated", true)

        // get users requested parental ratings
        val parentalControlsRatingIfDefinedKey: String = if(fragment!!.itemType==MediaType2.TV_SERIES) {
            "key_parental_controls_rating_for_series"
        } else {
            "key_parental_controls_rating_for_titles"
        }
        // The maximum rating falls back to 8 when none is stored, and it is read from a different
        // preferences object than the unrated flag.
        val parentalControlsMaxRatingNumber = AppSettings.getInstance().preferences.getInt(parentalControlsRatingIfDefinedKey, 8)

        // parentalControls is enabled - do rating checking

        var ratedOK = false
        // Because && binds tighter than ||, the test is (rated or unrated allowed) and value <=
        // max, with both 0 and -1 counted as unrated. With max 8: value 5 passes; value 12 fails
        // whatever the flag says; value 0 with the flag false fails; value -1 with the flag true
        // passes.
        when(item.itemType){
            MediaType2.MOVIE -> {

                val mi = item as Movie
                if ( ( mi.parentalRating.value != 0
                        && mi.parentalRating.value != -1     // -1= unrated
                        || parentalControlsDefaultRatingIsAdult
                        ) && mi.parentalRating.value <= parentalControlsMaxRatingNumber
                ) {
                    // rated (or unrated and allowed) and below users threshold = ok!
                    ratedOK = true
                } else {
                    // so filter out!
                    ratedOK = false
                }
            }

            // Series and discs below use the same test as movies, against the same threshold.
            MediaType2.TV_SERIES -> {

                val mi = item as TvSeries
                if ( ( mi.parentalRating.value != 0
                        && mi.parentalRating.value != -1     // -1= unrated
                        || parentalControlsDefaultRatingIsAdult
                        ) && mi.parentalRating.value <= parentalControlsMaxRatingNumber
                ) {
                    // rated (or unrated and allowed) and below users threshold = ok!
                    ratedOK = true
                } else {
                    // so filter out!
                    ratedOK = false
                }
            }

            MediaType2.DISC -> {

                val mi = item as Disc
                if ( ( mi.parentalRating.value != 0
                        && mi.parentalRating.value != -1     // -1= unrated
                        || parentalControlsDefaultRatingIsAdult
                        ) && mi.parentalRating.value <= parentalControlsMaxRatingNumber
                ) {
                    // rated (or unrated and allowed) and below users threshold = ok!
                    ratedOK = true
                } else {
                    // so filter out!
                    ratedOK = false
                }
            }

            else -> TODO("Implement for ${item.itemType}")
        }

        // Stays false for any item that did not satisfy its branch's test.
        return ratedOK
    }
}
