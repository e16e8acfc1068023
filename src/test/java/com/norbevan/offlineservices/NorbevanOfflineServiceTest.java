/*
 * Calls the offline service's permission, session-list, pending-count and power methods through
 * Host, and checks whether each PluginCall resolves or rejects. The varargs given to Host are
 * granted permissions, and Robolectric shadows grant or deny further permissions and fake power
 * state during a test. Two tests build a bare PluginCall and invoke the method directly, which
 * shows that a call for a missing permission stays pending until the permission is granted and
 * Host settles.
 */
package com.norbevan.offlineservices;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.norbevan.example.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NorbevanOfflineServiceTest {
  private Host host;

  @After
  public void close() throws Exception {
    host.close();
  }

  /**
   * Returns the whole PluginCall so that tests can check either getResolved or getRejected.
   */
  private PluginCall call(String method, JSONObject data) throws Exception {
    return host.call(host.offlineService, method, data);
  }

  @Test
  public void locationPermissionsNeedFineAndBackgroundLocation() throws Exception {
    host = new Host(new JSONObject(), ACCESS_FINE_LOCATION);
    // Fine location alone is not enough; the call rejects until background location is granted as
    // well.
    assertEquals("MISSING_PERMISSION", call("areLocationPermissionsGranted", new JSONObject()).getRejected());
    shadowOf(host.app).grantPermissions(ACCESS_BACKGROUND_LOCATION);
    assertNotNull(call("areLocationPermissionsGranted", new JSONObject()).getResolved());
  }

  @Test
  public void activityRecognitionIsRequestedWhenMissing() throws Exception {
    host = new Host(new JSONObject(), ACTIVITY_RECOGNITION);
    assertNotNull(call("areActivityRecognitionPermissionsGranted", new JSONObject()).getResolved());
    shadowOf(host.app).denyPermissions(ACTIVITY_RECOGNITION);
    // With the permission denied, a call routed through Host rejects with this code.
    assertEquals("ACTIVITY_RECOGNITION_PERMISSION_REQUIRED", call("areActivityRecognitionPermissionsGranted", new JSONObject()).getRejected());

    // A direct call with a missing permission neither resolves nor rejects yet. It resolves only
    // after the grant and the settle that follow.
    PluginCall call = new PluginCall(new JSObject());
    host.offlineService.areActivityRecognitionPermissionsGranted(call);
    assertNull(call.getResolved());
    shadowOf(host.app).grantPermissions(ACTIVITY_RECOGNITION);
    host.settle();
    assertNotNull(call.getResolved());
  }

  @Test
  public void notificationPermissionIsRequestedWhenMissing() throws Exception {
    host = new Host(new JSONObject());
    // No notification permission is granted by default, so this rejects first.
    assertEquals("PUSH_NOTIFICATIONS_PERMISSION_REQUIRED", call("requestNotificationPermission", new JSONObject()).getRejected());

    PluginCall call = new PluginCall(new JSObject());
    host.offlineService.requestNotificationPermission(call);
    shadowOf(host.app).grantPermissions(POST_NOTIFICATIONS);
    host.settle();
    assertNotNull(call.getResolved());
    assertNotNull(call("requestNotificationPermission", new JSONObject()).getResolved());
  }

  @Test
  public void runningSessionsAreAJsonArrayWithEachState() throws Exception {
    host = new Host(new JSONObject());
    // Two sessions are started and t2 is stopped, so the list must include a stopped session next
    // to a running one.
    for (String trackingId : new String[]{ "t1", "t2" }) {
      call("startTracking", new JSONObject()
        .put("trackingId", trackingId).put("appId", "a").put("accessToken", "tok")
        .put("fieldConfiguration", new JSONObject().put("fieldId", "f").put("autoCompleteDurationInHours", 8))
        .put("coordinate", new JSONObject().put("latitude", 1.5).put("longitude", 2.5).put("speed", 0).put("accuracy", 3).put("createdAt", 1000)));
    }
    call("stopTracking", new JSONObject().put("trackingId", "t2").put("accessToken", "tok"));

    // runningSessions is a string, not an array. It parses as JSON because each
    // TrackingStateEntryModel prints as a JSON object.
    JSONArray sessions = new JSONArray(call("getRunningTrackingSessions", new JSONObject()).getResolved().getString("runningSessions"));
    assertEquals(2, sessions.length());
    // Sessions come back in start order, each with its own state.
    assertEquals("t1 TRACKING", sessions.getJSONObject(0).getString("trackingId") + " " + sessions.getJSONObject(0).getString("state"));
    assertEquals("t2 STOPPED", sessions.getJSONObject(1).getString("trackingId") + " " + sessions.getJSONObject(1).getString("state"));
  }

  @Test
  public void pendingAndFailedSplitAtTenAttemptsAndRetryBringsFailedBack() throws Exception {
    host = new Host(new JSONObject());
    // Submissions with 9 and 10 attempts split into one pending and one failed.
    Db.exec(host.app, "INSERT INTO OFFLINE_SUBMISSIONS (PAYLOAD, NUMBER_OF_ATTEMPTS) VALUES ('a', 9), ('b', 10)");
    // Files with 9, 10 and 12 attempts give one pending and two failed, so 10 is the first count
    // treated as failed.
    Db.exec(host.app, "INSERT INTO FILE_UPLOAD_META (FILE_NAME, UPLOAD_ATTEMPTS) VALUES ('a', 9), ('b', 10), ('c', 12)");
    assertEquals("{\"pendingSubmissionsCount\":1,\"pendingFilesCount\":1,\"failedSubmissionsCount\":1,\"failedFilesCount\":2}",
      call("getPendingCounts", new JSONObject()).getResolved().toString());

    // Retrying moves every failed row back, giving 2 pending submissions and 3 pending files with
    // none failed.
    assertNotNull(call("retryFailedUploads", new JSONObject()).getResolved());
    assertEquals("{\"pendingSubmissionsCount\":2,\"pendingFilesCount\":3,\"failedSubmissionsCount\":0,\"failedFilesCount\":0}",
      call("getPendingCounts", new JSONObject()).getResolved().toString());
  }

  @Test
  public void batteryOptimizationAndPowerSaveAreReported() throws Exception {
    host = new Host(new JSONObject());
    // Both flags read false until the PowerManager shadow is changed.
    assertEquals(false, call("checkBatteryOptimizationStatus", new JSONObject()).getResolved().get("isIgnoringBatteryOptimizations"));
    assertEquals(false, call("checkPowerSaveMode", new JSONObject()).getResolved().get("isPowerSaveMode"));
    shadowOf(host.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
    shadowOf(host.app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
    assertEquals(true, call("checkBatteryOptimizationStatus", new JSONObject()).getResolved().get("isIgnoringBatteryOptimizations"));
    assertEquals(true, call("checkPowerSaveMode", new JSONObject()).getResolved().get("isPowerSaveMode"));
  }
}
