package com.norbevan.offlineservices;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Enqueued by LocationTrackingService after it saves tracking rows: hands the "accessToken" input to
 * the data sync service and starts it, as NorbevanOfflineService.startDataSyncService does.
 */
public class DataSyncWorker extends Worker {
  private static final String TAG = "IONIC_PLUGIN";

  public DataSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @NonNull
  @Override
  public Result doWork() {
    ForegroundService.setAccessToken(getInputData().getString("accessToken"));
    if (!ForegroundService.isRunning()) {
      try {
        getApplicationContext().startForegroundService(new Intent(getApplicationContext(), ForegroundService.class));
      } catch (Exception e) {
        Log.d(TAG, "DataSyncWorker: Error starting data sync service: " + e.getMessage());
        LoggingService.getInstance(getApplicationContext()).log(Log.DEBUG, TAG, "Error starting data sync service: " + e.getMessage());
      }
    }
    return Result.success();
  }
}
