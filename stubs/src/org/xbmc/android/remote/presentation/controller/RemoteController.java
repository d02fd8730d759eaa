/*
 * STAND-IN for the XBMC remote library (org.xbmc, not served): RemoteController, the remote
 * control presenter; the app only creates it with its delegate, which receives the replies.
 */
package org.xbmc.android.remote.presentation.controller;

import android.content.Context;

public class RemoteController {

	public interface RemoteControllerDelegate {
		void onResponse(Boolean result);

		void onResponse(String msg);
	}

	private final Context context;
	private final RemoteControllerDelegate delegate;

	public RemoteController(Context context, RemoteControllerDelegate delegate) {
		this.context = context;
		this.delegate = delegate;
	}
}
