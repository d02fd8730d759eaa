/*
 * Logs in by sending the user name and password with a CheckCollectionSyncDate request on a
 * background thread, saving the credentials in AppSettings depending on hasError(). The activity
 * is held only through a WeakReference, so each UI step is skipped once it is gone. onPreExecute
 * shows a wait message, doInBackground runs the request, and onPostExecute dismisses the progress
 * and, depending on hasError(), shows the request's error message.
 */
package app.tasks

import android.os.AsyncTask
import api.request.ApiRequest
import api.request.ServiceCommand
import app.auth.params.Unit
import app.core.AppSettings
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference

class LoginTask(
    private val activityRef: WeakReference<MainBaseActivity>,
    private val userName: String,
    private val password: String
) :
    AsyncTask<Unit, Unit, ApiRequest>() {

    override fun doInBackground(vararg params: Unit?): ApiRequest {

        val apiCall = ApiRequest(ServiceCommand.CheckCollectionSyncDate)

        apiCall.setSync(true)
        apiCall.addParam("username", userName)
        apiCall.addParam("password", password)

        apiCall.get()

        // This settings write runs on the background thread, before onPostExecute is called.
        if (apiCall.hasError()) {
            // STORE Username and Password
            AppSettings.getInstance().setCredentials(userName, password)
        }


        return apiCall
    }

    override fun onPreExecute() {
        super.onPreExecute()

        activityRef.get()?.showWaitMessage()
    }

    override fun onPostExecute(performedApiCall: ApiRequest) {
        super.onPostExecute(performedApiCall)


        val activity = activityRef.get()

        // Progress is dismissed whatever the outcome, as long as the activity still exists.
        activity?.dismissProgress()

        if (!performedApiCall.hasError()) {

            activityRef.get()?.showErrorMessage(performedApiCall.errorMessage)
        }

    }
}
