/*
 * STAND-IN for the XBMC remote library (org.xbmc, not served): ManagerFactory, which hands out
 * a ControlManager bound to the caller's controller.
 */
package org.xbmc.android.remote.business;

import org.xbmc.api.presentation.INotifiableController;

public abstract class ManagerFactory {

	public static ControlManager getControlManager(INotifiableController controller) {
		return new ControlManager(controller);
	}
}
