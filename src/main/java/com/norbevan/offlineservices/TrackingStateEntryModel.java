package com.norbevan.offlineservices;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One TRACKING_STATE row: a tracking session and its time window.
 */
public class TrackingStateEntryModel {
  public String trackingId;
  public String appId;
  public String fieldId;
  public String submissionReferenceId;
  public String state;
  public long startedAt;
  public long activeTill;
  public String workplaceId;
  public String dataCenterRegion;

  // The JSON object form, so that a list of entries prints as a JSON array for the app.
  @Override
  public String toString() {
    JSONObject json = new JSONObject();
    try {
      json.put("trackingId", trackingId);
      json.put("appId", appId);
      json.put("fieldId", fieldId);
      json.put("submissionReferenceId", submissionReferenceId);
      json.put("state", state);
      json.put("startedAt", startedAt);
      json.put("activeTill", activeTill);
      json.put("workplaceId", workplaceId);
      json.put("dataCenterRegion", dataCenterRegion);
    } catch (JSONException e) {
      // Only a non-finite number can fail here, and every value is a string or a long.
    }
    return json.toString();
  }
}
