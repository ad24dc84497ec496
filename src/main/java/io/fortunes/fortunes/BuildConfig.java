package io.fortunes.fortunes;

/**
 * Build constants that Android's build generates; the Maven build has one build type.
 */
public final class BuildConfig {
  public static final String BUILD_TYPE = "debug";
}
