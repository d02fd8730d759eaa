/*
 * Sends commands to the movie service over HTTP through Retrofit and turns each reply into an
 * error message plus parsed fields that subclasses read. Every request first passes
 * ensureHandshake, which keeps one handshake key for all instances under the class lock and renews
 * it when it is older than 500 seconds or when the service address changes. buildRequestParams
 * then merges the caller's parameters with credentials, that key, the locale and the command.
 * getService caches one Retrofit service per timeout for the current address. Each send method
 * sets command, loggedIn and params before the request runs, and onRequestCompleted is posted back
 * through a Handler when one was captured.
 */
package app.api;

import android.os.Handler;
import android.util.SparseArray;

import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;
import dk.alvelor.mymoviesforandroidcore.clientserver.MyMoviesService;

import api.request.ResponseParser;
import app.core.AppSettings;
import app.core.HashUtils;
import app.core.LocalizedStrings;
import app.xml.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.w3c.dom.Document;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public abstract class ApiRequest {
    public interface RequestListener {
        void onRequestDone();
    }

    private static final String APPLICATION_ID = "YOUR_APPLICATION_ID";
    /**
     * Services keyed by timeout in milliseconds, so each distinct timeout gets its own OkHttp
     * client; getService empties it when the address changes.
     */
    private static final SparseArray<MyMoviesService> serviceCache = new SparseArray<>();
    /** The service's address: the system property or preference of this name, else the placeholder. */
    public static final String BASE_URL_SETTING = "mymovies.service.url";
    private static final String DEFAULT_BASE_URL = "https://api.example";
    /**
     * The address serviceCache was built for; getService and ensureHandshake both compare it with
     * getBaseUrl. It stays null until the first getService call.
     */
    private static String serviceBaseUrl = null;
    /**
     * Shared by all requests; set only after a successful CreateHandShake reply and cleared when
     * the address changes.
     */
    private static String handshakeKey = null;
    /**
     * When handshakeKey was last obtained; the age check in ensureHandshake reads it.
     */
    private static Date handshakeTime = null;
    protected static RequestListener listener = null;
    private String command;
    /**
     * Parameters for the next request. setParams stores the caller's map itself, so the entries
     * buildRequestParams adds also appear in that map. It is reset to null once handed off.
     */
    private HashMap<String, String> params;
    private boolean loggedIn;
    /**
     * Handler of the thread that called sendAsync; the send methods post onRequestCompleted
     * through it, and it is cleared after that runs.
     */
    private Handler handler;
    /**
     * Null after a successful reply; otherwise a text from handleResponse or ensureHandshake.
     * Subclasses treat null as success.
     */
    public String errorMessage;
    /**
     * Holds the synchronized date taken from the reply, not the raw reply text.
     */
    protected String responseText;
    protected String responseData;
    protected ResponseParser serverResponse;
    protected Document responseDocument;

    protected abstract void onRequestCompleted();

    /**
     * Returns true when a usable handshake key exists, making one first if needed; on false,
     * errorMessage says why and the caller sends nothing. The whole check runs under the class
     * lock, network call included, so concurrent requests wait for a single handshake instead of
     * each making their own.
     */
    private boolean ensureHandshake() {
        synchronized (ApiRequest.class) {
        // A handshake belongs to the server it was made with: a changed address needs a new one.
        if (!getBaseUrl().equals(serviceBaseUrl)) {
            handshakeKey = null;
        }
        // A handshake is reused until it is older than 500 seconds
        boolean needNewHandshake = handshakeTime != null && ((new Date()).getTime() - handshakeTime.getTime() > 500000L);
        // The limit is 500000 ms: a key 499 s old is reused and one 501 s old is replaced. When
        // handshakeTime is null the key is also null, so the renewal still happens.
        if (handshakeKey == null || needNewHandshake) {
            HashMap<String, String> handShakeParams = createHandshakeParams();

            try {
                // The handshake always uses the 5000 ms service, whatever timeout the request
                // asked for. This getService call also records a new address, so the address check
                // above stops clearing the key.
                ResponseParser serverResponse = readResponse(getService(5000).request(handShakeParams));

                if (serverResponse.getErrorCode() == ErrorCode.NO_ERROR) {
                    // The kept key is the one this client computed and sent, not a value read from
                    // the reply; a success reply only confirms that the server accepted it.
                    handshakeKey = handShakeParams.get("handshake");
                    handshakeTime = new Date();
                } else {
                    // Same mapping as handleResponse: transport and parse failures get localized
                    // texts, and server errors keep their own message.
                    if (serverResponse.getErrorCode() == ErrorCode.COMMUNICATION_WITH_SERVER_ERROR) {
                        errorMessage = LocalizedStrings.INSTANCE.getErrorConnectionFailedPrompt();
                    } else if (serverResponse.getErrorCode() == ErrorCode.FAILED_PARSE_XML_TO_DOM) {
                        errorMessage = LocalizedStrings.INSTANCE.getInvalidServerResponse();
                    } else {
                        errorMessage = serverResponse.getErrorMessage();
                    }
                    return false;
                }
            } catch (Exception ex) {
                errorMessage = ex.getMessage();
                return false;
            }
        }
        try {
            return true;
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
            return false;
        }
        }
    }

    /**
     * Makes a random 32-digit hex checkcode (16 symbols at 4 bits each, 128 bits from
     * SecureRandom) and sets handshake to md5Dashed(APPLICATION_ID + checkcode). That handshake
     * becomes the shared key once the server accepts it.
     */
    private HashMap<String, String> createHandshakeParams() {
        StringBuilder code = new StringBuilder(32);
        String[] possible = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
        SecureRandom rand = new SecureRandom();

        for (int x = 0; x < 32; x++) {
            code.append(possible[rand.nextInt(16)]);
        }

        HashMap<String, String> params = new HashMap<>(3);
        params.put("applicationid", APPLICATION_ID);
        params.put("checkcode", code.toString());

        String key = HashUtils.md5Dashed(APPLICATION_ID + code);
        params.put("handshake", key);

        params.put("command", "CreateHandShake");
        return params;
    }

    /**
     * Identification parameters from the signature hash: an empty map for the six listed hashes,
     * amazonid when edition.isAmazon is set, otherwise confirmed=true plus id. The hash is sent as
     * signed decimal text.
     */
    public static HashMap<String, String> getMovieParams() {
        HashMap<String, String> params = new HashMap<>();

        int hashToFind = MyMoviesApp.signatureHash;
        if (hashToFind == 13910893 ||
                hashToFind == 637595588 ||
                hashToFind == -222126008 ||
                hashToFind == 597195686 ||
                hashToFind == -1869916221 ||
                hashToFind == 1583220220) {
            // no identification parameters are sent for these hashes
        } else {
            if (MyMoviesApp.edition.isAmazon) {
                params.put("amazonid", Integer.toString(MyMoviesApp.signatureHash));
            } else {
                params.put("confirmed", "true");
                params.put("id", Integer.toString(MyMoviesApp.signatureHash));
            }
        }
        return params;
    }

    /**
     * Adds stored credentials when loggedIn, then handshake, locale and command, which overwrite
     * any caller entries with those names. The map is handed off and params becomes null, so each
     * set of parameters serves one request. An empty map is made when none was given.
     */
    private Map<String, String> buildRequestParams() {
        if (params == null) {
            params = new HashMap<>(4);
        }

        if (loggedIn) {
            params.put("username", AppSettings.getInstance().getPreferences().getString("username", ""));
            params.put("password", AppSettings.getInstance().getPreferences().getString("password", ""));
        }

        // handshakeKey is static and ensureHandshake writes it under this lock, so it is read
        // under the same lock.
        synchronized (ApiRequest.class) {
            params.put("handshake", handshakeKey);
        }
        params.put("locale", LocalizedStrings.INSTANCE.getLanguage2());
        params.put("command", command);

        HashMap<String, String> requestParams = params;
        params = null;
        return requestParams;
    }

    /**
     * Runs the call synchronously on the current thread and does not throw. I/O failures, runtime
     * errors and a missing body all become COMMUNICATION_WITH_SERVER_ERROR with a message; any
     * other outcome comes from parse2.
     */
    private ResponseParser readResponse(Call<ResponseBody> call) {
        ResponseParser response = new ResponseParser();
        Response<ResponseBody> ret;
        try {
            ret = call.execute();
        } catch (IOException ex) {
            response.setErrorCode(ErrorCode.COMMUNICATION_WITH_SERVER_ERROR);
            response.setErrorMessage(ex.getMessage());
            return response;
        } catch (RuntimeException ex) {
            response.setErrorCode(ErrorCode.COMMUNICATION_WITH_SERVER_ERROR);
            response.setErrorMessage(ex.getMessage());
            return response;
        }
        try {
            ResponseBody body = ret.body();
            // Retrofit returns a null body for non-success HTTP statuses, so an error status also
            // ends up here.
            if ((body == null)) {
                response.setErrorCode(ErrorCode.COMMUNICATION_WITH_SERVER_ERROR);
                response.setErrorMessage("Returned body is null.");
                return response;
            }
            response.parse2(body.string());
        } catch (IOException ex) {
            response.setErrorCode(ErrorCode.COMMUNICATION_WITH_SERVER_ERROR);
            response.setErrorMessage(ex.getMessage());
        }

        return response;
    }

    /**
     * Synchronized on the class, the same lock ensureHandshake holds, so serviceCache and
     * serviceBaseUrl change together. Example: getService(5000) then getService(30000) build two
     * services, and a later getService(5000) reuses the first.
     */
    private static synchronized MyMoviesService getService(int timeoutMs) {
        String baseUrl = getBaseUrl();
        if (!baseUrl.equals(serviceBaseUrl)) {
            // The setting changed: services built for the old address are dropped.
            serviceCache.clear();
            serviceBaseUrl = baseUrl;
        }
        MyMoviesService service = serviceCache.get(timeoutMs);
        if (service == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build();

            service = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .build()
                    .create(MyMoviesService.class);

            serviceCache.put(timeoutMs, service);
        }
        return service;
    }

    /** Read at request time, so tests and the start command can point the app at a stand-in. */
    public static String getBaseUrl() {
        // The system property is checked first, then the preference, then DEFAULT_BASE_URL; an
        // empty value counts as unset at each step.
        String url = System.getProperty(BASE_URL_SETTING);
        if (url == null || url.isEmpty()) {
            try {
                // A failure while reading preferences falls through to the default instead of
                // failing the request.
                url = AppSettings.getInstance().getPreferences().getString(BASE_URL_SETTING, null);
            } catch (Exception ex) {
                url = null;
            }
        }
        return url == null || url.isEmpty() ? DEFAULT_BASE_URL : url;
    }

    /**
     * Posts the file as the body, with the parameters, on the calling thread. When the handshake
     * fails nothing is sent, but the completion callback is still posted, so the subclass sees
     * errorMessage.
     */
    private void postFile(File file, int timeout) {
        if (ensureHandshake()) {
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"),
                    file);

            handleResponse(getService(timeout).postRequest(buildRequestParams(), requestBody));
        }

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onRequestCompleted();
                    handler = null;
                }
            });
        }
    }

    /**
     * Same flow as postFile, but with a string body.
     */
    private void postString(String s, int timeout) {
        if (ensureHandshake()) {
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), s);
            handleResponse(getService(timeout).postRequest(buildRequestParams(), requestBody));
        }

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onRequestCompleted();
                    handler = null;
                }
            });
        }
    }

    /**
     * Used by sendSync and by the sendAsync worker thread; it blocks until the reply is read. With
     * no handler, onRequestCompleted is not called and callers read the fields directly.
     */
    private void sendRequest(int timeout) {
        if (ensureHandshake()) {
            handleResponse(getService(timeout).request(buildRequestParams()));
        }

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onRequestCompleted();
                    handler = null;
                }
            });
        }
    }

    /**
     * Copies the parsed reply into the protected fields before setting errorMessage, so the
     * document is available even when an error is reported.
     */
    private void handleResponse(Call<ResponseBody> serviceResult) {
        serverResponse = readResponse(serviceResult);
        responseText  = serverResponse.getSynchronizedDate();
        responseDocument = serverResponse.getDocument();
        responseData = serverResponse.getBody();
        if (serverResponse.getErrorCode() == ErrorCode.NO_ERROR) {
            errorMessage = null;
        } else if (serverResponse.getErrorCode() == ErrorCode.COMMUNICATION_WITH_SERVER_ERROR) {
            errorMessage = LocalizedStrings.INSTANCE.getErrorConnectionFailedPrompt();
        } else if (serverResponse.getErrorCode() == ErrorCode.FAILED_PARSE_XML_TO_DOM) {
            errorMessage = LocalizedStrings.INSTANCE.getInvalidServerResponse();
        } else {
            errorMessage = serverResponse.getErrorMessage();
        }
    }

    /**
     * Stores the caller's map itself and replaces null values with empty strings, so {id=null}
     * becomes {id=""}. Replacing the value of an existing key is not a structural change, so the
     * edit during the keySet loop is allowed.
     */
    private void setParams(HashMap<String, String> params) {
        this.params = params;
        if (params != null) {
            for (String key : params.keySet()) {
                if (this.params.get(key) == null) {
                    this.params.put(key, "");
                }
            }
        }
    }

    /**
     * Captures a Handler on the calling thread, then runs the request on a new thread named
     * sendAsynchronousRequest. Handler() throws on a thread with no Looper; the handler is then
     * null and onRequestCompleted is not called.
     */
    protected void sendAsync(String cmd, HashMap<String, String> p, boolean isLoggedIn, final int timeout) {
        try {
            handler = new Handler();
        } catch (Exception ex) {
            handler = null;
        }
        command = cmd;
        loggedIn = isLoggedIn;
        setParams(p);
        new Thread(
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        sendRequest(timeout);
                    }
                },
                "sendAsynchronousRequest").start();
    }

    /**
     * Runs on the calling thread, as sendWithString and sendSync do; only sendAsync starts a
     * thread.
     */
    protected void sendWithFile(String cmd, HashMap<String, String> p, File file, boolean isLoggedIn, int timeout) {
        command = cmd;
        loggedIn = isLoggedIn;
        setParams(p);
        postFile(file, timeout);
    }

    protected void sendWithString(String cmd, HashMap<String, String> p, String s, boolean isLoggedIn, int timeout) {
        command = cmd;
        loggedIn = isLoggedIn;
        setParams(p);
        postString(s, timeout);
    }

    protected void sendSync(String cmd, HashMap<String, String> p, boolean isLoggedIn, int timeout) {
        command = cmd;
        loggedIn = isLoggedIn;
        setParams(p);
        sendRequest(timeout);
    }

    /**
     * The address the request would be sent to, for a page shown in a web view: the service URL
     * setting, the handshake and the command's parameters. Null when the handshake fails
     * (errorMessage tells why). Runs on the calling thread.
     */
    protected String buildUrl(String cmd, HashMap<String, String> p, boolean isLoggedIn, int timeout) {
        command = cmd;
        loggedIn = isLoggedIn;
        setParams(p);
        if (!ensureHandshake())
            return null;
        // The Call is built only to read its request URL. It is never executed, so nothing is
        // sent.
        return getService(timeout).request(buildRequestParams()).request().url().toString();
    }

    public static void setListener(RequestListener listener) {
        ApiRequest.listener = listener;
    }
}
