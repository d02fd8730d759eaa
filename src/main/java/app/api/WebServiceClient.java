/*
 * Sends named commands to a home server as HTTP or HTTPS GET query strings, turns the XML replies
 * into lists of attribute maps (or a thumbnail into a Bitmap) and delivers them on the thread that
 * built the client. The public request methods store the command, parameters and a one-shot
 * callback in fields, then start2 runs tryConnect on a new thread. tryConnect calls request
 * against the local port first and falls back to the remote host, and request fills results or
 * bitmap. It then posts resultTask or errorTask to the handler, which hands the result to one
 * receiver and resets the shared fields. Because all per-request state lives in fields, a new call
 * made before the previous one is delivered overwrites that state.
 */
package app.api;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import app.core.CoverImageUtils;
import app.core.LocalizedStrings;

import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;



import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WebServiceClient
{
    /**
     * Default receiver, used when no one-shot callback is set; it is kept across requests, unlike
     * the three callbacks below, which resultTask and errorTask clear after use.
     */
    public interface ClientListener
    {
        void onCommandResult(Command cmd, ArrayList<HashMap<String, String>> result, ConnectionState connectionState, String errorMessage);
        void onError3(String  errorMessage);
    }

    public interface ListCallback
    {
        void onList(ArrayList<HashMap<String, String>> result);
    }

    public interface ImageCallback
    {
        void onImage(Bitmap bitmap);
    }

    public interface MessageCallback
    {
        /**
         * exists is true only when the reply's status attribute was "exists", message is the
         * Response text, and sessionId is the id that was passed to requestMessage.
         */
        void onMessage3(boolean exists, String message, String sessionId);
    }

    /**
     * Each constant carries the exact string sent as the command query parameter. UNDEFINED has no
     * name and is the idle value restored after every delivery.
     */
    public static enum Command
    {
        UNDEFINED(null),
        CommandGetTitleStreamOptions("GetTitleStreamOptions"),
        CommandGetTitlePlayOptions("GetTitlePlayOptions"),
        CommandGetStreamOptionUrl("GetPlayOptionFile"),
        CommandGetMovieDiscCopyList("GetMovieDiscCopyList"),
        CommandGetMovieDiscCopyListUpdateStatus("GetMovieDiscCopyListUpdateStatus"),
        CommandAddTitleToConverter("AddTitleToConverter"),
        CommandMovieAlvaToItemDetails("MovieAlvaToItemDetails"),
        CommandMovieAlvaToItemThumbnail("MovieAlvaToItemThumbnail"),
        CommandMovieAlvaToAddItemToConverter("MovieAlvaToAddItemToConverter"),
        CommandMovieAlvaToRemoveItem("MovieAlvaToRemoveItem"),
        CommandMovieAlvaToCancelItem("MovieAlvaToCancelItem"),
        CommandGetMusicDiscCopyList("GetMusicDiscCopyList"),
        CommandGetMusicDiscCopyListUpdateStatus("GetMusicDiscCopyListUpdateStatus"),
        CommandMusicAlvaToItemDetails("MusicAlvaToItemDetails"),
        CommandMusicAlvaToItemThumbnail("MusicAlvaToItemThumbnail"),
        CommandMusicAlvaToRemoveItem("MusicAlvaToRemoveItem"),
        CommandMusicAlvaToCancelItem("MusicAlvaToCancelItem"),
        CommandGetMonitoringList("GetMonitoringList"),
        CommandGetMonitoringListUpdateStatus("GetMonitoringListUpdateStatus"),
        CommandMonitoringItemDetails("MonitoringItemDetails"),
        CommandMonitoringItemThumbnail("MonitoringItemThumbnail"),
        CommandMonitoringAddItemToConverter("MonitoringAddItemToConverter"),
        CommandMonitoringRemoveItem("MonitoringRemoveItem"),
        CommandGetVideoConverterList("GetVideoConverterList"),
        CommandGetVideoConverterListUpdateStatus("GetVideoConverterListUpdateStatus"),
        CommandVideoConverterItemDetails("VideoConverterItemDetails"),
        CommandVideoConverterRemoveItem("VideoConverterRemoveItem"),
        CommandVideoConverterRestartItem("VideoConverterRestartItem"),
        CommandVideoConverterCancelItem("VideoConverterCancelItem"),
        CommandGetCollectionChanges("GetCollectionChanges"),
        CommandGetTitleList("GetTitleList"),
        CommandGetTitleAndPersonalData("GetTitleAndPersonalData"),
        CommandGetImage("GetImage"),
        CommandRemoveElement("RemovElement"),
        CommandReportUnidentifiedDisc("ReportUnidentifiedDisc"),
        CommandReplaceTitle("ReplaceTitle"),
        CommandPing("ping");

        private final String command;

        private Command(String command)
        {
            this.command = command;
        }

        public String getCommandName()
        {
            return this.command;
        }
    }

    /**
     * Only the ping path raises this above NOT_CONNECTED: LOCAL_ONLY when only port 51414
     * answered, EXTERNAL_ONLY when only the remote host answered, and CONNECTED when both did.
     */
    public static enum ConnectionState
    {
        NOT_CONNECTED,
        LOCAL_ONLY,
        EXTERNAL_ONLY,
        CONNECTED;
    }
    
    /**
     * tryConnect overwrites this with its resolved address on every call.
     */
    private String localHost;
    private String remoteHost;
    /**
     * Sent verbatim in every URL, without URL encoding.
     */
    private String clientCheck;

    private Command command = Command.UNDEFINED;
    private String clientDate;
    private Bitmap bitmap;
    /**
     * For each request this is the caller's own map, or a fresh one when none is given. request
     * adds username, password and locale to it, so the caller's map gains those keys.
     */
    private HashMap<String, String> params;
    private ArrayList<HashMap<String, String>> results;
    /**
     * Written by parseResponse only while a messageCallback is pending, then read by resultTask.
     */
    private boolean exists;
    private String itemId;
    private DocumentBuilder documentBuilder;
    private ClientListener listener;
    private ListCallback listCallback;
    private ImageCallback imageCallback;
    private MessageCallback messageCallback;
    private ConnectionState connectionState = ConnectionState.NOT_CONNECTED;
    private String localError;
    private String remoteError;

    private String username;
    private String password;

    public WebServiceClient(ClientListener listener)
    {
        this.listener = listener;
        // The home server's addresses and the account come from the settings (as DownloadManager and
        // DownloadTask read them); ping() replaces the addresses with the ones it is given.
        android.content.SharedPreferences prefs = app.core.AppSettings.getInstance().getPreferences();
        localHost = prefs.getString("whs_local_host", "");
        remoteHost = prefs.getString("whs_host", "");
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        // Captured once, in the device's time zone, so every request from this client sends the
        // same clientdate value.
        clientDate = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).format(new java.util.Date());
        clientCheck = "";
    }
    
    /**
     * Returns the numeric address text for a host name. If the name can't be resolved, the input
     * comes back unchanged, and the later connection attempt is what fails.
     */
    public static String resolveHost(String name)
    {
        String host = name;
        try
        {
            InetAddress address = InetAddress.getByName(name);
            host = address.getHostAddress();
        }
        catch (UnknownHostException ex) {}

        return host;
    }

    /**
     * Builds one map per element carrying the tag, keyed by the requested attribute names. If an
     * element lacks any listed attribute, getNamedItem returns null and the NullPointerException
     * drops that whole element. For example, three Disc elements with one lacking "Name" give two
     * maps.
     */
    private ArrayList<HashMap<String, String>> parseElements(Document document, String tag, String[] attributes)
    {
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();

        NodeList itemNodeList = document.getElementsByTagName(tag);
        int itemCount = itemNodeList.getLength();
        for (int index = 0; index < itemCount; index++) 
        {
            NamedNodeMap map = itemNodeList.item(index).getAttributes();
            try 
            {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                for (String attribute : attributes)
                {
                    hashMap.put(attribute, map.getNamedItem(attribute).getNodeValue());
                }
                arrayList.add(hashMap);
            }
            catch (NullPointerException ex) {}
        }

        return arrayList;
    }
    
    /**
     * Used only for ReportUnidentifiedDisc, where nothing is read from the reply. A null document
     * or a "failed" status throws, and the Response text becomes the message. If the Response
     * element or its status attribute is missing, the NullPointerException is swallowed and the
     * reply counts as a success.
     */
    private void checkResponse(Document document) throws Exception
    {
        if (document == null)
        {
            throw new Exception(LocalizedStrings.INSTANCE.getErrorConnectionWhsFailedPrompt());
        }

        try
        {
            Node response = document.getElementsByTagName("Response").item(0);
            String status = response.getAttributes().getNamedItem("status").getNodeValue();
            
            if ("failed".equals(status))
            {
                String message = response.getFirstChild().getNodeValue();
                throw new Exception(message);                   
            }
        }
        catch (NullPointerException ex) {}
    }
    
    /**
     * Unlike checkResponse, a missing Response element or status attribute here becomes the
     * connection-failed text. That matters, because tryConnect only falls back to another endpoint
     * when it sees exactly that text.
     */
    private ArrayList<HashMap<String, String>> parseResponse(Document document) throws Exception
    {
        if (document == null)
        {
            throw new Exception(LocalizedStrings.INSTANCE.getErrorConnectionWhsFailedPrompt());
        }

        try
        {
            Node response = document.getElementsByTagName("Response").item(0);

            String status = response.getAttributes().getNamedItem("status").getNodeValue();

            if ("failed".equals(status))
            {
                String message = response.getFirstChild().getNodeValue();
                throw new Exception(message);                   
            }

            // Runs before the switch, so a message command records its status even when the switch
            // then returns null for it.
            if (messageCallback != null)
            {
                exists = "exists".equals(status);
            }

            switch (command)
            {
                case CommandGetTitlePlayOptions:
                case CommandGetTitleStreamOptions:
                    return parseElements(document, "Disc", new String[]{"Number", "Name"});
                case CommandGetMovieDiscCopyList:
                    return parseElements(document, "Disc", new String[]{"ID", "Status", "Label", "Title", "DiscName", "Started", "Ended", "Progress", "Type"});
                case CommandMovieAlvaToItemDetails:
                    return parseElements(document, "Disc", new String[]{"ID", "Status", "Label", "Barcode", "Title", "DiscName", "IdentificationType", "AddedType", "SouceDrive", "Path", "Started", "Ended", "Details", "Progress", "Country", "Type"});
                case CommandGetVideoConverterList:
                    return parseElements(document, "Conversion", new String[]{"ID", "Title", "Status", "Stated", "Ended", "Progress", "SecondsLeft", "Path", "DestinationPath", "Jobs", "CurrentJob"});
                case CommandVideoConverterItemDetails:
                    return parseElements(document, "Conversion", new String[]{"Stated", "Ended", "Added", "Title", "Priority", "Profile", "SecondsLeft", "Status", "Progress", "DestinationPath", "Details", "SourceType", "Source"});
                case CommandGetMusicDiscCopyList:
                    return parseElements(document, "Disc", new String[]{"ID", "Status", "Started", "Ended", "Progress", "Artist", "Album", "TotalTracks"});
                case CommandMusicAlvaToItemDetails:
                    return parseElements(document, "Disc", new String[]{"ID", "Status", "Album", "Artist", "TotalTracks", "SourceDrive", "Path", "Started", "Ended", "Details", "CurrentProgress", "TotalProgress"});
                case CommandMonitoringItemDetails:
                    return parseElements(document, "Entry", new String[]{"ID", "Barcode", "Title", "DiscName", "Country", "IdentificationType", "Path", "Date"});
                case CommandGetCollectionChanges:
                    // Collection changes are read from the DiscTitles element, not from per-title
                    // elements.
                    return parseElements(document, "DiscTitles", new String[]{"itemCount", "lastGlobalDataChange", "lastPersonalDataChange"});
                case CommandGetTitleList:
                    return parseElements(document, "Title", new String[]{"id", "recordChanged", "onlineid"});
                case CommandGetMovieDiscCopyListUpdateStatus:
                case CommandGetMusicDiscCopyListUpdateStatus:
                case CommandGetVideoConverterListUpdateStatus:
                case CommandGetMonitoringListUpdateStatus:
                    return parseElements(document, "Status", new String[]{"LatestID", "TotalItems"});
                case CommandGetMonitoringList:
                    return parseElements(document, "Entry", new String[]{"ID", "Path", "Title", "DiscName", "Date", "IdentificationType", "Season", "Episode", "Type"});
                // These replies carry text instead of elements. This case builds the single
                // "Message" map that resultTask reads through results.get(0), using an empty
                // string when the Response has no child.
                case CommandAddTitleToConverter:
                case CommandMovieAlvaToAddItemToConverter:
                case CommandMonitoringAddItemToConverter:
                {
                    
                    ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();

                    String message = response.getFirstChild() != null ? response.getFirstChild().getNodeValue() : "";
                    
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("Message", message);
                    
                    arrayList.add(hashMap);
                    
                    return arrayList;                    
                }
                case CommandPing:
                {
                    ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();

                    Node node = response.getAttributes().getNamedItem("version");
                    String version = node != null ? node.getNodeValue() : "0.0.0.0";
                    node = response.getAttributes().getNamedItem("product");
                    String product = node != null ? node.getNodeValue() : "";

                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("product", product);
                    hashMap.put("version", version);
                    arrayList.add(hashMap);
                    
                    return arrayList;
                }
                // Commands without a case, such as the remove, cancel and restart commands, finish
                // with null results, and that null is what the callback receives.
                default:
                    break;
            }
            
            return null;
        }
        catch (NullPointerException ex)
        {
            throw new Exception(LocalizedStrings.INSTANCE.getErrorConnectionWhsFailedPrompt());
        }
    }

    /**
     * Runs on the handler's thread. It reports the message chosen by getErrorMessage, then clears
     * the one-shot callbacks and per-request state so the next start2 starts from idle.
     */
    private Runnable errorTask = new Runnable()
    {
        public void run()
        {
            if (listener != null)
            {
                listener.onError3(getErrorMessage());
            }
            listCallback = null;
            imageCallback = null;
            messageCallback = null;
            itemId = null;
            localError = null;
            remoteError = null;
            command = Command.UNDEFINED;
            results = null;
        }
    };

    /**
     * Only the first non-null receiver is served, in this order: message, list, image, then the
     * listener. A message callback therefore takes priority even if a list callback was also set.
     * For a message command, results must hold at least one map here.
     */
    private Runnable resultTask = new Runnable()
    {
        public void run()
        {
            if (messageCallback != null)
            {
                messageCallback.onMessage3(exists, results.get(0).get("Message"), itemId);
                messageCallback = null;
                itemId = null;
            }
            else 
            if (listCallback != null)
            {
                listCallback.onList(results);
                listCallback = null;
            }
            else
            if (imageCallback != null)
            {
                imageCallback.onImage(bitmap);
                imageCallback = null;
            }
            else
            if (listener != null)
            {
                // For ping, the errorMessage can describe an endpoint that failed even though
                // another endpoint answered and connectionState shows the success.
                listener.onCommandResult(command, results, connectionState, getErrorMessage());
            }
            command = Command.UNDEFINED;
            results = null;
            bitmap = null;
        }        
    };

    // Tries the local server first, then the remote server over HTTPS and finally over plain HTTP.
    private void tryConnect()
    {
        // The state is reset on every call, so non-ping commands always report NOT_CONNECTED.
        connectionState = ConnectionState.NOT_CONNECTED;
        localHost = resolveHost(localHost);
        localError = null;
        remoteError = null;
        try
        {
            // The local server is always tried first, over plain HTTP on port 51414.
            request(localHost, "51414");
        }
        catch (Exception ex)
        {
            localError = ex.getMessage();
        }
        // A ping tries every endpoint so the state reflects both sides, and it always ends in
        // resultTask, even when nothing answered. A failed request throws before assigning
        // results, so the delivered product and version come from the last endpoint that answered.
        // For example: local fails, 443 fails, 51415 answers, giving EXTERNAL_ONLY with 51415's
        // data.
        if (command == Command.CommandPing)
        {
            if (localError == null)
            {
                connectionState = ConnectionState.LOCAL_ONLY;
            }
            try
            {
                request(remoteHost, "443");
            }
            catch (Exception ex)
            {
                remoteError = ex.getMessage();
            }
            if (remoteError == null)
            {
                if (connectionState == ConnectionState.LOCAL_ONLY)
                {
                    connectionState = ConnectionState.CONNECTED;
                }
                else
                {
                    connectionState = ConnectionState.EXTERNAL_ONLY;
                }
            }
            else
            {
                // Cleared so the outcome of the 51415 attempt alone decides the remote side.
                remoteError = null;
                try
                {
                    request(remoteHost, "51415");
                }
                catch (Exception ex)
                {
                    remoteError = ex.getMessage();
                }
                if (remoteError == null)
                {
                    if (connectionState == ConnectionState.LOCAL_ONLY)
                    {
                        connectionState = ConnectionState.CONNECTED;
                    }
                    else
                    {
                        connectionState = ConnectionState.EXTERNAL_ONLY;
                    }
                }
            }
            
            handler.post(resultTask);
        }
        else
        if (localError == null)
        {
            handler.post(resultTask);
        }
        else
        if (LocalizedStrings.INSTANCE.getErrorConnectionWhsFailedPrompt().equals(localError))
        {
            try
            {
                request(remoteHost, "443");
            }
            catch (Exception ex)
            {
                remoteError = ex.getMessage();
            }
            if (remoteError == null)
            {
                handler.post(resultTask);
            }
            else
            if (LocalizedStrings.INSTANCE.getErrorConnectionWhsFailedPrompt().equals(remoteError))
            {
                remoteError = null;
                try
                {
                    request(remoteHost, "51415");
                }
                catch (Exception ex)
                {
                    remoteError = ex.getMessage();
                }
                if (remoteError == null)
                {
                    handler.post(resultTask);
                }
                else
                {
                    handler.post(errorTask);
                }
            }
            else
            {
                handler.post(errorTask);
            }
        }
        else
        {
            handler.post(errorTask);
        }
    }
    
    /**
     * Ports 51414 and 51415 use plain HTTP at the server root; any other port uses HTTPS under
     * /MyMovies/. The parameters are appended in HashMap order, skipping null values, so their
     * order in the URL is not fixed.
     */
    private void request(String host, String port) throws Exception
    {
        StringBuilder url;
        if ("51414".equals(port) || "51415".equals(port))
        {
            url = new StringBuilder(String.format("http://%1$s:%2$s/?command=%3$s&clientdate=%4$s&clientcheck=%5$s", host, port, command.getCommandName(), URLEncoder.encode(clientDate), clientCheck));
        }
        else
        {
            url = new StringBuilder(String.format("https://%1$s:%2$s/MyMovies/?command=%3$s&clientdate=%4$s&clientcheck=%5$s", host, port, command.getCommandName(), URLEncoder.encode(clientDate), clientCheck));
        }

        // Added to the shared params map on every call, so each retry against another endpoint
        // simply overwrites the same keys.
        params.put("username", username);
        params.put("password", password);
        params.put("locale", LocalizedStrings.INSTANCE.getLanguage2());

        for(String name : params.keySet())
        {
            try
            {
                String value = params.get(name);
                if (value != null)
                {
                    url.append("&");
                    url.append(name);
                    url.append("=");
                    url.append(URLEncoder.encode(value, "UTF-8"));
                }    
            }
            catch (UnsupportedEncodingException ex) {}
        }
        
        // The three thumbnail commands return image bytes instead of XML. Any exception becomes
        // the connection-failed text, so tryConnect can fall back to the remote host. Bytes that
        // don't decode leave bitmap null without raising an error.
        if (command == Command.CommandMovieAlvaToItemThumbnail || command == Command.CommandMusicAlvaToItemThumbnail || command == Command.CommandMonitoringItemThumbnail)
        {
            HttpURLConnection connection = null;
            BufferedInputStream is        = null;
            bitmap = null;
            try
            {
                try
                {
                    connection = (HttpURLConnection)new URL(url.toString()).openConnection();
                    connection.setDoInput(true);
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.connect();
  
                    is = new BufferedInputStream(connection.getInputStream(), 8192);
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    connection.disconnect();
                }
                catch (Exception ex)
                {
                    throw new Exception(LocalizedStrings.INSTANCE.getErrorConnectionWhsFailedPrompt());
                }
            }
            finally
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException ex) {}
                }
                if (connection != null)
                {
                    connection.disconnect();
                }
            }

            if (bitmap != null)
            {
                // A decoded image is passed to CoverImageUtils.roundCorners before delivery.
                bitmap = CoverImageUtils.roundCorners(bitmap, 7);
            }
        }
        else
        {
            // Up to three attempts are made; if all fail, the generic text lets tryConnect move on
            // to the next endpoint.
            InputSource source = openSourceWithRetry(new URL(url.toString()));
            if (source == null)
            {
                throw new Exception(LocalizedStrings.INSTANCE.getErrorConnectionWhsFailedPrompt());
            }
            try
            {
                // For the play-option file, the reply is opened only to confirm the server
                // answers. The result is the full request URL itself, for the caller to use.
                if (command == Command.CommandGetStreamOptionUrl)
                {
                    results = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("URL", url.toString());
                    results.add(hashMap);
                }
                else
                {
                    Document document = getDocumentBuilder().parse(source);
                    // Only the status is checked here and results is left as it was (null after
                    // the previous delivery), so the receiver gets null.
                    if (command == Command.CommandReportUnidentifiedDisc)
                    {
                        checkResponse(document);
                    }
                    else
                    {
                        results = parseResponse(document);
                    }
                }
            }
            finally
            {
                try
                {
                    // Only the byte stream is closed; the connection object is not kept.
                    source.getByteStream().close();
                }
                catch (IOException ex) {}
            }
        }
    }

    /**
     * Sends the id as "id". Only the three thumbnail commands fill bitmap, so the image callback
     * is meant for those.
     */
    public void requestImage(String id, Command command, ImageCallback imageCallback)
    {
        this.imageCallback = imageCallback;

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("id", id);
        
        start2(command, hashMap);
    }

    public void requestList(String id, Command command, ListCallback listCallback)
    {
        this.listCallback = listCallback;

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("id", id);

        start2(command, hashMap);
    }

    /**
     * Replaces the stored hosts with the given ones for this and all later requests; the settings
     * themselves are not changed.
     */
    public void ping(String localUrl, String remoteUrl)
    {
        this.localHost = localUrl;
        this.remoteHost = remoteUrl;

        start2(Command.CommandPing, null);
    }
    
    /**
     * Returns immediately after starting the thread; the outcome arrives later through the
     * handler. Nothing prevents a second call while a request is running, and such a call replaces
     * command and params mid-flight.
     */
    public void start2(Command command, HashMap<String, String> params)
    {
        if (params == null)
        {
            this.params = new HashMap<String, String>();
        }
        else
        {
            this.params = params;
        }
        this.command = command;
        
        Thread backgroundThread = new Thread(null, new Runnable()
        {
            public void run()
            {
                tryConnect();
            }
        }, "BackgroundRequest");
        
        backgroundThread.start();
    }

    /**
     * AddTitleToConverter sends the id under "webserviceid", and every other command sends it
     * under "id". exists is reset first, so a reply whose status is not "exists" reports false.
     */
    public void requestMessage(String id, Command command, boolean override, MessageCallback messageCallback)
    {
        exists = false;

        this.messageCallback = messageCallback;
        this.itemId = id;
        
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put(command == Command.CommandAddTitleToConverter ? "webserviceid" : "id", id);
        hashMap.put("override", override ? "true" : "false");
        
        start2(command, hashMap);
    }

    /**
     * Milliseconds, applied only to establishing the connection in openSource; reading keeps the
     * connection's defaults. With three attempts, connect timeouts alone can take up to 9 seconds
     * per endpoint.
     */
    private static final int CONNECT_TIMEOUT = 3000;

    /**
     * Returns null on any IOException. That includes HTTP error statuses, because
     * HttpURLConnection.getInputStream throws for 4xx and 5xx responses.
     */
    private InputSource openSource(URL url)
    {
        InputSource source = null;
        try
        {
            HttpURLConnection connection = null;
            if (url.getProtocol().toLowerCase().equals("https"))
            {
                connection = (HttpsURLConnection )url.openConnection();
            }
            else
            {
                connection = (HttpURLConnection)url.openConnection();
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            source = new InputSource(connection.getInputStream());
        }
        catch (IOException ex) {}
        
        return source;
    }

    /**
     * The attempts follow each other immediately, with no pause between them.
     */
    private InputSource openSourceWithRetry(URL url)
    {
        for (int count = 0; count < 3; count++)
        {
            InputSource source = openSource(url);
            if (source != null)
            {
                return source;
            }
        }
        
        return null;
    }
    
    /**
     * Returns "wifi" for Wi-Fi and "wwan" only for a mobile connection with the UMTS subtype;
     * every other mobile subtype, and no active network, give "".
     */
    public static String getNetworkType(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null)
        {
            int networkType = activeNetInfo.getType();
            int networkSubType = activeNetInfo.getSubtype();

            if (networkType == ConnectivityManager.TYPE_WIFI)
            {
                return "wifi";
            }
            if (networkType == ConnectivityManager.TYPE_MOBILE && networkSubType == TelephonyManager.NETWORK_TYPE_UMTS)
            {
                return "wwan";
            }
        }
        return "";
    }

    /**
     * Multiplies a density factor by a screen-size factor, each 1 for unlisted values, then
     * buckets the product. Examples: high density on a normal screen gives 1.5 × 1 = 1.5, which is
     * "AndroidMedium". Extra-high density on a normal screen gives 2, which is "AndroidLarge".
     * High density on a small screen gives 1.125, which is "AndroidSmall".
     */
    public static String getScreenSizeName()
    {
        float screenDensityRatio = 1;
        
        switch (MyMoviesApp.densityDpi)
        {
            case DisplayMetrics.DENSITY_HIGH:
                screenDensityRatio = 1.5f;
                break;
            case DisplayMetrics.DENSITY_LOW:
                screenDensityRatio = 0.75f;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                screenDensityRatio = 1;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                screenDensityRatio = 2;
                break;
            default:
                break;
        }

        float screenSizeRatio = 1;
        
        switch (MyMoviesApp.screenSize)
        {
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSizeRatio = 1;
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSizeRatio = 0.75f;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSizeRatio = 1.5f;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSizeRatio = 2;
                break;
            default:
                break;
        }
        
        float res = screenDensityRatio * screenSizeRatio;
        
        if (res >= 2)
        {
            return "AndroidLarge";
        }
        if (res >= 1.5)
        {
            return "AndroidMedium";   
        }
        return "AndroidSmall";
    }

    /**
     * Created on first use and reused for every later parse. If the factory can't be configured it
     * stays null, and the next call tries again.
     */
    private DocumentBuilder getDocumentBuilder()
    {
        if (documentBuilder == null)
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try
            {
                documentBuilder = factory.newDocumentBuilder();    
            }
            catch (ParserConfigurationException e) { }
        }
        return documentBuilder;
    }

    /**
     * A Handler built with no arguments binds to the Looper of the thread running the constructor.
     * So the client must be created on a thread with a Looper, and that is where every callback
     * runs.
     */
    private Handler handler = new Handler();

    /**
     * A specific server message wins over the generic text: first the local error, then the remote
     * one. Otherwise the connection-failed text is returned, even when both errors are null, so
     * onCommandResult never receives a null message.
     */
    private String getErrorMessage()
    {
        if (localError == null || LocalizedStrings.INSTANCE.getErrorConnectionWhsFailedPrompt().equals(localError))
        {
            if (remoteError != null && !LocalizedStrings.INSTANCE.getErrorConnectionWhsFailedPrompt().equals(remoteError))
            {
                return remoteError;
            }
            return LocalizedStrings.INSTANCE.getErrorConnectionWhsFailedPrompt();
        }
        return localError;
    }
}
