/*
 * Handles the app's service calls over plain HTTP on 127.0.0.1. handle() answers /covers/ with
 * generated PNG cards and /files/ with bytes uploaded earlier. Every other request goes to
 * dispatch(), which runs under the object's lock. dispatch() checks the handshake, then the user
 * name and password unless the command is public, and answers with an XML Response built by ok()
 * or failed(). The catalogue is read once from the tab-separated file in the constructor. Users,
 * friendships, uploads and contributions live only in this object's fields and are lost when it
 * goes away, whereas the online service keeps accounts and collections between sessions.
 */
package servicestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * STAND-IN for the online movie-collection service (the real one cannot be had). A small working
 * replacement written from what the app sends (app/api/ApiRequest.java: GET/POST default.aspx with
 * a handshake, "command" and the command's parameters) and from what app/xml/XmlResponseParser
 * reads. It keeps users and their collections in memory and reads its catalogue of titles, movies,
 * series and episodes from stubs/server/catalogue.tsv. Plain JDK (com.sun.net.httpserver).
 *
 * Run standalone: java servicestub.ServiceStub [port]; from tests: ServiceStub.start(port).
 * The app is pointed at it with the system property or preference "mymovies.service.url"
 * (http://127.0.0.1:PORT/).
 */
public class ServiceStub {

    /** The shared secret the app derives Facebook users' passwords from (account/FacebookLoginTask). */
    static final String FACEBOOK_SALT = "<FACEBOOK_VALIDATION_SALT>";
    /** Access tokens the Facebook sign-in stand-in (stubs/src/com/facebook) hands out. */
    static final String FACEBOOK_TOKEN_PREFIX = "stand-in-facebook:";

    /** Commands that run without a signed-in user. */
    private static final Set<String> PUBLIC_COMMANDS = new HashSet<>(List.of(
            "CreateHandShake", "CreateUser", "LostAccount", "AuthenticateFacebookUser",
            "SearchDiscTitleByTitleV2", "SearchDiscTitleByBarcodeV2", "SearchMovieByTitleV2",
            "SearchSeries", "ListDiscTitlesByPeriod", "ListMoviesByPeriod"));

    static final class Entry {
        String kind, id, title, type, country, barcode, imdb, description, movie, series;
        int year, runtime, season, episode;
        double rating;
        List<String> genres = new ArrayList<>();
        /** Release date (null when the catalogue gives none) and YouTube trailer id. */
        Date released;
        String trailer = "";
        /** Credits: {name, role, character}. */
        List<String[]> persons = new ArrayList<>();
        /** A box set's titles (their ids), in the order the catalogue lists them. */
        List<String> children = new ArrayList<>();
        /** A disc with a back cover (served as a card of its own, /covers/ID-back.png). */
        boolean back;
    }

    public static final class Owned {
        public final String kind;
        public final String id;
        public int collectionNumber;
        public String added, personalChanged, country = "", language = "en";
        /** The personal data fields as the app last posted them (element name to text). */
        public final Map<String, String> personal = new LinkedHashMap<>();
        public final List<Map<String, String>> watched = new ArrayList<>();
        public String categories = "";

        Owned(String kind, String id) {
            this.kind = kind;
            this.id = id;
        }
    }

    public static final class User {
        public String username, password, name, email;
        public String synchronizedDate, priorSynchronizedDate = "";
        public int nextCollectionNumber = 1;
        public final Map<String, Owned> items = new LinkedHashMap<>();
        public boolean newsletter, releaseNotification;
        /** Preferences the app posted (PostSetPreference), by type: [changed date, posted XML]. */
        public final Map<String, String[]> preferences = new LinkedHashMap<>();
        /** Feature name to grace period end (CreateGracePeriodForFeature). */
        public final Map<String, String> gracePeriods = new HashMap<>();
        public String collectionSettings = "";
        /** Events, reports and uploads the app sent, in order: "command: detail". */
        public final List<String> received = new ArrayList<>();
        /** Image the user chose per element and picture type ("elementid/type" to image id). */
        public final Map<String, String> selectedImages = new LinkedHashMap<>();
        /** The user's ratings of images, by image id. */
        public final Map<String, Integer> imageRatings = new HashMap<>();
        /** Trakt settings the app saved (TraktConfiguration attributes) and whether Trakt is connected. */
        public final Map<String, String> trakt = new LinkedHashMap<>();
        public boolean traktConnected;
        /** Set by a test: Trakt.tv's sign-in refuses this user. */
        public boolean traktRefused;
        /** Purchase receipts the app registered (PostRegisterProductPurchaseExtended). */
        public final List<String> purchases = new ArrayList<>();
        /** The code this user hands friends when inviting them (GetFriendCouponCode). */
        public String couponCode = "";
        /** The uploaded file that is the user's avatar, or "". */
        public String avatar = "";
        /** Push-message devices the app registered: device token to "model / application". */
        public final Map<String, String> devices = new LinkedHashMap<>();
    }

    /** Online collection settings of a user who never saved any (values from the app's lists). */
    static final String DEFAULT_COLLECTION_SETTINGS = "<Collection Active=\"False\" Password=\"\" SortBy=\"intCollectionNumber\""
            + " SortOrder=\"ASC\" ShowCategories=\"False\" TVSeriesEpisodes=\"DisplayAllEpisodes\" TVSeriesOnDisc=\"DisplayDiscTitles\"/><Groups/>";

    /** The discount in percent a friend's invitation code gives (ConfirmCouponCode). */
    static final int FRIEND_COUPON_PERCENT = 20;

    /** How long a feature's grace period lasts once the user asks for it. */
    static final long GRACE_PERIOD_MILLIS = 7L * 24 * 60 * 60 * 1000;

    /** A friend request from one user to another, and what became of it. */
    public static final class Friendship {
        public final String key = java.util.UUID.randomUUID().toString();
        public String from, to;
        public boolean confirmed, ignored, blocked;
    }

    private final Map<String, Entry> catalogue = new LinkedHashMap<>();
    /**
     * Accounts exist only in this map, so only CreateUser or AuthenticateFacebook fills it. A new
     * instance starts with no users, unlike the online service, where an account created earlier
     * can still sign in.
     */
    private final Map<String, User> users = new HashMap<>();
    private final List<Friendship> friendships = new ArrayList<>();
    /** A missing field or picture the app contributed, waiting for the service's editors. */
    public static final class Contribution {
        public String user, command, elementId;
        /** The posted Contribution's elements (DataType, DataValue, DataType2, ...) or the picture request's parameters. */
        public final Map<String, String> fields = new LinkedHashMap<>();
        /** The uploaded pictures it names, by parameter (filename, frontcoverfile, ...). */
        public final Map<String, byte[]> files = new LinkedHashMap<>();
    }

    /** Contributions in the order they came. */
    public final List<Contribution> contributions = new ArrayList<>();
    /** Files the app uploaded (UploadFileV2), by file name; served back under /files/. */
    private final Map<String, byte[]> uploads = new HashMap<>();
    /** Handshakes accepted, kept for the whole process so a restarted stand-in still knows a running app's key. */
    private static final Set<String> handshakes = Collections.synchronizedSet(new HashSet<>());
    private final String dataChanged;
    private HttpServer server;

    public ServiceStub(Path cataloguePath) throws IOException {
        dataChanged = now();
        for (String line : Files.readAllLines(cataloguePath, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("kind\t")) continue;
            String[] c = line.split("\t", -1);
            Entry e = new Entry();
            e.kind = c[0];
            e.id = c[1];
            e.title = c[2];
            e.year = toInt(c[3]);
            e.type = c[4];
            e.country = c[5];
            e.barcode = c[6];
            e.imdb = c[7];
            for (String g : c[8].split("\\|")) if (!g.isEmpty()) e.genres.add(g);
            e.runtime = toInt(c[9]);
            e.rating = c[10].isEmpty() ? -1 : Double.parseDouble(c[10]);
            e.description = c[11];
            e.movie = c[12];
            e.series = c[13];
            e.season = toInt(c[14]);
            e.episode = toInt(c[15]);
            if (c.length > 17 && !c[17].isEmpty()) e.released = releaseDate(c[17]);
            if (c.length > 18) e.trailer = c[18];
            if (c.length > 19) for (String child : c[19].split("\\|")) if (!child.isEmpty()) e.children.add(child);
            e.back = c.length > 20 && c[20].equals("yes");
            if (c.length > 16) {
                for (String credit : c[16].split(";")) {
                    if (credit.isEmpty()) continue;
                    String[] f = credit.split("\\|", -1);
                    e.persons.add(new String[]{f[0], f.length > 1 ? f[1] : "Actor", f.length > 2 ? f[2] : ""});
                }
            }
            catalogue.put(e.id, e);
        }
    }

    /** The catalogue file: system property servicestub.catalogue, else stubs/server/catalogue.tsv. */
    static Path defaultCatalogue() {
        String p = System.getProperty("servicestub.catalogue");
        return Paths.get(p != null ? p : "stubs/server/catalogue.tsv");
    }

    /** A catalogue release date: yyyy-MM-dd, or a number of days from today such as "-3" or "+10". */
    static Date releaseDate(String value) {
        if (value.startsWith("+") || value.startsWith("-")) {
            java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.set(java.util.Calendar.HOUR_OF_DAY, 12);
            c.add(java.util.Calendar.DAY_OF_YEAR, Integer.parseInt(value.replace("+", "")));
            return c.getTime();
        }
        return parseDay(value);
    }

    /** The app sends period bounds as yyyy-MM-dd; MM/dd/yyyy is read too. Null when unreadable. */
    static Date parseDay(String value) {
        for (String pattern : new String[]{"yyyy-MM-dd", "MM/dd/yyyy"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                f.setLenient(false);
                return f.parse(value);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private static String usDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return d == null ? "" : f.format(d);
    }

    /** Catalogue entries of a kind released within [from, to] (whole days), oldest first. */
    private List<Entry> releasedBetween(String kind, Map<String, String> q) {
        Date from = parseDay(q.getOrDefault("datefrom", ""));
        Date to = parseDay(q.getOrDefault("dateto", ""));
        List<Entry> found = new ArrayList<>();
        for (Entry e : catalogue.values()) {
            if (!e.kind.equals(kind) || e.released == null) continue;
            if (from != null && e.released.before(from)) continue;
            if (to != null && e.released.after(new Date(to.getTime() + 24L * 60 * 60 * 1000 - 1))) continue;
            found.add(e);
        }
        found.sort((a, b) -> a.released.compareTo(b.released));
        return found;
    }

    /** Starts a stand-in on 127.0.0.1:port (0 picks a free port; see port()). */
    public static ServiceStub start(int port) throws IOException {
        ServiceStub stub = new ServiceStub(defaultCatalogue());
        stub.listen(port);
        return stub;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ServiceStub stub = start(port);
        System.out.println("Service stand-in listening on http://127.0.0.1:" + stub.port() + "/");
    }

    public void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Friend requests and friendships, for tests that check what reached the service. */
    public synchronized List<Friendship> friendships() {
        return new ArrayList<>(friendships);
    }

    /** A user's state, for tests that check what reached the service. */
    public synchronized User user(String username) {
        return users.get(username);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/covers/")) {
                serveCover(ex, path.substring("/covers/".length()));
                return;
            }
            if (path.startsWith("/files/")) {
                byte[] file;
                synchronized (this) {
                    file = uploads.get(URLDecoder.decode(path.substring("/files/".length()), StandardCharsets.UTF_8));
                }
                if (file == null) {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                ex.sendResponseHeaders(200, file.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(file);
                }
                return;
            }
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String body = null;
            byte[] raw = null;
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                try (InputStream in = ex.getRequestBody()) {
                    raw = in.readAllBytes();
                    body = new String(raw, StandardCharsets.UTF_8);
                }
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String reply;
            synchronized (this) {
                reply = dispatch(q, body, raw, "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/");
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.startsWith("<!DOCTYPE html>") ? "text/html; charset=utf-8" : "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            byte[] out = failed("Service error: " + e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            q.put(k, v);
        }
        return q;
    }

    /** A plain placeholder cover for a catalogue entry: one solid card in a colour of its own; a disc's back cover a lighter one. */
    private void serveCover(HttpExchange ex, String name) throws IOException {
        String id = name.replaceAll("\\.png$", "");
        boolean back = id.endsWith("-back");
        Entry e = catalogue.get(id.replaceAll("-back$", ""));
        if (e == null || back && !e.back) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        BufferedImage img = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // Each request draws a new solid 200x300 card whose colour comes from the id's hashCode,
        // so the same id always gets the same colour. No real cover artwork is served, only these
        // cards.
        Color colour = new Color(Math.abs(e.id.hashCode()) % 0xFFFFFF);
        g.setColor(back ? colour.brighter() : colour.darker());
        g.fillRect(0, 0, 200, 300);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, bytes.size());
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes.toByteArray());
        }
    }

    // ---------------------------------------------------------------- commands

    String dispatch(Map<String, String> q, String body, byte[] raw, String base) throws Exception {
        String command = q.getOrDefault("command", "");
        if (command.equals("CreateHandShake")) {
            String key = q.get("handshake");
            if (key == null || !key.equals(md5Dashed(q.getOrDefault("applicationid", "") + q.getOrDefault("checkcode", "")))) {
                return failed("Handshake rejected.");
            }
            handshakes.add(key);
            return ok("", "");
        }
        if (!handshakes.contains(q.getOrDefault("handshake", ""))) {
            return failed("Invalid handshake.");
        }
        User user = null;
        if (!PUBLIC_COMMANDS.contains(command)) {
            user = users.get(q.getOrDefault("username", ""));
            if (user == null || !user.password.equals(q.getOrDefault("password", ""))) {
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Response status=\"failed\" validationfailed=\"true\">"
                        + esc("Wrong user name or password.") + "</Response>";
            }
        }
        switch (command) {
            case "CreateUser": return createUser(q);
            case "LostAccount": return lostAccount(q);
            case "AuthenticateFacebookUser": return authenticateFacebook(q);
            case "CheckCollection": return checkCollection(user, base);
            case "CheckCollectionSyncDate": return ok(attr("SynchronizedDate", user.synchronizedDate), "");
            case "ChangeUserInformation":
                if (q.containsKey("name")) user.name = q.get("name");
                if (q.containsKey("email")) user.email = q.get("email");
                return ok("", "");
            case "GetUserPriorPurchaseStatus": return ok("", "<Clients/>");
            case "SearchDiscTitleByTitleV2": return searchTitles(q, false, base);
            case "SearchDiscTitleByBarcodeV2": return searchTitles(q, true, base);
            case "SearchMovieByTitleV2": return searchMovies(q, base);
            case "SearchSeries": return searchSeries(q, base);
            case "GetElementsInCollectionSimpleV2": return collection(user);
            case "PostAddTitleToCollectionExtended": return addTitle(user, q, body);
            case "PostAddMovieToUserCollectionExtended": return addElement(user, "movie", q.get("movieid"), q, body);
            case "PostAddTVSeriesToUserCollectionExtended": return addElement(user, "series", q.get("seriesid"), q, body);
            case "AddTVEpisodeToUserCollection": return addElement(user, "episode", q.get("episodeid"), q, body);
            case "PostChangeTitleInCollectionExtended": return change(user, q.get("titleid"), body);
            case "PostChangeMovieInCollectionExtended": return change(user, q.get("movieid"), body);
            case "PostChangeTVSeriesInCollectionExtendedV2": return change(user, q.get("seriesid"), body);
            case "PostChangeTVEpisodeInCollectionExtended": return change(user, q.get("episodeid"), body);
            case "ChangeTitleCategories": return changeCategories(user, q);
            case "RemoveTitleFromCollection": return removeTitle(user, q);
            case "RemoveMovieFromUserCollection": return removeOne(user, q.get("movieid"), "MovieList", "Movie");
            case "RemoveTVSeriesFromUserCollection": return removeOne(user, q.get("seriesid"), "TVSeriesList", "TVSeries");
            case "RemoveTVEpisodeFromUserCollection": return removeOne(user, q.get("episodeid"), "TVEpisodeList", "TVEpisode");
            case "ClearCollection":
                user.items.clear();
                user.nextCollectionNumber = 1;
                touch(user);
                return ok(attr("SynchronizedDate", user.synchronizedDate), "");
            case "AddTitleWatched": return addWatched(user, q.get("titleid"), q);
            case "AddMovieWatched": return addWatched(user, q.get("movieid"), q);
            case "AddEpisodeWatched": return addWatched(user, q.get("episodeid"), q);
            case "RemoveTitleWatched": return removeWatched(user, q.get("titleid"), q);
            case "RemoveMovieWatched": return removeWatched(user, q.get("movieid"), q);
            case "RemoveEpisodeWatched": return removeWatched(user, q.get("episodeid"), q);
            case "LoadDiscTitlePersonalData": {
                Owned o = user.items.get(lower(q.get("titleid")));
                if (o == null) return failed("The title " + q.get("titleid") + " is not in the collection.");
                return ok("", personalXml(o, "PersonalData"));
            }
            case "LoadDiscTitleAndPersonalDataById":
            case "LoadDiscTitleByIdPro": return titleDetails(user, q.get("titleid"), base);
            case "LoadMovieWithPersonalData": return movieDetails(user, q.get("movieid"), base);
            case "LoadSeriesWithPersonalData": return seriesDetails(user, q.get("seriesid"), base);
            case "LoadEpisodeWithPersonalDataAndImage":
            case "LoadEpisodeWithImage": return episodeDetails(user, q.get("episodeid"));
            case "GetUserTVSeriesEpisodesWithTitles": return episodes(user, q.get("seriesid"));
            case "CheckDiscTitleDates": return titleDates(user, q.get("titleid"));
            case "CheckMovieDates":
            case "CheckTVSeriesDates": return elementDates(user);
            case "SetAccountDetails": return setAccountDetails(user, q);
            case "RegisterUserEvent":
            case "ReportCrash":
            case "MessageDisplayed":
            case "ReportDiscTitleIncorrectData":
            case "ReportMovieElementIncorrectData":
            case "ReportTVElementIncorrectData":
                user.received.add(command + ": " + q + (body != null ? " " + body.length() + " bytes" : ""));
                return ok(attr("SynchronizedDate", user.synchronizedDate) + attr("Changed", now()), "");
            case "UploadFileV2":
                if (raw == null || q.getOrDefault("filename", "").isEmpty()) return failed("No file was sent.");
                uploads.put(q.get("filename"), raw);
                user.received.add(command + ": " + q.get("filename") + " " + (body != null ? body.length() : 0) + " bytes");
                return ok(attr("PriorSynchronizedDate", user.priorSynchronizedDate) + attr("SynchronizedDate", user.synchronizedDate)
                        + attr("PersonalDataChanged", ""), "");
            case "ReportMissingMovie":
            case "ReportMissingTVSeries": {
                if (!q.containsKey("imdbid")) {
                    // The report form (ui/collection/additem): title, year, country and web link.
                    for (String field : new String[]{"title", "year", "country", "weblink"})
                        if (q.getOrDefault(field, "").isEmpty()) return failed("The report has no " + field + ".");
                    user.received.add(command + ": " + q);
                    return ok("", "");
                }
                boolean exists = false;
                for (Entry e : catalogue.values()) exists |= !e.imdb.isEmpty() && e.imdb.equalsIgnoreCase(q.getOrDefault("imdbid", ""));
                if (!exists) user.received.add(command + ": " + q.get("imdbid"));
                return ok(attr("exists", exists ? "True" : "False"), "");
            }
            case "CheckPreferences": return checkPreferences(user, q);
            case "PostSetPreference": {
                String type = q.getOrDefault("type", "");
                String changed = now();
                user.preferences.put(type, new String[]{changed, body == null ? "" : body});
                return ok(attr("Changed", changed) + attr("SynchronizedDate", user.synchronizedDate), "");
            }
            case "GetNewsletterSettings":
                return ok("", "<Newsletter" + attr("Newsletter", user.newsletter ? "True" : "False")
                        + attr("ReleaseNotification", user.releaseNotification ? "True" : "False") + "/>");
            case "SetNewsletterSettings":
                if (q.containsKey("newsletter")) user.newsletter = "true".equalsIgnoreCase(q.get("newsletter"));
                if (q.containsKey("releasenotification")) user.releaseNotification = "true".equalsIgnoreCase(q.get("releasenotification"));
                return ok(attr("PriorSynchronizedDate", user.priorSynchronizedDate) + attr("SynchronizedDate", user.synchronizedDate), "");
            case "GetCollectionSettings":
                return ok("", user.collectionSettings.isEmpty() ? DEFAULT_COLLECTION_SETTINGS : user.collectionSettings);
            case "SetCollectionSettings": {
                // The app uploads the settings XML first (UploadFileV2) and names the file here.
                byte[] file = uploads.get(q.getOrDefault("filename", ""));
                if (file == null) return failed("The settings file " + q.get("filename") + " was not uploaded.");
                String xml = new String(file, StandardCharsets.UTF_8).replaceFirst("^<\\?xml[^>]*\\?>", "").trim();
                if (!xml.contains("<Collection")) return failed("The settings file holds no Collection element.");
                // Settings the file leaves out keep their stored value.
                String before = user.collectionSettings.isEmpty() ? DEFAULT_COLLECTION_SETTINGS : user.collectionSettings;
                java.util.regex.Matcher old = java.util.regex.Pattern.compile(" (\\w+)=\"[^\"]*\"").matcher(before.substring(0, before.indexOf('>')));
                while (old.find()) {
                    if (!xml.substring(0, xml.indexOf('>')).contains(" " + old.group(1) + "=\"")) xml = xml.replaceFirst("<Collection", "<Collection" + java.util.regex.Matcher.quoteReplacement(old.group()));
                }
                user.collectionSettings = xml;
                return ok("", "");
            }
            case "IsProductPurchased": {
                User account = users.getOrDefault(q.getOrDefault("account", ""), user);
                return ok("", account.purchases.isEmpty() ? "False" : "True");
            }
            case "PostRegisterProductPurchaseExtended":
                // The app posts the store's receipt after a purchase; the stand-in keeps it as given.
                if (body == null || body.isBlank()) return failed("No purchase data was sent.");
                user.purchases.add(body);
                return ok("", "");
            case "CheckMessages": return ok("", "<Messages/>");
            case "CheckUserPointsAndGraceForFeature":
                return ok(attr("UserPoints", "0") + attr("UserPointsMonth", "0") + attr("UserPointsYear", "0")
                        + attr("FeatureGracePeriodEnd", user.gracePeriods.getOrDefault(q.getOrDefault("featurename", ""), "")), "");
            case "CreateGracePeriodForFeature": {
                String feature = q.getOrDefault("featurename", "");
                if (user.gracePeriods.containsKey(feature)) return failed("The grace period for " + feature + " was already used.");
                SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                String end = f.format(new Date(System.currentTimeMillis() + GRACE_PERIOD_MILLIS));
                user.gracePeriods.put(feature, end);
                return ok(attr("FeatureGracePeriodEnd", end), "");
            }
            case "LoadElementRating": {
                Entry e = catalogue.get(lower(q.get("elementid")));
                if (e == null) return failed("Unknown element " + q.get("elementid") + ".");
                return ok("", "<Rating" + attr("Decimal", "" + e.rating) + "/>");
            }
            case "LoadDiscTitleRatingAndTrailer": {
                Entry e = catalogue.get(lower(q.get("titleid")));
                if (e == null) return failed("Unknown title " + q.get("titleid") + ".");
                Entry movie = catalogue.get(e.movie);
                String trailer = movie != null ? movie.trailer : e.trailer;
                return ok("", "<Rating" + attr("Decimal", "" + e.rating) + "/>"
                        + (trailer.isEmpty() ? "" : el("Trailer", "https://www.youtube.com/watch?v=" + trailer) + el("YouTubeTrailerId", trailer)));
            }
            case "ListDiscTitlesByPeriod": {
                String type = q.getOrDefault("type", "");
                String country = q.getOrDefault("country", "");
                int limit = toInt(q.getOrDefault("results", "0"));
                StringBuilder sb = new StringBuilder("<Titles>");
                int n = 0;
                for (Entry e : releasedBetween("title", q)) {
                    if (!type.isEmpty() && !type.equalsIgnoreCase(e.type)) continue;
                    if (!country.isEmpty() && !country.equalsIgnoreCase(e.country)) continue;
                    if (limit > 0 && n++ >= limit) break;
                    String cover = base + "covers/" + e.id + ".png";
                    sb.append("<Title").append(attr("id", e.id)).append(attr("title", e.title)).append(attr("year", "" + e.year))
                            .append(attr("type", e.type)).append(attr("country", e.country)).append(attr("barcode", e.barcode))
                            .append(attr("edition", "")).append(attr("releasedate", usDate(e.released)))
                            .append(attr("thumbnail", cover)).append(attr("thumbnailwidth", "200")).append(attr("thumbnailheight", "300"))
                            .append(attr("bigthumbnail", cover)).append(attr("bigthumbnailwidth", "200")).append(attr("bigthumbnailheight", "300"))
                            .append(attr("completepercentage", "100")).append("/>");
                }
                return ok("", sb.append("</Titles>").toString());
            }
            case "ListMoviesByPeriod": {
                StringBuilder sb = new StringBuilder("<Movies>");
                for (Entry e : releasedBetween("movie", q)) {
                    String cover = base + "covers/" + e.id + ".png";
                    sb.append("<Movie").append(attr("id", e.id)).append(attr("title", e.title)).append(attr("year", "" + e.year))
                            .append(attr("releasedate", usDate(e.released))).append(attr("thumbnail", cover))
                            .append(attr("bigthumbnail", cover)).append(attr("youtubetrailerid", e.trailer)).append("/>");
                }
                return ok("", sb.append("</Movies>").toString());
            }
            case "LoadDiscTitleCovers": {
                Entry e = catalogue.get(lower(q.get("titleid")));
                if (e == null) return failed("Unknown title " + q.get("titleid") + ".");
                String cover = base + "covers/" + e.id + ".png";
                return ok("", "<Title><Covers><Front" + attr("Width", "200") + attr("Height", "300") + attr("Thumb", cover)
                        + attr("ThumbWidth", "200") + attr("ThumbHeight", "300") + attr("BigThumb", cover)
                        + attr("BigThumbWidth", "200") + attr("BigThumbHeight", "300") + attr("Medium", cover)
                        + attr("MediumWidth", "200") + attr("MediumHeight", "300") + ">" + esc(cover) + "</Front>" + back(e, base) + "</Covers>"
                        + el("CoversChanged", dataChanged) + "</Title>");
            }
            case "LoadMoviePoster":
            case "LoadSeriePoster":
            case "LoadEpisodeImage":
            case "LoadMovieInheritedCover": {
                String id = lower(q.getOrDefault("movieid", q.getOrDefault("seriesid", q.get("episodeid"))));
                Entry e = catalogue.get(id);
                if (e == null) return failed("Unknown element " + id + ".");
                String url = base + "covers/" + e.id + ".png";
                String files = attr("File", url) + attr("ThumbFile", url) + attr("BigThumbFile", url) + attr("MediumFile", url);
                switch (command) {
                    case "LoadMoviePoster":
                        return ok("", "<Movie><Posters><Poster" + attr("Id", e.id) + files + attr("LanguageCode", "en") + "/></Posters></Movie>");
                    case "LoadSeriePoster":
                        return ok("", "<Serie><Posters><Poster" + attr("Id", e.id) + files + attr("LanguageCode", "en") + "/></Posters></Serie>");
                    case "LoadEpisodeImage":
                        return ok("", "<Episode><Images><Image" + attr("Id", e.id) + files + "/></Images></Episode>");
                    default:
                        return ok("", "<Cover" + files + attr("Hash", Integer.toHexString(e.id.hashCode())) + attr("Resolution", "200x300") + "/>");
                }
            }
            case "LoadMoviePosters":
            case "LoadSeriePosters": {
                String id = lower(q.getOrDefault("movieid", q.get("seriesid")));
                Entry e = catalogue.get(id);
                if (e == null) return failed("Unknown element " + id + ".");
                String url = base + "covers/" + e.id + ".png";
                return ok("", "<Posters><Poster" + attr("Id", e.id) + attr("File", url) + attr("ThumbFile", url)
                        + attr("Hash", Integer.toHexString(e.id.hashCode())) + attr("Number", "1")
                        + attr("IsUserSelected", e.id.equals(user.selectedImages.get(id + "/Poster")) ? "True" : "False")
                        + attr("LanguageCode", "en") + attr("Rating", "" + averageImageRating(e.id))
                        + attr("UserRating", "" + user.imageRatings.getOrDefault(e.id, 0)) + attr("Resolution", "60000") + "/></Posters>");
            }
            case "LoadMovieBackdrops":
            case "LoadSerieBackdrops": {
                // The catalogue holds one image per element (its card under /covers/, the poster's
                // image too): it is the element's one backdrop, selected as the user last chose.
                String id = lower(q.getOrDefault("movieid", q.get("seriesid")));
                Entry e = catalogue.get(id);
                if (e == null) return failed("Unknown element " + id + ".");
                String url = base + "covers/" + e.id + ".png";
                return ok("", "<Backdrops><Backdrop" + attr("Id", e.id) + attr("File", url) + attr("ThumbFile", url)
                        + attr("Hash", Integer.toHexString(e.id.hashCode())) + attr("Number", "1") + attr("Alignment", "Center")
                        + attr("IsUserSelected", e.id.equals(user.selectedImages.get(id + "/Backdrop")) ? "True" : "False")
                        + attr("LanguageCode", "neu") + attr("Rating", "" + averageImageRating(e.id))
                        + attr("UserRating", "" + user.imageRatings.getOrDefault(e.id, 0)) + attr("Resolution", "60000") + "/></Backdrops>");
            }
            case "RateMovieImage":
            case "RateTVImage": {
                String imageId = lower(q.get("imageid"));
                if (!catalogue.containsKey(imageId)) return failed("Unknown image " + q.get("imageid") + ".");
                int rating = toInt(q.getOrDefault("rating", "0"));
                if (rating < 1 || rating > 10) return failed("A rating runs from 1 to 10.");
                user.imageRatings.put(imageId, rating);
                return ok("", "");
            }
            case "SetMovieUserSelectedImage":
            case "SetTVUserSelectedImage":
            case "RemoveMovieUserSelectedImage":
            case "RemoveTVUserSelectedImage": {
                String key = lower(q.get("elementid")) + "/" + q.getOrDefault("picturetype", "Poster");
                if (command.startsWith("Set")) {
                    if (!catalogue.containsKey(lower(q.get("imageid")))) return failed("Unknown image " + q.get("imageid") + ".");
                    user.selectedImages.put(key, lower(q.get("imageid")));
                } else {
                    user.selectedImages.remove(key);
                }
                String prior = user.synchronizedDate;
                touch(user);
                return ok(attr("PriorSynchronizedDate", prior) + attr("SynchronizedDate", user.synchronizedDate)
                        + attr("PersonalDataChanged", user.synchronizedDate), "");
            }
            case "ReportMissingDiscTitle":
                // The covers (and the scans, when named) were uploaded first (UploadFileV2).
                for (String file : new String[]{"frontcoverfile", "backcoverfile", "frontcoverimagefile", "backcoverimagefile"}) {
                    String name = q.getOrDefault(file, "");
                    if (!uploads.containsKey(name) && (file.endsWith("coverfile") || !name.isEmpty()))
                        return failed("The file " + name + " was not uploaded.");
                }
                user.received.add(command + ": " + q);
                return ok("", "");
            case "ContributeMovieImageLanguage":
                user.received.add(command + ": " + q);
                return ok("", "");
            case "TransferCollection": {
                User source = users.get(q.getOrDefault("sourceusername", ""));
                if (source == null || !source.password.equals(q.getOrDefault("sourcepassword", ""))) {
                    return failed("Wrong user name or password for the collection to copy.");
                }
                if (source == user) return failed("The collection cannot be copied onto itself.");
                for (Owned o : source.items.values()) {
                    if (user.items.containsKey(o.id)) continue;
                    Owned copy = new Owned(o.kind, o.id);
                    copy.collectionNumber = user.nextCollectionNumber++;
                    copy.added = now();
                    copy.personalChanged = copy.added;
                    copy.country = o.country;
                    copy.language = o.language;
                    copy.categories = o.categories;
                    copy.personal.putAll(o.personal);
                    for (Map<String, String> ev : o.watched) copy.watched.add(new LinkedHashMap<>(ev));
                    user.items.put(o.id, copy);
                }
                if ("true".equalsIgnoreCase(q.get("invalidatesource"))) {
                    // The copied-from account stops being valid: it can no longer sign in.
                    users.remove(source.username);
                }
                touch(user);
                return ok(attr("SynchronizedDate", user.synchronizedDate), "");
            }
            case "ChangeMovieLanguage":
            case "ChangeMovieCountry":
            case "ChangeTVSeriesLanguage":
            case "ChangeTVSeriesCountry": {
                String id = lower(q.getOrDefault("movieid", q.get("seriesid")));
                Owned o = user.items.get(id);
                if (o == null) return failed("The element " + id + " is not in the collection.");
                if (command.endsWith("Language")) o.language = q.getOrDefault("languagecode", o.language);
                else o.country = q.getOrDefault("country", o.country);
                String prior = user.synchronizedDate;
                o.personalChanged = now();
                touch(user);
                return ok(attr("PriorSynchronizedDate", prior) + attr("SynchronizedDate", user.synchronizedDate)
                        + attr("PersonalDataChanged", o.personalChanged), "");
            }
            case "PostAddDiscTitleMissingDataExtended":
            case "PostAddMovieMissingDataExtended":
            case "ContributeDiscTitleCovers":
            case "ContributeMovieImage": return contribute(user, command, q, body);
            case "ContributeDiscTitleData":
            case "ReportPurchaseResponse":
                // Contributions wait for the service's editors; the stand-in keeps them as sent.
                user.received.add(command + ": " + q + (body != null ? " " + body.length() + " bytes" : ""));
                return ok(attr("PriorSynchronizedDate", user.priorSynchronizedDate) + attr("SynchronizedDate", user.synchronizedDate)
                        + attr("PersonalDataChanged", "") + attr("Points", "0") + attr("Bonus", "0"), "");
            case "IsDiscTitleBarcodeOnSticker":
                // The catalogue lists no barcodes printed on stickers.
                return ok("", "False");
            case "GetTitlesInBoxSet": {
                Entry e = catalogue.get(lower(q.get("titleid")));
                if (e == null) return failed("Unknown title " + q.get("titleid") + ".");
                // A box set's titles as app/xml's parseTitleTree reads them; other titles have none.
                StringBuilder sb = new StringBuilder("<Title" + attr("WebServiceID", e.id) + attr("Title", e.title) + "><Children>");
                for (String id : e.children) {
                    Entry c = catalogue.get(id);
                    if (c == null) continue;
                    String cover = base + "covers/" + c.id + ".png";
                    sb.append("<Title").append(attr("WebServiceID", c.id)).append(attr("Title", c.title)).append(attr("strTitle", c.title))
                            .append(attr("OriginalTitle", c.title)).append(attr("Edition", "")).append(attr("Type", c.type))
                            .append(attr("Country", c.country)).append(attr("Year", "" + c.year))
                            .append(attr("BigThumbnail", cover)).append(attr("BigThumbnailWidth", "200")).append(attr("BigThumbnailHeight", "300"))
                            .append("/>");
                }
                return ok("", sb.append("</Children></Title>").toString());
            }
            case "GetTraktSettings": {
                StringBuilder sb = new StringBuilder("<TraktConfiguration");
                for (Map.Entry<String, String> t : user.trakt.entrySet()) sb.append(attr(t.getKey(), t.getValue()));
                return ok(attr("TraktConnected", user.traktConnected ? "True" : "False"), sb.append("/>").toString());
            }
            case "SetTraktSettings": {
                byte[] file = uploads.get(q.getOrDefault("filename", ""));
                if (file == null) return failed("The settings file " + q.get("filename") + " was not uploaded.");
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(file));
                NodeList nodes = doc.getElementsByTagName("TraktConfiguration");
                if (nodes.getLength() == 0) return failed("The settings file holds no TraktConfiguration element.");
                org.w3c.dom.NamedNodeMap attrs = nodes.item(0).getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) user.trakt.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
                return ok("", "");
            }
            case "TraktAuthentication": {
                // Trakt.tv's own sign-in is an outside service: the stand-in stands for its answer
                // (granted, or refused for a user it is told to refuse). The page then leads on to
                // the address that tells the app the outcome.
                if (!user.traktRefused) user.traktConnected = true;
                String done = base + "TraktAuthenticated?traktauthstatus=" + (user.traktRefused ? "False" : "True") + "&traktauthmessage="
                        + java.net.URLEncoder.encode(user.traktRefused ? "Trakt.tv refused access to the account." : "Connected to Trakt.tv.", StandardCharsets.UTF_8);
                return "<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" content=\"0; url=" + esc(done) + "\"></head>"
                        + "<body><a href=\"" + esc(done) + "\">Continue</a></body></html>";
            }
            case "DisconnectTrakt":
                user.traktConnected = false;
                return ok("", "");
            case "UploadPersonalTitleDataAndCovers": return customTitle(user, q);
            case "SearchBackdrop":
            case "SearchSerieBackdrop":
                // The catalogue holds no backdrops.
                return ok("", "<Backdrops/>");
            case "LoadMoviePersonalData":
            case "LoadSeriesPersonalData": {
                String id = lower(q.getOrDefault("movieid", q.get("seriesid")));
                Owned o = user.items.get(id);
                if (o == null) return failed("The element " + id + " is not in the collection.");
                Entry e = catalogue.get(id);
                // The element's poster with its hash and whether the user chose it (SetMovieUserSelectedImage).
                String chosen = e == null ? "" : poster(e, base).replace("/>", attr("Id", e.id) + attr("Hash", Integer.toHexString(e.id.hashCode()))
                        + attr("IsUserSelected", e.id.equals(user.selectedImages.get(id + "/Poster")) ? "True" : "False") + "/>");
                return ok("", personalXml(o, "Personal") + "<Posters>" + chosen + "</Posters>");
            }
            case "RegisterNotificationDevice":
                if (q.getOrDefault("deviceid", "").isEmpty()) return failed("A device id is required.");
                user.devices.put(q.get("deviceid"), q.getOrDefault("devicemodel", "") + " / " + q.getOrDefault("applicationname", ""));
                return ok("", "");
            case "ChangeUserDetails": {
                if (!q.getOrDefault("displayname", "").isEmpty()) user.name = q.get("displayname");
                if (!q.getOrDefault("newpassword", "").isEmpty()) user.password = q.get("newpassword");
                if ("true".equalsIgnoreCase(q.get("changeavatar"))) {
                    String file = q.getOrDefault("avatarfile", "");
                    if (!uploads.containsKey(file)) return failed("The avatar file " + file + " was not uploaded.");
                    user.avatar = file;
                }
                return ok(attr("Name", user.name) + attr("Avatar", avatarUrl(user, base)), "");
            }
            case "GetFriendCouponCode":
                if (user.couponCode.isEmpty()) user.couponCode = "FRIEND-" + Integer.toString(Math.abs(user.username.hashCode()), 36).toUpperCase(Locale.ROOT);
                return ok(attr("CouponCode", user.couponCode), "");
            case "ConfirmCouponCode": {
                // A friend's invitation code (GetFriendCouponCode) is the stand-in's only coupon: it
                // gives FRIEND_COUPON_PERCENT off, sent as the XML text CouponCodeTask reads CUCVS from.
                String code = q.getOrDefault("code", "");
                for (User other : users.values()) {
                    if (other != user && !other.couponCode.isEmpty() && other.couponCode.equalsIgnoreCase(code)) {
                        return ok("", esc("<Coupon><CUCVS>" + FRIEND_COUPON_PERCENT + "</CUCVS></Coupon>"));
                    }
                }
                return failed("The coupon code " + code + " is not valid.");
            }
            case "LoadDiscTitlePersonsById":
            case "LoadMoviePersons":
            case "LoadSeriesPersons": {
                Entry e = catalogue.get(lower(q.getOrDefault("titleid", q.getOrDefault("movieid", q.get("seriesid")))));
                if (e == null) return failed("Unknown element.");
                return ok("", personsXml(e));
            }
            case "LoadPersonByName": {
                Entry p = personByName(q.getOrDefault("personname", ""));
                if (p == null) return failed("No person named " + q.getOrDefault("personname", "") + " was found.");
                return ok("", "<Person" + attr("ID", p.id) + attr("Name", p.title) + attr("Born", "" + p.year) + ">"
                        + el("Biography", p.description) + "</Person>");
            }
            case "SearchUsers": return searchUsers(user, q, base);
            case "AddFriend": return addFriend(user, q);
            case "GetFriends": return getFriends(user, base);
            case "ApproveFriend":
            case "IgnoreFriendRequest":
            case "BlockFriendRequest":
            case "CancelFriendRequest":
            case "ResendFriendRequest":
            case "CancelFriendship": return changeFriendship(user, command, q.getOrDefault("key", ""));
            case "CheckUserCollection": {
                User other = q.containsKey("user") ? users.get(q.get("user")) : user;
                if (other == null) return failed("Unknown user " + q.get("user") + ".");
                if (other != user && !areFriends(user, other)) return failed(other.username + " is not your friend.");
                int[] counts = counts(other);
                return ok(attr("Name", other.name) + attr("Avatar", avatarUrl(other, base)) + attr("TitleCount", "" + counts[0])
                        + attr("SeriesCount", "" + counts[1]) + attr("MovieCount", "" + counts[2]), "");
            }
            case "GetFriendUserCollectionSections":
            case "GetFriendUserCollection": return friendCollection(user, command, q, base);
            case "GetTitleStatusOfFriends":
            case "GetMovieStatusOfFriends": {
                String id = lower(q.getOrDefault("titleid", q.get("movieid")));
                StringBuilder sb = new StringBuilder();
                for (User other : users.values()) {
                    Owned o = other.items.get(id);
                    if (other == user || o == null || !areFriends(user, other)) continue;
                    sb.append("<Status").append(attr("UserName", other.username)).append(attr("Name", other.name))
                            .append(attr("Avatar", avatarUrl(other, base))).append(attr("Group", o.personal.getOrDefault("Group", "")))
                            .append(attr("LastWatched", o.watched.isEmpty() ? "" : o.watched.get(o.watched.size() - 1).get("Date")))
                            .append(attr("Type", catalogue.containsKey(id) ? catalogue.get(id).type : ""))
                            .append(attr("ElementType", o.kind)).append(attr("ID", id)).append("/>");
                }
                return ok("", sb.toString());
            }
            default:
                return failed("Unknown command " + command + ".");
        }
    }

    private String createUser(Map<String, String> q) {
        String username = q.getOrDefault("username", "").trim();
        if (username.isEmpty()) return failed("A user name is required.");
        if (q.getOrDefault("password", "").isEmpty()) return failed("A password is required.");
        if (users.containsKey(username)) return failed("The user name " + username + " is already taken.");
        User u = new User();
        u.username = username;
        u.password = q.get("password");
        u.name = q.getOrDefault("name", "");
        u.email = q.getOrDefault("email", "");
        u.newsletter = "true".equalsIgnoreCase(q.get("newsletter"));
        touch(u);
        users.put(username, u);
        return ok("", "");
    }

    private String lostAccount(Map<String, String> q) {
        String email = q.getOrDefault("email", "").trim();
        for (User u : users.values()) {
            if (!email.isEmpty() && email.equalsIgnoreCase(u.email)) {
                // Only the reply text says details were sent. Nothing is mailed from here, so a
                // test can only check that the address matched a stored e-mail, compared
                // case-insensitively.
                return ok("", esc("The account details were sent to " + email + "."));
            }
        }
        return failed("No account uses the e-mail address " + email + ".");
    }

    private String authenticateFacebook(Map<String, String> q) {
        String token = q.getOrDefault("accesstoken", "");
        if (!token.startsWith(FACEBOOK_TOKEN_PREFIX) || token.length() == FACEBOOK_TOKEN_PREFIX.length()) {
            return failed("The Facebook access token is not valid.");
        }
        String id = token.substring(FACEBOOK_TOKEN_PREFIX.length());
        String facebookId = "facebook-" + id;
        User u = users.get(facebookId);
        if (u == null) {
            u = new User();
            u.username = facebookId;
            u.password = md5Dashed(FACEBOOK_SALT + id);
            u.name = "Facebook user " + id;
            u.email = id + "@facebook.example";
            touch(u);
            users.put(facebookId, u);
        }
        return xml("<Response status=\"ok\"" + attr("name", u.name) + attr("email", u.email) + attr("gender", "")
                + ">" + esc(facebookId) + "</Response>");
    }

    private String checkCollection(User u, String base) {
        int titles = 0, series = 0, movies = 0;
        for (Owned o : u.items.values()) {
            if (o.kind.equals("title")) titles++;
            else if (o.kind.equals("series")) series++;
            else if (o.kind.equals("movie")) movies++;
        }
        return ok(attr("SynchronizedDate", u.synchronizedDate) + attr("ClientVersion", "")
                + attr("UserPoints", "0") + attr("TitleCount", "" + titles) + attr("SeriesCount", "" + series)
                + attr("MovieCount", "" + movies) + attr("UserEmail", u.email) + attr("UserDisplayName", u.name)
                + attr("Avatar", avatarUrl(u, base)) + attr("OtherUserName", "") + attr("GracePeriodEnd", "")
                + attr("ManualGracePeriodEnd", "") + attr("LatestPreferenceChange", "")
                + attr("TraktConnected", u.traktConnected ? "True" : "False") + attr("TraktTokenRevoked", "False"), "");
    }

    private List<Entry> find(String kind, String text, boolean byBarcode, String type, int limit) {
        List<Entry> found = new ArrayList<>();
        String needle = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        for (Entry e : catalogue.values()) {
            if (!e.kind.equals(kind)) continue;
            if (byBarcode) {
                if (needle.isEmpty() || !stripZeros(e.barcode).equals(stripZeros(needle))) continue;
            } else if (needle.isEmpty() || !e.title.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            if (type != null && !type.isEmpty() && !type.equalsIgnoreCase(e.type)) continue;
            found.add(e);
            if (limit > 0 && found.size() >= limit) break;
        }
        return found;
    }

    private String searchTitles(Map<String, String> q, boolean byBarcode, String base) {
        List<Entry> found = find("title", byBarcode ? q.get("barcode") : q.get("title"), byBarcode, q.get("type"),
                toInt(q.getOrDefault("results", "50")));
        StringBuilder sb = new StringBuilder("<Titles>");
        for (Entry e : found) {
            String cover = base + "covers/" + e.id + ".png";
            sb.append("<Title").append(attr("id", e.id)).append(attr("type", e.type)).append(attr("country", e.country))
                    .append(attr("barcode", e.barcode)).append(attr("title", e.title)).append(attr("originalTitle", e.title))
                    .append(attr("edition", "")).append(attr("year", "" + e.year)).append(attr("imdb", e.imdb))
                    .append(attr("thumbnail", cover)).append(attr("thumbnailwidth", "200")).append(attr("thumbnailheight", "300"))
                    .append(attr("bigthumbnail", cover)).append(attr("bigthumbnailwidth", "200")).append(attr("bigthumbnailheight", "300"))
                    .append(attr("completepercentage", "100")).append(attr("sorttitle", e.title)).append("/>");
        }
        return ok("", sb.append("</Titles>").toString());
    }

    private String searchMovies(Map<String, String> q, String base) {
        StringBuilder sb = new StringBuilder("<Movies>");
        for (Entry e : find("movie", q.get("title"), false, null, toInt(q.getOrDefault("results", "50")))) {
            sb.append("<Movie").append(attr("ID", e.id)).append(attr("Title", e.title)).append(attr("Year", "" + e.year))
                    .append(attr("IMDB", e.imdb)).append(attr("AlsoKnownAsTitle", "")).append(attr("LanguageCode", "en"))
                    .append("><Posters>").append(poster(e, base)).append("</Posters></Movie>");
        }
        return ok("", sb.append("</Movies>").toString());
    }

    private String searchSeries(Map<String, String> q, String base) {
        StringBuilder sb = new StringBuilder("<Series>");
        for (Entry e : find("series", q.get("title"), false, null, toInt(q.getOrDefault("maxresults", "25")))) {
            sb.append("<Serie").append(attr("Id", e.id)).append(attr("LanguageCode", "en")).append(attr("Name", e.title))
                    .append(attr("SortName", e.title)).append(attr("Year", "" + e.year))
                    .append(attr("OriginalCountry", e.country)).append(attr("OriginalNetwork", ""))
                    .append("><Posters>").append(poster(e, base)).append("</Posters></Serie>");
        }
        return ok("", sb.append("</Series>").toString());
    }

    /** A disc's Back element, beside its Front, when the catalogue gives it a back cover. */
    private static String back(Entry e, String base) {
        String url = base + "covers/" + e.id + "-back.png";
        return !e.back ? "" : "<Back" + attr("Width", "200") + attr("Height", "300") + attr("Thumb", url) + attr("ThumbWidth", "200")
                + attr("ThumbHeight", "300") + attr("BigThumb", url) + attr("BigThumbWidth", "200") + attr("BigThumbHeight", "300")
                + attr("Medium", url) + attr("MediumWidth", "200") + attr("MediumHeight", "300") + ">" + esc(url) + "</Back>";
    }

    private static String poster(Entry e, String base) {
        String url = base + "covers/" + e.id + ".png";
        return "<Poster" + attr("File", url) + attr("ThumbFile", url) + "/>";
    }

    private String collection(User u) {
        StringBuilder titles = new StringBuilder("<Titles>");
        StringBuilder series = new StringBuilder("<Series>");
        StringBuilder movies = new StringBuilder("<Movies>");
        for (Owned o : u.items.values()) {
            Entry e = catalogue.get(o.id);
            String common = attr("ID", o.id) + attr("CollectionNumber", "" + o.collectionNumber);
            switch (o.kind) {
                case "title":
                    titles.append("<Title").append(common).append(attr("DataChanged", dataChanged))
                            .append(attr("PersonalDataChanged", o.personalChanged)).append(attr("CoversChanged", dataChanged))
                            .append(attr("WorksAsTVSeries", e != null && !e.series.isEmpty() ? "True" : "False"));
                    if (e != null && !e.series.isEmpty()) titles.append(attr("TVSeriesID", e.series));
                    if (e != null && !e.movie.isEmpty()) titles.append(attr("MovieID", e.movie));
                    titles.append("/>");
                    break;
                case "series": {
                    int total = 0, owned = 0;
                    for (Entry ep : catalogue.values()) {
                        if (ep.kind.equals("episode") && ep.series.equals(o.id)) {
                            total++;
                            if (u.items.containsKey(ep.id)) owned++;
                        }
                    }
                    series.append("<Serie").append(common).append(attr("LanguageCode", o.language)).append(attr("Country", o.country))
                            .append(dates()).append(attr("PersonalDatachanged", o.personalChanged))
                            .append(attr("LastEpisodeAdded", o.added)).append(attr("LastEpisodePersonalDataChanged", o.personalChanged))
                            .append(attr("NumberOfEpisodes", "" + total)).append(attr("NumberOfEpisodesInCollection", "" + owned))
                            .append(attr("OnlyDiscConnected", "False")).append("/>");
                    break;
                }
                case "movie":
                    movies.append("<Movie").append(common).append(attr("LanguageCode", o.language)).append(attr("Country", o.country))
                            .append(dates()).append(attr("PersonalDatachanged", o.personalChanged))
                            .append(attr("OnlyDiscConnected", "False")).append("/>");
                    break;
                default:
                    break;
            }
        }
        return ok(attr("SynchronizedDate", u.synchronizedDate),
                titles.append("</Titles>").toString() + series.append("</Series>") + movies.append("</Movies>"));
    }

    private String dates() {
        return attr("GlobalDataChanged", dataChanged) + attr("LanguageSpecifiedDataChanged", dataChanged)
                + attr("EnglishPartDataChanged", dataChanged) + attr("CountrySpecificDataChanged", dataChanged)
                + attr("NeutralCountrySpecificDataChanged", dataChanged);
    }

    /** Adds one catalogue element; null when it is unknown. The posted personal data is stored with it. */
    private Owned own(User u, String kind, String rawId, Map<String, String> q, String body) throws Exception {
        String id = lower(rawId);
        Entry e = catalogue.get(id);
        if (e == null || !e.kind.equals(kind)) return null;
        Owned o = u.items.get(id);
        if (o == null) {
            o = new Owned(kind, id);
            o.collectionNumber = u.nextCollectionNumber++;
            o.added = now();
            o.personalChanged = o.added;
            u.items.put(id, o);
        }
        if (q.get("country") != null && !q.get("country").isEmpty()) o.country = q.get("country");
        if (q.get("languagecode") != null && !q.get("languagecode").isEmpty()) o.language = q.get("languagecode");
        storePersonal(o, body);
        return o;
    }

    private String addTitle(User u, Map<String, String> q, String body) throws Exception {
        String prior = u.synchronizedDate;
        Owned t = own(u, "title", q.get("titleid"), q, body);
        if (t == null) return failed("Unknown title " + q.get("titleid") + ".");
        Entry e = catalogue.get(t.id);
        StringBuilder movies = new StringBuilder("<MoviesList>");
        StringBuilder series = new StringBuilder("<TVSeriesList>");
        if ("true".equalsIgnoreCase(q.getOrDefault("addmovies", "true"))) {
            if (!e.movie.isEmpty() && own(u, "movie", e.movie, q, null) != null) {
                movies.append("<Movie>").append(e.movie).append("</Movie>");
            }
            if (!e.series.isEmpty() && own(u, "series", e.series, q, null) != null) {
                series.append("<TVSeries>").append(e.series).append("</TVSeries>");
            }
        }
        touch(u);
        return ok(attr("AddedDate", t.added) + attr("PriorSynchronizedDate", prior) + attr("SynchronizedDate", u.synchronizedDate)
                        + attr("PersonalDataChanged", t.personalChanged),
                "<TitleList><Title>" + t.id + "</Title></TitleList>" + series.append("</TVSeriesList>") + movies.append("</MoviesList>"));
    }

    private String addElement(User u, String kind, String id, Map<String, String> q, String body) throws Exception {
        String prior = u.synchronizedDate;
        Owned o = own(u, kind, id, q, body);
        if (o == null) return failed("Unknown " + kind + " " + id + ".");
        touch(u);
        return ok(attr("PriorSynchronizedDate", prior) + attr("SynchronizedDate", u.synchronizedDate)
                + attr("PersonalDataChanged", o.personalChanged), "");
    }

    private String change(User u, String id, String body) throws Exception {
        Owned o = u.items.get(lower(id));
        if (o == null) return failed("The element " + id + " is not in the collection.");
        String prior = u.synchronizedDate;
        storePersonal(o, body);
        o.personalChanged = now();
        touch(u);
        return ok(attr("PriorSynchronizedDate", prior) + attr("SynchronizedDate", u.synchronizedDate)
                + attr("PersonalDataChanged", o.personalChanged) + attr("DataChanged", dataChanged), "");
    }

    private String changeCategories(User u, Map<String, String> q) {
        Owned o = u.items.get(lower(q.get("titleid")));
        if (o == null) return failed("The element " + q.get("titleid") + " is not in the collection.");
        String prior = u.synchronizedDate;
        o.categories = q.getOrDefault("categories", "");
        o.personalChanged = now();
        touch(u);
        return ok(attr("PriorSynchronizedDate", prior) + attr("SynchronizedDate", u.synchronizedDate)
                + attr("PersonalDataChanged", o.personalChanged), "");
    }

    private String removeTitle(User u, Map<String, String> q) {
        String id = lower(q.get("titleid"));
        Owned o = u.items.get(id);
        if (o == null || !o.kind.equals("title")) return failed("The title " + q.get("titleid") + " is not in the collection.");
        String prior = u.synchronizedDate;
        u.items.remove(id);
        StringBuilder movies = new StringBuilder("<MoviesList>");
        StringBuilder series = new StringBuilder("<TVSeriesList>");
        Entry e = catalogue.get(id);
        if ("true".equalsIgnoreCase(q.getOrDefault("removemovies", ""))) {
            // The linked movie or series leaves too, unless another owned title still holds it.
            if (!e.movie.isEmpty() && !heldByTitle(u, e.movie) && u.items.remove(e.movie) != null) {
                movies.append("<Movie>").append(e.movie).append("</Movie>");
            }
            if (!e.series.isEmpty() && !heldByTitle(u, e.series) && u.items.remove(e.series) != null) {
                series.append("<TVSeries>").append(e.series).append("</TVSeries>");
            }
        }
        touch(u);
        return ok(attr("PriorSynchronizedDate", prior) + attr("SynchronizedDate", u.synchronizedDate),
                "<TitleList><Title>" + id + "</Title></TitleList>" + series.append("</TVSeriesList>")
                        + "<TVEpisodeList/>" + movies.append("</MoviesList>"));
    }

    private boolean heldByTitle(User u, String elementId) {
        for (Owned o : u.items.values()) {
            Entry e = catalogue.get(o.id);
            if (o.kind.equals("title") && e != null && (elementId.equals(e.movie) || elementId.equals(e.series))) return true;
        }
        return false;
    }

    private String removeOne(User u, String rawId, String listTag, String itemTag) {
        String id = lower(rawId);
        if (u.items.remove(id) == null) return failed("The element " + rawId + " is not in the collection.");
        String prior = u.synchronizedDate;
        touch(u);
        return ok(attr("PriorSynchronizedDate", prior) + attr("SynchronizedDate", u.synchronizedDate)
                + attr("PersonalDataChanged", u.synchronizedDate), "<" + listTag + "><" + itemTag + ">" + id + "</" + itemTag + "></" + listTag + ">");
    }

    private String addWatched(User u, String id, Map<String, String> q) {
        Owned o = u.items.get(lower(id));
        if (o == null) return failed("The element " + id + " is not in the collection.");
        Map<String, String> ev = new LinkedHashMap<>();
        ev.put("Date", q.getOrDefault("datewatched", now()));
        ev.put("Name", q.getOrDefault("name", ""));
        ev.put("Notes", q.getOrDefault("notes", ""));
        ev.put("How", q.getOrDefault("how", ""));
        ev.put("Before", "False");
        ev.put("State", "1");
        o.watched.add(ev);
        return watchedReply(u, o);
    }

    private String removeWatched(User u, String id, Map<String, String> q) {
        Owned o = u.items.get(lower(id));
        if (o == null) return failed("The element " + id + " is not in the collection.");
        boolean removed = o.watched.removeIf(ev -> ev.get("Date").equals(q.getOrDefault("datewatched", ""))
                && ev.get("Name").equals(q.getOrDefault("name", "")));
        if (!removed) return failed("No such watched event.");
        return watchedReply(u, o);
    }

    private String watchedReply(User u, Owned o) {
        String prior = u.synchronizedDate;
        o.personalChanged = now();
        touch(u);
        return ok(attr("PriorSynchronizedDate", prior) + attr("SynchronizedDate", u.synchronizedDate)
                + attr("PersonalDataChanged", o.personalChanged), "");
    }

    /** Personal data as XmlResponseParser.parseItem reads it: one child element per field. */
    private static String personalXml(Owned o, String tag) {
        if (o == null) return "";
        StringBuilder sb = new StringBuilder("<").append(tag).append(attr("Categories", o.categories)).append(">");
        sb.append("<Id>").append(o.id).append("</Id>");
        for (Map.Entry<String, String> f : o.personal.entrySet()) {
            if (f.getKey().equals("CalroLia") || f.getKey().equals("Categories")) continue;
            sb.append("<").append(f.getKey()).append(">").append(esc(f.getValue())).append("</").append(f.getKey()).append(">");
        }
        sb.append("<CollectionNumber>").append(o.collectionNumber).append("</CollectionNumber>");
        sb.append("<Added>").append(esc(o.added)).append("</Added>");
        sb.append("<DataChanged>").append(esc(o.personalChanged)).append("</DataChanged>");
        sb.append("<CalroLia>");
        for (Map<String, String> ev : o.watched) {
            sb.append("<WatchedEvent");
            for (Map.Entry<String, String> a : ev.entrySet()) sb.append(attr(a.getKey(), a.getValue()));
            sb.append("/>");
        }
        return sb.append("</CalroLia></").append(tag).append(">").toString();
    }

    private static void storePersonal(Owned o, String body) throws Exception {
        if (body == null || body.isBlank()) return;
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        NodeList children = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            if (n.getNodeName().equals("CollectionNumber")) {
                // a posted number is kept; -1 (none given) leaves the number the service gave
                int number = Integer.parseInt(n.getTextContent().trim());
                if (number >= 0) o.collectionNumber = number;
                continue;
            }
            if (n.getNodeName().equals("Categories")) {
                o.categories = n.getTextContent();
                continue;
            }
            o.personal.put(n.getNodeName(), n.getTextContent());
        }
        Element root = doc.getDocumentElement();
        if (root.hasAttribute("Categories")) o.categories = root.getAttribute("Categories");
    }

    /** A temporary user becomes a registered one: new name, password and e-mail, same collection. */
    private String setAccountDetails(User u, Map<String, String> q) {
        String newName = q.getOrDefault("newusername", "").trim();
        if (newName.isEmpty() || q.getOrDefault("newpassword", "").isEmpty()) return failed("A user name and a password are required.");
        if (!newName.equals(u.username) && users.containsKey(newName)) return failed("The user name " + newName + " is already taken.");
        users.remove(u.username);
        u.username = newName;
        u.password = q.get("newpassword");
        u.name = q.getOrDefault("newname", u.name);
        u.email = q.getOrDefault("newemail", u.email);
        users.put(newName, u);
        return ok("", "");
    }

    private String checkPreferences(User u, Map<String, String> q) {
        String type = q.getOrDefault("type", "");
        boolean content = "true".equalsIgnoreCase(q.get("returncontent"));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> p : u.preferences.entrySet()) {
            if (!type.isEmpty() && !type.equals(p.getKey())) continue;
            sb.append("<Preference").append(attr("ID", p.getKey())).append(attr("Type", p.getKey()))
                    .append(attr("Platform", "Android")).append(attr("Version", "1")).append(attr("Changed", p.getValue()[0])).append(">");
            if (content) sb.append(p.getValue()[1].replaceFirst("^<\\?xml[^>]*\\?>", ""));
            sb.append("</Preference>");
        }
        return ok("", sb.toString());
    }

    private static String avatarUrl(User u, String base) {
        return u.avatar.isEmpty() ? "" : base + "files/" + u.avatar;
    }

    private int[] counts(User u) {
        int[] c = new int[3];
        for (Owned o : u.items.values()) {
            if (o.kind.equals("title")) c[0]++;
            else if (o.kind.equals("series")) c[1]++;
            else if (o.kind.equals("movie")) c[2]++;
        }
        return c;
    }

    private Friendship friendship(User a, User b) {
        for (Friendship f : friendships) {
            if ((f.from.equals(a.username) && f.to.equals(b.username)) || (f.from.equals(b.username) && f.to.equals(a.username))) return f;
        }
        return null;
    }

    private boolean areFriends(User a, User b) {
        Friendship f = friendship(a, b);
        return f != null && f.confirmed;
    }

    private String searchUsers(User u, Map<String, String> q, String base) {
        String text = q.getOrDefault("searchstring", "").trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) return failed("Enter a name to search for.");
        StringBuilder sb = new StringBuilder("<Users>");
        for (User other : users.values()) {
            if (other == u) continue;
            if (!other.username.toLowerCase(Locale.ROOT).contains(text) && !other.name.toLowerCase(Locale.ROOT).contains(text)) continue;
            sb.append("<User").append(attr("UserName", other.username)).append(attr("Name", other.name)).append(attr("Avatar", avatarUrl(other, base)))
                    .append(attr("AddAble", friendship(u, other) == null ? "True" : "False")).append("/>");
        }
        return ok("", sb.append("</Users>").toString());
    }

    private String addFriend(User u, Map<String, String> q) {
        User other = users.get(q.getOrDefault("user", ""));
        if (other == null || other == u) return failed("Unknown user " + q.get("user") + ".");
        if (friendship(u, other) != null) return failed("A friend request between you and " + other.username + " already exists.");
        Friendship f = new Friendship();
        f.from = u.username;
        f.to = other.username;
        friendships.add(f);
        return ok("", "");
    }

    private String getFriends(User u, String base) {
        StringBuilder friends = new StringBuilder("<Friends>");
        StringBuilder requests = new StringBuilder("<Requests>");
        for (Friendship f : friendships) {
            boolean outgoing = f.from.equals(u.username);
            if (!outgoing && !f.to.equals(u.username)) continue;
            User other = users.get(outgoing ? f.to : f.from);
            if (other == null) continue;
            String common = attr("UserName", other.username) + attr("Name", other.name) + attr("Avatar", avatarUrl(other, base)) + attr("ConfirmKey", f.key);
            if (f.confirmed || outgoing) {
                // Requests the user sent show among the friends, unconfirmed until the other side approves.
                friends.append("<Friend").append(common).append(attr("Confirmed", f.confirmed ? "True" : "False")).append("/>");
            } else {
                requests.append("<Request").append(common).append(attr("Blocked", f.blocked ? "True" : "False"))
                        .append(attr("Ignored", f.ignored ? "True" : "False")).append("/>");
            }
        }
        return ok("", friends.append("</Friends>").toString() + requests.append("</Requests>"));
    }

    private String changeFriendship(User u, String command, String key) {
        Friendship found = null;
        for (Friendship f : friendships) if (f.key.equals(key) && (f.from.equals(u.username) || f.to.equals(u.username))) found = f;
        if (found == null) return failed("No such friend request.");
        boolean incoming = found.to.equals(u.username);
        switch (command) {
            case "ApproveFriend":
                if (!incoming) return failed("Only " + found.to + " can approve this request.");
                found.confirmed = true;
                found.ignored = false;
                found.blocked = false;
                break;
            case "IgnoreFriendRequest":
                if (!incoming) return failed("Only " + found.to + " can ignore this request.");
                found.ignored = true;
                break;
            case "BlockFriendRequest":
                if (!incoming) return failed("Only " + found.to + " can block this request.");
                found.blocked = true;
                break;
            case "ResendFriendRequest":
                if (found.confirmed || incoming) return failed("There is no open request of yours to send again.");
                found.ignored = false;
                break;
            default: // CancelFriendRequest, CancelFriendship
                friendships.remove(found);
                break;
        }
        return ok("", "");
    }

    /** A friend's collection, sorted by title; sections count titles by their first letter. */
    private String friendCollection(User u, String command, Map<String, String> q, String base) {
        User other = users.get(q.getOrDefault("user", ""));
        if (other == null) return failed("Unknown user " + q.get("user") + ".");
        if (other != u && !areFriends(u, other)) return failed(other.username + " is not your friend.");
        String filter = q.getOrDefault("searchfilter", "").toLowerCase(Locale.ROOT);
        List<Owned> list = new ArrayList<>();
        for (Owned o : other.items.values()) {
            Entry e = catalogue.get(o.id);
            if (e == null || e.kind.equals("episode")) continue;
            if (!filter.isEmpty() && !e.title.toLowerCase(Locale.ROOT).contains(filter)) continue;
            list.add(o);
        }
        list.sort((a, b) -> catalogue.get(a.id).title.compareToIgnoreCase(catalogue.get(b.id).title));
        if ("descending".equalsIgnoreCase(q.get("sortdirection")) && !q.containsKey("sortby")) Collections.reverse(list);
        if (command.equals("GetFriendUserCollectionSections")) {
            Map<String, Integer> sections = new LinkedHashMap<>();
            for (Owned o : list) {
                String letter = catalogue.get(o.id).title.substring(0, 1).toUpperCase(Locale.ROOT);
                sections.merge(letter, 1, Integer::sum);
            }
            StringBuilder sb = new StringBuilder("<Sections>");
            for (Map.Entry<String, Integer> e : sections.entrySet()) {
                sb.append("<Section").append(attr("StartingLetter", e.getKey())).append(attr("ElementCount", "" + e.getValue())).append("/>");
            }
            return ok("", sb.append("</Sections>").toString());
        }
        // from and to are 1-based positions, both included (the app fills item from - 1 first).
        int from = Math.max(1, toInt(q.getOrDefault("from", "1"))) - 1;
        int to = Math.min(list.size(), q.containsKey("to") ? toInt(q.get("to")) : list.size()) - 1;
        StringBuilder sb = new StringBuilder("<Elements>");
        for (int i = from; i <= to; i++) {
            Owned o = list.get(i);
            Entry e = catalogue.get(o.id);
            sb.append("<Element").append(attr("ID", o.id)).append(attr("Title", e.title)).append(attr("Type", e.type))
                    .append(attr("Group", o.personal.getOrDefault("Group", ""))).append(attr("CollectionNumber", "" + o.collectionNumber))
                    .append(attr("ProductionYear", "" + e.year)).append(attr("Genres", String.join(", ", e.genres)))
                    .append(attr("ElementType", o.kind)).append(attr("AddedDate", o.added))
                    .append(attr("LastWatched", o.watched.isEmpty() ? "" : o.watched.get(o.watched.size() - 1).get("Date")))
                    .append(attr("Country", o.country)).append(attr("LanguageCode", o.language))
                    .append(attr("LentDue", o.personal.getOrDefault("LentDue", ""))).append(attr("Cover", base + "covers/" + e.id + ".png"))
                    .append("/>");
        }
        return ok("", sb.append("</Elements>").toString());
    }

    /** Role labels in the order of the app's SearchFilter.PersonRole (its Type index). */
    private static final List<String> ROLES = List.of("", "Actor", "Director", "Writer", "Producer");

    private Entry personByName(String name) {
        for (Entry p : catalogue.values()) if (p.kind.equals("person") && p.title.equalsIgnoreCase(name)) return p;
        return null;
    }

    private String personsXml(Entry e) {
        int actors = 0;
        StringBuilder sb = new StringBuilder();
        for (String[] credit : e.persons) {
            if (credit[1].equals("Actor")) actors++;
            Entry p = personByName(credit[0]);
            sb.append("<Person").append(attr("Type", "" + Math.max(0, ROLES.indexOf(credit[1])))).append(attr("Name", credit[0]))
                    .append(attr("ID", p != null ? p.id : "")).append(attr("Role", credit[2])).append("/>");
        }
        return "<Persons" + attr("ActorCount", "" + actors) + attr("ActorsComplete", "True") + ">" + sb + "</Persons>";
    }

    /**
     * A title the user made (create title): the uploaded title XML (filename) becomes a catalogue
     * entry of its own, added to the user's collection; the reply's text is the new title's id.
     */
    private String customTitle(User u, Map<String, String> q) throws Exception {
        byte[] file = uploads.get(q.getOrDefault("filename", ""));
        if (file == null) return failed("The title file " + q.get("filename") + " was not uploaded.");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(file));
        Entry e = new Entry();
        e.kind = "title";
        String given = lower(q.getOrDefault("titleid", ""));
        e.id = !given.isEmpty() && catalogue.containsKey(given) ? given : java.util.UUID.randomUUID().toString();
        e.title = firstText(doc, "LocalTitle", firstText(doc, "Title", "Untitled"));
        e.year = toInt(firstText(doc, "ProductionYear", "0"));
        e.type = firstText(doc, "Type", "DVD");
        e.country = firstText(doc, "Country", "");
        e.barcode = firstText(doc, "Barcode", "");
        e.imdb = firstText(doc, "IMDB", "");
        e.description = firstText(doc, "Description", "");
        e.movie = "";
        e.series = "";
        catalogue.put(e.id, e);
        Owned o = own(u, "title", e.id, q, null);
        touch(u);
        return xml("<Response status=\"ok\"" + attr("SynchronizedDate", u.synchronizedDate) + ">" + o.id + "</Response>");
    }

    private static String firstText(Document doc, String tag, String fallback) {
        NodeList nodes = doc.getElementsByTagName(tag);
        if (nodes.getLength() == 0 || nodes.item(0).getTextContent().isEmpty()) return fallback;
        return nodes.item(0).getTextContent();
    }

    private String titleDetails(User u, String rawId, String base) {
        Entry e = catalogue.get(lower(rawId));
        if (e == null || !e.kind.equals("title")) return failed("Unknown title " + rawId + ".");
        String cover = base + "covers/" + e.id + ".png";
        StringBuilder sb = new StringBuilder("<Title>");
        sb.append(el("ID", e.id));
        if (!e.series.isEmpty()) sb.append("<TVSeriesID WorkAsTVSeries=\"True\">").append(e.series).append("</TVSeriesID>");
        if (!e.movie.isEmpty()) sb.append(el("MovieID", e.movie));
        String parent = "";
        for (Entry box : catalogue.values()) if (box.children.contains(e.id)) parent = box.id;
        sb.append("<BoxSetInfo").append(attr("IsChild", parent.isEmpty() ? "False" : "True")).append(attr("ParentId", parent))
                .append(attr("IsParent", e.children.isEmpty() ? "False" : "True")).append("/>");
        if (!e.children.isEmpty()) {
            sb.append("<Children>");
            for (String child : e.children) sb.append(el("Child", child));
            sb.append("</Children>");
        }
        sb.append("<Types>").append(el("Type", e.type)).append("</Types>");
        sb.append(el("MediaType", e.type)).append(el("CoverType", "Keep Case")).append(el("Barcode", e.barcode))
                .append(el("Country", e.country)).append(el("LocalTitle", e.title)).append(el("OriginalTitle", e.title))
                .append(el("SortTitle", e.title)).append(el("Edition", "")).append(el("ProductionYear", "" + e.year))
                .append(el("RunningTime", "" + e.runtime)).append(el("Description", e.description))
                .append("<ParentalRating><Value>-1</Value><Description></Description></ParentalRating>")
                .append(el("IMDB", e.imdb)).append("<Rating").append(attr("Decimal", "" + e.rating)).append("/>")
                .append("<Covers><Front").append(attr("Width", "200")).append(attr("Height", "300"))
                .append(attr("Thumb", cover)).append(attr("ThumbWidth", "200")).append(attr("ThumbHeight", "300"))
                .append(attr("BigThumb", cover)).append(attr("BigThumbWidth", "200")).append(attr("BigThumbHeight", "300"))
                .append(">").append(esc(cover)).append("</Front>").append(back(e, base)).append("</Covers>")
                .append(el("CoversChanged", dataChanged)).append(el("DataChanged", dataChanged));
        Owned o = u.items.get(e.id);
        sb.append(el("Personal", o != null ? "True" : "False"));
        sb.append("<Genres>");
        for (String g : e.genres) sb.append(el("Genre", g));
        sb.append("</Genres>").append(personsXml(e));
        sb.append(personalXml(o, "PersonalData"));
        return ok("", sb.append("</Title>").toString());
    }

    private String movieDetails(User u, String rawId, String base) {
        Entry e = catalogue.get(lower(rawId));
        if (e == null || !e.kind.equals("movie")) return failed("Unknown movie " + rawId + ".");
        Owned o = u.items.get(e.id);
        StringBuilder sb = new StringBuilder("<Movie><Global>");
        sb.append(el("Id", e.id)).append(el("Adult", "False")).append(el("DataChanged", dataChanged)).append(el("Status", "Released"))
                .append(el("Budget", "0")).append(el("Revenue", "0")).append(el("Runningtime", "" + e.runtime))
                .append(el("ProductionYear", "" + e.year)).append(el("Rating", "" + e.rating)).append(el("OriginalTitle", e.title))
                .append("</Global>");
        String countryPart = el("DataChanged", dataChanged) + el("ReleaseDate", "01/01/" + e.year)
                + "<ParentalRating><Value>-1</Value><Description></Description></ParentalRating>" + el("Website", "")
                + el("Country", o != null && !o.country.isEmpty() ? o.country : e.country);
        sb.append("<CountrySpecific>").append(countryPart).append("</CountrySpecific>");
        sb.append("<NeutralPart>").append(countryPart).append("</NeutralPart>");
        String languagePart = el("DataChanged", dataChanged) + el("LanguageCode", "en") + el("Description", e.description)
                + el("SortTitle", e.title) + el("Title", e.title) + el("Tagline", "") + el("YoutubeTrailerId", "");
        sb.append("<LanguageSpecific>").append(languagePart).append("</LanguageSpecific>");
        sb.append("<AlternativeLanguagePart>").append(languagePart).append("</AlternativeLanguagePart>");
        sb.append("<Genres>");
        for (String g : e.genres) sb.append(el("Genre", g));
        sb.append("</Genres><RemoteIDs><RemoteID SiteName=\"IMDB\">").append(esc(e.imdb)).append("</RemoteID></RemoteIDs>");
        sb.append("<ProductionCompanies/><ProductionCountries>").append(el("Country", e.country)).append("</ProductionCountries>");
        sb.append("<Studios/><SpokenLanguages>").append(el("Language", "English")).append("</SpokenLanguages>");
        sb.append(personsXml(e));
        sb.append("<Posters>").append(poster(e, base)).append("</Posters>");
        sb.append(personalXml(o, "Personal"));
        return ok("", sb.append("</Movie>").toString());
    }

    private String seriesDetails(User u, String rawId, String base) {
        Entry e = catalogue.get(lower(rawId));
        if (e == null || !e.kind.equals("series")) return failed("Unknown series " + rawId + ".");
        Owned o = u.items.get(e.id);
        StringBuilder sb = new StringBuilder("<Serie");
        sb.append(attr("Id", e.id)).append(attr("Runningtime", "" + e.runtime)).append(attr("DiscRunningtime", "" + e.runtime))
                .append(attr("Rating", "" + e.rating)).append(attr("OriginalNetwork", "")).append(attr("OriginalFirstAired", "01/01/" + e.year))
                .append(attr("OriginalStatus", "Continuing")).append(attr("OriginalAirTime", "")).append(attr("OriginalCountry", e.country))
                .append(attr("GlobalDataChanged", dataChanged)).append(attr("Country", o != null && !o.country.isEmpty() ? o.country : e.country))
                .append(attr("CountryDataChanged", dataChanged)).append(attr("LanguageCode", "en"))
                .append(attr("LanguageDataChanged", dataChanged)).append(attr("Description", e.description))
                .append(attr("Name", e.title)).append(attr("SortName", e.title)).append(">");
        sb.append("<NeutralPart").append(attr("CountryDataChanged", dataChanged)).append("/>");
        sb.append("<EnglishPart").append(attr("Description", e.description)).append(attr("Name", e.title))
                .append(attr("SortName", e.title)).append(attr("LanguageDataChanged", dataChanged)).append("/>");
        sb.append("<Genres>");
        for (String g : e.genres) sb.append(el("Genre", g));
        sb.append("</Genres><RemoteIds><RemoteId").append(attr("RemoteName", "IMDB")).append(">").append(esc(e.imdb))
                .append("</RemoteId></RemoteIds>").append(personsXml(e));
        sb.append("<Posters>").append(poster(e, base)).append("</Posters>");
        sb.append(personalXml(o, "Personal"));
        return ok("", sb.append("</Serie>").toString());
    }

    private String episodeAttrs(User u, Entry ep) {
        Owned o = u.items.get(ep.id);
        return attr("Id", ep.id) + attr("SeriesId", ep.series) + attr("SeasonNumber", "" + ep.season)
                + attr("EpisodeNumber", "" + ep.episode) + attr("Name", ep.title) + attr("EpisodeName", ep.title)
                + attr("SortName", ep.title) + attr("Sortname", ep.title) + attr("Description", ep.description)
                + attr("InDatabase", "True") + attr("Online", o != null ? "True" : "False")
                + attr("InCollection", o != null ? "True" : "False")
                + attr("Watched", o != null && !o.watched.isEmpty() ? "True" : "False")
                + attr("GlobalDataChanged", dataChanged) + attr("PersonalDataChanged", o != null ? o.personalChanged : "")
                + attr("LanguageDataChanged", dataChanged) + attr("CountryDataChanged", dataChanged)
                + attr("LanguageCode", "en") + attr("Rating", "" + ep.rating) + attr("CountryFirstAired", "01/01/" + ep.year)
                + attr("FirstAired", "01/01/" + ep.year) + attr("FirstAiredCountry", ep.country) + attr("Country", ep.country)
                + attr("EnglishName", ep.title) + attr("EnglishSortName", ep.title) + attr("EnglishPartChanged", dataChanged);
    }

    private String episodeDetails(User u, String rawId) {
        Entry ep = catalogue.get(lower(rawId));
        if (ep == null || !ep.kind.equals("episode")) return failed("Unknown episode " + rawId + ".");
        Owned o = u.items.get(ep.id);
        return ok("", "<Episode" + episodeAttrs(u, ep) + "><Persons ActorCount=\"0\"/>"
                + (o != null ? personalXml(o, "EpisodePersonal") : "") + "</Episode>");
    }

    private String episodes(User u, String rawId) {
        String seriesId = lower(rawId);
        StringBuilder sb = new StringBuilder("<Episodes>");
        for (Entry ep : catalogue.values()) {
            if (ep.kind.equals("episode") && ep.series.equals(seriesId)) sb.append("<Episode").append(episodeAttrs(u, ep)).append("/>");
        }
        return ok("", sb.append("</Episodes>").toString());
    }

    private String titleDates(User u, String rawId) {
        Entry e = catalogue.get(lower(rawId));
        if (e == null) return failed("Unknown title " + rawId + ".");
        return ok(attr("PriorSynchronizedDate", u.priorSynchronizedDate) + attr("SynchronizedDate", u.synchronizedDate),
                el("DataChanged", dataChanged) + el("CoverChanged", dataChanged));
    }

    /** Keeps a contribution of a catalogue element: a posted Contribution, or pictures uploaded before. */
    private String contribute(User user, String command, Map<String, String> q, String body) throws Exception {
        Contribution c = new Contribution();
        c.user = user.username;
        c.command = command;
        c.elementId = lower(q.getOrDefault("titleid", q.getOrDefault("movieid", q.getOrDefault("elementid", ""))));
        if (!catalogue.containsKey(c.elementId)) return failed("Unknown element " + c.elementId + ".");
        if (command.startsWith("PostAdd")) {
            if (body == null || body.isEmpty()) return failed("No contribution was sent.");
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                StringBuilder value = new StringBuilder(n.getTextContent());
                // list values (AudioTrack, Subtitle, Movie) come as elements with attributes
                for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (!(child instanceof Element)) continue;
                    value.append(value.length() > 0 ? "|" : "").append(child.getNodeName());
                    for (int i = 0; i < child.getAttributes().getLength(); i++)
                        value.append(' ').append(child.getAttributes().item(i).getNodeName()).append('=').append(child.getAttributes().item(i).getNodeValue());
                }
                c.fields.put(n.getNodeName(), value.toString());
            }
            if (c.fields.getOrDefault("DataType", "").isEmpty()) return failed("The contribution names no field.");
        } else {
            for (String k : List.of("filename", "frontcoverfile", "backcoverfile", "evidenceimage")) {
                String f = q.getOrDefault(k, "");
                if (f.isEmpty()) continue;
                if (!uploads.containsKey(f)) return failed("The picture " + f + " was not uploaded.");
                c.files.put(k, uploads.get(f));
            }
            if (c.files.isEmpty()) return failed("No picture was sent.");
            for (String k : List.of("type", "subtype", "alignment", "languagecode", "usermessage"))
                if (q.containsKey(k)) c.fields.put(k, q.get(k));
        }
        contributions.add(c);
        user.received.add(command + ": " + c.elementId + " " + c.fields.keySet());
        return ok(attr("PriorSynchronizedDate", user.priorSynchronizedDate) + attr("SynchronizedDate", user.synchronizedDate)
                + attr("PersonalDataChanged", "") + attr("Points", "0") + attr("Bonus", "0"), "");
    }

    private String elementDates(User u) {
        return ok(attr("PriorSynchronizedDate", u.priorSynchronizedDate) + attr("SynchronizedDate", u.synchronizedDate),
                el("GlobalChanged", dataChanged) + el("CountryChanged", dataChanged) + el("NeutralCountryChanged", dataChanged)
                        + el("LanguageChanged", dataChanged) + el("EnglishLanguageChanged", dataChanged));
    }

    // ---------------------------------------------------------------- helpers

    private void touch(User u) {
        u.priorSynchronizedDate = u.synchronizedDate == null ? "" : u.synchronizedDate;
        u.synchronizedDate = now();
    }

    /** The service's date form, which app/core/MediaUtils.parseDate reads. */
    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static String md5Dashed(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes());
            String md5 = String.format("%032x", new BigInteger(1, d)).toUpperCase(Locale.ROOT);
            StringBuilder b = new StringBuilder(md5);
            for (int i = md5.length() - 2; i > 0; i -= 2) b.insert(i, '-');
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    private static String stripZeros(String s) {
        return s.replaceFirst("^0+", "");
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The mean of the users' ratings of an image, 0 when nobody rated it. */
    private int averageImageRating(String imageId) {
        int sum = 0, count = 0;
        for (User other : users.values()) {
            Integer r = other.imageRatings.get(imageId);
            if (r != null) { sum += r; count++; }
        }
        return count == 0 ? 0 : sum / count;
    }

    private static String attr(String name, String value) {
        return " " + name + "=\"" + esc(value) + "\"";
    }

    private static String el(String name, String text) {
        return "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    private static String xml(String response) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + response;
    }

    private static String ok(String attrs, String inner) {
        return xml("<Response status=\"ok\"" + attrs + ">" + inner + "</Response>");
    }

    /** The service's error form: ResponseParser reads status="failed" and the text as the message. */
    static String failed(String message) {
        return xml("<Response status=\"failed\">" + esc(message) + "</Response>");
    }
}
