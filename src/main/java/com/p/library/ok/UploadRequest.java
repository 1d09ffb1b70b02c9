/*
 * Declares the callback through which HttpManager.uploadFile reports progress, result and failure.
 */
package com.p.library.ok;

/**
 * 文件上传回调, 均在主线程执行
 */
public class UploadRequest {

    public interface Callback<T> {
        void onProgress(int progress);

        void onSuccess(T t);

        void onFailure(String s);
    }
}
