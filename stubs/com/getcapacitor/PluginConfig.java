// Stand-in for Capacitor's com.getcapacitor.PluginConfig: the plugin's entry of the app's Capacitor config.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginConfig {

  private final JSONObject config;

  public PluginConfig(JSONObject config) {
    this.config = config;
  }

  public String getString(String configKey) {
    return config.optString(configKey, null);
  }

  public boolean getBoolean(String configKey, boolean defaultValue) {
    return config.optBoolean(configKey, defaultValue);
  }
}
