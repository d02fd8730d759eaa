/*
 * STAND-IN for the XBMC remote library (org.xbmc, not served): ClientFactory, which holds the
 * player (host "ip:port", user name, password) that the managers send to.
 */
package org.xbmc.android.util;

import app.model.BridgeDevice;

public abstract class ClientFactory {

	private static BridgeDevice host;

	public static synchronized void resetClient(BridgeDevice newHost) {
		host = newHost;
	}

	public static synchronized BridgeDevice getHost() {
		return host;
	}
}
