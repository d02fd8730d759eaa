/*
 * Signs a user in with a Facebook access token: the server validates the token and returns a
 * Facebook id, name and email, which become local credentials for a LoginTask. The password is not
 * returned but recomputed on the device from the salt and the id. When the response names an
 * existing username-based account, an alert with that account's counts is shown, and login
 * continues only after OK is pressed. Otherwise login starts at once. Name and email are saved to
 * preferences before each login.
 */
package account

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.text.TextUtils
import androidx.fragment.app.Fragment
import api.request.ApiRequest
import api.request.ServiceCommand
import app.auth.ui.LoginFragment
import app.core.AppSettings as AppContainer
import app.core.HashUtils
import app.util.ErrorDialog
import app.xml.GenericApiResponseParser
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference

class FacebookLoginTask(
        private val fragmentRef: WeakReference<Fragment>,
        private val facebookToken: String) : AsyncTask<Unit?, Unit?, ApiRequest>() {
    val salt = "<FACEBOOK_VALIDATION_SALT>"

    /**
     * Uses commit(), which writes synchronously, so name and email are already stored when
     * LoginTask starts.
     */
    private fun saveAndLogin(username: String, password: String, name: String, email: String) {
        AppContainer.getInstance().getPreferences()
            .edit()
            .putString("facebook name", name)
            .putString("facebook email", email)
            .commit()

        LoginTask(fragmentRef, username, password, LoginFragment.LoginAction.ForLogIn).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun doInBackground(vararg params: kotlin.Unit?): ApiRequest {
        val call = ApiRequest(ServiceCommand.AuthenticateFacebookUser)
        call.addParam("accesstoken", facebookToken)
        call.get()
        return call
    }

    override fun onPostExecute(apiCall: ApiRequest) {
        super.onPostExecute(apiCall)

        val activity = fragmentRef.get()?.activity as? MainBaseActivity
        // Nothing is done, not even dismissing the progress, when the fragment is gone or its
        // activity is finishing.
        if (activity != null && !activity.isFinishing) {
            activity.dismissProgress()
            // Unchecked cast: the response handler is assumed to be a parser whose data is a map
            // of string response fields.
            val responseParser = apiCall.responseHandler as GenericApiResponseParser<HashMap<String, String>>
            val result = responseParser.responseData
            if (!apiCall.hasError() || !result.containsKey("status") || result["status"] != "ok") {
                // Falls back to a generic localized message when the request carries no error
                // text.
                if (TextUtils.isEmpty(apiCall.errorMessage)) {
                    ErrorDialog(activity, activity.getString(R.string.facebook_login_failed))
                } else {
                    ErrorDialog(activity, apiCall.errorMessage)
                }
            } else {
                // These keys are read with !!, so a response missing facebookId, name or email
                // throws here.
                val facebookId = result["facebookId"]!!
                val username = facebookId.replace(Regex("facebook-"), "")
                val name = result["name"]!!
                val email = result["email"]!!
                // The password is derived from the salt and the id without its "facebook-" prefix
                val password = HashUtils.md5Dashed(salt + username)!!

                if (result.containsKey("usernamebasedusername") && !TextUtils.isEmpty(result["usernamebasedusername"])) {
                    // The counts are turned into text with toString(), so a missing key appears as
                    // "null" in the message.
                    val usernameBased = result["usernamebasedusername"].toString()
                    val usernameBasedDiscTitleCount = result["usernamebaseddisctitlecount"].toString()
                    val usernameBasedTvSeriesCount = result["usernamebasedtvseriescount"].toString()
                    val usernameBasedMovieCount = result["usernamebasedmoviecount"].toString()

                    val builder = AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.username_based_exists_headline))
                    val message = activity.getString(R.string.username_based_exists)
                    // The format arguments go in the order: username, disc title count, movie
                    // count, TV series count.
                    builder.setMessage(String.format(message, usernameBased, usernameBasedDiscTitleCount, usernameBasedMovieCount, usernameBasedTvSeriesCount))
                            .setPositiveButton(R.string.ok) { di, i -> confirmFacebookLogin(facebookId, password, name, email, di, i) }.create().show()
                } else {
                    saveAndLogin(facebookId, password, name, email)
                }
            }
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        val activity = fragmentRef.get()?.activity as? MainBaseActivity
        activity?.showWaitMessage()
    }

    private fun confirmFacebookLogin(facebookUsername: String, facebookPassword: String, facebookName: String, facebookEmail: String, di: DialogInterface, i: Int) {
        saveAndLogin(facebookUsername, facebookPassword, facebookName, facebookEmail)
    }
}
