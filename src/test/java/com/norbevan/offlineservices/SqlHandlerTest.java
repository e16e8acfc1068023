/*
 * Checks SqlHandler's schema: a fresh database, an upgrade from version 1, and a version-4 upgrade
 * that fails partway. The schema helper lists each table with its column names in sorted order, so
 * each test can compare the result with one expected string. The old databases are written
 * straight into the file SqlHandler opens, and the version is set so that SqlHandler's upgrade
 * path runs on first open.
 */
package com.norbevan.offlineservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqlHandlerTest {
  /**
   * Sorted by TreeMap and TreeSet in character order, so upper-case names come first, then _id,
   * then lower-case names, as in TRACKING_STATE.
   */
  private static final String FULL_SCHEMA = "{" +
    "FAILED_SUBMISSIONS=[META_DATA, PAYLOAD, _id], " +
    "FAILED_TRACKING_SESSIONS=[TRACKING_ID, UPLOAD_ATTEMPTS, _id], " +
    "FILE_UPLOAD_META=[DATA_CENTER_REGION, FILE_NAME, FILE_TYPE, UPLOAD_ATTEMPTS, UPLOAD_ID, UPLOAD_SEQUENCE, USER_ID, WORKPLACE_ID, _id], " +
    "OFFLINE_SUBMISSIONS=[META_DATA, NUMBER_OF_ATTEMPTS, PAYLOAD, _id], " +
    "TRACKING_DATA=[APP_ID, COORDINATES, DATA_CENTER_REGION, FIELD_ID, STATUS, SUBMISSION_REFERENCE_ID, TRACKING_ID, WORKPLACE_ID, _id], " +
    "TRACKING_STATE=[TRACKING_ID, _id, activeTill, appId, dataCenterRegion, fieldId, startedAt, state, submissionReferenceId, workplaceId]}";

  /**
   * Skips android_metadata and sqlite_sequence, so only the plugin's own tables are compared.
   */
  private static String schema(SQLiteDatabase db) {
    TreeMap<String, TreeSet<String>> tables = new TreeMap<>();
    try (Cursor names = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null)) {
      while (names.moveToNext()) {
        TreeSet<String> columns = new TreeSet<>();
        try (Cursor info = db.rawQuery("PRAGMA table_info(" + names.getString(0) + ")", null)) {
          while (info.moveToNext()) {
            columns.add(info.getString(info.getColumnIndexOrThrow("name")));
          }
        }
        tables.put(names.getString(0), columns);
      }
    }
    return tables.toString();
  }

  @Test
  public void newDatabaseHasEveryTableAndColumn() {
    try (SQLiteDatabase db = new SqlHandler(RuntimeEnvironment.getApplication()).getReadableDatabase()) {
      assertEquals(FULL_SCHEMA, schema(db));
    }
  }

  @Test
  public void versionOneDatabaseIsUpgradedToTheFullSchema() {
    // The file name must be the one SqlHandler opens, or the upgrade would never see this
    // database.
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("Norbevan.db"), null);
    old.execSQL("CREATE TABLE FILE_UPLOAD_META(_id INTEGER PRIMARY KEY, FILE_NAME TEXT UNIQUE, USER_ID TEXT, UPLOAD_ID TEXT, UPLOAD_SEQUENCE TEXT, FILE_TYPE TEXT, UPLOAD_ATTEMPTS INTEGER)");
    old.execSQL("CREATE TABLE OFFLINE_SUBMISSIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT, PAYLOAD TEXT)");
    old.execSQL("CREATE TABLE TRACKING_STATE(_id INTEGER PRIMARY KEY AUTOINCREMENT, TRACKING_ID TEXT UNIQUE, appId TEXT, state TEXT, activeTill INTEGER)");
    // Version 1 makes SqlHandler upgrade through every later step.
    old.setVersion(1);
    old.close();

    try (SQLiteDatabase db = new SqlHandler(RuntimeEnvironment.getApplication()).getReadableDatabase()) {
      assertEquals(FULL_SCHEMA, schema(db));
    }
  }

  @Test
  public void failedUpgradeIsRolledBackAndKeepsTheOldVersion() {
    File path = RuntimeEnvironment.getApplication().getDatabasePath("Norbevan.db");
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
    // Without TRACKING_DATA, the step to version 5 fails on adding its columns.
    old.execSQL("CREATE TABLE FILE_UPLOAD_META(_id INTEGER PRIMARY KEY, FILE_NAME TEXT UNIQUE, USER_ID TEXT)");
    old.execSQL("CREATE TABLE TRACKING_STATE(_id INTEGER PRIMARY KEY AUTOINCREMENT, TRACKING_ID TEXT UNIQUE)");
    old.setVersion(4);
    old.close();

    // Opening through SqlHandler runs the failing upgrade and throws.
    assertThrows(SQLiteException.class, () -> new SqlHandler(RuntimeEnvironment.getApplication()).getWritableDatabase());
    // The file is reopened read-only without SqlHandler, so no second upgrade runs before the
    // checks.
    try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
      // The version and tables are unchanged, which shows the partial upgrade was rolled back.
      assertEquals(4, db.getVersion());
      assertEquals("{FILE_UPLOAD_META=[FILE_NAME, USER_ID, _id], TRACKING_STATE=[TRACKING_ID, _id]}", schema(db));
    }
  }
}
