/*
 * Sends stored purchase details to the server on a background thread. Six values are read from
 * preferences, each decoded with its own key name. They are joined with the username into an XML
 * body and posted. When hasError() returns true, it logs a second marker and sets the PPWR flag.
 * The task returns nothing and has no callback, so the flag and the log are the only traces of the
 * outcome.
 */
package app.purchase

import android.os.AsyncTask
import api.request.ApiRequest
import api.request.ServiceCommand
import app.core.AppSettings
import app.core.DateFormatter
import app.core.MediaUtils
import purchase.PurchaseManager
import java.util.Date

class RegisterPurchaseTask : AsyncTask<Unit, Unit, Unit>() {

    override fun doInBackground(vararg params: Unit) {
        PurchaseManager.logMessage(Date().time.toString() + ": " + MediaUtils.currentTimestamp() + ": RPPATS")
        // Each preference is decoded with its own key as the second argument; a missing preference
        // is read as an empty string.
        val orderId = DateFormatter.decodeValue(AppSettings.getInstance().preferences.getString("CCHPOI", ""), "CCHPOI")
        val purchaseTime = DateFormatter.decodeValue(AppSettings.getInstance().preferences.getString("CCHPPT", ""), "CCHPPT")
        val signature = DateFormatter.decodeValue(AppSettings.getInstance().preferences.getString("CCHPS", ""), "CCHPS")
        val sku = DateFormatter.decodeValue(AppSettings.getInstance().preferences.getString("CCHPSK", ""), "CCHPSK")
        val token = DateFormatter.decodeValue(AppSettings.getInstance().preferences.getString("CCHPT", ""), "CCHPT")
        val packageName = DateFormatter.decodeValue(AppSettings.getInstance().preferences.getString("CCHPPN", ""), "CCHPPN")
        var userName = AppSettings.getInstance().preferences.getString("username", "")

        // Values are inserted without escaping: token, signature and payload sit inside CDATA
        // sections, the rest as plain element text, and the sku appears twice.
        var dataXml = "<Data><Accounts>    <Account>" + userName + "</Account></Accounts>"
        dataXml = dataXml + "<Token><![CDATA[" + token + "]]></Token><ProductId>" + sku + "</ProductId><DevPayload><![CDATA[" + userName + "]]></DevPayload><OrderId>" + orderId + "</OrderId><PurchaseTime>" + purchaseTime + "</PurchaseTime><Signature><![CDATA[" + signature + "]]></Signature><Sku>" + sku + "</Sku><Package>" + packageName + "</Package></Data>"

        val command = ServiceCommand.PostRegisterProductPurchaseExtended
        val apiCall = ApiRequest(command)
        // postString both builds and sends the request; hasError is read straight after it.
        apiCall.postString(dataXml)
        if (apiCall.hasError()) {
            PurchaseManager.logMessage(Date().time.toString() + ": " + MediaUtils.currentTimestamp() + ": RPPATSC")
            // apply writes asynchronously, so the flag may reach disk after the task ends.
            AppSettings.getInstance().preferences.edit().putBoolean("PPWR", true).apply()
        }
    }
}
