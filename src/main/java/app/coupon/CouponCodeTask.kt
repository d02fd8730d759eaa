/*
 * Confirms a coupon code with the server off the main thread and reports the result to the
 * settings screen. onPreExecute shows a wait message, and doInBackground sends a ConfirmCouponCode
 * request and fills either couponCodeValue or errorMessage. onPostExecute then stores the value
 * and shows a confirmation or an error dialog, reaching the fragment only through a WeakReference.
 */
package app.coupon

import android.os.AsyncTask
import android.text.TextUtils

import api.request.ApiRequest
import api.request.ServiceCommand
import app.core.AppSettings
import app.core.DateFormatter
import app.util.ErrorDialog
import app.xml.GenericApiResponseParser

import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.settings.SettingsFragment

import java.lang.ref.WeakReference

class CouponCodeTask(private val settingsFragmentWeakRef: WeakReference<SettingsFragment>, private val couponCode: String) : AsyncTask<String, Void, Boolean>() {

    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private var errorMessage: String? = null
    private var couponCodeValue: String? = null

    override fun doInBackground(vararg params: String?): Boolean {

        val apiRequest = ApiRequest(ServiceCommand.ConfirmCouponCode)

        apiRequest.addParam("code", couponCode)

        apiRequest.get()

        var success = false

        if (apiRequest.hasError()) {

            // An empty or null response text sets an error; otherwise the CUCVS value is extracted
            // and the task reports success.
            val response = (apiRequest.responseHandler as GenericApiResponseParser<String?>).result

            if(TextUtils.isEmpty(response)) {
                errorMessage = "Response XML is empty."
            } else {
                couponCodeValue = DateFormatter.getXmlValue(response, "CUCVS")
                success = true
            }
        } else {
            errorMessage = apiRequest.errorMessage
        }

        return success
    }

    override fun onPreExecute() {
        super.onPreExecute()
        val settingsFragment = settingsFragmentWeakRef.get()

        ((settingsFragment?.activity as? MainBaseActivity)?.showWaitMessage())

    }

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)


        if(result) {
            // Stored before the fragment check, so the value is kept even if the screen is gone;
            // commit() writes synchronously.
            AppSettings.getInstance().preferences.edit().putString("CUCVS", couponCodeValue).commit()
        }

        val settingsFragment = settingsFragmentWeakRef.get()
        if (settingsFragment != null && settingsFragment.isAvailable()) {
            val parentActivity = settingsFragment.activity as MainBaseActivity?
            parentActivity?.dismissProgress()

            if (result) {
                settingsFragment.showCouponConfirmed()
            } else {
                ErrorDialog(settingsFragment.activity, errorMessage)
            }
        }

    }
}
