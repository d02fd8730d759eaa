/*
 * Runs HTTP commands one after another on a single background thread and reports each outcome on
 * the main thread. enqueue and requestAsync wrap a parameter map and its target host in a Request
 * and append it to a shared queue, and add starts the worker thread when none is running.
 * processQueue takes requests from the front, send builds the query URL, fetches the XML reply
 * through StatusClient.fetchXml and turns it into rows or an error text, and the outcome is posted
 * to the Listener. The queue and the worker field are touched only while holding the queue's lock.
 */
package app.api;

import android.os.Handler;
import android.os.Looper;

import app.core.LocalizedStrings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;


import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sends commands to a Dune player, directly or through the home server's remote bridge, one at a
 * time in the order they were enqueued.
 * A map with "cmd" goes to the player's IP control: GET http://host/cgi-bin/do?cmd=...&amp;...,
 * answered by &lt;command_result&gt;&lt;param name=".." value=".."/&gt;...&lt;/command_result&gt;.
 * A map with "command" goes to the home server's bridge at host (ip:51414):
 * GET http://host/?command=...&amp;..., answered by &lt;Response status="ok|failed"&gt; holding either
 * the player's relayed &lt;param&gt; list (one row) or one element per row.
 * requestAsync sends a map that names its own "ip" and "port" to the web service there.
 * Request.commandName is the cmd value, the cmd inside "commandstring", or else the command.
 */
public class CommandSender
{
    /**
     * Called on the main thread, and for each request exactly one of the two methods runs, in the
     * order the requests were sent.
     */
    public interface Listener
    {
        void onRequestFailed(Request request, String error);
        void onRequestFinished(Request request);
    }

    public static class Request
    {
        public String commandName;
        /**
         * Stays null until send succeeds, so a failed request keeps null here. A successful reply
         * with no elements gives an empty list, not null.
         */
        public ArrayList<HashMap<String, String>> results;
        /**
         * Fixed when the request is built, so a later setHost does not redirect requests already
         * queued.
         */
        final String host;
        final HashMap<String, String> params;

        Request(String host, HashMap<String, String> params)
        {
            this.host = host;
            this.params = params;
            this.commandName = commandNameOf(params);
        }
    }


    private final Listener listener;
    /**
     * Bound to the main looper, so listener calls run on the UI thread whichever thread posts
     * them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedList<Request> queue = new LinkedList<Request>();
    /**
     * Non-null exactly while a thread is draining the queue. It is set in add and cleared in
     * processQueue, both under the queue's lock.
     */
    private Thread worker;
    private String host;

