/*
 * Connects a Capacitor web app to local SQLite storage and to background services. Plugin methods
 * write tracking sessions, location entries, offline submissions and file-upload records through
 * SqlHandler, then start ForegroundService to sync them and LocationTrackingService to record
 * positions. startTracking writes a TRACKING_STATE row and a first TRACKING_DATA row before it
 * starts both services; stopTracking reads that state row, adds a final data row and marks the
 * session STOPPED. An attempt threshold of 10 splits submissions and upload records into pending
 * and failed counts, and retry resets them. Battery and power fields hold a device snapshot that
 * is written into every coordinate entry.
 */
package com.norbevan.offlineservices;

import android.Manifest;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares two permission aliases that requestPermissionForAlias and getPermissionState use below:
 * one for posting notifications and one for activity recognition. Location permissions are not
 * declared here; this class only checks them and never asks for them.
 */
@CapacitorPlugin(permissions = {
  @Permission(
    alias = "receive",
    strings = { Manifest.permission.POST_NOTIFICATIONS }
  ),
  @Permission(
    alias = "activity_recognition",
    strings = { android.Manifest.permission.ACTIVITY_RECOGNITION }
  )
})
public class NorbevanOfflineService extends Plugin {

  // Used both for logcat and as the tag passed to LoggingService, so every line this plugin writes
  // can be filtered by it.
  private static final String TAG = "IONIC_PLUGIN";
  // A fixed id, so a repeated data-sync failure replaces the notification already shown instead of
  // adding another one.
  private static final int DATA_SYNC_FAILED_NOTIFICATION_ID = 14;
  // The builder only refers to the channel by this id; this class does not create the channel.
  private static final String CHANNEL_ID = "NorbevanDataSyncServiceChannel";
  // Set in load and used by every other method, so load must run before any plugin method.
  private Context applicationContext;
  // This field and the two below are a snapshot taken by updateDeviceStatus, not live values. They
  // are refreshed on load and each time getCoordinateMetadataString runs.
  private float batteryPercentage;
  private boolean batteryOptimizationEnabled;
  private boolean powerSaverModeEnabled;
  // These values must match the aliases in the @CapacitorPlugin annotation, because permission
  // requests and state lookups go by alias.
  public static final String PUSH_NOTIFICATIONS = "receive";
  public static final String ACTIVITY_RECOGNITION = "activity_recognition";
  @Override
  public void load() {
    // The application context is kept rather than the activity, so services, receivers and
    // notifications do not depend on the lifetime of a screen.
    this.applicationContext = this.getContext().getApplicationContext();
    try {
      // Defaults to production when the key is missing. The two server URLs are static fields on
      // NorbevanAccessor, so every accessor created later reads them.
      ForegroundService.productionStage = this.getConfig().getBoolean("production", true);
      NorbevanAccessor.productionServerUrl = this.getConfig().getString("productionServerUrl");
      NorbevanAccessor.stagingServerUrl = this.getConfig().getString("stagingServerUrl");
    } catch (Exception e) {
      this.logMessage(e.getMessage());
    }
    this.logMessage("Load called, prod stage = " + ForegroundService.productionStage);
    // Takes the first battery and power snapshot, so the fields are set before any coordinate
    // string is built.
    this.updateDeviceStatus();
  }

  private void updateDeviceStatus() {
    batteryPercentage = getBatteryPercentage();
    batteryOptimizationEnabled = isBatteryOptimizationEnabled();
    powerSaverModeEnabled = isPowerSaverModeEnabled();
  }
  // Reads the sticky ACTION_BATTERY_CHANGED broadcast; registering a null receiver only returns
  // the last broadcast and keeps no receiver registered.
  private float getBatteryPercentage() {
    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    Intent batteryStatus = applicationContext.registerReceiver(null, ifilter);

    if (batteryStatus != null) {
      int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      // The float cast keeps the fraction: level 45 at scale 100 gives 45.0, and level 3 at scale
      // 4 gives 75.0.
      return (level * 100) / (float) scale;
    }
    // With no sticky battery broadcast the snapshot reports 0.
    return 0;
  }
  private boolean isBatteryOptimizationEnabled() {
    PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
    if (powerManager != null) {
      // Inverted, because the platform reports whether the app is exempt. Not exempt means
      // optimization applies, which is stored as 1 in coordinate strings.
      return !powerManager.isIgnoringBatteryOptimizations(applicationContext.getPackageName());
    }
    return false;
  }
  private boolean isPowerSaverModeEnabled() {
    PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
    if (powerManager != null) {
      return powerManager.isPowerSaveMode();
    }
    return false;
  }

