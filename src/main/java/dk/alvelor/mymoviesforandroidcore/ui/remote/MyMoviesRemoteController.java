/*
 * Controls a WmcPlayer over HTTP-style requests, each sent through a fresh StatusClient whose
 * replies return to onResults or onError. A Timer ticks every 3000 ms and posts each tick to the
 * handler thread, where the current ConnectionState decides whether to send ping, pingData or
 * both. A pingData reply performs the first-contact check on product and version, a ping reply
 * marks the player enabled, and failures drop the state back. All outgoing requests, from ticks or
 * from keys, pass through the private sendCommand(HashMap), which applies the connecting gate,
 * counts user commands toward checkTimeout and picks the port.
 */
package dk.alvelor.mymoviesforandroidcore.ui.remote;

import android.os.Handler;

import app.api.StatusClient;
import app.core.LocalizedStrings;
import app.model.WmcPlayer;
import purchase.PurchaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MyMoviesRemoteController extends RemoteControlConnection implements StatusClient.ResultListener {

    private class PingTask extends TimerTask {

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            });
        }

        /**
         * TRYING_TO_CONNECT and DISCONNECTED send nothing; the other four states send pingData,
         * ping or both.
         */
        private void tick() {

            if (paused) {
                return;
            }

            switch(state) {
                case CONNECTED_AND_ENABLED:
                    sendPing();
                    break;
                case CONNECTED_BUT_DISABLED:
                    sendPingData();
                    sendPing();
                    break;
                case DISCONNECTED_BUT_TRYING_TO_CONNECT:
                    setState(ConnectionState.TRYING_TO_CONNECT, "");
                    sendPingData();
                    break;
                case WAITING_TO_ENABLED:
                    sendPingData();
                    // Example at 3000 ms: after Home sets 10, the next 9 ticks ping, and the 10th,
                    // about 30 s later, falls back to CONNECTED_BUT_DISABLED if no ping reply has
                    // enabled the player.
                    wakeUpRetries--;
                    if (wakeUpRetries > 0) {
                        sendPing();
                    }
                    else {
                        setState(ConnectionState.CONNECTED_BUT_DISABLED, "");
                    }
                    break;
            }
        }
    }

    /**
     * The no-argument constructor binds to the constructing thread's looper; ticks, request
     * building and listener callbacks all run there.
     */
    private Handler handler = new Handler();

    private boolean hasCustomButtons = false;
    /**
     * Counts user commands sent while a purchase is required; checkTimeout resets it at 10.
     */
    private int missedPings = 0;

    private Timer timer = null;
    /**
     * Ticks left in WAITING_TO_ENABLED; set to 10 by a Home key while disabled.
     */
    private int wakeUpRetries = 10;
    private boolean paused = false;

    private void startPolling() {

        setState(ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT, "");

        if (timer == null) {
            timer = new Timer();
            timer.schedule(new PingTask(), 0, 3000);
        }
    }

    /**
     * The reason reaches the listener as the args of the DISCONNECTED change, for example the
     * update-required text.
     */
    private void disconnect(String reason) {
        setState(ConnectionState.DISCONNECTED, reason);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        hasCustomButtons = false;
    }

    /**
     * Repeating the current state is a no-op; the old state is captured before the field changes
     * because the listener call is posted.
     */
    private void setState(final ConnectionState newState, final String args) {

        if (state == newState) {
            return;
        }

        final ConnectionState oldState = state;
        state = newState;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStateChanged(MyMoviesRemoteController.this, oldState, newState, args);
                }
            }
        });
    }

    /**
     * On the 10th counted command, connecting is set, so sendCommand(HashMap) drops every request,
     * pings included, until connect() clears it.
     */
    private void checkTimeout() {
        missedPings++;
        if (missedPings >= 10) {
            missedPings = 0;

            connecting = true;

            if (listener != null) {
                listener.onReady();
            }
        }
    }

    /**
     * The first result row's keys tell which request this answers: pingData, ping or
     * listcustombuttons.
     */
    @Override
    public void onResults(ArrayList<HashMap<String, String>> results) {

        if (results == null) {
            return;
        }

        if (results.get(0).get("pingData") != null) {

            if (state == ConnectionState.TRYING_TO_CONNECT) {

                // A product other than the two accepted names disconnects with the localized
                // requirement text, which also cancels the timer.
                String s = results.get(0).get("product");
                if (!"My Movies for Windows".equals(s) && !"My Movies for Windows Media Center".equals(s)) {
                    disconnect(LocalizedStrings.INSTANCE.getRequireWmc());
                }
                else {
                    if (StatusClient.isVersionAtLeast(results.get(0).get("version"), "4.0.5.107")) {

                        requestSelected();
                        if ("True".equals(results.get(0).get("custombuttons"))) {
                            hasCustomButtons = true;
                            requestCustomButtons();
                        }

                        setState(ConnectionState.CONNECTED_BUT_DISABLED, "");
                    }
                    else {
                        disconnect(LocalizedStrings.INSTANCE.getUpdateRequired());
                    }
                }
            }
            else {

                // In any other state, a pingData reply changes nothing.
                if (state == ConnectionState.CONNECTED_BUT_DISABLED) {

                }
                else {
                    if (state == ConnectionState.CONNECTED_AND_ENABLED) {

                    }
                }
            }
        }
        else if (results.get(0).get("ping") != null) {

            // A ping is only sent while connected or waiting, so any answer moves those states to
            // CONNECTED_AND_ENABLED.
            setState(ConnectionState.CONNECTED_AND_ENABLED, "");
        }
        else if (results.get(0).get("listcustombuttons") != null) {

            // The first row carries the reply marker, so only the remaining rows reach the
            // listener.
            results.remove(0);

            if (listener != null) {
                listener.onListReceived(this, results);
            }
        }
    }

    /**
     * The last error text reported; a repeat of the same text is not reported again.
     */
    public String device = "";

    @Override
    public void onError(String error, String request) {

        // A null error and the connection-failed prompt are never shown to the listener.
        if (error == null || LocalizedStrings.INSTANCE.getErrorConnectionWmcFailedPrompt().equals(error)) {
        }
        else {
            // Example: failures "A", "A", "B" give two onError calls, one for "A" and one for "B".
            if (device != null && !device.equals(error)) {
                device = error;
                if (listener != null) {
                    listener.onError(this, error);
                }
            }
        }

        if ("pingData".equals(request)) {
            // A failed pingData restarts the connect cycle, so the next tick moves to
            // TRYING_TO_CONNECT and repeats the product and version check.
            setState(ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT, "");
        }
        else if ("ping".equals(request)) {

            // A failed ping leaves the trying and waiting states alone, and any other state,
            // CONNECTED_AND_ENABLED included, drops to CONNECTED_BUT_DISABLED.
            if (state == ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT ||
                state == ConnectionState.WAITING_TO_ENABLED) {
            }
            else {
                setState(ConnectionState.CONNECTED_BUT_DISABLED, "");
            }
        }
        else if ("pingData".equals(request)) {
        }
        else {
        }
    }

    @Override
    public void clearListener() {

        super.clearListener();
        disconnect("");
    }

    @Override
    public void sendCommand(String key) {

        // The Power key sends nothing here.
        if ("Power".equals(key)) {

        }
        else {

            if (key.startsWith("customButton")) {
                sendCustomButton(key);
            }
            else {
                // Home while disabled starts the enable cycle with 10 retries instead of sending
                // the key.
                if ("Home".equals(key) && state == ConnectionState.CONNECTED_BUT_DISABLED) {

                    setState(ConnectionState.WAITING_TO_ENABLED, "");
                    wakeUpRetries = 10;
                    requestMediaCenterStart();
                }
                else {
                    sendKey(key);
                }
            }
        }
    }

    /**
     * Each request helper posts to the handler, so maps are built and sent on the handler thread.
     */
    private void requestSelected() {

        handler.post(new Runnable() {
            @Override
            public void run() {

                HashMap<String, String> list = new HashMap<>();
                list.put("command", "Selected");
                sendCommand(list);
            }
        });
    }

    private void requestMediaCenterStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                HashMap<String, String> list = new HashMap<>();
                list.put("command", "StartWindowsMediaCenter");
                sendCommand(list);
            }
        });
    }

    private void requestCustomButtons() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                HashMap<String, String> list = new HashMap<>();
                list.put("command", "listcustombuttons");
                sendCommand(list);
            }
        });
    }

    private void sendPing() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                HashMap<String, String> list = new HashMap<>();
                list.put("command", "ping");
                sendCommand(list);
            }
        });
    }

    private void sendPingData() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                HashMap<String, String> list = new HashMap<>();
                list.put("command", "pingData");
                sendCommand(list);
            }
        });
    }

    private void sendCustomButton(final String key) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                HashMap<String, String> list = new HashMap<>();
                list.put("command", "sendcustombutton");
                // substring(12) removes the 12-character "customButton" prefix, so "customButton3"
                // sends button "3".
                list.put("button", key.substring(12));
                sendCommand(list);
            }
        });
    }

    private void sendKey(final String key) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                HashMap<String, String> list = new HashMap<>();
                list.put("command", "sendkey");
                list.put("key", key);
                sendCommand(list);
            }
        });
    }

    /**
     * The gate and a null connection drop the request; otherwise the map gets ip and port added
     * and is sent asynchronously.
     */
    private void sendCommand(HashMap<String, String> values) {

        if (connecting) {
            return;
        }

        if (connection == null) {
            return;
        }

        String command = values.get("command");

        boolean port51414 = false;

        if (PurchaseManager.instance.isPurchaseRequired()) {

            // Housekeeping requests are not counted, so only sendkey and sendcustombutton bring
            // the purchase timeout closer.
            if (!"ping".equals(command) && !"pingData".equals(command) &&
                    !"StartWindowsMediaCenter".equals(command) &&
                    !"PoweredOn".equals(command) &&
                    !"Selected".equals(command) &&
                    !"listcustombuttons".equals(command)) {

                checkTimeout();
            }
        }

        // These commands go to the fixed port 51414 instead of the player's configured port
        if ("pingData".equals(command) || "StartWindowsMediaCenter".equals(command) || "PoweredOn".equals(command) || "Selected".equals(command) || ("sendkey".equals(command) && "Power".equals(values.get("key"))) || "listcustombuttons".equals(command) || "sendcustombutton".equals(command)) {
            port51414 = true;
        }

        // The ip and port are written into the caller's map before it is sent.
        values.put("ip", ((WmcPlayer)connection).getIp());
        values.put("port", port51414 ? "51414" : String.valueOf(((WmcPlayer)connection).getPort()));

        new StatusClient(this).requestAsync(values);
    }

    @Override
    public void connect() {

        // Clearing connecting lets requests out again after checkTimeout has blocked them.
        connecting = false;
    }

    @Override
    public void disconnect() {

        // Sets DISCONNECTED_BUT_TRYING_TO_CONNECT and starts the 3000 ms timer if it is not
        // running.
        startPolling();
    }

    @Override
    public void wakeServer() {

        // Only pauses the ping ticks; the timer and state stay as they are.
        paused = true;
    }

    @Override
    public void reconnect() {

        paused = false;
    }

    public MyMoviesRemoteController(WmcPlayer connection) {

        this.connection = connection;
    }
}
