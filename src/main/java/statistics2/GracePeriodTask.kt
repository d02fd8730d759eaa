/*
 * Asks the server to create a grace period for the Android3Statistics feature and, when a result
 * map is parsed, stores its end time in preferences. onPreExecute shows a progress message on the
 * host MainBaseActivity, and doInBackground runs the request. onPostExecute dismisses that
 * progress and then either shows the returned error text or closes the fragment's info dialog and
 * repopulates the statistics.
 */
package statistics2

import android.os.AsyncTask
import android.text.TextUtils

import api.request.ApiRequest
import api.request.ServiceCommand

import app.core.AppSettings
import app.core.MediaUtils
import app.settings.PreferenceKey
import app.xml.GenericApiResponseParser

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity

import java.lang.ref.WeakReference

import statistics.StatisticsFragment

internal class GracePeriodTask internal constructor(private val fragmentWeakRef: WeakReference<StatisticsFragment>) :
    AsyncTask<Unit, Unit, String?>() {
    override fun doInBackground(vararg params: Unit?): String? {
        val request = ApiRequest(ServiceCommand.CreateGracePeriodForFeature)
        request.addParam("featurename", "Android3Statistics")
        // When hasError() is false, the request's errorMessage is returned as is. The else branch
        // parses the response map, writes the end date and returns null, so onPostExecute takes
        // the success path.
        request.get()
        if (!request.hasError()) {
            return request.errorMessage
        } else {
            val parser = request.responseHandler as GenericApiResponseParser<HashMap<String, String>>
            val item = parser.getResult()
            // Falls back to the default end when the server sends no usable date
            val endDate = MediaUtils.parseDate(item["FeatureGracePeriodEnd"])
                ?: StatisticsFragment.UNSET_GRACE_PERIOD
            // commit() writes synchronously here on the worker thread, finishing before
            // onPostExecute runs.
            AppSettings.getInstance().preferences.edit()
                .putLong(PreferenceKey.STATISTICS_GRACE_PERIOD_ENDS.name, endDate).commit()
        }
        return null
    }

    override fun onPostExecute(errorMessage: String?) {
        super.onPostExecute(errorMessage)
        // The weak reference is read again for each use, so every step tolerates the fragment or
        // its activity having gone. A null or empty message takes the success branch.
        val activity = fragmentWeakRef.get()?.activity
        if (activity is MainBaseActivity) {
            activity.dismissProgress()
        }
        if (!TextUtils.isEmpty(errorMessage)) {
            val activity2 = fragmentWeakRef.get()?.activity
            if (activity2 is MainBaseActivity) {
                activity2.showErrorMessage(errorMessage!!)
            }
        } else {
            fragmentWeakRef.get()?.infoDialog?.dismiss()
            fragmentWeakRef.get()?.populateStatistics()
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        val activity = fragmentWeakRef.get()?.activity
        if (activity is MainBaseActivity) {
            activity.showProgressMessage(fragmentWeakRef.get()?.getString(R.string.creating_grace_period))
        }
    }


}
