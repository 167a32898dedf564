package com.norneren.chat;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.norneren.chat.admin";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "admin";
    public static final int VERSION_CODE = 115;
    public static final String VERSION_NAME = "1.0.97";
    public static final String SERVER_URL = "https://chat-server.example";
    public static final String SRI_HARI_API_URL = "https://chat-server.example/api";
    public static final String APP_ROLE = "admin";
    public static final String BOOKIE_ADMIN_TOKEN = "admin_token_master";
}
