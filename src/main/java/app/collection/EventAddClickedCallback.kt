package app.collection

import api.request.ApiRequest
import app.core.AppContainer

class EventAddClickedCallback : ApiRequest.ResultListener {
    override fun onCall(call: ApiRequest) {
        AppContainer.getInstance().getPreferences().edit().putBoolean("EVENT_ADD_CLICKED_SENT", true).apply()
    }
}
