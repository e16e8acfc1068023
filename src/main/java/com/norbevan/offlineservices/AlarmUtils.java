package com.norbevan.offlineservices;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * The service checker: an inexact repeating alarm that starts LocationTrackingService. A running
 * service only gets onStartCommand; a killed one is created again and finds its sessions in the
 * database. The access token travels in the alarm's intent.
 */
public class AlarmUtils {
  public static final String ACCESS_TOKEN_EXTRA = "accessToken";
  private static final int SERVICE_CHECKER_REQUEST_CODE = 7001;

  public static void scheduleInexactRepeatingAlarm(Context context, String accessToken) {
    Intent intent = new Intent(context, LocationTrackingService.class).putExtra(ACCESS_TOKEN_EXTRA, accessToken);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.setInexactRepeating(
      AlarmManager.ELAPSED_REALTIME_WAKEUP,
      SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
      AlarmManager.INTERVAL_FIFTEEN_MINUTES,
      getServiceCheckerIntent(context, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    );
  }

  public static void cancelAlarm(Context context) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent serviceChecker = getServiceCheckerIntent(context, new Intent(context, LocationTrackingService.class), PendingIntent.FLAG_NO_CREATE);
    if (serviceChecker != null) {
      alarmManager.cancel(serviceChecker);
    }
  }

  // Scheduling with FLAG_UPDATE_CURRENT puts the latest token into the one alarm intent; cancelling
  // finds that intent by component and request code with FLAG_NO_CREATE, leaving its token as it is.
  private static PendingIntent getServiceCheckerIntent(Context context, Intent intent, int flag) {
    return PendingIntent.getForegroundService(context, SERVICE_CHECKER_REQUEST_CODE, intent, flag | PendingIntent.FLAG_IMMUTABLE);
  }
}
