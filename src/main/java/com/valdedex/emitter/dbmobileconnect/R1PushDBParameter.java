/*
 * Maps one row of the parameters table to an object. fillFromCursor copies a row in, and
 * getMobileConnectDBParameter runs a SELECT and returns the first matching row. insertOrUpdate
 * writes the object back, inserting while _id is -1 and updating by _id otherwise. After a write
 * of an object flagged as changed, each registered listener receives the row id, name and value,
 * but only while listeners are enabled. The listener list and the enabled flag are static, so
 * every instance shares them.
 */
package com.valdedex.emitter.dbmobileconnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.util.ArrayList;
import java.util.List;

public class R1PushDBParameter {

	/**
	 * Starts false, so no listener is called until enableListeners runs.
	 */
	private static boolean listenersEnabled = false;

	public interface OnChangeListener {
		public void onParameterChanged(long id, String key, String newValue);
	}

	/**
	 * Created lazily by addChangeListener; while it is null, insertOrUpdate skips notification.
	 */
	private static List<OnChangeListener> listeners;

	public static void disableListeners() {
		listenersEnabled = false;
	}

	public static void enableListeners() {
		listenersEnabled = true;
	}

	private String parameterName;
	private String parameterValue;
	private boolean isChanged;

	/**
	 * -1 marks an object not yet stored. insertOrUpdate replaces it with the new row id, so a
	 * second call updates that row instead of inserting another.
	 */
	public long _id = -1;

	public synchronized int insertOrUpdate(R1PushDBHelper mobileConnectDBHelper) {
		int result = 0;
		if (mobileConnectDBHelper != null) {
			ContentValues values = new ContentValues();
			values.put("parameter_name", parameterName);
			values.put("parameter_value", parameterValue);
			values.put("is_cahaged", isChanged);
			if (_id == -1) {
				SQLiteDatabase db = mobileConnectDBHelper.getWritableDatabase();
				if (db != null) {
					// SQLiteDatabase.insert returns -1 on failure, so result stays 0 and _id stays
					// -1, and a later call tries the insert again.
					_id = db.insert("parameters", null, values);
					if (_id != -1)
						result = 1;
				}
			} else {
				SQLiteDatabase db = mobileConnectDBHelper.getWritableDatabase();
				// update returns the number of rows changed, so result is 1 when a row with this
				// _id exists and 0 when none does.
				if (db != null)
					result = db
							.update("parameters", values, "_id=?",
									new String[] { String.valueOf(_id) });
			}
			// Listeners run whenever isChanged is set, even if the write returned 0; after a
			// failed insert they receive id -1.
			if (listenersEnabled && listeners != null && isChanged) {
				for (OnChangeListener changeListener : listeners) {
					changeListener.onParameterChanged(_id, parameterName,
							parameterValue);
				}
			}
		}
		return result;
	}

	/**
	 * class for manipulating MobileConnect parameters in SQLite
	 * 
	 */
	public static class MobileConnectDbCursor extends SQLiteCursor {

		public MobileConnectDbCursor(SQLiteDatabase db,
				SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		/**
		 * Class to implement SQLiteDatabase.CursorFactory to allow MobileConnectDbCursor be
		 * return
		 * 
		 */
		public static class MobileConnectDbCursorFactory implements
				SQLiteDatabase.CursorFactory {

			public MobileConnectDbCursorFactory() {
				super();
			}

			@Override
			public Cursor newCursor(SQLiteDatabase db,
					SQLiteCursorDriver masterQuery, String editTable,
					SQLiteQuery query) {
				return new MobileConnectDbCursor(db, masterQuery, editTable, query);
			}
		}
	}

	/**
	 * Method for filling application parameters from Cursor
	 */
	public static R1PushDBParameter fillFromCursor(
			Cursor cursor, R1PushDBParameter param) {
		if (cursor != null) {
			if (param == null)
				param = new R1PushDBParameter();
			// The cursor must already be positioned on a row, and all four column names must be
			// present in its result set.
			param._id = cursor.getLong(cursor.getColumnIndex("_id"));
			param.parameterName = cursor.getString(cursor
					.getColumnIndex("parameter_name"));
			param.parameterValue = cursor.getString(cursor
					.getColumnIndex("parameter_value"));
			// Only an integer value of exactly 1 counts as true; SQLite stores a boolean put into
			// ContentValues as 1 or 0.
			param.isChanged = cursor.getInt(cursor
					.getColumnIndex("is_cahaged")) == 1;
		}
		return param;
	}

	/**
	 * Method to get parameter by where clause condition
	 * 
	 * @param whereClause
	 *            clause of WHERE with preparedArguments
	 * @param preparedArguments
	 *            arguments for clause of where
	 * @param limitAmount
	 *            limit amount of parameters to get
	 */
	public static R1PushDBParameter getMobileConnectDBParameter(
			R1PushDBHelper helper, String whereClause,
			String[] preparedArguments, int limitAmount) {
		R1PushDBParameter param = null;
		if (helper != null) {
			StringBuilder builder = new StringBuilder("SELECT * FROM ")
					.append("parameters");
			// whereClause is appended as raw SQL, and its ? placeholders are bound from
			// preparedArguments. A limitAmount of 0 or less adds no LIMIT. For example,
			// "parameter_name=?" with {"location"} and 0 gives SELECT * FROM parameters WHERE
			// parameter_name=?, and only the first row is read.
			if (whereClause != null)
				builder.append(" WHERE ").append(whereClause);
			if (limitAmount > 0)
				builder.append(" LIMIT ").append(limitAmount);
			MobileConnectDbCursor cursor = null;
			try {
				SQLiteDatabase database = helper.getWritableDatabase();
				// The cast holds because the factory passed here builds only MobileConnectDbCursor
				// instances.
				cursor = (MobileConnectDbCursor) database
						.rawQueryWithFactory(
								new MobileConnectDbCursor.MobileConnectDbCursorFactory(), builder
										.toString(), preparedArguments, null);
				if (cursor != null && cursor.getCount() > 0) {
					param = new R1PushDBParameter();
					if (cursor.moveToNext())
						param = fillFromCursor(cursor, param);
				}
			} catch (Exception e) {
				// Any exception, including a query error, returns null, the same result as when no
				// row matches.
				param = null;
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return param;
	}

	public static void addChangeListener(OnChangeListener listener) {
		if (listeners == null)
			listeners = new ArrayList<OnChangeListener>();
		listeners.add(listener);
	}

	public boolean isChanged() {
		return isChanged;
	}

	public void setChanged(boolean isChanged) {
		this.isChanged = isChanged;
	}

	public String getParameterValue() {
		return parameterValue;
	}

	public void setParameterValue(String parameterValue) {
		this.parameterValue = parameterValue;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

}
