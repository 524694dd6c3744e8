package com.elvivex.printer.sdklib.io;

import android.os.Handler;

import com.elvivex.printer.sdklib.callback.OnResultResponse;
import com.elvivex.printer.sdklib.callback.OnSendResponse;

import java.util.Vector;

abstract public class BasePort {
	private static final String TAG = "BasePort";
	
	/** ERROR PORT**/
	public static final int STATUS_ERROR_OPEN = 0;
	/** SUCCESS PORT**/
	public static final int STATUS_SUCCESS_OPEN = 1;
	
	protected Handler mHandler = null;
	protected OnResultResponse mCallBack = null;
	/**
	 * This starts true. A port's read thread sets it false when its loop starts, and cancel sets
	 * it true again. isConnected reports its negation. Volatile, since another thread sets it.
	 */
	protected volatile boolean mClosePort = true;
	
	abstract public  void connect();
	
	abstract public boolean isConnected();
	
	abstract public void disConnect();
	
	abstract public void sendBytesImmediately(final OnSendResponse callback,Handler handler, final Vector<Byte> data);
}
