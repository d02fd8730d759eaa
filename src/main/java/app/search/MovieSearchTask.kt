/*
 * Searches titles through the API on a background thread and fills the fragment's item list with
 * the results that pass the parental-control rating check. onPreExecute shows the loading bar and
 * hides the results and the placeholder. doInBackground performs the request. onPostExecute runs
 * on the main thread: it detaches the task from the fragment, refills the items and then shows
 * either the results or an error dialog with the empty state. The fragment is held through a weak
 * reference, so each step skips its work once the fragment is gone.
 */
package app.search

import android.os.AsyncTask
import android.view.View
import api.request.ApiRequest
import api.request.ServiceCommand
import app.xml.GenericApiResponseParser
import app.core.AppSettings
import app.model.BaseCollectionItem
import app.model.Disc
import app.model.MediaType2
import app.model.MovieItem
import app.model.TvSeries
import app.util.ErrorDialog
import java.lang.ref.WeakReference

class MovieSearchTask(
  private val fragmentRef: WeakReference<IntentKeys>,
  private val title: String?) : AsyncTask<Void, Void, ApiRequest>() {

  /**
   * An item passes when its rating is known (not 0 or -1) or unrated titles are allowed, and the
   * rating is at most the maximum. With the default maximum of 8, a rating of 5 passes, 10 fails,
   * and 0 passes only when unrated titles are allowed. With no fragment, every item passes.
   */
  private fun isAllowedByParentalControls(movieItem: BaseCollectionItem): Boolean {
    val fragment = fragmentRef.get()
      ?: return true
    if (AppSettings.getInstance().isParentalControlsBlocking) {
      return true
    }
    // Unrated titles are allowed unless the setting is off.
    val allowUnratedMovies = AppSettings.getInstance().defaultPreferences
        .getBoolean("key_parental_controls_allow_unrated", true)
    val parentalControlsMaxRatingForPreview = AppSettings.getInstance().preferences
        .getInt("key_parental_controls_rating_for_titles", 8)
    when (movieItem.itemType) {
      MediaType2.DISC -> {
        val disc = movieItem as Disc
        return ((disc.parentalRating.value != 0
          && disc.parentalRating.value != -1
          || allowUnratedMovies) && disc.parentalRating.value <= parentalControlsMaxRatingForPreview)
      }
      MediaType2.MOVIE -> {
        val movie = movieItem as MovieItem
        return ((movie.parentalRating.value != 0
          && movie.parentalRating.value != -1
          || allowUnratedMovies) && movie.parentalRating.value <= parentalControlsMaxRatingForPreview)
      }
      MediaType2.TV_SERIES -> {
        val serie = movieItem as TvSeries
        return ((serie.parentalRating.value != 0
          && serie.parentalRating.value != -1
          || allowUnratedMovies) && serie.parentalRating.value <= parentalControlsMaxRatingForPreview)
      }
      else -> TODO("Implement for " + movieItem.itemType)
    }
  }

  override fun doInBackground(vararg params: Void): ApiRequest {
    // Search titles through the API
    val apiCall = ApiRequest(ServiceCommand.SearchMovieByTitleV2)
    // A null title is sent as an empty parameter rather than being left out.
    apiCall.addParam("title", if (title == null) "" else title)
    apiCall.get()
    // The same request object carries the success flag, the parsed response and the error message
    // to onPostExecute.
    return apiCall
  }

  override fun onPostExecute(apiCall: ApiRequest) {
    super.onPostExecute(apiCall)
    val fragment = fragmentRef.get() ?: return
    // Drops the fragment's reference to this finished task.
    fragment.searchTask = null
    // The list is cleared first so titles from an earlier search do not remain among the new
    // results. It is changed here, on the main thread that shows it.
    fragment.items.clear()
    if (apiCall.isSuccessful()) {
      // The cast is unchecked and relies on this command's parser producing a list of movies.
      val responseParser = apiCall.responseHandler as GenericApiResponseParser<ArrayList<MovieItem>>
      val resultList = responseParser.result
      for (movie in resultList) {
        if (isAllowedByParentalControls(movie)) {
          fragment.items.add(movie)
        }
      }
    }
    // The items are filled even when the activity is gone. Only the screen updates below are
    // skipped.
    if (fragment.activity == null) {
      return
    }

    // If the activity has not finished than display the result
    if (!(fragment.activity != null && fragment.activity!!.isFinishing)
      && !fragment.isRemoving) {
      if (apiCall.isSuccessful()) {
        fragment.onSearchFinished()
      } else {
        // Report error to user and display retry button
        ErrorDialog(fragment.activity, apiCall.errorMessage)
        // The previous results were already cleared, so the empty state reflects an empty list.
        fragment.showEmptyState()
      }
    }
  }

  override fun onPreExecute() {
    super.onPreExecute()

    fragmentRef.get()?.loadingBar?.visibility = View.VISIBLE
    fragmentRef.get()?.resultContainer?.visibility = View.GONE
    fragmentRef.get()?.emptyPlaceholder?.visibility = View.GONE
    fragmentRef.get()?.loadingBar?.visibility = View.VISIBLE
  }
}
