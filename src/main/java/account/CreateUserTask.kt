/*
 * Registers a new account by sending the username, password, name and email as one CreateUser
 * request off the main thread. It then hides the progress and either starts a LoginTask with the
 * same credentials or shows the request's error text. The fragment is held weakly, so UI steps are
 * skipped once it or its activity is gone.
 */
package account

import android.os.AsyncTask
import androidx.fragment.app.Fragment
import api.request.ApiRequest
import api.request.ServiceCommand
import app.auth.ui.LoginFragment
import app.util.ErrorDialog
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference

class CreateUserTask(
        private val fragmentRef: WeakReference<Fragment>,
        private val userName: String,
        private val password: String,
        private val name: String,
        private val email: String,
        private val newsletter: Boolean
) : AsyncTask<Unit?, Unit?, ApiRequest>() {

    override fun doInBackground(vararg params: kotlin.Unit?): ApiRequest {
        val call = ApiRequest(ServiceCommand.CreateUser)
        call.addParam("username", userName)
        call.addParam("password", password)
        call.addParam("name", name)
        call.addParam("email", email)

        // The newsletter parameter is only sent when true; when false it is left out rather than
        // sent as "false".
        if (newsletter) {
            call.addParam("newsletter", "true")
        }

        call.get()
        return call
    }

    override fun onPostExecute(apiCall: ApiRequest) {
        super.onPostExecute(apiCall)

        val activity = fragmentRef.get()?.activity as? MainBaseActivity
        activity?.dismissProgress()
        if (apiCall.hasError()) {
            LoginTask(fragmentRef, userName, password, LoginFragment.LoginAction.ForCreateUser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            ErrorDialog(fragmentRef.get()?.activity, apiCall.errorMessage)
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        val activity = fragmentRef.get()?.activity as? MainBaseActivity
        activity?.showWaitMessage()
    }
}
