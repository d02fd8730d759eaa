/*
 * Defines the shared base for a remote control link to a media source: subclasses implement
 * connecting, reconnecting, disconnecting, waking the server and sending commands, while this
 * class holds the listener, the connection target, the current state and a connecting flag for
 * them to use.
 */
package dk.alvelor.mymoviesforandroidcore.ui.remote;

import app.model.MediaSource;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class RemoteControlConnection {
	
	/**
	 * States a connection reports through onStateChanged, from a sleeping server through the
	 * disconnected and connecting stages to connected, where it may still be disabled until
	 * enabled.
	 */
	public enum ConnectionState {
		UNDEFINED,
		
		SERVER_SLEEPS,
		WAITING_FOR_SERVER_WAKE_UP,

		DISCONNECTED,
		DISCONNECTED_BUT_TRYING_TO_CONNECT,

		TRYING_TO_CONNECT,
		
		CONNECTED_BUT_DISABLED,
		WAITING_TO_ENABLED,
		CONNECTED_AND_ENABLED
	}

	/**
	 * Callbacks a subclass can fire; the listener may be null, either never set or removed by
	 * clearListener.
	 */
	public interface RemoteControlListener {
		public void onReady();
		public void onError(RemoteControlConnection source, String errorMessage);
		public void onStateChanged(RemoteControlConnection source, ConnectionState previousState, ConnectionState newState, String message);
		
		public void onListReceived(RemoteControlConnection source, ArrayList<HashMap<String, String>> listingResponse);
		
		public void onDirectionChanged(BridgeRemoteController directionCode);
	}
	
	protected RemoteControlListener	listener	= null;
	
	protected MediaSource			connection	= null;
	
	/**
	 * Public and also exposed through getState, so callers can read or assign it directly.
	 */
	public ConnectionState			state		= ConnectionState.UNDEFINED;

	protected boolean				connecting	= false;

	public void clearListener() {
		this.listener = null;
	}

	public MediaSource getConnection() {
		return connection;
	}

	public ConnectionState getState() {
		return state;
	}

	public abstract void sendCommand(String command);

	public abstract void disconnect();

	public abstract void connect();

	public abstract void reconnect();
	
	public void setListener(RemoteControlListener listener) {
		this.listener = listener;
	}
	
	public abstract void wakeServer();
}
