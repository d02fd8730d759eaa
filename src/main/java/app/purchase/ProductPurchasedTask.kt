/*
 * Runs one purchase-status query off the main thread and passes the boolean to the optional
 * listener on the main thread.
 */
package app.purchase

import android.os.AsyncTask
import api.request.ApiRequest
import api.request.ServiceCommand
import app.core.AppSettings
import app.core.DateFormatter
import app.xml.GenericApiResponseParser

/**
 * Asks the server whether the product has been purchased for the stored account.
 */
class ProductPurchasedTask(private val listener: DateFormatter.Callback?) : AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg params: Void): Boolean {
        val username = AppSettings.getInstance().preferences.getString("username", "") ?: ""
        val command = ServiceCommand.IsProductPurchased
        val apiCall = ApiRequest(command)
        apiCall.addParam("account", username)
        apiCall.get()
        if (apiCall.hasError()) {
            val responseParser = apiCall.responseHandler as? GenericApiResponseParser<String>
            // Only a response string equal to true, ignoring case, counts as purchased. A missing
            // parser or null result becomes empty and yields false.
            var result = responseParser?.result as String? ?: ""
            return "true".equals(result, ignoreCase = true)
        } else {
            // The other hasError outcome always reports not purchased.
            return false
        }
    }

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        listener?.onResult(result)
    }
}
