/*
 * Runs a foreground Android service that gathers device locations and writes them, per active
 * tracking session, into a local SQLite database, then enqueues a background sync job. GPS
 * listener callbacks, one-shot current-location requests and memory or provider events push
 * Location objects into one concurrent queue on the main thread. These are either real fixes or
 * marker locations whose coordinates lie outside the valid latitude range. A single static Timer
 * runs two tasks on its own thread. One refreshes battery, power and GPS-signal readings every ten
 * minutes; the other drains the queue every thirty seconds, splits the fixes among the rows of
 * TRACKING_STATE by time window, inserts TRACKING_DATA rows and stops the service once no session
 * remains.
 */
package com.norbevan.offlineservices;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * Started-only service: onCreate promotes it to the foreground and starts the listeners and timer
 * tasks, and onDestroy undoes each of these steps.
 */
public class LocationTrackingService extends Service {

    private static final String TAG = "IONIC_PLUGIN";
    /**
     * One channel serves the foreground notification and every notification posted through
     * showNotification.
     */
    private static final String CHANNEL_ID = "NorbevanLocationTrackingServiceChannel";
    private static final String NOTIFICATION_TITLE = "Live tracking in progress";
    /**
     * Shared by the foreground notification and the provider enabled/disabled notifications, so
     * those replace the foreground notification's content rather than adding a new entry.
     */
    private static final int TRACKING_IN_PROGRESS_NOTIFICATION_ID = 11;
    private static final int LOW_MEMORY_NOTIFICATION_ID = 12;
    private static final int LOCATION_TRACKING_FAILED_NOTIFICATION_ID = 13;
    /**
     * Minimum time between GPS listener updates: 5,000 ms, i.e. 5 seconds.
     */
    private static final Integer MINIMUM_TIME_IN_MILLISECONDS = 5000;
    /**
     * Minimum distance in metres between GPS listener updates.
     */
    private static final Integer MINIMUM_DISTANCE_IN_METERS = 20;
    /**
     * Held for the whole of each SaveToDbTask run, so one database pass finishes before another
     * can begin.
     */
    private static final Object dbLock = new Object();
    /**
     * Assigned in startLocationManagerLocationUpdates whatever permissions are held; onDestroy and
     * getCurrentLocation use it afterwards.
     */
    public LocationManager locationManager;
    /**
     * Static, so all instances share one Timer; onCreate schedules the tasks only while it is
     * null, and onDestroy cancels it and sets it back to null.
     */
    private static Timer timer;
    public LocationListener locationListener;
    /**
     * Level times 100 divided by scale, refreshed by GetDeviceStatusTask; NaN if both readings are
     * 0.
     */
    private float batteryPercentage;
    private boolean powerSaverModeEnabled;
    private boolean batteryOptimizationEnabled;
    /**
     * Set to the current time in onCreate and to each fix's own time afterwards; SaveToDbTask
     * requests a one-shot fix when this is more than one minute old.
     */
    private long lastLocationFetchTimestamp;
    /**
     * Set true at the very start of onCreate, before the foreground start can fail, and false in
     * onDestroy.
     */
    public static boolean isRunning = false;

    private FusedLocationProviderClient fusedLocationClient;
    private ActivityRecognitionClient activityRecognitionClient;
    /**
     * Static and false by default, so getCurrentLocation does nothing until
     * updateDeviceMovementState sets it true.
     */
    private static boolean isDeviceMoving = false;
    private LocationCallback locationCallback;
    /**
     * Filled by main-thread callbacks and drained by the Timer thread, hence a concurrent queue.
     */
    private Queue<Location> locationData = new ConcurrentLinkedQueue<>();
    /**
     * Static, so it survives across service instances in one process; read when scheduling the
     * checker alarm and when building the sync request.
     */
    private static String accessToken = "";
    private Context context;
    /**
     * Partial wake lock taken in onCreate with no timeout and released only in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    private GnssStatus.Callback gnssStatusCallback;
    /**
     * Snapshot copied from currentGpsSignalStrength every ten minutes; this is the value written
     * into coordinate strings.
     */
    private int gpsSignalStrength = 0; // 0: no signal, 1: poor, 2: weak, 3: good, 4: excellent
    /**
     * Written by the GNSS callback on the main thread each time satellite status changes.
     */
    private int currentGpsSignalStrength = 0;

