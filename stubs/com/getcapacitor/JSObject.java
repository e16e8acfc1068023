// Stand-in for Capacitor's com.getcapacitor.JSObject: a JSONObject whose put does not throw, as the plugins chain it.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

  public JSObject() {
    super();
  }

  public JSObject(String json) throws JSONException {
    super(json);
  }

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException ignored) {
      // Like Capacitor's, a value that JSON can't hold is left out.
    }
    return this;
  }
}
