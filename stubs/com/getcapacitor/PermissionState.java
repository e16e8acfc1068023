// Stand-in for Capacitor's com.getcapacitor.PermissionState: whether an alias's permissions are granted.
package com.getcapacitor;

public enum PermissionState {
  GRANTED,
  DENIED
}