    /**
     * Order matters here: wake lock, notification channel, foreground start, then timers, and
     * activity recognition last. Any failure to go foreground stops the service before the timers
     * and listeners are started.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is kept because the timer tasks and callbacks use it long after
        // this call.
        context = getApplicationContext();
        logMessage("Service created");
        isRunning = true;
        // Taken before the foreground attempt, so an early return still leaves the lock for
        // onDestroy to release.
        acquireWakeLock();
        // Notification channels exist only from API 26, and on those versions a notification needs
        // its channel to be created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Norbevan Location Tracking Service Channel",
                    NotificationManager.IMPORTANCE_HIGH
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
        // Tapping the ongoing notification opens the app's launch activity; FLAG_IMMUTABLE fixes
        // the intent's contents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(NOTIFICATION_TITLE)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(getResources().getColor(R.color.notificationColor, getTheme()))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
        try {
            // Start the service in the foreground if allowed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {  // API level 29
                // From API 29 the location service type must be declared, which matches
                // FOREGROUND_SERVICE_TYPE_LOCATION here.
                startForeground(TRACKING_IN_PROGRESS_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(TRACKING_IN_PROGRESS_NOTIFICATION_ID, notification);
            }
        } catch (ForegroundServiceStartNotAllowedException e) {
            // The system refused the foreground start, for example when the start came from the
            // background; the user is asked to reopen the app instead.
            logMessage("ForegroundServiceStartNotAllowedException in onCreate: " + e.getMessage());
            // Service does not have necessary permission to launch a foreground service
            stopSelf();
            Intent showIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            String notificationText = "Please relaunch the app";
            String notificationTitle = "Location tracking failed";
            showNotification(LOCATION_TRACKING_FAILED_NOTIFICATION_ID, showIntent, notificationTitle, notificationText, false);
            return; // Don't proceed with timer operations
        } catch (Exception e) {
            logMessage("Error starting foreground service: " + e.getMessage());
            stopSelf();
            return; // Don't proceed with further operations
        }
        // Starts the staleness clock at creation, so SaveToDbTask requests no one-shot fix during
        // the first minute.
        lastLocationFetchTimestamp = System.currentTimeMillis();

        try {
            startLocationManagerLocationUpdates();
            // Only the first instance schedules tasks; a recreated service while the static timer
            // still exists reuses the running schedule.
            if (timer == null) {
                timer = new Timer();
                GetDeviceStatusTask getDeviceStatusTask = new GetDeviceStatusTask();
                // Battery, power and signal readings: first run at once, then every 600,000 ms (10
                // minutes).
                timer.schedule(getDeviceStatusTask, 0, 10 * 60 * 1000);
                SaveToDbTask saveToDbTask = new SaveToDbTask();
                // Queue drain and database write: first run after 30 s, then every 30 s; both
                // tasks share the single Timer thread, so they never run at the same time.
                timer.schedule(saveToDbTask, 30000, 30000);
            }
            // Scheduled with whatever token is set now, which may still be the empty default.
            AlarmUtils.scheduleInexactRepeatingAlarm(this, accessToken);
        } catch(SecurityException ex) {
            logMessage("Failed to request for location manager location updates: " + ex.getMessage());
        } catch(IllegalArgumentException ex) {
            logMessage("Illegal argument " + ex.getMessage());
        } catch(Exception ex) {
            logMessage("Failed while location manager instance" + ex.getMessage());
        }

        // The client is created even if the location setup above failed, so activity transitions
        // are still requested.
        activityRecognitionClient = ActivityRecognition.getClient(this);
        startActivityRecognition();
    }

    /**
     * START_STICKY makes the system recreate the service after it is killed, delivering a null
     * intent, which the null check below handles.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A service that was killed lost its token: the service checker alarm brings it back, and
        // gets it again in place of the empty one that onCreate scheduled.
        if (TextUtils.isEmpty(accessToken) && intent != null && intent.hasExtra(AlarmUtils.ACCESS_TOKEN_EXTRA)) {
            accessToken = intent.getStringExtra(AlarmUtils.ACCESS_TOKEN_EXTRA);
            AlarmUtils.scheduleInexactRepeatingAlarm(this, accessToken);
        }
        return START_STICKY;
    }

    /**
     * Queues a marker location with both coordinates set to 703 and the current time, so
     * SaveToDbTask records the low-memory event in any session whose window covers it.
     */
    @Override
    public void onLowMemory() {
        Location location = new Location("gps");
        location.setLatitude(703.0);
        location.setLongitude(703.0);
        location.setTime(System.currentTimeMillis());
        location.setAccuracy(100f);
        location.setSpeed(0f);
        locationData.add(location);
        logMessage("ON_LOW_MEMORY");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // Hiding the app's screens is no memory pressure, so it gets neither marker nor warning.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            super.onTrimMemory(level);
            return;
        }
        // The 704 marker is added for every other trim level, so the warning notification is
        // re-posted under the same id on each call.
        Location location = new Location("gps");
        location.setLatitude(704.0);
        location.setLongitude(704.0);
        location.setTime(System.currentTimeMillis());
        location.setAccuracy(100f);
        location.setSpeed(0f);
        locationData.add(location);
        logMessage("ON_TRIM_MEMORY");

