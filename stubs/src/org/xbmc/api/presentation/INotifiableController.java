/*
 * STAND-IN for the XBMC remote library (org.xbmc, not served): INotifiableController, the
 * presentation side that receives errors and messages and runs results on its UI thread.
 */
package org.xbmc.api.presentation;

public interface INotifiableController {

	void onError(Exception e);

	void onMessage(String message);

	void runOnUI(Runnable action);
}
