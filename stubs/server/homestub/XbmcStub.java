package homestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for an XBMC/Kodi media player's JSON-RPC interface (POST /jsonrpc), as the org.xbmc
 * stand-in in stubs/src (ControlManager) calls it: JSONRPC.Ping answers "pong", Player.Open with
 * params.item.file starts that file and answers "OK", Input.ExecuteAction with params.action
 * performs that remote action and answers "OK". Every call received is recorded. When a user name is set, requests without
 * the matching basic authentication get HTTP 401.
 *
 * Run standalone: java homestub.XbmcStub [port [user password]] (default 8080);
 * from tests: XbmcStub.start(port, user, password).
 */
public class XbmcStub {

    private HttpServer server;
    private String user;
    private String password;
    private final List<String> opened = Collections.synchronizedList(new ArrayList<>());
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public static XbmcStub start(int port, String user, String password) throws IOException {
        XbmcStub stub = new XbmcStub();
        stub.user = user;
        stub.password = password;
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.createContext("/jsonrpc", stub::handle);
        stub.server.setExecutor(Executors.newCachedThreadPool());
        stub.server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        XbmcStub stub = start(port, args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("XBMC player stand-in listening on http://127.0.0.1:" + stub.port() + "/jsonrpc");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The files Player.Open started, in order. */
    public List<String> opened() {
        synchronized (opened) {
            return new ArrayList<>(opened);
        }
    }

    /** Every call received, in order: the method, then its action or file when it has one. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (user != null && !user.isEmpty()) {
            String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
        }
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = find(request, "\"method\"\\s*:\\s*\"([^\"]*)\"");
        String id = find(request, "\"id\"\\s*:\\s*(\\d+)");
        String result;
        if ("Input.ExecuteAction".equals(method)) {
            String action = find(request, "\"action\"\\s*:\\s*\"([^\"]*)\"");
            received.add(method + " " + action);
            result = action == null || action.isEmpty()
                    ? "\"error\":{\"code\":-32602,\"message\":\"Invalid params.\"}"
                    : "\"result\":\"OK\"";
        } else if ("JSONRPC.Ping".equals(method)) {
            received.add(method);
            result = "\"result\":\"pong\"";
        } else if ("Player.Open".equals(method)) {
            String file = find(request, "\"file\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
            if (file == null) {
                result = "\"error\":{\"code\":-32602,\"message\":\"Invalid params.\"}";
            } else {
                opened.add(file.replace("\\/", "/").replace("\\\\", "\\"));
                received.add(method + " " + opened.get(opened.size() - 1));
                result = "\"result\":\"OK\"";
            }
        } else {
            received.add(String.valueOf(method));
            result = "\"error\":{\"code\":-32601,\"message\":\"Method not found.\"}";
        }
        byte[] body = ("{\"id\":" + (id == null ? "null" : id) + ",\"jsonrpc\":\"2.0\"," + result + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }
}
