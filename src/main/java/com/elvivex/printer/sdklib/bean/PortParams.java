package com.elvivex.printer.sdklib.bean;

/**
 * Device other parameters, for communication compatibility
 */
public class PortParams {
	/** SERIAL PORT **/
	public static final int SERIAL = 1;
	/** USB PRIMARY PORT**/
	public static final int USB = 2;
	/** NETWORK PORT **/
	public static final int ETHERNET = 3;
	/** BLUETOOTH PORT **/
	public static final int BLUETOOTH = 4;
	/** UNDEFINED */
	public static final int UNDEFINE = 5;
	/** Device ID */
	private int mDevId;
	/** Device name */
	private String mDevName;
	/** Bluetooth Address */
	private String mBluetoothAddr = null;
	/** USB device name */
	private String mUsbDeviceName = null;
	/** IP address */
	private String mIpAddr = null;
	/** Port type */
	private int mPortType = 0;
	/** Port number */
	private int mPortNumber = 0;
	
	/**
	 * get Device ID
	 * @return mDevId
	 */
	public int getmDevId() {
		return mDevId;
	}
	/**
	 * set Device ID
	 * @param mDevId
	 */
	public void setmDevId(int mDevId) {
		this.mDevId = mDevId;
	}
	/**
	 * get Device name
	 * @return mDevName
	 */
	public String getmDevName() {
		return mDevName;
	}
	
	/**
	 * set Device name
	 * @param mDevName Device name
	 */
	public void setmDevName(String mDevName) {
		this.mDevName = mDevName;
	}
	/** get bluetooth address
	 * @return bluetooth address
	 */
	public String getmBluetoothAddr() {
		return mBluetoothAddr;
	}
	/**
	 * set bluetooth address
	 * @param mBluetoothAddr bluetooth address
	 */
	public void setmBluetoothAddr(String mBluetoothAddr) {
		// DBHelper.add does not store this or the USB device name, so entries read back by
		// getAllInfos have both as null.
		this.mBluetoothAddr = mBluetoothAddr;
	}
	/**
	 * get usb device name
	 * @return usb device name
	 */
	public String getmUsbDeviceName() {
		return mUsbDeviceName;
	}
	/**
	 * set usb device name
	 * @param mUsbDeviceName usb device name
	 */
	public void setmUsbDeviceName(String mUsbDeviceName) {
		this.mUsbDeviceName = mUsbDeviceName;
	}
	/**
	 * get IP address
	 * @return String IP address	
	 */
	public String getmIpAddr() {
		return mIpAddr;
	}
	/**
	 * set IP address
	 * @param mIpAddr IP address
	 */
	public void setmIpAddr(String mIpAddr) {
		this.mIpAddr = mIpAddr;
	}
	/**
	 * get port type
	 * @return int
	 */
	public int getmPortType() {
		return mPortType;
	}
	/**
	 * set port type
	 * @param mPortType port type
	 */
	public void setmPortType(int mPortType) {
		// Expected to be SERIAL, USB, ETHERNET, BLUETOOTH or UNDEFINE. The field starts at 0,
		// which matches none of them, so an unset type names no port.
		this.mPortType = mPortType;
	}
	/**
	 * get port number
	 * @return int port number
	 */
	public int getmPortNumber() {
		return mPortNumber;
	}
	/**
	 * set port number
	 * @param mPortNumber port number
	 */
	public void setmPortNumber(int mPortNumber) {
		// Starts at 0, and DBHelper.add writes it to dev_port even if it was never set.
		this.mPortNumber = mPortNumber;
	}
}
