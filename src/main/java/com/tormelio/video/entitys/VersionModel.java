/*
 * Read-only, Serializable update descriptor. forceEnabled is a plain int, so callers compare it
 * with 0 themselves; the version is a string, so any ordering of versions is left to the caller.
 */
package com.tormelio.video.entitys;

import java.io.Serializable;

/**
 * 版本更新
 */
public class VersionModel implements Serializable {

    /**
     * version : 1.0.3
     * packageUrl : 安装包地址
     * forceEnabled : 0 可选更新, 其他 强制更新
     */
    private String version;
    private String packageUrl;
    private int forceEnabled;

    public String getVersion() {
        return version;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    public int getForceEnabled() {
        return forceEnabled;
    }
}
