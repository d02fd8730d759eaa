/*
 * Asks the server to create a grace period for one fixed feature, then tells the user whether a
 * still-running period resulted. onPreExecute shows a progress message, and doInBackground sends
 * the GET on a worker thread. onPostExecute dismisses the progress, reads the end date from the
 * parsed response, stores it when it lies in the future and shows a dialog. The activity is held
 * weakly, so each UI step is skipped once it is gone; the optional callback gets one boolean on
 * every path.
 */
package app.purchase

import android.os.AsyncTask
import api.request.ApiRequest
import api.request.ServiceCommand
import app.core.AppSettings
import app.core.DateFormatter
import app.core.MediaUtils
import app.xml.GenericApiResponseParser
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference
import java.util.HashMap

class GracePeriodCreateTask(private val activityWeakRef: WeakReference<MainBaseActivity>, private val callback: DateFormatter.Callback?) : AsyncTask<Unit, Unit, ApiRequest>() {

    override fun doInBackground(vararg params: Unit): ApiRequest {
        val command = ServiceCommand.CreateGracePeriodForFeature
        val apiCall = ApiRequest(command)
        apiCall.addParam("featurename", "ManualAndroidFree3")
        apiCall.get()
        return apiCall
    }

    override fun onPostExecute(apiCall: ApiRequest) {
        super.onPostExecute(apiCall)
        val activity = activityWeakRef.get()
        activity?.dismissProgress()

        if (apiCall.hasError()) {
            // The generic type argument is unchecked; only the parser class itself is verified at
            // runtime.
            val responseParser = apiCall.responseHandler as GenericApiResponseParser<HashMap<String, String>>
            val result = responseParser.result

            val endDateString = result.get("FeatureGracePeriodEnd")

            // A missing or unparseable FeatureGracePeriodEnd gives null, which takes the Undefined
            // branch below.
            val endDate = MediaUtils.parseDate(endDateString)
            if (endDate != null) {
                // still ongoing grace period
                if (endDate > System.currentTimeMillis()) {
                    AppSettings.getInstance().preferences.edit().putLong("CMGPE", endDate).commit()
                    if (activityWeakRef.get() != null) {
                        val title = activityWeakRef.get()?.getString(R.string.create_grace_period)
                        var msg = activityWeakRef.get()?.getString(R.string.dialog_message_grace_period_granted) ?: ""
                        val endDateText = DateFormatter.formatDate(endDate)
                        // The localized message takes the formatted end date as its single format
                        // argument.
                        msg = String.format(msg, endDateText)
                        activityWeakRef.get()?.showTitledMessage(title, msg)
                    }
                    callback?.onResult(true)
                } else {
                    // An end date already in the past means a grace period was used before; the
                    // message shows that earlier end date.
                    if (activityWeakRef.get() != null) {
                        var msg = activityWeakRef.get()?.getString(R.string.dialog_message_can_not_create_grace_period_again) ?: ""
                        val endDateText = DateFormatter.formatDate(endDate)
                        msg = String.format(msg, endDateText)
                        activityWeakRef.get()?.showErrorMessage(msg)
                    }
                    callback?.onResult(false)
                }
            } else {
                // With no usable date, the same message is shown with the literal Undefined in
                // place of the date.
                if (activityWeakRef.get() != null) {
                    var msg = activityWeakRef.get()?.getString(R.string.dialog_message_can_not_create_grace_period_again) ?: ""
                    msg = String.format(msg, "Undefined")
                    activityWeakRef.get()?.showErrorMessage(msg)
                }
                callback?.onResult(false)
            }
        } else {
            // On the other hasError outcome, the request's own error text is shown and the
            // callback gets false.
            activityWeakRef.get()?.showErrorMessage(apiCall.errorMessage)
            callback?.onResult(false)
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        // This runs on the main thread before doInBackground, so the progress dialog is up while
        // the request runs.
        if (activityWeakRef.get() != null) {
            activityWeakRef.get()?.showProgressMessage(activityWeakRef.get()?.getString(R.string.creating_grace_period))
        }
    }
}
