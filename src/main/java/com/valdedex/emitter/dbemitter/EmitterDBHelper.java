/*
 * Opens a SQLite database file holding a single events table, which is created when the database
 * is first opened. A synchronized static getter hands out one shared helper, built from the
 * application context rather than the caller's context. The schema version is 1, and upgrades do
 * nothing.
 */
package com.valdedex.emitter.dbemitter;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EmitterDBHelper extends SQLiteOpenHelper {

  private static EmitterDBHelper emitterDBHelper;

  private EmitterDBHelper(Context ctx) {
    super(ctx, "r1_emitter.db", null, 1);
  }

  @Override public void onCreate(SQLiteDatabase sqLiteDatabase) {
    if (sqLiteDatabase == null) {
      return;
    }
    try {
      sqLiteDatabase.execSQL(
          "CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE , event_name VARCHAR NOT NULL , transaction_id BLOB NOT NULL , timestamp INTEGER NOT NULL , tries INTEGER DEFAULT 0, is_sent BOOL, lon INTEGER, lan INTEGER, parameters BLOB)");
    } catch (SQLException ignored) {
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

  }

  public synchronized static EmitterDBHelper getEmitterDBHelper(Context ctx) {
    // With a null context and no helper built yet, this returns null, and a later call with a
    // context still builds one.
    if (emitterDBHelper == null && ctx != null) {
        emitterDBHelper = new EmitterDBHelper(ctx.getApplicationContext());
    }
    return emitterDBHelper;
  }
}
