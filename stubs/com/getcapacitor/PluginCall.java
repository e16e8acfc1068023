// Stand-in for Capacitor's com.getcapacitor.PluginCall: one call from the app's JavaScript, its data and its answer.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {

  private final JSObject data;
  private JSObject resolved;
  private String rejected;

  public PluginCall(JSObject data) {
    this.data = data;
  }

  public String getString(String name) {
    return data.has(name) && !data.isNull(name) ? data.optString(name) : null;
  }

  public JSObject getObject(String name) {
    JSONObject value = data.optJSONObject(name);
    try {
      return value == null ? null : new JSObject(value.toString());
    } catch (JSONException e) {
      return null;
    }
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    resolved = result;
  }

  public void reject(String message) {
    rejected = message;
  }

  public void reject(String message, Exception exception) {
    reject(message);
  }

  /** The host's side: what the call resolved with, or null. */
  public JSObject getResolved() {
    return resolved;
  }

  /** The host's side: the message that the call rejected with, or null. */
  public String getRejected() {
    return rejected;
  }
}
