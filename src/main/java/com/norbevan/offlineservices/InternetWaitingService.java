/*
 * Bridges a lost network back to data sync: onCreate marks the service running and registers a
 * default network callback, whose onAvailable starts ForegroundService in the foreground and asks
 * this service to stop. onDestroy clears the flag and unregisters that same callback, so the two
 * must stay paired.
 */
package com.norbevan.offlineservices;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

/**
 * Started by the data sync service when there is no network: waits for one, then starts the data
 * sync service again and stops itself.
 */
public class InternetWaitingService extends Service {
  private static final String TAG = "IONIC_PLUGIN";
  private static boolean isRunning = false;
  private ConnectivityManager.NetworkCallback networkCallback;

  @Override
  public void onCreate() {
    super.onCreate();
    isRunning = true;
    logMessage("Waiting for a network");
    // The callback stays registered until onDestroy, so each further onAvailable before then
    // starts the data sync service again.
    networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) {
        logMessage("Network available, starting data sync");
        try {
          startForegroundService(new Intent(InternetWaitingService.this, ForegroundService.class));
        } catch (Exception e) {
          logMessage("Error starting data sync service: " + e.getMessage());
        }
        // Reached whether or not the start threw, so the waiter ends either way.
        stopSelf();
      }
    };
    getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
  }

  @Override
  public void onDestroy() {
    isRunning = false;
    // This is the callback that onCreate registered; without this line it would outlive the
    // service.
    getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
    super.onDestroy();
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public static boolean isRunning() {
    return isRunning;
  }

  private void logMessage(String message) {
    try {
      Log.d(TAG, "InternetWaitingService: " + message);
      LoggingService.getInstance(getApplicationContext()).log(Log.DEBUG, TAG, message);
    } catch (Exception e) {
      Log.d(TAG, "InternetWaitingService: " + e.getMessage());
    }
  }
}
