package com.norbevan.offlineservices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data sync service: sends pending submissions, files and tracking rows to the server, off the
 * main thread, then stops itself. Without a network it hands over to InternetWaitingService.
 */
public class ForegroundService extends Service {
  private static final String TAG = "IONIC_PLUGIN";
  private static final String CHANNEL_ID = "NorbevanDataSyncServiceChannel";
  private static final int DATA_SYNC_NOTIFICATION_ID = 15;
  // Rows at this many attempts count as failed and wait for retryFailedUploads.
  private static final int FAILURE_ATTEMPT_THRESHOLD = 10;
  /**
   * Picks the production or the staging server. The plugin's load() sets it from its config.
   */
  public static boolean productionStage = true;
  private static boolean isRunning = false;
  private static String accessToken = "";
  private Thread syncThread;
  private volatile boolean syncRequested;
  // The last row of each table tried in this run; rows are read in id order after it.
  private long lastSubmissionId;
  private long lastFileId;
  private long lastTrackingId;

  @Override
  public void onCreate() {
    super.onCreate();
    isRunning = true;
    NotificationChannel serviceChannel = new NotificationChannel(
      CHANNEL_ID,
      "Norbevan Data Sync Service Channel",
      NotificationManager.IMPORTANCE_LOW
    );
    getSystemService(NotificationManager.class).createNotificationChannel(serviceChannel);
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("Syncing data")
      .setSmallIcon(R.drawable.ic_notification_icon)
      .setColor(ContextCompat.getColor(this, R.color.notificationColor))
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setOngoing(true)
      .build();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(DATA_SYNC_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(DATA_SYNC_NOTIFICATION_ID, notification);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    NetworkInfo activeNetwork = getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
    if (activeNetwork == null || !activeNetwork.isConnected()) {
      logMessage("No network, waiting for one");
      startService(new Intent(this, InternetWaitingService.class));
      stopForeground(true);
      stopSelf();
    } else {
      syncRequested = true;
      if (syncThread == null || !syncThread.isAlive()) {
        syncThread = new Thread(this::syncPendingData);
        syncThread.start();
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    isRunning = false;
    super.onDestroy();
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public static boolean isRunning() {
    return isRunning;
  }

  public static void setAccessToken(String accessToken) {
    ForegroundService.accessToken = accessToken;
  }

  private void syncPendingData() {
    logMessage("Data sync started");
    NorbevanAccessor accessor = new NorbevanAccessor(productionStage, getApplicationContext());
    SqlHandler sqlHandler = new SqlHandler(getApplicationContext());
    SQLiteDatabase db = sqlHandler.getWritableDatabase();
    lastSubmissionId = 0;
    lastFileId = 0;
    lastTrackingId = 0;
    try {
      while (syncRequested) {
        syncRequested = false;
        isRunning = true;
        sendAllPending(db, accessor);
        // Callers start the service only while it isn't running: a row queued before this line is
        // sent by the pass below, and one queued after it comes with a new start.
        isRunning = false;
        sendAllPending(db, accessor);
      }
    } catch (Exception e) {
      logMessage("Error while syncing data: " + e.getMessage());
    }
    db.close();
    sqlHandler.close();
    logMessage("Data sync finished");
    stopForeground(true);
    stopSelf();
  }

  // Passes over the three tables until one whole pass finds no row left untried, so that rows
  // queued while it runs go too.
  private void sendAllPending(SQLiteDatabase db, NorbevanAccessor accessor) throws JSONException {
    boolean triedAny;
    do {
      triedAny = false;
      while (sendNextSubmission(db, accessor)) {
        triedAny = true;
      }
      while (sendNextFile(db, accessor)) {
        triedAny = true;
      }
      while (sendNextTrackingData(db, accessor)) {
        triedAny = true;
      }
    } while (triedAny);
  }

  private boolean sendNextSubmission(SQLiteDatabase db, NorbevanAccessor accessor) {
    Cursor cursor = nextRow(db, "OFFLINE_SUBMISSIONS", "NUMBER_OF_ATTEMPTS", lastSubmissionId);
    if (cursor == null) {
      return false;
    }
    lastSubmissionId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    String payload = cursor.getString(cursor.getColumnIndexOrThrow("PAYLOAD"));
    String metaData = cursor.getString(cursor.getColumnIndexOrThrow("META_DATA"));
    cursor.close();
    boolean sent = accessor.sendSubmission(payload, metaData, accessToken);
    settle(db, "OFFLINE_SUBMISSIONS", "NUMBER_OF_ATTEMPTS", lastSubmissionId, sent);
    return true;
  }

  private boolean sendNextFile(SQLiteDatabase db, NorbevanAccessor accessor) {
    Cursor cursor = nextRow(db, "FILE_UPLOAD_META", "UPLOAD_ATTEMPTS", lastFileId);
    if (cursor == null) {
      return false;
    }
    lastFileId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    File file = new File(getFilesDir(), cursor.getString(cursor.getColumnIndexOrThrow("FILE_NAME")));
    String userId = cursor.getString(cursor.getColumnIndexOrThrow("USER_ID"));
    String fileType = cursor.getString(cursor.getColumnIndexOrThrow("FILE_TYPE"));
    String workplaceId = cursor.getString(cursor.getColumnIndexOrThrow("WORKPLACE_ID"));
    String dataCenterRegion = cursor.getString(cursor.getColumnIndexOrThrow("DATA_CENTER_REGION"));
    cursor.close();
    boolean sent = accessor.uploadFile(file, userId, fileType, workplaceId, dataCenterRegion, accessToken);
    settle(db, "FILE_UPLOAD_META", "UPLOAD_ATTEMPTS", lastFileId, sent);
    return true;
  }

  // A tracking row that failed keeps no count: it stays for a later run.
  private boolean sendNextTrackingData(SQLiteDatabase db, NorbevanAccessor accessor) throws JSONException {
    Cursor cursor = nextRow(db, "TRACKING_DATA", null, lastTrackingId);
    if (cursor == null) {
      return false;
    }
    lastTrackingId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    JSONObject trackingData = new JSONObject();
    for (int i = 0; i < cursor.getColumnCount(); i++) {
      trackingData.put(cursor.getColumnName(i), cursor.getString(i));
    }
    String dataCenterRegion = cursor.getString(cursor.getColumnIndexOrThrow("DATA_CENTER_REGION"));
    cursor.close();
    if (accessor.sendTrackingData(trackingData, dataCenterRegion, accessToken)) {
      db.delete("TRACKING_DATA", "_id = ?", new String[]{ String.valueOf(lastTrackingId) });
    }
    return true;
  }

  // The first row after afterId, in id order, with fewer attempts than the threshold when the table
  // counts them; null when there is none.
  private Cursor nextRow(SQLiteDatabase db, String table, String attemptsColumn, long afterId) {
    String[] selectionArgs = attemptsColumn == null
      ? new String[]{ String.valueOf(afterId) }
      : new String[]{ String.valueOf(afterId), String.valueOf(FAILURE_ATTEMPT_THRESHOLD) };
    String selection = attemptsColumn == null ? "_id > ?" : "_id > ? AND " + attemptsColumn + " < ?";
    Cursor cursor = db.query(table, null, selection, selectionArgs, null, null, "_id", "1");
    if (cursor.moveToFirst()) {
      return cursor;
    }
    cursor.close();
    return null;
  }

  // A row that the server took is deleted; one that failed counts one more attempt.
  private void settle(SQLiteDatabase db, String table, String attemptsColumn, long id, boolean sent) {
    if (sent) {
      db.delete(table, "_id = ?", new String[]{ String.valueOf(id) });
    } else {
      db.execSQL("UPDATE " + table + " SET " + attemptsColumn + " = " + attemptsColumn + " + 1 WHERE _id = ?", new Object[]{ id });
    }
  }

  private void logMessage(String message) {
    try {
      Log.d(TAG, "ForegroundService: " + message);
      LoggingService.getInstance(getApplicationContext()).log(Log.DEBUG, TAG, message);
    } catch (Exception e) {
      Log.d(TAG, "ForegroundService: " + e.getMessage());
    }
  }
}
