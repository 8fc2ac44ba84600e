package com.zendabex.sync;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
