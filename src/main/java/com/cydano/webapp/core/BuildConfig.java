package com.cydano.webapp.core;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);

    public static final String BASE_URL = "https://api.gameportal.example";

    public static final String BUILD_TYPE = "release";

    public static final String LIBRARY_PACKAGE_NAME = "com.cydano.webapp.core";
}
