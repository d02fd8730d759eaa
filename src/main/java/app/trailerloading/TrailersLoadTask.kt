/*
 * Settings are read on the main thread in onPreExecute and kept in the country and tab fields,
 * which doInBackground then uses to build one ListMoviesByPeriod request. onPreExecute also
 * switches the fragment to its loading view. onPostExecute either replaces the fragment's trailer
 * list and reloads it, or shows the request's error.
 */
package app.trailerloading

import android.os.AsyncTask
import android.view.View
import api.request.ApiRequest
import api.request.ServiceCommand
import app.core.AppSettings
import app.model.Country
import app.model.MovieItem
import app.trailers.TrailersListFragment
import app.trailers.TrailersListFragment.TrailersTab
import app.xml.GenericApiResponseParser
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Loads the trailers list: the service's movies of the chosen tab's period (CURRENT: the last
 * days up to today; COMING_SOON: from tomorrow on) for the trailers country and its first
 * language. The fragment is held weakly; the task clears itself from the fragment when done.
 */
class TrailersLoadTask(private val fragmentWeakRef: WeakReference<TrailersListFragment>) : AsyncTask<Void, Void, ApiRequest>() {

    /**
     * These defaults are always overwritten in onPreExecute before doInBackground reads them.
     */
    private var country: Country = AppSettings.usCountry
    private var tab = TrailersTab.CURRENT

    override fun onPreExecute() {
        super.onPreExecute()
        val settings = AppSettings.getInstance()
        country = Country.fromName(settings.preferences.getString("TrailersCountry", AppSettings.usCountry.getName()))
        // The preference holds the tab's ordinal, so reordering TrailersTab changes which tab a
        // saved value selects.
        tab = TrailersTab.values()[settings.preferences.getInt("trailersCheckedButton", TrailersTab.CURRENT.ordinal)]
        val fragment = fragmentWeakRef.get() ?: return
        fragment.getTrailersList()?.visibility = View.GONE
        fragment.getEmptyPlaceholder()?.visibility = View.GONE
        fragment.getLoadingPlaceholder()?.visibility = View.VISIBLE
    }

    override fun doInBackground(vararg params: Void): ApiRequest {
        // Locale.US keeps the dates as yyyy-MM-dd with ASCII digits whatever the device locale.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val from = Calendar.getInstance()
        val to = Calendar.getInstance()
        // For today D, COMING_SOON asks for D+1 to D+60 and CURRENT asks for D−60 to D.
        if (tab == TrailersTab.COMING_SOON) {
            from.add(Calendar.DAY_OF_YEAR, 1)
            to.add(Calendar.DAY_OF_YEAR, PERIOD_DAYS)
        } else {
            from.add(Calendar.DAY_OF_YEAR, -PERIOD_DAYS)
        }

        val request = ApiRequest(ServiceCommand.ListMoviesByPeriod)
        request.addParam("country", country.mInnerName)
        request.addParam("datefrom", format.format(from.time))
        request.addParam("dateto", format.format(to.time))
        // A country with no languages sends an empty language code.
        request.addParam("languagecode", if (country.languages.isNotEmpty()) country.languages[0].code else "")
        request.get()
        return request
    }

    override fun onPostExecute(request: ApiRequest) {
        super.onPostExecute(request)
        val fragment = fragmentWeakRef.get() ?: return
        // The task reference is cleared before the usability checks, so a new load can start even
        // when this result is dropped.
        fragment.setTrailersTask(null)
        if (fragment.activity == null || fragment.isUnusable) return
        if (request.isSuccess()) {
            @Suppress("UNCHECKED_CAST")
            val movies = (request.responseHandler as GenericApiResponseParser<ArrayList<MovieItem>>).getResult()
            // The list is cleared first, so a null result leaves it empty and reloadTrailers shows
            // no trailers.
            fragment.getTrailers().clear()
            if (movies != null) fragment.getTrailers().addAll(movies)
            fragment.reloadTrailers()
        } else {
            fragment.showError(request.errorMessage)
        }
    }

    companion object {
        /** How many days each tab's period covers. */
        const val PERIOD_DAYS = 60
    }
}
