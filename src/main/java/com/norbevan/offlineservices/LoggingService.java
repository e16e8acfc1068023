package com.norbevan.offlineservices;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to files/logs/app.log, the folder that reportForAppLogs uploads. Log calls
 * come from the main thread and the Timer threads at once, so writes are serialised.
 */
public class LoggingService {
  private static final String LOG_FILE_NAME = "app.log";
  private static LoggingService instance;
  private final File logFile;

  private LoggingService(File logDirectory) {
    logDirectory.mkdirs();
    this.logFile = new File(logDirectory, LOG_FILE_NAME);
  }

  public static synchronized LoggingService getInstance(Context context) {
    File logDirectory = new File(context.getFilesDir(), "logs");
    if (instance == null || !instance.logFile.getParentFile().equals(logDirectory)) {
      instance = new LoggingService(logDirectory);
    }
    return instance;
  }

  public synchronized void log(int priority, String tag, String message) {
    String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    try (Writer writer = new FileWriter(logFile, true)) {
      writer.write(timestamp + " " + priority + " " + tag + ": " + message + "\n");
    } catch (IOException e) {
      android.util.Log.d(tag, "LoggingService: " + e.getMessage());
    }
  }
}
