/*
 * STAND-IN for the XBMC remote library (org.xbmc, not served): DataResponse, the callback that
 * carries one result value back to the caller; the library fills value and runs it through the
 * controller's runOnUI.
 */
package org.xbmc.api.business;

public class DataResponse<T> implements Runnable, Cloneable {

	public T value;

	public void run() {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
