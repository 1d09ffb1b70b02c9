/*
 * Carries the URL that the server returns for an uploaded file.
 */
package com.p.library.en;

/**
 * 文件上传结果
 */
public class UploadFileResult {

    private String url;

    public String getUrl() {
        return url;
    }
}
