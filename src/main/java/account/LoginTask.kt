/*
 * Logs a user in on a background thread and then routes the UI by the outcome. onPreExecute shows
 * a wait message. doInBackground runs a blocking CheckCollection request and, when it succeeds,
 * stores credentials, sends stored profile data for "facebook-" user names and saves the
 * prior-clients list. onPostExecute dismisses the wait message and either shows the error or picks
 * the next screen. Because the fragment is held only through a WeakReference, each UI step first
 * checks that the fragment and its activity still exist, and does nothing if they are gone.
 */
package account

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils

import androidx.fragment.app.Fragment

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity

import app.core.AppSettings as AppContainer

import purchase.PurchaseManager

import java.lang.ref.WeakReference

import app.settings.PreferenceKey

import app.auth.ui.LoginFragment

import app.collection.CollectionFragment

import api.request.ApiRequest
import api.request.ServiceCommand

import app.xml.GenericApiResponseParser

import app.util.FragmentRouter

/**
 * The three login-style actions store the credentials, fetch prior purchases and navigate onward.
 * ForCopyCollection only hands the credentials back to the LoginFragment.
 */
class LoginTask(private val fragmentRef: WeakReference<Fragment>,
                private val userName: String,
                private val password: String,
                private val action: LoginFragment.LoginAction
) : AsyncTask<Unit, Unit, ApiRequest>() {

    override fun onPreExecute() {
        super.onPreExecute()
        val mainActivity = fragmentRef.get()?.activity as? MainBaseActivity
        mainActivity?.showWaitMessage()
    }

    /**
     * Runs on a worker thread and returns only the CheckCollection request, so a failed follow-up
     * request does not change what onPostExecute sees.
     */
    override fun doInBackground(vararg params: Unit?): ApiRequest {
        val apiCall = ApiRequest(ServiceCommand.CheckCollection)
        apiCall.sync = true
        apiCall.skipRetry = true
        apiCall.addParam("username", userName)
        apiCall.addParam("password", password)
        apiCall.get()

        // Stored settings are touched only after the check succeeds, so a rejected login leaves
        // them unchanged.
        if (apiCall.isSuccess()) {
            if (action == LoginFragment.LoginAction.ForLogIn ||
                    action == LoginFragment.LoginAction.ForTempUser ||
                    action == LoginFragment.LoginAction.ForCreateUser) {
                // The follow-up requests below add no username or password parameters of their
                // own, and they are issued after this call.
                AppContainer.getInstance().setCredentials(userName, password)
            }
            // Could migrated a facebook user?
            if (userName.startsWith("facebook-"))
            {
                // Update users facebook information
                val userInfoCall = ApiRequest(ServiceCommand.ChangeUserInformation)

                // A missing preference falls back to an empty string, and the elvis covers a null
                // return, so the parameter is always added.
                val user = AppContainer.getInstance().preferences.getString("facebook name", "")
                userInfoCall.addParam("name", user ?: "")

                val email = AppContainer.getInstance().preferences.getString("facebook email", "")
                userInfoCall.addParam("email", email ?: "")
                // This result is not checked, so a failure here does not stop the login.
                userInfoCall.get()
            }

            if (action == LoginFragment.LoginAction.ForLogIn ||
                    action == LoginFragment.LoginAction.ForTempUser ||
                    action == LoginFragment.LoginAction.ForCreateUser) {
                val purchaseStatusCall = ApiRequest(ServiceCommand.GetUserPriorPurchaseStatus)
                purchaseStatusCall.get()
                if (purchaseStatusCall.isSuccess()) {
                    // Get the list of prior-clients
                    val responseHandler = purchaseStatusCall.responseHandler

                    // For this request the parser result is read as a list, and its entries are
                    // joined with ";". For example, ["a","b"] is stored as "a;b" under
                    // PRIOR_CLIENTS.
                    val parser = responseHandler as GenericApiResponseParser<*>
                    val listOfClients = parser.getResult() as ArrayList<*>
                    val prefs = AppContainer.getInstance().preferences
                    // commit() writes synchronously, which is acceptable here because this code
                    // runs on the worker thread.
                    prefs.edit().putString(PreferenceKey.PRIOR_CLIENTS.name, TextUtils.join(";", listOfClients)).commit()
                }
            }
        }
        // The result of the collection check is what gets reported back
        return apiCall
    }

    /**
     * Runs on the main thread, and the wait message is dismissed before any branch is taken.
     */
    override fun onPostExecute(apiCall: ApiRequest) {
        super.onPostExecute(apiCall)
        val mainActivity = fragmentRef.get()?.activity as? MainBaseActivity
        mainActivity?.dismissProgress()

        if (apiCall.isSuccess()) {
            if (action == LoginFragment.LoginAction.ForLogIn ||
                    action == LoginFragment.LoginAction.ForTempUser ||
                    action == LoginFragment.LoginAction.ForCreateUser) {

                val parser = apiCall.responseHandler as GenericApiResponseParser<*>
                // For CheckCollection the parser result is read as a map, and its "OtherUserName"
                // entry decides which dialog, if any, is shown before navigation.
                val listOfClients = parser.getResult() as HashMap<String, String>

                // Facebook users are not allowed to migrate existing users.
                if (!userName.startsWith("facebook-") && !TextUtils.isEmpty(listOfClients["OtherUserName"]) && listOfClients["OtherUserName"]!!.startsWith("facebook-")) {
                    // Navigation to the next screen waits until OK is pressed; no dialog is built
                    // once the fragment's activity is gone.
                    fragmentRef.get()?.activity?.let { AlertDialog.Builder(it)
                            .setTitle(fragmentRef.get()?.activity?.getString(R.string.facebookaccount_exists_headline))
                            .setMessage(fragmentRef.get()?.activity?.getString(R.string.facebookaccount_exists))
                            .setPositiveButton(R.string.ok
                            ) { dialog: DialogInterface?, which: Int -> onAccountExistsOk(this, dialog, which) }
                            .create().show() }
                }
                // Facebook users are allowed to migrate other facebook users.
                else if (userName.startsWith("facebook-") && !TextUtils.isEmpty(listOfClients["OtherUserName"]) && listOfClients["OtherUserName"]!!.startsWith("facebook-") && userName != listOfClients["OtherUserName"]) {
                    // Example: user "facebook-1" with OtherUserName "facebook-2" sees this notice,
                    // while OtherUserName "facebook-1" falls through to direct navigation.
                    fragmentRef.get()?.activity?.let { AlertDialog.Builder(it)
                            .setTitle(fragmentRef.get()?.activity?.getString(R.string.otherfacebookaccount_exists_headline))
                            .setMessage(fragmentRef.get()?.activity?.getString(R.string.otherfacebookaccount_exists))
                            .setPositiveButton(R.string.ok
                            ) { dialog, which -> onOtherAccountExistsOk(this, dialog, which) }
                            .create().show() }
                } else {
                    // Reached when OtherUserName is empty or missing, when it does not start with
                    // "facebook-", or when a "facebook-" user's OtherUserName equals their own
                    // name.
                    fragmentRef.get()?.context?.let { navigateAfterLogin(it) }
                }
            }
            else if (action == LoginFragment.LoginAction.ForCopyCollection) {
                (fragmentRef.get() as? LoginFragment)?.setExtraArgs(Bundle())

                (fragmentRef.get() as? LoginFragment)?.extraArgs2?.putString("username", userName)
                (fragmentRef.get() as? LoginFragment)?.extraArgs2?.putString("password", password)

                (fragmentRef.get()?.activity as? MainBaseActivity)?.also {
                    // This path never stores the credentials. They are put on the LoginFragment,
                    // and the activity then pops back.
                    it.popBackIfNotCollection(fragmentRef.get())
                }
            }
        } else {
            (fragmentRef.get()?.activity as MainBaseActivity?)?.showErrorMessage(apiCall.errorMessage)
        }
    }

    /**
     * Both OK handlers continue exactly as the no-dialog path does, so the dialog only delays
     * navigation until OK is pressed.
     */
    private fun onAccountExistsOk(lt: LoginTask, dialog: DialogInterface?, which: Int) {
        fragmentRef.get()?.context?.let { navigateAfterLogin(it) }
    }

    private fun onOtherAccountExistsOk(lt: LoginTask, dialog: DialogInterface?, which: Int) {
        fragmentRef.get()?.context?.let { navigateAfterLogin(it) }
    }

    /**
     * In a free build, the next screen opens from the callback passed to startBilling. Other
     * builds open it at once.
     */
    private fun navigateAfterLogin(context: Context) {
        val pm = PurchaseManager
        // Give user a nice welcome page.

        if (pm.isFreeBuild()) {
            pm.startBilling(context) {
                proceedAfterSync(this)
            }
        } else {
            openNextScreen()
        }
    }

    private fun proceedAfterSync(lt: LoginTask) {
        openNextScreen()
    }

    private fun openNextScreen() {
        // ShowWelcome defaults to true, so a user with no stored value sees the welcome screen.
        val showWelcome = AppContainer.getInstance().preferences.getBoolean("ShowWelcome", true)
        val mainActivity = fragmentRef.get()?.activity as? MainBaseActivity
        if (showWelcome) {
            mainActivity?.showFragment(FragmentRouter.Screen.WELCOME)
        } else {
            val args = Bundle()
            // Otherwise the collection view opens with ApplicationJustLaunched set to true. If the
            // activity is gone, nothing is shown in either case.
            args.putBoolean(CollectionFragment.ArgumentKey.ApplicationJustLaunched.name, true)
            mainActivity?.showFragmentWithArgs(FragmentRouter.Screen.COLLECTION_VIEW, args)
        }
    }
}
