package com.talretia.presencepilot;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talretia.presencepilot";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.5.6";
  public static final String MIGRATION_CERT_PIN = "fcd92f8a0acf4d260d1979abe3a6444c67dd7ad52521e1d3ffc0599787814ef0";
}
