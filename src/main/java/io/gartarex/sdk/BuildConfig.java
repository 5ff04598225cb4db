package io.gartarex.sdk;

public final class BuildConfig {
  public static final String API_BASE_URL = "https://api.streamhub.example";

  public static final String APPLICATION_ID = "io.gartarex.sdk";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String FLAVOR = "";

  public static final String TEST_STREAM = "rtmp://ingest.streamhub.example/test/streamid_random";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "1.2.4";
}
