/*
 * Keeps saved printer connections in a SQLite table, dev_table, through one shared helper.
 * getInstance must run first, because add, getAllInfos, remove and removeAll all open their
 * database through the static instance and not through this. Each stored row maps to a PortParams
 * holding device id, name, port type, IP and port number. Bluetooth address and USB name are not
 * stored.
 */
package com.elvivex.printer.sdklib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvivex.printer.sdklib.bean.PortParams;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

	private static DBHelper mDbHelper = null;

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
			DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}
	
	/**
	 * Creates the single helper on first use. It is synchronized so two threads calling it first
	 * at the same moment cannot each build one.
	 */
	public static synchronized DBHelper getInstance(Context context) {

		if (mDbHelper == null) {
			mDbHelper = new DBHelper(context);
		}
		return mDbHelper;
	}

	public DBHelper(Context context) {
		super(context, DBInfo.DB_NAME, null, DBInfo.DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		createTable(sqLiteDatabase);
	}

	private void createTable(SQLiteDatabase db) {
		// _id gets a value from SQLite automatically as the integer primary key. dev_id is not
		// unique, so the same device may be stored more than once.
		String sqStr = "CREATE TABLE IF NOT EXISTS dev_table(" 
				+ "_id INTEGER PRIMARY KEY," 
				+ "dev_id INTEGER," 
				+ "dev_name TEXT,"
				+ "connect_type INTEGER,"
				+ "dev_ip TEXT,"
				+ "dev_port INTEGER ); " ;
		db.execSQL(sqStr);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
	}

	public void add(String id, String name) {
		SQLiteDatabase sd = mDbHelper.getWritableDatabase();
		sd.execSQL(
				"insert into " + DBInfo.DEV_INFO_TB_NAME + " (dev_id,dev_name) values (?,?)",
				new Object[] { id, name });
		sd.close();
	}
	
	/**
	 * Returns false for null. Otherwise it returns true when insert gives a row id above zero,
	 * since insert returns -1 on failure.
	 */
	public boolean add(PortParams param) {

		if(null == param){
			return false;
		}

		SQLiteDatabase sd = mDbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put(DeviceColumns.DEV_ID, param.getmDevId());
		cv.put(DeviceColumns.DEV_NAME, param.getmDevName());
		cv.put(DeviceColumns.DEV_CONNECT_TYPE, param.getmPortType());
		cv.put(DeviceColumns.DEV_NET_IP, param.getmIpAddr());
		cv.put(DeviceColumns.DEV_NET_PORT, param.getmPortNumber());
		long flag = sd.insert(DBInfo.DEV_INFO_TB_NAME, null, cv);
		sd.close();

		return flag > 0;
	}
	
	public ArrayList<PortParams> getAllInfos() {
		
		 SQLiteDatabase sd = mDbHelper.getReadableDatabase();
         String rawSql = "SELECT * FROM " + DBInfo.DEV_INFO_TB_NAME;
    	
    	 ArrayList<PortParams> paramsList = new ArrayList<PortParams>();

    	 Cursor cursor = sd.rawQuery(rawSql, null);

    	 // The cursor is checked for null before each step. Columns are looked up by name, so
    	 // their order in the table does not matter.
    	 while (null != cursor && cursor.moveToNext()) {
    		 PortParams info = new PortParams();

    		 info.setmDevId(cursor.getInt(cursor.getColumnIndex(DeviceColumns.DEV_ID)));
    		 info.setmDevName(cursor.getString(cursor.getColumnIndex(DeviceColumns.DEV_NAME)));
    		 info.setmPortType(cursor.getInt(cursor.getColumnIndex(DeviceColumns.DEV_CONNECT_TYPE)));
    		 info.setmIpAddr(cursor.getString(cursor.getColumnIndex(DeviceColumns.DEV_NET_IP)));
    		 info.setmPortNumber(cursor.getInt(cursor.getColumnIndex(DeviceColumns.DEV_NET_PORT)));

    		 paramsList.add(info);
    	 }
    	 if (null != cursor) {
    		 cursor.close();
    	 }

  		return paramsList;
	}
	
	public boolean remove(PortParams param) {
		if(null == param){
			return false;
		}
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		// Deletes every row with this dev_id, so duplicates all go together. It returns true if at
		// least one row was removed.
		String delWhere = "dev_id = " + param.getmDevId();
		long flag = db.delete(DBInfo.DEV_INFO_TB_NAME, delWhere, null);
		db.close();
		
		return flag > 0;
	}
	
	public boolean removeAll(){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// A null where clause deletes all rows and returns their count, so false means the table
		// was already empty.
		long flag = db.delete(DBInfo.DEV_INFO_TB_NAME, null, null);
		
		return flag > 0;
	}
	
}
