/*
 * Tests PrinterService's USB path under Robolectric, with ShadowUsbPrinter standing in for the
 * device connection. The service is set up and taken from its binder. It then opens a printer
 * chosen by vendor and product id and reports through Recorder callbacks on a main-looper Handler.
 * The cases cover reopening, the permission request and its broadcast answer, a missing device,
 * text sent as ESC/POS, replies through onRead, and closing.
 */
package com.elvivex.printer.sdklib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.elvivex.printer.sdklib.Recorder;
import com.elvivex.printer.sdklib.bean.PrinterInfo;
import com.elvivex.printer.stubs.ShadowUsbPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPrinter.class)
public class PrinterServiceTest {
	/**
	 * The action the permission answer must carry: each test waits until the app has a receiver
	 * for an intent with this action and device before it broadcasts.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	private Application mApp;
	private UsbManager mUsbManager;
	private PrinterService mService;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Recorder mResult = new Recorder();

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mUsbManager = (UsbManager) mApp.getSystemService(Context.USB_SERVICE);
		PrinterService service = Robolectric.setupService(PrinterService.class);
		// onBind returns the service's MyBinder, whose getService gives the instance the tests
		// drive.
		mService = ((PrinterService.MyBinder) service.onBind(new Intent(mApp, PrinterService.class))).getService();
	}

	@After
	public void tearDown() {
		// Closes only when connected, so tests that end disconnected or never opened skip it.
		if (mService.isConnected()) {
			mService.closePrinter();
		}
	}

	private void open(int vendorId, int productId) {
		PrinterInfo info = new PrinterInfo();
		info.mVendId = vendorId;
		info.mProductId = productId;
		mService.openPrintDevice(mApp, mResult, mHandler, info);
	}

	private UsbDevice openAttached(boolean hasInEndpoint) throws Exception {
		// Ids 0x0483 and 0x5720 match those passed to open(), and permission is granted up front,
		// so the open succeeds with no broadcast.
		UsbDevice device = ShadowUsbPrinter.attach(mUsbManager, 0x0483, 0x5720, true, hasInEndpoint);
		open(0x0483, 0x5720);
		Recorder.await(() -> mResult.mSuccesses == 1 && mService.isConnected());
		return device;
	}

	@Test
	public void openWithPermissionConnects() throws Exception {
		openAttached(true);
		// Opening again first lets go of the interface that the earlier connection holds.
		open(0x0483, 0x5720);
		Recorder.await(() -> mResult.mSuccesses == 2 && mService.isConnected());
		assertEquals(0, mResult.mFailures);
	}

	@Test
	public void openWithoutPermissionWaitsForTheAnswer() throws Exception {
		UsbDevice device = ShadowUsbPrinter.attach(mUsbManager, 0x0483, 0x5720, false, true);
		Intent answer = new Intent(ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device);

		open(0x0483, 0x5720);
		// Waiting for the receiver ensures the service has asked for permission before the answer
		// is sent, because a broadcast with no registered receiver reaches nobody.
		Recorder.await(() -> shadowOf(mApp).hasReceiverForIntent(answer));
		mApp.sendBroadcast(new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		Recorder.await(() -> mResult.mFailures == 1);
		assertFalse(mService.isConnected());
		assertEquals(0, mResult.mSuccesses);

		open(0x0483, 0x5720);
		Recorder.await(() -> shadowOf(mApp).hasReceiverForIntent(answer));
		// The second attempt grants permission in UsbManager as well as in the broadcast extra.
		mUsbManager.grantPermission(device);
		mApp.sendBroadcast(new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		Recorder.await(() -> mResult.mSuccesses == 1 && mService.isConnected());
	}

	@Test
	public void openWithNoMatchingDeviceFails() throws Exception {
		ShadowUsbPrinter.attach(mUsbManager, 0x0483, 0x5720, true, true);
		// Product 0x9999 matches no attached device, so the open reports onFailed.
		open(0x0483, 0x9999);
		Recorder.await(() -> mResult.mFailures == 1);
		assertFalse(mService.isConnected());
	}

	@Test
	public void sendBytesPrintsTextAsEscPos() throws Exception {
		Recorder sent = new Recorder();
		// Before any open, the text is dropped.
		mService.sendBytes(sent, mHandler, "Hi", true);
		// A printer with no bulk IN endpoint still takes print jobs.
		UsbDevice device = openAttached(false);

		mService.sendBytes(sent, mHandler, "Hi", true);
		Recorder.await(() -> sent.mSuccesses == 1);
		// With true, the text is framed as ESC @, the text, then LF. takeReceived also clears what
		// was kept, so the next check sees only the next job.
		assertArrayEquals(new byte[] { 0x1B, 0x40, 'H', 'i', 0x0A }, ShadowUsbPrinter.takeReceived());

		mService.sendBytes(sent, mHandler, "Hi", false);
		Recorder.await(() -> sent.mSuccesses == 2);
		// With false, ESC ! 0x30 follows ESC @: 0x30 is 0x10 for double height plus 0x20 for
		// double width, as in EscCommand's print-mode bits.
		assertArrayEquals(new byte[] { 0x1B, 0x40, 0x1B, 0x21, 0x30, 'H', 'i', 0x0A },
				ShadowUsbPrinter.takeReceived());

		// Unplugged, the printer fails the write, and the send reports onFailed.
		ShadowUsbPrinter.detach(mUsbManager, device);
		mService.sendBytes(sent, mHandler, "Hi", true);
		Recorder.await(() -> sent.mFailures == 1);
	}

	@Test
	public void printerRepliesReachOnRead() throws Exception {
		UsbDevice device = openAttached(true);
		ShadowUsbPrinter.reply(new byte[] { 0x12, 0x34 });
		Recorder.await(() -> mResult.mRead != null);
		// As with the network port, only the first two bytes are compared against the reply.
		assertArrayEquals(new byte[] { 0x12, 0x34 }, Arrays.copyOf(mResult.mRead, 2));

		// Unplugged, the printer fails each read at once, and the port closes.
		ShadowUsbPrinter.detach(mUsbManager, device);
		Recorder.await(() -> !mService.isConnected());
	}

	@Test
	public void closePrinterDisconnects() throws Exception {
		// Before any open, closing does nothing.
		mService.closePrinter();
		openAttached(true);
		mService.closePrinter();
		assertFalse(mService.isConnected());
	}
}