    public CommandSender(Listener listener)
    {
        this.listener = listener;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public void enqueue(HashMap<String, String> params)
    {
        // Uses the host set at this moment.
        add(new Request(host, params));
    }

    public void requestAsync(HashMap<String, String> params)
    {
        // Works on a copy, so removing ip and port leaves the caller's map unchanged.
        HashMap<String, String> copy = new HashMap<String, String>(params);
        // With ip "h" and port "80" the target is "h:80". The remaining entries are sent as query
        // parameters.
        String target = copy.remove("ip") + ":" + copy.remove("port");
        add(new Request(target, copy));
    }

    private void add(Request request)
    {
        // Adding and checking worker under the same lock that processQueue uses for its empty
        // check means a request added while the worker is exiting is either taken by that worker
        // or starts a new one.
        synchronized (queue)
        {
            queue.add(request);
            if (worker == null)
            {
                // At most one worker exists, which is what keeps requests in FIFO order.
                worker = new Thread(null, new Runnable()
                {
                    public void run()
                    {
                        processQueue();
                    }
                }, "CommandSender");
                worker.start();
            }
        }
    }

    private void processQueue()
    {
        while (true)
        {
            final Request request;
            synchronized (queue)
            {
                if (queue.isEmpty())
                {
                    // Cleared before leaving the lock, so the next add sees no worker and starts a
                    // fresh thread.
                    worker = null;
                    return;
                }
                request = queue.removeFirst();
            }
            // Sent outside the lock, so enqueue callers are not blocked while the network call
            // runs.
            final String error = send(request);
            // Main-looper posts run in order, so callbacks arrive in send order.
            handler.post(new Runnable()
            {
                public void run()
                {
                    if (listener == null)
                    {
                        return;
                    }
                    if (error != null)
                    {
                        listener.onRequestFailed(request, error);
                    }
                    else
                    {
                        listener.onRequestFinished(request);
                    }
                }
            });
        }
    }

    /**
     * The first match wins: a non-null "cmd", then the cmd pair inside "commandstring", else
     * "command", which may be null. For example, commandstring "a=1&cmd=play" gives "play".
     */
    private static String commandNameOf(HashMap<String, String> params)
    {
        if (params.get("cmd") != null)
        {
            return params.get("cmd");
        }
        String commandString = params.get("commandstring");
        if (commandString != null)
        {
            for (String pair : commandString.split("&"))
            {
                if (pair.startsWith("cmd="))
                {
                    // Drops the 4-character "cmd=" prefix and leaves the rest as written, without
                    // URL decoding.
                    return pair.substring(4);
                }
            }
        }
        return params.get("command");
    }

    /** Returns null on success, else the error text. */
    private String send(Request request)
    {
        // A missing or null "command" chooses the player's direct path, and any value chooses the
        // bridge path.
        boolean direct = request.params.get("command") == null;
        StringBuilder url = new StringBuilder("http://" + request.host + (direct ? "/cgi-bin/do?" : "/?"));
        boolean first = true;
        // HashMap iteration order is not defined, so the parameter order in the URL can vary.
        for (String name : request.params.keySet())
        {
            String value = request.params.get(name);
            // Entries with null values are left out entirely, with no bare "name=".
            if (value == null)
            {
                continue;
            }
            try
            {
                // first turns false only after an append, so skipped entries never leave a leading
                // or doubled "&".
                if (!first)
                {
                    url.append("&");
                }
                // Only the value is encoded, for example "a b" becomes "a+b". The name is appended
                // as it is.
                url.append(name).append("=").append(URLEncoder.encode(value, "UTF-8"));
                first = false;
            }
            catch (UnsupportedEncodingException ex) {}
        }

        Document document;
        try
        {
            // Any failure here, whether connecting, timing out, an HTTP error or bad XML, gives
            // the same generic error text.
            document = StatusClient.fetchXml(url.toString());
        }
        catch (Exception ex)
        {
            return LocalizedStrings.INSTANCE.getErrorConnectionDuneFailedPrompt();
        }

        Element root = document.getDocumentElement();
        if (root == null)
        {
            return LocalizedStrings.INSTANCE.getErrorConnectionDuneFailedPrompt();
        }
        // The trimmed text of the failed element is the error. Blank text falls back to the
        // generic prompt.
        if ("failed".equals(root.getAttribute("status")))
        {
            String message = root.getTextContent();
            return message != null && message.trim().length() > 0 ? message.trim() : LocalizedStrings.INSTANCE.getErrorConnectionDuneFailedPrompt();
        }

        ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
        // All param elements merge into one row, placed in results where the first param appears.
        // For example, params a=1 and b=2 give {a:1, b:2}, and a repeated name keeps the last
        // value.
        HashMap<String, String> paramRow = null;
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            // Skips text and whitespace nodes between elements.
            if (child.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            Element element = (Element)child;
            if ("param".equals(element.getTagName()))
            {
                if (paramRow == null)
                {
                    paramRow = new HashMap<String, String>();
                    results.add(paramRow);
                }
                paramRow.put(element.getAttribute("name"), element.getAttribute("value"));
            }
            else
            {
                // Each other element becomes its own row of attributes, and its child content is
                // ignored.
                HashMap<String, String> row = new HashMap<String, String>();
                NamedNodeMap map = element.getAttributes();
                for (int j = 0; j < map.getLength(); j++)
                {
                    row.put(map.item(j).getNodeName(), map.item(j).getNodeValue());
                }
                results.add(row);
            }
        }

        // A relayed command_status of "failed" reports error_description, else error_kind, else
        // the generic prompt, and the rows are not stored.
        if (paramRow != null && "failed".equals(paramRow.get("command_status")))
        {
            String description = paramRow.get("error_description");
            String kind = paramRow.get("error_kind");
            return description != null ? description : kind != null ? kind : LocalizedStrings.INSTANCE.getErrorConnectionDuneFailedPrompt();
        }

        request.results = results;
        return null;
    }
}
