package com.elvivex.printer.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a network receipt printer, for tests; not a printer. A TCP server on 127.0.0.1 at
 * a free port chosen at start: it accepts one connection, keeps every byte it receives, can write
 * bytes back, and tells when the client has closed.
 */
public class NetPrinterStub extends Thread {
	private final ServerSocket mServer;
	private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
	private volatile Socket mClient = null;
	private volatile boolean mClientClosed = false;

	public NetPrinterStub() throws IOException {
		mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		start();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	@Override
	public void run() {
		try (Socket client = mServer.accept()) {
			mClient = client;
			InputStream in = client.getInputStream();
			byte[] buff = new byte[256];
			int length;
			while ((length = in.read(buff)) != -1) {
				mReceived.write(buff, 0, length);
			}
		} catch (IOException e) {
			// closed by close()
		}
		mClientClosed = true;
	}

	public byte[] getReceived() {
		return mReceived.toByteArray();
	}

	/** Sends bytes to the connected client. */
	public void write(byte[] bytes) throws IOException {
		mClient.getOutputStream().write(bytes);
	}

	public boolean isClientClosed() {
		return mClientClosed;
	}

	public void close() throws IOException {
		mServer.close();
		if (mClient != null) {
			mClient.close();
		}
	}
}
