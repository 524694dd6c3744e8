/*
 * Column names of dev_table through which DBHelper reads and writes each PortParams field. _ID
 * comes from BaseColumns.
 */
package com.elvivex.printer.sdklib.db;

import android.provider.BaseColumns;

public class DeviceColumns implements BaseColumns{

	public static final String DEV_ID = "dev_id";
	
	public static final String DEV_NAME = "dev_name";
	
	public static final String DEV_CONNECT_TYPE = "connect_type";
	
	public static final String DEV_NET_IP = "dev_ip";
	
	public static final String DEV_NET_PORT = "dev_port";
	
	
}
