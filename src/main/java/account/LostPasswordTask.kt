/*
 * Asks the LostAccount service to handle a lost account for an email address and reports the
 * outcome. onPreExecute shows a wait message, and doInBackground sends the request off the main
 * thread. onPostExecute dismisses the wait message and shows either a success dialog or an error
 * dialog. All UI steps are skipped once the fragment's activity is no longer a MainBaseActivity.
 */
package account

import android.app.AlertDialog
import android.os.AsyncTask

import androidx.fragment.app.Fragment

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity

import java.lang.ref.WeakReference

import api.request.ApiRequest
import api.request.ServiceCommand

import app.util.ErrorDialog

class LostPasswordTask(private val fragmentRef: WeakReference<Fragment>, private val email: String) : AsyncTask<Unit, Unit, ApiRequest>() {

    override fun doInBackground(vararg params: Unit?): ApiRequest {
        val apiCall = ApiRequest(ServiceCommand.LostAccount)
        apiCall.addParam("email", email)
        apiCall.get()

        return apiCall
    }

    override fun onPostExecute(apiCall: ApiRequest) {
        super.onPostExecute(apiCall)
        val mainActivity = fragmentRef.get()?.activity as? MainBaseActivity
        mainActivity?.run {
            mainActivity.dismissProgress()

            if (apiCall.isSuccess()) {
                // setCancelable(false) leaves OK as the only way to close the dialog, so the
                // pop-back in its handler runs whenever the dialog goes away.
                AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setPositiveButton(mainActivity.getString(R.string.ok)
                        ) { dialog, _ ->
                            dialog.dismiss()
                            mainActivity.popBackIfNotCollection(fragmentRef.get())
                        }.setMessage(mainActivity.getString(R.string.sent_password_success))
                        .create().show()
            } else {
                ErrorDialog(fragmentRef.get()?.activity, apiCall.errorMessage)
            }
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        val mainActivity = fragmentRef.get()?.activity as? MainBaseActivity
        mainActivity?.showWaitMessage()
    }
}
