/*
 * Test helper that seeds and reads the plugin's SQLite database through SqlHandler, so tests can
 * fill tables before a plugin call and check them after it.
 */
package com.norbevan.offlineservices;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads and writes the plugin's database as the tests arrange and check it. */
final class Db {
  private Db() {}

  /**
   * Every column comes back through getString, so numbers read as text, for example
   * NUMBER_OF_ATTEMPTS as "1". Each call opens and closes its own database handle.
   */
  static List<JSONObject> rows(Context context, String sql, String... args) throws JSONException {
    SqlHandler sqlHandler = new SqlHandler(context);
    List<JSONObject> rows = new ArrayList<>();
    try (SQLiteDatabase db = sqlHandler.getReadableDatabase(); Cursor cursor = db.rawQuery(sql, args)) {
      while (cursor.moveToNext()) {
        JSONObject row = new JSONObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
          row.put(cursor.getColumnName(i), cursor.getString(i));
        }
        rows.add(row);
      }
    }
    return rows;
  }

  /**
   * Runs one statement with bound arguments, then closes the writable handle.
   */
  static void exec(Context context, String sql, Object... args) {
    try (SQLiteDatabase db = new SqlHandler(context).getWritableDatabase()) {
      db.execSQL(sql, args);
    }
  }
}
