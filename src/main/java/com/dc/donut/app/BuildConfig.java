package com.dc.donut.app;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
