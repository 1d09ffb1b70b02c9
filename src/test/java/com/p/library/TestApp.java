package com.p.library;

/**
 * Runs the library's tests until ApplicationD compiles.
 */
public class TestApp extends BaseApplication {
    static String token = "";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public String getAppKey() {
        return token;
    }

    @Override
    public String getChannel() {
        return "27";
    }

    @Override
    public void setDebugMode(boolean debug) {
    }
}
