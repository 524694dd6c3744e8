/*
 * Names and version that DBHelper uses for the database file and the device table, plus two more
 * SQL strings on that table.
 */
package com.elvivex.printer.sdklib.db;

public class DBInfo {
	public final static String DB_NAME = "device.db";
	public final static int DB_VERSION = 1;
	public final static String DEV_INFO_TB_NAME = "dev_table";

	public final static String USER_INFO_CREATE =	"CREATE TABLE IF NOT EXISTS dev_table ( "
													+ "_id INTEGER PRIMARY KEY,"
													+ "userId text,userName text)";
	
	public final static String USER_INFO_DROP = "DROP TABLE dev_table";

}
