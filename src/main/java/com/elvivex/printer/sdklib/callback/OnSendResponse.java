/*
 * Callback reporting whether one write to the printer succeeded or failed.
 */
package com.elvivex.printer.sdklib.callback;

public interface OnSendResponse {
	public void onSuccess();
	public void onFailed();
}
