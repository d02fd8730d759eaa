package app.api;

import android.os.Handler;
import android.os.Looper;

import app.core.LocalizedStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client of the My Movies for Windows web service on a host PC or Media Center (WMC) player:
 * GET http://ip:port/?command=NAME&amp;key=value... answered by
 * &lt;Response status="ok|failed" ...attributes&gt;&lt;Row .../&gt;...&lt;/Response&gt;.
 * The request map carries "command", "ip" and "port"; ip and port address the host, every other
 * entry is sent as a query parameter.
 * Results: for ping, pingData and listcustombuttons the first row holds the Response attributes
 * (product, version, custombuttons...) and the command name as a key; then one row per child
 * element with its attributes. No rows gives null.
 */
public class StatusClient
{
    public interface ResultListener
    {
        void onResults(ArrayList<HashMap<String, String>> results);
        void onError(String error, String command);
    }

    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 10000;

    /** One background thread per host, so requests reach each host in the order asked. */
    private static final HashMap<String, ExecutorService> QUEUES = new HashMap<>();

    private final ResultListener listener;
    private String error;

    public StatusClient()
    {
        this(null);
    }

    public StatusClient(ResultListener listener)
    {
        this.listener = listener;
    }

    /** Compares dotted version numbers ("4.0.5.107"); a missing version counts as too old. */
    public static boolean isVersionAtLeast(String version, String min)
    {
        if (version == null)
        {
            return false;
        }
        String[] v = version.trim().split("\\.");
        String[] m = min.trim().split("\\.");
        for (int i = 0; i < Math.max(v.length, m.length); i++)
        {
            int a = i < v.length ? parsePart(v[i]) : 0;
            int b = i < m.length ? parsePart(m[i]) : 0;
            if (a != b)
            {
                return a > b;
            }
        }
        return true;
    }

    private static int parsePart(String part)
    {
        try
        {
            return Integer.parseInt(part.trim());
        }
        catch (NumberFormatException ex)
        {
            return 0;
        }
    }

    /** Sends the request on the host's background thread, after those asked before; the listener is called on the main thread. */
    public void requestAsync(final HashMap<String, String> params)
    {
        final Handler handler = new Handler(Looper.getMainLooper());
        final String command = params.get("command");
        ExecutorService queue;
        synchronized (QUEUES)
        {
            queue = QUEUES.computeIfAbsent(String.valueOf(params.get("ip")), ip -> Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(null, r, "StatusRequest");
                thread.setDaemon(true);
                return thread;
            }));
        }
        queue.execute(new Runnable()
        {
            public void run()
            {
                final ArrayList<HashMap<String, String>> results;
                final String errorMessage;
                synchronized (StatusClient.this)
                {
                    results = request(params);
                    errorMessage = error;
                }
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        if (listener == null)
                        {
                            return;
                        }
                        if (errorMessage != null)
                        {
                            listener.onError(errorMessage, command);
                        }
                        else
                        {
                            listener.onResults(results);
                        }
                    }
                });
            }
        });
    }

    /** Sends the request on the calling thread; returns null on failure or when there are no rows. */
    public ArrayList<HashMap<String, String>> request(HashMap<String, String> params)
    {
        error = null;
        String command = params.get("command");
        StringBuilder url = new StringBuilder("http://" + params.get("ip") + ":" + params.get("port") + "/?");
        boolean first = true;
        for (String name : params.keySet())
        {
            String value = params.get(name);
            if ("ip".equals(name) || "port".equals(name) || value == null)
            {
                continue;
            }
            try
            {
                if (!first)
                {
                    url.append("&");
                }
                url.append(name).append("=").append(URLEncoder.encode(value, "UTF-8"));
                first = false;
            }
            catch (UnsupportedEncodingException ex) {}
        }

        Document document;
        try
        {
            document = fetchXml(url.toString());
        }
        catch (Exception ex)
        {
            error = LocalizedStrings.INSTANCE.getErrorConnectionWmcFailedPrompt();
            return null;
        }

        Element response = document.getDocumentElement();
        if (response == null)
        {
            error = LocalizedStrings.INSTANCE.getErrorConnectionWmcFailedPrompt();
            return null;
        }
        if ("failed".equals(response.getAttribute("status")))
        {
            String message = response.getTextContent();
            error = message != null && message.trim().length() > 0 ? message.trim() : LocalizedStrings.INSTANCE.getErrorConnectionWmcFailedPrompt();
            return null;
        }

        ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
        if ("ping".equals(command) || "pingData".equals(command) || "listcustombuttons".equals(command))
        {
            HashMap<String, String> header = attributes(response);
            header.remove("status");
            header.put(command, "True");
            results.add(header);
        }
        NodeList children = response.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                results.add(attributes(child));
            }
        }
        return results.isEmpty() ? null : results;
    }

    private static HashMap<String, String> attributes(Node node)
    {
        HashMap<String, String> row = new HashMap<String, String>();
        NamedNodeMap map = node.getAttributes();
        for (int i = 0; map != null && i < map.getLength(); i++)
        {
            row.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
        }
        return row;
    }

    /**
     * GETs the url and parses the reply as XML; CommandSender uses it too.
     */
    static Document fetchXml(String url) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        try
        {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            try (InputStream is = connection.getInputStream())
            {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
