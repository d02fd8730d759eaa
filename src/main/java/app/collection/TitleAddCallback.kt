package app.collection

import api.request.ApiRequest
import app.core.AppContainer

class TitleAddCallback : ApiRequest.ResultListener {
    override fun onCall(call: ApiRequest) {
        AppContainer.getInstance().getPreferences().edit().putBoolean("ADD_BY_TITLE_CLICKED_SENT", true).apply()
    }
}
