package com.norbevan.offlineservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbevan.example.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
  private Host host;

  @Before
  public void load() throws Exception {
    host = new Host(new JSONObject().put("production", false));
  }

  @After
  public void close() throws Exception {
    host.close();
  }

  private JSONObject call(String method, JSONObject data) throws Exception {
    return host.call(host.offlineService, method, data).getResolved();
  }

  private List<String> syncedRequests() throws Exception {
    assertTrue(host.runUntil(() -> host.service(ForegroundService.class) == null, 10000));
    return host.server.getRequests();
  }

  @Test
  public void submitOfflineReachesTheServer() throws Exception {
    call("submitOffline", new JSONObject().put("payload", "{\"a\":1}").put("metadata", "m").put("accessToken", "tok"));

    List<String> requests = syncedRequests();
    assertEquals(1, requests.size());
    assertTrue(requests.get(0), requests.get(0).startsWith("POST /submissions?\nAuthorization: Bearer tok\n"));
    assertTrue(requests.get(0).endsWith("{\"payload\":\"{\\\"a\\\":1}\",\"metadata\":\"m\"}"));
    assertEquals(0, Db.rows(host.app, "SELECT * FROM OFFLINE_SUBMISSIONS").size());
  }

  @Test
  public void startFileUploadSendsTheFileByName() throws Exception {
    Files.write(new File(host.app.getFilesDir(), "photo.jpg").toPath(), new byte[]{ 1, 2, 3 });
    call("startFileUpload", new JSONObject().put("userId", "u1").put("fileName", "photo.jpg").put("fileType", "image")
      .put("workplaceId", "w1").put("dataCenterRegion", "eu").put("accessToken", "tok"));

    List<String> requests = syncedRequests();
    assertEquals("POST /files?userId=u1&fileName=photo.jpg&fileType=image&workplaceId=w1\n" +
      "Authorization: Bearer tok\nData-Center-Region: eu\n\n\u0001\u0002\u0003", requests.get(0));
    assertEquals(0, Db.rows(host.app, "SELECT * FROM FILE_UPLOAD_META").size());
  }

  @Test
  public void resumeDataSyncServiceSendsWhatWasPending() throws Exception {
    Db.exec(host.app, "INSERT INTO OFFLINE_SUBMISSIONS (PAYLOAD, META_DATA, NUMBER_OF_ATTEMPTS) VALUES ('p', '', 3), ('gave up', '', 10)");
    Db.exec(host.app, "INSERT INTO TRACKING_DATA (TRACKING_ID, STATUS, DATA_CENTER_REGION) VALUES ('t1', 'TRACKING', 'us')");
    call("resumeDataSyncService", new JSONObject().put("accessToken", "tok"));

    List<String> requests = syncedRequests();
    assertEquals(2, requests.size());
    assertTrue(requests.get(0).contains("\"payload\":\"p\""));
    assertTrue(requests.get(1), requests.get(1).startsWith("POST /tracking?\nAuthorization: Bearer tok\nData-Center-Region: us\n"));
    assertTrue(requests.get(1).contains("\"TRACKING_ID\":\"t1\""));
    assertEquals("[{\"PAYLOAD\":\"gave up\"}]", Db.rows(host.app, "SELECT PAYLOAD FROM OFFLINE_SUBMISSIONS").toString());
    assertEquals(0, Db.rows(host.app, "SELECT * FROM TRACKING_DATA").size());
  }

  @Test
  public void refusedUploadsCountAnAttemptAndTrackingRowsStay() throws Exception {
    Db.exec(host.app, "INSERT INTO TRACKING_DATA (TRACKING_ID, STATUS) VALUES ('t1', 'TRACKING')");
    Db.exec(host.app, "INSERT INTO FILE_UPLOAD_META (FILE_NAME, UPLOAD_ATTEMPTS) VALUES ('missing.jpg', 0)");
    call("submitOffline", new JSONObject().put("payload", "p"));

    assertEquals(0, syncedRequests().size());
    assertEquals("[{\"NUMBER_OF_ATTEMPTS\":\"1\"}]", Db.rows(host.app, "SELECT NUMBER_OF_ATTEMPTS FROM OFFLINE_SUBMISSIONS").toString());
    assertEquals("[{\"UPLOAD_ATTEMPTS\":\"1\"}]", Db.rows(host.app, "SELECT UPLOAD_ATTEMPTS FROM FILE_UPLOAD_META").toString());
    assertEquals(1, Db.rows(host.app, "SELECT * FROM TRACKING_DATA").size());
  }

  @Test
  public void reportForAppLogsUploadsTheLogFolderAndRejectsWhenRefused() throws Exception {
    JSONObject report = new JSONObject().put("userId", "u1").put("reportedAt", "2026-12-17").put("dataCenterRegion", "eu");
    assertEquals("Failed to upload log files", host.call(host.offlineService, "reportForAppLogs", report).getRejected());

    call("reportForAppLogs", report.put("accessToken", "tok"));
    String request = host.server.getRequests().get(0);
    assertTrue(request, request.startsWith("POST /logs?userId=u1&reportedAt=2026-12-17&fileName=app.log\nAuthorization: Bearer tok\nData-Center-Region: eu\n"));
    assertTrue(request.contains("Load called, prod stage = false"));
  }

  @Test
  public void withoutNetworkItWaitsThenSyncsOnceTheNetworkIsBack() throws Exception {
    assertEquals(false, call("isServiceRunning", new JSONObject()).get("isServiceRunning"));
    host.network(false);
    call("submitOffline", new JSONObject().put("payload", "p").put("accessToken", "tok"));

    assertTrue(InternetWaitingService.isRunning());
    assertFalse(ForegroundService.isRunning());
    assertEquals(true, call("isServiceRunning", new JSONObject()).get("isServiceRunning"));
    assertEquals(0, host.server.getRequests().size());

    host.network(true);
    assertEquals(1, syncedRequests().size());
    assertFalse(InternetWaitingService.isRunning());
    assertEquals(false, call("isServiceRunning", new JSONObject()).get("isServiceRunning"));
  }
}
