package com.elvivex.printer.sdklib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvivex.printer.sdklib.callback.OnResultResponse;
import com.elvivex.printer.sdklib.callback.OnSendResponse;

import java.util.function.BooleanSupplier;

/**
 * Counts the callbacks a port makes, and waits for them with the main looper idled.
 */
public class Recorder implements OnResultResponse, OnSendResponse {
	public volatile int mSuccesses = 0;
	public volatile int mFailures = 0;
	public volatile byte[] mRead = null;

	@Override
	public void onSuccess() {
		mSuccesses++;
	}

	@Override
	public void onFailed() {
		mFailures++;
	}

	@Override
	public void onRead(byte[] buff) {
		mRead = buff;
	}

	/** Runs the main looper until the condition holds, failing after five seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
