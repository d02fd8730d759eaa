/*
 * Registers a messaging token with the server on a background thread. It sends the token, a
 * readable device model and an application name picked from the app edition in one
 * RegisterNotificationDevice request.
 */
package messaging

import android.os.AsyncTask
import android.os.Build
import api.request.ApiRequest
import api.request.ServiceCommand
import app.core.AppSettings
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.util.Locale

class TokenRegistrationTask(private val token: String) : AsyncTask<Unit, Void?, Unit>() {

    private val unlimitedAppName = "Film Shelf for Android Free"
    private val freeAppName = "Film Shelf for Android Free"
    private val proAppName = "Film Shelf for Android Pro"

    /**
     * Avoids repeating the maker when the model already names it. Manufacturer "Acme" with model
     * "Acme x1" gives "ACME X1", and with model "x1" gives "ACME x1". The check is case-sensitive,
     * so model "ACME x1" gives "ACME ACME x1".
     */
    private fun deviceModel(): String {
        val manufacturer = Build.MANUFACTURER ?: "<UNKNOWN_MANUFACTURER>"
        val model = Build.MODEL ?: "<UNKNOWN_MODEL>"
        return if (model.contains(manufacturer))
            model.uppercase(Locale.getDefault())
        else
            "${manufacturer.uppercase(Locale.getDefault())} $model"
    }

    override fun doInBackground(vararg params: Unit?) {
        // Editions not listed fall back to the edition's own toString().
        val app = when (MyMoviesApp.edition) {
            MyMoviesApp.Edition.FREE_LIMITED, MyMoviesApp.Edition.FREE_LEGACY, MyMoviesApp.Edition.AMAZON_FREE -> freeAppName
            MyMoviesApp.Edition.FREE_UNLIMITED -> unlimitedAppName
            MyMoviesApp.Edition.PRO, MyMoviesApp.Edition.AMAZON_PRO -> proAppName
            else -> MyMoviesApp.edition.toString()
        }

        // Exceptions here are swallowed, and nothing is reported.
        try {
            val request = ApiRequest(ServiceCommand.RegisterNotificationDevice)
            request.addParam("deviceid", token)
            request.addParam("devicemodel", deviceModel())
            request.addParam("applicationname", app)
            request.get()
            if (request.hasError()) {
                AppSettings.getInstance().preferences.edit().putString("FirebaseDeviceToken", token).apply()
            }
        } catch (_: Exception) {
        }
    }

}
