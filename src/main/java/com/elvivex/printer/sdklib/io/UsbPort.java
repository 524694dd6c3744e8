/*
 * Drives a USB printer by device name through Android's UsbManager. connect stops any old threads
 * and starts ConnectThread, which looks the name up among attached devices. Without permission it
 * registers mBroadcastReceiver and asks the user, and the receiver calls connect again once
 * permission is granted. With permission it opens the first printer-class interface and hands it
 * to SendAndReadThread, whose constructor claims it, posts onSuccess or onFailed and picks bulk
 * endpoints. The thread then polls the IN endpoint and posts reads to mHandler, while
 * sendBytesImmediately writes to the OUT endpoint on the caller's thread.
 */
package com.elvivex.printer.sdklib.io;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.elvivex.printer.sdklib.callback.OnResultResponse;
import com.elvivex.printer.sdklib.callback.OnSendResponse;
import com.elvivex.printer.sdklib.util.LogUtility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public class UsbPort extends BasePort {
	private static final String TAG = "UsbPort";
	
	/**
	 * The permission PendingIntent and the receiver's filter share this action string, and they
	 * must match for the answer to be delivered.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private UsbManager mUsbManager = null;
	private Context mContext = null;
	private String mStrUsbName = null;
	private ConnectThread mConnectThread = null;
	private SendAndReadThread mSendAndReadThread = null;

	public UsbPort(Context context, String strUsbname, OnResultResponse callBack,Handler handler) {
		mContext = context;
		mCallBack = callBack;
		mHandler = handler;
		mStrUsbName = strUsbname;

		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}
	
	@Override
	public void connect() {
		// stop releases any open connection before a new attempt, so a repeated connect starts
		// from nothing.
		stop();
		mConnectThread = new ConnectThread(mStrUsbName);
		mConnectThread.start();
	}
	
	@Override
	public boolean isConnected() {
		if(mClosePort == true){
			return false;
		}else{
			return true;
		}
	}

	@Override
	public void disConnect() {
		stop();
	}
	
	@Override
	public void sendBytesImmediately(final OnSendResponse callback,Handler handler, final Vector<Byte> data){
		if(mSendAndReadThread != null){
			mSendAndReadThread.sendBytesImmediately(callback, handler, data);
		}
	}

	/**
	 * Runs on ConnectThread. The SendAndReadThread constructor claims the interface and posts the
	 * connect result before the thread starts.
	 */
	private void init(UsbDeviceConnection connection, UsbInterface usbInterface) {
		mSendAndReadThread = new SendAndReadThread(connection, usbInterface);
		mSendAndReadThread.start();
	}
	
	/**
	 * Each reference is cleared after cancel, so a later stop or connect does not cancel it again.
	 */
	public synchronized void stop() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mSendAndReadThread != null){
			mSendAndReadThread.cancel();
			mSendAndReadThread = null;
		}
	}
	


	private class ConnectThread extends Thread {
		
		private UsbDevice mUSBDevice = null;
		private String mDeviceName  = null;
		private UsbDeviceConnection mConnection = null;
		private UsbInterface mIntf;

		public ConnectThread(String deviceName) {
			mDeviceName = deviceName;
			mConnection = null;
			mUSBDevice  = null;
			mIntf = null;

			Log.i(TAG,"==============Start USB ConnectThread===========" + mDeviceName);
		}
		
		public void run() {
			mUSBDevice  = null;
			// getDeviceList is keyed by the system device name, so mDeviceName must be that exact
			// name. An empty name finds nothing.
			HashMap<String, UsbDevice> map = mUsbManager.getDeviceList();
	
			if(!TextUtils.isEmpty(mDeviceName)) {
				mUSBDevice = map.get(mDeviceName);
			}
		
			// A device that is not attached ends the attempt here, with no callback to mCallBack.
			if(mUSBDevice != null) {
				if(!mUsbManager.hasPermission(mUSBDevice)) {
					LogUtility.i(TAG, "======================> Request Permission");
					requestPermission();
				} else {
					openUsbDevice();
				}
			}
		}
		
		/**
		 * Releases the interface before closing. mConnection is set only once openUsbDevice has
		 * opened the device.
		 */
		private void cancel() {
			if (mConnection != null) {
				mConnection.releaseInterface(mIntf);
				mConnection.close();
			}
			mConnection = null;
		}
		

		private void requestPermission() {
			IntentFilter intent = new IntentFilter(ACTION_USB_PERMISSION);
			// The receiver is registered before the request so the answer cannot arrive unheard.
			// Android 14 and later require an export flag on it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mContext.registerReceiver(mBroadcastReceiver, intent, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(mBroadcastReceiver, intent);
			}
		   	// The device is kept in a local and the field is cleared. The receiver's later call to
		   	// connect builds a new ConnectThread, which looks the device up again.
		   	UsbDevice usbDevice = mUSBDevice;
		      	
		  	mUSBDevice = null;
		   	// Mutable, because the system adds the device and the answer to it, and sent to this app
		   	// only, because Android 14 refuses a mutable implicit intent.
		   	Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
		   	// Request code 0. The system delivers the answer to mBroadcastReceiver, registered
		   	// just above.
		   	PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, permission, PendingIntent.FLAG_MUTABLE);
		   	mUsbManager.requestPermission(usbDevice, permissionIntent);
		}
		
		private void openUsbDevice() { 
	    
			int max = mUSBDevice.getInterfaceCount();
			UsbInterface intf = null;

			// Look for the printer-class interface
			for (int i=0; i<max; i++) {
				intf = mUSBDevice.getInterface(i);
				// The first printer-class interface wins.
				if(intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
					break;
				}
				// Reset so that when no interface matches, intf is null after the loop rather than
				// holding the last one checked.
				intf = null;
			} //end of for

			if(intf != null) {
				mIntf = intf;
				mConnection = mUsbManager.openDevice(mUSBDevice);
			}

			// No printer interface, or a device that openDevice could not open, reports onFailed.
			if (null != mConnection) {
				// init runs on this ConnectThread, so the claim and endpoint search in the
				// SendAndReadThread constructor happen here too.
				init(mConnection, mIntf);
			}else {
				UsbPort.this.stop();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(null !=mCallBack){
							mCallBack.onFailed();
						}
					}
				});
			}
		}
	}

	private class SendAndReadThread extends Thread {
		
	    private UsbDeviceConnection mConnection = null;
	    private UsbInterface mIntf = null;
	    private UsbEndpoint mEndIn = null;
	    private UsbEndpoint mEndOut = null;
	   
	    public SendAndReadThread(UsbDeviceConnection connection, UsbInterface intf) {
	    	mConnection = connection;
	    	mIntf = intf;
	        
	    	// With force set to true, Android detaches a kernel driver bound to the interface so
	    	// that this app can claim it.
	    	boolean isClaimed = mConnection.claimInterface(mIntf, true);
	        
	        Log.i(TAG,"**********claimInterface*******" + isClaimed);
	        if(isClaimed){
	            if(mHandler != null){
	       		    mHandler.post(new Runnable() {
	            		public void run() {
	            			if(null != mCallBack){
	            				mCallBack.onSuccess();
	            			}
	            		}
	            	});
	            }
	            
	        	// If several bulk endpoints share a direction, the last one found is kept.
	        	// Endpoints that are not bulk are ignored.
	        	for (int i=0; i<mIntf.getEndpointCount(); i++) {
	            	UsbEndpoint ep = mIntf.getEndpoint(i);
	            	if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
	            		if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
	            			mEndOut = ep;
	            		} else {
	            			mEndIn = ep;
	            		}
	            	}
	            }
	        }else {
	            UsbPort.this.stop();
	            if(mHandler != null){
	            	mHandler.post(new Runnable() {
	            		public void run() {
	            			if(null != mCallBack){
	            				mCallBack.onFailed();
	            			}
	            		}
	            	});
	            }
	        }
	   }
	    
	    public void run() {
	    	// isConnected turns true here, before the endpoint check below.
	    	mClosePort = false;
	   		while (!mClosePort) {
	   			// A new buffer is made on each pass because the posted Runnable still reads recv
	   			// after the loop moves on. onRead gets all 100 bytes, not just len.
	   			final byte[] recv = new byte[100];
	   			// cancel may clear mConnection on another thread, so this pass keeps its own copy.
	   			UsbDeviceConnection connection = mConnection;
	   			// Without an open connection, or without any bulk endpoint, the port shuts itself
	   			// down. A printer with only a bulk OUT endpoint sends nothing back, so reading ends
	   			// and the port stays open for sending.
	   			if (null == mEndIn || connection == null) {
	   				// After a failed claim both endpoints are null, so stop is called here on the
	   				// first pass.
	   				if (null == mEndOut || connection == null) {
	   					UsbPort.this.stop();
	   				}
	   				break;
	     		}
	   			
				// Waits at most 200 ms. len is negative on timeout or error, and the loop polls
				// again while the printer is still attached.
				int len = connection.bulkTransfer(mEndIn, recv, recv.length, 200);
				// A device missing from the attached list means it was unplugged. mStrUsbName is
				// the same key ConnectThread used.
				if (len < 0 && !mUsbManager.getDeviceList().containsKey(mStrUsbName)) {
					UsbPort.this.stop();
					break;
				}

	   			if ((len > 0) && (mHandler != null) && (mCallBack != null)) {
	   				mHandler.post(new Runnable() {  					
						@Override
						public void run() {
							mCallBack.onRead(recv);
						}
	   				});
	   			}	
	   	  }
	    }
	    
	    public void sendBytesImmediately(final OnSendResponse callback, Handler handler,final Vector<Byte> data){
		    	
			LogUtility.i(TAG, "===============sendBytesImmediately===============");
			// If cancel has cleared mConnection, the transfer below throws inside the try and is
			// reported through onFailed.
			byte[] sendData = new byte[data.size()];

			for (int k = 0; k < data.size(); k++) {
	    			sendData[k] = data.get(k);
	    		}
			
			try{
				// 500 ms timeout. A negative len, on timeout or error, leads to onFailed as an
				// exception does.
				int len = mConnection.bulkTransfer(mEndOut, sendData, sendData.length, 500);
				
				if(len >= 0){
					// Results go to the handler passed in, not to mHandler. A len of 0 still
					// counts as success.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(callback != null){
								callback.onSuccess();
							}
						}
					});
					LogUtility.i(TAG, "############# USB send successful #############");
				}else {
					throw new IOException("bulkTransfer returned " + len);
				}
			}catch (Exception e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(callback != null){
							callback.onFailed();
						}
					}
				});
				LogUtility.i(TAG, "############# USB send fail #############");
			}
		}
	    

	    public void cancel(){
	    	// Set first so the read loop stops at its next check. A bulkTransfer already waiting
	    	// returns within its 200 ms limit.
	    	mClosePort = true;
	    	mConnection.releaseInterface(mIntf);
	    	mConnection.close();
	    	mConnection = null;
	    }

	 }
	 
	 /**
	  * Created with the port, and registered only while a permission request is pending.
	  */
	 private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
	      
	 	public void onReceive(Context context, Intent intent) {
		 	String action = intent.getAction();
		        
		    if (null != action && ACTION_USB_PERMISSION.equals(action)) {
		    	synchronized (this) {
		     		UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
		                if (usbDevice != null) {
		                	Log.d(TAG, "permission ok for device " + usbDevice);
		                    // connect stops this ConnectThread and starts a new one, which now has
		                    // permission and opens the device.
		                    connect();
		                }
		            } else {
		                Log.d(TAG, "permission denied for device " + usbDevice);
		                // A denied request stops the port and posts onFailed.
		                stop();
		                if(mHandler != null){
		                	mHandler.post(new Runnable() {
		                		public void run() {
		                			if(null != mCallBack){
		                				mCallBack.onFailed();
		                			}
		                		}
		                	});
		                }
		            }
		            // Unregistered after one answer, granted or denied, and each requestPermission
		            // registers it again.
		            mContext.unregisterReceiver(this);
		        }
		    }
		 }
	 };
	
}
