/*
 * Serves home-server commands over plain HTTP from in-memory state. Each connection's query string
 * becomes a map and is logged in received. Thumbnail and play-option downloads get generated
 * bytes. Every other command gets an XML Response built under the object's lock. Disc copies and
 * conversions are Job records whose status and progress are recomputed from the clock on each
 * read, at percentPerSecond. Before every command, answer moves finished movie copies into the
 * monitoring list. While the player is not marked running, any request to a port registered as a
 * player port gets 503, whatever the command.
 */
package homestub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the home server ("My Movies for Windows" on the host PC or Windows Home Server): a
 * plain HTTP server (java.net sockets) written from what the app sends and reads. It answers
 * - the home-server commands of app/api/WebServiceClient (GET /?command=NAME&amp;... on the local
 *   port 51414 and the external plain-HTTP port 51415, XML &lt;Response status=".."&gt;) and the file
 *   download of app/core/DownloadTask (/MyMovies/?command=GetPlayOptionFile...): disc copies
 *   (movie and music), monitoring, the video converter, play options;
 * - the web service that app/api/StatusClient talks to on 51414 and on a Media Center player's
 *   own port (51408 for the host PC; the add-in there answers only while Media Center runs, which
 *   StartWindowsMediaCenter or a play command starts): ping, pingData, sendkey,
 *   StartWindowsMediaCenter, PoweredOn, Selected, listcustombuttons, sendcustombutton, the
 *   playmymovies* play commands;
 * - the remote bridge that app/api/CommandSender and WhsConnectionFragment use:
 *   listremotebridgedevices, sendremotebridgedevicecommand (relayed to the Dune player's IP
 *   control, see DuneStub).
 * Disc copies are started by a test or the console (insertMovieDisc / insertMusicDisc, as putting a
 * disc in the server's drive would) and progress with time; a finished movie copy appears in the
 * monitoring list. State is kept in memory.
 *
 * Run standalone: java homestub.HomeServerStub [localPort externalPort wmcPort]
 * (defaults 51414 51415 51408); from tests: HomeServerStub.start(...).
 */
public class HomeServerStub {

    public static final String PRODUCT = "My Movies for Windows";
    public static final String VERSION = "4.1.0.0";

    /** Percent a copy or a conversion advances per second. */
    public static int percentPerSecond = 20;

    private final List<java.net.ServerSocket> servers = new ArrayList<>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private int nextId = 1;
    private final Map<String, Job> movieCopies = new LinkedHashMap<>();
    private final Map<String, Job> musicCopies = new LinkedHashMap<>();
    private final Map<String, Job> conversions = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> monitoring = new LinkedHashMap<>();
    /** Bridge devices: name -> {Name, Type, address of its IP control "host:port"}. */
    private final Map<String, String[]> bridgeDevices = new LinkedHashMap<>();
    /** Titles with more than one disc: web service id -> disc names. */
    private final Map<String, List<String>> titleDiscs = new LinkedHashMap<>();

    /** Ports of the Media Center add-in, which answers only while Media Center runs. */
    private final java.util.Set<Integer> mediaCenterPorts = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
    private boolean mediaCenterRunning = false;
    private String selectedDevice;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<String> played = Collections.synchronizedList(new ArrayList<>());
    private final List<String> keys = Collections.synchronizedList(new ArrayList<>());

    /** A disc copy or a conversion whose progress follows the clock. */
    static final class Job {
        final Map<String, String> fields = new LinkedHashMap<>();
        long started = System.currentTimeMillis();
        long waitUntil;
        boolean stopped;
        String stoppedStatus;
    }

    public static HomeServerStub start(int localPort, int externalPort, int... wmcPorts) throws IOException {
        return start("127.0.0.1", localPort, externalPort, wmcPorts);
    }

    /** On another loopback address (127.x.y.z), so runs side by side on one machine keep apart. */
    public static HomeServerStub start(String host, int localPort, int externalPort, int... wmcPorts) throws IOException {
        HomeServerStub stub = new HomeServerStub();
        stub.host = host;
        stub.listen(localPort);
        stub.listen(externalPort);
        for (int port : wmcPorts) {
            stub.mediaCenterPorts.add(port);
            stub.listen(port);
        }
        return stub;
    }

    public static void main(String[] args) throws IOException {
        int local = args.length > 0 ? Integer.parseInt(args[0]) : 51414;
        int external = args.length > 1 ? Integer.parseInt(args[1]) : 51415;
        int wmc = args.length > 2 ? Integer.parseInt(args[2]) : 51408;
        start(local, external, wmc);
        System.out.println("Home server stand-in listening on 127.0.0.1:" + local + ", " + external + " and " + wmc);
    }

    private String host = "127.0.0.1";

    public void listen(int port) throws IOException {
        java.net.ServerSocket server = new java.net.ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        servers.add(server);
        java.util.concurrent.ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "home-server-stand-in");
            t.setDaemon(true);
            return t;
        });
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    java.net.Socket socket = server.accept();
                    pool.execute(() -> serve(socket));
                } catch (IOException e) {
                    pool.shutdown();
                    return;
                }
            }
        });
    }

    public void stop() {
        for (java.net.ServerSocket server : servers) {
            try {
                server.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * A plain HTTP/1.1 server, one request per connection. Not the JDK's HttpServer: that one
     * writes "Content-length", and the JVM's HttpURLConnection keys its header map by the name as
     * sent, while the app's DownloadManager reads "content-Length" from that map (Android's client
     * matches header names in any case).
     */
    private void serve(java.net.Socket socket) {
        try (socket) {
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null || requestLine.split(" ").length < 2) {
                return;
            }
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // headers are not needed
            }
            String target = requestLine.split(" ")[1];
            int q = target.indexOf('?');
            handle(new Exchange(q < 0 ? null : target.substring(q + 1), socket.getLocalPort(), socket.getOutputStream()));
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static final class Exchange {
        final String rawQuery;
        final int localPort;
        final OutputStream out;

        Exchange(String rawQuery, int localPort, OutputStream out) {
            this.rawQuery = rawQuery;
            this.localPort = localPort;
            this.out = out;
        }
    }

    // ---- what tests and the console set up or read -------------------------------------------

    public synchronized String insertMovieDisc(String title, String label) {
        String id = String.valueOf(nextId++);
        Job job = new Job();
        job.fields.put("ID", id);
        job.fields.put("Label", label);
        job.fields.put("Title", title);
        job.fields.put("DiscName", label);
        job.fields.put("Barcode", "");
        job.fields.put("IdentificationType", "2");
        job.fields.put("AddedType", "1");
        job.fields.put("SouceDrive", "D:");
        job.fields.put("Path", "\\\\SERVER\\Movies\\" + title);
        job.fields.put("Details", "");
        job.fields.put("Country", "United States");
        job.fields.put("Type", "Blu-ray");
        movieCopies.put(id, job);
        return id;
    }

    public synchronized String insertMusicDisc(String artist, String album, int tracks) {
        String id = String.valueOf(nextId++);
        Job job = new Job();
        job.fields.put("ID", id);
        job.fields.put("Artist", artist);
        job.fields.put("Album", album);
        job.fields.put("TotalTracks", String.valueOf(tracks));
        job.fields.put("SourceDrive", "D:");
        job.fields.put("Path", "\\\\SERVER\\Music\\" + artist + "\\" + album);
        job.fields.put("Details", "");
        musicCopies.put(id, job);
        return id;
    }

    /** A remote bridge device the server drives; duneAddress is its IP control "host:port". */
    public synchronized void addBridgeDevice(String name, String type, String duneAddress) {
        bridgeDevices.put(name, new String[]{name, type, duneAddress});
    }

    /** A title whose play command needs a choice of disc. */
    public synchronized void addTitleDiscs(String webServiceId, List<String> discNames) {
        titleDiscs.put(webServiceId, new ArrayList<>(discNames));
    }

    /** Every command that reached the web service or the bridge, as "command key=value...". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The keys Media Center took from sendkey, in the order they came. */
    public List<String> keys() {
        synchronized (keys) {
            return new ArrayList<>(keys);
        }
    }

    /** What the play commands started, as "webserviceid[/discid]". */
    public List<String> played() {
        synchronized (played) {
            return new ArrayList<>(played);
        }
    }

    public synchronized void setMediaCenterRunning(boolean running) {
        mediaCenterRunning = running;
    }

    public synchronized boolean isMediaCenterRunning() {
        return mediaCenterRunning;
    }

    public synchronized String selectedDevice() {
        return selectedDevice;
    }

    public synchronized List<Map<String, String>> conversions() {
        List<Map<String, String>> list = new ArrayList<>();
        for (Job job : conversions.values()) {
            list.add(conversionRow(job));
        }
        return list;
    }

    // ---- HTTP -----------------------------------------------------------------------------------

    private void handle(Exchange exchange) throws IOException {
        try {
            Map<String, String> q = query(exchange.rawQuery);
            String command = q.getOrDefault("command", "");
            received.add(describe(q));
            if (command.equalsIgnoreCase("GetPlayOptionFile") || command.endsWith("Thumbnail")) {
                byte[] body = command.endsWith("Thumbnail") ? thumbnail(q.get("id")) : playOptionFile(q);
                if (body == null) {
                    send(exchange, 404, "application/octet-stream", new byte[0]);
                } else {
                    send(exchange, 200, command.endsWith("Thumbnail") ? "image/png" : "video/mp4", body);
                }
                return;
            }
            String xml;
            synchronized (this) {
                if (mediaCenterPorts.contains(exchange.localPort) && !mediaCenterRunning) {
                    throw new Unavailable("Windows Media Center is not running");
                }
                xml = answer(command, q);
            }
            send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        } catch (Unavailable e) {
            send(exchange, 503, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 200, "text/xml; charset=utf-8", failed(e.toString()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(Exchange exchange, int code, String type, byte[] body) throws IOException {
        String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : "Service Unavailable";
        String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\ncontent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        exchange.out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        exchange.out.write(body);
        exchange.out.flush();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String describe(Map<String, String> q) {
        StringBuilder sb = new StringBuilder(q.getOrDefault("command", ""));
        for (Map.Entry<String, String> e : q.entrySet()) {
            String k = e.getKey();
            if (!k.equals("command") && !k.equals("password") && !k.equals("clientdate") && !k.equals("clientcheck")) {
                sb.append(' ').append(k).append('=').append(e.getValue());
            }
        }
        return sb.toString();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String row(String tag, Map<String, String> fields) {
        StringBuilder sb = new StringBuilder("<").append(tag);
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
        }
        return sb.append("/>").toString();
    }

    private static String ok(String attributes, String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Response status=\"ok\"" + attributes + ">" + body + "</Response>";
    }

    private static String failed(String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Response status=\"failed\">" + esc(message) + "</Response>";
    }

    private static String message(String status, String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Response status=\"" + status + "\">" + esc(message) + "</Response>";
    }

    // ---- commands -------------------------------------------------------------------------------

    private String answer(String command, Map<String, String> q) {
        String id = q.get("id");
        // finished movie copies enter the monitoring list whichever list is asked first
        for (Job job : movieCopies.values()) {
            copyRow(job, false);
        }
        switch (command) {
            // the web service of the host PC and its Media Center players
            case "ping":
                return ok(" product=\"" + PRODUCT + "\" version=\"" + VERSION + "\"", "");
            case "pingData":
                return ok(" product=\"" + PRODUCT + "\" version=\"" + VERSION + "\" custombuttons=\"True\" mediacenter=\""
                        + (mediaCenterRunning ? "True" : "False") + "\"", "");
            case "StartWindowsMediaCenter":
            case "PoweredOn":
                mediaCenterRunning = true;
                return ok("", "");
            case "sendkey":
                if ("Power".equals(q.get("key"))) {
                    mediaCenterRunning = !mediaCenterRunning;
                } else if (!mediaCenterRunning) {
                    return failed("Windows Media Center is not running");
                } else {
                    keys.add(q.get("key"));
                }
                return ok("", "");
            case "Selected":
                selectedDevice = q.getOrDefault("device", q.get("ip"));
                return ok("", "");
            case "listcustombuttons":
                return ok(" count=\"3\"", customButton("Lights", "1", "Lights on")
                        + customButton("Lights", "2", "Lights off") + customButton("Screen", "3", "Screen down"));
            case "sendcustombutton":
                return ok("", "");
            case "playmymoviesmovie":
            case "playmymoviesepisode":
            case "playmymoviestitle":
            case "playmymoviesdisc":
                return play(command, q);
            // the remote bridge
            case "listremotebridgedevices": {
                StringBuilder sb = new StringBuilder();
                for (String[] d : bridgeDevices.values()) {
                    Map<String, String> f = new LinkedHashMap<>();
                    f.put("Name", d[0]);
                    f.put("Type", d[1]);
                    sb.append(row("Device", f));
                }
                return ok("", sb.toString());
            }
            case "sendremotebridgedevicecommand":
                return relay(q);
            // disc copies, monitoring, converter
            case "GetMovieDiscCopyList":
                return list("Disc", movieCopies, id, false);
            case "GetMusicDiscCopyList":
                return list("Disc", musicCopies, id, true);
            case "MovieAlvaToItemDetails":
                return details("Disc", movieCopies.get(id), false);
            case "MusicAlvaToItemDetails":
                return details("Disc", musicCopies.get(id), true);
            case "GetMovieDiscCopyListUpdateStatus":
                return updateStatus(movieCopies.keySet());
            case "GetMusicDiscCopyListUpdateStatus":
                return updateStatus(musicCopies.keySet());
            case "GetVideoConverterListUpdateStatus":
                return updateStatus(conversions.keySet());
            case "GetMonitoringListUpdateStatus":
                return updateStatus(monitoring.keySet());
            case "MovieAlvaToRemoveItem":
                return movieCopies.remove(id) != null ? ok("", "") : failed("Unknown item " + id);
            case "MusicAlvaToRemoveItem":
                return musicCopies.remove(id) != null ? ok("", "") : failed("Unknown item " + id);
            case "MovieAlvaToCancelItem":
                return cancel(movieCopies.get(id), "-1");
            case "MusicAlvaToCancelItem":
                return cancel(musicCopies.get(id), "-2");
            case "GetMonitoringList": {
                StringBuilder sb = new StringBuilder();
                for (Map<String, String> e : monitoring.values()) {
                    sb.append(row("Entry", e));
                }
                return ok("", sb.toString());
            }
            case "MonitoringItemDetails": {
                Map<String, String> e = monitoring.get(id);
                return e == null ? failed("Unknown item " + id) : ok("", row("Entry", e));
            }
            case "MonitoringRemoveItem":
                return monitoring.remove(id) != null ? ok("", "") : failed("Unknown item " + id);
            case "MovieAlvaToAddItemToConverter": {
                Job copy = movieCopies.get(id);
                return copy == null ? failed("Unknown item " + id)
                        : addConversion(copy.fields.get("Title"), copy.fields.get("Path"), "Disc copy", id, q);
            }
            case "MonitoringAddItemToConverter": {
                Map<String, String> e = monitoring.get(id);
                return e == null ? failed("Unknown item " + id)
                        : addConversion(e.get("Title"), e.get("Path"), "Monitoring", id, q);
            }
            case "AddTitleToConverter": {
                String titleId = q.get("webserviceid");
                return addConversion("Title " + titleId, "\\\\SERVER\\Movies\\" + titleId, "Collection", titleId, q);
            }
            case "GetVideoConverterList": {
                StringBuilder sb = new StringBuilder();
                for (Job job : conversions.values()) {
                    if (id == null || id.equals(job.fields.get("ID"))) {
                        sb.append(row("Conversion", conversionRow(job)));
                    }
                }
                return ok("", sb.toString());
            }
            case "VideoConverterItemDetails": {
                Job job = conversions.get(id);
                return job == null ? failed("Unknown item " + id) : ok("", row("Conversion", conversionRow(job)));
            }
            case "VideoConverterRemoveItem":
                return conversions.remove(id) != null ? ok("", "") : failed("Unknown item " + id);
            case "VideoConverterCancelItem":
                return cancel(conversions.get(id), "3");
            case "VideoConverterRestartItem": {
                Job job = conversions.get(id);
                if (job == null) {
                    return failed("Unknown item " + id);
                }
                job.stopped = false;
                job.started = System.currentTimeMillis();
                job.waitUntil = 0;
                return ok("", "");
            }
            case "GetTitlePlayOptions":
            case "GetTitleStreamOptions": {
                StringBuilder sb = new StringBuilder();
                List<String> discs = titleDiscs.getOrDefault(q.get("titleid"), List.of("Main movie"));
                for (int i = 0; i < discs.size(); i++) {
                    Map<String, String> f = new LinkedHashMap<>();
                    f.put("Number", String.valueOf(i + 1));
                    f.put("Name", discs.get(i));
                    sb.append(row("Disc", f));
                }
                return ok("", sb.toString());
            }
            default:
                return failed("Unknown command " + command);
        }
    }

    private static String customButton(String group, String name, String label) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("Group", group);
        f.put("Name", name);
        f.put("Label", label);
        return row("Button", f);
    }

    private String play(String command, Map<String, String> q) {
        String titleId = q.get("webserviceid");
        List<String> discs = titleDiscs.get(titleId);
        if (!"playmymoviesdisc".equals(command) && discs != null && discs.size() > 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < discs.size(); i++) {
                Map<String, String> f = new LinkedHashMap<>();
                f.put("Number", String.valueOf(i + 1));
                f.put("Name", discs.get(i));
                sb.append(row("Disc", f));
            }
            return ok("", sb.toString());
        }
        mediaCenterRunning = true;
        played.add(q.get("discid") == null ? titleId : titleId + "/" + q.get("discid"));
        return ok("", "");
    }

    static final class Unavailable extends RuntimeException {
        Unavailable(String message) {
            super(message);
        }
    }

    /** Passes the command string to the bridge device's IP control and returns its params. */
    private String relay(Map<String, String> q) {
        String[] device = bridgeDevices.get(q.get("device"));
        if (device == null) {
            return failed("Unknown remote bridge device " + q.get("device"));
        }
        String reply;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + device[2] + "/cgi-bin/do?" + q.get("commandstring")).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            try (InputStream is = c.getInputStream()) {
                reply = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new Unavailable("Remote bridge device " + device[0] + " does not answer");
        }
        StringBuilder sb = new StringBuilder();
        Matcher m = Pattern.compile("<param\\s[^>]*/>").matcher(reply);
        while (m.find()) {
            sb.append(m.group());
        }
        sb.append("<param name=\"custombuttons\" value=\"True\"/>");
        return ok("", sb.toString());
    }

    private String list(String tag, Map<String, Job> jobs, String id, boolean music) {
        StringBuilder sb = new StringBuilder();
        for (Job job : jobs.values()) {
            if (id == null || id.equals(job.fields.get("ID"))) {
                Map<String, String> f = copyRow(job, music);
                if (music) {
                    f.keySet().retainAll(List.of("ID", "Status", "Started", "Ended", "Progress", "Artist", "Album", "TotalTracks"));
                } else {
                    f.keySet().retainAll(List.of("ID", "Status", "Label", "Title", "DiscName", "Started", "Ended", "Progress", "Type"));
                }
                sb.append(row(tag, f));
            }
        }
        return ok("", sb.toString());
    }

    private String details(String tag, Job job, boolean music) {
        if (job == null) {
            return failed("Unknown item");
        }
        Map<String, String> f = copyRow(job, music);
        if (music) {
            f.put("CurrentProgress", f.get("Progress"));
            f.put("TotalProgress", f.get("Progress"));
        }
        return ok("", row(tag, f));
    }

    /** Brings a copy up to date: Status 1 while copying, 0 when done (a movie then enters monitoring). */
    private Map<String, String> copyRow(Job job, boolean music) {
        Map<String, String> f = new LinkedHashMap<>(job.fields);
        int progress = progress(job);
        f.put("Started", dateFormat.format(new Date(job.started)));
        if (job.stopped) {
            f.put("Status", job.stoppedStatus);
            f.put("Ended", dateFormat.format(new Date()));
            f.put("Progress", String.valueOf(progress));
        } else if (progress >= 100) {
            f.put("Status", "0");
            f.put("Progress", "100");
            f.put("Ended", dateFormat.format(new Date(job.started + 100_000L / Math.max(1, percentPerSecond))));
            if (!music && !monitoring.containsKey("m" + job.fields.get("ID"))) {
                Map<String, String> e = new LinkedHashMap<>();
                e.put("ID", "m" + job.fields.get("ID"));
                e.put("Path", job.fields.get("Path"));
                e.put("Title", job.fields.get("Title"));
                e.put("DiscName", job.fields.get("DiscName"));
                e.put("Date", f.get("Ended"));
                e.put("IdentificationType", job.fields.get("IdentificationType"));
                e.put("Season", "");
                e.put("Episode", "");
                e.put("Type", job.fields.get("Type"));
                e.put("Barcode", job.fields.get("Barcode"));
                e.put("Country", job.fields.get("Country"));
                monitoring.put(e.get("ID"), e);
            }
        } else {
            f.put("Status", "1");
            f.put("Progress", String.valueOf(progress));
            f.put("Ended", "");
        }
        return f;
    }

    private static int progress(Job job) {
        long from = Math.max(job.started, job.waitUntil);
        long elapsed = Math.max(0, System.currentTimeMillis() - from);
        return (int) Math.min(100, elapsed * percentPerSecond / 1000);
    }

    private String cancel(Job job, String status) {
        if (job == null) {
            return failed("Unknown item");
        }
        job.stopped = true;
        job.stoppedStatus = status;
        return ok("", "");
    }

    private String updateStatus(java.util.Set<String> ids) {
        String latest = "";
        for (String id : ids) {
            latest = id;
        }
        return ok("", "<Status LatestID=\"" + esc(latest) + "\" TotalItems=\"" + ids.size() + "\"/>");
    }

    private String addConversion(String title, String path, String sourceType, String source, Map<String, String> q) {
        for (Job job : conversions.values()) {
            if (source.equals(job.fields.get("Source")) && !"true".equals(q.get("override"))) {
                return message("exists", title + " is already in the video converter queue. Convert it again?");
            }
        }
        Job job = new Job();
        String id = String.valueOf(nextId++);
        job.fields.put("ID", id);
        job.fields.put("Title", title);
        job.fields.put("Path", path);
        job.fields.put("DestinationPath", "\\\\SERVER\\Converted\\" + title + ".mp4");
        job.fields.put("Added", dateFormat.format(new Date()));
        job.fields.put("Priority", "Normal");
        job.fields.put("Profile", "Android");
        job.fields.put("Details", "");
        job.fields.put("SourceType", sourceType);
        job.fields.put("Source", source);
        job.fields.put("Jobs", "1");
        job.fields.put("CurrentJob", "1");
        // waits for one second before it runs
        job.waitUntil = System.currentTimeMillis() + 1000;
        conversions.put(id, job);
        return message("ok", title + " was added to the video converter queue.");
    }

    /** Status -1 failed, 0 waiting, 1 running, 2 done, 3 cancelled. */
    private Map<String, String> conversionRow(Job job) {
        Map<String, String> f = new LinkedHashMap<>(job.fields);
        int progress = progress(job);
        f.put("Stated", dateFormat.format(new Date(job.waitUntil)));
        if (job.stopped) {
            f.put("Status", job.stoppedStatus);
            f.put("Ended", dateFormat.format(new Date()));
        } else if (System.currentTimeMillis() < job.waitUntil) {
            f.put("Status", "0");
            f.put("Ended", "");
        } else if (progress >= 100) {
            f.put("Status", "2");
            f.put("Ended", dateFormat.format(new Date()));
        } else {
            f.put("Status", "1");
            f.put("Ended", "");
        }
        f.put("Progress", String.valueOf(progress));
        f.put("SecondsLeft", String.valueOf((100 - progress) / Math.max(1, percentPerSecond)));
        return f;
    }

    private byte[] thumbnail(String id) throws IOException {
        BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x30, 0x50, 0x90));
        g.fillRect(0, 0, 60, 90);
        g.setColor(Color.WHITE);
        g.drawString(id == null ? "?" : id, 10, 45);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A small MP4-typed file standing for the title's play option. */
    private byte[] playOptionFile(Map<String, String> q) {
        String titleId = q.get("titleid");
        if (titleId == null) {
            return null;
        }
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'};
        byte[] body = ("title " + titleId + " option " + q.get("playoption") + " for " + q.get("devicetype")).getBytes(StandardCharsets.UTF_8);
        byte[] file = new byte[head.length + body.length];
        System.arraycopy(head, 0, file, 0, head.length);
        System.arraycopy(body, 0, file, head.length, body.length);
        return file;
    }
}
