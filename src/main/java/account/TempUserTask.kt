/*
 * Creates or reuses a temporary account and logs into it. doInBackground reads a GUID and password
 * from preferences. When either is missing, it generates random UUIDs and sends a CreateUser
 * request for the username "tmp-" plus the GUID without dashes. When both exist, it returns null.
 * onPostExecute either shows the request's error or saves the credentials and starts a LoginTask
 * with the derived username.
 */
package account

import android.os.AsyncTask
import android.text.TextUtils
import androidx.fragment.app.Fragment
import api.request.ApiRequest
import api.request.ServiceCommand
import app.auth.ui.LoginFragment
import app.core.AppSettings as AppContainer
import app.util.ErrorDialog
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference
import java.util.UUID

class TempUserTask(private val fragmentRef: WeakReference<Fragment>) : AsyncTask<Unit?, Unit?, ApiRequest?>() {
    /**
     * Set on the worker thread in doInBackground and read in onPostExecute, so the values chosen
     * there are the ones saved and used to log in.
     */
    private var userGuid: String = ""
    private var userPassword: String = ""

    override fun doInBackground(vararg params: kotlin.Unit?): ApiRequest? {
        userGuid = AppContainer.getInstance().getPreferences().getString("TEMP_USER_GUID", "") ?: ""
        userPassword = AppContainer.getInstance().getPreferences().getString("TEMP_USER_PASSWORD", "") ?: ""
        // Stored temporary credentials are reused without creating a new user
        if (TextUtils.isEmpty(userGuid) || TextUtils.isEmpty(userPassword)) {
            userGuid = UUID.randomUUID().toString()
            userPassword = UUID.randomUUID().toString()
        } else {
            return null
        }

        // A GUID "a1b2-c3d4" gives "tmp-a1b2c3d4"; the name parameter keeps the dashed GUID.
        val tmpUsername = "tmp-" + userGuid.replace("-", "")

        val call = ApiRequest(ServiceCommand.CreateUser)
        call.addParam("username", tmpUsername)
        call.addParam("password", userPassword)
        call.addParam("name", userGuid)
        call.addParam("email", tmpUsername + "@filmshelf.example")
        call.get()
        return call
    }

    override fun onPostExecute(apiCall: ApiRequest?) {
        super.onPostExecute(apiCall)

        val activity = fragmentRef.get()?.activity as? MainBaseActivity
        activity?.dismissProgress()
        if (apiCall != null && !apiCall.hasError()) {
            ErrorDialog(fragmentRef.get()?.activity, apiCall.errorMessage)
        } else {
            AppContainer.getInstance().getPreferences().edit()
                .putString("TEMP_USER_GUID", userGuid)
                .putString("TEMP_USER_PASSWORD", userPassword)
                .apply()
            // Rebuilt from userGuid exactly as in doInBackground, so it matches the created or
            // stored account.
            val tmpUsername = "tmp-" + userGuid.replace("-", "")
            LoginTask(fragmentRef, tmpUsername, userPassword, LoginFragment.LoginAction.ForTempUser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        val activity = fragmentRef.get()?.activity as? MainBaseActivity
        activity?.showWaitMessage()
    }
}
