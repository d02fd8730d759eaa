/*
 * Loads disc releases for the week picked in a releases list fragment. onPreExecute shows the
 * loading placeholder, refreshes the week range, clears the list and captures the week's dates.
 * doInBackground formats those dates as yyyy-MM-dd, adds country and disc type from preferences,
 * runs the request and appends parsed discs into the fragment's list from the worker thread.
 * onPostExecute then refreshes the list or shows an error, unless setCancelled marked the task.
 */
package app.releases2

import android.os.AsyncTask
import android.view.View
import app.core.AppSettings
import app.model.Country
import app.model.Disc
import app.model.MediaFormat
import app.releases.ReleasesListFragment
import app.settings.PreferenceKey
import app.util.ErrorDialog
import app.xml.GenericApiResponseParser
import api.request.ApiRequest
import api.request.ServiceCommand
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReleasesLoadTask(private val fragmentWeakRef: WeakReference<ReleasesListFragment>) : AsyncTask<Void, Void, ApiRequest>() {

    /**
     * Both dates are set in onPreExecute, which runs before doInBackground, and must be non-null
     * for the formatting there.
     */
    private var startDate: Date? = null
    private var endDate: Date? = null
    /**
     * This flag is checked only in onPostExecute; it does not stop the request already in flight.
     */
    private var cancelled = false

    override fun doInBackground(vararg params: Void): ApiRequest {
        val sdf1 = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val releasesFirstDayString = sdf1.format(startDate)
        val releasesLastDayString = sdf1.format(endDate)

        // Falls back to the app's default country when no selection is stored.
        val selectedCountry = AppSettings.getInstance().preferences.getString("ReleasesCountry", AppSettings.defaultCountry.mInnerName)
        val country = Country.fromName(selectedCountry)

        val discType = MediaFormat.LOOKUP.fromLabel(AppSettings.getInstance().preferences.getString(PreferenceKey.RELEASES_DISC_TYPE.name, MediaFormat.UNDEFINED.label))

        val apiCall = ApiRequest(ServiceCommand.ListDiscTitlesByPeriod)
        apiCall.addParam("type", discType.label)
        apiCall.addParam("country", country.mInnerName)
        apiCall.addParam("datefrom", releasesFirstDayString)
        apiCall.addParam("dateto", releasesLastDayString)
        apiCall.addParam("results", MyMoviesApp.versionStringRes.toString())
        apiCall.get()
        val responseParser: GenericApiResponseParser<ArrayList<Disc>>

        if (apiCall.hasError()) {
            responseParser = apiCall.responseHandler as GenericApiResponseParser<ArrayList<Disc>>
            val result = responseParser.result
            // This mutates the fragment's list from the worker thread; nothing is added once the
            // fragment is collected.
            fragmentWeakRef.get()?.releases?.addAll(result)
        }
        return apiCall
    }

    override fun onPostExecute(apiCall: ApiRequest) {
        super.onPostExecute(apiCall)
        // All UI is skipped if the task was cancelled, the activity is gone or finishing, or the
        // fragment reports itself unusable.
        if (cancelled) return
        val activity = fragmentWeakRef.get()?.activity
        if (activity == null || activity.isFinishing) return
        if (fragmentWeakRef.get()?.isUnusable == true) return
        if (apiCall.hasError()) {
            fragmentWeakRef.get()?.refreshList()
        } else {
            ErrorDialog(fragmentWeakRef.get()?.activity, apiCall.errorMessage)
            fragmentWeakRef.get()?.showEmptyState(apiCall.errorMessage)
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        // If the fragment has been collected, ?. yields null and !! throws, so this task must
        // start while the fragment is alive.
        fragmentWeakRef.get()?.emptyPlaceholder!!.setVisibility(View.GONE)
        fragmentWeakRef.get()?.getReleaseList()!!.setVisibility(View.GONE)
        fragmentWeakRef.get()?.loadingPlaceholder!!.setVisibility(View.VISIBLE)
        fragmentWeakRef.get()?.weekSelector?.updateWeekDateRange()
        fragmentWeakRef.get()?.releases?.clear()

        // The range is read after updateWeekDateRange so the request uses the refreshed week.
        startDate = fragmentWeakRef.get()?.weekSelector?.state?.weekStartDate
        endDate = fragmentWeakRef.get()?.weekSelector?.state?.weekEndDate
    }

    fun setCancelled(cancelled: Boolean) {
        this.cancelled = cancelled
    }
}