        Intent showIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String notificationText = "This may stop the live tracking. Tap to resume.";
        String notificationTitle = "Phone is running out of memory";
        showNotification(LOW_MEMORY_NOTIFICATION_ID, showIntent, notificationTitle, notificationText, false);
        super.onTrimMemory(level);
    }

    /**
     * Undoes onCreate: cancels the checker alarm and the timer, removes the listeners, releases
     * the wake lock and removes activity transition updates.
     */
    @Override
    public void onDestroy() {
        logMessage("Service destroyed");
        isRunning = false;
        // Alarm, timer and listener removal share one try, so a failure here is logged and does
        // not skip the wake lock release and activity recognition removal below.
        try {
            logMessage("Cancelling service checker alarm");
            AlarmUtils.cancelAlarm(this);
            logMessage("Cancelling timers");
            if(timer != null) {
                timer.cancel();
                timer = null;
            }
            logMessage("Stopping location updates listener");
            // This also runs when onCreate returned early and locationManager was never set; any
            // exception lands in the catch below.
            locationManager.removeUpdates(locationListener);

            // Unregister GNSS status callback
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && gnssStatusCallback != null) {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            }
        }catch(Exception ex) {
            logMessage("Error while closing location updates" + ex.getMessage());
        }
        releaseWakeLock();

        // Stop activity recognition
        if (activityRecognitionClient != null) {
            // Built exactly as in startActivityRecognition (same receiver, request code 0, same
            // flags) so the system matches it to the registered PendingIntent.
            Intent intent = new Intent(this, ActivityTransitionReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            activityRecognitionClient.removeActivityTransitionUpdates(pendingIntent)
                    .addOnSuccessListener(aVoid -> logMessage("Activity transition updates removed successfully"))
                    .addOnFailureListener(e -> logMessage("Failed to remove activity transition updates: " + e.getMessage()));
        }

        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("MissingPermission")
    private void startLocationManagerLocationUpdates() {
        // Also kept without fine location: getCurrentLocation uses it with coarse location alone.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without fine location no listener or GNSS callback is registered; the service then gets
        // locations only from getCurrentLocation and the marker events.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ) {

            // Define a listener that responds to location updates
            locationListener = new LocationListener() {
                // Runs on the main thread, because the listener is registered from onCreate and so
                // uses the main looper.
                public void onLocationChanged(Location location) {
                    logMessage("LastLocation: gps " + location);
                    // Called when a new location is found by the GPS provider.
                    if(location != null) {
                        locationData.add(location);
                        // Uses the fix's own time, not the system clock, for the staleness check
                        // in SaveToDbTask.
                        lastLocationFetchTimestamp = location.getTime();
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                    logMessage("onStatusChanged" + provider + status + extras);
                }

                // Queues a 701 marker with the current time and restores the plain tracking
                // notification, with no text and marked ongoing.
                public void onProviderEnabled(String provider) {
                    Location location = new Location("gps");
                    location.setLatitude(701.0);
                    location.setLongitude(701.0);
                    location.setTime(System.currentTimeMillis());
                    location.setAccuracy(100f);
                    location.setSpeed(0f);
                    locationData.add(location);
                    logMessage("GPS enabled");
                    Intent showIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    showNotification(TRACKING_IN_PROGRESS_NOTIFICATION_ID, showIntent, NOTIFICATION_TITLE, "", true);
                    // Called when the location provider is enabled by the user.
                }

                // Queues a 702 marker and replaces the tracking notification with one that opens
                // the system location settings.
                public void onProviderDisabled(String provider) {
                    Location location = new Location("gps");
                    location.setLatitude(702.0);
                    location.setLongitude(702.0);
                    location.setTime(System.currentTimeMillis());
                    location.setAccuracy(100f);
                    location.setSpeed(0f);
                    locationData.add(location);
                    logMessage("GPS disabled");
                    // Called when the location provider is disabled by the user.

                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    showNotification(TRACKING_IN_PROGRESS_NOTIFICATION_ID, intent, "Live tracking stopped", "Location is disabled. Click here to enable location.", true);
                }

            };
            // GPS provider only; updates come at most every 5 s and only after at least 20 m of
            // movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_IN_MILLISECONDS, MINIMUM_DISTANCE_IN_METERS, locationListener);

            // Register GNSS status callback for API 24+ (Android 7.0)
            registerGnssStatusCallback();
        }
    }

    @SuppressLint("MissingPermission")
    private void startFusedLocationProviderLocationUpdates() {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ) {

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                    .setSmallestDisplacement(MINIMUM_DISTANCE_IN_METERS)
                    .setFastestInterval(MINIMUM_TIME_IN_MILLISECONDS)
                    .setInterval(MINIMUM_TIME_IN_MILLISECONDS * 10);

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    for (Location location : locationResult.getLocations()) {
                        logMessage("LastLocation: gps " + location);
                        if(location != null) {
                            locationData.add(location);
                            lastLocationFetchTimestamp = location.getTime();
                        }
                    }
                }
            };

            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
    }

    private boolean isBatteryOptimizationEnabled() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            return !powerManager.isIgnoringBatteryOptimizations(getPackageName());
        }
        return false;
    }

    private boolean isPowerSaverModeEnabled() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            return powerManager.isPowerSaveMode();
        }
        return false;
    }

    @SuppressLint({"SwitchIntDef", "MissingPermission"})
    private void registerGnssStatusCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && locationManager != null) {
            try {
                gnssStatusCallback = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        int usedSatellites = 0;
                        float totalSignalStrength = 0;

                        // Only satellites used in the current fix count toward the average.
                        for (int i = 0; i < status.getSatelliteCount(); i++) {
                            if (status.usedInFix(i)) {
                                usedSatellites++;
                                totalSignalStrength += status.getCn0DbHz(i); // Carrier-to-noise ratio in dB-Hz
                            }
                        }

                        if (usedSatellites > 0) {
                            // Example: two satellites in the fix at 28 and 34 dB-Hz give 31, which
                            // falls in the 30 to 35 band and maps to level 3.
                            float averageSignalStrength = totalSignalStrength / usedSatellites;

                            // Map signal strength to level
                            if (averageSignalStrength < 20) {
                                currentGpsSignalStrength = 0; // No signal or very weak
                            } else if (averageSignalStrength < 25) {
                                currentGpsSignalStrength = 1; // Poor signal
                            } else if (averageSignalStrength < 30) {
                                currentGpsSignalStrength = 2; // Weak signal
                            } else if (averageSignalStrength < 35) {
                                currentGpsSignalStrength = 3; // Good signal
                            } else {
                                currentGpsSignalStrength = 4; // Excellent signal
                            }
                        } else {
                            currentGpsSignalStrength = 0; // No satellites used in fix
                        }
                    }
                };

                // Callbacks arrive on the main thread through this handler.
                Handler handler = new Handler(Looper.getMainLooper());
                locationManager.registerGnssStatusCallback(gnssStatusCallback, handler);
                logMessage("GNSS status callback registered successfully");
            } catch (SecurityException e) {
                logMessage("Failed to register GNSS status callback: " + e.getMessage());
                currentGpsSignalStrength = 0; // Set signal level to 0 in case of an exception
            }
        }else {
            currentGpsSignalStrength = 0; // Or set to a default value if GNSS is not supported
        }
    }

    /**
     * Posts or replaces the notification with the given id. Callers pass an empty string, not
     * null, to leave the text out, because isEmpty is called on it.
     */
    void showNotification(int notificationId, Intent showIntent, String notificationTitle, String notificationText, Boolean ongoing) {
        // Request code 0 with FLAG_UPDATE_CURRENT; a later call with an equal intent updates this
        // PendingIntent rather than creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(notificationTitle)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(getResources().getColor(R.color.notificationColor, getTheme()))
                .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(ongoing);
        if(!notificationText.isEmpty()) {
            builder.setContentText(notificationText);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * One-shot GPS fix, requested only when fine or coarse permission is held, the device is
     * marked moving, and the API level is 30 or higher; otherwise it returns without doing
     * anything.
     */
    private void getCurrentLocation() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return; // Consider logging this event
        }
        if(isDeviceMoving){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The consumer runs on the main executor; a null result, meaning no fix was
                // obtained, adds nothing.
                locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, getMainExecutor(), new Consumer<Location>() {
                    @Override
                    public void accept(Location location) {
                        if (location != null) {
                            locationData.add(location);
                            lastLocationFetchTimestamp = location.getTime();
                            /**
                             * Adding a dummy location to mark that, since last location instance, this current location is
                             * fetched with current location API
                             */
                            Location dummyLocation = new Location("gps");
                            dummyLocation.setLatitude(707.0);
                            dummyLocation.setLongitude(707.0);
                            // Example: a fix at time 10,000 gets a 707 marker timed 9,999, so in
                            // time order the marker sits just before the fix it tags.
                            dummyLocation.setTime(location.getTime() - 1);
                            dummyLocation.setAccuracy(100f);
                            dummyLocation.setSpeed(0f);
                            locationData.add(dummyLocation);
                        }
                    }
                });
            }
        }
    }

    /**
     * Loads every row of TRACKING_STATE, whatever its state column holds, and treats each one as a
     * session; an empty table gives an empty list.
     */
    private ArrayList<TrackingStateEntryModel> getRunningTrackingSessions(SQLiteDatabase sqLiteDatabase) {
        String table = "TRACKING_STATE";
        String[] columns = null;              // Retrieve all columns
        String selection = null;              // No specific selection
        String[] selectionArgs = null;        // No selection arguments
        String groupBy = null;                // No GROUP BY clause
        String having = null;                 // No HAVING clause
        String orderBy = null;

        Cursor cursor = sqLiteDatabase.query(
                table,
                columns,
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy
        );
        ArrayList<TrackingStateEntryModel> data = new ArrayList<>();
        logMessage("Running sessions");
        // getColumnIndexOrThrow throws if any named column is missing from the table.
        while (cursor.moveToNext()) {
            // Retrieve values from the current row
            TrackingStateEntryModel entry = new TrackingStateEntryModel();
            entry.trackingId = cursor.getString(cursor.getColumnIndexOrThrow("TRACKING_ID"));
            entry.appId = cursor.getString(cursor.getColumnIndexOrThrow("appId"));
            entry.fieldId = cursor.getString(cursor.getColumnIndexOrThrow("fieldId"));
            entry.submissionReferenceId = cursor.getString(cursor.getColumnIndexOrThrow("submissionReferenceId"));
            entry.activeTill = cursor.getLong(cursor.getColumnIndexOrThrow("activeTill"));
            entry.startedAt = cursor.getLong(cursor.getColumnIndexOrThrow("startedAt"));
            entry.state = cursor.getString(cursor.getColumnIndexOrThrow("state"));
            entry.workplaceId = cursor.getString(cursor.getColumnIndexOrThrow("workplaceId"));
            entry.dataCenterRegion = cursor.getString(cursor.getColumnIndexOrThrow("dataCenterRegion"));
            logMessage(entry.trackingId + " " + entry.appId + " " +
                    entry.fieldId + " " + entry.submissionReferenceId + " " +
                    entry.activeTill + " " + entry.state + " " +
                    entry.workplaceId + " " + entry.dataCenterRegion);
            data.add(entry);
        }
        cursor.close();
        return data;
    }

    /**
     * Adds one TRACKING_DATA row; exceptions are caught and logged, so a failed insert does not
     * end the task run.
     */
    private void insertTrackingData(TrackingDataEntryModel trackingData, SQLiteDatabase sqLiteDatabase) {
        try {
            ContentValues values = new ContentValues();
            // A null _id leaves the row id to SQLite.
            values.putNull("_id");
            values.put("TRACKING_ID", trackingData.trackingId);
            values.put("APP_ID", trackingData.appId);
            values.put("FIELD_ID", trackingData.fieldId);
            values.put("SUBMISSION_REFERENCE_ID", trackingData.submissionReferenceId);
            values.put("COORDINATES", trackingData.coordinates);
            values.put("STATUS", trackingData.status);
            values.put("WORKPLACE_ID", trackingData.workplaceId);
            values.put("DATA_CENTER_REGION", trackingData.dataCenterRegion);
            // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a failed insert
            // shows up in the log as -1.
            long result = sqLiteDatabase.insert("TRACKING_DATA", null, values);
            logMessage("Successfully inserted in tracking data: " + result);
        } catch (Exception e) {
            logMessage("Error while inserting in tracking data " + e.getMessage());
        }
    }

    private void deleteTrackingStateEntry(String trackingId, SQLiteDatabase sqLiteDatabase) {
        logMessage("Deleting tracking state entry for tracking id " + trackingId);
        String selection = "TRACKING_ID = ?";
        // String concatenation turns a null trackingId into the literal "null".
        String[] selectionArgs = { "" + trackingId };

        int deletedRows = sqLiteDatabase.delete(
                "TRACKING_STATE",
                selection,
                selectionArgs
        );
        logMessage("Successfully deleted from tracking state entry: " + deletedRows);
    }

    /**
     * Enqueues a new one-time sync request on each call, passing the current static token as input
     * data.
     */
    private void startDataSyncService() {
        Data inputData = new Data.Builder()
                .putString("accessToken", accessToken)
                .build();

        OneTimeWorkRequest dataSyncWorkRequest =
                new OneTimeWorkRequest.Builder(DataSyncWorker.class)
                        .setInputData(inputData)
                        .build();
        WorkManager.getInstance(context).enqueue(dataSyncWorkRequest);
    }

    /**
     * Builds one comma-separated record: latitude, longitude, time, accuracy, speed, provider,
     * battery, optimization flag, power-saver flag, signal level. Example:
     * "12.5,77.1,1000,8.0,1.5,gps,90.0,1,0,3". A latitude, longitude or time of exactly 0 is
     * written as null, and NaN accuracy or speed is also written as null.
     */
    private String getCoordinateMetadataString(Location currentLocation, String provider) {
        String latitude = (currentLocation.getLatitude() != 0.0) ? String.valueOf(currentLocation.getLatitude()) : "null";
        String longitude = (currentLocation.getLongitude() != 0.0) ? String.valueOf(currentLocation.getLongitude()) : "null";
        String timestamp = (currentLocation.getTime() != 0) ? String.valueOf(currentLocation.getTime()) : "null";
        String accuracy = !Float.isNaN(currentLocation.getAccuracy()) ? String.valueOf(currentLocation.getAccuracy()) : "null";
        String speed = !Float.isNaN(currentLocation.getSpeed()) ? String.valueOf(currentLocation.getSpeed()) : "null";

        return  latitude + "," +
                longitude + "," +
                timestamp + "," +
                accuracy + "," +
                speed + "," +
                provider + "," +
                batteryPercentage + "," +
                (batteryOptimizationEnabled ? "1" : "0")  + "," +
                (powerSaverModeEnabled ? "1" : "0")  + "," +
                gpsSignalStrength;
    }

    /**
     * Removes the foreground notification, then stopSelf leads to onDestroy, which does the
     * cleanup.
     */
    private void stopLocationTrackingService() {
        stopForeground(true);
        stopSelf();
    }

    /**
     * No timeout is given, so the CPU stays awake until releaseWakeLock runs in onDestroy.
     */
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
            logMessage("Partial wake lock acquired");
        }
    }

    private void releaseWakeLock() {
        // The isHeld check makes the call do nothing when the lock was never acquired or has
        // already been released.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            logMessage("Partial wake lock released");
        }
    }

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Static, so it can be set before the service starts; onStartCommand fills it only while it is
     * still empty.
     */
    public static void setAccessToken(String accessToken) {
        LocationTrackingService.accessToken = accessToken;
    }

    /**
     * Every 30 s on the Timer thread: reads the sessions and drains queued locations older than
     * now. Each session then gets one TRACKING_DATA row holding the fixes inside its [startedAt,
     * activeTill] window. Ended sessions are removed, sync is started after any insert, and the
     * service stops when no session is left.
     */
    private class SaveToDbTask extends TimerTask {
        @Override
        public void run() {
            synchronized (dbLock) {
                SqlHandler sqlHandler = new SqlHandler(LocationTrackingService.this.context);
                SQLiteDatabase sqLiteDatabase = sqlHandler.getWritableDatabase();
                ArrayList<TrackingStateEntryModel> entries = getRunningTrackingSessions(sqLiteDatabase);
                if (entries.size() > 0) {
                    int sessionsCount = entries.size();
                    ArrayList<Location> currentBatch = new ArrayList<>();
                    /*
                    It is possible that during the period between this DB workers duration,
                    more than one locations were added to the global instances, therefore we'll
                    process each one by one.
                     */
                    long currentTimeMillis = System.currentTimeMillis();
                    // Stops at the first entry not older than now, so it and everything behind it
                    // wait for the next run. Example: with now at 60,000 and queued times 50,000,
                    // 59,999 and 60,500, the first two are drained.
                    while (locationData.size() > 0 && locationData.peek().getTime() < currentTimeMillis) {
                        currentBatch.add(locationData.remove());
                    }
                    // Drained locations that fall in no session's window are not re-queued, so
                    // they are dropped after this run.
                    logMessage("current batch: " + currentBatch);
                    boolean insertInDatabase = false;
                    for (TrackingStateEntryModel entry : entries) {
                        TrackingDataEntryModel trackingDataEntry = new TrackingDataEntryModel();
                        trackingDataEntry.trackingId = entry.trackingId;
                        trackingDataEntry.appId = entry.appId;
                        trackingDataEntry.fieldId = entry.fieldId;
                        trackingDataEntry.submissionReferenceId = entry.submissionReferenceId;
                        trackingDataEntry.workplaceId = entry.workplaceId;
                        trackingDataEntry.dataCenterRegion = entry.dataCenterRegion;
                        JSONArray coordinatesArray = new JSONArray();
                        for (Location location : currentBatch) {
                            // Both ends are inclusive. Example: startedAt 1,000 and activeTill
                            // 5,000 keep fixes timed 1,000 and 5,000 but not 5,001.
                            if ( entry.activeTill >= location.getTime() && location.getTime() >= entry.startedAt) {
                                coordinatesArray.put(getCoordinateMetadataString(location, LocationManager.GPS_PROVIDER));
                            }
                        }
                        long timestamp;
                        String status;
                        // Example: activeTill 5,000 with now 6,000 gives STOPPED with timestamp
                        // 5,000, and the state row is deleted in the same run.
                        if (entry.activeTill > currentTimeMillis) {
                            status = "TRACKING";
                            timestamp = currentTimeMillis;
                        } else {
                            status = "STOPPED";
                            timestamp = entry.activeTill;
                            deleteTrackingStateEntry(entry.trackingId, sqLiteDatabase);
                            sessionsCount--;
                        }
                        trackingDataEntry.status = status;

                        /*
                        If no coordinates fall in this session's window, a placeholder coordinate entry
                        carrying the battery and other metadata is added to the array.
                         */
                        if (coordinatesArray.length() == 0) {
                            // Example: timestamp 5,000, battery 90.0, optimization on, saver off
                            // and signal 3 give "777,777,5000,100,0,system,90.0,1,0,3"; a NaN
                            // battery is written as null.
                            coordinatesArray.put("777,777," + timestamp + ",100,0,system," + (Float.isNaN(batteryPercentage ) ? "null" : batteryPercentage) +
                                    "," + (batteryOptimizationEnabled ? "1" : "0")  + "," + (powerSaverModeEnabled ? "1" : "0")  + "," + gpsSignalStrength);
                        }
                        // Inside the per-session loop, so with two sessions and a stale timestamp
                        // two one-shot requests are made in one run.
                        if(currentTimeMillis > (lastLocationFetchTimestamp + TimeUnit.MINUTES.toMillis(1))) {
                            getCurrentLocation();
                        }
                        trackingDataEntry.coordinates = coordinatesArray.toString();
                        // The placeholder above makes the array non-empty at this point, so a row
                        // is inserted for every session on each run.
                        if(coordinatesArray.length() > 0 || status.equals("STOPPED")) {
                            insertTrackingData(trackingDataEntry, sqLiteDatabase);
                            insertInDatabase = true;
                        }
                    }
                    // Closed before any sync work is enqueued or a stop is scheduled.
                    sqLiteDatabase.close();
                    sqlHandler.close();
                    if (insertInDatabase) {
                        startDataSyncService();
                    }
                    // sessionsCount starts at the number of rows and drops once per STOPPED
                    // session, so 0 means every session ended during this run; the stop then waits
                    // 5 s on the main thread.
                    if (sessionsCount == 0) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            logMessage("Stopping location tracking service");
                            stopLocationTrackingService();
                        }, 5000);
                    }
                } else {
                    sqLiteDatabase.close();
                    sqlHandler.close();
                    // No sessions at all: the service stops at once, and onDestroy then cancels
                    // the timer.
                    stopLocationTrackingService();
                }
            }
        }
    }

    /**
     * On the Timer thread: reads the battery from the sticky ACTION_BATTERY_CHANGED intent, the
     * two power settings, and the latest GNSS level, which SaveToDbTask reads on the same thread.
     */
    private class GetDeviceStatusTask extends TimerTask {
        @Override
        public void run() {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver registers nothing and only returns the current sticky battery
            // intent.
            Intent batteryStatus = LocationTrackingService.this.context.registerReceiver(null, ifilter);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Example: level 45 and scale 50 give 45*100/50 = 90.0.
            batteryPercentage = (float) (level * 100) / scale;
            batteryOptimizationEnabled = isBatteryOptimizationEnabled();
            powerSaverModeEnabled = isPowerSaverModeEnabled();
            // Copies the level only every ten minutes, so the reported value can trail the live
            // one by up to that long.
            gpsSignalStrength = currentGpsSignalStrength;
        }
    }

    /**
     * Writes to logcat first, then to LoggingService; if the second step throws, only the
     * exception message is logged to logcat.
     */
    private void logMessage(String message) {
        try {
            android.util.Log.d(TAG, "LocationTrackingService: " + message);
            LoggingService.getInstance(getApplicationContext()).log(android.util.Log.DEBUG, TAG, message);
        }catch (Exception e) {
            android.util.Log.d(TAG, "LocationTrackingService: " + e.getMessage());
        }
    }

    /**
     * Asks for enter and exit transitions of still, walking, running, in-vehicle and cycling,
     * delivered to ActivityTransitionReceiver; without the ACTIVITY_RECOGNITION permission it
     * returns and nothing is requested.
     */
    private void startActivityRecognition() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Intent intent = new Intent(this, ActivityTransitionReceiver.class);
        // Mutable so the system can add the transition result to the delivered intent; the same
        // form is rebuilt in onDestroy for removal.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        List<ActivityTransition> transitions = Arrays.asList(
                // Still
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.STILL)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build(),
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.STILL)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build(),
                // Walking
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.WALKING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build(),
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.WALKING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build(),
                // Running
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.RUNNING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build(),
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.RUNNING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build(),
                // In vehicle
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build(),
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build(),
                // Cycling
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.ON_BICYCLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build(),
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.ON_BICYCLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build()
        );

        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

        activityRecognitionClient.requestActivityTransitionUpdates(request, pendingIntent)
                .addOnSuccessListener(aVoid -> logMessage("Activity transition updates requested successfully"))
                .addOnFailureListener(e -> logMessage("Failed to request activity transition updates: " + e.getMessage()));
    }

    /**
     * Static, so it can be called without a service instance; only a change is stored and logged,
     * and passing the current value again does nothing.
     */
    public static void updateDeviceMovementState(boolean isDeviceMoving) {
        if(LocationTrackingService.isDeviceMoving != isDeviceMoving) {
            LocationTrackingService.isDeviceMoving = isDeviceMoving;
            android.util.Log.d(TAG, "LocationTrackingService: Device movement state changed to: " + (isDeviceMoving  ? "Moving" : "Stationary"));
        }
    }
}
