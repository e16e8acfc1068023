// The start: runs a calls file as the app and the phone would, under Robolectric, and prints each call's answer.
//   mvn -q test -Dtest=NorbevanExample -Dcalls=example/calls.json
// The file holds "permissions" to grant, the plugins' "config", and "entries" run one after another: a plugin call
// {"plugin", "method", "data"}, a device event {"event": "gpsFix" (latitude, longitude, accuracy, speed), "gpsOff",
// "gpsOn", "networkLost" or "networkBack"}, or {"wait": milliseconds}.
package com.norbevan.example;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NorbevanExample {

  @Test
  public void run() throws Exception {
    JSONObject calls = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("calls")))));
    JSONArray permissions = calls.optJSONArray("permissions");
    String[] granted = new String[permissions == null ? 0 : permissions.length()];
    for (int i = 0; i < granted.length; i++) {
      granted[i] = permissions.getString(i);
    }
    Host host = new Host(calls.optJSONObject("config") == null ? new JSONObject() : calls.getJSONObject("config"), granted);
    JSONArray entries = calls.getJSONArray("entries");
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.getJSONObject(i);
      if (entry.has("wait")) {
        System.out.println("wait " + entry.getLong("wait") + " ms");
        host.runUntil(() -> false, entry.getLong("wait"));
      } else if (entry.has("event")) {
        System.out.println("event " + entry);
        runEvent(host, entry);
      } else {
        Plugin plugin = entry.getString("plugin").equals("NorbevanVideoCompression") ? host.videoCompression : host.offlineService;
        PluginCall call = host.call(plugin, entry.getString("method"), entry.optJSONObject("data") == null ? new JSONObject() : entry.getJSONObject("data"));
        String answer = call.getResolved() != null ? "resolve " + call.getResolved() : call.getRejected() != null ? "reject " + call.getRejected() : "pending";
        System.out.println(entry.getString("plugin") + "." + entry.getString("method") + " -> " + answer);
      }
    }
    System.out.println("the server stand-in took " + host.server.getRequests().size() + " requests:");
    for (String request : host.server.getRequests()) {
      System.out.println("  " + request.replace("\n", "\n  "));
    }
    host.close();
  }

  private static void runEvent(Host host, JSONObject event) throws Exception {
    switch (event.getString("event")) {
      case "gpsFix":
        host.gpsFix(event.getDouble("latitude"), event.getDouble("longitude"), (float) event.optDouble("accuracy", 5), (float) event.optDouble("speed", 0));
        break;
      case "gpsOff":
      case "gpsOn":
        host.gpsProvider(event.getString("event").equals("gpsOn"));
        break;
      case "networkLost":
      case "networkBack":
        host.network(event.getString("event").equals("networkBack"));
        break;
      default:
        throw new IllegalArgumentException("Unknown event " + event);
    }
  }
}
