/*
 * Turns an XML service reply into status fields. parse2 keeps the raw text, builds a DOM, takes
 * the first Response element and reads its SynchronizedDate, status, validationfailed and
 * passwordchanged attributes. A failure at any step becomes an errorCode plus errorMessage rather
 * than an exception. Fields are not reset first, so an attribute missing from a later reply leaves
 * the earlier value.
 */
package api.request

import android.text.TextUtils
import app.xml.ErrorCode
import java.io.StringReader
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.xml.sax.InputSource

class ResponseParser {

    var errorCode: ErrorCode = ErrorCode.NO_ERROR
    var errorMessage: String? = null
    var document: Document? = null
        private set
    var status: String? = null
    var synchronizedDate: String? = null
    var isValidationFailed = false
    var isPasswordChanged = false

    /** The reply text as the service sent it. */
    var body: String? = null
        private set

    fun parse2(body: String?) {
        this.body = body
        // Null and empty bodies stop here, before any XML is parsed.
        if (TextUtils.isEmpty(body)) {
            errorCode = ErrorCode.FAILED_PARSE_XML_TO_DOM
            errorMessage = "Returned body string is empty."
            return
        }
        try {
            val builderFactory = DocumentBuilderFactory.newInstance()
            val builder = builderFactory.newDocumentBuilder()
            // External entities resolve to nothing.
            builder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
            document = builder.parse(InputSource(StringReader(body)))

            // Also check if there is an errorCode.
            val elements = document!!.getElementsByTagName("Response")

            if (elements.length == 0) {
                errorCode = ErrorCode.FAILED_PARSE_XML_TO_DOM
                errorMessage = "Missing Response node."
                return
            }
            // getElementsByTagName searches the whole tree in document order, so this is the first
            // Response element wherever it sits.
            val root = elements.item(0)

            val dateItem = root.attributes.getNamedItem("SynchronizedDate")
            if (dateItem != null) {
                synchronizedDate = dateItem.textContent
            }

            val statusItem = root.attributes.getNamedItem("status")
            if (statusItem != null) {
                status = statusItem.textContent
                if (!TextUtils.isEmpty(status)) {
                    // Matched without regard to case, so "FAILED" counts. The message is the
                    // root's first child's node value: text for a text node, null for an element
                    // child. With no child at all, the null dereference throws and the catch below
                    // records it.
                    if ("failed" == status!!.lowercase(Locale.getDefault())) {
                        errorCode = ErrorCode.MYMOVIES_SERVICE_ERROR
                        errorMessage = root.firstChild.nodeValue
                    }
                }
            }

            val validationFailedItem =
                root.attributes.getNamedItem("validationfailed")
            if (validationFailedItem != null
                && !TextUtils.isEmpty(validationFailedItem.textContent)
            ) {
                // Only "true", in any case, sets true; another non-empty value sets false, while a
                // missing or empty attribute leaves the field unchanged.
                isValidationFailed =
                    "true" == validationFailedItem.textContent.lowercase(Locale.getDefault())
            }

            val passwordChangedItem =
                root.attributes.getNamedItem("passwordchanged")
            if (passwordChangedItem != null
                && !TextUtils.isEmpty(passwordChangedItem.textContent)
            ) {
                isPasswordChanged =
                    "true" == passwordChangedItem.textContent.lowercase(Locale.getDefault())
            }
        } catch (e: Exception) {
            // Any exception, from an XML syntax error to a missing child node, is recorded here
            // instead of being thrown.
            errorCode = ErrorCode.FAILED_PARSE_XML_TO_DOM
            errorMessage = e.message
        }
    }
}
