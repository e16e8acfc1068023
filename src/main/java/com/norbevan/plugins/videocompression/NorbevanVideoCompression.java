package com.norbevan.plugins.videocompression;

import android.content.Context;

public class NorbevanVideoCompression {

  private final Context context;

  /**
   * Each plugin call builds its own instance around the call's context.
   */
  public NorbevanVideoCompression(Context context) {
    this.context = context;
  }

  public String startCompressing(String inputPath, String fileName) {
    return "";
  }
}
