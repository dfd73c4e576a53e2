package com.bririnix.car.assistant;

public final class BuildConfig {
    public static final boolean DEBUG             = Boolean.parseBoolean("true");
    public static final String  APPLICATION_ID    = "com.bririnix.car.assistant";
    public static final String  BUILD_TYPE        = "debug";
    public static final int     VERSION_CODE      = 1;
    public static final String  VERSION_NAME      = "1.0";

    // Base URL of the backend proxy.
    public static final String  PROXY_BASE_URL    = "https://assistant-proxy.example";

    public static final String  LOKI_SECRET       = "your-random-uuid-here";

    public static final String  CLAUDE_API_KEY    = "your-claude-api-key-here";
}
