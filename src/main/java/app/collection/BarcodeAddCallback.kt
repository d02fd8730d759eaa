package app.collection

import api.request.ApiRequest
import app.core.AppContainer

class BarcodeAddCallback : ApiRequest.ResultListener {
    override fun onCall(call: ApiRequest) {
        AppContainer.getInstance().getPreferences().edit().putBoolean("ADD_BY_BARCODE_CLICKED_SENT", true).apply()
    }
}
