package dk.alvelor.mymoviesforandroidcore.ui.remote;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import app.api.CommandSender;
import app.model.BridgeDevice;

import java.util.Timer;
import java.util.TimerTask;

import org.xbmc.android.remote.business.ControlManager;
import org.xbmc.android.remote.business.ManagerFactory;
import org.xbmc.android.remote.presentation.controller.RemoteController;
import org.xbmc.android.util.ClientFactory;
import org.xbmc.api.business.DataResponse;
import org.xbmc.api.presentation.INotifiableController;

/**
 * Pings the player every 5 s through the org.xbmc ControlManager, mapping the reply onto
 * ConnectionState, and sends keys as actions. The command and notification callbacks do nothing.
 */
public class XbmcRemoteController extends RemoteControlConnection implements RemoteController.RemoteControllerDelegate, INotifiableController {

    /**
     * Ticks on the Timer thread and posts each one to the handler thread. While paused, ticks are
     * skipped but the timer keeps running. A ping still unanswered after 3 ticks (about 15 s at
     * 5000 ms) counts as lost and the player as not connected; the tick then pings afresh.
     */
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

        private void tick() {

            if (paused) {
                return;
            }

            if (connecting2) {
                counter++;
                if (counter < 3) {
                    return;
                }
                connecting2 = false;
                setState(ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT, "");
            }

            if (state == ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT) {
                setState(ConnectionState.TRYING_TO_CONNECT, "");
            }
            ping();
        }
    }

    private Handler handler = new Handler();

    private RemoteController remoteController = null;
    private Timer timer = null;
    private boolean connecting2 = false;
    private int counter = 0;
    private boolean paused = false;

    private boolean active = false;
    private CommandSender client = null;
    private int wakeUpRetries = 10;

    private Context context = null;
    private ControlManager controlManager = null;

    public XbmcRemoteController(Activity activity, BridgeDevice connection) {

        this.connection = connection;
        // The application context keeps the activity out of RemoteController's references.
        remoteController = new RemoteController(activity.getApplicationContext(), this);
        context = activity.getApplicationContext();
        controlManager = ManagerFactory.getControlManager(this);
    }

    /**
     * connecting2 marks a ping in flight, so ticks never stack pings. The reply runs on the handler
     * and sets the state: "pong" is connected, any other reply not connected.
     */
    private void ping() {

        if (connecting || connecting2 || connection == null) {
            return;
        }

        connecting2 = true;
        counter = 0;

        // The library sends to the player ClientFactory holds, so it is pointed at this one first.
        ClientFactory.resetClient((BridgeDevice)connection);
        controlManager.ping(new DataResponse<String>() {
            @Override
            public void run() {
                connecting2 = false;
                if ("pong".equals(value)) {
                    setState(ConnectionState.CONNECTED_AND_ENABLED, "");
                }
                else {
                    setState(ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT, "");
                }
            }
        }, context);
    }

    /**
     * The timer is created once and its first tick runs at once. Later calls only reset the state.
     */
    private void startPolling() {

        setState(ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT, "");

        if (timer == null) {
            timer = new Timer();
            timer.schedule(new PingTask(), 0, 5000);
        }
    }

    /**
     * Repeating the current state is a no-op. The posted callback reports newState as the new
     * state.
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
                    listener.onStateChanged(XbmcRemoteController.this, oldState, newState, args);
                }
            }
        });
    }

    private void disconnect(String reason) {

        setState(ConnectionState.DISCONNECTED, reason);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Also clears connecting2 so a later connect starts fresh.
        connecting2 = false;
    }

    @Override
    public void clearListener() {

        super.clearListener();
        disconnect("");
    }

    @Override
    public void connect() {

        // Clearing connecting lets pings and keys go out again. The ping's reply sets the state.
        connecting = false;
        ping();
    }

    @Override
    public void disconnect() {

        startPolling();
    }

    @Override
    public void wakeServer() {

        // Only pauses the ping ticks. The timer and state stay as they are.
        paused = true;
    }

    @Override
    public void reconnect() {

        paused = false;
    }

    /**
     * The button's key is the player's action name (up, select, volumeup...), sent as a JSON-RPC
     * Input.ExecuteAction. The reply goes to onResponse(Boolean).
     */
    @Override
    public void sendCommand(String key) {

        if (connecting || connection == null) {
            return;
        }

        ClientFactory.resetClient((BridgeDevice)connection);
        controlManager.sendAction(new DataResponse<Boolean>() {
            @Override
            public void run() {
                onResponse(value);
            }
        }, key, context);
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onResponse(Boolean result) {

    }

    @Override
    public void onResponse(String msg) {

    }

    @Override
    public void runOnUI(Runnable r) {

        // Runs r later on the handler's thread, never inline.
        handler.post(r);
    }
}
