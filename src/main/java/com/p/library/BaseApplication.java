/*
 * Abstract Application base that holds a static instance, which getInstance returns, and requires
 * subclasses to supply an app key, a channel and logout behaviour.
 */
package com.p.library;

import android.app.Application;

/**
 * Base Application
 *
 */
public abstract class BaseApplication extends Application {

    /**
     * Stays null until a subclass assigns it; the utilities that call getInstance rely on it being
     * set first.
     */
    protected static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }


    /**
     * *********需要实现的接口如下*******************
     */
    public abstract String getAppKey();

    public abstract String getChannel();

    public abstract void logout(boolean restart);
}
