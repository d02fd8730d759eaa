/*
 * Drives a remote control for a BridgeDevice, either directly or through a bridge that forwards to
 * a named device, by queueing key-value command maps on a CommandSender. A Timer ticks every 5000
 * ms, and each tick is posted to the handler thread, where poll() picks the next status request or
 * wake step from the current ConnectionState. CommandSender replies arrive in onRequestFinished
 * and onRequestFailed and move the state through setState, which posts each real change to the
 * listener. disconnect() starts polling, while clearListener() stops it; wakeServer() and
 * reconnect() pause and resume the ticks.
 */
package dk.alvelor.mymoviesforandroidcore.ui.remote;

import android.os.Handler;

import app.api.CommandSender;
import app.core.LocalizedStrings;
import app.model.BridgeDevice;
import purchase.PurchaseManager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class BridgeRemoteController extends RemoteControlConnection implements CommandSender.Listener {

    /**
     * Ticks on the Timer thread and posts each poll to the handler thread. While paused, ticks are skipped but the
     * timer keeps running.
     */
    private class StatusPollTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            });
        }

        /**
         * Each state maps to one step: both connected states ask for status, the trying states
         * refresh status, and the sleep states run the wake cycle; DISCONNECTED does nothing.
         */
        private void poll() {

            if (paused) {
                return;
            }

            switch(state) {
                case CONNECTED_AND_ENABLED:
                    requestStatus();
                    break;
                case CONNECTED_BUT_DISABLED:
                    requestStatus();
                    break;
                case TRYING_TO_CONNECT:
                    refreshStatus();
                    break;
                case DISCONNECTED_BUT_TRYING_TO_CONNECT:
                    // The state moves to TRYING_TO_CONNECT before the request, so the reply is
                    // handled by the first-contact branch of onRequestFinished.
                    setState(ConnectionState.TRYING_TO_CONNECT, "");
                    refreshStatus();
                    break;
                case SERVER_SLEEPS:
                    // Example at 5000 ms: this tick sends the wake code, the next 9 waiting ticks
                    // refresh status, the 10th returns to SERVER_SLEEPS, and the tick after that
                    // sends the code again, so a retry comes about every 55 s.
                    wakeUpRetries = 10;
                    setState(ConnectionState.WAITING_FOR_SERVER_WAKE_UP, "");
                    sendWakeCode();
                    break;
                case WAITING_FOR_SERVER_WAKE_UP:
                    wakeUpRetries--;
                    if (wakeUpRetries > 0) {
                        refreshStatus();
                    }
                    else {
                        setState(ConnectionState.SERVER_SLEEPS, "");
                    }
                    break;
            }
        }
    }

    /**
     * The no-argument constructor binds the handler to the looper of the constructing thread, so
     * timer ticks and listener callbacks run there.
     */
    private Handler handler = new Handler();
    /**
     * Null while not polling; startPolling creates one only if none exists, and disconnect(String)
     * nulls it so the next start makes a new one.
     */
    private Timer timer = null;

    private boolean hasCustomButtons = false;

    /**
     * Counts keys sent while a purchase is required; checkTimeout resets it at 10.
     */
    private int missedPings = 0;

    private boolean paused = false;
    private CommandSender client = null;

    /**
     * Wake-up ticks left in WAITING_FOR_SERVER_WAKE_UP; set to 10 whenever a wake cycle starts.
     */
    private int wakeUpRetries = 10;

    public BridgeRemoteController(BridgeDevice connection) {

        this.connection = connection;
        client = new CommandSender(this);
    }

    /**
     * The reason reaches the listener as the args of the DISCONNECTED change; cancelling the timer
     * stops further polls.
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
     * Repeating the current state is a no-op, so listeners only see real changes. The callback
     * reports newState as the new state.
     */
    private void setState(final ConnectionState newState, final String args) {

        if (state == newState) {
            return;
        }

        // The old state is captured before the field changes, because the callback runs later on
        // the handler.
        final ConnectionState oldState = state;
        state = newState;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStateChanged(BridgeRemoteController.this, oldState, newState, args);
                }
            }
        });
    }

    /**
     * On the 10th counted key, connecting is set, which makes refreshStatus and sendCommand2
     * return early until connect() clears it, and the listener gets onReady.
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
     * Unlike requestStatus, this checks the connecting gate and a null connection and sets the
     * client host before queueing.
     */
    private void refreshStatus() {
        if (connecting) {
            return;
        }

        if (connection == null) {
            return;
        }

        client.setHost(((BridgeDevice)connection).getHost());

        HashMap<String, String> list = new HashMap<>();
        // Through a bridge, the status command is wrapped in a bridge command naming the target
        // device; otherwise a bare cmd=status goes to the host.
        if (((BridgeDevice)connection).isViaBridge()) {
            list.put("command", "sendremotebridgedevicecommand");
            list.put("commandstring", "cmd=status");
            list.put("device", connection.getName());
        }
        else {
            list.put("cmd", "status");
        }

        client.enqueue(list);
    }

    private void requestSelected() {
        HashMap<String, String> list = new HashMap<>(3);
        list.put("command", "Selected");
        list.put("device", connection.getName());
        client.enqueue(list);
    }

    private void requestCustomButtons() {

        HashMap<String, String> list = new HashMap<>(3);
        list.put("command", "listcustombuttons");
        list.put("device", connection.getName());
        client.enqueue(list);
    }

    private void requestStatus() {
        HashMap<String, String> list = new HashMap<>(3);
        if (((BridgeDevice)connection).isViaBridge()) {
            list.put("command", "sendremotebridgedevicecommand");
            list.put("commandstring", "cmd=status");
            list.put("device", connection.getName());
        }
        else {
            list.put("cmd", "status");
        }
        client.enqueue(list);
    }

    private void startPolling() {

        setState(ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT, "");

        if (timer == null) {
            timer = new Timer();
            timer.schedule(new StatusPollTask(), 0, 5000);
        }
    }

    @Override
    public void onRequestFailed(CommandSender.Request request, String response) {

        // Any error text except the connection-failed prompt goes to the listener as an error.
        if (response != null &&
            !LocalizedStrings.INSTANCE.getErrorConnectionDuneFailedPrompt().equals(response)) {
            if (listener != null) {
                listener.onError(this, response);
            }
        }

        boolean customButton = "sendcustombutton".equals(request.commandName);
        // The connection-failed prompt instead marks the server as asleep, unless a wake cycle is
        // already waiting, so retries do not restart it.
        if (LocalizedStrings.INSTANCE.getErrorConnectionDuneFailedPrompt().equals(response) && state != ConnectionState.WAITING_FOR_SERVER_WAKE_UP) {
            setState(ConnectionState.SERVER_SLEEPS, "");
        }
    }

    @Override
    public void onRequestFinished(CommandSender.Request request) {

        if ("status".equals(request.commandName)) {

            // Only the first result row is read; standby or loading counts as disabled, and any
            // other value, null included, counts as enabled.
            String state = request.results.get(0).get("player_state");
            if (this.state == ConnectionState.TRYING_TO_CONNECT) {
                if ("standby".equals(state) || "loading".equals(state)) {
                    setState(ConnectionState.CONNECTED_BUT_DISABLED, "");
                }
                else {
                    setState(ConnectionState.CONNECTED_AND_ENABLED, "");
                }

                // Only bridged devices ask for the selected item, and they ask for the custom
                // button list when the status reports custombuttons as "True".
                if (((BridgeDevice)connection).isViaBridge()) {
                    requestSelected();

                    if ("True".equals(request.results.get(0).get("custombuttons"))) {
                        hasCustomButtons = true;
                        requestCustomButtons();
                    }
                }
            }
            else {
                if (this.state == ConnectionState.CONNECTED_BUT_DISABLED) {
                    if (!"standby".equals(state) && !"loading".equals(state)) {
                        setState(ConnectionState.CONNECTED_AND_ENABLED, "");
                    }
                }
                else {
                    if (this.state == ConnectionState.CONNECTED_AND_ENABLED) {
                        if ("standby".equals(state) || "loading".equals(state)) {
                            setState(ConnectionState.CONNECTED_BUT_DISABLED, "");
                        }
                    }
                    else {
                        // A non-idle reply while waiting first goes to CONNECTED_BUT_DISABLED and
                        // asks again; that second reply then reaches CONNECTED_AND_ENABLED through
                        // the branch above. A standby or loading reply leaves the state waiting.
                        if (this.state == ConnectionState.WAITING_FOR_SERVER_WAKE_UP) {
                            if ("standby".equals(state) || "loading".equals(state)) {

                            }
                            else {
                                setState(ConnectionState.CONNECTED_BUT_DISABLED, "");
                                requestStatus();
                            }

                        }
                    }
                }
            }
        }
        else {
            if ("listcustombuttons".equals(request.commandName)) {

                if (listener != null) {
                    // The whole result list is handed to the listener unchanged.
                    listener.onListReceived(this, request.results);
                }
            }
        }
    }

    /**
     * Builds one of three command shapes and queues it; keys are dropped while connecting is set.
     */
    public void sendCommand2(String key) {

        if (connecting) {
            return;
        }

        HashMap<String, String> list;
        if (((BridgeDevice)connection).isViaBridge()) {
            if (key.startsWith("customButton")) {
                list = new HashMap<>(3);
                list.put("command", "sendcustombutton");
                // substring(12) removes the 12-character "customButton" prefix, so "customButton3"
                // sends button "3".
                list.put("button", key.substring(12));
                list.put("device", connection.getName());
            }
            else {
                list = new HashMap<>(3);
                list.put("command", "sendremotebridgedevicecommand");
                // The IR code travels inside the bridge's commandstring, such as
                // cmd=ir_code&ir_code=<key>.
                list.put("commandstring", "cmd=ir_code&ir_code=" + key);
                list.put("device", connection.getName());
            }

        }
        else {
            list = new HashMap<>(2);
            list.put("cmd", "ir_code");
            list.put("ir_code", key);
        }
        client.enqueue(list);
    }

    private void sendWakeCode() {
        sendCommand2("BC43BF00");
    }

    @Override
    public void sendCommand(String key) {

        // The wake key is handled apart from other keys and is never counted by checkTimeout.
        if ("BC43BF00".equals(key)) {

            // When asleep, this starts a full wake cycle with 10 retries, just as a SERVER_SLEEPS
            // poll tick does.
            if (state == ConnectionState.SERVER_SLEEPS) {
                setState(ConnectionState.WAITING_FOR_SERVER_WAKE_UP, "");
                wakeUpRetries = 10;

                sendWakeCode();
            }
            else {

                // A bridged device that is not enabled gets the wake code with no state change;
                // otherwise the key only notifies the listener and nothing is sent.
                if (((BridgeDevice)connection).isViaBridge() && state != ConnectionState.CONNECTED_AND_ENABLED) {
                    sendWakeCode();
                }
                else {
                    if (listener != null) {
                        listener.onDirectionChanged(this);
                    }
                }
            }
        }
        else {

            if (PurchaseManager.instance.isPurchaseRequired()) {
                // The count comes before the send, so on the 10th key connecting is already set
                // and sendCommand2 drops that key.
                checkTimeout();
            }
            sendCommand2(key);
        }
    }

    @Override
    public void connect() {

        // Clearing connecting lets status requests and keys go out again.
        connecting = false;
    }

    @Override
    public void disconnect() {

        // Sets DISCONNECTED_BUT_TRYING_TO_CONNECT and starts the 5000 ms timer if it is not
        // running.
        startPolling();
    }

    @Override
    public void wakeServer() {

        // Only pauses the poll ticks; the timer and state stay as they are.
        paused = true;
    }

    @Override
    public void reconnect() {

        paused = false;
    }

    @Override
    public void clearListener() {

        // The private disconnect(String) cancels the timer and resets hasCustomButtons.
        super.clearListener();
        disconnect("");
    }
}
