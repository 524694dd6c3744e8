/*
 * Drives a printer over a TCP socket using two threads. connect starts ConnectThread, which opens
 * the socket with a 4-second limit and posts onSuccess or onFailed to the handler. On success it
 * hands the socket to connect(Socket), which starts SendAndReadThread. That thread clears
 * mClosePort and loops, reading up to 100 bytes at a time into onRead, while sendBytesImmediately
 * writes through the same thread object's output stream on the caller's thread. stop cancels both
 * threads, and a read error or end of stream calls it too.
 */
package com.elvivex.printer.sdklib.io;

import android.os.Handler;
import android.util.Log;

import com.elvivex.printer.sdklib.callback.OnResultResponse;
import com.elvivex.printer.sdklib.callback.OnSendResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Vector;

public class EthernetPort extends BasePort {

	/** TAG for Debug */
	private static final String TAG = "EthernetPort";
	/**
	 * Milliseconds passed to Socket.connect. A host that does not answer within 4000 ms ends in
	 * onFailed.
	 */
	private static final int CONNECT_TIMEOUT = 4000;
	/** Connect thread */
	private ConnectThread mConnectThread = null;
	/** Data Send Processing thread */
	private SendAndReadThread mSendAndReadThread = null;
	/** IP address */
	private String mIp = null;
	/** Port number */
	private int mPort = -1;
	
	/**
	 * 
	 * @param ip IP address
	 * @param port Port number
	 * @param callBack
	 * @param handler
	 */
	public EthernetPort(String ip, int port, OnResultResponse callBack,Handler handler) {
		mIp = ip;
		mPort = port;
		mHandler = handler;
		mCallBack = callBack;
	}
	
	@Override
	/**
	 * Connect ip and port
	 */
	public void connect() {
		// The previous attempt's socket is closed first, so its blocking connect fails and that
		// thread ends.
		if(null != mConnectThread){
			mConnectThread.cancel();
			mConnectThread = null;
		}
		mConnectThread = new ConnectThread(mIp, mPort);
		mConnectThread.start();
	}
	
	/**
	 * connection is successful, create data send & read thread.
	 * @param socket Connection Socket
	 */
	public void connect(Socket socket) { 
	        // Called from ConnectThread.run only after the socket has connected. The finished
	        // connect thread is let go without closing the socket it hands on.
	        mConnectThread = null;
	        // Any earlier read thread is cancelled so that only one thread reads the socket.
	        if (mSendAndReadThread != null ) {
	        	mSendAndReadThread.cancel();
	        }
	         
	        mSendAndReadThread = new SendAndReadThread(socket); 
	        mSendAndReadThread.start();
	}  
	/**
	 * Stop all thread
	 */
	public synchronized void stop() {
		// synchronized, so calls from the read thread and from callers run one at a time. Each
		// reference is cleared after cancel, so a second call does nothing.
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		
		if (mSendAndReadThread != null){
			mSendAndReadThread.cancel();
			mSendAndReadThread = null;
		}
	}
	
	@Override
	public boolean isConnected() {
		return !mClosePort;
	}
	
	@Override
	public void disConnect() {
		stop();
	}
	
	@Override
	public void sendBytesImmediately(final OnSendResponse callback, Handler handler, final Vector<Byte> data){
		// Before a connection completes there is no read thread, and the data is dropped without
		// any callback.
		if(mSendAndReadThread != null){
			mSendAndReadThread.writeDataImmediately(callback, handler, data);
		}
	}
	
	private class ConnectThread extends Thread {
		private Socket mSocket = new Socket();
		private String mIp;
		private int mPort;
		InetAddress mIpAddress;
		SocketAddress mRemoteAddr;
	
