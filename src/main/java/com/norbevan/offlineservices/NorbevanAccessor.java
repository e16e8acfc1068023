/*
 * Wraps each upload as one HTTP POST to a server address picked once at construction from the
 * static URLs, which must be set before an instance is made. The three send methods turn I/O and
 * JSON failures into false, so callers treat them like a refused answer. uploadLogFiles instead
 * lets failures and refusals surface as IOException.
 */
package com.norbevan.offlineservices;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP calls to the Norbevan server. Every request carries the access token as a bearer token,
 * and the data center region where the data has one. A 2xx answer means the server took it.
 */
public class NorbevanAccessor {
  private static final String TAG = "IONIC_PLUGIN";
  /**
   * The servers' addresses, from the plugin config; productionStage picks one of them.
   */
  public static String productionServerUrl;
  public static String stagingServerUrl;
  private final String serverUrl;
  private final Context context;

  public NorbevanAccessor(boolean productionStage, Context context) {
    // Copied now, so a later change to productionStage or the URLs only reaches new instances;
    // ForegroundService makes one per sync run.
    this.serverUrl = productionStage ? productionServerUrl : stagingServerUrl;
    this.context = context;
  }

  public boolean sendSubmission(String payload, String metaData, String accessToken) {
    try {
      JSONObject body = new JSONObject().put("payload", payload).put("metadata", metaData);
      // An empty query still leaves a trailing question mark, as in serverUrl + "/submissions?",
      // and the null region sends no region header.
      return post("/submissions", "", body.toString().getBytes(StandardCharsets.UTF_8), accessToken, null);
    } catch (IOException | JSONException e) {
      logMessage("Error sending submission: " + e.getMessage());
      return false;
    }
  }

  public boolean uploadFile(File file, String userId, String fileType, String workplaceId, String dataCenterRegion, String accessToken) {
    try {
      String query = "userId=" + encode(userId) + "&fileName=" + encode(file.getName()) +
        "&fileType=" + encode(fileType) + "&workplaceId=" + encode(workplaceId);
      // The whole file is read into memory; a missing file throws here and the method returns
      // false.
      return post("/files", query, Files.readAllBytes(file.toPath()), accessToken, dataCenterRegion);
    } catch (IOException e) {
      logMessage("Error uploading file " + file.getName() + ": " + e.getMessage());
      return false;
    }
  }

  public boolean sendTrackingData(JSONObject trackingData, String dataCenterRegion, String accessToken) {
    try {
      return post("/tracking", "", trackingData.toString().getBytes(StandardCharsets.UTF_8), accessToken, dataCenterRegion);
    } catch (IOException e) {
      logMessage("Error sending tracking data: " + e.getMessage());
      return false;
    }
  }

  // Sends every file of the folder; the first one that the server refuses ends it with an exception.
  public void uploadLogFiles(String userId, String directory, String reportedAt, String accessToken, String dataCenterRegion) throws IOException {
    // listFiles gives null when the path is not a readable directory.
    File[] logFiles = new File(directory).listFiles();
    if (logFiles == null) {
      throw new IOException("No log folder at " + directory);
    }
    for (File logFile : logFiles) {
      String query = "userId=" + encode(userId) + "&reportedAt=" + encode(reportedAt) + "&fileName=" + encode(logFile.getName());
      if (!post("/logs", query, Files.readAllBytes(logFile.toPath()), accessToken, dataCenterRegion)) {
        throw new IOException("The server refused log file " + logFile.getName());
      }
    }
  }

  private boolean post(String path, String query, byte[] body, String accessToken, String dataCenterRegion) throws IOException {
    // Query parameters travel in the URL, while the body carries the data itself.
    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path + "?" + query).openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(60000);
      // ForegroundService's token starts as an empty string, and then no Authorization header is
      // sent.
      if (accessToken != null && !accessToken.isEmpty()) {
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
      }
      if (dataCenterRegion != null) {
        connection.setRequestProperty("Data-Center-Region", dataCenterRegion);
      }
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
      // An error status comes back here as a number, while connection failures throw IOException
      // to the caller.
      int status = connection.getResponseCode();
      logMessage("POST " + path + " answered " + status);
      // So 200 or 201 count as taken, while 304 or 404 count as refused.
      return status >= 200 && status < 300;
    } finally {
      // Runs even when writing the body throws.
      connection.disconnect();
    }
  }

  private static String encode(String value) throws IOException {
    // URLEncoder turns a space into a plus sign, so "a b" becomes "a+b".
    return value == null ? "" : URLEncoder.encode(value, "UTF-8");
  }

  private void logMessage(String message) {
    try {
      Log.d(TAG, "NorbevanAccessor: " + message);
      // A failure in file logging falls back to Log.d, so logging never changes a send's result.
      LoggingService.getInstance(context).log(Log.DEBUG, TAG, message);
    } catch (Exception e) {
      Log.d(TAG, "NorbevanAccessor: " + e.getMessage());
    }
  }
}
