/*
 * Checks connectivity through the system ConnectivityManager, either through the application
 * instance or through a given Context, and reports whether the active network is available or is
 * Wi-Fi.
 */
package com.p.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.p.library.BaseApplication;

/**
 * 网路操作相关的操作
 *
 */
public class NetworkUtils {

    //判断当前的网络是否可用
    public static boolean isNetworkAvailable() {
        boolean isAvailable = false;
        // Returns false rather than failing when the application instance has not been set yet.
        if (BaseApplication.getInstance() != null) {
            ConnectivityManager cm = (ConnectivityManager)
                    BaseApplication.getInstance().getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            // 获取网络连接管理的对象
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    /**
     * Unlike the no-argument version, this one takes the caller's Context and does not check the
     * manager for null.
     */
    public static boolean isNetworkAvailable(Context context) {
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // 获取网络连接管理的对象
        NetworkInfo info = connectivity.getActiveNetworkInfo();

        return info != null && info.isAvailable();
    }

    /**
     * 判断是否是wifi连接
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        // Queries the active network twice, and a missing active network counts as not Wi-Fi.
        return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;

    }
}
