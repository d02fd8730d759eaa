/*
 * Fetches the user's points and the feature's grace period end from the server, caches them in
 * preferences and then asks the statistics fragment to redraw. onPreExecute swaps the charts for a
 * placeholder. doInBackground runs the request and writes all values in one preferences edit,
 * together with the current date string. onPostExecute shows any non-empty error text on the host
 * activity and calls populateStatistics in either case.
 */
package statistics2

import android.os.AsyncTask
import android.text.TextUtils
import android.view.View

import api.request.ApiRequest
import api.request.ServiceCommand

import app.core.AppSettings
import app.core.MediaUtils
import app.settings.PreferenceKey
import app.xml.GenericApiResponseParser

import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity

import java.lang.ref.WeakReference

import statistics.StatisticsFragment

internal class PointsAndGraceTask internal constructor(private val fragmentWeakRef: WeakReference<StatisticsFragment>) :
    AsyncTask<Unit, Unit, String?>() {
    override fun doInBackground(vararg params: Unit?): String? {
        val request = ApiRequest(ServiceCommand.CheckUserPointsAndGraceForFeature)
        request.addParam("featurename", "Android3Statistics")
        request.get()
        // When hasError() is false, the request's errorMessage is returned. The else branch stores
        // the parsed values and returns an empty string, which onPostExecute treats as no error.
        if (!request.hasError()) {
            return request.errorMessage
        } else {
            val parser = request.responseHandler as GenericApiResponseParser<HashMap<String, String>>
            val item = parser.getResult()
            // Each points value falls back to 0 when its key is missing or not an integer, so "12"
            // gives 12 while "12a" or an absent key gives 0.
            val userPoints = item["UserPoints"]?.toIntOrNull() ?: 0
            val userMonthPoints = item["UserPointsMonth"]?.toIntOrNull() ?: 0
            val userYearPoints = item["UserPointsYear"]?.toIntOrNull() ?: 0
            // Falls back to the default end when the server sends no usable date
            val endDate = MediaUtils.parseDate(item["FeatureGracePeriodEnd"])
                ?: StatisticsFragment.UNSET_GRACE_PERIOD
            // All five values go through a single editor and are committed together, with the
            // fetch date stored under LAST_TIME_USER_POINTS_FOR_STATISTICS_TAKEN.
            AppSettings.getInstance().preferences.edit()
                .putInt(PreferenceKey.USER_POINTS.name, userPoints)
                .putInt(PreferenceKey.USER_MONTH_POINTS.name, userMonthPoints)
                .putInt(PreferenceKey.USER_YEAR_POINTS.name, userYearPoints)
                .putLong(PreferenceKey.STATISTICS_GRACE_PERIOD_ENDS.name, endDate)
                .putString(
                    PreferenceKey.LAST_TIME_USER_POINTS_FOR_STATISTICS_TAKEN.name,
                    MediaUtils.currentDateString()
                ).commit()
        }
        return ""
    }

    override fun onPostExecute(errorMessage: String?) {
        super.onPostExecute(errorMessage)
        val fragment = fragmentWeakRef.get()
        if (fragment != null) {
            if (!TextUtils.isEmpty(errorMessage)) {
                val activity = fragment.activity
                if (activity is MainBaseActivity) {
                    activity.showErrorMessage(errorMessage!!)
                }
            }
            // populateStatistics runs after an error too, so the fragment redraws from whatever
            // the preferences already hold.
            fragment.populateStatistics()
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        val fragment = fragmentWeakRef.get()
        if (fragment != null) {
            // The charts stay hidden behind the placeholder while the request runs; nothing
            // happens if the fragment has been collected.
            fragment.placeholderView?.visibility = View.VISIBLE
            fragment.chartsContainer?.visibility = View.GONE
        }
    }


}
