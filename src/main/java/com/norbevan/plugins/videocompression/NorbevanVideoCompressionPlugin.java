/*
 * Exposes getCompressedResult to the Capacitor bridge: it reads inputPath and fileName from the
 * call, resolves inputPath under external storage, makes the ffmpeg binary executable, then hands
 * both paths to NorbevanVideoCompression.startCompressing and resolves with its result.
 */
package com.norbevan.plugins.videocompression;

import android.os.Environment;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;

@CapacitorPlugin(name = "NorbevanVideoCompression")
public class NorbevanVideoCompressionPlugin extends Plugin {

  private static final String TAG = "IONIC_PLUGIN";

  private void logMessage(String message) {
    Log.d(TAG, "NorbevanVideoCompressionPlugin: " + message);
  }

  @PluginMethod
  public void getCompressedResult(PluginCall call) throws IOException, InterruptedException {
    NorbevanVideoCompression norbevanVideoCompression = new NorbevanVideoCompression(getContext());
    String inputPath = call.getString("inputPath");
    if (inputPath == null) {
      call.reject("inputPath is required");
      return;
    }
    String fileName = call.getString("fileName");
    String deviceWorkPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    // waitFor blocks until chmod ends, so the permissions are set before startCompressing launches
    // ffmpeg.
    Runtime.getRuntime()
      .exec("chmod -R 777 /data/user/0/com.eqfloor/files/ffmpeg")
      .waitFor();

    // inputPath is relative to external storage, so "DCIM/a.mp4" becomes "<root>/DCIM/a.mp4".
    String fullPath = deviceWorkPath + "/" + inputPath;
    logMessage("Compression finished " + fullPath);

    File file = new File(fullPath);

    logMessage("Length" + file.length());

    String fullPathOut = norbevanVideoCompression.startCompressing(fullPath, fileName);
    JSObject ret = new JSObject();
    // An empty string here means the input file was missing or ffmpeg failed; the call still
    // resolves rather than rejects.
    ret.put("compressedUrl", fullPathOut);
    call.resolve(ret);
  }
}
