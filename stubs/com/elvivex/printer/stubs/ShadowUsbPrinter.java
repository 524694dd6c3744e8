package com.elvivex.printer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a USB receipt printer, for tests under Robolectric; not a driver. As a shadow of
 * UsbDeviceConnection (taken in by @Config(shadows = ShadowUsbPrinter.class)) it keeps what is
 * written to the bulk OUT endpoint and answers reads on the bulk IN endpoint with the bytes queued
 * as the printer's reply, until the connection is closed. attach() puts such a printer on the
 * UsbManager and detach() unplugs it. As with usbfs, one open connection at a time can claim the
 * printer's interface.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinter {
	private static final ByteArrayOutputStream sReceived = new ByteArrayOutputStream();
	private static final BlockingDeque<byte[]> sReplies = new LinkedBlockingDeque<byte[]>();
	private static volatile boolean sAttached = false;
	private static ShadowUsbPrinter sClaimedBy = null;
	private volatile boolean mClosed = false;

	/** Attaches a printer-class device with a bulk OUT endpoint and, if asked, a bulk IN endpoint. */
	public static UsbDevice attach(UsbManager manager, int vendorId, int productId, boolean hasPermission,
			boolean hasInEndpoint) {
		UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface intf = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		intf.setEndpoints(hasInEndpoint ? new Parcelable[] {
				new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), out }
				: new Parcelable[] { out });
		UsbConfiguration config = new UsbConfiguration(1, "printer", 0x80, 50);
		config.setInterfaces(new Parcelable[] { intf });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
				"stand-in", "printer", "1.0", new UsbConfiguration[] { config }, null,
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		sReceived.reset();
		sReplies.clear();
		synchronized (ShadowUsbPrinter.class) {
			sClaimedBy = null;
		}
		sAttached = true;
		shadowOf(manager).addOrUpdateUsbDevice(device, hasPermission);
		return device;
	}

	/** Unplugs the printer: it leaves the UsbManager, and every transfer fails at once. */
	public static void detach(UsbManager manager, UsbDevice device) {
		sAttached = false;
		shadowOf(manager).removeUsbDevice(device);
	}

	/** The bytes written to the printer since the last call. */
	public static byte[] takeReceived() {
		synchronized (sReceived) {
			byte[] bytes = sReceived.toByteArray();
			sReceived.reset();
			return bytes;
		}
	}

	/** Queues bytes for the printer to send back. */
	public static void reply(byte[] bytes) {
		sReplies.add(bytes);
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		synchronized (ShadowUsbPrinter.class) {
			if (sClaimedBy != null && sClaimedBy != this) {
				return false;
			}
			sClaimedBy = this;
			return true;
		}
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		synchronized (ShadowUsbPrinter.class) {
			if (sClaimedBy == this) {
				sClaimedBy = null;
			}
			return true;
		}
	}

	@Implementation
	protected void close() {
		mClosed = true;
		releaseInterface(null);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (!sAttached) {
			return -1;
		}
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			synchronized (sReceived) {
				sReceived.write(buffer, 0, length);
			}
			return length;
		}
		try {
			byte[] reply = sReplies.poll(timeout, TimeUnit.MILLISECONDS);
			if (reply == null || mClosed) {
				// A closed connection leaves the reply to the next one.
				if (reply != null) {
					sReplies.addFirst(reply);
				}
				return -1;
			}
			int count = Math.min(length, reply.length);
			System.arraycopy(reply, 0, buffer, 0, count);
			return count;
		} catch (InterruptedException e) {
			return -1;
		}
	}
}
