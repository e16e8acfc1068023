// The start's host: under Robolectric it does the part of the app that loads the plugins and of the phone that runs
// them. It initialises WorkManager, sends the sticky battery broadcast, registers a launcher activity, grants the
// permissions it is given, starts the server stand-in and loads both plugins through the Capacitor stand-in. It
// creates the services that were asked to start and destroys those that stopped themselves, as Android would.
package com.norbevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginConfig;
import com.norbevan.offlineservices.ForegroundService;
import com.norbevan.offlineservices.NorbevanOfflineService;
import com.norbevan.plugins.videocompression.NorbevanVideoCompressionPlugin;
import com.norbevan.stubs.NorbevanServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

public class Host {
  public final Application app = RuntimeEnvironment.getApplication();
  public final NorbevanServer server;
  public final NorbevanOfflineService offlineService = new NorbevanOfflineService();
  public final NorbevanVideoCompressionPlugin videoCompression = new NorbevanVideoCompressionPlugin();
  private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  private int startId;

  /** The config is the plugins' entry of the app's Capacitor config; the server addresses point at the stand-in. */
  public Host(JSONObject config, String... permissions) throws Exception {
    // One WorkManager a process: a new Robolectric application in the same JVM gets a new one.
    for (String instance : new String[]{ "sDelegatedInstance", "sDefaultInstance" }) {
      Field field = WorkManagerImpl.class.getDeclaredField(instance);
      field.setAccessible(true);
      field.set(null, null);
    }
    WorkManager.initialize(app, new Configuration.Builder().build());
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
      .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    ComponentName launcher = new ComponentName(app.getPackageName(), app.getPackageName() + ".MainActivity");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
    IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
    launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, launcherFilter);
    shadowOf(app).grantPermissions(permissions);
    File ffmpeg = new File(app.getFilesDir(), "ffmpeg");
    if (!ffmpeg.exists()) {
      Files.createSymbolicLink(ffmpeg.toPath(), Paths.get("/usr/bin/ffmpeg"));
    }
    server = new NorbevanServer(Files.createTempDirectory("norbevan-server").toFile());
    PluginConfig pluginConfig = new PluginConfig(new JSONObject(config.toString())
      .put("productionServerUrl", server.getUrl())
      .put("stagingServerUrl", server.getUrl()));
    offlineService.initialize(app, pluginConfig);
    videoCompression.initialize(app, pluginConfig);
  }

  /** Calls a plugin method as the app's JavaScript does, then lets the phone run what that started. */
  public PluginCall call(Plugin plugin, String method, JSONObject data) throws Exception {
    PluginCall call = new PluginCall(new JSObject(data.toString()));
    try {
      plugin.getClass().getMethod(method, PluginCall.class).invoke(plugin, call);
    } catch (InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
    settle();
    return call;
  }

  /** Runs the main looper, creates the services asked to start and destroys those that stopped themselves. */
  public void settle() {
    boolean changed = true;
    while (changed) {
      shadowOf(Looper.getMainLooper()).idle();
      changed = false;
      for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : Map.copyOf(services).entrySet()) {
        if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
          services.remove(entry.getKey()).destroy();
          changed = true;
        }
      }
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        // Android delivers a copy of what was sent, which a later PendingIntent update doesn't touch.
        startService(new Intent(intent));
        changed = true;
      }
    }
  }

  /** Lets the phone run, clocks in step, for up to maxMillis; returns whether done came true. */
  public boolean runUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + maxMillis;
    while (true) {
      settle();
      if (done.getAsBoolean()) {
        return true;
      }
      if (System.currentTimeMillis() >= end) {
        return false;
      }
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
  }

  /** The running instance of a service, or null. */
  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> serviceClass) {
    ServiceController<? extends Service> controller = services.get(serviceClass);
    return controller == null ? null : (T) controller.get();
  }

  /** A fix from the GPS receiver, stamped now. */
  public void gpsFix(double latitude, double longitude, float accuracy, float speed) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(accuracy);
    location.setSpeed(speed);
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    settle();
  }

  public void gpsProvider(boolean enabled) {
    shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    settle();
  }

  /** The network lost, or back: a connected network and the callbacks that wait for one. */
  public void network(boolean connected) {
    ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
    shadowOf(connectivityManager).setActiveNetworkInfo(connected
      ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
      : null);
    if (connected) {
      for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
        callback.onAvailable(ShadowNetwork.newInstance(1));
      }
    }
    settle();
  }

  /** Lets a running data sync finish, destroys the services still running and stops the server stand-in. */
  public void close() throws InterruptedException {
    runUntil(() -> service(ForegroundService.class) == null, 10000);
    for (ServiceController<? extends Service> controller : services.values()) {
      controller.destroy();
    }
    services.clear();
    server.close();
  }

  private void startService(Intent intent) {
    Class<? extends Service> serviceClass;
    try {
      serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    ServiceController<? extends Service> controller = services.get(serviceClass);
    if (controller == null) {
      controller = Robolectric.buildService(serviceClass, intent).create();
      services.put(serviceClass, controller);
    }
    controller.withIntent(intent).startCommand(0, ++startId);
  }
}
