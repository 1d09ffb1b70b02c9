/*
 * Returns the application's package name, read through the app singleton.
 */
package com.p.library.ok;

import com.p.library.BaseApplication;

/**
 * 本地加密(DesCipher)所用的密钥, 取自应用的包名
 */
public class S {

    public static String getString1() {
        return BaseApplication.getInstance().getPackageName();
    }
}