		public ConnectThread(String ip, int port) {
			mIp = ip;
			mPort = port;
			
			try {
				// The name lookup happens in the constructor, so it runs on the thread calling
				// connect and may block there for a host name.
				mIpAddress = Inet4Address.getByName(ip);
	           	mRemoteAddr = new InetSocketAddress(mIpAddress, mPort);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		
		public void run() {
	    	try {
	    		mSocket.connect(mRemoteAddr, CONNECT_TIMEOUT);
	    		
	    		if(null != mHandler){
	    			mHandler.post(new Runnable() {
	    				public void run() {	
	    					if(mCallBack != null){
	    						mCallBack.onSuccess();
	    					}
	    				}
	    			});
	    		}
	    	} catch (IOException | IllegalArgumentException e) {
	            // An address that did not resolve leaves mRemoteAddr null, and connect throws
	            // IllegalArgumentException for it.
	            e.printStackTrace(); 
	            EthernetPort.this.stop();
	            try{
	            	mSocket.close();
	            }catch(IOException e1){
	            	e1.printStackTrace();
	            }
	            
	            if(null != mHandler){
	            	mHandler.post(new Runnable(){
	        			@Override
	        			public void run() {
	        				if(mCallBack != null){
	        					mCallBack.onFailed();
	        				}	
	        			}        		
	        		});
	            }
	            return;
	       }
	   	   // Reached only after a successful connect, because the catch returns.
	   	   connect(mSocket);
		}
		
		
		public void cancel() {
			try {  
				mSocket.close();  
	        } catch (IOException e) {  
	        	Log.e("EthernetService", "close() of connect socket failed", e);  
	        }
		}
	}
	
	private class SendAndReadThread extends Thread {
		private Socket mSocket;
		private OutputStream mOutputStream = null;
		private InputStream  mInputStream = null;
		
		public SendAndReadThread(Socket socket) {
			mSocket = socket;
			
			try {
				mOutputStream = mSocket.getOutputStream();
				mInputStream = mSocket.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public void cancel() {
			// Set before the socket is closed, so the read loop, woken by the closed socket's
			// exception, sees the flag and exits.
			mClosePort = true;
			if (mSocket != null) {
				try {
					mOutputStream.flush(); 
					mSocket.close(); 
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void run() {
			mClosePort = false;
			// The loop ends on cancel, and the port shuts itself down when the printer closes
			// the connection or the stream fails.
			while (!mClosePort) {
				
				// A fresh 100-byte buffer is made on each pass, so the array handed to onRead is
				// not reused. onRead gets the whole array, not the count read.
				byte[] buff = new byte[100];
				try {
					int length = mInputStream.read(buff);

					// onRead is called directly on this read thread, not posted through mHandler
					// as the connect results are.
					if(length > 0 && null != mCallBack){
						mCallBack.onRead(buff);
					}
					if(length < 0){
						EthernetPort.this.stop();
					}

				} catch (IOException e) {
					e.printStackTrace();
					EthernetPort.this.stop();
				}
			}
		}
		
		public void writeDataImmediately( final OnSendResponse response,Handler handler, final Vector<Byte> data) {
			// Returns silently, with no callback, for an empty vector or missing streams.
			if(null == mSocket || null == mOutputStream || data.size() <= 0){
				return;
			}
			
			// Copies the Vector into a plain array so it goes out in one write call.
			byte[] sendData = new byte[data.size()];
			for (int k = 0; k < data.size(); k++) {
				sendData[k] = data.get(k);
			}
			
			try {
				// Runs on the caller's thread and blocks until the socket accepts the bytes. The
				// result is posted to the handler passed in, not to mHandler.
				mOutputStream.write(sendData);
				mOutputStream.flush();
				
				if(handler != null){
					handler.post(new Runnable(){
						@Override
						public void run() {
							if(response != null){
								response.onSuccess();
							}
						}					
					});
				}
			} catch (IOException e) {
				e.printStackTrace();
				
				if(handler != null){
					handler.post(new Runnable(){
						@Override
						public void run() {
							if(response != null){
								response.onFailed();
							}
						}					
					});
				}
			}	
			
		}
	}    
}
