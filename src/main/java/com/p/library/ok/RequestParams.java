/*
 * Collects form fields for HttpManager.request. The LinkedHashMap keeps insertion order in the
 * posted body, and a repeated key overwrites its earlier value.
 */
package com.p.library.ok;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表单请求参数
 */
public class RequestParams {

    final Map<String, String> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        // 空值不发送
        if (value != null) params.put(key, value);
    }

    public void put(String key, int value) {
        params.put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        params.put(key, String.valueOf(value));
    }

    /**
     * Returns this same object; no copy is made.
     */
    public RequestParams build() {
        return this;
    }
}
