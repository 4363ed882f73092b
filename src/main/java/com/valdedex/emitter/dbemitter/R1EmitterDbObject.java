/*
 * Mirrors one row of the events table in public fields. insertOrUpdate inserts when _id is -1 and
 * then keeps the new row id; otherwise it updates the row with that id. The parameters map is
 * stored as a Java-serialized blob through getBytes and read back through getObject.
 * getR1EmitterDBObjects runs a query through the custom cursor factory and turns each row into an
 * object with fillFromCursor.
 */
package com.valdedex.emitter.dbemitter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class R1EmitterDbObject {

  /**
   * -1 marks an object not yet stored; a successful insert replaces it with the row id.
   */
  public long _id = -1;

  public long timeStamp;
  public String eventName;
  public HashMap<String, Object> parameters;
  public byte[] transactionId;
  /**
   * Stored in and read from the column named lan.
   */
  public long lat = -1;
  public long lon = -1;
  public int tries;
  public boolean isSent;

  /**
   * Returns 1 for a successful insert and the number of updated rows for an update. It returns 0
   * for a null helper or a failed insert; after a failed insert _id stays -1, so the next call
   * tries to insert again.
   */
  public synchronized int insertOrUpdate(EmitterDBHelper emitterDBHelper) {
    int result = 0;
    if (emitterDBHelper != null) {
      ContentValues contentValues = new ContentValues();
      contentValues.put("event_name", eventName);
      contentValues.put("transaction_id", transactionId);
      contentValues.put("parameters", getBytes(parameters));
      contentValues.put("lan", lat);
      contentValues.put("lon", lon);
      contentValues.put("timestamp", timeStamp);
      contentValues.put("tries", tries);
      // fillFromCursor reads this back as an int and treats only 1 as sent.
      contentValues.put("is_sent", isSent);
      if (_id == -1) {
        SQLiteDatabase sqLiteDatabase = emitterDBHelper.getWritableDatabase();
        _id = sqLiteDatabase.insert("events", null, contentValues);
        if (_id != -1) {
          result = 1;
        }
      } else {
        // Writes the same _id back, so the row key is unchanged.
        contentValues.put("_id", _id);

        result = emitterDBHelper.getWritableDatabase().update("events", contentValues, "_id=?", new String[] {String.valueOf(_id)});
      }
    }
    return result;
  }

  /**
   * A null map gives a null blob. Any IOException, such as a value in the map that is not
   * serializable, is printed and also gives null.
   */
  public static byte[] getBytes(HashMap<String, Object> object) {
    byte[] result = null;
    if (object != null) {
      ByteArrayOutputStream byteArrayOutputStream = null;
      ObjectOutputStream objectOutputStream = null;
      try {
        byteArrayOutputStream = new ByteArrayOutputStream();
        objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(object);
        // Flush pushes buffered object data into the byte stream before it is copied out.
        objectOutputStream.flush();
        result = byteArrayOutputStream.toByteArray();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (byteArrayOutputStream != null) {
          try {
            byteArrayOutputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (objectOutputStream != null) {
          try {
            objectOutputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return result;
  }

  /**
   * A null blob gives null. Content that is not a HashMap, or that fails to deserialize, gives an
   * empty map, which looks the same as a stored empty map.
   */
  @SuppressWarnings({"unchecked"})
  public static HashMap<String, Object> getObject(byte[] bytes) {

    HashMap<String, Object> result;
    if (bytes == null) {
      result = null;
    } else {
      ByteArrayInputStream byteArrayInputStream = null;
      ObjectInputStream objectInputStream = null;
      try {
        byteArrayInputStream = new ByteArrayInputStream(bytes);
        objectInputStream = new ObjectInputStream(byteArrayInputStream);
        Object obj = objectInputStream.readObject();

        // Only the map type is checked; keys are not verified to be Strings.
        if (obj instanceof HashMap) {
          result = (HashMap<String, Object>) obj;
        } else {
          result = new HashMap<String, Object>();
        }

      } catch (IOException e) {
        e.printStackTrace();
        result = new HashMap<String, Object>();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
        result = new HashMap<String, Object>();
      } finally {
        if (byteArrayInputStream != null) {
          try {
            byteArrayInputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (objectInputStream != null) {
          try {
            objectInputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns the number of rows deleted, and 0 for a null helper or an object never stored. _id
   * keeps its value after deletion.
   */
  public synchronized int delete(EmitterDBHelper emitterDBHelper) {
    if (emitterDBHelper == null) {
      return 0;
    }
    if (_id != -1) {
      return emitterDBHelper.getWritableDatabase().delete("events", "_id=?", new String[] {String.valueOf(_id)});
    } else {
      return 0;
    }
  }

  /**
   * Reads the cursor's current row into result, or into a new object when result is null. A null
   * cursor returns result unchanged, which may be null.
   */
  public static R1EmitterDbObject fillFromCursor(Cursor cursor, R1EmitterDbObject result) {
    if (cursor != null) {
      if (result == null) {
        result = new R1EmitterDbObject();
      }
      result._id = cursor.getLong(cursor.getColumnIndex("_id"));
      result.timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
      result.eventName = cursor.getString(cursor.getColumnIndex("event_name"));
      byte[] blob = cursor.getBlob(cursor.getColumnIndex("parameters"));
      result.parameters = getObject(blob);
      result.transactionId = cursor.getBlob(cursor.getColumnIndex("transaction_id"));
      result.lat = cursor.getLong(cursor.getColumnIndex("lan"));
      result.lon = cursor.getLong(cursor.getColumnIndex("lon"));
      result.tries = cursor.getInt(cursor.getColumnIndex("tries"));
      int isSent = cursor.getInt(cursor.getColumnIndex("is_sent"));
      // Any stored value other than 1 counts as not sent.
      result.isSent = isSent == 1;
    }
    return result;
  }

  /**
   * whereClause is appended verbatim, and its ? placeholders are bound from selectionArgs. For
   * example, "is_sent=?" with {"0"} runs "SELECT * FROM events WHERE is_sent=? LIMIT 500". A null
   * helper gives an empty array, while a failed query or a null cursor gives null.
   */
  public static R1EmitterDbObject[] getR1EmitterDBObjects(EmitterDBHelper emitterDBHelper, String whereClause,
                                                          String[] selectionArgs) {
    StringBuilder query;
    R1EmitterDbObject[] result;
    if (emitterDBHelper == null) {
      result = new R1EmitterDbObject[0];
    } else {
      query = new StringBuilder("SELECT ").append("*")
          .append(" FROM ").append("events");
      if (whereClause != null) {
        query.append(" WHERE ").append(whereClause);
      }
      // At most 500 rows come back per call.
      query.append(" LIMIT ").append(500);
      result = null;
      try {
        SQLiteDatabase writableDatabase = emitterDBHelper.getWritableDatabase();
        // The cast holds because the factory passed here only creates R1EmitterDbCursor.
        R1EmitterDbCursor cursor = (R1EmitterDbCursor) writableDatabase.rawQueryWithFactory(new R1EmitterDbCursor.R1EmitterDbCursorFactory(), query.toString(), selectionArgs, null);
        if (cursor != null) {
          try {
            int count = cursor.getCount();

            // The array is sized from getCount, so i stays within bounds while rows are filled.
            result = new R1EmitterDbObject[count];
            int i = 0;
            while (cursor.moveToNext()) {
              result[i] = fillFromCursor(cursor, null);
              i++;
            }
          } finally {
            // Closed in finally, so the cursor is released even if reading a row throws.
            cursor.close();
          }
        }
      } catch (Exception ignored) {
        // Any failure returns null, unlike the empty array returned for a null helper.
        return null;
      }
    }
    return result;
  }

  /**
   * Adds nothing to SQLiteCursor; its factory exists so queries produce this type.
   */
  public static class R1EmitterDbCursor extends SQLiteCursor {

    public R1EmitterDbCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
      super(db, driver, editTable, query);
    }

    public static class R1EmitterDbCursorFactory implements SQLiteDatabase.CursorFactory {

      @Override
      public Cursor newCursor(SQLiteDatabase db,
                              SQLiteCursorDriver masterQuery, String editTable,
                              SQLiteQuery query) {
        return new R1EmitterDbCursor(db, masterQuery, editTable, query);
      }
    }

  }

}
