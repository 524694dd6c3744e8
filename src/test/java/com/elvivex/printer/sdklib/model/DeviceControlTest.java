/*
 * Tests DeviceControl's network port against NetPrinterStub, a local TCP server that keeps what it
 * receives. Each test connects to the stub, and results arrive as Recorder callbacks posted
 * through a main-looper Handler. Recorder.await idles that looper until a condition holds. The
 * cases cover reopening, sends arriving in order, printer replies reaching onRead, closing, and
 * opens that fail.
 */
package com.elvivex.printer.sdklib.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;

import com.elvivex.printer.sdklib.Recorder;
import com.elvivex.printer.sdklib.bean.PortParams;
import com.elvivex.printer.sdklib.cmd.EscCommand;
import com.elvivex.printer.stubs.NetPrinterStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
	private NetPrinterStub mPrinter;
	private DeviceControl mControl = new DeviceControl();
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Takes the open callbacks and, once connected, the bytes the printer sends back through
	 * onRead.
	 */
	private Recorder mResult = new Recorder();

	@Before
	public void setUp() throws Exception {
		mPrinter = new NetPrinterStub();
	}

	@After
	public void tearDown() throws Exception {
		// closeUsbPort also ends the network connection, as closeDisconnects shows.
		mControl.closeUsbPort();
		mPrinter.close();
	}

	private void open(String ip, int port) {
		PortParams params = new PortParams();
		params.setmIpAddr(ip);
		params.setmPortNumber(port);
		mControl.openNetPort(RuntimeEnvironment.getApplication(), params, mResult, mHandler);
	}

	private void openStandIn() throws Exception {
		open("127.0.0.1", mPrinter.getPort());
		// Success is counted at the callback, but isConnected is checked too, so the wait lasts
		// until both are true.
		Recorder.await(() -> mResult.mSuccesses == 1 && mControl.isConnected());
	}

	@Test
	public void openConnects() throws Exception {
		openStandIn();
		// Opening again closes the earlier connection.
		open("127.0.0.1", mPrinter.getPort());
		Recorder.await(() -> mResult.mSuccesses == 2 && mPrinter.isClientClosed());
		assertEquals(0, mResult.mFailures);
	}

	@Test
	public void sendBytesReachThePrinterInOrder() throws Exception {
		openStandIn();
		Recorder sent = new Recorder();
		EscCommand init = new EscCommand();
		init.addInitializePrinter();
		EscCommand text = new EscCommand();
		text.addText("Hi");
		text.addPrintAndLineFeed();
		mControl.sendBytesImmediately(sent, mHandler, init.getCommand());
		mControl.sendBytesImmediately(sent, mHandler, text.getCommand());
		// The two commands give 2 + 3 = 5 bytes: ESC @, then 'H', 'i', LF, received in the order
		// of the calls.
		Recorder.await(() -> sent.mSuccesses == 2 && mPrinter.getReceived().length == 5);
		assertArrayEquals(new byte[] { 0x1B, 0x40, 'H', 'i', 0x0A }, mPrinter.getReceived());
	}

	@Test
	public void printerRepliesReachOnRead() throws Exception {
		openStandIn();
		mPrinter.write(new byte[] { 0x12, 0x34 });
		Recorder.await(() -> mResult.mRead != null);
		// Only the first two bytes are compared, since the array handed to onRead need not be
		// exactly the reply's length.
		assertArrayEquals(new byte[] { 0x12, 0x34 }, Arrays.copyOf(mResult.mRead, 2));

		// When the printer closes the connection, the port closes too.
		mPrinter.close();
		Recorder.await(() -> !mControl.isConnected());
	}

	@Test
	public void closeDisconnects() throws Exception {
		openStandIn();
		mControl.closeUsbPort();
		assertFalse(mControl.isConnected());
		Recorder.await(() -> mPrinter.isClientClosed());
	}

	@Test
	public void openFailsWhereNothingAnswers() throws Exception {
		mPrinter.close();
		open("127.0.0.1", mPrinter.getPort());
		Recorder.await(() -> mResult.mFailures == 1);
		assertFalse(mControl.isConnected());

		// A malformed address fails at once, with no name look-up.
		mResult = new Recorder();
		// A fresh Recorder restarts the failure count, and the port stays the stub's, so only the
		// address is at fault.
		open("[printer", mPrinter.getPort());
		Recorder.await(() -> mResult.mFailures == 1);
		assertFalse(mControl.isConnected());
	}
}
