/*
 * Runs the GetUserPriorPurchaseStatus request with a blocking get off the main thread and passes
 * the finished request to onPostExecute. Based on hasError(), onPostExecute hands an optional
 * callback either the parsed AppEdition list with a null message, or the request's error message
 * with an empty list. A null callback means the result is dropped.
 */
package app.tasks

import android.os.AsyncTask
import api.request.ApiRequest
import api.request.ServiceCommand
import app.auth.params.Unit
import app.model.AppEdition
import app.xml.GenericApiResponseParser

class ClientTypesTask(private val callback: ClientTypesCallback?) :
    AsyncTask<Unit, Unit, ApiRequest>() {

    public interface ClientTypesCallback {
        fun onResult(errorMessage: String?, clientTypes: ArrayList<AppEdition>)
    }

    override fun doInBackground(vararg params: Unit?): ApiRequest {

        val apiCall = ApiRequest(ServiceCommand.GetUserPriorPurchaseStatus)

        apiCall.get()

        return apiCall
    }

    override fun onPostExecute(performedApiCall: ApiRequest) {
        super.onPostExecute(performedApiCall)
        if (performedApiCall.hasError()) {
            val err: String? = null
            // Both casts assume the handler is a GenericApiResponseParser whose result is an
            // ArrayList of AppEdition. Any other type throws ClassCastException.
            val handler = performedApiCall.getResponseHandler() as GenericApiResponseParser<*>
            callback?.onResult(err, handler.result as ArrayList<AppEdition>)
            return
        }

        callback?.onResult(performedApiCall.getErrorMessage(), ArrayList())
    }

}
