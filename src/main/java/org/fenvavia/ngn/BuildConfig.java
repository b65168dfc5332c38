package org.fenvavia.ngn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "org.fenvavia.ngn";
  public static final String BUILD_TYPE = "release";
  // Fields from the variant
  public static final String EXTRA_LOCATION_HEADER = "X-Caller-Location";
}
