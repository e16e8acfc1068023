/*
 * Makes a two-second test clip with ffmpeg in external storage, then compresses it through the
 * plugin's getCompressedResult and checks the output with ffprobe. The output must be smaller,
 * H.264, and named by fileName in the app's files directory. A missing input resolves with an
 * empty compressedUrl instead of rejecting.
 */
package com.norbevan.plugins.videocompression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.norbevan.example.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NorbevanVideoCompressionPluginTest {

  /**
   * stderr is merged into the output, so a non-zero exit shows the tool's own message. ffmpeg and
   * ffprobe must be on the PATH.
   */
  private static String run(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(output, 0, process.waitFor());
    return output;
  }

  @Test
  public void compressesToASmallerH264VideoInTheFilesDirectory() throws Exception {
    Host host = new Host(new JSONObject());
    File input = new File(Environment.getExternalStorageDirectory(), "Movies/in.mp4");
    input.getParentFile().mkdirs();
    // mpeg4 at quality 1 gives a large input, so the compressed file can be smaller.
    run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=640x360:rate=25",
      "-c:v", "mpeg4", "-q:v", "1", input.getAbsolutePath());

    // inputPath is relative to external storage, which matches where the clip was written.
    String compressed = host.call(host.videoCompression, "getCompressedResult",
      new JSONObject().put("inputPath", "Movies/in.mp4").put("fileName", "small.mp4")).getResolved().getString("compressedUrl");
    assertEquals(new File(host.app.getFilesDir(), "small.mp4").getAbsolutePath(), compressed);
    assertTrue(new File(compressed).length() < input.length());
    assertEquals("h264\n", run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=codec_name",
      "-of", "default=noprint_wrappers=1:nokey=1", compressed));

    // A missing source resolves with an empty compressedUrl instead of rejecting.
    assertEquals("", host.call(host.videoCompression, "getCompressedResult",
      new JSONObject().put("inputPath", "Movies/missing.mp4").put("fileName", "none.mp4")).getResolved().getString("compressedUrl"));
    host.close();
  }
}
