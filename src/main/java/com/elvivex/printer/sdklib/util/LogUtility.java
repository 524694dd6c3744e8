/*
 * Forwards an info-level message to Android's Log under the tag.
 */
package com.elvivex.printer.sdklib.util;

import android.util.Log;

public class LogUtility {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
