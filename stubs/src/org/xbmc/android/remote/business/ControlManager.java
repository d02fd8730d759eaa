/*
 * STAND-IN for the XBMC remote library (org.xbmc, not served): ControlManager, which talks to the
 * XBMC/Kodi player chosen by ClientFactory through its JSON-RPC interface
 * (POST http://ip:port/jsonrpc, basic authentication with the player's user name and password).
 * ping sends JSONRPC.Ping ("pong"), playFile sends Player.Open with the file, sendAction sends
 * Input.ExecuteAction with a remote button's action name (up, select, volumeup...). Each call runs on a
 * background thread; the filled response is run through the controller's runOnUI, and failures go
 * to onError (an HTTP 401 as HttpException("401")).
 */
package org.xbmc.android.remote.business;

import android.content.Context;
import android.util.Base64;

import app.model.BridgeDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpException;
import org.json.JSONObject;
import org.xbmc.android.util.ClientFactory;
import org.xbmc.api.business.DataResponse;
import org.xbmc.api.presentation.INotifiableController;

public class ControlManager {

	private static final int TIMEOUT = 5000;

	private final INotifiableController controller;

	ControlManager(INotifiableController controller) {
		this.controller = controller;
	}

	public void ping(final DataResponse<String> response, Context context) {
		call("JSONRPC.Ping", new JSONObject(), new Result() {
			public void onResult(Object result) {
				response.value = result == null ? null : result.toString();
				controller.runOnUI(response);
			}
		});
	}

	/**
	 * In this stub playlistId and context are ignored, and Player.Open gets only the file, whereas
	 * the library's ControlManager passes the playlist id to its control client along with the
	 * file name.
	 */
	public void playFile(final DataResponse<Boolean> response, String filename, int playlistId, Context context) {
		try {
			JSONObject params = new JSONObject().put("item", new JSONObject().put("file", filename));
			call("Player.Open", params, new Result() {
				public void onResult(Object result) {
					response.value = "OK".equals(result);
					controller.runOnUI(response);
				}
			});
		} catch (org.json.JSONException e) {
			controller.onError(e);
		}
	}

	public void sendAction(final DataResponse<Boolean> response, String action, Context context) {
		try {
			call("Input.ExecuteAction", new JSONObject().put("action", action), new Result() {
				public void onResult(Object result) {
					response.value = "OK".equals(result);
					controller.runOnUI(response);
				}
			});
		} catch (org.json.JSONException e) {
			controller.onError(e);
		}
	}

	private interface Result {
		void onResult(Object result);
	}

	private void call(final String method, final JSONObject params, final Result result) {
		final BridgeDevice host = ClientFactory.getHost();
		new Thread(new Runnable() {
			public void run() {
				try {
					result.onResult(post(host, method, params));
				} catch (final Exception e) {
					controller.runOnUI(new Runnable() {
						public void run() {
							controller.onError(e);
						}
					});
				}
			}
		}, "XbmcControl").start();
	}

	private static Object post(BridgeDevice host, String method, JSONObject params) throws Exception {
		if (host == null) {
			throw new IOException("No XBMC host");
		}
		JSONObject request = new JSONObject().put("jsonrpc", "2.0").put("method", method).put("params", params).put("id", 1);
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host.getIp() + "/jsonrpc").openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			if (host.getUsername() != null && host.getUsername().length() > 0) {
				String auth = host.getUsername() + ":" + (host.getPassword() == null ? "" : host.getPassword());
				connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			}
			OutputStream os = connection.getOutputStream();
			os.write(request.toString().getBytes(StandardCharsets.UTF_8));
			os.close();
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new HttpException(String.valueOf(code));
			}
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = is.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			is.close();
			JSONObject reply = new JSONObject(body.toString("UTF-8"));
			if (reply.has("error")) {
				throw new IOException(reply.getJSONObject("error").optString("message"));
			}
			return reply.opt("result");
		} finally {
			connection.disconnect();
		}
	}
}
