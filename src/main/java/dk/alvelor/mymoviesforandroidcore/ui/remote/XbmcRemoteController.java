package dk.alvelor.mymoviesforandroidcore.ui.remote;

import android.app.Activity;
import android.os.Handler;

import app.api.CommandSender;
import app.model.BridgeDevice;

import java.util.Timer;

import org.xbmc.android.remote.presentation.controller.RemoteController;
import org.xbmc.api.presentation.INotifiableController;

/**
 * State changes and disconnect(String) are handled here. The command and notification callbacks do
 * nothing.
 */
public class XbmcRemoteController extends RemoteControlConnection implements RemoteController.RemoteControllerDelegate, INotifiableController {

    private Handler handler = new Handler();

    private RemoteController remoteController = null;
    private Timer timer = null;
    private boolean connecting2 = false;
    private int counter = 0;
    private boolean paused = false;

    private boolean active = false;
    private CommandSender client = null;
    private int wakeUpRetries = 10;

    public XbmcRemoteController(Activity activity, BridgeDevice connection) {

        this.connection = connection;
        // The application context keeps the activity out of RemoteController's references.
        remoteController = new RemoteController(activity.getApplicationContext(), this);
    }

    /**
     * Repeating the current state is a no-op. The posted callback reports the state current when
     * it runs.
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
                    listener.onStateChanged(XbmcRemoteController.this, oldState, state, args);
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

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void wakeServer() {

    }

    @Override
    public void reconnect() {

    }

    @Override
    public void sendCommand(String key) {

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
