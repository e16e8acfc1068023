package com.norbevan.plugins.videocompression;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class NorbevanVideoCompression {

  private static final String TAG = "IONIC_PLUGIN";
  private final Context context;

  /**
   * Each plugin call builds its own instance around the call's context.
   */
  public NorbevanVideoCompression(Context context) {
    this.context = context;
  }

  /**
   * Runs the app's ffmpeg binary (files/ffmpeg) on the input and writes a smaller H.264 video named
   * fileName into the app's files directory, where startFileUpload finds files by name. Returns the
   * output's absolute path, or "" when the input is missing or ffmpeg fails.
   */
  public String startCompressing(String inputPath, String fileName) {
    if (!new File(inputPath).isFile()) {
      return "";
    }
    File output = new File(context.getFilesDir(), fileName);
    try {
      Process ffmpeg = new ProcessBuilder(
        new File(context.getFilesDir(), "ffmpeg").getAbsolutePath(),
        "-y", "-i", inputPath,
        "-c:v", "libx264", "-preset", "veryfast", "-crf", "28",
        "-c:a", "aac", "-b:a", "96k",
        output.getAbsolutePath()
      )
        .redirectErrorStream(true)
        .redirectOutput(new File(context.getCacheDir(), "ffmpeg.log"))
        .start();
      if (ffmpeg.waitFor() == 0) {
        return output.getAbsolutePath();
      }
    } catch (IOException e) {
      Log.d(TAG, "NorbevanVideoCompression: " + e.getMessage());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return "";
  }
}
