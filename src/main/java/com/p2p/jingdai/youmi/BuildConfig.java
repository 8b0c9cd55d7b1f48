package com.p2p.jingdai.youmi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
