/*
 * Creates and migrates the app's local SQLite database through SQLiteOpenHelper, which calls
 * onCreate for a new file and onUpgrade or onDowngrade when the stored version differs from
 * DATABASE_VERSION. onCreate builds all six tables at the latest schema, while onUpgrade's
 * fall-through switch brings an older file to the same shape step by step. Both callbacks log
 * through logMessage, which writes to Logcat and to LoggingService using the stored context.
 */
package com.norbevan.offlineservices;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SqlHandler extends SQLiteOpenHelper {
  private static final String TAG = "IONIC_PLUGIN";
  /**
   * Raising this makes the helper call onUpgrade with the stored version; for example a file at
   * version 2 runs cases 2, 3 and 4. A new version needs a matching step at the end of the switch
   * and the same change in onCreate.
   */
  private static final int DATABASE_VERSION = 5;
  private static final String DATABASE_NAME = "Norbevan.db";
  Context context;

  SqlHandler(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    this.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Errors are logged and rethrown, so the helper rolls the file back and records no version.
    try {
      logMessage("On db create");

      // FILE_NAME is UNIQUE, so SQLite rejects a second row with the same file name as a
      // constraint violation.
      db.execSQL(
        "CREATE TABLE IF NOT EXISTS FILE_UPLOAD_META(" +
          "_id INTEGER PRIMARY KEY," +
          "FILE_NAME TEXT UNIQUE," +
          "USER_ID TEXT," +
          "UPLOAD_ID TEXT," +
          "UPLOAD_SEQUENCE TEXT," +
          "FILE_TYPE TEXT," +
          "WORKPLACE_ID TEXT," +
          "DATA_CENTER_REGION TEXT," +
          "UPLOAD_ATTEMPTS INTEGER)"
      );

      // META_DATA has no declared type, so on a fresh install SQLite stores each value with
      // whatever type it is given.
      db.execSQL(
        "CREATE TABLE IF NOT EXISTS OFFLINE_SUBMISSIONS(" +
          "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "PAYLOAD TEXT," +
          "NUMBER_OF_ATTEMPTS INTEGER," +
          "META_DATA)"
      );

      db.execSQL(
        "CREATE TABLE IF NOT EXISTS FAILED_SUBMISSIONS(" +
          "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "PAYLOAD TEXT," +
          "META_DATA)"
      );

      db.execSQL(
        "CREATE TABLE IF NOT EXISTS TRACKING_DATA(" +
          "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "TRACKING_ID TEXT," +
          "APP_ID TEXT," +
          "FIELD_ID TEXT," +
          "SUBMISSION_REFERENCE_ID TEXT," +
          "COORDINATES TEXT," +
          "STATUS TEXT," +
          "WORKPLACE_ID TEXT," +
          "DATA_CENTER_REGION TEXT)"
      );

      // Unlike the other tables, most columns here are camelCase, and TRACKING_ID is UNIQUE so
      // each session has at most one state row.
      db.execSQL(
        "CREATE TABLE IF NOT EXISTS TRACKING_STATE(" +
          "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "TRACKING_ID TEXT UNIQUE," +
          "appId TEXT," +
          "state TEXT," +
          "fieldId TEXT," +
          "submissionReferenceId TEXT," +
          "activeTill INTEGER," +
          "startedAt INTEGER," +
          "workplaceId TEXT," +
          "dataCenterRegion TEXT)"
      );

      db.execSQL(
        "CREATE TABLE IF NOT EXISTS FAILED_TRACKING_SESSIONS(" +
          "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "TRACKING_ID TEXT UNIQUE," +
          "UPLOAD_ATTEMPTS INTEGER)"
      );
    } catch (Exception ex) {
      logMessage(ex.getMessage());
      // Since the try block throws only unchecked exceptions, Java allows ex to be rethrown here
      // without a throws clause.
      throw ex;
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The first failing statement skips every step after it; the error is logged and rethrown, so
    // the helper rolls the upgrade back, keeps the old version and tries again on the next open.
    try {
      logMessage("On db upgrade from " + oldVersion + " to " + newVersion);

      // Each case falls through so every later migration step is applied as well
      switch (oldVersion) {
        case 1:
          db.execSQL("ALTER TABLE OFFLINE_SUBMISSIONS ADD COLUMN NUMBER_OF_ATTEMPTS INTEGER");
          db.execSQL("ALTER TABLE OFFLINE_SUBMISSIONS ADD COLUMN META_DATA TEXT");

          db.execSQL(
            "CREATE TABLE IF NOT EXISTS FAILED_SUBMISSIONS(" +
              "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
              "PAYLOAD TEXT," +
              "META_DATA)"
          );

          // This first form has only four columns; cases 2 and 4 below add the rest, so a file
          // upgraded from version 1 ends with the columns onCreate creates.
          db.execSQL(
            "CREATE TABLE IF NOT EXISTS TRACKING_DATA(" +
              "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
              "TRACKING_ID TEXT," +
              "COORDINATES TEXT," +
              "STATUS TEXT)"
          );

        case 2:
          // ALTER TABLE ADD COLUMN fails when the column already exists, which ends the whole
          // upgrade, so each step may only run on files whose schema lacks that column.
          db.execSQL("ALTER TABLE TRACKING_STATE ADD COLUMN startedAt INTEGER");
          db.execSQL("ALTER TABLE TRACKING_STATE ADD COLUMN fieldId TEXT");
          db.execSQL("ALTER TABLE TRACKING_STATE ADD COLUMN submissionReferenceId TEXT");
          db.execSQL("ALTER TABLE TRACKING_DATA ADD COLUMN APP_ID TEXT");
          db.execSQL("ALTER TABLE TRACKING_DATA ADD COLUMN FIELD_ID TEXT");
          db.execSQL("ALTER TABLE TRACKING_DATA ADD COLUMN SUBMISSION_REFERENCE_ID TEXT");

        case 3:
          db.execSQL(
            "CREATE TABLE IF NOT EXISTS FAILED_TRACKING_SESSIONS(" +
              "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
              "TRACKING_ID TEXT UNIQUE," +
              "UPLOAD_ATTEMPTS INTEGER)"
          );

        case 4:
          db.execSQL("ALTER TABLE FILE_UPLOAD_META ADD COLUMN WORKPLACE_ID TEXT");
          db.execSQL("ALTER TABLE FILE_UPLOAD_META ADD COLUMN DATA_CENTER_REGION TEXT");
          db.execSQL("ALTER TABLE TRACKING_STATE ADD COLUMN workplaceId TEXT");
          db.execSQL("ALTER TABLE TRACKING_STATE ADD COLUMN dataCenterRegion TEXT");
          db.execSQL("ALTER TABLE TRACKING_DATA ADD COLUMN WORKPLACE_ID TEXT");
          db.execSQL("ALTER TABLE TRACKING_DATA ADD COLUMN DATA_CENTER_REGION TEXT");
      }
    } catch (Exception ex) {
      logMessage(ex.getMessage());
      throw ex;
    }
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // SQLiteOpenHelper throws on a downgrade by default; here it goes through onUpgrade, where an
    // oldVersion above 4 matches no case, so no statement runs and the helper then records the
    // lower version.
    onUpgrade(db, oldVersion, newVersion);
  }

  private void logMessage(String message) {
    try {
      Log.d(TAG, "SqlHandler: " + message);
      // A failure in LoggingService is caught so it does not abort schema creation or migration;
      // the message has already gone to Logcat on the line above.
      LoggingService.getInstance(context).log(Log.DEBUG, TAG, message);
    } catch (Exception ex) {
      Log.d(TAG, "SqlHandler: " + ex.getMessage());
    }
  }
}
