package com.my.leo.somniloquy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.my.leo.somniloquy";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 250717;
  public static final String VERSION_NAME = "1.11";
}
