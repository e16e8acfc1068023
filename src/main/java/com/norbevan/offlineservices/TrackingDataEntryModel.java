package com.norbevan.offlineservices;

/**
 * One TRACKING_DATA row: the coordinates recorded for a session and the session's status then.
 */
public class TrackingDataEntryModel {
  public String trackingId;
  public String appId;
  public String fieldId;
  public String submissionReferenceId;
  public String coordinates;
  public String status;
  public String workplaceId;
  public String dataCenterRegion;
}
