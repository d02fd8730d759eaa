package homestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * STAND-IN for a Dune HD media player's IP control (the device cannot be had): a plain JDK HTTP
 * server answering GET /cgi-bin/do?cmd=... with &lt;command_result&gt;&lt;param name value/&gt;...,
 * as app/api/CommandSender sends and reads. Commands: status; ir_code (the key's IR code; the
 * power code BC43BF00 switches between standby and the navigator); launch_media_url (media_url:
 * starts playback); standby; main_screen. It keeps its state and every IR code it got.
 * The real device listens on port 80; the stand-in takes any port (the app's player address is
 * then "127.0.0.1" only when the stand-in runs on 80).
 *
 * Run standalone: java homestub.DuneStub [port] (default 80); from tests: DuneStub.start(port).
 */
public class DuneStub {

    public static final String POWER_CODE = "BC43BF00";

    private HttpServer server;
    private String playerState = "standby";
    private String mediaUrl = "";
    private final List<String> irCodes = Collections.synchronizedList(new ArrayList<>());

    public static DuneStub start(int port) throws IOException {
        return start("127.0.0.1", port);
    }

    /** On another loopback address (127.x.y.z), so runs side by side on one machine keep apart. */
    public static DuneStub start(String host, int port) throws IOException {
        DuneStub stub = new DuneStub();
        stub.server = HttpServer.create(new InetSocketAddress(host, port), 0);
        stub.server.createContext("/cgi-bin/do", stub::handle);
        stub.server.setExecutor(Executors.newCachedThreadPool());
        stub.server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        DuneStub stub = start(port);
        System.out.println("Dune player stand-in listening on 127.0.0.1:" + stub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String playerState() {
        return playerState;
    }

    public synchronized void setPlayerState(String state) {
        playerState = state;
    }

    public synchronized String mediaUrl() {
        return mediaUrl;
    }

    public List<String> irCodes() {
        synchronized (irCodes) {
            return new ArrayList<>(irCodes);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = HomeServerStub.query(exchange.getRequestURI().getRawQuery());
        String xml;
        synchronized (this) {
            xml = answer(q);
        }
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private String answer(Map<String, String> q) {
        String cmd = q.getOrDefault("cmd", "");
        switch (cmd) {
            case "status":
                break;
            case "ir_code": {
                String code = q.getOrDefault("ir_code", "").toUpperCase();
                if (code.isEmpty()) {
                    return failed("missing_parameter", "ir_code is required");
                }
                irCodes.add(code);
                if (POWER_CODE.equals(code)) {
                    playerState = "standby".equals(playerState) ? "navigator" : "standby";
                }
                break;
            }
            case "launch_media_url": {
                String url = q.get("media_url");
                if (url == null || url.isEmpty()) {
                    return failed("missing_parameter", "media_url is required");
                }
                mediaUrl = url;
                playerState = "file_playback";
                break;
            }
            case "standby":
                playerState = "standby";
                break;
            case "main_screen":
                playerState = "navigator";
                break;
            default:
                return failed("illegal_command", "Unknown command " + cmd);
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" ?>\n<command_result>\n");
        param(sb, "protocol_version", "2");
        param(sb, "command_status", "ok");
        param(sb, "player_state", playerState);
        if ("file_playback".equals(playerState)) {
            param(sb, "playback_url", mediaUrl);
            param(sb, "playback_state", "playing");
        }
        return sb.append("</command_result>\n").toString();
    }

    private static void param(StringBuilder sb, String name, String value) {
        sb.append("  <param name=\"").append(name).append("\" value=\"").append(HomeServerStub.esc(value)).append("\"/>\n");
    }

    private String failed(String kind, String description) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" ?>\n<command_result>\n");
        param(sb, "protocol_version", "2");
        param(sb, "command_status", "failed");
        param(sb, "error_kind", kind);
        param(sb, "error_description", description);
        param(sb, "player_state", playerState);
        return sb.append("</command_result>\n").toString();
    }
}
