package com.p.library.en;

/**
 * 服务器返回的统一结构: errcode 为 0 时 result 为数据, 否则 errmsg 为错误信息
 */
public class Result<T> {

    private int errcode;
    private String errmsg;
    private T result;

    public int getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public T getResult() {
        return result;
    }
}
