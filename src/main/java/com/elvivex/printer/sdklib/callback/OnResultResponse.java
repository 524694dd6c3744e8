/*
 * Callbacks a port uses to report connect results and received bytes.
 */
package com.elvivex.printer.sdklib.callback;

public interface OnResultResponse {
	public void onSuccess();
	public void onFailed();
	public void onRead(byte[] buff);
}
