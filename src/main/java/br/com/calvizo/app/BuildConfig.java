package br.com.calvizo.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "br.com.calvizo.app";
  public static final String BUILD_TYPE = "debug";
  public static final String DISTRIBUTION_CHANNEL = "direct";
  public static final int VERSION_CODE = 180;
  public static final String VERSION_NAME = "0.15.120-qa-r377";
}
