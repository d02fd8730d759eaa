/*
 * Records in preferences, as EVENT_ADD_CLICKED_SENT, that a request using this listener returned a
 * result, whatever its outcome.
 */
package app.collection

import api.request.ApiRequest
import app.core.AppSettings as AppContainer

class EventAddClickedCallback : ApiRequest.ResultListener {
    override fun onResult(request: ApiRequest) {
        AppContainer.getInstance().getPreferences().edit().putBoolean("EVENT_ADD_CLICKED_SENT", true).apply()
    }
}
