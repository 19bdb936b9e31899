package com.dormetor.shared;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.dormetor.shared";
  public static final String BUILD_TYPE = "release";
  public static final String BASE_URL = "https://api1.gatecontrol.example/v1/bt/";
  public static final String MQTT_USER_NAME = "appUser";
  public static final String MQTT_SERVER_NAME = "api1.gatecontrol.example";
  public static final String MQTT_SERVER_PORT = "443";
  public static final String BASE_URL_ADDRESS = "https://api1.gatecontrol.example/v1/bt/";
}
