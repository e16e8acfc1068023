package com.norbevan.offlineservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives the activity transitions that LocationTrackingService asks for: entering STILL means the
 * device stopped; entering walking, running, a vehicle or a bicycle means it moves.
 */
public class ActivityTransitionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (!ActivityTransitionResult.hasResult(intent)) {
      return;
    }
    for (ActivityTransitionEvent event : ActivityTransitionResult.extractResult(intent).getTransitionEvents()) {
      if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
        LocationTrackingService.updateDeviceMovementState(event.getActivityType() != DetectedActivity.STILL);
      }
    }
  }
}
