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
		mService = ((PrinterService.MyBinder) service.onBind(new Intent(mApp, PrinterService.class))).getService();
	}

	@After
	public void tearDown() {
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

	private void openAttached() throws Exception {
		ShadowUsbPrinter.attach(mUsbManager, 0x0483, 0x5720, true);
		open(0x0483, 0x5720);
		Recorder.await(() -> mResult.mSuccesses == 1 && mService.isConnected());
	}

	@Test
	public void openWithPermissionConnects() throws Exception {
		openAttached();
		assertEquals(0, mResult.mFailures);
	}

	@Test
	public void openWithoutPermissionWaitsForTheAnswer() throws Exception {
		UsbDevice device = ShadowUsbPrinter.attach(mUsbManager, 0x0483, 0x5720, false);
		Intent answer = new Intent(ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device);

		open(0x0483, 0x5720);
		Recorder.await(() -> shadowOf(mApp).hasReceiverForIntent(answer));
		mApp.sendBroadcast(new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mService.isConnected());
		assertEquals(0, mResult.mSuccesses);

		open(0x0483, 0x5720);
		Recorder.await(() -> shadowOf(mApp).hasReceiverForIntent(answer));
		mUsbManager.grantPermission(device);
		mApp.sendBroadcast(new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		Recorder.await(() -> mResult.mSuccesses == 1 && mService.isConnected());
	}

	@Test
	public void openWithNoMatchingDeviceFails() throws Exception {
		ShadowUsbPrinter.attach(mUsbManager, 0x0483, 0x5720, true);
		open(0x0483, 0x9999);
		Recorder.await(() -> mResult.mFailures == 1);
		assertFalse(mService.isConnected());
	}

	@Test
	public void sendBytesPrintsTextAsEscPos() throws Exception {
		openAttached();
		Recorder sent = new Recorder();

		mService.sendBytes(sent, mHandler, "Hi", true);
		Recorder.await(() -> sent.mSuccesses == 1);
		assertArrayEquals(new byte[] { 0x1B, 0x40, 'H', 'i', 0x0A }, ShadowUsbPrinter.takeReceived());

		mService.sendBytes(sent, mHandler, "Hi", false);
		Recorder.await(() -> sent.mSuccesses == 2);
		assertArrayEquals(new byte[] { 0x1B, 0x40, 0x1B, 0x21, 0x30, 'H', 'i', 0x0A },
				ShadowUsbPrinter.takeReceived());
	}

	@Test
	public void printerRepliesReachOnRead() throws Exception {
		openAttached();
		ShadowUsbPrinter.reply(new byte[] { 0x12, 0x34 });
		Recorder.await(() -> mResult.mRead != null);
		assertArrayEquals(new byte[] { 0x12, 0x34 }, Arrays.copyOf(mResult.mRead, 2));
	}

	@Test
	public void closePrinterDisconnects() throws Exception {
		openAttached();
		mService.closePrinter();
		assertFalse(mService.isConnected());
	}
}
