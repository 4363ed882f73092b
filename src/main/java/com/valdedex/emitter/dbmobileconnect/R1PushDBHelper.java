/*
 * Opens one SQLite database file at schema version 1 with a name/value parameters table and an
 * events table. getDBHelper hands out a single shared helper for the whole process.
 */
package com.valdedex.emitter.dbmobileconnect;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class R1PushDBHelper extends SQLiteOpenHelper {
	
	private static R1PushDBHelper mobileConnectDBHelper;

	private R1PushDBHelper(Context context) {
		super(context, "r1_mobile_connect.db", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		if(db!=null)
			try {
				// Both statements use IF NOT EXISTS, so running onCreate against a database that
				// already has these tables leaves their rows in place.
				db.execSQL("CREATE TABLE IF NOT EXISTS parameters "
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE , parameter_name VARCHAR NOT NULL ,"
						+ " parameter_value VARCHAR , is_cahaged BOOL)");
				db.execSQL("CREATE TABLE IF NOT EXISTS events "
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE , event_name VARCHAR NOT NULL ,"
						+ " event_value VARCHAR , event_local_id VARCHAR , event_time LONG , event_state INTEGER)");
			} catch (SQLException e) {
				
			}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public static synchronized R1PushDBHelper getDBHelper(Context context){
		// The helper is built from the application context, so the singleton keeps no activity
		// alive. A null context before the first creation returns null.
		if(mobileConnectDBHelper==null&&context!=null)
			mobileConnectDBHelper = new R1PushDBHelper(context.getApplicationContext());
		return mobileConnectDBHelper;
	}

}
