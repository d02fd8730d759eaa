/*
 * Checks a barcode through the API on a background thread and reports the answer through an
 * optional callback on the main thread. A failed request is reported as its error message with
 * known set to false.
 */
package barcode

import android.os.AsyncTask
import api.request.ApiRequest
import api.request.ServiceCommand
import app.xml.GenericApiResponseParser

// Asks the API whether the title barcode is on the disc sticker.
class BarcodeLookupTask(
  private val barcode: String,
  private val callback: ResultCallback?) : AsyncTask<Unit, Unit, ApiRequest>() {

  override fun doInBackground(vararg unused: Unit): ApiRequest {
    val apiCall = ApiRequest(ServiceCommand.IsDiscTitleBarcodeOnSticker)
    apiCall.addParam("barcode", barcode)
    apiCall.get()
    return apiCall
  }

  override fun onPostExecute(
    performedApiCall: ApiRequest) {
    super.onPostExecute(performedApiCall)
    if (performedApiCall.isSuccessful()) {
      val responseParser = performedApiCall.responseHandler as GenericApiResponseParser<Boolean>
      val known = responseParser.result
      // A null error message marks success, so callers can tell a real false from a failure.
      callback?.onResult(null, known)
    } else {
      callback?.onResult(performedApiCall.errorMessage, false)
    }
  }


  interface ResultCallback {
    fun onResult(errorMessage: String?, known: Boolean)
  }
}
