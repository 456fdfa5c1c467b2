/*
 * Generic envelope for a server reply. ResponseObserver treats a non-null Error as a failure and
 * otherwise passes Data to onSuccess.
 */
package com.ksyun.ts.shortvideo.common.model;

/**
 * 服务器返回的数据模型
 */
public class RequestData<T> {
    private ResponseError Error;
    private T Data;
    private boolean result;
    private String message;

    public ResponseError getError() {
        return Error;
    }

    public void setError(ResponseError error) {
        Error = error;
    }

    public T getData() {
        return Data;
    }

    public void setData(T data) {
        Data = data;
    }
}
