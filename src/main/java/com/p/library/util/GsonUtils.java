/*
 * Wraps one shared Gson instance for JSON parsing and serialisation. Parsing returns null for
 * empty input or malformed JSON and logs syntax errors with the target type.
 */
package com.p.library.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

/**
 * Gson转换辅助类
 *
 */
public class GsonUtils {

    private static Gson gson = new Gson();

    /**
     * 将json字符串转转成实体对象 params 为类型信息内容 content 为需要转换的字符串 返回类型为params的类类型
     */
    public static <T> T fromJson(String content, Type params) {
        T t = null;
        // TextUtils.isEmpty covers both null and "", so neither reaches Gson.
        if (!TextUtils.isEmpty(content)) {
            try {
                t = gson.fromJson(content, params);
            } catch (JsonSyntaxException e) {
                Logger.warn(params.toString(), e);
            }
        }
        return t;
    }

    /**
     * 将对象转化成为json字符串
     */
    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

}