  @PluginMethod
  public void areLocationPermissionsGranted(PluginCall call) throws JSONException {
    // Above Pie (API 29 and up), background location is a separate permission, so both it and fine
    // location are required. Older versions need only fine location.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
      if (
        ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED ||
        ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
      ) {
        // Only reports the result; nothing here asks the user, so the app must request location
        // permissions itself.
        call.reject("MISSING_PERMISSION");
        return;
      }
    } else {
      if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        call.reject("MISSING_PERMISSION");
        return;
      }
    }
    call.resolve();
  }
  @PluginMethod
  public void areActivityRecognitionPermissionsGranted(PluginCall call) {
    // Activity recognition became a runtime permission in API 29, so older versions resolve at
    // once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
        // The callback is named by string and must match the @PermissionCallback method name
        // exactly, or the result never reaches the call.
        requestPermissionForAlias(ACTIVITY_RECOGNITION, call, "activityRecognitionCallback");
      } else {
        call.resolve();
      }
    } else {
      call.resolve();
    }
  }
  @PermissionCallback
  private void activityRecognitionCallback(PluginCall call) {
    if (getPermissionState(ACTIVITY_RECOGNITION) == PermissionState.GRANTED) {
      call.resolve();
    } else {
      call.reject("ACTIVITY_RECOGNITION_PERMISSION_REQUIRED");
    }
  }

  @PluginMethod
  public void startTracking(PluginCall call) throws JSONException {
    String workplaceId = call.getString("workplaceId");
    String appId = call.getString("appId");
    String submissionId = call.getString("submissionId");
    String submissionReferenceId = call.getString("submissionReferenceId");
    JSONObject fieldConfiguration = call.getObject("fieldConfiguration");
    // fieldConfiguration and its fieldId and autoCompleteDurationInHours must be present; if any
    // is missing, the method throws before anything is written.
    String fieldId = fieldConfiguration.getString("fieldId");
    long autoCompleteDurationInHours = fieldConfiguration.getLong("autoCompleteDurationInHours");
    String trackingId = call.getString("trackingId");
    String accessToken = call.getString("accessToken");
    String dataCenterRegion = call.getString("dataCenterRegion");
    this.logMessage("Start tracking called for workplaceId = " +
      workplaceId +
        " appId = " +
        appId +
        " trackingId = " +
        trackingId +
        " fieldId = " +
        fieldId +
        " submissionId = " +
        submissionId +
        " submissionReferenceId = " +
      submissionReferenceId +
      " autoCompleteDurationInHours = " +
        autoCompleteDurationInHours +
      " dataCenterRegion = " +
      dataCenterRegion
    );

    // One database handle is shared by both inserts below and closed on every exit path of this
    // method.
    SqlHandler sqlHandler = new SqlHandler(applicationContext);
    SQLiteDatabase db = sqlHandler.getWritableDatabase();

    try {
      TrackingStateEntryModel trackingStateEntryModel = new TrackingStateEntryModel();
      trackingStateEntryModel.trackingId = trackingId;
      trackingStateEntryModel.appId = appId;
      trackingStateEntryModel.fieldId = fieldId;
      trackingStateEntryModel.submissionReferenceId = submissionReferenceId;
      trackingStateEntryModel.state = "TRACKING";
      trackingStateEntryModel.startedAt = System.currentTimeMillis();
      // The int 3600 * 1000 is widened to long by the multiplication with the hours. For example,
      // 8 hours adds 28,800,000 ms, so a session started at 1,000,000 stays active until
      // 29,800,000.
      trackingStateEntryModel.activeTill = trackingStateEntryModel.startedAt + (3600 * 1000 * autoCompleteDurationInHours);
      trackingStateEntryModel.workplaceId = workplaceId;
      trackingStateEntryModel.dataCenterRegion = dataCenterRegion;

      long rowId = insertTrackingState(trackingStateEntryModel, db);
      logMessage("Inserted in tracking state " + rowId);
      // insertTrackingState returns -1 both when the insert fails and when it throws, so this
      // check covers both cases.
      if (rowId == -1) {
        db.close();
        sqlHandler.close();
        call.reject("Error Inserting to local db");
        return;
      }
    } catch (Exception e) {
      this.logMessage("Error while creating tracking session entry" + e.getMessage());
      db.close();
      sqlHandler.close();
      call.reject("Error Inserting to local db");
      return;
    }

    try {
      JSONObject startCoordinateJson = call.getObject("coordinate");

      // Rebuilds the start position the app supplied as a platform Location so it can go through
      // the same formatter as device fixes. Every key read here must be present or the catch below
      // rejects the call.
      Location startCoordinate = new Location("gps");
      startCoordinate.setLatitude(startCoordinateJson.getDouble("latitude"));
      startCoordinate.setLongitude(startCoordinateJson.getDouble("longitude"));
      startCoordinate.setSpeed((float) startCoordinateJson.getDouble("speed"));
      startCoordinate.setAccuracy((float) startCoordinateJson.getDouble("accuracy"));
      // createdAt is taken as epoch milliseconds, matching Location.setTime.
      startCoordinate.setTime(startCoordinateJson.getLong("createdAt"));
      logMessage("startCoordinate = " + getCoordinateMetadataString(startCoordinate));

      TrackingDataEntryModel trackingDataEntryModel = new TrackingDataEntryModel();
      trackingDataEntryModel.trackingId = trackingId;
      trackingDataEntryModel.appId = appId;
      trackingDataEntryModel.fieldId = fieldId;
      trackingDataEntryModel.submissionReferenceId = submissionReferenceId;
      trackingDataEntryModel.status = "STARTED";
      trackingDataEntryModel.workplaceId = workplaceId;
      trackingDataEntryModel.dataCenterRegion = dataCenterRegion;
      JSONArray coordinatesArray = new JSONArray();
      // The column holds a JSON array of comma-separated strings; the start entry is its only
      // element.
      coordinatesArray.put(getCoordinateMetadataString(startCoordinate));
      trackingDataEntryModel.coordinates = coordinatesArray.toString();

      long rowId = insertTrackingData(trackingDataEntryModel, db);
      logMessage("Inserted in tracking data " + rowId);

      if (rowId == -1) {
        db.close();
        sqlHandler.close();
        call.reject("Error Inserting to local db");
        return;
      }

      // The sync service is started only after both rows exist, so it has a session and its first
      // point to send.
      startDataSyncService(accessToken);
    } catch (Exception e) {
      this.logMessage("Error while saving current location data entry" + e.getMessage());
      db.close();
      sqlHandler.close();
      call.reject("Error Inserting to local db");
      return;
    }

    // Closed before the location service starts, so this method keeps no open handle once it hands
    // off to the service.
    db.close();
    sqlHandler.close();

    startLocationTrackingService(accessToken);

    call.resolve();
  }

  @PluginMethod
  public void stopTracking(PluginCall call) throws JSONException {
    // Stopping takes the session details from the stored state row rather than from the call, so
    // only the tracking id and token are needed.
    String trackingId = call.getString("trackingId");
    String accessToken = call.getString("accessToken");
    this.logMessage("Stop tracking called for trackingId = " + trackingId);

    SqlHandler sqlHandler = new SqlHandler(applicationContext);
    SQLiteDatabase db = sqlHandler.getWritableDatabase();

    String appId;
    String fieldId;
    String submissionReferenceId;
    Long activeTill;
    String workplaceId;
    String dataCenterRegion;

    try {
      Cursor cursor = db.query("TRACKING_STATE", null, "TRACKING_ID = ?", new String[]{trackingId}, null, null, null);
      // An unknown tracking id resolves instead of rejecting, so a second stop for the same
      // session succeeds quietly.
      if (!cursor.moveToNext()) {
        logMessage("No session with this tracking Id");
        cursor.close();

        db.close();
        sqlHandler.close();

        call.resolve();
        return;
      }

      appId = cursor.getString(cursor.getColumnIndexOrThrow("appId"));
      fieldId = cursor.getString(cursor.getColumnIndexOrThrow("fieldId"));
      submissionReferenceId = cursor.getString(cursor.getColumnIndexOrThrow("submissionReferenceId"));
      activeTill = cursor.getLong(cursor.getColumnIndexOrThrow("activeTill"));
      workplaceId = cursor.getString(cursor.getColumnIndexOrThrow("workplaceId"));
      dataCenterRegion = cursor.getString(cursor.getColumnIndexOrThrow("dataCenterRegion"));
      cursor.close();
    } catch (Exception e) {
      this.logMessage("Error while checking tracking session entry" + e.getMessage());
      call.reject("Error Inserting to local db");
      return;
    }

    Long currentTime = System.currentTimeMillis();

    try {
      TrackingDataEntryModel trackingDataEntryModel = new TrackingDataEntryModel();
      trackingDataEntryModel.trackingId = trackingId;
      trackingDataEntryModel.appId = appId;
      trackingDataEntryModel.fieldId = fieldId;
      trackingDataEntryModel.submissionReferenceId = submissionReferenceId;
      trackingDataEntryModel.status = "STOP_REQUESTED";
      trackingDataEntryModel.workplaceId = workplaceId;
      trackingDataEntryModel.dataCenterRegion = dataCenterRegion;

      // Once the session is past its activeTill, no location is fetched. A single entry with
      // provider "system" is written instead, with fixed values in its first two fields, the
      // current time, accuracy 100, speed 0, and the battery and power values from the last
      // snapshot.
      if (currentTime > activeTill) {
        JSONArray coordinatesArray = new JSONArray();
        // JSON String format -
        //"lat,lng,createdAt,accuracy,speed,provider,battery,isBatteryOptimizedEnabled,isPowerSaver,isSpoof";
        coordinatesArray.put(
          "777," +
            "777," +
            currentTime +
            ",100," +
              "0," +
              "system," +
              (Float.isNaN(batteryPercentage) ? "null" : batteryPercentage) +
              "," +
              (batteryOptimizationEnabled ? "1" : "0") +
              "," +
              (powerSaverModeEnabled ? "1" : "0") +
                "," +
                "0"
        );
        trackingDataEntryModel.coordinates = coordinatesArray.toString();
        // Sync is started only when the final entry was stored.
        long dataInsertRowId = insertTrackingData(trackingDataEntryModel, db);
        if (dataInsertRowId != -1) {
          startDataSyncService(accessToken);
        }
      }
      else {
        // The location fix arrives asynchronously. The state update below runs without waiting for
        // it, and the STOP_REQUESTED row is written later by the listener.
        saveCurrentLocation(trackingDataEntryModel, accessToken);
      }
    } catch (Exception e) {
      this.logMessage("Error while creating tracking data entry" + e.getMessage());
    }

    try {
      ContentValues stateValues = new ContentValues();
      stateValues.put("TRACKING_ID", trackingId);
      stateValues.put("state", "STOPPED");
      // Stores the earlier of the two times. With activeTill 29,800,000, a stop at 30,000,000
      // keeps 29,800,000, and a stop at 10,000,000 stores 10,000,000.
      stateValues.put("activeTill", currentTime > activeTill ? activeTill : currentTime);

      long rowId = db.update("TRACKING_STATE", stateValues, "TRACKING_ID = ?", new String[]{ trackingId });
      if (rowId == -1) {
        this.logMessage("Error while updating tracking state record");
        call.reject("Error Inserting to local db");
        return;
      }

      // Stores the token again and starts the location service if it is not running.
      startLocationTrackingService(accessToken);
    } catch (Exception e) {
      this.logMessage("Error while updating tracking session entry" + e.getMessage());
      call.reject("Error Inserting to local db");
      return;
    }

    db.close();
    sqlHandler.close();
    call.resolve();
  }

  @PluginMethod
  public void getRunningTrackingSessions(PluginCall call) {
    try {
      // Returns every row of TRACKING_STATE, STOPPED sessions included, so the app must filter by
      // state.
      ArrayList<TrackingStateEntryModel> runningTrackingSessions = getRunningTrackingSessions();
      JSObject result = new JSObject();
      // The list is sent as its toString form, built from each entry's toString: a JSON array in a
      // string, which the app parses.
      result.put("runningSessions", runningTrackingSessions.toString());

      call.resolve(result);
    } catch (Exception e) {
      this.logMessage("Error while fetching running sessions from tracking state table" + e.getMessage());
      call.reject("INTERNAL_ERROR");
    }
  }

  @PluginMethod
  public void reportForAppLogs(PluginCall call) throws IOException {
    try {
      String userId = call.getString("userId");
      String reportedAt = call.getString("reportedAt");
      String accessToken = call.getString("accessToken");
      String dataCenterRegion = call.getString("dataCenterRegion");
      // The log directory sits under the app's private files directory. The current production
      // flag picks which server the upload goes to.
      String directory = applicationContext.getFilesDir() + "/logs";
      NorbevanAccessor norbevanAccessor = new NorbevanAccessor(ForegroundService.productionStage, applicationContext);
      norbevanAccessor.uploadLogFiles(userId, directory, reportedAt, accessToken, dataCenterRegion);
      call.resolve();
    } catch (Exception e) {
      logMessage("Error uploading log files: " + e.getMessage());
      call.reject("Failed to upload log files", e);
    }
  }

  @PluginMethod
  public void resumeDataSyncService(PluginCall call) {
    // Refreshes the sync token and starts the sync service only if it is not already running; the
    // call resolves even if the start is refused.
    String accessToken = call.getString("accessToken");
    startDataSyncService(accessToken);
    call.resolve();
  }

  @PluginMethod
  public void isServiceRunning(PluginCall call) {
    // True when the sync service or the internet-wait service is running; LocationTrackingService
    // is not part of this check.
    Boolean serviceRunning = ForegroundService.isRunning() || InternetWaitingService.isRunning();
    JSObject result = new JSObject().put("isServiceRunning", serviceRunning);
    call.resolve(result);
  }

  @PluginMethod
  public void getPendingCounts(PluginCall call) {
    try {
      // Each count opens its own database handle. Pending and failed are split at 10 attempts, so
      // each row falls into exactly one of the two.
      int pendingSubmissionsCount = getPendingSubmissionsCount();
      int pendingFilesCount = getPendingUploadMetaDataCount();

      int failedSubmissionsCount = getFailedSubmissionsCount();
      int failedFilesCount = getFailedUploadMetaDataCount();

      JSObject result = new JSObject();
      result.put("pendingSubmissionsCount", pendingSubmissionsCount);
      result.put("pendingFilesCount", pendingFilesCount);
      result.put("failedSubmissionsCount", failedSubmissionsCount);
      result.put("failedFilesCount", failedFilesCount);

      call.resolve(result);
    } catch (Exception e) {
      this.logMessage("Error while fetching pending count" + e.getMessage());
      call.reject("Error_while_fetching_count", e);
    }
  }

  @PluginMethod
  public void resumeLocationTrackingService(PluginCall call) {
    String accessToken = call.getString("accessToken");
    startLocationTrackingService(accessToken);
    call.resolve();
  }

  @PluginMethod
  public void startFileUpload(PluginCall call) {
    String userId = call.getString("userId");
    String fileName = call.getString("fileName");
    String fileType = call.getString("fileType");
    String accessToken = call.getString("accessToken");
    String workplaceId = call.getString("workplaceId");
    String dataCenterRegion = call.getString("dataCenterRegion");
    logMessage(
      "Start file upload called for " +
        userId +
        " " +
        fileName +
        " " +
        fileType +
        " " +
        workplaceId +
        " " +
        dataCenterRegion
    );

    // Sync is started only after the record is stored, so the service finds the file to upload.
    boolean fileInserted = insertFileToDB(userId, fileName, fileType, workplaceId, dataCenterRegion);
    if (!fileInserted) {
      call.reject("Error Inserting to local db");
    } else {
      startDataSyncService(accessToken);
      call.resolve();
    }
  }

  @PluginMethod
  public void submitOffline(PluginCall call) {
    String payload = call.getString("payload");
    String metaDataString = call.getString("metadata");
    String accessToken = call.getString("accessToken");

    logMessage("submitOffline: " + payload + " metadata: " + metaDataString);

    // The payload is stored as sent; a null metadata string is stored as empty text.
    boolean submissionInserted = insertOfflineSubmissionToDB(payload, metaDataString);
    if (!submissionInserted) {
      logMessage("submitOffline: Failed to save payload" + payload);
      call.reject("Failed to save payload in local sql");
    } else {
      startDataSyncService(accessToken);
      call.resolve();
    }
  }

  @PluginMethod
  public void requestNotificationPermission(PluginCall call) {
    // Posting notifications became a runtime permission in API 33, so older versions resolve at
    // once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        requestPermissionForAlias(PUSH_NOTIFICATIONS, call, "notificationPermissionCallback");
      } else {
        call.resolve();
      }
    } else {
      call.resolve();
    }
  }

  @PermissionCallback
  private void notificationPermissionCallback(PluginCall call) {
    if (getPermissionState(PUSH_NOTIFICATIONS) == PermissionState.GRANTED) {
      call.resolve();
    } else {
      call.reject("PUSH_NOTIFICATIONS_PERMISSION_REQUIRED");
    }
  }

  @PluginMethod
  public void retryFailedUploads(PluginCall call) {
    try {
      // Submissions are reset before upload records. An exception in the first step skips the
      // second, and the call is rejected.
      retryFailedSubmissions();
      retryFailedUploadMetaData();

      call.resolve();
    } catch (Exception e) {
      this.logMessage("Error while updating retry records" + e.getMessage());
      call.reject("Error_while_updating_retry_count", e);
    }
  }

  @PluginMethod
  public void checkBatteryOptimizationStatus(PluginCall call) {
    try {
      PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
      // The result reports whether the app is exempt. True here means optimization is off, the
      // opposite of the batteryOptimizationEnabled field.
      boolean isBatteryOptimized = powerManager.isIgnoringBatteryOptimizations(applicationContext.getPackageName());
      
      JSObject result = new JSObject();
      result.put("isIgnoringBatteryOptimizations", isBatteryOptimized);
      result.put("success", true);
      
      call.resolve(result);
    } catch (Exception e) {
      logMessage("Error checking battery optimization status: " + e.getMessage());
      call.reject("Error checking battery optimization status", e);
    }
  }

  @PluginMethod
  public void checkPowerSaveMode(PluginCall call) {
    try {
      PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
      // A live read, unlike the cached powerSaverModeEnabled field.
      boolean isPowerSaveMode = powerManager.isPowerSaveMode();
      
      JSObject result = new JSObject();
      result.put("isPowerSaveMode", isPowerSaveMode);
      result.put("success", true);
      
      call.resolve(result);
    } catch (Exception e) {
      logMessage("Error checking power save mode: " + e.getMessage());
      call.reject("Error checking power save mode", e);
    }
  }

  private void retryFailedSubmissions() {
    SqlHandler sqlHandler = new SqlHandler(applicationContext);
    SQLiteDatabase db = sqlHandler.getWritableDatabase();

    // Rows at or above 10 attempts count as failed. Resetting them to 0 moves them back into the
    // pending count, so a row with 12 attempts becomes pending with 0.
    String selection = "NUMBER_OF_ATTEMPTS >= ?";
    int failureAttemptThreshold = 10;
    String[] selectionArgs = { Integer.toString(failureAttemptThreshold) };

    ContentValues values = new ContentValues();
    values.put("NUMBER_OF_ATTEMPTS", 0);

    db.update("OFFLINE_SUBMISSIONS", values, selection, selectionArgs);
    db.close();
    sqlHandler.close();
  }

  private void retryFailedUploadMetaData() {
    SqlHandler sqlHandler = new SqlHandler(applicationContext);
    SQLiteDatabase db = sqlHandler.getWritableDatabase();

    // The same reset as for submissions, applied to file-upload records and their UPLOAD_ATTEMPTS
    // column.
    String selection = "UPLOAD_ATTEMPTS >= ?";
    int failureAttemptThreshold = 10;
    String[] selectionArgs = { Integer.toString(failureAttemptThreshold) };

    ContentValues values = new ContentValues();
    values.put("UPLOAD_ATTEMPTS", 0);

    db.update("FILE_UPLOAD_META", values, selection, selectionArgs);
    db.close();
    sqlHandler.close();
  }

  private int getPendingSubmissionsCount() {
    SqlHandler sqlHandler = new SqlHandler(applicationContext);
    SQLiteDatabase db = sqlHandler.getReadableDatabase();
    String query = "NUMBER_OF_ATTEMPTS < ?";
    int failureAttemptThreshold = 10;
    String[] queryParams = { Integer.toString(failureAttemptThreshold) };
    // Loads all matching rows and counts them; the threshold is passed as a bound string argument.
    Cursor cursor = db.query("OFFLINE_SUBMISSIONS", null, query, queryParams, null, null, null);
    int count = cursor.getCount();
    cursor.close();
    db.close();
    return count;
  }

  private int getFailedSubmissionsCount() {
    SqlHandler sqlHandler = new SqlHandler(applicationContext);
    SQLiteDatabase db = sqlHandler.getReadableDatabase();
    String query = "NUMBER_OF_ATTEMPTS >= ?";
    int failureAttemptThreshold = 10;
    String[] queryParams = { Integer.toString(failureAttemptThreshold) };
    Cursor cursor = db.query("OFFLINE_SUBMISSIONS", null, query, queryParams, null, null, null);
    int count = cursor.getCount();
    cursor.close();
    db.close();
    return count;
  }

  private int getPendingUploadMetaDataCount() {
    SqlHandler sqlHandler = new SqlHandler(applicationContext);
    SQLiteDatabase db = sqlHandler.getReadableDatabase();
    String query = "UPLOAD_ATTEMPTS < ?";
    int failureAttemptThreshold = 10;
    String[] queryParams = { Integer.toString(failureAttemptThreshold) };
    Cursor cursor = db.query("FILE_UPLOAD_META", null, query, queryParams, null, null, null);
    int count = cursor.getCount();
    cursor.close();
    db.close();
    return count;
  }
  private int getFailedUploadMetaDataCount() {
    SqlHandler sqlHandler = new SqlHandler(applicationContext);
    SQLiteDatabase db = sqlHandler.getReadableDatabase();
    String query = "UPLOAD_ATTEMPTS >= ?";
    int failureAttemptThreshold = 10;
    String[] queryParams = { Integer.toString(failureAttemptThreshold) };
    Cursor cursor = db.query("FILE_UPLOAD_META", null, query, queryParams, null, null, null);
    int count = cursor.getCount();
    cursor.close();
    db.close();
    return count;
  }

  // A new upload record starts with 0 attempts, sequence 0 and no upload id, so the sync service
  // treats it as never started.
  private boolean insertFileToDB(String userId, String fileName, String fileType, String workplaceId, String dataCenterRegion) {
    try {
      SqlHandler sqlHandler = new SqlHandler(applicationContext);
      SQLiteDatabase db = sqlHandler.getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put("FILE_NAME", fileName);
      values.put("UPLOAD_ATTEMPTS", 0);
      values.put("UPLOAD_SEQUENCE", 0);
      values.put("USER_ID", userId);
      values.put("FILE_TYPE", fileType);
      values.put("UPLOAD_ID", (String) null);
      values.put("WORKPLACE_ID", workplaceId);
      values.put("DATA_CENTER_REGION", dataCenterRegion);

      // insert returns -1 when the row could not be written, which is turned into false.
      long rowId = db.insert("FILE_UPLOAD_META", null, values);
      sqlHandler.close();
      db.close();

      if (rowId == -1) {
        return false;
      }
    } catch (Exception e) {
      this.logMessage("Error while inserting file to sql db " + e.getMessage());
      return false;
    }
    return true;
  }

  private boolean insertOfflineSubmissionToDB(String payload, String metaDataString) {
    try {
      // Null metadata becomes an empty string so the column always gets a value.
      String metaData = (metaDataString == null) ? "" : metaDataString;
      SqlHandler sqlHandler = new SqlHandler(applicationContext);
      SQLiteDatabase db = sqlHandler.getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put("PAYLOAD", payload);
      values.put("_id", (String) null);
      values.put("NUMBER_OF_ATTEMPTS", 0);
      values.put("META_DATA", metaData);
      long rowId = db.insert("OFFLINE_SUBMISSIONS", null, values);
      sqlHandler.close();
      db.close();

      if (rowId == -1) {
        return false;
      }
    } catch (Exception e) {
      this.logMessage("Error while inserting submission in sql db " + e.getMessage());
      return false;
    }
    return true;
  }

  private ArrayList<TrackingStateEntryModel> getRunningTrackingSessions() {
    SqlHandler sqlHandler = new SqlHandler(applicationContext);
    SQLiteDatabase db = sqlHandler.getReadableDatabase();

    // No selection, so every session row is read regardless of state.
    Cursor cursor = db.query("TRACKING_STATE", null, null, null, null, null, null);

    ArrayList<TrackingStateEntryModel> result = new ArrayList<>();

    logMessage("Running tracking sessions");
    while (cursor.moveToNext()) {
      TrackingStateEntryModel trackingStateEntry = new TrackingStateEntryModel();
      trackingStateEntry.trackingId = cursor.getString(cursor.getColumnIndexOrThrow("TRACKING_ID"));
      trackingStateEntry.appId = cursor.getString(cursor.getColumnIndexOrThrow("appId"));
      trackingStateEntry.fieldId = cursor.getString(cursor.getColumnIndexOrThrow("fieldId"));
      trackingStateEntry.submissionReferenceId = cursor.getString(cursor.getColumnIndexOrThrow("submissionReferenceId"));
      // workplaceId and dataCenterRegion are not read here, so the returned entries leave them
      // unset.
      trackingStateEntry.activeTill = cursor.getLong(cursor.getColumnIndexOrThrow("activeTill"));
      trackingStateEntry.startedAt = cursor.getLong(cursor.getColumnIndexOrThrow("startedAt"));
      trackingStateEntry.state = cursor.getString(cursor.getColumnIndexOrThrow("state"));

      logMessage(
        trackingStateEntry.trackingId +
          " " +
          trackingStateEntry.appId +
          " " +
          trackingStateEntry.fieldId +
          " " +
          trackingStateEntry.submissionReferenceId +
          " " +
          trackingStateEntry.activeTill +
          " " +
          trackingStateEntry.state
      );

      result.add(trackingStateEntry);
    }

    cursor.close();
    db.close();
    sqlHandler.close();

    return result;
  }

  // Needs fine location only. Without it nothing starts and the caller is not told.
  private void startLocationTrackingService(String accessToken) {
    int locationAccessPermissionStatus = ContextCompat.checkSelfPermission(
      applicationContext,
      android.Manifest.permission.ACCESS_FINE_LOCATION
    );

    if (locationAccessPermissionStatus == PackageManager.PERMISSION_GRANTED) {
      // The token is set before the running check, so a service that is already running still gets
      // the newest token.
      LocationTrackingService.setAccessToken(accessToken);
      if (!LocationTrackingService.isRunning()) {
        logMessage("Starting tracking service");
        Intent trackingServiceIntent = new Intent(applicationContext, LocationTrackingService.class);
        // From API 26 a background start must go through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          applicationContext.startForegroundService(trackingServiceIntent);
        } else {
          applicationContext.startService(trackingServiceIntent);
        }
      }
    }
  }

  // As with location tracking, the token is stored first so it is replaced even when no new start
  // happens.
  private void startDataSyncService(String accessToken) {
    ForegroundService.setAccessToken(accessToken);
    if (!ForegroundService.isRunning()) {
      logMessage("Starting sync data foreground service");
      Intent serviceIntent = new Intent(applicationContext, ForegroundService.class);
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          applicationContext.startForegroundService(serviceIntent);
        } else {
          applicationContext.startService(serviceIntent);
        }
      } catch (ForegroundServiceStartNotAllowedException ex) {
        logMessage("ForegroundServiceStartNotAllowedException: " + ex.getMessage());
        Intent launchIntent = applicationContext.getPackageManager().getLaunchIntentForPackage(applicationContext.getPackageName());
        // Not ongoing and auto-cancelled, so the user can dismiss it or it disappears after a tap.
        showNotification(DATA_SYNC_FAILED_NOTIFICATION_ID, launchIntent, "Data sync failed", "Please relaunch the app", false);
      } catch (Exception e) {
        logMessage("Error starting data sync service: " + e.getMessage());

      }
    }
  }

  // message must be non-null. An empty message leaves the notification with a title only.
  void showNotification(int notificationId, Intent intent, String title, String message, Boolean isOngoing) {
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras on
    // each call. FLAG_IMMUTABLE is required when targeting API 31 and up.
    PendingIntent contentIntent = PendingIntent.getActivity(
      applicationContext,
      0,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
      applicationContext,
      CHANNEL_ID
    )
      .setContentTitle(title)
      .setSmallIcon(R.drawable.ic_notification_icon)
      .setColor(ContextCompat.getColor(applicationContext, R.color.notificationColor))
      .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
      .setContentIntent(contentIntent)
      .setAutoCancel(true)
      .setOngoing(isOngoing);

    if (!message.isEmpty()) {
      notificationBuilder.setContentText(message);
    }

    NotificationManager notificationManager = (NotificationManager) applicationContext
      .getSystemService(Context.NOTIFICATION_SERVICE);

    notificationManager.notify(notificationId, notificationBuilder.build());
  }

  // Writes to TRACKING_DATA, whose columns are upper-case, unlike the camelCase TRACKING_STATE
  // columns. Returns -1 on both a failed insert and an exception, so callers check a single value.
  private long insertTrackingData(TrackingDataEntryModel trackingDataEntry, SQLiteDatabase db) {
    try {
      ContentValues values = new ContentValues();
      values.put("_id", (String) null);
      values.put("TRACKING_ID", trackingDataEntry.trackingId);
      values.put("APP_ID", trackingDataEntry.appId);
      values.put("FIELD_ID", trackingDataEntry.fieldId);
      values.put("SUBMISSION_REFERENCE_ID", trackingDataEntry.submissionReferenceId);
      values.put("COORDINATES", trackingDataEntry.coordinates);
      values.put("STATUS", trackingDataEntry.status);
      values.put("WORKPLACE_ID", trackingDataEntry.workplaceId);
      values.put("DATA_CENTER_REGION", trackingDataEntry.dataCenterRegion);

      long rowId = db.insert("TRACKING_DATA", null, values);
      logMessage("Successfully inserted in tracking data table: " + rowId);
      return rowId;
    } catch (Exception e) {
      this.logMessage("Error while inserting in tracking data table: " + e.getMessage());
      return -1;
    }
  }

  // The TRACKING_STATE column names written here are the same camelCase names that stopTracking
  // and getRunningTrackingSessions read back.
  private long insertTrackingState(TrackingStateEntryModel trackingStateEntry, SQLiteDatabase db) {
    try {
      ContentValues values = new ContentValues();
      values.put("TRACKING_ID", trackingStateEntry.trackingId);
      values.put("appId", trackingStateEntry.appId);
      values.put("fieldId", trackingStateEntry.fieldId);
      values.put("submissionReferenceId", trackingStateEntry.submissionReferenceId);
      values.put("state", trackingStateEntry.state);
      values.put("activeTill", trackingStateEntry.activeTill);
      values.put("startedAt", trackingStateEntry.startedAt);
      values.put("workplaceId", trackingStateEntry.workplaceId);
      values.put("dataCenterRegion", trackingStateEntry.dataCenterRegion);

      long rowId = db.insert("TRACKING_STATE", null, values);
      logMessage("Successfully inserted in tracking data table: " + rowId);
      return rowId;
    } catch (Exception e) {
      this.logMessage("Error while inserting in tracking state table: " + e.getMessage());
      return -1;
    }
  }

  private void saveCurrentLocation(TrackingDataEntryModel trackingDataEntry, String accessToken) {

    try {
      FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(applicationContext);
      // Returns with no entry written when neither fine nor coarse location is granted, so
      // stopTracking then records no final point.
      if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          return;
      }

      // Requests one fresh fix with no cancellation token. The listener opens its own database
      // handle rather than using the caller's, which stopTracking closes after this method
      // returns.
      fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).addOnCompleteListener(task -> {
          if (task.isSuccessful() && task.getResult() != null) {
          Location currentLocation = task.getResult();

          logMessage("Loc " + getCoordinateMetadataString(currentLocation));

          JSONArray coordinatesArray = new JSONArray();
          coordinatesArray.put(getCoordinateMetadataString(currentLocation));
          trackingDataEntry.coordinates = coordinatesArray.toString();

          SqlHandler sqlHandler = new SqlHandler(applicationContext);
          SQLiteDatabase db = sqlHandler.getWritableDatabase();

          long rowId = insertTrackingData(trackingDataEntry, db);

          db.close();
          sqlHandler.close();

          // A failed insert ends the listener without starting sync.
          if (rowId == -1) {
            return;
          }

          startDataSyncService(accessToken);
        } else {
          // A failed or empty fix is logged to logcat only, not to LoggingService, and no data row
          // is written.
          Log.w(TAG, "Failed to get current location.");
        }
      });
    } catch (Exception e) {
      this.logMessage("Error while fetching current location" + e.getMessage());
    }
  }

  // Builds the ten-field comma string described in stopTracking. It refreshes the device snapshot
  // first, so each entry carries current battery and power values.
  private String getCoordinateMetadataString(Location coordinate) {
    updateDeviceStatus();

    // A zero latitude, longitude or time is written as "null", and so is an accuracy or speed that
    // is NaN.
    String latitude = coordinate.getLatitude() != 0 ? String.valueOf(coordinate.getLatitude()) : "null";
    String longitude = coordinate.getLongitude() != 0.00 ? String.valueOf(coordinate.getLongitude()) : "null";
    String time = coordinate.getTime() != 0 ? String.valueOf(coordinate.getTime()) : "null";
    String accuracy = !Float.isNaN(coordinate.getAccuracy()) ? String.valueOf(coordinate.getAccuracy()) : "null";
    String speed = !Float.isNaN(coordinate.getSpeed()) ? String.valueOf(coordinate.getSpeed()) : "null";

    // The provider is always written as "fused", even for the start coordinate built with provider
    // "gps". For example, latitude 12.5, longitude 77.1, time 1000, accuracy 5.0, speed 0.0 and
    // battery 80.0 with optimization on and power saver off give
    // "12.5,77.1,1000,5.0,0.0,fused,80.0,1,0,0".
    return latitude +
            "," +
            longitude +
            "," +
            time +
            "," +
            accuracy +
            "," +
            speed +
            "," +
      "fused" +
      "," +
            (Float.isNaN(batteryPercentage) ? "null" : batteryPercentage) +
            "," +
            (batteryOptimizationEnabled ? "1" : "0") +
            "," +
            (powerSaverModeEnabled ? "1" : "0") +
            "," +
            "0";
  }

  // Writes each message to logcat and to the LoggingService. Any exception from logging is caught
  // and written to logcat, so logging never throws to the caller.
  private void logMessage(String message) {
    try {
      Log.d(TAG, "NorbevanOfflineService: " + message);
      LoggingService logger = LoggingService.getInstance(applicationContext);
      logger.log(Log.DEBUG, TAG, message);
    } catch (Exception e) {
      Log.d(TAG, "NorbevanOfflineService: " + e.getMessage());
    }
  }
}
