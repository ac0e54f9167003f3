package com.zalvoto.game;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.zalvoto.game.preview";
    public static final String BUILD_TYPE = "preview";
    public static final int VERSION_CODE = 34;
    public static final String VERSION_NAME = "0.28.0-preview";
    public static final String DEFAULT_SERVER_URL = "https://api.sample-game.example";
}
