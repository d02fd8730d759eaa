/*
 * Builds and sends one service command call, with parameters checked against the command's
 * declaration. Each send first merges client and default values into the shared map. get,
 * postString and postFile then handle the result at once, while setListener leaves that to
 * onRequestCompleted. Results go to this request's listener, except a password-changed failure,
 * which goes to the base class's shared listener.
 */
package api.request

import android.text.TextUtils
import app.xml.ApiResponse
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.io.File

class ApiRequest(command: ServiceCommand) : app.api.ApiRequest() {

    /**
     * Renamed on the JVM so it does not clash with setSync(Boolean). When true, sends pass false
     * for the login requirement, whatever the command declares.
     */
    @set:JvmName("setSyncValue")
    var sync = false
    /**
     * When true, password-changed failures go to this request's own listener.
     */
    var skipRetry = false

    /** Callers use both request.sync = true and request.setSync(true). */
    fun setSync(sync: Boolean) {
        this.sync = sync
    }
    private var listener2: ResultListener? = null
    private val command2: ServiceCommand = command

    /**
     * Persists across sends; values the caller sets win because defaults only fill missing keys.
     */
    private val params2: HashMap<String, String> = HashMap()

    /**
     * For a secure command, client and client_version are rewritten on every call. A default "x"
     * fills an unset key, so after addParam(name, "y") the value stays "y"; an empty default adds
     * nothing.
     */
    private fun applyClientParams() {
        if (command2.useSecure) {
            params2["client"] = MyMoviesApp.versionOffset.toString();
            params2["client_version"] = MyMoviesApp.versionName;
        }
        if (command2.parameters != null) {
            for (param in command2.parameters) {
                // Put key only if not set yet and a default value is present.
                if (!params2.containsKey(param.name) && !TextUtils.isEmpty(param.defaultValue)) {
                    params2[param.name] = param.defaultValue;
                }
            }
        }
    }

    private fun finishRequest() {
        // Success means errorMessage is null or empty; the command's parser runs before the
        // listener is called.
        if (isSuccessful()) {
            command2.responseParser?.parse(this.responseDocument);
            listener2?.onResult(this)
        } else {
            val serverResponse: ResponseParser? = this.serverResponse

            if (serverResponse != null) {
                // Only with skipRetry false does this case call the shared onRequestDone, and then
                // this request's own listener is not called.
                if (!this.skipRetry && serverResponse.isValidationFailed && serverResponse.isPasswordChanged) {
                    app.api.ApiRequest.listener?.onRequestDone();
                } else {
                    listener2?.onResult(this);
                }
            } else {
                listener2?.onResult(this);
            }
        }
    }

    fun postFile(postData: File) {
        applyClientParams()
        if (sync) {
            sendWithFile(command2.name, params2, postData, false, command2.timeoutMillis)
        } else {
            sendWithFile(
                command2.name,
                params2,
                postData,
                command2.requiresLogin,
                command2.timeoutMillis
            )
        }
        finishRequest()
    }

    fun postString(postData: String) {
        applyClientParams()
        if (sync) {
            sendWithString(command2.name, params2, postData, false, command2.timeoutMillis)
        } else {
            sendWithString(
                command2.name,
                params2,
                postData,
                command2.requiresLogin,
                command2.timeoutMillis
            )
        }
        finishRequest()
    }

    fun addParam(key: String, value: String): ApiRequest {
        // Throws IllegalArgumentException for a key the command does not declare; returning this
        // lets calls chain, as in addParam("a", "1").addParam("b", "2").
        require(command2.hasParameter(key)) {
            String.format(
                "Command %1\$s does not accept parameter %2\$s.",
                command2.name,
                key
            )
        }
        params2[key] = value
        return this
    }

    /** request["key"] = value: the same as addParam; a null value is sent empty. */
    operator fun set(key: String, value: String?) {
        addParam(key, value ?: "")
    }

    /**
     * Not a plain setter: it stores r and sends at once, so a second call sends again and a null r
     * still sends.
     */
    fun setListener(r: ResultListener?) {
        listener2 = r
        applyClientParams()
        if (sync) {
            sendAsync(command2.name, params2, false, command2.timeoutMillis);
        } else {
            sendAsync(command2.name, params2, command2.requiresLogin, command2.timeoutMillis);
        }
    }

    fun get() {
        applyClientParams()
        if (sync) {
            sendSync(command2.name, params2, false, command2.timeoutMillis);
        } else {
            sendSync(command2.name, params2, command2.requiresLogin, command2.timeoutMillis);
        }
        finishRequest()
    }

    /** The address of the command's page for a web view; null when the handshake failed. */
    fun getUrl(): String? {
        applyClientParams()
        return buildUrl(command2.name, params2, command2.requiresLogin, command2.timeoutMillis)
    }

    fun isSuccessful(): Boolean {
        return TextUtils.isEmpty(errorMessage)
    }

    override fun onRequestCompleted() {
        finishRequest()
    }

    val command: ServiceCommand
        get() = command2

    fun getErrorMessage(): String {
        return errorMessage
    }

    /**
     * The JvmName keeps this getter from clashing with getResponseHandler() on the JVM.
     */
    val responseHandler: ApiResponse<*>?
        @JvmName("responseHandlerValue")
        get() = command2.responseParser;

    fun getResponseHandler(): ApiResponse<*>? = command2.responseParser

    /** The failure text; null when the request succeeded. */
    val error: String?
        get() = errorMessage

    val responseParser: ApiResponse<*>?
        get() = responseHandler

    /**
     * Never null; missing response data reads as an empty string.
     */
    val body: String
        get() = responseData ?: "";

    /** Callers name the success test hasError() (or hasError); it is true when the request succeeded. */
    fun hasError(): Boolean = isSuccessful()

    val hasError: Boolean
        get() = isSuccessful()

    fun isSuccess(): Boolean = isSuccessful()

    /** Sends asynchronously; the result arrives through r. */
    fun send(r: ResultListener?) = setListener(r)

    fun post(postData: String) = postString(postData)

    /** Sends asynchronously; r (may be null) gets the result. */
    fun execute(r: ResultListener?) = setListener(r)

    interface ResultListener {
        fun onResult(request: ApiRequest)
    }
}
