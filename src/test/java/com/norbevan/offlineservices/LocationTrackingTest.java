/*
 * Drives the plugin's tracking calls through Host and checks three things: what lands in
 * TRACKING_STATE, what the sync service posts to the test server, and how LocationTrackingService
 * reacts to fixes, provider changes, memory warnings, alarms and activity transitions. A test
 * starts a session with startTracking, and that start is synced at once. The test waits for the
 * sync service to stop before it reads the server's requests. Static state in
 * LocationTrackingService outlives each test, so teardown resets the movement flag.
 */
package com.norbevan.offlineservices;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.SystemClock;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.norbevan.example.Host;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
  private Host host;

  /**
   * isDeviceMoving is static, so it is reset here or one test's transition would carry into the
   * next. The host can be null because activityTransitionsSetTheMovementState never creates one.
   */
  @After
  public void close() throws Exception {
    LocationTrackingService.updateDeviceMovementState(false);
    if (host != null) {
      host.close();
    }
  }

  private JSONObject call(String method, JSONObject data) throws Exception {
    return host.call(host.offlineService, method, data).getResolved();
  }

  /**
   * Builds a startTracking request. hours becomes autoCompleteDurationInHours, so 0 puts
   * activeTill at or before the moment the session starts. The coordinate's latitude, longitude,
   * createdAt, accuracy and speed reappear as the first five fields of the synced coordinate
   * string.
   */
  private static JSONObject session(String trackingId, long hours) throws Exception {
    return new JSONObject().put("trackingId", trackingId).put("accessToken", "tok").put("appId", "a1")
      .put("workplaceId", "w1").put("dataCenterRegion", "eu").put("submissionReferenceId", "r1")
      .put("fieldConfiguration", new JSONObject().put("fieldId", "f1").put("autoCompleteDurationInHours", hours))
      .put("coordinate", new JSONObject().put("latitude", 52.5).put("longitude", 13.4).put("speed", 0.5).put("accuracy", 8).put("createdAt", 1000));
  }

  /**
   * Waits for the sync service to finish, then returns the newest request. It throws if nothing
   * was posted, because get(size - 1) fails on an empty list.
   */
  private String lastSynced() throws Exception {
    assertTrue(host.runUntil(() -> host.service(ForegroundService.class) == null, 10000));
    List<String> requests = host.server.getRequests();
    return requests.get(requests.size() - 1);
  }

  @Test
  public void startTrackingStoresTheSessionAndItsStartCoordinate() throws Exception {
    // The extra argument grants ACCESS_FINE_LOCATION, so the tracking service can start.
    host = new Host(new JSONObject(), ACCESS_FINE_LOCATION);
    assertNotNull(call("startTracking", session("t1", 8)));

    // Only the columns under test are selected, because startedAt and activeTill depend on the
    // clock.
    assertEquals("[{\"TRACKING_ID\":\"t1\",\"state\":\"TRACKING\",\"workplaceId\":\"w1\"}]",
      Db.rows(host.app, "SELECT TRACKING_ID, state, workplaceId FROM TRACKING_STATE").toString());
    assertNotNull(host.service(LocationTrackingService.class));
    String started = lastSynced();
    assertTrue(started, started.contains("\"STATUS\":\"STARTED\""));
    // From session, 52.5,13.4,1000,8.0,0.5 is latitude, longitude, createdAt, accuracy as a
    // double, and speed. The extra backslashes are there because the coordinates sit JSON-escaped
    // inside the posted JSON.
    assertTrue(started.contains("\\\"52.5,13.4,1000,8.0,0.5,fused,80.0,1,0,0\\\""));

    // A new id keeps t1's existing row out of the way, so the rejection can only come from the
    // missing coordinate.
    JSONObject withoutCoordinate = session("t2", 8);
    withoutCoordinate.remove("coordinate");
    assertEquals("Error Inserting to local db", host.call(host.offlineService, "startTracking", withoutCoordinate).getRejected());
  }

  @Test
  public void stopTrackingAfterActiveTillQueuesASystemStopRow() throws Exception {
    // No location permission is granted here, yet start and stop must still store and sync rows.
    host = new Host(new JSONObject());
    call("startTracking", session("t1", 0));
    String activeTill = Db.rows(host.app, "SELECT activeTill FROM TRACKING_STATE").get(0).getString("activeTill");
    // The pause makes the stop fall strictly after activeTill, since 0 hours ended the window at
    // start.
    Thread.sleep(5);
    assertNotNull(call("stopTracking", new JSONObject().put("trackingId", "t1").put("accessToken", "tok")));

    // The stored activeTill is left as it was, unlike an early stop, which moves it to the stop
    // time.
    assertEquals("[{\"state\":\"STOPPED\",\"activeTill\":\"" + activeTill + "\"}]",
      Db.rows(host.app, "SELECT state, activeTill FROM TRACKING_STATE").toString());
    String stop = lastSynced();
    assertTrue(stop, stop.contains("\"STATUS\":\"STOP_REQUESTED\""));
    // In the regex, \\\\\" matches a backslash and a quote around the escaped coordinate string.
    // The third field accepts any digits because it is taken when the stop happens.
    assertTrue(stop.matches("(?s).*\\\\\"777,777,\\d+,100,0,system,80.0,1,0,0\\\\\".*"));
  }

  @Test
  public void stopTrackingBeforeActiveTillCutsActiveTillToTheStop() throws Exception {
    host = new Host(new JSONObject());
    call("startTracking", session("t1", 8));
    // before and after bracket the stop call, so the cut activeTill must fall between them.
    long before = System.currentTimeMillis();
    call("stopTracking", new JSONObject().put("trackingId", "t1"));
    long after = System.currentTimeMillis();

    JSONObject state = Db.rows(host.app, "SELECT state, activeTill FROM TRACKING_STATE").get(0);
    assertEquals("STOPPED", state.getString("state"));
    assertTrue(state.getLong("activeTill") >= before && state.getLong("activeTill") <= after);
    // Stopping an id that has no row still resolves.
    assertNotNull(call("stopTracking", new JSONObject().put("trackingId", "unknown")));
  }

  @Test
  public void resumeLocationTrackingServiceStartsTheServiceAndResolves() throws Exception {
    host = new Host(new JSONObject(), ACCESS_FINE_LOCATION);
    assertNotNull(call("resumeLocationTrackingService", new JSONObject().put("accessToken", "tok")));
    assertNotNull(host.service(LocationTrackingService.class));
  }

  @Test
  public void serviceSavesFixesAndMarkersEvery30sAndStopsAfterActiveTill() throws Exception {
    host = new Host(new JSONObject(), ACCESS_FINE_LOCATION);
    call("startTracking", session("t1", 8));
    LocationTrackingService service = host.service(LocationTrackingService.class);
    // The service runs in the foreground under notification id 11, and that same id is updated
    // below.
    assertEquals(11, shadowOf(service).getLastForegroundNotificationId());
    lastSynced();
    // The later upload must still carry Bearer tok after this static token is cleared.
    ForegroundService.setAccessToken("");
    // activeTill is ten seconds ahead, so the service stops well inside the 45000 bound below.
    Db.exec(host.app, "UPDATE TRACKING_STATE SET activeTill = ?", System.currentTimeMillis() + 10000);

    NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
    host.gpsFix(52.1, 13.1, 4, 2);
    // Turning the GPS provider off retitles notification 11, and turning it back on restores the
    // title.
    host.gpsProvider(false);
    assertEquals("Live tracking stopped", shadowOf(notifications).getNotification(11).extras.getString(Notification.EXTRA_TITLE));
    host.gpsProvider(true);
    assertEquals("Live tracking in progress", shadowOf(notifications).getNotification(11).extras.getString(Notification.EXTRA_TITLE));
    // Both memory callbacks are raised, and the warning is checked on a separate notification, id
    // 12.
    service.onLowMemory();
    service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
    assertEquals("Phone is running out of memory", shadowOf(notifications).getNotification(12).extras.getString(Notification.EXTRA_TITLE));

    // Two requests are needed: the start sync and the final one posted after the service stops.
    assertTrue(host.runUntil(() -> host.service(LocationTrackingService.class) == null && host.server.getRequests().size() == 2, 45000));
    String saved = lastSynced();
    assertTrue(saved, saved.startsWith("POST /tracking?\nAuthorization: Bearer tok\nData-Center-Region: eu\n"));
    assertTrue(saved.contains("\"STATUS\":\"STOPPED\""));
    // The saved upload must hold the GPS fix and each of the fixed marker prefixes.
    for (String coordinate : new String[]{ "52.1,13.1,", "702.0,702.0,", "701.0,701.0,", "703.0,703.0,", "704.0,704.0," }) {
      assertTrue(coordinate, saved.contains(coordinate));
    }
    // Once its window has passed, the session's state row is removed.
    assertEquals(0, Db.rows(host.app, "SELECT * FROM TRACKING_STATE").size());
    // The sync work is tagged with DataSyncWorker's class name, and its first entry must have
    // succeeded.
    List<WorkInfo> work = WorkManager.getInstance(host.app).getWorkInfosByTag(DataSyncWorker.class.getName()).get();
    assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
  }

  @Test
  public void serviceWithCoarseLocationOnlyKeepsSavingWhileMovingWithoutAFix() throws Exception {
    host = new Host(new JSONObject(), ACCESS_COARSE_LOCATION);
    call("startTracking", session("t1", 8));
    lastSynced();
    // Android re-creates the sticky service after fine location was taken back and coarse kept.
    host.app.startForegroundService(new Intent(host.app, LocationTrackingService.class));
    // Lets the recreated service run its start before the transition arrives.
    host.settle();
    // A walking ENTER marks the device as moving without any location fix.
    new ActivityTransitionReceiver().onReceive(host.app, transition(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER));
    Field lastFix = LocationTrackingService.class.getDeclaredField("lastLocationFetchTimestamp");
    lastFix.setAccessible(true);
    // Backdating the last fix by 120 seconds makes it look stale, so the moving device must keep
    // saving on its own.
    lastFix.setLong(host.service(LocationTrackingService.class), System.currentTimeMillis() - 120000);

    // Two requests: the start sync and the TRACKING row saved while moving.
    assertTrue(host.runUntil(() -> host.server.getRequests().size() == 2, 40000));
    assertTrue(lastSynced().contains("\"STATUS\":\"TRACKING\""));
  }

  @Test
  public void serviceCheckerAlarmBringsTheTokenBackToARestartedService() throws Exception {
    host = new Host(new JSONObject(), ACCESS_FINE_LOCATION);
    call("resumeLocationTrackingService", new JSONObject().put("accessToken", "tok"));
    ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
    // Resuming schedules a checker alarm, and the token travels in that alarm's intent.
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals("tok", shadowOf(alarm.operation).getSavedIntent().getStringExtra("accessToken"));

    // The process dies with the alarm due: the alarm starts the service again, and it has no token of its own.
    alarms.fireAlarm(alarm);
    // Stopping the service and clearing its static token mimics a restart that has lost the token.
    host.service(LocationTrackingService.class).stopSelf();
    LocationTrackingService.setAccessToken("");
    host.settle();
    assertNotNull(host.service(LocationTrackingService.class));
    // The rescheduled alarm still holds tok, which the restarted service could only have taken
    // from the alarm's intent.
    assertEquals("tok", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("accessToken"));

    // A plain stop leaves no alarm behind.
    host.service(LocationTrackingService.class).stopSelf();
    host.settle();
    assertNull(alarms.peekNextScheduledAlarm());
  }

  @Test
  public void activityTransitionsSetTheMovementState() throws Exception {
    ActivityTransitionReceiver receiver = new ActivityTransitionReceiver();
    // isDeviceMoving is a private static field, so it is read by reflection with a null instance.
    Field moving = LocationTrackingService.class.getDeclaredField("isDeviceMoving");
    moving.setAccessible(true);
    // A null context is enough, because only the static flag changes.
    receiver.onReceive(null, transition(DetectedActivity.ON_BICYCLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER));
    assertTrue(moving.getBoolean(null));
    receiver.onReceive(null, transition(DetectedActivity.ON_BICYCLE, ActivityTransition.ACTIVITY_TRANSITION_EXIT));
    // Leaving the bicycle keeps the flag set; only entering STILL clears it.
    assertTrue(moving.getBoolean(null));
    receiver.onReceive(null, transition(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_ENTER));
    assertFalse(moving.getBoolean(null));
  }

  /**
   * Wraps a single transition event in an ActivityTransitionResult, serialized under the extra
   * name that the result class reads from an intent.
   */
  private static Intent transition(int activityType, int transitionType) {
    Intent intent = new Intent();
    ActivityTransitionResult result = new ActivityTransitionResult(
      List.of(new ActivityTransitionEvent(activityType, transitionType, SystemClock.elapsedRealtimeNanos())));
    SafeParcelableSerializer.serializeToIntentExtra(result, intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
    return intent;
  }
}
