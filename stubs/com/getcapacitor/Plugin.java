// Stand-in for Capacitor's com.getcapacitor.Plugin: the base class that the plugins extend, with the members they call.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;

public class Plugin {

  private static final int PERMISSION_REQUEST_CODE = 9538;
  private Context context;
  private PluginConfig config;

  /** The host's side: hands the plugin its context and config, then loads it, as the app's bridge does. */
  public void initialize(Context context, PluginConfig config) {
    this.context = context;
    this.config = config;
    load();
  }

  public void load() {}

  public Context getContext() {
    return context;
  }

  public PluginConfig getConfig() {
    return config;
  }

  /**
   * Asks Android for the alias's permissions; the named callback gets the call on the main thread once the answer is
   * in, as Capacitor's does after the permission dialog.
   */
  protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    if (context instanceof Activity) {
      ((Activity) context).requestPermissions(getPermissionStrings(alias), PERMISSION_REQUEST_CODE);
    }
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
        callback.setAccessible(true);
        callback.invoke(this, call);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("No permission callback " + callbackName, e);
      }
    });
  }

  public PermissionState getPermissionState(String alias) {
    for (String permission : getPermissionStrings(alias)) {
      if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return PermissionState.DENIED;
      }
    }
    return PermissionState.GRANTED;
  }

  private String[] getPermissionStrings(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias)) {
        return permission.strings();
      }
    }
    return new String[0];
  }
}
