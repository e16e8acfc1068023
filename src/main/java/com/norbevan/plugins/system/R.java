package com.norbevan.plugins.system;

@SuppressWarnings("checkstyle:HideUtilityClassConstructor")
public final class R {

  /**
   * Avoid direct instantiation and restrict extending to respect to final class.
   */
  private R() {}
}
